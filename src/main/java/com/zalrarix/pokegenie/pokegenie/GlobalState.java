package com.zalrarix.pokegenie.pokegenie;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.zalrarix.pokegenie.BattleSimulator.Data.DefenderPlaceholderObject;
import com.zalrarix.pokegenie.raidCord.DamageVerificationSaveObj;
import com.zalrarix.pokegenie.raidCord.RaidDetectObject;
import com.zalrarix.pokegenie.raidCord.ServerRaid;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Session state shared by the screens and the overlay; nothing here outlives the process except
 * the name-mismatch reporter, which is kept in the app's preferences.
 */
public class GlobalState {

    private static GlobalState sharedInstance = null;

    private static final String NAME_MISMATCH_REPORTER_KEY = "nameMismatchReporter";

    public static synchronized GlobalState sharedState() {
        if (sharedInstance == null) {
            sharedInstance = new GlobalState();
        }
        return sharedInstance;
    }

    // activity / overlay state
    public boolean activityVisible = false;
    public String navigationCommunicationString = null;
    public long lastPokeFlyStart = 0;
    public boolean pokeFlyClosedStandard = false;
    public int needToDisplayPokeFlyClosedAlert = 0;
    public boolean needToResumeAfterSetLevel = false;
    public boolean needToSetTrainerLevelAfterProfile = false;

    // battle simulator: 0 none, 1 start on my Pokémon, 2 start on all Pokémon
    public int battleSimNeedToStartOnMyPoke = 0;
    public ArrayList<DefenderPlaceholderObject> raidList = new ArrayList<>();

    // raids
    public ArrayList<ServerRaid> cachedRaidDataArray = null;
    public boolean hasRaidList = false;
    public boolean raidInProgress = false;
    public int needToGotoHostSection = 0;
    public RaidDetectObject raidDetectObj = null;
    public Bitmap raidDetectScreenshot = null;
    public boolean damageVerificationFinished = false;
    public DamageVerificationSaveObj damageVerificationSaveObj = null;

    /**
     * OCR keywords by locale key (R.string.localizedType); GFun.localizedCP/HP fall back to the
     * bundled strings for a locale without an entry.
     */
    public HashMap<String, String> cpSearchStringDict = new HashMap<>();
    public HashMap<String, String> hpSearchStringDict = new HashMap<>();

    private GlobalState() {
    }

    private SharedPreferences prefs() {
        Context context = DATA_M.getM().getContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(DATA_M.PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The support address of the last name-mismatch report, or null when there is none to show.
     */
    public String getNameMismatchReporter() {
        SharedPreferences p = prefs();
        if (p == null) {
            return null;
        }
        return p.getString(NAME_MISMATCH_REPORTER_KEY, null);
    }

    public void saveNameMismatchReporter(String reporter) {
        SharedPreferences p = prefs();
        if (p == null) {
            return;
        }
        if (reporter == null) {
            p.edit().remove(NAME_MISMATCH_REPORTER_KEY).apply();
        } else {
            p.edit().putString(NAME_MISMATCH_REPORTER_KEY, reporter).apply();
        }
    }
}
