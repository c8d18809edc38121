package com.zalrarix.pokegenie.BattleSimulator.Data;

import com.zalrarix.pokegenie.pokegenie.GFun;

/**
 * The running state of one side in a simulated battle. Times are in ms and count down.
 */
public class BattleSimState {
    public int nextEventTime = 0;
    public int eventStartTime = 0;
    public int eventEndTime = 0;
    public int curEventTime = 0;
    // 0 planning, 1 attack running
    public int eventType = 0;
    public GFun.BattleEvent battleEvent = GFun.BattleEvent.BattleEvent_None;
    public GFun.BattleEvent nextBattleEvent = GFun.BattleEvent.BattleEvent_None;
    public boolean dodging = false;
    public boolean dodgeSuccess = false;
    public int dodgeTime = 0;
    public int lastDodgeEventCount = 0;

    public BattleSimState() {
    }
}
