/*
 * Shows and edits the shared RaidFilterCriteria through one check box per tier and two switches.
 * The tier boxes come from the tiers already chosen plus every positive tier in the cached raid
 * list. Each change writes to the criteria and saves them to preferences at once, so leaving by
 * Done or Up needs no separate save. Reset clears the criteria and saves, then sets each control
 * back to its default; controls that change state fire their listeners, which save the same values
 * again.
 */
package com.zalrarix.pokegenie.raidCord;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.GlobalState;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * The raid list filter: the tiers to show (from the tiers in the current raid list; none ticked =
 * all), and whether upcoming raids and raids without remote lobbies are shown. The raid screen
 * refilters when it resumes.
 */
public class RaidFilterActivity extends BaseActivity {
    /**
     * The shared instance from RaidFilterCriteria.get, so changes made here are the ones the raid
     * list reads.
     */
    private RaidFilterCriteria criteria;
    /**
     * Kept so that Reset can uncheck every tier box.
     */
    private final ArrayList<CheckBox> tierBoxes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raid_filter);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(R.string.filter_raids);
        }
        FirebaseAnalytics.getInstance(this).logEvent("raid_filter", null);

        criteria = RaidFilterCriteria.get(this);

        // Starting from the chosen tiers keeps a chosen tier listed even when no current raid has
        // it. The TreeSet sorts the tiers ascending and drops duplicates.
        TreeSet<Integer> tiers = new TreeSet<>(criteria.tiers);
        ArrayList<ServerRaid> raids = GlobalState.sharedState().cachedRaidDataArray;
        if (raids != null) {
            for (ServerRaid raid : raids) {
                // Tiers of 0 or below get no box.
                if (raid.teir > 0) {
                    tiers.add(raid.teir);
                }
            }
        }
        LinearLayout tierSection = findViewById(R.id.raid_filter_tiers);
        for (final Integer tier : tiers) {
            CheckBox box = new CheckBox(this);
            box.setText(String.format(getString(R.string.raid_filter_tier), tier));
            // With tiers {1,5} chosen and cached raids of tiers 3 and 5, boxes for 1, 3 and 5
            // appear, with 1 and 5 ticked.
            box.setChecked(criteria.tiers.contains(tier));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (checked) {
                        // criteria.tiers is a set, so adding a tier twice or removing one that is
                        // absent changes nothing.
                        criteria.tiers.add(tier);
                    } else {
                        criteria.tiers.remove(tier);
                    }
                    criteria.save(RaidFilterActivity.this);
                }
            });
            tierSection.addView(box);
            tierBoxes.add(box);
        }

        final Switch upcoming = findViewById(R.id.raid_filter_upcoming);
        upcoming.setChecked(criteria.showUpcoming);
        upcoming.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                criteria.showUpcoming = checked;
                criteria.save(RaidFilterActivity.this);
            }
        });
        final Switch noRemote = findViewById(R.id.raid_filter_no_remote);
        noRemote.setChecked(criteria.showNoRemote);
        noRemote.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                criteria.showNoRemote = checked;
                criteria.save(RaidFilterActivity.this);
            }
        });

        Button reset = findViewById(R.id.raid_filter_reset);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The criteria are reset first; the setChecked calls below only bring the controls
                // in line with them.
                criteria.reset();
                criteria.save(RaidFilterActivity.this);
                for (CheckBox box : tierBoxes) {
                    box.setChecked(false);
                }
                // True matches the defaults that reset gives both switches.
                upcoming.setChecked(true);
                noRemote.setChecked(true);
            }
        });
        Button done = findViewById(R.id.raid_filter_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
