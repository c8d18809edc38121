package com.zalrarix.pokegenie.pokegenie;

import com.zalrarix.pokegenie.HelperObjects.CPHPObject;

import java.util.ArrayList;

/**
 * Power-up simulator over a set of IV combinations. With toMaxLevel the CP/HP ranges are those at
 * the power-up cap (GFun.effectiveMaxPowerupLevelIndex, or the combination's own level when that
 * is higher); otherwise updatePowerupTimes(n) moves every combination n level indices up (at most
 * to GFun.MAX_POKE_LEVEL_INDEX) and gives the ranges of level, CP, HP and the cumulative dust,
 * candy and XL candy. shadowPokemon: 0 normal, 1 shadow (costs x1.2), 2 purified (costs x0.9).
 * A lucky Pokémon pays half the dust. A best buddy's combinations hold its own level: CP, HP and
 * level are those one level (two indices) higher, as shown, and the costs those of its own level.
 * baseCandy is added once to the candy (the purify candy, set by the caller).
 */
public class PowerupManager {
    public PokemonObject pokemon;
    public int powerupTimes = 0;
    public int baseCandy = 0;

    public int cpLower = 0;
    public int cpUpper = 0;
    public int hpLower = 0;
    public int hpUpper = 0;

    ArrayList<IVComb> ivs;
    boolean toMaxLevel;
    int shadowPokemon;
    boolean buddy;
    boolean lucky;

    int levelLower = 0;
    int levelUpper = 0;
    int dustLower = 0;
    int dustUpper = 0;
    int candyLower = 0;
    int candyUpper = 0;
    int xlCandyLower = 0;
    int xlCandyUpper = 0;

    public PowerupManager(PokemonObject pokemon, ArrayList<IVComb> ivs, boolean toMaxLevel, int shadowPokemon, boolean buddy, boolean lucky) {
        this.pokemon = pokemon;
        this.ivs = ivs != null ? ivs : new ArrayList<IVComb>();
        this.toMaxLevel = toMaxLevel;
        this.shadowPokemon = shadowPokemon;
        this.buddy = buddy;
        this.lucky = lucky;
        updatePowerupTimes(0);
    }

    public int levelLower() { return levelLower; }
    public int levelUpper() { return levelUpper; }
    public int dustLower() { return dustLower; }
    public int dustUpper() { return dustUpper; }
    public int candyLower() { return baseCandy + candyLower; }
    public int candyUpper() { return baseCandy + candyUpper; }
    public int xlCandyLower() { return xlCandyLower; }
    public int xlCandyUpper() { return xlCandyUpper; }

    public void evolveInTo(int num, String form) {
        PokemonObject p = DATA_M.getM().pokemonByNumber(num, form);
        if (p != null) {
            pokemon = p;
        }
        updatePowerupTimes(powerupTimes);
    }

    static int targetIndex(int start, int n, boolean toMax) {
        if (toMax) {
            return Math.max(start, GFun.effectiveMaxPowerupLevelIndex());
        }
        return Math.max(start, Math.min(start + n, GFun.MAX_POKE_LEVEL_INDEX));
    }

    public void updatePowerupTimes(int n) {
        powerupTimes = n;
        DataManager m = DATA_M.getM();
        boolean first = true;
        for (IVComb iv : ivs) {
            int start = m.levelToIndex(iv.pokemonLevel);
            int target = targetIndex(start, n, toMaxLevel);
            int shown = buddy ? target + GFun.POKE_LEVEL_BUDDY_BOOST : target;
            double cpm = m.cpmForInd(shown);
            int cp = m.cpFromAttackIV(iv.attackIV, iv.defenseIV, iv.staminaIV, cpm, pokemon, null);
            int hp = m.hpFromStaminaIV(iv.staminaIV, cpm, pokemon, null);
            int dust = dustCostFromLevel(start, target, shadowPokemon);
            if (lucky) {
                dust = dust / 2;
            }
            int candy = candyCostFromLevel(start, target, shadowPokemon);
            int xl = xlCandyCostFromLevel(start, target, shadowPokemon);
            if (first) {
                cpLower = cpUpper = cp;
                hpLower = hpUpper = hp;
                levelLower = levelUpper = shown;
                dustLower = dustUpper = dust;
                candyLower = candyUpper = candy;
                xlCandyLower = xlCandyUpper = xl;
                first = false;
            } else {
                cpLower = Math.min(cpLower, cp);
                cpUpper = Math.max(cpUpper, cp);
                hpLower = Math.min(hpLower, hp);
                hpUpper = Math.max(hpUpper, hp);
                levelLower = Math.min(levelLower, shown);
                levelUpper = Math.max(levelUpper, shown);
                dustLower = Math.min(dustLower, dust);
                dustUpper = Math.max(dustUpper, dust);
                candyLower = Math.min(candyLower, candy);
                candyUpper = Math.max(candyUpper, candy);
                xlCandyLower = Math.min(xlCandyLower, xl);
                xlCandyUpper = Math.max(xlCandyUpper, xl);
            }
        }
    }

    /**
     * Rounds a computed dust cost (such as 1300 x 1.2f = 1559.9999, truncated to 1559) to the
     * shown value, a multiple of 10.
     */
    public static int adjustDustCost(int dust) {
        return (int) Math.round(dust / 10.0) * 10;
    }

    static int dustForStep(int index, int shadowPokemon) {
        int dust = DATA_M.getM().powerupDustForIndex(index);
        if (shadowPokemon == 1) {
            dust = adjustDustCost((int) (dust * GFun.SHADOW_COST_MULTI));
        } else if (shadowPokemon == 2) {
            dust = dust * 9 / 10;
        }
        return dust;
    }

    static int candyForStep(int candy, int shadowPokemon) {
        if (candy == 0) {
            return 0;
        }
        if (shadowPokemon == 1) {
            return (int) Math.ceil(candy * 12 / 10.0);
        } else if (shadowPokemon == 2) {
            return (int) Math.ceil(candy * 9 / 10.0);
        }
        return candy;
    }

    /** Dust for the power-ups from level index fromIdx up to toIdx (each step one index). */
    public static int dustCostFromLevel(int fromIdx, int toIdx) {
        return dustCostFromLevel(fromIdx, toIdx, 0);
    }

    public static int dustCostFromLevel(int fromIdx, int toIdx, int shadowPokemon) {
        int sum = 0;
        for (int i = Math.max(0, fromIdx); i < toIdx; i++) {
            sum += dustForStep(i, shadowPokemon);
        }
        return sum;
    }

    public static int candyCostFromLevel(int fromIdx, int toIdx, int shadowPokemon) {
        int sum = 0;
        DataManager m = DATA_M.getM();
        for (int i = Math.max(0, fromIdx); i < toIdx; i++) {
            sum += candyForStep(m.powerupCandyForIndex(i), shadowPokemon);
        }
        return sum;
    }

    public static int xlCandyCostFromLevel(int fromIdx, int toIdx, int shadowPokemon) {
        int sum = 0;
        DataManager m = DATA_M.getM();
        for (int i = Math.max(0, fromIdx); i < toIdx; i++) {
            sum += candyForStep(m.powerupXLCandyForIndex(i), shadowPokemon);
        }
        return sum;
    }

    /**
     * Average CP and HP over the combinations, at the cap level (toMaxLevel) or at their own level.
     */
    public static CPHPObject calculateAvgCPHP(PokemonObject po, ArrayList<IVComb> ivs, boolean toMaxLevel) {
        CPHPObject result = new CPHPObject();
        if (ivs == null || ivs.size() == 0 || po == null) {
            return result;
        }
        DataManager m = DATA_M.getM();
        double sumCP = 0;
        double sumHP = 0;
        for (IVComb iv : ivs) {
            int idx = targetIndex(m.levelToIndex(iv.pokemonLevel), 0, toMaxLevel);
            double cpm = m.cpmForInd(idx);
            sumCP += m.cpFromAttackIV(iv.attackIV, iv.defenseIV, iv.staminaIV, cpm, po, null);
            sumHP += m.hpFromStaminaIV(iv.staminaIV, cpm, po, null);
        }
        result.cp = sumCP / ivs.size();
        result.hp = sumHP / ivs.size();
        return result;
    }
}
