package com.zalrarix.pokegenie.BattleSimulator.Data;

/**
 * What one top-counter search runs with: settings, the attacker spec for the all-Pokemon list and the filters.
 */
public class BattleSimParams {
    public BattleSimulationSettings battleSettings;
    public int attackerAtkIV = 15;
    public int attackerDefIV = 15;
    public int attackerStaIV = 15;
    public int attackerPokemonLvlIndex = 0;
    public BattleFilterObject battleFilterObj;
    public boolean battlePro = false;
    public boolean myPoke = false;
    public boolean gym = false;
    public boolean remoteRaid = false;

    public BattleSimParams() {
    }
}
