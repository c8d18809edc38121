package com.zalrarix.pokegenie;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The settings screen over R.xml.settings. Values land in the default shared preferences, where
 * PokeGenieSettings reads them. A change the running overlay depends on asks HomeFragment to
 * restart it.
 */
public class MainSettingsActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.settings_title));

        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * The overlay reads the screenshot mode and the dismiss-on-touch choice when it starts, so a
     * running overlay is restarted to pick them up. HomeFragment ignores the request when no
     * overlay runs.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (PokeGenieSettings.MANUAL_SCREENSHOT_MODE.equals(key) || PokeGenieSettings.DISMISS_OVERLAY_ON_TOUCH.equals(key)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(HomeFragment.ACTION_RESTART_POKEFLY));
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
}
