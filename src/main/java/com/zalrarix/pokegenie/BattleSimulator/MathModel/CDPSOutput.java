package com.zalrarix.pokegenie.BattleSimulator.MathModel;

/**
 * The closed-form DPS of an attacker against a boss, and the boss's DPS against it.
 */
public class CDPSOutput {
    public double dps = 0;
    public double dpsOpp = 0;

    public CDPSOutput() {
    }
}
