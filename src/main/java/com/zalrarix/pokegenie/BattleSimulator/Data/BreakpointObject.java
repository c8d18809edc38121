package com.zalrarix.pokegenie.BattleSimulator.Data;

/**
 * A level (index) at which a move's damage goes up, and the damage from there on.
 */
public class BreakpointObject {
    public int pokemonLevel = 0;
    public int moveDamage = 0;

    public BreakpointObject() {
    }
}
