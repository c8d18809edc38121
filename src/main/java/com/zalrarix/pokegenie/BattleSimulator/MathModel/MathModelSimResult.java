package com.zalrarix.pokegenie.BattleSimulator.MathModel;

import com.zalrarix.pokegenie.BattleSimulator.BattleSimulatorManager;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;

/**
 * The closed-form estimate of one counter against a raid boss: a team made only of this counter
 * fights for the allowed battle time, with a switch after each faint and a regroup after every
 * six.
 */
public class MathModelSimResult {
    /**
     * Seconds lost at the start of a raid before the first attack.
     */
    public static final double BATTLE_START_TIME = 2.5;

    public BattlePokemonObject battlePokemon;

    // effective DPS (with the time lost to faints) and its range over the boss movesets
    public double dpsEff = 0;
    public double dpsLower = 0;
    public double dpsUpper = 0;
    // effective DPS of the boss against this counter
    public double dpsBossEff = 0;
    // raw closed-form DPS, set by the caller
    public double dpsSingle = 0;
    public double dpsBossSingle = 0;

    // fraction of the boss HP; 1 = solo win
    public double damageDealt = 0;
    public double damageDealtLower = 0;
    public double damageDealtUpper = 0;

    // upper and lower number of faints
    public int numDeathes = 0;
    public int numDeathesLower = 0;
    // seconds left when the boss falls, 0 when it does not
    public int timeLeft = 0;
    public int rankNum = 0;

    public MathModelSimResult() {
    }

    /**
     * Turns the raw DPS of the counter (dps) and of the boss against it (dpsOpp) into battle
     * figures. Each life lasts baseHp / dpsOpp seconds; each faint costs the switch time and every
     * sixth one the regroup time, so the effective DPS of both sides is scaled by the share of
     * time spent fighting. The battle has battleTimeSec seconds, less the start time.
     */
    public void initWithBattlePokemon(BattlePokemonObject attacker, double dps, double dpsOpp, int battleTimeSec, int bossHp, int regroupMs) {
        this.battlePokemon = attacker;

        // a moveset without damage or energy (Transform, Struggle) gives no rate: 0/0
        if (Double.isNaN(dps)) {
            dps = 0;
        }
        if (Double.isNaN(dpsOpp)) {
            dpsOpp = 0;
        }

        double switchTime = BattleSimulatorManager.SIM_SWITCH_TIME / 1000.0;
        double regroupTime = Math.max(regroupMs, 0) / 1000.0;
        double usableTime = Math.max(battleTimeSec - BATTLE_START_TIME, 0);
        int maxHp = attacker.baseHp > 0 ? attacker.baseHp : attacker.hp;

        // seconds one life lasts
        double surviveTime = Double.POSITIVE_INFINITY;
        if (dpsOpp > 0 && maxHp > 0) {
            surviveTime = maxHp / dpsOpp;
        }

        double downTime = switchTime + regroupTime / 6.0;
        double uptimeShare = 1;
        if (!Double.isInfinite(surviveTime)) {
            uptimeShare = surviveTime / (surviveTime + downTime);
        }

        this.dpsEff = Math.max(dps, 0) * uptimeShare;
        this.dpsBossEff = Math.max(dpsOpp, 0) * uptimeShare;

        // fighting time until the boss falls, or the whole battle
        double fightTime = usableTime;
        boolean bossDefeated = false;
        if (this.dpsEff > 0 && bossHp > 0) {
            double killTime = bossHp / this.dpsEff;
            if (killTime <= usableTime) {
                fightTime = killTime;
                bossDefeated = true;
            }
        }

        if (bossDefeated) {
            this.damageDealt = 1;
            this.timeLeft = (int)(usableTime - fightTime);
        }
        else {
            this.damageDealt = bossHp > 0 ? Math.min(this.dpsEff * usableTime / bossHp, 1.0) : 0;
            this.timeLeft = 0;
        }

        this.numDeathes = deathsInTime(fightTime, surviveTime, switchTime, regroupTime);
        this.numDeathesLower = this.numDeathes;

        this.dpsLower = this.dpsEff;
        this.dpsUpper = this.dpsEff;
        this.damageDealtLower = this.damageDealt;
        this.damageDealtUpper = this.damageDealt;
    }

    /**
     * Faints within the given fighting time: each life lasts surviveTime, followed by the switch
     * time, and by the regroup time after every sixth faint.
     */
    static int deathsInTime(double time, double surviveTime, double switchTime, double regroupTime) {
        if (Double.isInfinite(surviveTime) || surviveTime <= 0) {
            return 0;
        }
        int deaths = 0;
        double elapsed = 0;
        while (elapsed + surviveTime < time) {
            elapsed += surviveTime;
            deaths++;
            elapsed += switchTime;
            if (deaths % 6 == 0) {
                elapsed += regroupTime;
            }
            if (deaths > 10000) {
                break;
            }
        }
        return deaths;
    }

    public double numDeathsAvg() {
        return (numDeathes + numDeathesLower) / 2.0;
    }

    /**
     * Positive when this one has the higher effective DPS.
     */
    public int dpsCompare(MathModelSimResult o) {
        return Double.compare(this.dpsEff, o.dpsEff);
    }
}
