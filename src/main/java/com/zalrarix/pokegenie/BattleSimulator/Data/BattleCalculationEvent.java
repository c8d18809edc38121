package com.zalrarix.pokegenie.BattleSimulator.Data;

import com.zalrarix.pokegenie.pokegenie.GFun;

/**
 * One event of a simulated battle (an attack landing, a dodge, a faint) with its HP and energy changes.
 */
public class BattleCalculationEvent {
    public int eventStartTime = 0;
    public int eventTime = 0;
    public int eventEndTime = 0;
    public GFun.BattleEvent eventType = GFun.BattleEvent.BattleEvent_None;
    public int attackerIndex = 0;
    public int poke1HPDelta = 0;
    public int poke1EngDelta = 0;
    public int poke2HPDelta = 0;
    public int poke2EngDelta = 0;
    public boolean dodging = false;
    public boolean dodgeSuccess = false;
    public int dodgeTime = 0;

    public BattleCalculationEvent() {
    }
}
