package com.zalrarix.pokegenie.PvPIV;

import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;

import java.io.Serializable;

/**
 * One league result of a scan for one target (species, form and shadow variant). Stored inside
 * the scan (pvpGreatResult, pvpUltraResult, pvpLittleResult).
 *
 * league: 0 Great, 1 Ultra, 2 Little. status: 0 not eligible, 1 and 3 ranked, 2 cannot reach the
 * league's CP cap. shadow: 0 normal, 1 shadow, 2 purified. Ranks are percentiles, 1.0 = rank 1,
 * (4096 - rank) / 4095. prodUpper and prodLower are the stat product as a percentage of the best
 * in the table times 100 (10000 = 100%). Levels are level indexes.
 */
public class PvPCalcResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public int pokeNum;
    public String form;
    public int league;
    public int status;
    public int shadow;

    public double rankUpper;
    public double rankLower;
    public double rankAvg;

    public int levelUpper;
    public int levelLower;
    public int maxCP;
    public int prodUpper;
    public int prodLower;

    public int dustCostUpper;
    public int dustCostLower;
    public int candyCostUpper;
    public int candyCostLower;
    public int xlCandyCostUpper;
    public int xlCandyCostLower;

    public PvPCalcResult() {
    }

    public PvPCalcResult(PvPCalcResult other) {
        pokeNum = other.pokeNum;
        form = other.form;
        league = other.league;
        status = other.status;
        shadow = other.shadow;
        rankUpper = other.rankUpper;
        rankLower = other.rankLower;
        rankAvg = other.rankAvg;
        levelUpper = other.levelUpper;
        levelLower = other.levelLower;
        maxCP = other.maxCP;
        prodUpper = other.prodUpper;
        prodLower = other.prodLower;
        dustCostUpper = other.dustCostUpper;
        dustCostLower = other.dustCostLower;
        candyCostUpper = other.candyCostUpper;
        candyCostLower = other.candyCostLower;
        xlCandyCostUpper = other.xlCandyCostUpper;
        xlCandyCostLower = other.xlCandyCostLower;
    }

    /**
     * True when the target is reached only through an event evolution.
     */
    public boolean isEvent() {
        if (DATA_M.getM().eventEvolutionPokeList == null) {
            return false;
        }
        return DATA_M.getM().eventEvolutionPokeList.contains(GFun.uniquePokeId(pokeNum, form));
    }

    /**
     * 1 when this result ranks ahead of other, -1 when other does, 0 when equal. Not eligible
     * results come last; then the preferred shadow variant (1 shadow, 2 purified, 0 none); then,
     * with prioritizeLvl40, results reachable by level 40; then, with eventLower, results that do
     * not need an event evolution; then the average rank.
     */
    public int rankCompareSh(PvPCalcResult other, int shadowPref, boolean prioritizeLvl40, boolean eventLower, boolean unused) {
        if (other == null) {
            return 1;
        }
        boolean eligible = status != 0;
        boolean otherEligible = other.status != 0;
        if (eligible != otherEligible) {
            return eligible ? 1 : -1;
        }
        if (shadowPref != 0) {
            boolean pref = shadow == shadowPref;
            boolean otherPref = other.shadow == shadowPref;
            if (pref != otherPref) {
                return pref ? 1 : -1;
            }
        }
        if (prioritizeLvl40) {
            boolean lvl40 = levelUpper <= 78;
            boolean otherLvl40 = other.levelUpper <= 78;
            if (lvl40 != otherLvl40) {
                return lvl40 ? 1 : -1;
            }
        }
        if (eventLower) {
            boolean event = isEvent();
            boolean otherEvent = other.isEvent();
            if (event != otherEvent) {
                return event ? -1 : 1;
            }
        }
        return rankCompare2(other);
    }

    /**
     * 1 when this result has the higher average rank, -1 when lower, 0 when equal. Reaching the
     * cap (status other than 2) counts before the rank.
     */
    public int rankCompare2(PvPCalcResult other) {
        boolean capped = status == 2;
        boolean otherCapped = other.status == 2;
        if (capped != otherCapped) {
            return capped ? -1 : 1;
        }
        if (capped) {
            return Integer.compare(maxCP, other.maxCP);
        }
        if (rankAvg > other.rankAvg) {
            return 1;
        } else if (rankAvg < other.rankAvg) {
            return -1;
        }
        return Integer.compare(prodUpper, other.prodUpper);
    }
}
