package com.zalrarix.pokegenie.pokegenie;

/**
 * General user settings, stored as JSON in the app's preferences by DATA_M.saveUserPref.
 */
public class UserPreferences {
    public boolean startWithIVision = false;
    /**
     * Catch-date order: 0 from the locale, 1 month/day/year, 2 day/month/year.
     */
    public int catchDateFormat = 0;
    public boolean showLegacyMoves = false;

    public UserPreferences() {
    }
}
