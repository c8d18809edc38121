/*
 * Holds the settings of one simulator run. The two dodge rates are stored as spinner indexes into
 * DODGE_RATES, and every read goes through validIndex, so an index out of range is clamped instead
 * of throwing. updateFromAdditionalSettings pulls in the saved preferences, and copyFromSettings
 * copies all twelve fields. descriptionString builds localized text through the context that
 * DATA_M supplies.
 */
package com.zalrarix.pokegenie.BattleSimulator.Data;

import android.content.Context;

import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;

/**
 * The settings of one simulator run. New settings do not dodge.
 */
public class BattleSimulationSettings {
    /**
     * Dodge success rate per spinner index. Index 0 always succeeds, so the engine draws no random
     * number for it (secondAttackerFilter sets index 0 for its fixed-timing runs).
     */
    static final double[] DODGE_RATES = {1.0, 0.9, 0.8, 0.7, 0.6, 0.5, 0.4};

    /**
     * Stays null until preferences are applied, and a null saved weather is also copied as null.
     */
    public String weather = null;
    public int friendshipLevel = 0;
    public int groupSize = 1;
    public int numPerTeam = 6;
    // 0 all pokemon, 1 team, 2 own individual
    public int simType = 0;
    public GFun.BattleSort sortType = GFun.BattleSort.BattleSort_DPS;
    public GFun.BattleStratgy strategy = GFun.BattleStratgy.BattleStratgy_NoDodge;
    public int dodgeRateChargeIndex = 0;
    public int dodgeRateFastIndex = 0;
    public boolean movesetRankingSim = false;
    public boolean useDefaultRelobbyTime = false;
    public boolean excludeMega = false;

    public BattleSimulationSettings() {
    }

    public void copyFromSettings(BattleSimulationSettings o) {
        this.weather = o.weather;
        this.friendshipLevel = o.friendshipLevel;
        this.groupSize = o.groupSize;
        this.numPerTeam = o.numPerTeam;
        this.simType = o.simType;
        this.sortType = o.sortType;
        this.strategy = o.strategy;
        this.dodgeRateChargeIndex = o.dodgeRateChargeIndex;
        this.dodgeRateFastIndex = o.dodgeRateFastIndex;
        this.movesetRankingSim = o.movesetRankingSim;
        this.useDefaultRelobbyTime = o.useDefaultRelobbyTime;
        this.excludeMega = o.excludeMega;
    }

    /**
     * Takes the saved preferences: strategy, dodge rates, weather and friendship.
     */
    public void updateFromAdditionalSettings(BattleSimulationAdditionalSettings o) {
        if (o == null) {
            return;
        }
        // A null saved strategy keeps the current one. The other fields are copied without
        // condition.
        if (o.strategy != null) {
            this.strategy = o.strategy;
        }
        // Clamps the saved indexes. Example: 9 becomes 6, which is the last index of the seven
        // rates, and -2 becomes 0.
        this.dodgeRateChargeIndex = validIndex(o.dodgeRateChargeIndex);
        this.dodgeRateFastIndex = validIndex(o.dodgeRateFastIndex);
        this.weather = o.weather;
        this.friendshipLevel = o.friendshipLevel;
    }

    static int validIndex(int index) {
        if (index < 0) {
            return 0;
        }
        // Values past the end take the lowest rate in the table.
        if (index >= DODGE_RATES.length) {
            return DODGE_RATES.length - 1;
        }
        return index;
    }

    /**
     * Example: index 3 gives 0.7, and index 12 is clamped to 6, which gives 0.4.
     */
    static double rateForIndex(int index) {
        return DODGE_RATES[validIndex(index)];
    }

    public double dodgeRateCharge() {
        return rateForIndex(dodgeRateChargeIndex);
    }

    public double dodgeRateFast() {
        return rateForIndex(dodgeRateFastIndex);
    }

    public String dodgeRateDisplayForIndex(int index) {
        // Rounds before the int cast so that floating error cannot cut a percent off. Example:
        // index 1 gives 0.9 × 100, which shows as "90%".
        return String.format("%d%%", (int)Math.round(rateForIndex(index) * 100));
    }

    /**
     * [0] the strategy with its success rates, [1] the part of [0] to show in bold.
     */
    public String[] descriptionString() {
        // Needs the app context from DATA_M for the string resources.
        Context context = DATA_M.getM().getContext();
        if (strategy == GFun.BattleStratgy.BattleStratgy_DodgeCharge) {
            String name = context.getString(R.string.dodge_charge_attacks);
            // The charge-only strategy shows only the charge rate.
            String full = String.format(context.getString(R.string.dodge_description_charge), name, dodgeRateDisplayForIndex(dodgeRateChargeIndex));
            return new String[]{full, name};
        }
        else if (strategy == GFun.BattleStratgy.BattleStratgy_DodgeAll) {
            String name = context.getString(R.string.dodge_all_attacks);
            // The format arguments are the name, the charge rate and the fast rate, in that order.
            String full = String.format(context.getString(R.string.dodge_description_all), name, dodgeRateDisplayForIndex(dodgeRateChargeIndex), dodgeRateDisplayForIndex(dodgeRateFastIndex));
            return new String[]{full, name};
        }

        // Any other strategy, null included, falls through to no dodge. The full text and the bold
        // part are the same, so the whole string is bold.
        String name = context.getString(R.string.no_dodge);
        return new String[]{name, name};
    }
}
