package com.zalrarix.pokegenie.BattleSimulator.Data;

import java.util.ArrayList;

/**
 * The result of one attacker (or team) over every boss moveset: the combined figures, and one
 * multi-sim result per boss moveset.
 */
public class BattleCalculationSinglePokemonResult extends BattleCalculationMultiSimResult {
    public ArrayList<BattleCalculationMultiSimResult> simResults = new ArrayList<>();

    public BattleCalculationSinglePokemonResult() {
    }

    /**
     * Positive when this one has the higher average DPS.
     */
    public int dpsComparedWith(BattleCalculationSinglePokemonResult o) {
        int c = Double.compare(avgDPS, o.avgDPS);
        if (c != 0) {
            return c;
        }
        return overallComparedWith(o);
    }

    /**
     * Raid ordering, positive when this one is better: win rate, damage dealt, time left, deaths.
     */
    public int raidComparedWith(BattleCalculationSinglePokemonResult o) {
        return overallComparedWith(o);
    }

    /**
     * Gym ordering, positive when this one is better: win rate, time left, then the least damage
     * taken by the attackers, then damage dealt.
     */
    public int gymComparedWith(BattleCalculationSinglePokemonResult o) {
        int c = Double.compare(winRate, o.winRate);
        if (c != 0) {
            return c;
        }
        c = Double.compare(timeRemaining != null ? timeRemaining.avg : 0, o.timeRemaining != null ? o.timeRemaining.avg : 0);
        if (c != 0) {
            return c;
        }
        c = Double.compare(attackerHPLeft(), o.attackerHPLeft());
        if (c != 0) {
            return c;
        }
        return Double.compare(damageDealtAvg(), o.damageDealtAvg());
    }

    double attackerHPLeft() {
        double total = 0;
        if (attackerRemainingHP != null) {
            for (IntRange range : attackerRemainingHP) {
                total += range.avg;
            }
        }
        return total;
    }
}
