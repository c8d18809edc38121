/*
 * Hosts the battle simulator's settings in a SimulationSettingsFragment kept under FRAGMENT_TAG,
 * and owns the BattleProManager that the fragment uses for the Battle Pro purchase. The activity
 * reaches back into the fragment by that tag: on resume, to remove ads once they are disabled, and
 * after an upgrade, to refresh the dodge text. The up button behaves as back.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.Upgrade.BattleProManager;
import com.zalrarix.pokegenie.UpgradeManagerCallback;
import com.zalrarix.pokegenie.pokegenie.DATA_M;

/**
 * The battle simulator setup screen: hosts SimulationSettingsFragment, whose Pro-only options open
 * this activity's Battle Pro modal.
 */
public class SimulationSettingActivity extends BaseActivity implements UpgradeManagerCallback {
    /**
     * Lookup key for the hosted fragment; onCreate and settingsFragment must use the same one.
     */
    static final String FRAGMENT_TAG = "simulation_settings";

    public BattleProManager battleProManager = null;

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the fragment reaches the modal through battleProManager, so it is made before the
        // fragment's view exists
        battleProManager = new BattleProManager(this, this);

        setContentView(R.layout.activity_simulation_setting);
        setTitle(R.string.battle_simulator);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After a recreation, the fragment manager restores the fragment under this tag, so a new
        // one is added only on first creation. Replacing it again would discard the restored
        // fragment and its state.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.simulation_setting_container, new SimulationSettingsFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * Returns null when no fragment is found under the tag or the one found is of another type, so
     * every caller checks for null.
     */
    SimulationSettingsFragment settingsFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment instanceof SimulationSettingsFragment) {
            return (SimulationSettingsFragment) fragment;
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ads removed (bought elsewhere) while this screen was away
        if (DATA_M.getM().disableAds) {
            // Runs on every resume while ads are disabled, so removeAds may be called more than
            // once.
            SimulationSettingsFragment fragment = settingsFragment();
            if (fragment != null) {
                fragment.removeAds();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** UpgradeManagerCallback Start**/
    @Override
    public void upgradeFinished(int requestCode) {
        // Battle Pro unlocks the dodge strategy for my Pokemon
        SimulationSettingsFragment fragment = settingsFragment();
        // updateDodgeText works on the fragment's views, so it is skipped while the view is not
        // yet created or already destroyed.
        if (fragment != null && fragment.getView() != null) {
            fragment.updateDodgeText();
        }
    }
    /** UpgradeManagerCallback End**/
}
