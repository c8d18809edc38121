package com.zalrarix.pokegenie.BattleSimulator.Data;

/**
 * A lower/upper range with its average, over several simulations.
 */
public class IntRange {
    public int lower;
    public int upper;
    public double avg;

    public IntRange(int lower, int upper, double avg) {
        this.lower = lower;
        this.upper = upper;
        this.avg = avg;
    }
}
