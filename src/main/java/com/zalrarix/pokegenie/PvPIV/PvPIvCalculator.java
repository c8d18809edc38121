package com.zalrarix.pokegenie.PvPIV;

import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.DataManager;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.IVComb;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.PowerupManager;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Ranks all 4096 IV combinations of a species in a league by stat product (attack x defense x
 * HP), each combination at the highest level index (up to the level cap of the PvP settings) whose
 * CP stays within the league's cap. Rank 1 is the highest stat product; the rank percentile is
 * (4096 - rank) / 4095.
 *
 * Rank tables are cached per species, form, league and level cap, so a change of the settings
 * never reads a table made under other settings. All methods may run on background threads.
 */
public class PvPIvCalculator {

    public static final int LEAGUE_GREAT = 0;
    public static final int LEAGUE_ULTRA = 1;
    public static final int LEAGUE_LITTLE = 2;

    static final int NUM_COMBS = 4096;
    /** A best buddy adds one level (two level indexes) without powering up. */
    static final int BUDDY_BOOST = GFun.POKE_LEVEL_BUDDY_BOOST;
    /** Purifying raises a Pokémon below level 25 to level 25 (index 48). */
    static final int PURIFIED_MIN_LEVEL_INDEX = 48;

    private static PvPIvCalculator instance;

    private final HashMap<String, RankTable> cache = new HashMap<>();

    public static synchronized PvPIvCalculator sharedInstance() {
        if (instance == null) {
            instance = new PvPIvCalculator();
        }
        return instance;
    }

    public static int leagueCap(int league) {
        if (league == LEAGUE_GREAT) {
            return 1500;
        } else if (league == LEAGUE_ULTRA) {
            return 2500;
        }
        return 500;
    }

    /**
     * The highest level index the rank tables use under the current PvP settings: 50 (index 98)
     * or the legacy 40 (index 78), plus the best buddy level when that is counted.
     */
    public static int maxLevelIndex() {
        PvPIvSettingsObj settings = DATA_M.getM().pvpIvPreferences;
        int max = powerupMaxIndex();
        if (settings != null && settings.calcBuddyBoost) {
            max += BUDDY_BOOST;
        }
        return max;
    }

    /** The highest level index reached by power-ups: 50 (index 98) or the legacy 40 (index 78). */
    private static int powerupMaxIndex() {
        PvPIvSettingsObj settings = DATA_M.getM().pvpIvPreferences;
        return settings != null && settings.calcLvl40Legacy ? GFun.MAX_POKE_LEVEL_POWERUP_INDEX_LEGACY : GFun.MAX_POKE_LEVEL_POWERUP_INDEX;
    }

    static int combIndex(int atk, int def, int sta) {
        return (atk << 8) | (def << 4) | sta;
    }

    /**
     * One species' table for one league and level cap.
     */
    static class RankTable {
        int cap;
        int maxLevel;
        /** Best level index per combination, -1 when no level fits under the cap. */
        final int[] level = new int[NUM_COMBS];
        final int[] cp = new int[NUM_COMBS];
        final double[] product = new double[NUM_COMBS];
        /** 1 = best, 0 when not ranked. */
        final int[] rank = new int[NUM_COMBS];
        double bestProduct = 0;
        /** CP of 15/15/15 at maxLevel: at or under the cap, the species cannot reach it. */
        int maxCP15 = 0;
        final ArrayList<PvPIvComb> sorted = new ArrayList<>();
    }

    private RankTable buildTable(PokemonObject po, int league, int maxLevel) {
        DataManager m = DATA_M.getM();
        RankTable table = new RankTable();
        table.cap = leagueCap(league);
        table.maxLevel = maxLevel;

        double[] cpm = new double[maxLevel + 1];
        for (int i = 0; i <= maxLevel; i++) {
            cpm[i] = m.cpmForInd(i);
        }

        ArrayList<PvPIvComb> combs = new ArrayList<>();
        for (int a = 0; a < 16; a++) {
            for (int d = 0; d < 16; d++) {
                for (int s = 0; s < 16; s++) {
                    int idx = combIndex(a, d, s);
                    // CP grows with the level, so the best level is found by bisection.
                    int lo = 0;
                    int hi = maxLevel;
                    int best = -1;
                    int bestCP = 0;
                    while (lo <= hi) {
                        int mid = (lo + hi) >>> 1;
                        int c = m.cpFromAttackIV(a, d, s, cpm[mid], po, null);
                        if (c <= table.cap) {
                            best = mid;
                            bestCP = c;
                            lo = mid + 1;
                        } else {
                            hi = mid - 1;
                        }
                    }
                    table.level[idx] = best;
                    if (best < 0) {
                        continue;
                    }
                    double c = cpm[best];
                    int hp = m.hpFromStaminaIV(s, c, po, null);
                    double prod = (po.baseAttack() + a) * c * (po.baseDefense() + d) * c * hp;
                    table.cp[idx] = bestCP;
                    table.product[idx] = prod;
                    combs.add(new PvPIvComb(a, d, s, best, bestCP, prod));
                }
            }
        }
        table.maxCP15 = m.cpFromAttackIV(15, 15, 15, cpm[maxLevel], po, null);

        Collections.sort(combs, new Comparator<PvPIvComb>() {
            @Override
            public int compare(PvPIvComb c1, PvPIvComb c2) {
                int r = Double.compare(c2.statProduct, c1.statProduct);
                if (r != 0) {
                    return r;
                }
                return Integer.compare(c2.cp, c1.cp);
            }
        });
        for (int i = 0; i < combs.size(); i++) {
            PvPIvComb comb = combs.get(i);
            comb.rank = i + 1;
            table.rank[combIndex(comb.attackIV, comb.defenseIV, comb.staminaIV)] = i + 1;
        }
        if (combs.size() > 0) {
            table.bestProduct = combs.get(0).statProduct;
        }
        table.sorted.addAll(combs);
        return table;
    }

    private RankTable tableFor(PokemonObject po, int league, int maxLevel) {
        String key = String.format("%s|%d|%d", GFun.uniquePokeId(po.pokeNum, po.form), league, maxLevel);
        synchronized (cache) {
            RankTable table = cache.get(key);
            if (table == null) {
                table = buildTable(po, league, maxLevel);
                cache.put(key, table);
            }
            return table;
        }
    }

    /**
     * Every combination of the species that fits the league, best first (index 0 = rank 1). Empty
     * when the species is unknown.
     */
    public ArrayList<PvPIvComb> getPvPInfoForPokemon(int pokeNum, String form, int league) {
        PokemonObject po = DATA_M.getM().pokemonByNumber(pokeNum, form);
        if (po == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(tableFor(po, league, maxLevelIndex()).sorted);
    }

    public void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    /**
     * Results of a scan for its species and each later evolution (and their megas when the
     * settings consider them), per league, in the scan's shadow state; a shadow scan also gets
     * the purified results. Each league's list is sorted best first. Null when the scan has no
     * species or no possible IVs.
     */
    public PvPCalcFullResult calcResultForScan(ScanResultObject scan) {
        DataManager m = DATA_M.getM();
        PokemonObject current = scan.getPokemonObject();
        if (current == null) {
            return null;
        }
        ArrayList<IVComb> ivs = scan.filteredPossibleIVs();
        if (ivs == null || ivs.size() == 0) {
            return null;
        }

        PvPIvSettingsObj settings = DATA_M.getM().pvpIvPreferences;
        boolean considerMega = settings != null && settings.considerMegaEvolution;

        ArrayList<PokemonObject> targets = new ArrayList<>();
        targets.add(current);
        ArrayList<PokemonObject> line = m.getAllPokemonInEvolutionLineScan(scan, considerMega);
        if (line != null) {
            for (PokemonObject po : line) {
                if (po == null) {
                    continue;
                }
                if (!considerMega && po.isMegaPokemon()) {
                    continue;
                }
                boolean present = false;
                for (PokemonObject t : targets) {
                    if (t.pokeNum == po.pokeNum && GFun.formIsSame(t.form, po.form)) {
                        present = true;
                        break;
                    }
                }
                if (!present) {
                    targets.add(po);
                }
            }
        }

        int maxLevel = maxLevelIndex();
        PvPCalcFullResult full = new PvPCalcFullResult();

        for (int league = LEAGUE_GREAT; league <= LEAGUE_LITTLE; league++) {
            ArrayList<PvPCalcResult> results = league == LEAGUE_GREAT ? full.fullResultsGreat : (league == LEAGUE_ULTRA ? full.fullResultsUltra : full.fullResultsLittle);
            for (PokemonObject target : targets) {
                RankTable table = tableFor(target, league, maxLevel);
                if (scan.shadowPokemon == 1) {
                    results.add(resultFor(scan, current, target, table, ivs, 1, league));
                    ArrayList<IVComb> purified = purifiedIvComb(ivs);
                    for (IVComb comb : purified) {
                        int idx = m.levelToIndex(comb.pokemonLevel);
                        if (idx < PURIFIED_MIN_LEVEL_INDEX) {
                            comb.pokemonLevel = m.indexToLevel(PURIFIED_MIN_LEVEL_INDEX);
                        }
                    }
                    PvPCalcResult r = resultFor(scan, current, target, table, purified, 2, league);
                    results.add(r);
                } else {
                    results.add(resultFor(scan, current, target, table, ivs, scan.shadowPokemon == 2 ? 2 : 0, league));
                }
            }
            sortResults(results);
        }
        return full;
    }

    /**
     * Best first, with the current preferences (shadow or purified first, level 40 first, event
     * evolutions later).
     */
    static void sortResults(ArrayList<PvPCalcResult> results) {
        PvPIvSettingsObj settings = DATA_M.getM().pvpIvPreferences;
        int shadowPref = 0;
        boolean prioritize40 = false;
        boolean eventLower = false;
        if (settings != null) {
            shadowPref = settings.prioritizeShadow ? 1 : 0;
            if (settings.prioritizePurified) {
                shadowPref = 2;
            }
            prioritize40 = settings.prioritizeLvl40;
            eventLower = settings.eventEvolutionLowerPriority;
        }
        final int shadowFinal = shadowPref;
        final boolean prioritize40Final = prioritize40;
        final boolean eventLowerFinal = eventLower;
        Collections.sort(results, new Comparator<PvPCalcResult>() {
            @Override
            public int compare(PvPCalcResult p, PvPCalcResult p2) {
                return p2.rankCompareSh(p, shadowFinal, prioritize40Final, eventLowerFinal, false);
            }
        });
    }

    /**
     * One target's result over the scan's possible IVs. A combination whose level is already above
     * the target's best level for the league cannot be used (Pokémon cannot lose levels).
     * shadow: 0 normal, 1 shadow, 2 purified.
     */
    private PvPCalcResult resultFor(ScanResultObject scan, PokemonObject current, PokemonObject target, RankTable table, ArrayList<IVComb> ivs, int shadow, int league) {
        DataManager m = DATA_M.getM();
        PvPCalcResult result = new PvPCalcResult();
        result.pokeNum = target.pokeNum;
        // Normal forms are stored without a form, so screens show no form label for them.
        result.form = GFun.isNormalForm(target.form) ? null : target.form;
        result.league = league;
        result.shadow = shadow;

        boolean capUnreachable = table.maxCP15 <= table.cap;

        int evolveCandy = 0;
        if (target.pokeNum != current.pokeNum || !GFun.formIsSame(target.form, current.form)) {
            evolveCandy = m.candyCostFrom(current, target);
            if (evolveCandy < 0) {
                evolveCandy = 0;
            }
        }
        int purifyDust = 0;
        int purifyCandy = 0;
        if (shadow == 2 && scan.shadowPokemon == 1) {
            purifyDust = current.purifyDustCost;
            purifyCandy = current.purifyCandyCost;
        }

        int powerupMax = powerupMaxIndex();

        int eligible = 0;
        double sumRank = 0;
        boolean first = true;
        for (IVComb comb : ivs) {
            int start = m.levelToIndex(comb.pokemonLevel);
            int idx = combIndex(comb.attackIV, comb.defenseIV, comb.staminaIV);
            int targetLevel;
            int cp;
            double rank;
            int prod;
            if (capUnreachable) {
                // The species stays under the cap even at the top level: it is powered all the way.
                targetLevel = Math.max(start, table.maxLevel);
                double cpm = m.cpmForInd(targetLevel);
                cp = m.cpFromAttackIV(comb.attackIV, comb.defenseIV, comb.staminaIV, cpm, target, null);
            } else {
                targetLevel = table.level[idx];
                if (targetLevel < 0 || start > targetLevel) {
                    continue;
                }
                cp = table.cp[idx];
            }
            if (table.rank[idx] <= 0) {
                continue;
            }
            rank = (NUM_COMBS - table.rank[idx]) / (double) (NUM_COMBS - 1);
            prod = table.bestProduct > 0 ? (int) Math.round(table.product[idx] / table.bestProduct * 10000.0) : 0;

            // Power-ups are paid from the scan's own (unboosted) level; a best buddy gives the
            // last level for free.
            int costStart = start;
            int costEnd = targetLevel;
            if (costEnd > powerupMax) {
                costEnd -= BUDDY_BOOST;
            }
            costEnd = Math.max(costStart, costEnd);
            int dust = PowerupManager.dustCostFromLevel(costStart, costEnd, shadow) + purifyDust;
            if (scan.isLuckyPokemon) {
                dust = dust / 2;
            }
            int candy = PowerupManager.candyCostFromLevel(costStart, costEnd, shadow) + evolveCandy + purifyCandy;
            int xlCandy = PowerupManager.xlCandyCostFromLevel(costStart, costEnd, shadow);

            if (first) {
                result.rankUpper = result.rankLower = rank;
                result.prodUpper = result.prodLower = prod;
                result.levelUpper = result.levelLower = targetLevel;
                result.maxCP = cp;
                result.dustCostUpper = result.dustCostLower = dust;
                result.candyCostUpper = result.candyCostLower = candy;
                result.xlCandyCostUpper = result.xlCandyCostLower = xlCandy;
                first = false;
            } else {
                result.rankUpper = Math.max(result.rankUpper, rank);
                result.rankLower = Math.min(result.rankLower, rank);
                result.prodUpper = Math.max(result.prodUpper, prod);
                result.prodLower = Math.min(result.prodLower, prod);
                result.levelUpper = Math.max(result.levelUpper, targetLevel);
                result.levelLower = Math.min(result.levelLower, targetLevel);
                result.maxCP = Math.max(result.maxCP, cp);
                result.dustCostUpper = Math.max(result.dustCostUpper, dust);
                result.dustCostLower = Math.min(result.dustCostLower, dust);
                result.candyCostUpper = Math.max(result.candyCostUpper, candy);
                result.candyCostLower = Math.min(result.candyCostLower, candy);
                result.xlCandyCostUpper = Math.max(result.xlCandyCostUpper, xlCandy);
                result.xlCandyCostLower = Math.min(result.xlCandyCostLower, xlCandy);
            }
            eligible++;
            sumRank += rank;
        }

        if (eligible == 0) {
            result.status = 0;
            return result;
        }
        result.rankAvg = sumRank / eligible;
        if (capUnreachable) {
            result.status = 2;
        } else if (eligible < ivs.size()) {
            // Some of the possible IVs are already over the cap at the scanned level.
            result.status = 3;
        } else {
            result.status = 1;
        }
        return result;
    }

    /**
     * Rank number (1 = best of 4096) for a rank percentile (4096 - rank) / 4095.
     */
    public static int rankPercentileToNumer(double percentile) {
        return NUM_COMBS - (int) Math.round(percentile * (NUM_COMBS - 1));
    }

    /**
     * True when both results are for the same target (species, form, shadow state) and league.
     */
    public static boolean isSameResult(PvPCalcResult r1, PvPCalcResult r2) {
        if (r1 == null || r2 == null) {
            return false;
        }
        return r1.pokeNum == r2.pokeNum && r1.league == r2.league && r1.shadow == r2.shadow && GFun.formIsSame(r1.form, r2.form);
    }

    /**
     * Purifying adds 2 to every IV, up to 15.
     */
    public static ArrayList<IVComb> purifiedIvComb(ArrayList<IVComb> ivs) {
        ArrayList<IVComb> result = new ArrayList<>();
        if (ivs == null) {
            return result;
        }
        for (IVComb comb : ivs) {
            result.add(new IVComb(Math.min(15, comb.attackIV + 2), Math.min(15, comb.defenseIV + 2), Math.min(15, comb.staminaIV + 2), comb.pokemonLevel));
        }
        return result;
    }
}
