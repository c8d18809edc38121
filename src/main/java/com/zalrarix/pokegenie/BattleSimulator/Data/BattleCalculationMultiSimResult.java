package com.zalrarix.pokegenie.BattleSimulator.Data;

import java.util.ArrayList;

/**
 * Several simulated battles of one team against one boss moveset, with ranges and rates.
 */
public class BattleCalculationMultiSimResult {
    public ArrayList<BattlePokemonObject> attackerTeam;
    public BattlePokemonObject defender;
    // index-aligned with attackerTeam
    public ArrayList<SimDamageInfo> damageInfoArray;
    public ArrayList<IntRange> attackerRemainingHP;
    public ArrayList<IntRange> defenderRemainingHP;
    public BattleCalculationSingleResult bestResult;
    public BattleCalculationSingleResult worstResult;
    public BattleCalculationSingleResult midResult;
    public double avgDPS = 0;
    public double upperDPS = 0;
    public double lowerDPS = 0;
    public double avgDefenderDPS = 0;
    // ms
    public IntRange timeRemaining;
    public IntRange numberOfDeathes;
    public double winRate = 0;
    public double faintRate = 0;
    public double timeoutRate = 0;
    public int numSimuations = 0;
    public String defenderQuickMove;
    public String defenderChargeMove;
    public String defenderHiddenPowerType;
    public BattleCalculationResultSummary summary;

    public BattleCalculationMultiSimResult() {
    }

    /**
     * The defender's HP range at the end (the last slot). This is the stored object itself:
     * extrapolation writes into it.
     */
    public IntRange defenderRemainingHPFinal() {
        if (defenderRemainingHP == null || defenderRemainingHP.size() == 0) {
            return null;
        }
        return defenderRemainingHP.get(defenderRemainingHP.size() - 1);
    }

    double damagePercentForRemaining(double remaining) {
        if (defender == null || defender.hp <= 0) {
            return 0;
        }
        return Math.max(defender.hp - remaining, 0) * 100.0 / defender.hp;
    }

    /**
     * Percent of the defender's HP taken, on average.
     */
    public double damageDealtAvg() {
        IntRange range = defenderRemainingHPFinal();
        if (range == null) {
            return 0;
        }
        return damagePercentForRemaining(range.avg);
    }

    /**
     * Percent taken in the weakest run (the most HP left).
     */
    public double damageDealtLower() {
        IntRange range = defenderRemainingHPFinal();
        if (range == null) {
            return 0;
        }
        return damagePercentForRemaining(range.upper);
    }

    /**
     * Percent taken in the strongest run (the least HP left).
     */
    public double damageDealtUpper() {
        IntRange range = defenderRemainingHPFinal();
        if (range == null) {
            return 0;
        }
        return damagePercentForRemaining(range.lower);
    }

    public double averageDPS() {
        return avgDPS;
    }

    /**
     * Positive when this result is better: higher win rate, then more damage, then more time left,
     * then fewer deaths, then higher DPS.
     */
    public int overallComparedWith(BattleCalculationMultiSimResult o) {
        int c = Double.compare(winRate, o.winRate);
        if (c != 0) {
            return c;
        }
        c = Double.compare(damageDealtAvg(), o.damageDealtAvg());
        if (c != 0) {
            return c;
        }
        c = Double.compare(timeRemaining != null ? timeRemaining.avg : 0, o.timeRemaining != null ? o.timeRemaining.avg : 0);
        if (c != 0) {
            return c;
        }
        c = Integer.compare(o.numberOfDeathes != null ? o.numberOfDeathes.upper : 0, numberOfDeathes != null ? numberOfDeathes.upper : 0);
        if (c != 0) {
            return c;
        }
        return Double.compare(avgDPS, o.avgDPS);
    }
}
