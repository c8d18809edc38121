package com.zalrarix.pokegenie.BattleSimulator.Data;

/**
 * Damage per hit between one attacker and the defender, dealt and received (normal and dodged).
 */
public class SimDamageInfo {
    public int fastDmg = 0;
    public int chargeDmg = 0;
    public int incomingFastDmg = 0;
    public int incomingFastDmgDodge = 0;
    public int incomingChargeDmg = 0;
    public int incomingChargeDmgDodge = 0;

    public SimDamageInfo() {
    }
}
