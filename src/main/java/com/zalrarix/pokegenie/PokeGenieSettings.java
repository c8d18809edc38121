package com.zalrarix.pokegenie;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's settings, read from the default shared preferences that the settings screen
 * (R.xml.settings) writes. The keys here must match the keys of R.xml.settings.
 */
public class PokeGenieSettings {
    public static final String MANUAL_SCREENSHOT_MODE = "manual_screenshot_mode";
    public static final String AUTO_LAUNCH_POKEMON_GO = "auto_launch_pokemon_go";
    public static final String DISMISS_OVERLAY_ON_TOUCH = "dismiss_overlay_on_touch";
    public static final String PLAYER_TEAM = "player_team";

    private static PokeGenieSettings instance = null;
    private final Context appContext;
    private final SharedPreferences prefs;

    private PokeGenieSettings(Context appContext) {
        this.appContext = appContext;
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * Creates the shared instance on first use (again if the application itself was replaced).
     */
    public static synchronized PokeGenieSettings getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != app) {
            instance = new PokeGenieSettings(app);
        }
        return instance;
    }

    /**
     * Null until getInstance(Context) has run once.
     */
    public static PokeGenieSettings getInstance() {
        return instance;
    }

    public boolean isManualScreenshotModeEnabled() {
        return prefs.getBoolean(MANUAL_SCREENSHOT_MODE, false);
    }

    public boolean shouldAutoLanuch() {
        return prefs.getBoolean(AUTO_LAUNCH_POKEMON_GO, true);
    }

    public boolean shouldDismissOverlayOnTouch() {
        return prefs.getBoolean(DISMISS_OVERLAY_ON_TOUCH, false);
    }

    /**
     * -1 for no team, otherwise 0, 1 or 2. The settings list stores the value as text.
     */
    public int playerTeam() {
        String value = prefs.getString(PLAYER_TEAM, "-1");
        try {
            int team = Integer.parseInt(value);
            if (team >= -1 && team <= 2) {
                return team;
            }
        } catch (NumberFormatException e) {
            // falls through to no team
        }
        return -1;
    }

    public void setPlayerTeam(int team) {
        prefs.edit().putString(PLAYER_TEAM, String.valueOf(team)).apply();
    }
}
