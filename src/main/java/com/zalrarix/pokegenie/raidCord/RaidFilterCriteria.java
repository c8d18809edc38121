/*
 * Keeps one filter instance for the whole process. It is loaded from the shared preferences file
 * on first access and written back by save. hasFilter tells whether any setting differs from its
 * default, and matchFilter applies the three rules to one raid in turn. Callers change the public
 * fields directly and must call save themselves to keep the changes.
 */
package com.zalrarix.pokegenie.raidCord;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrarix.pokegenie.pokegenie.DATA_M;

import java.util.Set;
import java.util.TreeSet;

/**
 * What the raid list filter screen (RaidFilterActivity) sets: the tiers to show (none chosen = all
 * tiers), whether upcoming raids and raids without remote lobbies are shown. Kept in the app's
 * preferences. DATA_M.raidFilterObject answers hasFilter/matchFilter for the raid list.
 */
public class RaidFilterCriteria {
    private static final String PREFS = "Poke_Genie_pref";
    private static final String KEY_TIERS = "raid_filter_tiers";
    private static final String KEY_UPCOMING = "raid_filter_upcoming";
    private static final String KEY_NO_REMOTE = "raid_filter_no_remote";

    /**
     * Created once by get; later calls return it whatever context they pass.
     */
    private static RaidFilterCriteria shared;

    public final TreeSet<Integer> tiers = new TreeSet<>();
    public boolean showUpcoming = true;
    public boolean showNoRemote = true;

    /**
     * synchronized, so two first calls cannot create two instances. If the first call has a null
     * context, the defaults stay and are never loaded later.
     */
    public static synchronized RaidFilterCriteria get(Context context) {
        if (shared == null) {
            shared = new RaidFilterCriteria();
            if (context != null) {
                shared.load(context);
            }
        }
        return shared;
    }

    /** The criteria, read from the app's preferences on first use. */
    public static RaidFilterCriteria current() {
        return get(DATA_M.getM().getContext());
    }

    private void load(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        tiers.clear();
        // Preferences hold no integer sets, so tiers are stored as strings; entries that do not
        // parse are skipped.
        Set<String> saved = prefs.getStringSet(KEY_TIERS, null);
        if (saved != null) {
            for (String s : saved) {
                try {
                    tiers.add(Integer.parseInt(s));
                } catch (NumberFormatException e) {
                    // not a tier
                }
            }
        }
        showUpcoming = prefs.getBoolean(KEY_UPCOMING, true);
        showNoRemote = prefs.getBoolean(KEY_NO_REMOTE, true);
    }

    public void save(Context context) {
        TreeSet<String> set = new TreeSet<>();
        for (Integer t : tiers) {
            set.add(String.valueOf(t));
        }
        // commit writes synchronously on the calling thread.
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putStringSet(KEY_TIERS, set)
                .putBoolean(KEY_UPCOMING, showUpcoming)
                .putBoolean(KEY_NO_REMOTE, showNoRemote)
                .commit();
    }

    public void reset() {
        tiers.clear();
        showUpcoming = true;
        showNoRemote = true;
    }

    public boolean hasFilter() {
        // True as soon as one setting is off its default: any chosen tier, or either switch turned
        // off.
        return !tiers.isEmpty() || !showUpcoming || !showNoRemote;
    }

    public boolean matchFilter(ServerRaid raid) {
        // An empty tier set lets every tier pass; otherwise the raid's teir must be in the set.
        if (!tiers.isEmpty() && !tiers.contains(raid.teir)) {
            return false;
        }
        // Turning off showUpcoming drops only raids with status 1.
        if (!showUpcoming && raid.status == 1) {
            return false;
        }
        if (!showNoRemote && raid.noRemoteRaid) {
            return false;
        }
        return true;
    }
}
