package com.zalrarix.pokegenie.raidCord;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.R;

/**
 * The raid screen: hosts RaidCordFragment (raid list and host pages). The intent is kept as it
 * came, so the fragment reads its "start" extra (the raid id to scroll to).
 */
public class RaidCordActivity extends BaseActivity {
    private static final String RAID_FRAGMENT_TAG = "raid_cord_fragment";

    private RaidCordFragment raidCordFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raid_cord);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(R.string.raid_cord_title);
        }

        Fragment existing = getSupportFragmentManager().findFragmentByTag(RAID_FRAGMENT_TAG);
        if (existing instanceof RaidCordFragment) {
            raidCordFragment = (RaidCordFragment) existing;
        } else {
            raidCordFragment = new RaidCordFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.raid_fragment_container, raidCordFragment, RAID_FRAGMENT_TAG)
                    .commitNow();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        RaidQueueManager.manager().raidScreenIsOnTop = true;
    }

    @Override
    protected void onStop() {
        RaidQueueManager.manager().raidScreenIsOnTop = false;
        super.onStop();
    }

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The fragment gets its own results (sign-in 6701) through super; screen-capture results go to
     * MainActivity when it exists, otherwise to the UI-less home fragment that asked for them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        MainActivity ma = MainActivity.getSharedInstance();
        if (ma != null) {
            ma.screenCapActiveResult(requestCode, resultCode, data);
        } else if (emptyHomeFragment != null) {
            emptyHomeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
