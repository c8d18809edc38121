package com.zalrarix.pokegenie.BattleSimulator.Data;

import com.zalrarix.pokegenie.pokegenie.GFun;

import java.util.ArrayList;

/**
 * One simulated battle of a team against the defender.
 */
public class BattleCalculationSingleResult {
    public ArrayList<BattlePokemonObject> attackerTeam;
    public BattlePokemonObject defender;
    public String defenderQuickMove;
    public String defenderChargeMove;
    public String defenderHiddenPowerType;
    public ArrayList<BattleCalculationEvent> history;
    // per team slot: the attacker's HP when it left, and the defender's HP at that moment
    public ArrayList<Integer> hpRemaining;
    public ArrayList<Integer> hpRemainingOther;
    // 1 win, 2 team fainted, 3 timeout
    public int result = 0;
    // ms
    public int timeRemaining = 0;
    public int numberOfDeathes = 0;
    public BattleCalculationResultSummary summary;

    public BattleCalculationSingleResult() {
    }

    /**
     * Seconds from the start of the battle to its end.
     */
    double elapsedSeconds() {
        if (summary == null) {
            return 0;
        }
        return (summary.totalTime - timeRemaining) / 1000.0;
    }

    /**
     * The defender's HP at the end of the battle (the last slot).
     */
    public int hpRemainingOtherInt() {
        if (hpRemainingOther == null || hpRemainingOther.size() == 0) {
            return defender != null ? defender.hp : 0;
        }
        return hpRemainingOther.get(hpRemainingOther.size() - 1);
    }

    int damageToDefender() {
        if (defender == null) {
            return 0;
        }
        return Math.max(defender.hp - hpRemainingOtherInt(), 0);
    }

    int damageToAttackers() {
        int damage = 0;
        if (attackerTeam != null && hpRemaining != null) {
            for (int i = 0; i < Math.min(attackerTeam.size(), hpRemaining.size()); i++) {
                damage += Math.max(attackerTeam.get(i).baseHp - hpRemaining.get(i), 0);
            }
        }
        return damage;
    }

    /**
     * Damage to the defender per second of battle.
     */
    public double DPS() {
        double time = elapsedSeconds();
        if (time <= 0) {
            return 0;
        }
        return damageToDefender() / time;
    }

    /**
     * Damage to the attackers per second of battle.
     */
    public double defenderDPS() {
        double time = elapsedSeconds();
        if (time <= 0) {
            return 0;
        }
        return damageToAttackers() / time;
    }

    /**
     * Percent of the defender's HP taken.
     */
    public double damageDealt() {
        if (defender == null || defender.hp <= 0) {
            return 0;
        }
        return damageToDefender() * 100.0 / defender.hp;
    }

    static int sign(double value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Positive when this battle went better: a win beats no win; between wins the faster one, then
     * fewer deaths; otherwise more damage, then fewer deaths.
     */
    public int overallComparedWith(BattleCalculationSingleResult o) {
        boolean win = result == 1;
        boolean otherWin = o.result == 1;
        if (win != otherWin) {
            return win ? 1 : -1;
        }

        if (win) {
            int time = Integer.compare(timeRemaining, o.timeRemaining);
            if (time != 0) {
                return time;
            }
        }
        else {
            int hp = Integer.compare(o.hpRemainingOtherInt(), hpRemainingOtherInt());
            if (hp != 0) {
                return hp;
            }
        }

        int deaths = Integer.compare(o.numberOfDeathes, numberOfDeathes);
        if (deaths != 0) {
            return deaths;
        }
        return sign(DPS() - o.DPS());
    }

    /**
     * 1 when this battle is better by the given sort, -1 when worse, 0 when equal.
     */
    public int comparedWith(BattleCalculationSingleResult o, GFun.BattleSort sortType) {
        if (sortType == GFun.BattleSort.BattleSort_DPS) {
            int dps = sign(DPS() - o.DPS());
            if (dps != 0) {
                return dps;
            }
        }
        else if (sortType == GFun.BattleSort.BattleSort_TimeToWin) {
            boolean win = result == 1;
            boolean otherWin = o.result == 1;
            if (win != otherWin) {
                return win ? 1 : -1;
            }
            int time = Integer.compare(timeRemaining, o.timeRemaining);
            if (time != 0) {
                return time;
            }
        }
        else if (sortType == GFun.BattleSort.BattleSort_Potion) {
            // less damage taken means fewer potions
            int taken = Integer.compare(o.damageToAttackers(), damageToAttackers());
            if (taken != 0) {
                return taken;
            }
        }
        return sign(overallComparedWith(o));
    }
}
