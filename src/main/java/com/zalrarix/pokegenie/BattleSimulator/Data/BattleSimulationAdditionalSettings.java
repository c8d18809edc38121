package com.zalrarix.pokegenie.BattleSimulator.Data;

import com.zalrarix.pokegenie.pokegenie.GFun;

/**
 * The simulator preferences the user saved (DATA_M.battleSettings): strategy, weather,
 * friendship, the attacker spec of the all-Pokemon list and the team options.
 */
public class BattleSimulationAdditionalSettings {
    public GFun.BattleStratgy strategy = GFun.BattleStratgy.BattleStratgy_NoDodge;
    public int dodgeRateChargeIndex = 0;
    public int dodgeRateFastIndex = 0;
    public String weather = "Weather_Extreme";
    public int friendshipLevel = 0;
    public int attackerAtkIV = 15;
    public int attackerDefIV = 15;
    public int attackerStaIV = 15;
    // level index: 78 = level 40
    public int attackerPokemonLevel = 78;
    public boolean considerSecondaryTeam = false;
    public int numTeamsTeir5 = 2;
    public boolean raidSortByDPS = true;

    public BattleSimulationAdditionalSettings() {
    }

    /**
     * Takes back what the dodge screen edits on the run settings.
     */
    public void updateFromSettings(BattleSimulationSettings settings) {
        if (settings == null) {
            return;
        }
        this.strategy = settings.strategy;
        this.dodgeRateChargeIndex = settings.dodgeRateChargeIndex;
        this.dodgeRateFastIndex = settings.dodgeRateFastIndex;
    }
}
