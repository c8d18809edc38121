package com.zalrarix.pokegenie.BattleSimulator.Data;

/**
 * One quick/charge move pair (a boss moveset or an attacker moveset).
 */
public class BattleMoveObject {
    public String quickMove;
    public String chargeMove;

    public BattleMoveObject(String quickMove, String chargeMove) {
        this.quickMove = quickMove;
        this.chargeMove = chargeMove;
    }
}
