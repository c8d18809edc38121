/*
 * Ranks counters for a raid or gym defender and simulates battles against it. Candidates come from
 * the full species data (filterAllPokemonForDefender) or from the user's scans
 * (generateAttackerListInLibrary). They are narrowed in stages: a quick per-second damage estimate
 * (firstAttackerFilter), then a closed-form model (fineAttackerFilter via calculateCDPS), then
 * optionally an event-driven countdown simulation (simulateSingleBattle with
 * processAttacker/processDefender), aggregated over many runs and every boss moveset. All damage
 * comes from createDamageInfoFromDefender and dmgForPower, with boss HP, CP multiplier, battle
 * time and friendship bonuses read from remote config before built-in tables. Background work runs
 * on AsyncTask threads and posts results through a main-looper Handler into three raid caches, and
 * several scoring methods overwrite an object's moves with trial moves until they return.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zalrarix.pokegenie.BattleSimulator.Data.BattleCalculationEvent;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleCalculationMultiSimResult;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleCalculationResultSummary;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleCalculationSinglePokemonResult;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleCalculationSingleResult;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleFilterObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleMoveObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimParams;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimState;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimulationSettings;
import com.zalrarix.pokegenie.BattleSimulator.Data.BreakpointObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.DefenderPlaceholderObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.IntRange;
import com.zalrarix.pokegenie.BattleSimulator.Data.PokemonID;
import com.zalrarix.pokegenie.BattleSimulator.Data.SimDamageInfo;
import com.zalrarix.pokegenie.BattleSimulator.Data.SimulationSaveData;
import com.zalrarix.pokegenie.BattleSimulator.MathModel.CDPSInput;
import com.zalrarix.pokegenie.BattleSimulator.MathModel.CDPSOutput;
import com.zalrarix.pokegenie.BattleSimulator.MathModel.MathModelSimResult;
import com.zalrarix.pokegenie.pokegenie.BaseMoveObject;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.IVComb;
import com.zalrarix.pokegenie.pokegenie.PokemonMoveObject;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.zalrarix.pokegenie.raidCord.RaidEstimateResultObj;
import com.zalrarix.pokegenie.raidCord.RaidNoMoveObj;
import com.zalrarix.pokegenie.raidCord.ServerRaid;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

/**
 * Instance state is the Random used for dodges and boss move choices, the three raid caches and
 * the boss attack cycles; the tuning constants below are public, static and mutable, so changing
 * one affects every instance and every later calculation.
 */
public class BattleSimulatorManager {
    /**
     * Multiplier applied in createDamageInfoFromDefender when fastHasStab or chargeHasStab reports
     * that a move shares a type with its user.
     */
    public static double STAB_BONUS = 1.2;
    /**
     * Applied when the move's type is in the set DATA_M returns for the current weather; any other
     * move keeps a factor of 1.
     */
    public static double WEATHER_BONUS = 1.2;
    /**
     * Energy given to each attacker that enters after a faint in simulateSingleBattle; it
     * overwrites whatever prepareBattle left, while the first attacker keeps prepareBattle's
     * value.
     */
    public static int SIM_START_ENG = 12;
    /**
     * Milliseconds added to attacker move durations: calculateCDPS adds it to both cooldowns, and
     * generateNextEvent lengthens only attacker (isPoke1) moves by it, never boss moves.
     */
    public static int SIM_LAG = 50;
    /**
     * Number of six-member teams a raid roster cycles through: findTopCountersForDefender builds 6
     * × 6 = 36 copies, startSimulationForDefender repeats teams to that size, and
     * extrapolateSingleSimResult treats 36 deaths as the roster wiped.
     */
    public static int MAX_SIM_TEAMS = 6;
    /**
     * Milliseconds the next attacker waits after a faint in simulateSingleBattle;
     * calcTeamResultFast adds the same amount, converted to 1 s, per member.
     */
    public static int SIM_SWITCH_TIME = 1000;
    public static int SIM_SWITCH_TEAM_TIME = 15000;

    public long lastClearTime = 0;

    /**
     * Creates the Random and the empty caches and fills the attack cycles calcBossDPS reads; rand
     * must exist before any simulation, because processAttacker and processDefender draw from it.
     */
    public BattleSimulatorManager()
    {
        rand = new Random();

        raidResultsCache = new HashMap<>();
        raidResultsCalcSet = new HashSet<>();
        raidNoMoveCache = new HashMap<>();

        // boss charge patterns (1 = charge attack, 0 = quick attack) by number of energy bars
        bar3Pattern = new int[][] {
                {0, 1},
                {0, 0, 1},
                {0, 0, 1, 1},
                {1, 0, 0, 1, 0},
        };

        // Set for charge moves costing 50 to 99 energy; each row restarts from its first entry
        // once its end is reached.
        bar2Pattern = new int[][] {
                {0, 1},
                {0, 0, 1},
                {0, 1, 1, 0, 0},
        };

        // Set for charge moves costing 100 energy or more, where cycles contain several quick
        // attacks per charge.
        bar1Pattern = new int[][] {
                {0, 0, 0, 1},
                {0, 0, 1, 0, 0, 0, 1},
                {0, 0, 0, 0, 1, 0, 1, 0},
        };
    }
    /**
     * Default-seeded, so dodge outcomes, boss charge-or-quick choices and boss wait times differ
     * from run to run; processDefender skips its draws when fixed timing is requested.
     */
    public Random rand = null;

    /**
     * Returns the raid length in milliseconds. A positive value in battleTimeReplacementDict under
     * a key such as raid_battle_time_5_mega wins; otherwise non-mega tier 4 and every tier below 4
     * get 180000, and mega tier 4 or any tier from 5 up gets 300000.
     */
    public static int allowedBattleTimeForTier(int raidLevel, boolean isMega)
    {
        String extraForm = isMega ? "_mega" : "";
        String keyName = String.format("raid_battle_time_%s%s", raidLevel, extraForm);
        Integer replacementTime = DATA_M.getM().battleTimeReplacementDict.get(keyName);
        // A missing, zero or negative override falls through to the built-in table.
        if (replacementTime != null && replacementTime > 0)
        {
            return replacementTime;
        }

        if (raidLevel == 4 && !isMega)
        {
            return 180000;
        }

        // Reached by mega tier 4 and by every tier above 4, mega or not.
        if (raidLevel >= 4)
        {
            return 300000;
        }

        return 180000;
    }

    /**
     * Finds an IV/level combination for a CP close to cp when the exact value has none. It tries
     * cp through cp+14 first and only then cp-1 down to cp-15, so a match above is preferred to an
     * equally close one below; for cp 1000 the order is 1000–1014, then 999–985. Returns null when
     * all 30 values fail.
     */
    public IVComb IVFromCPForced(int cp, int pokeNum, String pokeForm)
    {
        for (int i = cp; i < cp+15; i++)
        {
            IVComb curIV = singleIVFromCP(i, pokeNum, pokeForm);
            if (curIV != null)
            {
                return curIV;
            }
        }

        for (int i = cp-1; i >= cp-15; i--)
        {
            IVComb curIV = singleIVFromCP(i, pokeNum, pokeForm);
            if (curIV != null)
            {
                return curIV;
            }
        }

        return null;
    }

    /**
     * Built-in boss list per tier, used by raidBossObjectListForLevel as the legacy fallback when
     * includeOldIfNotMatched is set; tiers 2 and 4, and any number not handled, yield an empty
     * list.
     */
    ArrayList<PokemonID> allRaidBossListForLevel(int raidLevel) {
        ArrayList<PokemonID> result = new ArrayList<PokemonID>();

        if (raidLevel == 1)
        {
            result.add(new PokemonID(532, null));
            result.add(new PokemonID(403, null));
            result.add(new PokemonID(599, null));
            result.add(new PokemonID(103, null));
            result.add(new PokemonID(103, "Alola"));
            result.add(new PokemonID(303, null));
        }
        else if (raidLevel == 2)
        {
        }
        else if (raidLevel == 3)
        {
            result.add(new PokemonID(68, null));
            result.add(new PokemonID(26, "Alola"));
            result.add(new PokemonID(105, "Alola"));
            result.add(new PokemonID(248, null));
        }
        else if (raidLevel == 4)
        {
        }
        else if (raidLevel == 5)
        {
            result.add(new PokemonID(144, null)); // articuno
            result.add(new PokemonID(145, null)); // zapdos
            result.add(new PokemonID(146, null)); // moltres
            result.add(new PokemonID(150, null));
            result.add(new PokemonID(150, "Armored"));
            result.add(new PokemonID(243, null));
            result.add(new PokemonID(244, null));
            result.add(new PokemonID(245, null));
            result.add(new PokemonID(249, null));
            result.add(new PokemonID(250, null)); // ho oh
            result.add(new PokemonID(377, null)); // regirock
            result.add(new PokemonID(378, null)); // regice
            result.add(new PokemonID(379, null)); // registeel
            result.add(new PokemonID(380, null)); // latias
            result.add(new PokemonID(381, null)); // latios
            result.add(new PokemonID(382, null)); // kyogre
            result.add(new PokemonID(383, null)); // groudon
            result.add(new PokemonID(384, null)); // rayquaza
            result.add(new PokemonID(386, "Normal"));
            result.add(new PokemonID(386, "Deoxysattack"));
            result.add(new PokemonID(386, "Deoxysdefense"));
            result.add(new PokemonID(386, "Deoxysspeed"));
            result.add(new PokemonID(480, null)); // uxie
            result.add(new PokemonID(481, null)); // mesprit
            result.add(new PokemonID(482, null)); // azelf
            result.add(new PokemonID(483, null)); // dialga
            result.add(new PokemonID(484, null)); // palkia
            result.add(new PokemonID(485, null)); // heatran
            result.add(new PokemonID(486, null)); // regigigas
            result.add(new PokemonID(487, "Altered"));
            result.add(new PokemonID(487, "Origin"));
            result.add(new PokemonID(488, null)); // cresselia
            result.add(new PokemonID(491, null)); // darkrai
            result.add(new PokemonID(638, null)); // cobalion
            result.add(new PokemonID(639, null)); // terrakion
            result.add(new PokemonID(640, null)); // virizion
            result.add(new PokemonID(641, null)); // tornadus incarnate
            result.add(new PokemonID(642, null)); // thundurus incarnate
            result.add(new PokemonID(643, null)); // reshiram
            result.add(new PokemonID(644, null)); // zekrom
            result.add(new PokemonID(645, null)); // landorus incarnate
            result.add(new PokemonID(646, null));
        }

        return result;
    }

    /**
     * Linear scan for num; an empty array gives false.
     */
    boolean arrayContainsNumber(int[] array, int num)
    {
        for (int val : array)
        {
            if (val == num)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Damage multiplier for a friendship level. For levels above 0, a valid remote string
     * frd_bonus_N decides alone: a non-zero parse is returned, and a zero parse returns 1 rather
     * than the built-in value. Without a remote value, levels 1–4 give 1.03, 1.05, 1.07 and 1.1,
     * and anything else, including 0 and negatives, gives 1.
     */
    public double bonusForFriendLevel(int friendLevel)
    {
        double ret = 1;
        if (friendLevel > 0)
        {
            FirebaseRemoteConfig sharedRemoteConfig = FirebaseRemoteConfig.getInstance();
            String bonusString = sharedRemoteConfig.getString(String.format("frd_bonus_%d", friendLevel));
            if (GFun.isValidString(bonusString))
            {
                double bonus = GFun.stringToDouble(bonusString);
                if (bonus != 0)
                {
                    return bonus;
                }
                return ret;
            }
        }

        if (friendLevel == 1)
        {
            ret = 1.03;
        }
        else if (friendLevel == 2) {
            ret = 1.05;
        }
        else if (friendLevel == 3) {
            ret = 1.07;
        }
        else if (friendLevel == 4) {
            ret = 1.1;
        }

        return ret;
    }

    // returns the boss dps and the attacker hp before the final hit, averaged over the charge patterns
    public double[] calcBossDPS(CDPSInput cdpsInput)
    {
        // An unknown oppCharge name skips the pattern replay and returns 900 divided by the
        // attacker's defense as the damage rate with 0 as last-hit HP, the same rate calculateCDPS
        // uses in quick mode.
        BaseMoveObject chargeMoveObj = DATA_M.getM().chargedMoveObjectDict.get(cdpsInput.oppCharge);
        if (chargeMoveObj == null)
        {
            return new double[]{(double)900 / (double) cdpsInput.defense, 0};
        }

        // Chooses the cycle set by charge cost: 100 or more energy uses bar1Pattern, 50–99
        // bar2Pattern, and under 50 keeps bar3Pattern.
        int[][] pattern = bar3Pattern;
        if (chargeMoveObj.energy >= 100)
        {
            pattern = bar1Pattern;
        }
        else if (chargeMoveObj.energy >= 50)
        {
            pattern = bar2Pattern;
        }

        int fastDmg = cdpsInput.damageInfo.incomingFastDmg;
        int chargeDmg = cdpsInput.damageInfo.incomingChargeDmg;
        // A charge step takes its cooldown in seconds plus 2 s and a quick step a flat 2 s, so
        // each pattern entry maps to wall time; a 3000 ms cooldown gives 5 s per charge.
        double chargeTime = chargeMoveObj.coolDown / (double)1000 + 2;
        double totalTime = 0;
        int hpLeft = 0;
        int hpLeftSum = 0;
        int ind = 0;
        // Replays each row from full HP until HP reaches 0 or below. Example: hp 100, fastDmg 10,
        // chargeDmg 40, row {0,1}, charge cooldown 3000 ms: 100→90→50→40→0 over 2+5+2+5 = 14 s,
        // and hpLeft ends at 40, the HP before the killing blow.
        for (int chargeInd = 0; chargeInd < pattern.length; chargeInd++)
        {
            int currentHp = cdpsInput.hp;
            int[] arry = pattern[chargeInd];
            hpLeft = 0;
            int charageIndex = 0;
            double curTime = 0;
            // Each pass removes fastDmg or chargeDmg; createDamageInfoFromDefender fills both
            // through dmgForPower, which gives at least 1 for non-negative stats, and that is what
            // ends the loop.
            while (currentHp > 0)
            {
                int nextHp;
                if (arry[charageIndex] == 1)
                {
                    nextHp = currentHp - chargeDmg;
                    curTime += chargeTime;
                } else
                {
                    nextHp = currentHp - fastDmg;
                    curTime += 2;
                }

                charageIndex++;
                // Wraps to the row start so fights longer than one cycle repeat it.
                if (charageIndex >= arry.length)
                {
                    charageIndex = 0;
                }
                hpLeft = currentHp;
                currentHp = nextHp;
            }

            totalTime += curTime;
            hpLeftSum += hpLeft;
            ind++;
        }

        // Both results are averaged over the rows; the HP average uses integer division, so sums
        // of 40 and 45 over two rows give 42.
        hpLeft = hpLeftSum / ind;
        double avgTime = totalTime / ind;

        // Element 0 is full HP over the mean time to faint, so it is HP lost per second; with the
        // single-row trace above, 100 / 14 ≈ 7.14.
        return new double[]{(double) cdpsInput.hp / avgTime, hpLeft};
    }

    /**
     * Projects a raid with the first six results as one repeating team. Each member lives baseHp /
     * dpsBossSingle seconds, deals dpsSingle for that long and costs 1 s of switching; a full
     * round also costs 15 s of regroup. Returns null for fewer than six results, else a raw map
     * with damageDealt as a Double fraction of boss HP capped at 1 and deathes as an Integer;
     * startSimulationForDefenderFast unboxes both by those keys.
     */
    public HashMap calcTeamResultFast(ArrayList<MathModelSimResult> results, BattlePokemonObject defender)
    {
        if (results.size() >= 6)
        {
            // Usable seconds are the tier time minus 2.5 s, e.g. 300000 ms gives 297.5 s.
            double maxBattleTime = allowedBattleTimeForTier(defender.raidLevel, defender.isMegaPokemon()) / 1000.0 - 2.5;

            double totalTime = 0;
            double totalDamage = 0;
            for (int i = 0; i < 6; i++)
            {
                MathModelSimResult result = results.get(i);

                double timeToKill = result.battlePokemon.baseHp / result.dpsBossSingle;
                totalDamage += result.dpsSingle * timeToKill;
                totalTime += timeToKill + SIM_SWITCH_TIME / 1000.0;
            }

            // one team round including the regroup time
            double teamTime = totalTime + 15.0;
            // Counts whole rounds, then the fraction of one more round's fighting time, with the
            // regroup excluded. Example: 80 s of fighting gives teamTime 95; 297.5 s fits 3 rounds
            // and leaves 12.5 s, so factor is 12.5 / 80 ≈ 0.156, capped at 1 when the leftover
            // exceeds the fighting time.
            int numIteratsions = (int)(maxBattleTime / teamTime);
            double remainingTime = maxBattleTime - numIteratsions * teamTime;
            double factor = Math.min(remainingTime / (teamTime - 15.0), 1.0);

            double dmgPct = Math.min((totalDamage * numIteratsions + factor * totalDamage) / defender.hp, 1.0);
            // Six deaths per full round plus the whole members reached in the partial round; with
            // the example, 18 + (int)(0.94) = 18.
            int deathes = numIteratsions * 6 + (int)(factor * 6.0);

            HashMap ret = new HashMap();
            ret.put("damageDealt", dmgPct);
            ret.put("deathes", deathes);
            return ret;
        }

        return null;
    }

    /**
     * Closed-form damage per second for an attacker whose fast and charge damage are in
     * damageInfo, against a boss using oppCharge. Rates use cooldowns plus SIM_LAG, energy rates
     * decide how often the charge move fires, and the boss damage rate (calcBossDPS, or
     * 900/defense in quick mode) adds energy from being hit. Both move names must exist in the
     * move dictionaries; dpsOpp returns that boss rate.
     */
    public CDPSOutput calculateCDPS(CDPSInput cdpsInput) {
        DATA_M.getM().pokemonByNumber(cdpsInput.pokeNum, cdpsInput.form);

        CDPSOutput ret = new CDPSOutput();
        BaseMoveObject fastMove = DATA_M.getM().quickMoveObjectDict.get(cdpsInput.quickMove);
        BaseMoveObject chargeMove = DATA_M.getM().chargedMoveObjectDict.get(cdpsInput.chargeMove);

        double fastEnergyDiff = fastMove.energy;
        double chargeEnergyDiff = chargeMove.energy;

        // Cooldowns are milliseconds; a 500 ms fast move becomes 0.55 s per use once the 50 ms lag
        // is added.
        double curInterval = (fastMove.coolDown + SIM_LAG) / 1000.0;
        double chargeCurInterval = (chargeMove.coolDown + SIM_LAG) / 1000.0;
        double chargeDamageTime = chargeMove.damageStart / 1000.0;
        double maxHp = cdpsInput.hp;

        // Half the energy of one fast plus one charge use; fast 8 and charge 50 give 29, later
        // compared against max HP in the correction term.
        double hpDiff = chargeEnergyDiff * 0.5 + fastEnergyDiff * 0.5;

        double dmgTaken = 0;
        double dmgTakenLeft = 0;
        // Quick mode skips the pattern replay, so dmgTakenLeft stays 0 and the effective-damage
        // fraction below becomes 1.
        if (cdpsInput.quickMethod == false)
        {
            double[] returnValues = calcBossDPS(cdpsInput);

            dmgTaken = returnValues[0];
            dmgTakenLeft = returnValues[1];
        }
        else
        {
            dmgTaken = 900.0 / cdpsInput.defense;
        }
        ret.dpsOpp = dmgTaken;

        double attackerFastDPS = cdpsInput.damageInfo.fastDmg / curInterval;
        double attackerFastEps = fastEnergyDiff / curInterval;
        double chargeDPS = cdpsInput.damageInfo.chargeDmg / chargeCurInterval;
        double chargeEps = chargeEnergyDiff / chargeCurInterval;

        // For 100-energy charge moves the charge energy rate also counts half a fast move's energy
        // and the energy from damage taken during the move's damageStart window, taken at half the
        // boss damage rate, since HP lost converts to energy at one half (as in
        // generateBattleEvent).
        if (chargeMove.energy == 100)
        {
            chargeEps = (chargeEnergyDiff + fastEnergyDiff * 0.5 + dmgTaken * 0.5 * chargeDamageTime) / chargeCurInterval;
        }

        // Share of HP lost before the final hit, clamped at 0; quick mode gives 1.
        double effectiveDmgTaken = Math.max( (maxHp - dmgTakenLeft) / maxHp, 0);
        // Extra damage per second the charge move gives over the fast move; a charge move with a
        // lower rate than the fast move adds nothing to the correction.
        double chargeDpsGain = Math.max((chargeDPS - attackerFastDPS), 0);

        // First term blends fast and charge rates, each weighted by the other's energy rate; the
        // second adds charge uses paid for by energy from incoming damage, scaled by dmgTaken.
        // Example with no incoming damage: fast 10 dmg/s at 16 energy/s and charge 100 dmg/s at 40
        // energy/s give (10·40 + 100·16) / 56 ≈ 35.7.
        ret.dps = (attackerFastDPS * chargeEps + chargeDPS * attackerFastEps) / (chargeEps + attackerFastEps) +
                chargeDpsGain / (chargeEps + attackerFastEps) * ( effectiveDmgTaken * 0.5 - hpDiff / maxHp ) * dmgTaken;
        return ret;
    }

    /**
     * Averages a damage score over every elite moveset of the first argument, while the second
     * argument's current moves deal the damage being scored. For each moveset, the second
     * argument's damage per millisecond over a quick-and-charge cycle is multiplied by the seconds
     * numPerTeam copies of it survive, capped by the battle time (tier time for raid bosses, else
     * 100 s). The first argument's moves hold trial values during the loop and are restored at the
     * end.
     */
    public double calculateEstimationStrengthForDefender(BattlePokemonObject pokemonAttacker, BattlePokemonObject pokemonDefender, BattleSimulationSettings settings)
    {
        ArrayList<BattleMoveObject> battleMoveList = movesetArrayForPokemon(pokemonAttacker, false);

        String orginalQuickMove = pokemonAttacker.quickMove;
        String originalChargeMove = pokemonAttacker.chargeMove;

        int defenderHp = pokemonAttacker.hp;
        int battleTime = pokemonAttacker.isRaid ? (allowedBattleTimeForTier(pokemonAttacker.raidLevel, pokemonAttacker.isMegaPokemon()) / 1000) : 100;
        double curScore = 0;
        for (BattleMoveObject move : battleMoveList) {
            String quickMove = move.quickMove;
            String chargeMove = move.chargeMove;

            pokemonAttacker.quickMove = quickMove;
            pokemonAttacker.chargeMove = chargeMove;

            SimDamageInfo curDamageInfo = createDamageInfoFromDefender(pokemonAttacker, pokemonDefender, settings.weather, settings.friendshipLevel, false);
            BaseMoveObject attackerFast = DATA_M.getM().quickMoveObjectDict.get(pokemonDefender.quickMove);
            BaseMoveObject attackerCharge = DATA_M.getM().chargedMoveObjectDict.get(pokemonDefender.chargeMove);
            BaseMoveObject defenderFast = DATA_M.getM().quickMoveObjectDict.get(pokemonAttacker.quickMove);
            BaseMoveObject defnderCharge = DATA_M.getM().chargedMoveObjectDict.get(pokemonAttacker.chargeMove);

            // Counts the whole quick moves needed per charge, rounded up, at least 1; charge 50 over
            // quick 8 gives 7. The resulting dps is damage per millisecond, since cooldowns are in ms.
            int attackerFastPerCharge = Math.max(1, (int) Math.ceil(attackerCharge.energy / (double) Math.max(attackerFast.energy, 1)));
            // Example: fast 10 damage, 7 per charge, charge 90 damage, cooldowns 500 and 3000 ms:
            // (70 + 90) / (3500 + 3000) ≈ 0.0246 per ms, about 24.6 per second.
            double attackerDPS = (double)(curDamageInfo.fastDmg * attackerFastPerCharge + curDamageInfo.chargeDmg) / (attackerFastPerCharge * attackerFast.coolDown + attackerCharge.coolDown);

            int moveChargeDamage = curDamageInfo.incomingChargeDmg;
            // Outside the no-dodge strategy the incoming charge hit is blended with its
            // quarter-power dodged value by the charge dodge rate; rate 0.5 with 200 and 51 gives
            // 125.
            if (settings.strategy != GFun.BattleStratgy.BattleStratgy_NoDodge)
            {
                moveChargeDamage = (int)(curDamageInfo.incomingChargeDmgDodge * settings.dodgeRateCharge()  + curDamageInfo.incomingChargeDmg * (1-settings.dodgeRateCharge()));
            }

            int defenderFastPerCharge = Math.max(1, (int) Math.ceil(defnderCharge.energy / (double) Math.max(defenderFast.energy, 1)));
            // The opponent cycle adds 2000 ms after every quick move, the same gap processDefender
            // waits between boss moves under fixed timing.
            double defenderDPS = (double)(curDamageInfo.incomingFastDmg * defenderFastPerCharge + moveChargeDamage) / (defenderFastPerCharge * (defenderFast.coolDown + 2000) + defnderCharge.coolDown);

            // seconds the team survives, capped by the battle time
            int healthInSeconds = Math.min(battleTime, (int)(settings.numPerTeam * pokemonDefender.baseHp / (defenderDPS * 1000.0)));

            // The DPS sort ranks by raw damage rate, so survival is ignored and every moveset gets
            // the full battle time.
            if (settings.sortType == GFun.BattleSort.BattleSort_DPS)
            {
                healthInSeconds = battleTime;
            }

            double curDamage = healthInSeconds * attackerDPS;
            curScore += curDamage;
        }

        // An empty moveset list leaves the score at 0 rather than dividing by zero.
        if (battleMoveList.size() != 0)
        {
            curScore = curScore / battleMoveList.size();
        }

        pokemonAttacker.quickMove = orginalQuickMove;
        pokemonAttacker.chargeMove = originalChargeMove;

        return curScore;
    }

    /**
     * Runs calculateCDPS for each elite moveset of the first argument (the boss, as every caller
     * in this class passes it) against the second argument's fixed moves, then folds the results:
     * averages for dpsEff, damage dealt, time left and the single-fight rates, and min/max bounds
     * for dpsEff, damage and deaths. With no elite movesets one Tackle/Hyper Beam pair is used and
     * calculateCDPS switches to the 900/defense boss rate. The first argument's moves are restored
     * before returning.
     */
    public MathModelSimResult calculateEstimationStrengthForDefenderMathModel(BattlePokemonObject pokemonAttacker, BattlePokemonObject pokemonDefender, BattleSimulationSettings settings)
    {
        MathModelSimResult ret = new MathModelSimResult();

        ArrayList<BattleMoveObject> battleMoveList = movesetArrayForPokemon(pokemonAttacker, false);
        boolean isQuickMethod = false;

        if (battleMoveList == null || battleMoveList.size() == 0)
        {
            battleMoveList = new ArrayList<BattleMoveObject>();
            battleMoveList.add(new BattleMoveObject("Tackle", "Hyper Beam"));
            isQuickMethod = true;
        }

        String orginalQuickMove = pokemonAttacker.quickMove;
        String originalChargeMove = pokemonAttacker.chargeMove;

        int battleTime = pokemonAttacker.isRaid ? (allowedBattleTimeForTier(pokemonAttacker.raidLevel, pokemonAttacker.isMegaPokemon()) / 1000) : 100;
        double curDPS = 0;
        double curDamageDealt = 0;
        int timeScore = 0;
        int numDeaths = 0;
        int numDeathesLower = 0;
        double curDPSLower = 0;
        double curDPSUpper = 0;
        int numDeathesIndex = 0;
        double bossDPS = 0;
        double damageDealtLower = 0;
        double damageDealtUpper = 0;

        double curDPSOnlySingle = 0;
        double dpsOnlyBossSingle = 0;

        for (BattleMoveObject move : battleMoveList) {
            String quickMove = move.quickMove;
            String chargeMove = move.chargeMove;

            pokemonAttacker.quickMove = quickMove;
            pokemonAttacker.chargeMove = chargeMove;

            SimDamageInfo curDamageInfo = createDamageInfoFromDefender(pokemonAttacker, pokemonDefender, settings.weather, settings.friendshipLevel, false);

            // Same charge dodge blend as in calculateEstimationStrengthForDefender, written back
            // into the damage info so calculateCDPS and calcBossDPS both see the expected charge
            // hit.
            if (settings.strategy != GFun.BattleStratgy.BattleStratgy_NoDodge)
            {
                int moveChargeDamage = curDamageInfo.incomingChargeDmg;
                curDamageInfo.incomingChargeDmg = (int)(curDamageInfo.incomingChargeDmgDodge * settings.dodgeRateCharge()  + curDamageInfo.incomingChargeDmg * (1- settings.dodgeRateCharge() ));
            }

            // The input is filled from the second argument by initWithBattlePokemon, and the first
            // argument's current trial moves become the opponent moves.
            CDPSInput cdpsInput = new CDPSInput();
            cdpsInput.initWithBattlePokemon(pokemonDefender);
            cdpsInput.oppQuick = pokemonAttacker.quickMove;
            cdpsInput.oppCharge = pokemonAttacker.chargeMove;
            cdpsInput.damageInfo = curDamageInfo;
            cdpsInput.quickMethod = isQuickMethod;
            CDPSOutput output = calculateCDPS(cdpsInput);

            // Regroup time depends on useDefaultRelobbyTime and feeds MathModelSimResult's own
            // team projection together with the battle time and the boss HP.
            int timeAfterRegroup = DATA_M.getM().getRegroupTimeMiliSec(settings.useDefaultRelobbyTime);
            MathModelSimResult simResult = new MathModelSimResult();
            simResult.initWithBattlePokemon(pokemonDefender, output.dps, output.dpsOpp, battleTime, pokemonAttacker.hp, timeAfterRegroup);

            curDPSOnlySingle += output.dps;
            dpsOnlyBossSingle += output.dpsOpp;
            bossDPS += simResult.dpsBossEff;

            // The first moveset seeds all bounds and later ones widen them; numDeaths keeps the
            // maximum and numDeathesLower the minimum.
            if (numDeathesIndex == 0)
            {
                curDPSLower = simResult.dpsEff;
                curDPSUpper = simResult.dpsEff;
                numDeathesLower = simResult.numDeathes;
                numDeaths = simResult.numDeathes;
                damageDealtLower = simResult.damageDealt;
                damageDealtUpper = simResult.damageDealt;
            }
            else
            {
                curDPSLower = Math.min(simResult.dpsEff, curDPSLower);
                curDPSUpper = Math.max(simResult.dpsEff, curDPSUpper);
                numDeathesLower = Math.min(simResult.numDeathes, numDeathesLower);
                numDeaths = Math.max(simResult.numDeathes, numDeaths);
                damageDealtLower = Math.min(simResult.damageDealt, damageDealtLower);
                damageDealtUpper = Math.max(simResult.damageDealt, damageDealtUpper);
            }

            timeScore += simResult.timeLeft;
            curDPS += simResult.dpsEff;
            curDamageDealt += simResult.damageDealt;

            numDeathesIndex++;
        }

        // Averages divide by the moveset count; timeScore is an int, so time left is truncated,
        // e.g. 95 and 100 over two movesets give 97.
        if (battleMoveList.size() > 0)
        {
            bossDPS /= battleMoveList.size();
            timeScore /= battleMoveList.size();
            curDPS /= battleMoveList.size();
            curDamageDealt /= battleMoveList.size();
            curDPSOnlySingle /= battleMoveList.size();
            dpsOnlyBossSingle /= battleMoveList.size();
        }

        pokemonAttacker.quickMove = orginalQuickMove;
        pokemonAttacker.chargeMove = originalChargeMove;

        // Deaths are reported as the worst case across boss movesets, not the average, while
        // damage and dpsEff are averages.
        ret.dpsEff = curDPS;
        ret.timeLeft = timeScore;
        ret.numDeathes = numDeaths;

        ret.numDeathesLower = numDeathesLower;
        ret.dpsLower = curDPSLower;
        ret.dpsUpper = curDPSUpper;

        ret.damageDealt = curDamageDealt;
        ret.battlePokemon = pokemonDefender;

        ret.dpsBossEff = bossDPS;
        ret.damageDealtLower = damageDealtLower;
        ret.damageDealtUpper = damageDealtUpper;

        ret.dpsSingle = curDPSOnlySingle;
        ret.dpsBossSingle = dpsOnlyBossSingle;

        return ret;
    }

    /**
     * Cheap per-second estimate returning {attacker damage per second, boss damage per second},
     * each averaged over the first argument's movesets, or {0, 0} when either argument is null.
     * Quick mode enumerates nothing, so the first argument temporarily gets Tackle/Hyper Beam and
     * calculateCDPS uses the 900/defense boss rate; firstAttackerFilter calls it that way for
     * every candidate.
     */
    public double[] calculateEstimationStrengthForDefenderNew(BattlePokemonObject pokemonAttacker, BattlePokemonObject pokemonDefender, BattleSimulationSettings settings, boolean isQuickMethod)
    {
        if (pokemonAttacker == null || pokemonDefender == null)
        {
            return new double[] {0, 0};
        }

        ArrayList<BattleMoveObject> battleMoveList = null;

        if (isQuickMethod == false)
        {
            battleMoveList = movesetArrayForPokemon(pokemonAttacker, false);
        }

        if (battleMoveList == null)
        {
            battleMoveList = new ArrayList<BattleMoveObject>();
        }

        // Also covers a boss with no elite movesets outside quick mode, so the loop always runs at
        // least once.
        if (battleMoveList.size() == 0)
        {
            battleMoveList.add(new BattleMoveObject("Tackle", "Hyper Beam"));
        }

        String orginalQuickMove = pokemonAttacker.quickMove;
        String originalChargeMove = pokemonAttacker.chargeMove;

        int battleTime = pokemonAttacker.isRaid ? (allowedBattleTimeForTier(pokemonAttacker.raidLevel, pokemonAttacker.isMegaPokemon()) / 1000) : 100;
        double curDPS = 0;
        double curDPSBoss = 0;

        for (BattleMoveObject move : battleMoveList) {
            String quickMove = move.quickMove;
            String chargeMove = move.chargeMove;

            pokemonAttacker.quickMove = quickMove;
            pokemonAttacker.chargeMove = chargeMove;

            SimDamageInfo curDamageInfo = createDamageInfoFromDefender(pokemonAttacker, pokemonDefender, settings.weather, settings.friendshipLevel, false);

            if (settings.strategy != GFun.BattleStratgy.BattleStratgy_NoDodge)
            {
                int moveChargeDamage = curDamageInfo.incomingChargeDmg;
                curDamageInfo.incomingChargeDmg = (int)(curDamageInfo.incomingChargeDmgDodge * settings.dodgeRateCharge()  + curDamageInfo.incomingChargeDmg * (1- settings.dodgeRateCharge() ));
            }

            CDPSInput cdpsInput = new CDPSInput();
            cdpsInput.initWithBattlePokemon(pokemonDefender);
            cdpsInput.oppQuick = pokemonAttacker.quickMove;
            cdpsInput.oppCharge = pokemonAttacker.chargeMove;
            cdpsInput.damageInfo = curDamageInfo;
            cdpsInput.quickMethod = isQuickMethod;
            CDPSOutput output = calculateCDPS(cdpsInput);

            curDPS += output.dps;
            curDPSBoss += output.dpsOpp;
        }

        if (battleMoveList.size() != 0)
        {
            curDPS = curDPS / battleMoveList.size();
            curDPSBoss = curDPSBoss / battleMoveList.size();
        }

        pokemonAttacker.quickMove = orginalQuickMove;
        pokemonAttacker.chargeMove = originalChargeMove;

        return new double[] {curDPS, curDPSBoss};
    }

    /**
     * Drops finished estimates, no-moveset results and in-progress marks together, so the next
     * startSimulationForDefenderFast for any raid starts a new run even if an earlier background
     * run has yet to post.
     */
    public void clearRaidCache()
    {
        raidResultsCache.clear();
        raidResultsCalcSet.clear();
        raidNoMoveCache.clear();
    }

    /**
     * Raid boss CP with 15 added to base attack and defense and raid HP in place of stamina: atk ·
     * √def · √hp / 10, floored at 10. Example: atk 300, def 200, hp 15000 gives 300 · 14.14 ·
     * 122.47 / 10 ≈ 51960. A raidLevel of 0 or less is resolved with raidBossLevel; when that
     * finds no tier, the HP is 0 and the result is 10. Unknown species give 0.
     */
    public int cpForRaidBoss(int pokeNum, String form, int raidLevel)
    {
        PokemonObject pokObj = DATA_M.getM().pokemonByNumber(pokeNum, form);
        if (pokObj != null)
        {
            if (raidLevel <= 0)
            {
                raidLevel = raidBossLevel(pokeNum, form);
            }
            double attack = pokObj.baseAttack() + 15;
            double defense = pokObj.baseDefense() + 15;
            int hp = hpForRaidBossLevel(raidLevel, pokeNum, form);
            int score = (int)((attack * Math.pow(defense, 0.5) * Math.pow(hp, 0.5) / 10));
            return Math.max(score, 10);
        }

        return 0;
    }

    /**
     * CP multiplier for a raid boss. Remote keys go from most specific:
     * raid_boss_cpm_poke_<name>_<level>, then raid_boss_cpm_<level> with _mega for megas;
     * otherwise tier 1 0.5974, tier 2 0.67, tier 3 0.73, tier 4 1 (0.79 for megas), tier 6
     * non-mega 1.0, any other tier from 5 up 0.79, and 0 for tiers of 0 or below.
     */
    public double cpmForRaidBossLevel(int raidLevel, boolean isMega, String pokeName)
    {
        FirebaseRemoteConfig sharedRemoteConfig = FirebaseRemoteConfig.getInstance();

        // per pokemon override first
        if (pokeName != null && raidLevel > 0)
        {
            String remoteHp = sharedRemoteConfig.getString(String.format("raid_boss_cpm_poke_%s_%d", pokeName, raidLevel));
            if (GFun.isValidString(remoteHp))
            {
                return GFun.stringToDouble(remoteHp);
            }
        }

        if (raidLevel > 0)
        {
            String extraForm = "";
            if (isMega)
            {
                extraForm = "_mega";
            }

            String remoteHp = sharedRemoteConfig.getString(String.format("raid_boss_cpm_%s%s", raidLevel, extraForm));
            if (GFun.isValidString(remoteHp))
            {
                return GFun.stringToDouble(remoteHp);
            }
        }

        if (raidLevel == 1)
        {
            return 0.5974000096;
        }
        else if (raidLevel == 2) {
            return 0.67;
        }
        else if (raidLevel == 3) {
            return 0.73;
        }
        else if (raidLevel == 4) {
            if (isMega)
            {
                return 0.79;
            }
            else
            {
                return 1;
            }
        }
        else if (raidLevel >= 5) {
            if (isMega)
            {
                return 0.79;
            }

            if (raidLevel == 6)
            {
                return 1.0;
            }
            return 0.79;
        }

        return 0;
    }

    /**
     * Turns a scan into a battle entry. With one resolved IV combination its IVs and level are
     * used, raised by buddyBoostLevel for buddy-boosted scans; otherwise the first candidate level
     * string is taken with 10/10/10 IVs, and a scan with no candidate level yields null. Moves,
     * Hidden Power type, shadow flag, second charge move, buddy flag and the scan link are carried
     * over.
     */
    public BattlePokemonObject createBattlePokemonFromScan(ScanResultObject scan)
    {
        String pokemonLevel = "";
        int attackIv = 0;
        int defenseIv = 0;
        int staminaIv = 0;

        IVComb ivComb = scan.singleValidIvComb;
        if (ivComb != null)
        {
            attackIv = ivComb.attackIV;
            defenseIv = ivComb.defenseIV;
            staminaIv = ivComb.staminaIV;

            pokemonLevel = ivComb.pokemonLevel;
            if (scan.buddyBoost)
            {
                pokemonLevel = DATA_M.getM().buddyBoostLevel(pokemonLevel);
            }
        }
        else
        {
            String[] levelArray = scan.pokemonLevelsStringFast();
            if (levelArray.length <= 0)
            {
                return null;
            }
            pokemonLevel = levelArray[0];

            attackIv = 10;
            defenseIv = 10;
            staminaIv = 10;
        }

        BattlePokemonObject battlePokemon = new BattlePokemonObject();
        battlePokemon.initWithPokemon(scan.getPokemonNumber(), scan.form, pokemonLevel, attackIv, defenseIv, staminaIv);
        battlePokemon.setQuickMoveChargeMove(scan.quickMove, scan.chargeMove, scan.hiddenPowerType);
        battlePokemon.shadow = scan.shadowPokemon;
        battlePokemon.chargeMove2 = scan.chargeMove2;

        battlePokemon.linkedScan = scan;
        battlePokemon.buddyBoost = scan.buddyBoost;

        return battlePokemon;
    }

    /**
     * Computes damage both ways: fastDmg and chargeDmg for the second argument hitting the first,
     * and incomingFastDmg and incomingChargeDmg plus quarter-power dodge variants for the first
     * hitting the second. Shadow hitters multiply attack by GFun.SHADOW_ATTACK_MULTI and shadow
     * targets divide defense by 1.2; weather, same-type and type effectiveness multiply in, and
     * only outgoing hits get the friendship bonus. With useMovesetRanking, effectiveness stays 1,
     * so only power and stats count.
     */
    public SimDamageInfo createDamageInfoFromDefender(BattlePokemonObject battlePokemonDefender, BattlePokemonObject battlePokemonAttacker, String weather, int friendshipLevel, boolean useMovesetRanking)
    {
        String[] boostedTypesString = DATA_M.getM().boostedTypeForWeather(weather);
        // A weather with no boosted types behaves like any unmatched weather: no move gets
        // WEATHER_BONUS.
        if (boostedTypesString == null)
        {
            boostedTypesString = new String[0];
        }

        HashSet<String> boostedTypes = new HashSet<>(Arrays.asList(boostedTypesString));
        SimDamageInfo simDamageInfo = new SimDamageInfo();

        BaseMoveObject attackerFast = DATA_M.getM().quickMoveObjectDict.get(battlePokemonAttacker.quickMove);
        BaseMoveObject attackerCharge = DATA_M.getM().chargedMoveObjectDict.get(battlePokemonAttacker.chargeMove);
        BaseMoveObject defenderFast = DATA_M.getM().quickMoveObjectDict.get(battlePokemonDefender.quickMove);
        BaseMoveObject defenderCharge = DATA_M.getM().chargedMoveObjectDict.get(battlePokemonDefender.chargeMove);

        PokemonObject attackerPoke = DATA_M.getM().pokemonByNumber(battlePokemonAttacker.pokemonNum, battlePokemonAttacker.form);
        PokemonObject defenderPoke = DATA_M.getM().pokemonByNumber(battlePokemonDefender.pokemonNum, battlePokemonDefender.form);

        double attackerAttack = battlePokemonAttacker.attackStat;
        double defedeningDefense = battlePokemonDefender.defenseStat;

        if (battlePokemonAttacker.shadow == 1)
        {
            attackerAttack *= GFun.SHADOW_ATTACK_MULTI;
        }
        if (battlePokemonDefender.shadow == 1)
        {
            defedeningDefense *= 1/1.2;
        }

        double stabBonusQuick = 1;
        if (battlePokemonAttacker.fastHasStab())
        {
            stabBonusQuick = STAB_BONUS;
        }

        if (useMovesetRanking == false)
        {
            if (battlePokemonAttacker.isMegaPokemon())
            {
                attackerAttack *=  1.00;
                stabBonusQuick *= 1.0;
            }
        }

        String fastMoveType = attackerFast.type;
        // Hidden Power takes its chosen type when one is set, which changes both the weather check
        // and the effectiveness lookup; the charge move has no such override.
        if (battlePokemonAttacker.quickMove.equals("Hidden Power") && GFun.isValidString(battlePokemonAttacker.hiddenPowerType))
        {
            fastMoveType = battlePokemonAttacker.hiddenPowerType;
        }

        double quickMoveWeatherBonus = boostedTypes.contains(fastMoveType) ? WEATHER_BONUS : 1;
        double quickMoveEffectiveness = 1;

        String chargeMoveType = attackerCharge.type;

        if (useMovesetRanking == false)
        {
            // Effectiveness is looked up against both of the target species' types through
            // multiplierForAttackType.
            quickMoveEffectiveness = DATA_M.getM().multiplierForAttackType(fastMoveType, defenderPoke.type1(), defenderPoke.type2());
        }

        double friendShipBonus = bonusForFriendLevel(friendshipLevel);
        simDamageInfo.fastDmg = dmgForPower(attackerFast.damage, attackerAttack, defedeningDefense, stabBonusQuick, quickMoveEffectiveness, quickMoveWeatherBonus, false, friendShipBonus);

        double chargeWeatherBonus = boostedTypes.contains(chargeMoveType) ? WEATHER_BONUS : 1;

        double stabBonusCharge = 1;
        if (battlePokemonAttacker.chargeHasStab())
        {
            stabBonusCharge = STAB_BONUS;
        }

        if (useMovesetRanking == false)
        {
            if (battlePokemonAttacker.isMegaPokemon())
            {
                stabBonusCharge *= 1.0;
            }
        }

        if (useMovesetRanking == false)
        {
            // The same variable is reused for the charge move's effectiveness; fastDmg was already
            // computed with the quick value, so overwriting it here changes only chargeDmg.
            quickMoveEffectiveness = DATA_M.getM().multiplierForAttackType(attackerCharge.type, defenderPoke.type1(), defenderPoke.type2());
        }

        simDamageInfo.chargeDmg = dmgForPower(attackerCharge.damage, attackerAttack, defedeningDefense, stabBonusCharge, quickMoveEffectiveness, chargeWeatherBonus, false, friendShipBonus);

        // Incoming damage is filled only when the first argument has both moves set; otherwise
        // those four fields keep whatever a new SimDamageInfo holds.
        if (GFun.isValidString(battlePokemonDefender.quickMove) && GFun.isValidString(battlePokemonDefender.chargeMove))
        {
            double oppAttackStat = battlePokemonDefender.attackStat;
            double oppDefenseStat = battlePokemonAttacker.defenseStat;

            if (battlePokemonDefender.shadow == 1)
            {
                oppAttackStat *= GFun.SHADOW_ATTACK_MULTI;
            }
            if (battlePokemonAttacker.shadow == 1)
            {
                oppDefenseStat *= 1/1.2;
            }

            double oppQuickMoveStab = 1;
            if (battlePokemonDefender.fastHasStab())
            {
                oppQuickMoveStab = STAB_BONUS;
            }

            String oppFastCheckType = defenderFast.type;
            if (battlePokemonDefender.quickMove.equals("Hidden Power") && GFun.isValidString(battlePokemonDefender.hiddenPowerType))
            {
                oppFastCheckType = battlePokemonDefender.hiddenPowerType;
            }

            double oppFastWeatherBonus = boostedTypes.contains(oppFastCheckType) ? WEATHER_BONUS : 1;

            double oppEffectiveMultiplier = 1;
            if (useMovesetRanking == false)
            {
                oppEffectiveMultiplier = DATA_M.getM().multiplierForAttackType(oppFastCheckType, attackerPoke.type1(), attackerPoke.type2());
            }

            // Incoming hits use friendship 1.0; the dodge variant multiplies by 0.25 before the +1
            // in dmgForPower.
            simDamageInfo.incomingFastDmg = dmgForPower(defenderFast.damage, oppAttackStat, oppDefenseStat, oppQuickMoveStab, oppEffectiveMultiplier, oppFastWeatherBonus, false, 1.0);
            simDamageInfo.incomingFastDmgDodge = dmgForPower(defenderFast.damage, oppAttackStat, oppDefenseStat, oppQuickMoveStab, oppEffectiveMultiplier, oppFastWeatherBonus, true, 1.0);

            double oppChargeStab = 1;
            if (battlePokemonDefender.chargeHasStab())
            {
                oppChargeStab = STAB_BONUS;
            }

            double oppChargeWeatherBonus = boostedTypes.contains(defenderCharge.type) ? WEATHER_BONUS : 1;

            double oppEffectiveMultiplierCharge = 1;
            if (useMovesetRanking == false)
            {
                oppEffectiveMultiplierCharge = DATA_M.getM().multiplierForAttackType(defenderCharge.type, attackerPoke.type1(), attackerPoke.type2());
            }

            simDamageInfo.incomingChargeDmg = dmgForPower(defenderCharge.damage, oppAttackStat, oppDefenseStat, oppChargeStab, oppEffectiveMultiplierCharge, oppChargeWeatherBonus, false, 1.0);
            simDamageInfo.incomingChargeDmgDodge = dmgForPower(defenderCharge.damage, oppAttackStat, oppDefenseStat, oppChargeStab, oppEffectiveMultiplierCharge, oppChargeWeatherBonus, true, 1.0);
        }

        return simDamageInfo;
    }

    /**
     * Precomputes one SimDamageInfo per team slot, in team order, so simulateSingleBattle indexes
     * damageInfoArray by attacker index instead of recomputing per event; a team repeating one
     * object gets one identical entry per repeat.
     */
    public BattleCalculationMultiSimResult createMultiSimResultObject(BattlePokemonObject defender, ArrayList<BattlePokemonObject> attackerTeam, BattleSimulationSettings settings)
    {
        BattleCalculationMultiSimResult result = new BattleCalculationMultiSimResult();

        ArrayList<SimDamageInfo> damageInfoArray = new ArrayList<>();
        for (BattlePokemonObject attacker : attackerTeam) {
            SimDamageInfo curDamageInfo = createDamageInfoFromDefender(defender, attacker, settings.weather, settings.friendshipLevel, settings.movesetRankingSim);
            damageInfoArray.add(curDamageInfo);
        }
        result.damageInfoArray = damageInfoArray;
        result.attackerTeam = attackerTeam;
        result.defender = defender;

        return result;
    }

    /**
     * floor(power · 0.5 · atk/def · stab · effectiveness · weather · dodge · friendship) + 1, with
     * dodge 0.25 when canDodge. Example: power 10, atk 200, def 100, stab 1.2, effectiveness 1.6:
     * 10·0.5·2·1.2·1.6 = 19.2 → 20; dodged, 4.8 → 5. The +1 keeps every hit at least 1 for
     * non-negative inputs.
     */
    public int dmgForPower(int power, double playerAtk, double enemyDef, double stabBonus, double effectivenessBonus, double weatherBonus, boolean canDodge, double friendShipBonus) {
        return (int)(power * 0.5 * playerAtk / enemyDef * stabBonus * effectivenessBonus * weatherBonus * (canDodge ? 0.25 : 1) * friendShipBonus) + 1;
    }

    /**
     * Applies extrapolateSingleSimResult to each per-attacker result and to each of its
     * per-moveset results, setting extrapolated when any changes; once set, a second call returns
     * at once, so results are never scaled twice through this method.
     */
    public void extrapolateSimResult(BattleCalculationResultSummary result)
    {
        if (result.extrapolated)
        {
            return;
        }

        for (BattleCalculationSinglePokemonResult attackerResult : result.simulationResults) {
            if (extrapolateSingleSimResult(attackerResult, result))
            {
                result.extrapolated = true;
            }

            for (BattleCalculationMultiSimResult singleResult : attackerResult.simResults) {
                if (extrapolateSingleSimResult(singleResult, result))
                {
                    result.extrapolated = true;
                }
            }
        }
    }

    /**
     * Rewrites the ranges in place and returns true only when a roster-wiping loss with time left
     * can be scaled to the full battle time while the defender stays alive at every bound;
     * otherwise returns false with nothing changed.
     */
    public boolean extrapolateSingleSimResult(BattleCalculationMultiSimResult simResult, BattleCalculationResultSummary summary)
    {
        // the whole attacker team fainted with time left: scale the result up to the full battle time
        if (simResult.timeRemaining.avg > 20 && simResult.numberOfDeathes.upper >= MAX_SIM_TEAMS * 6 && simResult.winRate <= 0)
        {
            // fraction of the battle time that was used
            double remainTimeFactor = 1 - simResult.timeRemaining.avg / ((double)summary.totalTime - 2.5);

            // Example: totalTime 300000 and average time remaining 150000 give a factor of about
            // 0.5; a 15000 HP defender left at 9000 took 6000, which scales to 12000 and a
            // projected 3000 HP left.
            IntRange defenderHPRange = simResult.defenderRemainingHPFinal();
            double dpsBasedDamageReducionAvg = summary.defender.hp - defenderHPRange.avg;
            double dpsBasedDamageReducionUpper = summary.defender.hp - defenderHPRange.upper;
            double dpsBasedDamageReducionLower = summary.defender.hp - defenderHPRange.lower;

            double realHPRangeAvg = summary.defender.hp - dpsBasedDamageReducionAvg / remainTimeFactor;
            double realHpRangeUpper = summary.defender.hp - dpsBasedDamageReducionUpper / remainTimeFactor;
            double realHpRangeLower = summary.defender.hp - dpsBasedDamageReducionLower / remainTimeFactor;

            // Any bound that would reach 0 HP leaves the whole result untouched and returns false.
            if (realHPRangeAvg <= 0 || realHpRangeUpper <= 0 || realHpRangeLower <= 0)
            {
                return  false;
            }

            defenderHPRange.avg = realHPRangeAvg;
            defenderHPRange.upper = (int)realHpRangeUpper;
            defenderHPRange.lower =  (int)realHpRangeLower;

            // Deaths scale by the same factor, so 36 deaths at factor 0.5 become 72; the integer
            // bounds are truncated.
            simResult.numberOfDeathes.avg = simResult.numberOfDeathes.avg / remainTimeFactor;
            simResult.numberOfDeathes.lower = (int)(simResult.numberOfDeathes.lower / remainTimeFactor);
            simResult.numberOfDeathes.upper = (int)(simResult.numberOfDeathes.upper / remainTimeFactor);

            // Time remaining becomes 0 because the projection assumes the full battle time was
            // used.
            simResult.timeRemaining.avg = 0;
            simResult.timeRemaining.lower = 0;
            simResult.timeRemaining.upper = 0;

            return true;
        }

        return false;
    }

    /**
     * Builds every candidate attacker entry the filter allows at the given IVs and level: one
     * entry per species or form × allowed moveset × Hidden Power type, plus a shadow copy where
     * allowed. Entries for one species come out together, normal entries first, then shadow
     * entries.
     */
    public ArrayList<BattlePokemonObject> filterAllPokemonForDefender(BattlePokemonObject pokemonDefender, int attackerAtkIV, int attackerDefIV, int attackerStaIV, String attackerPokemonLvlString, BattleSimulationSettings settings, BattleFilterObject battleFilterObject)
    {
        HashSet<Integer> notReleasedPoke = null;
        ArrayList<PokemonID> notReleasedPokeForm = null;

        // Unreleased lists come from remote config by number and by number_form unless the filter
        // asks to show everything, in which case both are empty.
        if (battleFilterObject.showUnreleasedPokemon == false)
        {
            notReleasedPoke = new HashSet<>(notYetReleasedPokemon());
            notReleasedPokeForm = new ArrayList<>(notYetReleasedPokemonWithForm());
        } else {
            // showing all
            notReleasedPoke = new HashSet<>();
            notReleasedPokeForm = new ArrayList<>();
        }

        boolean includeMegaPokemon = !battleFilterObject.hideMega;

        ArrayList<PokemonObject> rawSearchResult = new ArrayList<>();
        // Walks species by 1-based data index; showMoveSetIndex decides whether the base species
        // (form null) or a form has usable movesets.
        for (int i = 1; i <= DATA_M.getM().totalNumPokemon(); i++)
        {
            if (DATA_M.getM().showMoveSetIndex(i, null)) {
                int num = GFun.convertIndexToPokemonNum(i - 1);
                if (notReleasedPoke.contains(num))
                {
                    // not released skip
                    continue;
                }

                PokemonObject pokObj = DATA_M.getM().pokemonByNumberIndex(i);
                // Species that can still evolve are kept only when considerNotFullyEvolved is set.
                if (battleFilterObject.considerNotFullyEvolved || !DATA_M.getM().pokemonCanEvolve(pokObj.pokeNum, pokObj.form))
                {
                    rawSearchResult.add(pokObj);
                }

                // Alternate forms are added for every species except numbers 493 and 773; megas
                // are dropped when hideMega is set, and forms on the number_form unreleased list
                // are skipped.
                if (pokObj.otherForms != null && num != 493 && num != 773)
                {
                    for (PokemonObject formObj : pokObj.otherForms)
                    {
                        if (DATA_M.getM().showMoveSetIndex(i, formObj.form) && (includeMegaPokemon || !DATA_M.getM().isMegaPokemon(formObj.pokeNum, formObj.form)))
                        {
                            if (!battleFilterObject.considerNotFullyEvolved && DATA_M.getM().pokemonCanEvolve(pokObj.pokeNum, pokObj.form))
                            {
                                continue;
                            }

                            if (pokemonListContainsPokeObj(notReleasedPokeForm, formObj))
                            {
                                continue;
                            }
                            rawSearchResult.add(formObj);
                        }
                    }
                }
            }
        }

        ArrayList<BattlePokemonObject> result = new ArrayList<>();

        PokemonObject pokObj;

        // continue l1 jumps from inside the generation loop straight to the next candidate.
        l1:
        for(PokemonObject aObj1 : rawSearchResult)
        {
            // skip not needed generation
            pokObj = aObj1;
            // An empty generationSet disables the filter; only generations 1 to 6 can match, so a
            // set holding only other numbers drops every candidate.
            if (battleFilterObject.generationSet.size() != 0)
            {
                boolean found = false;
                for (Integer generation : battleFilterObject.generationSet)
                {
                    boolean isGen = false;
                    if ( (generation == 1 && DATA_M.getM().isPokemonGen1(pokObj.pokeNum) )
                            || (generation == 2 && DATA_M.getM().isPokemonGen2(pokObj.pokeNum))
                            || (generation == 3 && DATA_M.getM().isPokemonGen3(pokObj.pokeNum))
                            || (generation == 4 && DATA_M.getM().isPokemonGen4(pokObj.pokeNum))
                            || (generation == 5 && DATA_M.getM().isPokemonGen5(pokObj.pokeNum))
                            || (generation == 6 && DATA_M.getM().isPokemonGen6(pokObj.pokeNum)))
                    {
                        isGen = true;
                    }

                    if (isGen)
                    {
                        found = true;
                        break;
                    }
                }

                if (found == false)
                {
                    continue l1;
                }
            }

            // Legendary and type filters; a non-empty type keeps only candidates whose typeArray
            // contains it.
            if ((battleFilterObject.excludeLegendary && DATA_M.getM().isLegendary(pokObj.pokeNum)) || (GFun.isValidString(battleFilterObject.type) && !pokObj.typeArray.contains(battleFilterObject.type)))
            {
                continue l1;
            }

            BattlePokemonObject defaultPokemon = new BattlePokemonObject();
            defaultPokemon.initWithPokemon(pokObj.pokeNum, pokObj.form);
            // Legacy moves are included unless hideLegacyMoves; noDefault disables the Pound
            // default that movesetArrayForPokemon otherwise supplies for one species.
            ArrayList<BattleMoveObject> movesetArray = movesetArrayForPokemon(defaultPokemon, !battleFilterObject.hideLegacyMoves, false, true);
            ArrayList<BattlePokemonObject> normalBattlePokemon = new ArrayList<>();
            ArrayList<BattlePokemonObject> shadowBattlePokemon = new ArrayList<>();

            // Shadow copies are made only for non-mega species whose charge list includes
            // Frustration.
            boolean frustrationPokemon = pokObj.getChargeMove("Frustration") != null && !pokObj.isMegaPokemon();
            boolean genesectSpecial = false;
            if (defaultPokemon.pokemonNum == 649 && GFun.isNormalForm(defaultPokemon.form) == false)
            {
                genesectSpecial = true;
            }

            for (BattleMoveObject move : movesetArray) {
                String quickMove = move.quickMove;
                String chargeMove = move.chargeMove;

                // genesect forms can't have magnet bomb or x-scissor
                if (genesectSpecial && chargeMove != null)
                {
                    if (chargeMove.equals("Magnet Bomb") || chargeMove.equals("X-Scissor"))
                    {
                        continue;
                    }
                }

                // movesetPossibleQ rejects combinations the species data does not allow.
                if (!pokObj.movesetPossibleQ(quickMove, chargeMove))
                {
                    continue;
                }

                BaseMoveObject fastMoveObj = DATA_M.getM().quickMoveObjectDict.get(quickMove);
                BaseMoveObject chargeMoveObj = DATA_M.getM().chargedMoveObjectDict.get(chargeMove);
                ArrayList<String> hiddenPowerArray = new ArrayList<>();

                boolean hiddenPowerMove = false;
                // Hidden Power expands into one entry per type in GFun.allPokemonType except
                // Normal and Fairy; any other quick move runs the loop once with an empty type
                // string.
                if (fastMoveObj.moveName.equals("Hidden Power"))
                {
                    hiddenPowerArray.addAll(Arrays.asList(GFun.allPokemonType));
                    hiddenPowerArray.remove("Normal");
                    hiddenPowerArray.remove("Fairy");
                    hiddenPowerMove = true;
                } else {
                    hiddenPowerArray.add("");
                }

                for (String hiddenPowerMoveType : hiddenPowerArray)
                {
                    String moveType = fastMoveObj.type;
                    if (hiddenPowerMove)
                    {
                        moveType = hiddenPowerMoveType;
                    }

                    // Quick-type filtering compares against the Hidden Power type when there is
                    // one.
                    if (battleFilterObject.quickMoveType != null && !battleFilterObject.quickMoveType.equals(moveType))
                    {
                        continue;
                    }

                    if (battleFilterObject.chargeMoveType != null && !battleFilterObject.chargeMoveType.equals(chargeMoveObj.type))
                    {
                        continue;
                    }

                    // The empty type string becomes null, so entries without Hidden Power carry no
                    // hidden power type.
                    if (hiddenPowerMove == false)
                    {
                        hiddenPowerMoveType = null;
                    }

                    BattlePokemonObject singleBattlePokemon = new BattlePokemonObject();
                    singleBattlePokemon.initWithPokemon(pokObj.pokeNum, pokObj.form, attackerPokemonLvlString, attackerAtkIV, attackerDefIV, attackerStaIV);
                    normalBattlePokemon.add(singleBattlePokemon);
                    singleBattlePokemon.setQuickMoveChargeMove(quickMove, chargeMove, hiddenPowerMoveType);

                    // Charge moves ending in ++ get no shadow copy, and excludeShadow suppresses
                    // all of them.
                    if (battleFilterObject.excludeShadow == false && frustrationPokemon && !chargeMove.endsWith("++"))
                    {
                        BattlePokemonObject shadowPokemon = new BattlePokemonObject();
                        shadowPokemon.initWithPokemon(pokObj.pokeNum, pokObj.form, attackerPokemonLvlString, attackerAtkIV, attackerDefIV, attackerStaIV);
                        shadowPokemon.shadow = 1;
                        shadowPokemon.setQuickMoveChargeMove(quickMove, chargeMove, hiddenPowerMoveType);
                        shadowBattlePokemon.add(shadowPokemon);
                    }
                }
            }

            // Normal entries for the species precede its shadow entries.
            result.addAll(normalBattlePokemon);

            if (shadowBattlePokemon.size() > 0)
            {
                result.addAll(shadowBattlePokemon);
            }
        }

        return result;
    }

    /**
     * Keeps the maxResults highest-scoring entries. The first maxResults are sorted with compareTo
     * and the rest are merged by insertIntoSortedArray, which treats the list as descending by
     * score, so compareTo has to sort in that order. Example with maxResults 3: [9,7,5] plus 6
     * becomes [9,7,6,5], trimmed to [9,7,6]; a 4 is never inserted.
     */
    public ArrayList<BattlePokemonObject> filterSortList(ArrayList<BattlePokemonObject> input, int maxResults)
    {
        ArrayList<BattlePokemonObject> returnList = new ArrayList<>();
        for (int i = 0; i < Math.min(input.size(), maxResults); i++)
        {
            returnList.add(input.get(i));
        }

        Collections.sort(returnList, new Comparator<BattlePokemonObject>() {
            @Override
            public int compare(BattlePokemonObject t1, BattlePokemonObject t2) {
                return t1.compareTo(t2);
            }
        });

        for (int i = maxResults; i < input.size(); i++)
        {
            insertIntoSortedArray(returnList, input.get(i));

            // Only an insertion can push the list past maxResults, and the trim drops the entry
            // that is now lowest.
            if (returnList.size() > maxResults)
            {
                returnList.remove(maxResults);
            }
        }

        return returnList;
    }

    /**
     * Lists the levels at which fast-move damage rises, scanning level indexes above the current
     * one up to 100 on a copy, so the caller's object keeps its level. Each entry holds the level
     * index and the new damage; e.g. damage 11 up to index 40 and 12 from 41 gives one entry (41,
     * 12). A null damageInfo is computed first to get the starting damage.
     */
    ArrayList<BreakpointObject> findBreakpointsForDefender(BattlePokemonObject battlePokemonDefender, BattlePokemonObject battlePokemonAttacker, SimDamageInfo damageInfo, String weather, int friendshipLevel) {
        BattlePokemonObject workingPokemonAttacker = new BattlePokemonObject();
        workingPokemonAttacker.copyFromObject(battlePokemonAttacker);

        if (damageInfo == null)
        {
            damageInfo = createDamageInfoFromDefender(battlePokemonDefender, workingPokemonAttacker, weather, friendshipLevel, false);
        }

        int currentBreakpointDmg = damageInfo.fastDmg;
        ArrayList<BreakpointObject> breakpoints = new ArrayList<>();

        for (int i = workingPokemonAttacker.pokeLevelIndex + 1; i <= 100; i++) {
            workingPokemonAttacker.pokeLevelIndex = i;
            workingPokemonAttacker.calcBaseStats();

            damageInfo = createDamageInfoFromDefender(battlePokemonDefender, workingPokemonAttacker, weather, friendshipLevel, false);
            if (damageInfo.fastDmg > currentBreakpointDmg) {
                BreakpointObject breakpointObj = new BreakpointObject();
                breakpointObj.pokemonLevel = i;
                breakpointObj.moveDamage = damageInfo.fastDmg;
                breakpoints.add(breakpointObj);

                currentBreakpointDmg = damageInfo.fastDmg;
            }
        }

        return breakpoints;
    }

    /**
     * Greedy six-member team from results sorted best first. The top entry is taken as is; each
     * later pick comes from findTopCounterIncludingBulk with a bulk level from the running sum
     * numDel, which adds min(deathsAvg − 12, 8) per member. Example: a first member averaging 16
     * deaths adds 4, so bulk (int)(4 / 4) = 1 and the next pick uses weight 5.5. prefound needs at
     * least six entries and is not modified.
     */
    public ArrayList<MathModelSimResult> findOptimalTeam(ArrayList<MathModelSimResult> prefound, int bossLevel, boolean megaForm)
    {
        int topStartingCount = 1;
        double numDel = 0;

        ArrayList<MathModelSimResult> team = new ArrayList<>();
        ArrayList<MathModelSimResult> adjustedResult = new ArrayList<>(prefound);

        // find the first guy
        for (int i = 0; i < topStartingCount; i++)
        {
            MathModelSimResult topCounter = adjustedResult.get(0);
            numDel += Math.min(topCounter.numDeathsAvg() - 12, 8);

            team.add(topCounter);
            adjustedResult.remove(0);
        }

        for (int i = topStartingCount; i < 6; i++)
        {
            // The cast truncates toward zero: numDel from −3.99 to 3.99 gives 0, 4 to 7.99 gives
            // 1, −4 to −7.99 gives −1 (weight 2), and −8 or less gives a bulk with no matching
            // branch, so weight 0.
            int bulk = (int)(numDel / 4);
            if (i == 5)
            {
                // the last one accept all the tank
                bulk += 1;
            }

            MathModelSimResult topCounter = findTopCounterIncludingBulk(adjustedResult, bulk, bossLevel, megaForm);
            numDel += Math.min(topCounter.numDeathsAvg() - 12, 8);
            team.add(topCounter);
            adjustedResult.remove(topCounter);
        }

        return team;
    }

    /**
     * Picks the entry with the highest dpsEff boosted by bulk: survival seconds baseHp /
     * dpsBossEff are placed on a scale where the time for 18 deaths maps to 0 and the time for 8
     * deaths to 1, capped at 1.2, then multiplied by bulkWeight percent. Returns prefound.get(0)
     * when no score is positive, so prefound must not be empty.
     */
    public MathModelSimResult findTopCounterIncludingBulk(ArrayList<MathModelSimResult> prefound, int addedBulk, int bossLevel, boolean megaForm)
    {
        MathModelSimResult returnObj = prefound.get(0);
        double maxScore = 0;

        double bulkWeight = 0;
        if (addedBulk == -1)
        {
            // more dps
            bulkWeight = 2;
        }
        else if (addedBulk == 0 )
        {
            bulkWeight = 5;
        }
        else if (addedBulk == 1)
        {
            bulkWeight = 5.5;
        }
        else if (addedBulk == 2)
        {
            bulkWeight = 6.0;
        }
        else if (addedBulk == 3)
        {
            bulkWeight = 7.0;
        }
        else if (addedBulk == 4)
        {
            bulkWeight = 8.0;
        }
        else if (addedBulk == 5)
        {
            bulkWeight = 10.0;
        }
        else if (addedBulk > 5)
        {
            bulkWeight = 12.0;
        }

        double bossDmgBulk = 8;
        double bossDmgMin = 18;

        // Seconds each attacker survives if the team dies 8 or 18 times in the tier's time.
        // Example for tier 5 with a 10 s regroup: 8 deaths give (297.5 − 10) / 8 ≈ 35.9 s, 18
        // deaths (297.5 − 30) / 18 ≈ 14.9 s, an interval of about 21.0 s.
        double bossMinTime = surviveTimeForDeathes(bossDmgBulk, bossLevel, megaForm);
        double bossMaxTime = surviveTimeForDeathes(bossDmgMin, bossLevel, megaForm);

        double timeIntervalBulk = bossMinTime - bossMaxTime;

        for (MathModelSimResult obj : prefound) {
            // With that example and weight 5.5, a counter surviving 30 s gets (30 − 14.9) / 21.0 ≈
            // 0.72, so dpsEff × 1.04; one surviving under 14.9 s gets a negative term and a lower
            // score.
            double score = obj.dpsEff * (1 + Math.min(((obj.battlePokemon.baseHp / obj.dpsBossEff) - bossMaxTime) / timeIntervalBulk, 1.2) * bulkWeight / 100);
            if (score > maxScore) {
                maxScore = score;
                returnObj = obj;
            }
        }

        return returnObj;
    }

    /**
     * Ranks candidates from the whole species list and returns null when the filters leave
     * nothing. Raid bosses take the model-only path unless DATA_M.rankBattleSimAllPoke asks for
     * simulation; allowMultiPoke off means only one entry per species, form and shadow state
     * survives the ranking.
     */
    public BattleCalculationResultSummary findTopCountersAmongAllPokemonForDefender(BattlePokemonObject pokemonDefender, int attackerAtkIV, int attackerDefIV, int attackerStaIV, String attackerPokemonLvlString, BattleSimulationSettings settings, BattleFilterObject battleFilterObject, int filterPokLimit) {
        ArrayList<BattlePokemonObject> result = filterAllPokemonForDefender(pokemonDefender, attackerAtkIV, attackerDefIV, attackerStaIV, attackerPokemonLvlString, settings, battleFilterObject);
        if (result.size() == 0)
        {
            return null;
        }

        // simType 0 marks an all-species ranking: the mega cap in firstAttackerFilter and the
        // single-mega pruning in both ranking paths are skipped.
        settings.simType  = 0;

        if (pokemonDefender.isRaid && DATA_M.getM().rankBattleSimAllPoke == false)
        {
            return findTopCountersForDefenderFast(pokemonDefender, result, settings, !battleFilterObject.allowMultiPoke);
        }
        else
        {
            return findTopCountersForDefender(pokemonDefender, result, settings, filterPokLimit, !battleFilterObject.allowMultiPoke);
        }
    }

    /**
     * Full pipeline: the quick estimate keeps 80 candidates, the math model keeps numSimGroups,
     * and each survivor is simulated simFilterCount times per boss moveset, as a 36-slot roster
     * for raids or alone otherwise, then sorted by simulated DPS, best first.
     */
    public BattleCalculationResultSummary findTopCountersForDefender(BattlePokemonObject battlePokemonDefender, ArrayList<BattlePokemonObject> inputBattlePokemonList, BattleSimulationSettings settings, int simFilterCount, boolean filterSimpleIndex) {
        BattleCalculationResultSummary result = new BattleCalculationResultSummary();
        result.initWithDefender(battlePokemonDefender);

        if (inputBattlePokemonList.size() <= 0)
        {
            return result;
        }

        // gets a list of pokemon ranked by possible dps only.
        ArrayList<BattlePokemonObject> battlePokemonList = firstAttackerFilter(inputBattlePokemonList, battlePokemonDefender, settings, 80, filterSimpleIndex);

        // All-species runs keep 30; other runs keep 18, or 20 for 7–12 per team and 30 above 12.
        int numSimGroups = 18;
        if (settings.simType != 0)
        {
            if (settings.numPerTeam > 6 && settings.numPerTeam <= 12)
            {
                numSimGroups = 20;
            }
            else if (settings.numPerTeam > 12)
            {
                numSimGroups = 30;
            }
        }
        else
        {
            numSimGroups = 30;
        }

        ArrayList<MathModelSimResult> mathModelSimRankings = fineAttackerFilter(battlePokemonList, battlePokemonDefender, settings, result.totalTime / 1000 - 2.5, numSimGroups, filterSimpleIndex);

        ArrayList<BattlePokemonObject> filteredBattlePokemon = new ArrayList<>();
        for (MathModelSimResult simResult : mathModelSimRankings) {
            filteredBattlePokemon.add(simResult.battlePokemon);
        }

        ArrayList<BattleCalculationSinglePokemonResult> simulationResults = new ArrayList<>();

        for (BattlePokemonObject pokemon : filteredBattlePokemon) {
            // One object fills every slot; simulateSingleBattle calls prepareBattle on it each
            // time a slot enters.
            int m = 1;
            if (battlePokemonDefender.isRaid)
            {
                m = MAX_SIM_TEAMS * 6;
            }

            if (m <= 0)
            {
                m = 1;
            }

            ArrayList<BattlePokemonObject> simTeam = new ArrayList<>();
            for (int c = 0; c  < m; c++)
            {
                simTeam.add(pokemon);
            }

            BattleCalculationSinglePokemonResult simulationResult = new BattleCalculationSinglePokemonResult();
            simulateSinglePokemonResultsForSim(simulationResult, simFilterCount, result, settings, battlePokemonDefender, simTeam, result.totalTime, false);
            simulationResults.add(simulationResult);
        }

        Collections.sort(simulationResults, new Comparator<BattleCalculationSinglePokemonResult>() {
            @Override
            public int compare(BattleCalculationSinglePokemonResult t1, BattleCalculationSinglePokemonResult t2) {
                return t2.dpsComparedWith(t1);
            }
        });

        // keep only the best mega pokemon
        if (settings.simType != 0)
        {
            // The list is sorted best first, so the first mega seen stays and every later mega is
            // collected and removed afterwards.
            ArrayList<BattleCalculationSinglePokemonResult> filterMegaPoke = new ArrayList<>();
            boolean hasMega = false;
            for (BattleCalculationSinglePokemonResult sim : simulationResults)
            {
                if (sim.attackerTeam != null && sim.attackerTeam.size() > 0)
                {
                    BattlePokemonObject pok = sim.attackerTeam.get(0);
                    if (pok != null && pok.isMegaPokemon())
                    {
                        if (hasMega == true)
                        {
                            filterMegaPoke.add(sim);
                        }
                        else
                        {
                            hasMega = true;
                        }
                    }
                }
            }

            for (BattleCalculationSinglePokemonResult filter : filterMegaPoke)
            {
                simulationResults.remove(filter);
            }
        }

        result.simulationResults = simulationResults;
        return result;

    }

    /**
     * Model-only raid ranking: the quick estimate keeps 100 candidates and the model keeps 60
     * (distinct ids when filterSimpleIndex). Survivors are prepared with prepareBattle(false), and
     * in library runs only the best-ranked mega survives.
     */
    public BattleCalculationResultSummary findTopCountersForDefenderFast(BattlePokemonObject battlePokemonDefender, ArrayList<BattlePokemonObject> inputBattlePokemonList, BattleSimulationSettings settings, boolean filterSimpleIndex) {
        Log.v("pgTest", "simulation start");
        BattleCalculationResultSummary result = new BattleCalculationResultSummary();
        result.initWithDefender(battlePokemonDefender);

        if (inputBattlePokemonList.size() <= 0)
        {
            return result;
        }

        int numToFilter = 100;

        // gets a list of pokemon ranked by possible dps only.
        ArrayList<BattlePokemonObject> battlePokemonListAfterFirstFilter = firstAttackerFilter(inputBattlePokemonList, battlePokemonDefender, settings, numToFilter, filterSimpleIndex);

        Log.v("pgTest", "first filter finished");

        int numSimGroups = 60;

        ArrayList<MathModelSimResult> mathModelSimRankings = fineAttackerFilter(battlePokemonListAfterFirstFilter, battlePokemonDefender, settings, result.totalTime / 1000 - 2.5, numSimGroups, filterSimpleIndex);

        for (MathModelSimResult obj : mathModelSimRankings)
        {
            obj.battlePokemon.prepareBattle(false);
        }

        // keep only the best mega pokemon
        if (settings.simType != 0)
        {
            ArrayList<MathModelSimResult> filterMegaPoke = new ArrayList<>();
            boolean hasMega = false;
            for (MathModelSimResult sim : mathModelSimRankings)
            {
                if (sim.battlePokemon != null && sim.battlePokemon.isMegaPokemon())
                {
                    if (hasMega == true)
                    {
                        filterMegaPoke.add(sim);
                    }
                    else
                    {
                        hasMega = true;
                    }
                }
            }

            for (MathModelSimResult filter : filterMegaPoke)
            {
                mathModelSimRankings.remove(filter);
            }
        }

        result.mathModelSimResults = mathModelSimRankings;
        return result;

    }

    /**
     * Same full pipeline over the user's scanned attackers; several entries per species are
     * allowed.
     */
    public BattleCalculationResultSummary findTopCountersInLibraryForDefender(BattlePokemonObject battlePokemonDefender, BattleSimulationSettings settings, int simFilterCount) {
        ArrayList<BattlePokemonObject> battlePokemonList = generateAttackerListInLibrary();
        return findTopCountersForDefender(battlePokemonDefender, battlePokemonList, settings, simFilterCount, false);
    }

    /**
     * Same model-only pipeline over the user's scanned attackers, keeping several entries per
     * species.
     */
    public BattleCalculationResultSummary findTopCountersInLibraryForDefenderFast(BattlePokemonObject battlePokemonDefender, BattleSimulationSettings settings) {
        ArrayList<BattlePokemonObject> battlePokemonList = generateAttackerListInLibrary();
        return findTopCountersForDefenderFast(battlePokemonDefender, battlePokemonList, settings, false);
    }

    /**
     * Smallest library pipeline, used by startSimulationForDefenderFast: megas can be excluded,
     * the quick estimate keeps 24 and the model keeps 6, with no mega pruning and no
     * prepareBattle. A library with no usable scans returns an empty summary.
     */
    public BattleCalculationResultSummary findTopCountersInLibraryForDefenderFast2(BattlePokemonObject battlePokemonDefender, BattleSimulationSettings settings) {
        ArrayList<BattlePokemonObject> battlePokemonList = generateAttackerListInLibrary(settings.excludeMega);

        BattleCalculationResultSummary result = new BattleCalculationResultSummary();
        result.initWithDefender(battlePokemonDefender);

        if (battlePokemonList.size() <= 0)
        {
            return result;
        }

        int numToFilter = 24;

        // gets a list of pokemon ranked by possible dps only.
        ArrayList<BattlePokemonObject> battlePokemonListAfterFirstFilter = firstAttackerFilter(battlePokemonList, battlePokemonDefender, settings, numToFilter, false);

        int numSimGroups = 6;

        ArrayList<MathModelSimResult> mathModelSimRankings = fineAttackerFilter(battlePokemonListAfterFirstFilter, battlePokemonDefender, settings, result.totalTime / 1000 - 2.5, numSimGroups, false);

        result.mathModelSimResults = mathModelSimRankings;
        return result;
    }

    /**
     * Tries every moveset the attacker's species allows, legacy included and with Hidden Power
     * expanded to each type except Normal and Fairy, on copies of the attacker, and returns the
     * copy with the best model dpsEff against the defender. Moves already set on the attacker stay
     * fixed in movesetArrayForPokemon, so only blank slots are explored.
     */
    public BattlePokemonObject findTopMoveset(BattlePokemonObject attackerPokemon, BattlePokemonObject defenderPokemon, BattleSimulationSettings settings)
    {
        ArrayList<BattleMoveObject> battleMoveList = movesetArrayForPokemon(attackerPokemon, true, false, true);
        ArrayList<BattlePokemonObject> movesetPoke = new ArrayList<>();

        PokemonObject attackerPoke = DATA_M.getM().pokemonByNumber(attackerPokemon.pokemonNum, attackerPokemon.form);

        for (BattleMoveObject move : battleMoveList) {
            String quickMove = move.quickMove;
            String chargeMove = move.chargeMove;

            if (attackerPoke.movesetPossibleQ(quickMove, chargeMove))
            {
                BaseMoveObject fastMoveObj = DATA_M.getM().quickMoveObjectDict.get(quickMove);
                ArrayList<String> hiddenPowerArray = new ArrayList<>();

                boolean hiddenPowerMove = false;
                if (fastMoveObj.moveName.equals("Hidden Power"))
                {
                    hiddenPowerArray.addAll(Arrays.asList(GFun.allPokemonType));
                    hiddenPowerMove = true;
                    hiddenPowerArray.remove("Normal");
                    hiddenPowerArray.remove("Fairy");
                } else {
                    hiddenPowerArray.add("");
                }

                for (String hiddenPowerMoveType : hiddenPowerArray)
                {
                    String moveType = fastMoveObj.type;
                    if (hiddenPowerMove)
                    {
                        moveType = hiddenPowerMoveType;
                    }

                    if (hiddenPowerMove == false)
                    {
                        hiddenPowerMoveType = null;
                    }

                    BattlePokemonObject singleBattlePokemon = new BattlePokemonObject();
                    singleBattlePokemon.copyFromObject(attackerPokemon);
                    singleBattlePokemon.setQuickMoveChargeMove(quickMove, chargeMove, hiddenPowerMoveType);
                    movesetPoke.add(singleBattlePokemon);
                }
            }
        }

        return findTopMovesetForPoke(movesetPoke, defenderPokemon, settings);
    }

    /**
     * Scores each entry with calculateEstimationStrengthForDefenderMathModel, defender first as
     * the other callers do, and keeps the strictly highest dpsEff. score is set only on entries
     * that become the new best; if none scores above 0 the first entry is returned with its score
     * untouched. Empty input gives null.
     */
    public BattlePokemonObject findTopMovesetForPoke(ArrayList<BattlePokemonObject> movesetPoke, BattlePokemonObject defenderPokemon, BattleSimulationSettings settings)
    {
        if (movesetPoke.size() > 0)
        {
            BattlePokemonObject bestMoveset = movesetPoke.get(0);
            double dpsScore = 0;
            for (BattlePokemonObject pok  : movesetPoke)
            {
                MathModelSimResult result = calculateEstimationStrengthForDefenderMathModel(defenderPokemon, pok, settings);
                if (result.dpsEff > dpsScore)
                {
                    pok.score = result.dpsEff;
                    bestMoveset = pok;
                    dpsScore = result.dpsEff;
                }
            }

            return bestMoveset;
        }
        return null;
    }

    /**
     * Runs the model for every candidate, stores dpsEff as its score and sorts results best first
     * by dpsCompare. With filterSimpleIndex it keeps the first result per species and form id,
     * shadows counted separately, until numToFilter ids are taken; otherwise it keeps the first
     * numToFilter results.
     */
    public ArrayList<MathModelSimResult> fineAttackerFilter(ArrayList<BattlePokemonObject> battlePokemonList, BattlePokemonObject battlePokemonDefender, BattleSimulationSettings settings, double battleTime, int numToFilter, boolean filterSimpleIndex)
    {
        ArrayList<MathModelSimResult> result = new ArrayList<>();
        // filter for score
        for (BattlePokemonObject curBattlePokemon : battlePokemonList) {

            MathModelSimResult mathResult = calculateEstimationStrengthForDefenderMathModel(battlePokemonDefender, curBattlePokemon, settings);
            curBattlePokemon.score = mathResult.dpsEff;
            result.add(mathResult);

        }

        Collections.sort(result, new Comparator<MathModelSimResult>() {
            @Override
            public int compare(MathModelSimResult t1, MathModelSimResult t2) {
                return t2.dpsCompare(t1);
            }
        });

        ArrayList<MathModelSimResult> topResult = result;
        if (filterSimpleIndex)
        {
            HashSet<String> filterSet = new HashSet<>();
            ArrayList<MathModelSimResult> filteredTopResult = new ArrayList<>();

            // filter same poke
            int index = 0;
            // Example with numToFilter 2: ids A, A, B, C keep the first A and B.
            while (index < result.size() && filterSet.size() < numToFilter)
            {
                MathModelSimResult curResult = result.get(index);
                BattlePokemonObject curObject = curResult.battlePokemon;
                String curResultId = GFun.uniquePokeId(curObject.pokemonNum, curObject.form);
                // shadow counts separately from the normal pokemon
                if (curObject.shadow == 1)
                {
                    curResultId = String.format("%s-s", curResultId);
                }

                if (!filterSet.contains(curResultId))
                {
                    filterSet.add(curResultId);
                    filteredTopResult.add(curResult);
                }

                index += 1;
            }

            return filteredTopResult;
        } else {
            if (numToFilter < result.size())
            {
                topResult = new ArrayList<>(result.subList(0, numToFilter));
            }
        }

        return topResult;
    }

    /**
     * Quick ranking: each non-null candidate's score becomes the quick-mode attacker rate from
     * calculateEstimationStrengthForDefenderNew, and a sorted copy is built with compareTo.
     * numToFilter of 0 or below returns the whole sorted copy. The input list keeps its order, but
     * each candidate's score and possibly chargeMove change in place.
     */
    public ArrayList<BattlePokemonObject> firstAttackerFilter(ArrayList<BattlePokemonObject> battlePokemonList, BattlePokemonObject battlePokemonDefender, BattleSimulationSettings settings, int numToFilter, boolean filterSimpleIndex)
    {
        // filter for score
        for (BattlePokemonObject curBattlePokemon : battlePokemonList) {

            if (curBattlePokemon == null)
            {
                continue;
            }

            double[] pokemonFastDPS = calculateEstimationStrengthForDefenderNew(battlePokemonDefender, curBattlePokemon, settings, true);
            double dps = pokemonFastDPS[0];

            // A candidate with a second charge move keeps whichever charge move scores higher, and
            // chargeMove stays set to the winner for later stages.
            if (GFun.isValidString(curBattlePokemon.chargeMove2))
            {
                // try the second charge move and keep the better one
                String chargeMove1 = curBattlePokemon.chargeMove;

                curBattlePokemon.chargeMove = curBattlePokemon.chargeMove2;

                pokemonFastDPS = calculateEstimationStrengthForDefenderNew(battlePokemonDefender, curBattlePokemon, settings, true);
                if (pokemonFastDPS[0] > dps)
                {
                    dps = pokemonFastDPS[0];
                }
                else
                {
                    curBattlePokemon.chargeMove = chargeMove1;
                }
            }

            curBattlePokemon.score = dps;
        }

        ArrayList<BattlePokemonObject> topResult = new ArrayList<>(battlePokemonList);
        Collections.sort(topResult, new Comparator<BattlePokemonObject>() {
            @Override
            public int compare(BattlePokemonObject t1, BattlePokemonObject t2) {
                return t1.compareTo(t2);
            }
        });

        if (numToFilter > 0)
        {
            ArrayList<BattlePokemonObject> finalResult = new ArrayList<>();

            // Unlike fineAttackerFilter this keeps duplicates and stops once numToFilter + 1
            // distinct ids are taken. Example with numToFilter 2: ids A, A, B, C, D keep A, A, B,
            // C.
            if (filterSimpleIndex)
            {
                HashSet<String> filterSet = new HashSet<>();

                // filter same poke
                int index = 0;
                while (index < topResult.size() && filterSet.size() < numToFilter + 1)
                {
                    BattlePokemonObject curObject = topResult.get(index);
                    String curResultId = GFun.uniquePokeId(curObject.pokemonNum, curObject.form);
                    // shadow counts separately from the normal pokemon
                    if (curObject.shadow == 1)
                    {
                        curResultId = String.format("%s-s", curResultId);
                    }

                    filterSet.add(curResultId);
                    finalResult.add(curObject);

                    index += 1;
                }
            }
            else
            {
                // filter pokemon normally, at most 3 mega pokemon
                int megaPokCount = 0;
                int index = 0;
                while (index < topResult.size() && finalResult.size() < numToFilter)
                {
                    BattlePokemonObject curObject = topResult.get(index);
                    // The three-mega cap applies to team (1) and library (2) runs; all-species
                    // runs (0) take megas freely.
                    if (settings.simType == 1 || settings.simType == 2)
                    {
                        if (curObject.isMegaPokemon())
                        {
                            if (megaPokCount < 3)
                            {
                                megaPokCount += 1;
                            }
                            else
                            {
                                index += 1;
                                continue;
                            }
                        }
                    }

                    finalResult.add(curObject);
                    index += 1;
                }
            }

            return finalResult;
        }

        return topResult;
    }

    public ArrayList<BattlePokemonObject> generateAttackerListInLibrary()
    {
        return generateAttackerListInLibrary(false);
    }

    /**
     * Collects the user's scans as battle entries, skipping gym defenders, megas when requested,
     * scans missing either move and scans whose move names are not in the move dictionaries. Scans
     * without a resolvable level are dropped when createBattlePokemonFromScan returns null. Order
     * follows the scan dictionary's iteration.
     */
    public ArrayList<BattlePokemonObject> generateAttackerListInLibrary(boolean isExcludeMega)
    {
        ArrayList<BattlePokemonObject> library = new ArrayList<>();
        for (ScanResultObject scan :  DATA_M.getM().scanResultsDict.values())
        {
            if (scan.defendingGym)
            {
                continue;
            }

            if (isExcludeMega && scan.isMegaPokemon())
            {
                continue;
            }

            if (GFun.isValidString(scan.quickMove) == false || GFun.isValidString(scan.chargeMove) == false)
            {
                continue;
            }

            BaseMoveObject quickMoveObj = DATA_M.getM().quickMoveObjectDict.get(scan.quickMove);
            BaseMoveObject chargeMoveObj = DATA_M.getM().chargedMoveObjectDict.get(scan.chargeMove);

            if (quickMoveObj == null || chargeMoveObj == null)
            {
                Log.v("test", "moveset error");
                continue;
            }

            BattlePokemonObject battlePokemonObject = createBattlePokemonFromScan(scan);
            if (battlePokemonObject != null) {
                library.add(battlePokemonObject);
            }
        }

        return library;
    }

    /**
     * Turns the side that just landed an attack into an event carrying HP and energy deltas for
     * both sides, which simulateSingleBattle then applies. The acting side gains its quick move's
     * energy or pays its charge cost, and the side hit gains (damage + 1) / 2 energy, half the
     * damage rounded up; for attacker hits the boss energy is further multiplied by damageBonus
     * when above 1.
     */
    BattleCalculationEvent generateBattleEvent(int attackerIndex, SimDamageInfo damageInfo, BattlePokemonObject attacker, BattlePokemonObject defender, BattleSimState attackerSimState, BattleSimState defenderSimState, boolean attackerAction, double damageBonus) {

        BattleCalculationEvent event = new BattleCalculationEvent();

        BattleSimState state = null;
        if (attackerAction)
        {
            state = attackerSimState;
        }
        else
        {
            state = defenderSimState;
        }

        event.eventStartTime = state.eventStartTime;
        event.eventTime = state.curEventTime;
        event.eventEndTime = state.eventEndTime;
        event.eventType = state.battleEvent;
        event.attackerIndex = attackerIndex;

        if (attackerAction)
        {
            event.poke1HPDelta = 0;
            int dmg1 = 0;
            if (event.eventType == GFun.BattleEvent.BattleEvent_Poke1QuickAttack)
            {
                // attacker quick
                event.poke1EngDelta = DATA_M.getM().quickMoveObjectDict.get(attacker.quickMove).energy;
                dmg1 = damageInfo.fastDmg;
            }
            else if (event.eventType == GFun.BattleEvent.BattleEvent_Poke1ChargeAttack)
            {
                // attacker charge
                event.poke1EngDelta = DATA_M.getM().chargedMoveObjectDict.get(attacker.chargeMove).energy * (-1);
                dmg1 = damageInfo.chargeDmg;
            }

            event.poke2HPDelta = dmg1 * (-1);
            // Example: 25 damage gives 13 boss energy; with a group size of 6, 78, later capped at
            // 100 by simulateSingleBattle.
            event.poke2EngDelta = (dmg1 + 1) / 2;
            if (damageBonus > 1)
            {
                event.poke2EngDelta = (int)(event.poke2EngDelta * damageBonus);
            }

            event.dodging = false;
        } else {
            // Dodge data is read from the defender's state, where processAttacker records it; a
            // successful dodge swaps in the quarter-power damage.
            event.dodging = defenderSimState.dodging;
            event.dodgeTime = defenderSimState.dodgeTime;
            event.dodgeSuccess = defenderSimState.dodgeSuccess;

            event.poke2HPDelta = 0;

            int dmg2 = 0;
            if (event.eventType == GFun.BattleEvent.BattleEvent_Poke2QuickAttack)
            {
                // defender quick
                event.poke2EngDelta = DATA_M.getM().quickMoveObjectDict.get(defender.quickMove).energy;
                if (defenderSimState.dodging && defenderSimState.dodgeSuccess)
                {
                    dmg2 = damageInfo.incomingFastDmgDodge;
                }
                else
                {
                    dmg2 = damageInfo.incomingFastDmg;
                }
            }
            else if (event.eventType == GFun.BattleEvent.BattleEvent_Poke2ChargeAttack)
            {
                // defender charge
                event.poke2EngDelta = DATA_M.getM().chargedMoveObjectDict.get(defender.chargeMove).energy * (-1);
                if (defenderSimState.dodging && defenderSimState.dodgeSuccess)
                {
                    dmg2 = damageInfo.incomingChargeDmgDodge;
                }
                else
                {
                    dmg2 = damageInfo.incomingChargeDmg;
                }
            }

            event.poke1HPDelta = dmg2 * (-1);
            // The attacker's energy from being hit gets no group factor.
            event.poke1EngDelta = (dmg2 + 1) / 2 ;
        }

        return event;
    }

    /**
     * Callback receiving the search string on the main thread.
     */
    public interface PasteHandler {
        void finished(String paste);
    }

    /**
     * Runs generateGeneralTopCountersSearchStringSync on an AsyncTask thread and posts the string
     * to the main looper; a null handler discards it.
     */
    public void generateGeneralTopCountersSearchString(BattlePokemonObject pokemonDefender, int attackerPokeCount, String weather, final PasteHandler handler)
    {
        final BattlePokemonObject pokemonDefenderFinal = pokemonDefender;
        final int attackerPokeCountFinal = attackerPokeCount;
        final String weatherFinal = weather;

        AsyncTask t = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                final String pasteString = generateGeneralTopCountersSearchStringSync(pokemonDefenderFinal, attackerPokeCountFinal, weatherFinal);

                final Handler mainHandler = new Handler(Looper.getMainLooper());

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null)
                        {
                            handler.finished(pasteString);
                        }
                    }
                });

                return null;
            }
        };
        t.execute();
    }

    /**
     * Builds a search string for the best counters by quick estimate: non-shadow, non-mega
     * candidates at level 35.0 with 15/15/15 IVs are ranked, and species are added until
     * attackerPokeCount distinct numbers are collected. The string is numbers&quick moves&charge
     * moves, each part comma-joined and each localized move prefixed with @; HashSet iteration
     * gives the parts no fixed order.
     */
    public String generateGeneralTopCountersSearchStringSync(BattlePokemonObject pokemonDefender, int attackerPokeCount, String weather) {
        BattlePokemonObject questionedPokemon = new BattlePokemonObject();
        questionedPokemon.copyFromObject(pokemonDefender);

        BattleSimulationSettings settings = new BattleSimulationSettings();
        settings.weather = weather;
        BattleFilterObject battleFilterObject = new BattleFilterObject();
        battleFilterObject.excludeShadow = true;
        battleFilterObject.hideMega = true;
        battleFilterObject.allowMultiPoke = true;
        ArrayList<BattlePokemonObject> allPoke = filterAllPokemonForDefender(questionedPokemon, 15, 15, 15, "35.0", settings, battleFilterObject);

        // quick rank
        ArrayList<BattlePokemonObject> counters = firstAttackerFilter(allPoke, questionedPokemon, settings, -1, false);

        HashSet<String> disctinctTopCounterNumStr = new HashSet<>();
        HashSet<String> disctinctTopCounterQuickSearchStr = new HashSet<>();
        HashSet<String> disctinctTopCounterChargeSearchStr = new HashSet<>();

        for (BattlePokemonObject counterResult : counters)
        {
            // Later entries of an already-collected species still add their moves until the count
            // is reached, so the move parts can hold several moves per species.
            if (disctinctTopCounterNumStr.size() >= attackerPokeCount)
            {
                break;
            }

            int topPokeNum = counterResult.pokemonNum;
            disctinctTopCounterNumStr.add(String.format("%d", topPokeNum));

            String quickLocalized = DATA_M.getM().localizedMove(counterResult.quickMove);
            String chargeLocalized = DATA_M.getM().localizedMove(counterResult.chargeMove);

            // processMoveSearchString returns the quick and charge strings in that order.
            String[] localizedArray = DATA_M.getM().processMoveSearchString(quickLocalized, chargeLocalized);
            String quickSearchString = localizedArray[0];
            String chargeSearchString = localizedArray[1];

            String finalQuickSearch = String.format("@%s", quickSearchString);
            String finalChargeSearch = String.format("@%s", chargeSearchString);

            disctinctTopCounterQuickSearchStr.add(finalQuickSearch);
            disctinctTopCounterChargeSearchStr.add(finalChargeSearch);
        }

        String generalSearchString =  String.format("%s&%s&%s", TextUtils.join(",", new ArrayList(disctinctTopCounterNumStr)), TextUtils.join(",", new ArrayList(disctinctTopCounterQuickSearchStr)),
        TextUtils.join(",", new ArrayList(disctinctTopCounterChargeSearchStr)));

        return generalSearchString;
    }

    /**
     * Schedules the move in battleEvent on a countdown clock where larger times are earlier:
     * eventStartTime is now, eventEndTime is start − cooldown (− SIM_LAG for the attacker), and
     * nextEventTime moves to the damage moment, start − damageStart. Example: attacker fast move,
     * cooldown 500, damageStart 300, at 100000: start 100000, end 99450, damage at 99700.
     */
    void generateNextEvent(BattleSimState simState, BaseMoveObject fastMoveObj, BaseMoveObject chargeMoveObj, boolean isPoke1)
    {
        simState.eventType = 1; // attack is running
        int lag = 0;
        if (isPoke1)
        {
            lag = SIM_LAG;
        }

        // generate the next event
        if (simState.battleEvent == GFun.BattleEvent.BattleEvent_Poke1ChargeAttack || simState.battleEvent == GFun.BattleEvent.BattleEvent_Poke2ChargeAttack)
        {
            simState.eventStartTime = simState.nextEventTime;
            simState.eventEndTime = simState.eventStartTime - chargeMoveObj.coolDown - lag;
            simState.nextEventTime -= chargeMoveObj.damageStart;

        }
        else if (simState.battleEvent == GFun.BattleEvent.BattleEvent_Poke1QuickAttack || simState.battleEvent == GFun.BattleEvent.BattleEvent_Poke2QuickAttack)
        {
            simState.eventStartTime = simState.nextEventTime;
            simState.eventEndTime = simState.eventStartTime - fastMoveObj.coolDown - lag;
            simState.nextEventTime -= fastMoveObj.damageStart;
        }
    }

    /**
     * Maps a settings index to raid group size: 1–3 map to themselves, 4 to 6, 5 to 12, and
     * anything else, including 0 and negatives, to 1.
     */
    public int groupSizeForIndex(int index)
    {
        if (index > 0 && index <= 3)
        {
            return index;
        }

        if (index == 4)
        {
            return 6;
        }

        if (index == 5)
        {
            return 12;
        }

        return 1;
    }

    /**
     * True once searchForTopNoMovesetPoke has cached a result for this simple raid id and no
     * removal has cleared it.
     */
    public boolean hasCachedNoMoveForId(String uniqueId) {
        if (raidNoMoveCache.get(uniqueId) != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Same as hpForRaidBossLevel with the arguments reordered.
     */
    public int hpForRaidBoss(int pokeNum, String pokeFrom, int level)
    {
        return hpForRaidBossLevel(level, pokeNum, pokeFrom);
    }

    /**
     * Boss HP from remote key raid_hp_<level>_<number>, with _<form> appended for any form other
     * than empty or normal (case-insensitive); otherwise tier defaults 600, 1800, 3600, 9000 and
     * 15000, tier 6 20000 or 22500 for mega forms, and 0 for any other tier.
     */
    public int hpForRaidBossLevel(int raidLevel, int pokeNum, String form)
    {
        FirebaseRemoteConfig sharedRemoteConfig = FirebaseRemoteConfig.getInstance();

        String keyName = String.format("raid_hp_%s_%s", raidLevel, pokeNum);
        if (GFun.isEmptyString(form) == false && form.equalsIgnoreCase("normal") == false)
        {
            keyName = String.format("%s_%s", keyName, form);
        }

        String remoteHp = sharedRemoteConfig.getString(keyName);
        if (GFun.isValidString(remoteHp))
        {
            return GFun.stringToInt(remoteHp);
        }

        if (raidLevel == 1)
        {
            return 600;
        }
        else if (raidLevel == 2) {
            return 1800;
        }
        else if (raidLevel == 3) {
            return 3600;
        }
        else if (raidLevel == 4) {
            return 9000;
        }
        else if (raidLevel == 5) {
            return 15000;
        }
        else if (raidLevel == 6){
            if (DATA_M.getM().isMegaForm(form) == false)
            {
                return 20000;
            }

            return 22500;
        }

        return 0;
    }

    /**
     * Inserts into a list kept in descending score order, but only when the new score beats the
     * current lowest; scores equal to or below the last entry are dropped, and an empty list
     * always accepts. It scans upward from the second-to-last entry and inserts just after the
     * first strictly higher score, or at the front. The list grows by one, so callers trim.
     */
    public void insertIntoSortedArray(ArrayList<BattlePokemonObject> resultArray, BattlePokemonObject newObj)
    {
        if (resultArray.size() == 0)
        {
            resultArray.add(newObj);
        }
        else
        {
            double lowestScore = resultArray.get(resultArray.size() - 1).score;
            if (newObj.score > lowestScore)
            {
                for (int i = resultArray.size() - 2; i >= 0; i--)
                {
                    BattlePokemonObject curObj = resultArray.get(i);
                    if (newObj.score < curObj.score)
                    {
                        resultArray.add(i + 1, newObj);
                        return;
                    }
                }

                resultArray.add(0, newObj);
            }
        }
    }

    /**
     * Fixed species-number lists for tiers 1–5; any other tier returns null, so callers have to
     * check before iterating.
     */
    public int[] legacyRaidBossListForLevel(int raidLevel)
    {
        if (raidLevel == 1)
        {
            return new int[] {2, 11, 5, 8, 129, 153, 156, 159, 1, 4, 7, 355, 353, 333, 361, 320, 140, 138, 347, 345, 296, 307, 418, 425, 403, 278, 311, 312};
        }
        else if (raidLevel == 2) {
            return new int[] {82, 28, 73, 105, 89, 103, 110, 125, 126, 91, 87, 310, 108, 49, 215, 200, 302, 303,256, 57, 219, 299, 185, 259, 159, 281, 253};
        }
        else if (raidLevel == 3) {
            return new int[] {65,94,38,123,139,137,59,68, 134, 135, 136, 221, 184, 124, 142, 141, 95, 127, 210, 286, 107, 106, 213, 338, 337, 142, 319, 342, 344};
        }
        else if (raidLevel == 4) {
            return new int[] {248,359,62,71,76,34,31,3,6,9,112,131,143,160, 306, 365, 229, 144, 145, 376, 275};
        }
        else if (raidLevel == 5) {
            return new int[] {144, 145, 146, 150, 243, 244, 245, 249, 250, 377, 378, 379, 380, 381, 382, 383, 384, 480, 481, 482, 483, 484, 485, 486, 488};
        }
        return null;
    }

    /**
     * Verbose log of both sides' current HP and energy.
     */
    void logPokemonStatePoke1(BattlePokemonObject fast, BattlePokemonObject charge)
    {
        Log.v("test", String.format("Pokemon 1 - hp %d , energy %d", fast.curHp, fast.curEng));
        Log.v("test", String.format("Pokemon 2 - hp %d , energy %d\n", charge.curHp, charge.curEng));
    }

    /**
     * Elite moves only unless includeNonElite, with no Hidden Power duplicate and the Pound
     * default allowed.
     */
    public ArrayList<BattleMoveObject> movesetArrayForPokemon(BattlePokemonObject battlePokemon, boolean includeNonElite)
    {
        return movesetArrayForPokemon(battlePokemon, includeNonElite, false, false);
    }

    /**
     * Returns every quick × charge pair for the entry. A move already set on the entry is used
     * alone; a blank slot is filled from the species' move lists, skipping moves flagged old
     * unless includeNonElite. Example: quick set, charge blank, three elite charge moves: three
     * pairs. Species 235 always gets exactly one pair, its own moves or Tackle and Struggle.
     */
    public ArrayList<BattleMoveObject> movesetArrayForPokemon(BattlePokemonObject battlePokemon, boolean includeNonElite, boolean addPlaceHolderForHiddenPower, boolean noDefault)
    {
        PokemonObject pokObj = DATA_M.getM().pokemonByNumber(battlePokemon.pokemonNum, battlePokemon.form);
        ArrayList<BattleMoveObject> result = new ArrayList<>();
        ArrayList<String> quickMoveArray = new ArrayList<>();
        ArrayList<String> chargeMoveArray = new ArrayList<>();

        if (battlePokemon.pokemonNum == 235)
        {
            if (GFun.isValidString(battlePokemon.quickMove))
            {
                quickMoveArray.add(battlePokemon.quickMove);
            }
            else
            {
                quickMoveArray.add("Tackle");
            }

            if (GFun.isValidString(battlePokemon.chargeMove))
            {
                chargeMoveArray.add(battlePokemon.chargeMove);
            }
            else
            {
                chargeMoveArray.add("Struggle");
            }
        }
        else
        {
            // quick move possible
            if (GFun.isValidString(battlePokemon.quickMove))
            {
                // With addPlaceHolderForHiddenPower, Hidden Power also adds a "Hidden
                // Power_HPSTAB" entry, doubling the pairs that use it.
                if (addPlaceHolderForHiddenPower && battlePokemon.quickMove.equals("Hidden Power"))
                {
                    quickMoveArray.add(battlePokemon.quickMove);
                    quickMoveArray.add(String.format("%s_HPSTAB", battlePokemon.quickMove));
                }
                else
                {
                    quickMoveArray.add(battlePokemon.quickMove);
                }
            }
            else if (noDefault == false && battlePokemon.pokemonNum == 151 && GFun.isValidString(battlePokemon.chargeMove) == false)
            {
                quickMoveArray.add("Pound");
            } else {
                ArrayList<PokemonMoveObject> fastMoveToUse = pokObj.quickMoveArray;

                for (PokemonMoveObject pokeMoveObj : fastMoveToUse)
                {
                    if (includeNonElite || pokeMoveObj.old == false) {
                        if (addPlaceHolderForHiddenPower && pokeMoveObj.name.equals("Hidden Power")) {
                            quickMoveArray.add(pokeMoveObj.name);
                            quickMoveArray.add(String.format("%s_HPSTAB", pokeMoveObj.name));
                        } else {
                            quickMoveArray.add(pokeMoveObj.name);
                        }
                    }
                }
            }

            // charge move possible
            if (GFun.isValidString(battlePokemon.chargeMove))
            {
                chargeMoveArray.add(battlePokemon.chargeMove);
            }
            else
            {
                for (PokemonMoveObject pokeMoveObj : pokObj.chargeMoveArray)
                {
                    if (includeNonElite || pokeMoveObj.old == false)
                    {
                        chargeMoveArray.add(pokeMoveObj.name);
                    }
                }
            }
        }

        for (String quickMoveString : quickMoveArray) {
            for (String chargeMoveString : chargeMoveArray) {
                BattleMoveObject moveObject = new BattleMoveObject(quickMoveString, chargeMoveString);
                result.add(moveObject);
            }
        }

        return result;
    }

    /**
     * True when the remote comma list battle_show_all_move contains this species number; None or
     * an invalid value gives false, and the form is not considered.
     */
    public boolean needToSimulateAllMoveForBattle(int pokeNum, String form)
    {
        FirebaseRemoteConfig sharedRemoteConfig = FirebaseRemoteConfig.getInstance();
        String remotePokeStr = sharedRemoteConfig.getString("battle_show_all_move");
        if (GFun.isValidString(remotePokeStr))
        {
            if (remotePokeStr.equals("None"))
            {
                return false;
            }
            String[] remoteArray = remotePokeStr.split(",");
            for (String pokeStr : remoteArray)
            {
                int pokeNumRemote = GFun.stringToInt(pokeStr);
                if (pokeNumRemote == pokeNum)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Parses unreleased_pokemon_list as comma-separated species numbers through GFun.stringToInt;
     * None or an invalid value gives an empty list.
     */
    public ArrayList<Integer> notYetReleasedPokemon()
    {
        FirebaseRemoteConfig sharedRemoteConfig = FirebaseRemoteConfig.getInstance();
        String remotePokeStr = sharedRemoteConfig.getString("unreleased_pokemon_list");

        ArrayList<Integer> result = new ArrayList<>();
        if (GFun.isValidString(remotePokeStr))
        {
            if (remotePokeStr.equals("None")){
                return result;
            }

            String[] remoteArray = remotePokeStr.split(",");
            for (String pokeStr : remoteArray)
            {
                result.add(GFun.stringToInt(pokeStr));
            }
        }

        return result;
    }

    /**
     * Parses unreleased_pokemon_list_form as number_form items; an item without an underscore gets
     * a null form, and parts after the second are ignored.
     */
    ArrayList<PokemonID> notYetReleasedPokemonWithForm()
    {
        FirebaseRemoteConfig sharedRemoteConfig = FirebaseRemoteConfig.getInstance();
        String remotePokeStr = sharedRemoteConfig.getString("unreleased_pokemon_list_form");

        ArrayList<PokemonID> result = new ArrayList<>();
        if (GFun.isValidString(remotePokeStr))
        {
            if (remotePokeStr.equals("None")){
                return result;
            }

            String[] remoteArray = remotePokeStr.split(",");
            for (String pokeStr : remoteArray)
            {
                String[] formSpilt = pokeStr.split("_");
                if (formSpilt.length > 0)
                {
                    int num = GFun.stringToInt(formSpilt[0]);
                    String form = null;
                    if (formSpilt.length > 1)
                    {
                        form = formSpilt[1];
                    }
                    result.add(new PokemonID(num, form));
                }
            }
        }

        return result;
    }

    /**
     * Linear match on species number plus GFun.formIsSame.
     */
    public boolean pokemonListContainsPokeObj(ArrayList<PokemonID> listObj, PokemonObject pokObj)
    {
        for (PokemonID aObj : listObj)
        {
            if (aObj.num == pokObj.pokeNum && GFun.formIsSame(aObj.form, pokObj.form))
            {
                return true;
            }
        }
        return false;
    }

    // fixedTime: no random values are used
    int processAttacker(BattleSimState attackerSimState, BattleSimState defenderSimState, BattlePokemonObject attacker, BattlePokemonObject defender, BattleSimulationSettings settings, boolean fixedTime)
    {
        // Advances the attacker one step and returns 1 only when its running move lands now, so
        // the caller builds an event; otherwise it schedules and returns 0. eventType 0 means
        // idle: it may wait or dodge under the dodge strategies, else starts a charge move when
        // energy covers the cost or a quick move. eventType 1 means a move is running: the clock
        // jumps to its damage moment, then to its end.
        BaseMoveObject attackerFastMoveObj = DATA_M.getM().quickMoveObjectDict.get(attacker.quickMove);
        BaseMoveObject attackerChargeMoveObj = DATA_M.getM().chargedMoveObjectDict.get(attacker.chargeMove);

        // check for current status
        if (attackerSimState.eventType == 0)
        {
            // check if we need to dodge
            if (settings.strategy == GFun.BattleStratgy.BattleStratgy_DodgeCharge || settings.strategy == GFun.BattleStratgy.BattleStratgy_DodgeAll)
            {
                // wait for the defender's quick attack instead of starting one that would overlap it
                if (settings.strategy == GFun.BattleStratgy.BattleStratgy_DodgeAll && defenderSimState.eventType == 0 && attacker.curEng < attackerChargeMoveObj.energy)
                {
                    BaseMoveObject defenderFastMoveObj =  DATA_M.getM().quickMoveObjectDict.get(defender.quickMove);
                    // Times count down, so this asks whether a quick attack started now would
                    // still be running when the boss's quick hit lands. Example: attacker at 50000
                    // with cooldown 1000 ends at 49000; boss starting at 49800 with damageStart
                    // 500 hits at 49300, so the attacker waits at 49790 and the boss acts first.
                    if (attackerSimState.nextEventTime - attackerFastMoveObj.coolDown <= defenderSimState.nextEventTime - defenderFastMoveObj.damageStart) {
                        attackerSimState.eventType = 0;
                        attackerSimState.nextEventTime = defenderSimState.nextEventTime - 10;
                        return 0;
                    }
                }

                // eventType 1 on the boss means a move is under way and its nextEventTime is the
                // damage moment.
                boolean defenderChargeAttacked = (defenderSimState.eventType == 1);
                // lastDodgeEventCount ties a dodge to one boss attack; once the boss has counted
                // another event the flag is cleared so the new attack can be dodged.
                if (defenderChargeAttacked && defenderSimState.lastDodgeEventCount != defender.eventCount)
                {
                    // a new defender attack, it can be dodged again
                    defenderSimState.dodging = false;
                }

                boolean canDodge = false;
                if (settings.strategy == GFun.BattleStratgy.BattleStratgy_DodgeAll)
                {
                    canDodge = (defenderChargeAttacked && (defenderSimState.battleEvent == GFun.BattleEvent.BattleEvent_Poke2ChargeAttack || defenderSimState.battleEvent == GFun.BattleEvent.BattleEvent_Poke2QuickAttack));
                }
                else
                {
                    canDodge = (defenderChargeAttacked && defenderSimState.battleEvent == GFun.BattleEvent.BattleEvent_Poke2ChargeAttack);
                }

                // Reacts only while the boss's damage moment is still ahead of the attacker's
                // clock and that attack has not been dodged.
                if (canDodge && attackerSimState.nextEventTime > defenderSimState.nextEventTime && !defenderSimState.dodging)
                {
                    // there is still time for a quick attack before the defender's attack lands
                    if (attackerSimState.nextEventTime - attackerFastMoveObj.coolDown - 200 > defenderSimState.nextEventTime)
                    {
                        // Example: attacker at 40000, cooldown 1000, boss hit at 38500: 40000 −
                        // 1000 − 200 = 38800 > 38500, so one more quick attack fits before
                        // dodging.
                        attackerSimState.battleEvent = GFun.BattleEvent.BattleEvent_Poke1QuickAttack;
                        generateNextEvent(attackerSimState, attackerFastMoveObj, attackerChargeMoveObj, true);
                    }
                    else if (attackerSimState.nextEventTime > defenderSimState.nextEventTime)
                    {
                        // we can dodge this attack, determine success
                        attackerSimState.battleEvent = GFun.BattleEvent.BattleEvent_Dodge;

                        boolean dodgeSuccess = false;
                        if (defenderSimState.battleEvent == GFun.BattleEvent.BattleEvent_Poke2ChargeAttack)
                        {
                            // The roll fails when the random float exceeds the rate; a rate of 1
                            // or more always succeeds without drawing.
                            if (settings.dodgeRateCharge() < 1.0f && rand.nextFloat() > settings.dodgeRateCharge())
                            {
                                // missed the dodge
                            } else {
                                dodgeSuccess = true;
                            }
                        }
                        else if (defenderSimState.battleEvent == GFun.BattleEvent.BattleEvent_Poke2QuickAttack)
                        {
                            if (settings.dodgeRateFast() < 1.0f && rand.nextFloat() > settings.dodgeRateFast())
                            {
                                // missed the dodge
                            } else {
                                dodgeSuccess = true;
                            }
                        }

                        // A successful dodge starts 200 ms before the hit lands and a failed one
                        // 50 ms after it; either way it lasts 500 ms and the attacker then resumes
                        // from idle.
                        if (dodgeSuccess)
                        {
                            attackerSimState.eventStartTime = defenderSimState.nextEventTime + 200;
                        }
                        else
                        {
                            attackerSimState.eventStartTime = defenderSimState.nextEventTime - 50;
                        }

                        attackerSimState.eventType = 0;
                        attackerSimState.eventEndTime = attackerSimState.eventStartTime - 500;

                        attackerSimState.nextEventTime = attackerSimState.eventEndTime;

                        // Results are stored on the boss's state because generateBattleEvent reads
                        // them there when the boss's hit becomes an event.
                        defenderSimState.dodgeSuccess = dodgeSuccess;
                        defenderSimState.dodging = true;
                        defenderSimState.dodgeTime = attackerSimState.eventStartTime;
                        defenderSimState.lastDodgeEventCount = defender.eventCount;
                    }

                    return 0;
                }
            }

            // Charge moves fire as soon as energy covers their cost; quick attacks are never
            // chosen over an affordable charge.
            if (attacker.curEng >= attackerChargeMoveObj.energy) {
                attackerSimState.battleEvent = GFun.BattleEvent.BattleEvent_Poke1ChargeAttack;
            } else {
                attackerSimState.battleEvent = GFun.BattleEvent.BattleEvent_Poke1QuickAttack;
            }

            generateNextEvent(attackerSimState, attackerFastMoveObj, attackerChargeMoveObj, true);

            return 0;
        }
        else
        {
            attackerSimState.eventType = 0; // nothing is going on, wait for next event
            // curEventTime keeps the damage moment for the event; nextEventTime then moves to the
            // move's end, so the next choice comes after the cooldown.
            attackerSimState.curEventTime = attackerSimState.nextEventTime;
            attackerSimState.nextEventTime = attackerSimState.eventEndTime;

            // the attack lands now
            return 1;
        }
    }

    /**
     * Sets the group size simulateSingleBattle uses to multiply boss energy gains: remote raids 6,
     * gyms 1, pro mode from the saved group index (numInGroup5 for tier 4 and up, numInGroup3
     * below), otherwise 6 for tier 4 and up and 1 below. Only groupSize in the shared settings
     * changes.
     */
    public void processBattleSettings(BattlePokemonObject defenderPokemon, BattleSimParams simSettingParam) {
        boolean isProSim = simSettingParam.battlePro;
        BattleSimulationSettings sharedSettings = simSettingParam.battleSettings;

        if (simSettingParam.remoteRaid)
        {
            sharedSettings.groupSize = 6;
        }
        else if (simSettingParam.gym)
        {
            sharedSettings.groupSize = 1;
        }
        else if (isProSim)
        {
            int groupSize = 3;
            if (defenderPokemon.raidLevel >= 4)
            {
                groupSize = groupSizeForIndex(DATA_M.getM().numInGroup5);
            }
            else
            {
                groupSize = groupSizeForIndex(DATA_M.getM().numInGroup3);
            }
            sharedSettings.groupSize = groupSize;
        }
        else
        {
            int groupSize = 1;
            if (defenderPokemon.raidLevel >= 4)
            {
                groupSize = 6;
            }
            sharedSettings.groupSize = groupSize;
        }
    }

    // fixedTime: no random values are used
    int processDefender(BattleSimState attackerSimState, BattleSimState defenderSimState, BattlePokemonObject attacker, BattlePokemonObject defender, BattleSimulationSettings settings, boolean fixedTime)
    {
        // Advances the boss one step and returns 1 when a hit lands now. From idle it commits the
        // move planned earlier, plans the next one and schedules through generateNextEvent. While
        // a move runs, the first three landed hits are quick attacks spaced 1000 ms and 2000 ms
        // apart; every later hit ends the move and waits 2000 ms, or 1500–2499 ms without fixed
        // timing, before the next idle step.
        BaseMoveObject defenderFastMoveObj = DATA_M.getM().quickMoveObjectDict.get(defender.quickMove);
        BaseMoveObject defenderChargeMoveObj = DATA_M.getM().chargedMoveObjectDict.get(defender.chargeMove);

        // start with no event
        if (defenderSimState.eventType == 0) {
            // not attacking now, start the next planned attack
            defenderSimState.dodging = false;
            // Commits the move chosen at the previous idle step; simulateSingleBattle seeds the
            // first plan with a quick attack.
            defenderSimState.battleEvent = defenderSimState.nextBattleEvent;

            // Plans one move ahead from the energy this move will leave: after a quick move,
            // energy plus its gain; after a charge move, energy minus the cost. If that covers the
            // charge cost, a charge is chosen half the time, or always with fixed timing.
            int tempEng = defender.curEng;
            if (defenderSimState.battleEvent == GFun.BattleEvent.BattleEvent_Poke2QuickAttack) {
                tempEng = tempEng + defenderFastMoveObj.energy;
            } else if (defenderSimState.battleEvent == GFun.BattleEvent.BattleEvent_Poke2ChargeAttack) {
                tempEng = tempEng - defenderChargeMoveObj.energy;
            }

            if (tempEng >= defenderChargeMoveObj.energy) {
                // 50/50
                if (fixedTime || rand.nextInt(10000) %2 == 0)
                {
                    defenderSimState.nextBattleEvent = GFun.BattleEvent.BattleEvent_Poke2ChargeAttack;
                } else {
                    defenderSimState.nextBattleEvent = GFun.BattleEvent.BattleEvent_Poke2QuickAttack;
                }
            } else {
                defenderSimState.nextBattleEvent = GFun.BattleEvent.BattleEvent_Poke2QuickAttack;
            }

            generateNextEvent(defenderSimState, defenderFastMoveObj, defenderChargeMoveObj, false);

            return 0;
        } else {
            if (defender.eventCount == 0) {
                // first two attacks are forced quick attacks
                defenderSimState.battleEvent = GFun.BattleEvent.BattleEvent_Poke2QuickAttack;
                // The recorded event starts damageStart earlier on the clock than the hit and ends
                // one cooldown after that start.
                defenderSimState.eventStartTime = defenderSimState.nextEventTime + defenderFastMoveObj.damageStart;
                defenderSimState.eventEndTime = defenderSimState.eventStartTime - defenderFastMoveObj.coolDown;
                defenderSimState.eventType = 1;
                defenderSimState.curEventTime = defenderSimState.nextEventTime;
                // The next forced hit comes 1000 ms later on the clock.
                defenderSimState.nextEventTime -= 1000;

                return 1;
            }
            else if (defender.eventCount == 1) {
                defenderSimState.battleEvent = GFun.BattleEvent.BattleEvent_Poke2QuickAttack;
                defenderSimState.eventStartTime = defenderSimState.nextEventTime + defenderFastMoveObj.damageStart;
                defenderSimState.eventEndTime = defenderSimState.eventStartTime - defenderFastMoveObj.coolDown;
                defenderSimState.eventType = 1;
                defenderSimState.curEventTime = defenderSimState.nextEventTime;
                // The next forced hit comes 2000 ms later on the clock.
                defenderSimState.nextEventTime -= 2000;

                return 1;
            } else if (defender.eventCount == 2) {
                // The third forced quick hit also plans the next move with the idle branch's
                // energy check, then returns the boss to idle after the wait.
                defenderSimState.battleEvent = GFun.BattleEvent.BattleEvent_Poke2QuickAttack;

                int tempEng = defender.curEng;
                if (defenderSimState.battleEvent == GFun.BattleEvent.BattleEvent_Poke2QuickAttack) {
                    tempEng = tempEng + defenderFastMoveObj.energy;
                } else if (defenderSimState.battleEvent == GFun.BattleEvent.BattleEvent_Poke2ChargeAttack) {
                    tempEng = tempEng - defenderChargeMoveObj.energy;
                }

                if (tempEng >= defenderChargeMoveObj.energy) {
                    // 50/50
                    if (fixedTime || rand.nextInt(10000) % 2 == 1)
                    {
                        defenderSimState.nextBattleEvent = GFun.BattleEvent.BattleEvent_Poke2ChargeAttack;
                    } else {
                        defenderSimState.nextBattleEvent = GFun.BattleEvent.BattleEvent_Poke2QuickAttack;
                    }
                } else {
                    defenderSimState.nextBattleEvent = GFun.BattleEvent.BattleEvent_Poke2QuickAttack;
                }

                defenderSimState.eventStartTime = defenderSimState.nextEventTime + defenderFastMoveObj.damageStart;
                defenderSimState.eventEndTime = defenderSimState.eventStartTime - defenderFastMoveObj.coolDown;
                defenderSimState.eventType = 0;
                defenderSimState.curEventTime = defenderSimState.nextEventTime;

                // Fixed timing waits exactly 2000 ms; otherwise rand.nextInt(10000) % 1000 adds
                // 0–999 ms to 1500.
                int waitTime = 2000;
                if (fixedTime == false)
                {
                    // added random wait between
                    waitTime = 1500 + rand.nextInt(10000) % 1000;
                }

                defenderSimState.nextEventTime = defenderSimState.eventEndTime - waitTime;

                return 1;

            }
            else
            {
                // Every later landed hit ends the current move: the boss goes idle and acts next
                // after its end time plus the wait.
                defenderSimState.eventType = 0;
                defenderSimState.curEventTime = defenderSimState.nextEventTime;

                int waitTime = 2000;
                if (fixedTime == false)
                {
                    // added random wait between
                    waitTime = 1500 + rand.nextInt(10000) % 1000;
                }

                defenderSimState.nextEventTime = defenderSimState.eventEndTime - waitTime;
                return 1;
            }
        }
    }

    /**
     * Finds the tier listing this species and form. Tiers 1–5 are searched for current and
     * upcoming entries first, then again with legacy entries included, so a current tier 3 listing
     * beats a legacy tier 1 one. Returns −1 when no tier matches; each call rebuilds all five
     * lists from remote config.
     */
    public int raidBossLevel(int pokeNum, String form)
    {
        ArrayList<DefenderPlaceholderObject> tier1Boss = raidBossObjectListForLevel(1, true, true);
        ArrayList<DefenderPlaceholderObject> tier2Boss = raidBossObjectListForLevel(2, true, true);
        ArrayList<DefenderPlaceholderObject> tier3Boss = raidBossObjectListForLevel(3, true, true);
        ArrayList<DefenderPlaceholderObject> tier4Boss = raidBossObjectListForLevel(4, true, true);
        ArrayList<DefenderPlaceholderObject> tier5Boss = raidBossObjectListForLevel(5, true, true);

        if (raidListContainsPokemon(tier1Boss, pokeNum, form, false))
        {
            return 1;
        }

        if (raidListContainsPokemon(tier2Boss, pokeNum, form, false))
        {
            return 2;
        }

        if (raidListContainsPokemon(tier3Boss, pokeNum, form, false))
        {
            return 3;
        }

        if (raidListContainsPokemon(tier4Boss, pokeNum, form, false))
        {
            return 4;
        }

        if (raidListContainsPokemon(tier5Boss, pokeNum, form, false))
        {
            return 5;
        }

        if (raidListContainsPokemon(tier1Boss, pokeNum, form, true))
        {
            return 1;
        }

        if (raidListContainsPokemon(tier2Boss, pokeNum, form, true))
        {
            return 2;
        }

        if (raidListContainsPokemon(tier3Boss, pokeNum, form, true))
        {
            return 3;
        }

        if (raidListContainsPokemon(tier4Boss, pokeNum, form, true))
        {
            return 4;
        }

        if (raidListContainsPokemon(tier5Boss, pokeNum, form, true))
        {
            return 5;
        }

        return -1;
    }

    /**
     * Builds a tier's boss list from three sources in order: the remote list (raid_boss_list_N, or
     * raid_boss_list_legacy_N for tiers 2 and 4), then remote upcoming bosses not already present,
     * then, with includeOldIfNotMatched, entries from allRaidBossListForLevel not already present,
     * marked legacy. Items are comma-separated number_form strings, and a missing form becomes
     * null.
     */
    public ArrayList<DefenderPlaceholderObject> raidBossObjectListForLevel(int raidLevel, boolean includeOldIfNotMatched, boolean filterUnreleasedPoke)
    {
        String bossListStr = null;

        FirebaseRemoteConfig sharedRemoteConfig = FirebaseRemoteConfig.getInstance();

        String prefix = "raid_boss_list_";
        if (raidLevel == 2 || raidLevel == 4)
        {
            prefix =  "raid_boss_list_legacy_";
        }

        bossListStr = sharedRemoteConfig.getString(String.format("%s%d", prefix,raidLevel));

        ArrayList<PokemonID> listObjs = null;
        if (GFun.isValidString(bossListStr)) {
            listObjs = new ArrayList<>();
            String bossArr[] = bossListStr.split(",");
            for (String bossStr : bossArr) {
                String bossPokArr[] = bossStr.split("_");
                int pokeNum = 0;
                String pokeForm = null;

                if (bossPokArr.length > 0) {
                    pokeNum = GFun.stringToInt(bossPokArr[0]);
                }

                if (bossPokArr.length > 1) {
                    pokeForm = bossPokArr[1];
                }

                listObjs.add(new PokemonID(pokeNum, pokeForm));
            }
        }

        if (listObjs == null)
        {
            listObjs = new ArrayList<>();
        }

        ArrayList<DefenderPlaceholderObject> placeHolders = new ArrayList<>();
        for (PokemonID pokeid : listObjs) {
            DefenderPlaceholderObject placeHolderObj = new DefenderPlaceholderObject();
            placeHolderObj.setPokeNum(pokeid.num, pokeid.form);
            placeHolderObj.teirLevel = raidLevel;
            placeHolderObj.isLegacy = false;

            placeHolders.add(placeHolderObj);
        }

        // upcoming bosses
        bossListStr = sharedRemoteConfig.getString(String.format("raid_boss_upcoming_list_%d", raidLevel));
        if (GFun.isValidString(bossListStr)) {
            ArrayList<PokemonID> upComtingListObjs = new ArrayList<>();
            String bossArr[] = bossListStr.split(",");
            for (String bossStr : bossArr) {
                String bossPokArr[] = bossStr.split("_");
                int pokeNum = 0;
                String pokeForm = null;

                if (bossPokArr.length > 0) {
                    pokeNum = GFun.stringToInt(bossPokArr[0]);
                }

                if (bossPokArr.length > 1) {
                    pokeForm = bossPokArr[1];
                }

                upComtingListObjs.add(new PokemonID(pokeNum, pokeForm));
            }

            if (upComtingListObjs.size() > 0) {
                for (PokemonID pokeID : upComtingListObjs) {

                    // Presence checks include legacy entries, so no boss is listed twice.
                    boolean exists = raidListContainsPokemon(placeHolders, pokeID.num, pokeID.form, true);
                    if (exists)
                    {
                        continue;
                    }

                    DefenderPlaceholderObject placeHolderObj = new DefenderPlaceholderObject();
                    placeHolderObj.setPokeNum(pokeID.num, pokeID.form);
                    placeHolderObj.teirLevel = raidLevel;
                    placeHolderObj.isUpcoming = true;

                    placeHolders.add(placeHolderObj);
                }
            }
        }

        if (includeOldIfNotMatched)
        {
            ArrayList<PokemonID> legacyPokemonIDs = allRaidBossListForLevel(raidLevel);
            for (PokemonID pokID : legacyPokemonIDs) {

                boolean exists = raidListContainsPokemon(placeHolders, pokID.num, pokID.form, true);
                if (exists)
                {
                    continue;
                }

                DefenderPlaceholderObject placeHolderObj = new DefenderPlaceholderObject();
                placeHolderObj.setPokeNum(pokID.num, pokID.form);
                placeHolderObj.teirLevel = raidLevel;
                placeHolderObj.isLegacy = true;
                placeHolders.add(placeHolderObj);
            }
        }

        return placeHolders;
    }

    /**
     * Matches on species number and GFun.formIsSame; legacy entries count only when includeLegacy
     * is set.
     */
    boolean raidListContainsPokemon(ArrayList<DefenderPlaceholderObject> pokeIDs, int num, String form, boolean includeLegacy) {

        for (DefenderPlaceholderObject pokeID : pokeIDs) {

            if (includeLegacy == false && pokeID.isLegacy)
            {
                //skip legacy
                continue;
            }

            if (pokeID.getPokemonNum() == num && GFun.formIsSame(pokeID.form, form))
                return true;
        }
        return false;
    }

    /**
     * Finished fast raid estimates keyed by ServerRaid.getRaidId, written on the main thread when
     * a startSimulationForDefenderFast background run posts.
     */
    private HashMap<String, RaidEstimateResultObj> raidResultsCache;
    /**
     * Raid ids whose fast estimate is running; while an id is here, another call for it returns
     * without calling its handler.
     */
    private HashSet<String> raidResultsCalcSet;
    /**
     * Keyed by getRaidIdSimple; written on the main thread once searchForTopNoMovesetPoke finishes.
     */
    private HashMap<String, RaidNoMoveObj> raidNoMoveCache;

    /**
     * Removes one exact id from all three caches so the next request recomputes.
     */
    public void removeIdFromRaidCache(String cacheId)
    {
        raidResultsCache.remove(cacheId);
        raidNoMoveCache.remove(cacheId);
        raidResultsCalcSet.remove(cacheId);
    }

    /**
     * Prefix removal across the caches: e.g. prefix abc removes both abc and abc_5. Keys are
     * collected first and removed after each loop, because removing during iteration over a
     * HashMap key set or HashSet throws ConcurrentModificationException.
     */
    public void removeIdSplitFromRaidCache(String cacheId)
    {
        // remove all keys starting with the id
        ArrayList<String> removeIdList = new ArrayList<>();
        for (String compKey : raidResultsCache.keySet()) {
            if (compKey.startsWith(cacheId)) {
                removeIdList.add(compKey);
            }
        }

        for (String removeStr : removeIdList) {
            raidResultsCache.remove(removeStr);
        }

        ArrayList<String> removeIdResultList = new ArrayList<>();
        for (String compKey : raidNoMoveCache.keySet()) {
            if (compKey.startsWith(cacheId)) {
                removeIdResultList.add(compKey);
            }
        }

        for (String removeStr : removeIdResultList) {
            raidNoMoveCache.remove(removeStr);
        }

        ArrayList<String> removeIdCalcList = new ArrayList<>();
        for (String compKey : raidResultsCalcSet) {
            if (compKey.startsWith(cacheId)) {
                removeIdCalcList.add(compKey);
            }
        }

        for (String removeStr : removeIdCalcList) {
            raidResultsCalcSet.remove(removeStr);
        }
    }

    /**
     * Receives the no-moveset result, or null for an unknown species.
     */
    public interface SimNoMoveHandler {
        void finished(RaidNoMoveObj retData);
    }

    // finds the best moveset for own pokemon that have no moveset recorded
    public void searchForTopNoMovesetPoke(final double dpsT, final ServerRaid raid, final SimNoMoveHandler handler)
    {
        // A cached result is handed back synchronously on the calling thread; otherwise the work
        // runs on AsyncTask's executor and the handler is called later on the main thread. No
        // in-progress mark exists here, so overlapping calls for one raid each compute, and the
        // last to post sets the cache.
        final String raidId = raid.getRaidIdSimple();
        final RaidNoMoveObj cachedInfo = raidNoMoveCache.get(raidId);
        if (cachedInfo != null)
        {
            if (handler != null)
            {
                handler.finished(cachedInfo);
            }
            return;
        }

        final RaidNoMoveObj moveInfo = new RaidNoMoveObj();

        PokemonObject pokFinal = DATA_M.getM().pokemonByNumber(raid.pokeNum, raid.form);
        if (pokFinal == null)
        {
            if (handler != null)
            {
                handler.finished(null);
            }
            return;
        }

        // Settings mirror startSimulationForDefenderFast: no dodging, six per team, DPS sort,
        // group size 6 and the default relobby time.
        BattleSimParams params = new BattleSimParams();
        final BattleSimulationSettings simSettings = new BattleSimulationSettings();
        simSettings.strategy = GFun.BattleStratgy.BattleStratgy_NoDodge;
        params.battleSettings = simSettings;
        params.battlePro = false;
        params.myPoke = true;
        params.gym = false;
        simSettings.numPerTeam = 6;

        simSettings.sortType = GFun.BattleSort.BattleSort_DPS;
        simSettings.groupSize = 6;
        simSettings.useDefaultRelobbyTime = true;
        params.remoteRaid = true;

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // best scan per pokemon by attack stat
                HashMap<String, ArrayList> topPokemonObjArray = new HashMap();
                for (ScanResultObject scanObj : DATA_M.getM().scanResultsDict.values()) {
                    if (scanObj.defendingGym) {
                        continue;
                    }

                    // Only scans missing at least one move are considered; scans with both moves
                    // set are skipped.
                    if (GFun.isValidString(scanObj.quickMove) && GFun.isValidString(scanObj.chargeMove))
                    {
                        continue;
                    }

                    // For each species and form id only the scan with the highest (base attack +
                    // attack IV) × CP multiplier is kept; scans without one IV combination count
                    // with attack IV 10 at their first candidate level, and scans without
                    // candidate levels are skipped.
                    PokemonObject pokObj = scanObj.getPokemonObject();
                    String uniqueStr = GFun.uniquePokeId(scanObj.getPokemonNumber(), scanObj.form);

                    String pokemonLevel = "";
                    int atkIV = 0;
                    IVComb ivComb = scanObj.singleValidIvComb;

                    if (ivComb != null)
                    {
                        atkIV = ivComb.attackIV;
                        pokemonLevel = ivComb.pokemonLevel;
                        if (scanObj.buddyBoost)
                        {
                            pokemonLevel = DATA_M.getM().buddyBoostLevel(pokemonLevel);
                        }
                    }
                    else
                    {
                        String[] levelStrArray = scanObj.pokemonLevelsStringFast();
                        if (levelStrArray.length > 0)
                        {
                            pokemonLevel = levelStrArray[0];
                        }
                        else
                        {
                            continue;
                        }
                        atkIV = 10;
                    }

                    double cpAtkDisplay = (pokObj.baseAttack() + atkIV) * DATA_M.getM().cpmForLevel(pokemonLevel);

                    double bestCp = 0;
                    // Each map value is [scan, Double attack value]; the first scan for an id wins
                    // whenever its value is above 0.
                    ArrayList indexOfBest = topPokemonObjArray.get(uniqueStr);
                    if (indexOfBest != null)
                    {
                        bestCp = (Double)indexOfBest.get(1);
                    }

                    if (cpAtkDisplay > bestCp)
                    {
                        ArrayList<Object> objs = new ArrayList<>();
                        objs.add(scanObj);
                        objs.add(Double.valueOf(cpAtkDisplay));

                        topPokemonObjArray.put(uniqueStr, objs);
                    }
                }

                final BattlePokemonObject battlePokemonObject = new BattlePokemonObject();
                battlePokemonObject.initWithRaidBossNum(raid.pokeNum, raid.form, raid.teir);

                ArrayList<BattlePokemonObject> battleFoundPokemons = new ArrayList<>();
                for (String uniqueStr : topPokemonObjArray.keySet()) {

                    ArrayList<Object> objs = topPokemonObjArray.get(uniqueStr);
                    ScanResultObject scanObj = (ScanResultObject)objs.get(0);

                    // createBattlePokemonFromScan cannot return null here, since scans without a
                    // resolved IV and without candidate levels were skipped above.
                    BattlePokemonObject battlePokemon = createBattlePokemonFromScan(scanObj);
                    battlePokemon.linkedScan = scanObj;

                    // findTopMoveset explores the scan's missing move slots; results at or below
                    // the dpsT threshold are dropped.
                    BattlePokemonObject filteredBattlePokemon = findTopMoveset(battlePokemon, battlePokemonObject, simSettings);
                    if (filteredBattlePokemon == null || filteredBattlePokemon.score <= dpsT)
                    {
                        continue;
                    }

                    battleFoundPokemons.add(filteredBattlePokemon);
                }

                // Sorted with compareTo, and the first three are kept.
                Collections.sort(battleFoundPokemons, new Comparator<BattlePokemonObject>() {
                    @Override
                    public int compare(BattlePokemonObject t1, BattlePokemonObject t2) {
                        return t1.compareTo(t2);
                    }
                });

                ArrayList<BattlePokemonObject> topPokemon = new ArrayList<>();
                for (int i = 0; i < Math.min(3, battleFoundPokemons.size()); i++) {
                    topPokemon.add(battleFoundPokemons.get(i));
                }

                moveInfo.topPokeNoMove =  topPokemon;

                final Handler mainHandler = new Handler(Looper.getMainLooper());

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cached on the main thread before the handler runs, so later calls get this same object.
                        raidNoMoveCache.put(raidId, moveInfo);

                        if (handler != null)
                        {
                            handler.finished(moveInfo);
                        }
                    }
                });

            }
        });
    }

    /**
     * Middle ranking stage by actual simulation. Lists under 50 come back unchanged; otherwise
     * each candidate fights once, with fixed timing, as a team of numPerTeam copies (at least 1)
     * under a settings copy whose dodge rate indexes are set to 0. Results are sorted by DPS or
     * raid score for raid bosses and by gym score otherwise, and the lead attackers of the best 50
     * are returned.
     */
    public ArrayList<BattlePokemonObject> secondAttackerFilter(ArrayList<BattlePokemonObject> battlePokemonList, BattlePokemonObject battlePokemonDefender, BattleSimulationSettings settings, BattleCalculationResultSummary resultSummary, int maxBattleTime)
    {
        if (battlePokemonList.size() < 50)
        {
            return battlePokemonList;
        }

        ArrayList<BattleCalculationSinglePokemonResult> filteredResult = new ArrayList<>();

        BattleSimulationSettings settingsClone = new BattleSimulationSettings();
        settingsClone.copyFromSettings(settings);
        settingsClone.dodgeRateFastIndex = 0;
        settingsClone.dodgeRateChargeIndex = 0;

        for (BattlePokemonObject attacker : battlePokemonList) {
            ArrayList<BattlePokemonObject> searchAttacker = new ArrayList<>();
            int numInTeam = 5;
            if (settings.numPerTeam <= 0)
            {
                numInTeam = 1;
            } else {
                numInTeam = settings.numPerTeam;
            }

            for (int i = 0; i < numInTeam; i++) {
                searchAttacker.add(attacker);
            }

            BattleCalculationSinglePokemonResult singleSim = new BattleCalculationSinglePokemonResult();
            simulateSinglePokemonResultsForSim(singleSim, 1,  resultSummary, settingsClone, battlePokemonDefender, searchAttacker, maxBattleTime, true);
            filteredResult.add(singleSim);
        }

        // sort the result
        if (battlePokemonDefender.isRaid)
        {
            if (settingsClone.sortType == GFun.BattleSort.BattleSort_DPS)
            {
                Collections.sort(filteredResult, new Comparator<BattleCalculationSinglePokemonResult>() {
                    @Override
                    public int compare(BattleCalculationSinglePokemonResult t1, BattleCalculationSinglePokemonResult t2) {
                        return t2.dpsComparedWith(t1);
                    }
                });
            }
            else
            {
                Collections.sort(filteredResult, new Comparator<BattleCalculationSinglePokemonResult>() {
                    @Override
                    public int compare(BattleCalculationSinglePokemonResult t1, BattleCalculationSinglePokemonResult t2) {
                        return t2.raidComparedWith(t1);
                    }
                });
            }
        }
        else
        {
            Collections.sort(filteredResult, new Comparator<BattleCalculationSinglePokemonResult>() {
                @Override
                public int compare(BattleCalculationSinglePokemonResult t1, BattleCalculationSinglePokemonResult t2) {
                    return t2.gymComparedWith(t1);
                }
            });
        }

        // keep the top 50
        ArrayList<BattlePokemonObject> battlePokemonListAfterSecondFilter = new ArrayList<>();
        for (int i = 0; i < Math.min(filteredResult.size(), 50); i++)
        {
            BattleCalculationSinglePokemonResult singleResult = filteredResult.get(i);
            battlePokemonListAfterSecondFilter.add(singleResult.attackerTeam.get(0));

            IntRange remainHp = singleResult.defenderRemainingHPFinal();
            double hpLeftCur = remainHp.avg;
            int totalHp = battlePokemonDefender.hp;
        }

        return battlePokemonListAfterSecondFilter;
    }

    /**
     * One battle on a countdown clock starting at totalTime ms: the side with the larger next time
     * acts, landed hits become events whose deltas update HP and energy, and fainted attackers are
     * replaced in team order. result is 1 when the defender faints, 2 when every attacker fainted
     * and 3 when both clocks pass 0; the charts record, per slot, the attacker's HP and the
     * defender's HP when that slot ended.
     */
    public BattleCalculationSingleResult simulateSingleBattle(BattleCalculationMultiSimResult multiSimResult, BattlePokemonObject defender, ArrayList<BattlePokemonObject> attackerTeam, BattleSimulationSettings settings, int totalTime, boolean forcefixTiming)
    {
        // Regroup penalties in ms: the full one, and the backup one used between sub-teams of 12-
        // or 18-member team runs when the default relobby time is off; moveset-ranking runs use
        // 10000 for both.
        int maxRegroupTimeReducesTime = DATA_M.getM().getRegroupTimeMiliSec(settings.useDefaultRelobbyTime);
        int fastRegroupReducedTime = maxRegroupTimeReducesTime;
        if (settings.useDefaultRelobbyTime == false)
        {
            fastRegroupReducedTime = DATA_M.getM().getRegroupBackupTimeMiliSec();
        }

        if (settings.movesetRankingSim)
        {
            maxRegroupTimeReducesTime = 10000;
            fastRegroupReducedTime = 10000;
        }

        BattleCalculationSingleResult simulationResult = new BattleCalculationSingleResult();
        simulationResult.attackerTeam = attackerTeam;
        simulationResult.defender = defender;
        simulationResult.defenderChargeMove = defender.chargeMove;
        simulationResult.defenderQuickMove = defender.quickMove;
        simulationResult.defenderHiddenPowerType = defender.hiddenPowerType;

        BattlePokemonObject curAttacker = attackerTeam.get(0);
        // Opening delays: the attacker acts 700 ms in and the boss 1600 ms in; raid bosses add
        // 1750 and 1600, giving 2450 and 3200 ms.
        int attackerWaitTime = totalTime - 700;
        int defenderWaitTime = totalTime - 1600;

        if (defender.isRaid)
        {
            attackerWaitTime -= 1750;
            defenderWaitTime -= 1600;
        }

        BattleSimState attackerSimState = new BattleSimState();
        BattleSimState defenderSimState = new BattleSimState();
        ArrayList<BattleCalculationEvent> history = new ArrayList<>();

        attackerSimState.nextEventTime = attackerWaitTime;
        attackerSimState.eventType = 0;
        defenderSimState.nextEventTime = defenderWaitTime;
        // The boss's first planned move is a quick attack.
        defenderSimState.nextBattleEvent = GFun.BattleEvent.BattleEvent_Poke2QuickAttack;
        defenderSimState.eventType = 0;

        // Only the first attacker is prepared now; later ones are prepared as they enter.
        curAttacker.prepareBattle(false);
        defender.prepareBattle(!defender.isRaid);

        ArrayList<Integer> hpChart1 = new ArrayList<>();
        ArrayList<Integer> hpChart2 = new ArrayList<>();

        // Charts start at each slot's full HP and the defender's full HP, so slots never reached
        // keep those values.
        for (int i = 0; i < attackerTeam.size(); i++)
        {
            hpChart1.add(attackerTeam.get(i).baseHp);
            hpChart2.add(defender.hp);
        }

        simulationResult.hpRemaining = hpChart1;
        simulationResult.hpRemainingOther = hpChart2;

        int deathCount = 0;
        int attackerIndex = 0;

        while (true)
        {
            // The loop ends only when both clocks are below 0; moves already scheduled keep
            // processing until then, but their events at negative times are dropped below.
            if (attackerSimState.nextEventTime < 0 && defenderSimState.nextEventTime < 0)
            {
                // timeout
                hpChart1.set(attackerIndex, Math.max(curAttacker.curHp, 0));
                hpChart2.set(attackerIndex, Math.max(defender.curHp, 0));
                for (int i = attackerIndex + 1; i < hpChart2.size(); i++) {
                    hpChart2.set(i, Math.max(defender.curHp, 0));
                }
                simulationResult.result = 3;
                simulationResult.timeRemaining = 0;
                simulationResult.numberOfDeathes = deathCount;
                break;
            }

            // Damage comes from the slot's precomputed entry, so damageInfoArray needs one entry
            // per team slot.
            SimDamageInfo curDamageInfo = multiSimResult.damageInfoArray.get(attackerIndex);

            // in raids the group size speeds up the boss energy gain
            double defenderDamageCalcBouns = 1;

            // Moveset-ranking runs and non-raid battles keep the boss energy factor at 1.
            if (!settings.movesetRankingSim && defender.isRaid)
            {
                defenderDamageCalcBouns = Math.max(settings.groupSize, 1.0);
            }

            BattleCalculationEvent event = null;
            // Ties go to the boss, because the attacker acts only when its next time is strictly
            // larger.
            if (attackerSimState.nextEventTime > defenderSimState.nextEventTime) {
                if (processAttacker(attackerSimState, defenderSimState, curAttacker, defender, settings, forcefixTiming) == 1)
                {
                    event = generateBattleEvent(attackerIndex, curDamageInfo, curAttacker, defender, attackerSimState, defenderSimState, true, defenderDamageCalcBouns);
                    curAttacker.eventCount += 1;
                }
            }
            else if (processDefender(attackerSimState, defenderSimState, curAttacker, defender, settings, forcefixTiming) == 1)
            {
                event = generateBattleEvent(attackerIndex, curDamageInfo, curAttacker, defender, attackerSimState, defenderSimState, false, defenderDamageCalcBouns);
                defender.eventCount += 1;
            }

            // Scheduling steps produce no event and the loop moves on.
            if (event == null)
            {
                continue;
            }

            // Hits that would land after time ran out are dropped.
            if (event.eventTime < 0)
            {
                continue;
            }

            history.add(event);

            // Energy on both sides is clamped to 0–100 after each event.
            curAttacker.curEng += event.poke1EngDelta;
            if (curAttacker.curEng > 100) {
                curAttacker.curEng = 100;
            }

            if (curAttacker.curEng < 0) {
                curAttacker.curEng = 0;
            }

            defender.curEng += event.poke2EngDelta;
            if (defender.curEng > 100) {
                defender.curEng = 100;
            }

            if (defender.curEng < 0) {
                defender.curEng = 0;
            }

            curAttacker.curHp += event.poke1HPDelta;
            // On a faint this slot's chart is fixed at 0 and the defender's current HP.
            if (curAttacker.curHp <= 0) {
                // attacker fainted
                deathCount += 1;

                hpChart1.set(attackerIndex, Math.max(curAttacker.curHp, 0));
                hpChart2.set(attackerIndex, Math.max(defender.curHp, 0));

                BattleCalculationEvent faintEvent = new BattleCalculationEvent();
                faintEvent.eventType = GFun.BattleEvent.BattleEvent_Poke1Faint;
                faintEvent.attackerIndex = attackerIndex;
                history.add(faintEvent);

                int nextIndex = attackerIndex + 1;
                if (nextIndex >= attackerTeam.size()) {
                    // simulation ended with defender win
                    for (int i = nextIndex; i < hpChart2.size(); i++) {
                        hpChart2.set(i, Math.max(defender.curHp, 0));
                    }
                    curAttacker.curHp = 0;
                    simulationResult.result = 2;
                    simulationResult.timeRemaining = event.eventTime;
                    simulationResult.numberOfDeathes = deathCount;
                    break;
                }

                // The next attacker starts SIM_SWITCH_TIME after the faint.
                attackerSimState.nextEventTime = event.eventTime - SIM_SWITCH_TIME;
                // After slot indexes 5, 11, 17 and so on, a regroup delays both sides. Example: a
                // team run (simType 1) with 12 per team uses the backup time after index 5 and the
                // full time after index 11.
                if (attackerIndex % 6 == 5) {
                    // regroup after a full team fainted
                    int reduceTime = maxRegroupTimeReducesTime;
                    if (settings.simType == 1 && ((settings.numPerTeam == 12 && attackerIndex % 12 != 11) || (settings.numPerTeam == 18 && attackerIndex % 18 != 17))) {
                        reduceTime = fastRegroupReducedTime;
                    }
                    attackerSimState.nextEventTime = attackerSimState.nextEventTime - reduceTime;

                    defenderSimState.nextEventTime = defenderSimState.nextEventTime - reduceTime;
                }

                attackerSimState.eventType = 0;
                attackerIndex = nextIndex;
                curAttacker = attackerTeam.get(attackerIndex);
                curAttacker.prepareBattle(false);

                // prepareBattle runs first, then the starting energy is replaced with
                // SIM_START_ENG.
                curAttacker.curEng = SIM_START_ENG;
            }

            // The defender's HP delta is applied even on the faint path; boss hits carry 0 for it,
            // so only attacker hits lower it.
            defender.curHp += event.poke2HPDelta;
            if (defender.curHp <= 0) {
                defender.curHp = 0;
                simulationResult.result = 1;
                simulationResult.timeRemaining = event.eventTime;
                simulationResult.numberOfDeathes = deathCount;
                BattleCalculationEvent faintEvent = new BattleCalculationEvent();
                faintEvent.eventType = GFun.BattleEvent.BattleEvent_Poke2Faint;
                faintEvent.attackerIndex = attackerIndex;
                history.add(faintEvent);

                hpChart1.set(attackerIndex, Math.max(curAttacker.curHp, 0));
                hpChart2.set(attackerIndex, Math.max(defender.curHp, 0));
                for (int i = attackerIndex + 1; i < hpChart2.size(); i++) {
                    hpChart2.set(i, Math.max(defender.curHp, 0));
                }
                break;
            }
        }

        simulationResult.history = history;

        return simulationResult;
    }

    /**
     * Simulates a ready-made roster against the defender simFilterCount times per boss moveset and
     * wraps the aggregate as the single entry of a summary, then extrapolates results where the
     * roster was wiped with time left. Non-raid battles run on a 100000 ms clock.
     */
    public BattleCalculationResultSummary simulateSingleBattleForDefender(
            BattlePokemonObject battlePokemonDefender,
            ArrayList<BattlePokemonObject> inputBattlePokemonList,
            BattleSimulationSettings settings,
            int simFilterCount) {
        BattleCalculationResultSummary result = new BattleCalculationResultSummary();
        result.isRaid = battlePokemonDefender.isRaid;
        result.defender = battlePokemonDefender;
        int totalTime = 100000;
        if (battlePokemonDefender.isRaid)
        {
            totalTime = allowedBattleTimeForTier(battlePokemonDefender.raidLevel, battlePokemonDefender.isMegaPokemon());
        }

        result.totalTime = totalTime;

        battlePokemonDefender.prepareBattle(!battlePokemonDefender.isRaid);

        BattleCalculationSinglePokemonResult battleResult = new BattleCalculationSinglePokemonResult();
        simulateSinglePokemonResultsForSim(battleResult, simFilterCount, result, settings, battlePokemonDefender, inputBattlePokemonList, totalTime, false);

        result.simulationResults = new ArrayList<BattleCalculationSinglePokemonResult>();
        result.simulationResults.add(battleResult);

        extrapolateSimResult(result);

        return result;
    }

    /**
     * Runs simulateSingleResultsForSim once per boss moveset (every moveset when
     * needToSimulateAllMoveForBattle says so, elite only otherwise, Tackle/Hyper Beam if none) and
     * folds them: averages of DPS, time remaining, win, faint and timeout rates and per-slot HP;
     * min/max bounds; best and worst by comparedWith under sortType; and the median of the
     * per-moveset middle results. The per-moveset results are stored best first.
     */
    public void simulateSinglePokemonResultsForSim(BattleCalculationSinglePokemonResult result, int numSimuations, BattleCalculationResultSummary results,  BattleSimulationSettings settings, BattlePokemonObject pokemonDefender, ArrayList<BattlePokemonObject> pokemonAttackerTeam, int defaultBattleTimeSec, boolean forcefixTiming) {
        result.summary = results;
        result.defender = pokemonDefender;
        result.attackerTeam = pokemonAttackerTeam;
        result.numSimuations = numSimuations;

        ArrayList<BattleMoveObject> battleMoveList = movesetArrayForPokemon(pokemonDefender, needToSimulateAllMoveForBattle(pokemonDefender.pokemonNum, pokemonDefender.form));

        if (battleMoveList == null)
        {
            battleMoveList = new ArrayList<>();
        }

        if (battleMoveList.size() == 0)
        {
            battleMoveList.add(new BattleMoveObject("Tackle", "Hyper Beam"));
        }

        String orginalQuickMove = pokemonDefender.quickMove;
        String originalChargeMove = pokemonDefender.chargeMove;

        // one multi simulation for every defender moveset
        ArrayList<BattleCalculationMultiSimResult> multisimResults = new ArrayList<>();

        int topPokeCount = pokemonAttackerTeam.size();

        // Min and max start at −1 to mark unset slots; the first value seen replaces −1.
        int[] sumPokemonHP = new int[topPokeCount];
        int[] minPokemonHP = new int[topPokeCount];
        int[] maxPokemonHP = new int[topPokeCount];

        int[] sumDefenderHP = new int[topPokeCount];
        int[] minDefenderHP = new int[topPokeCount];
        int[] maxDefenderHP = new int[topPokeCount];

        for (int i = 0; i < topPokeCount; i++) {
            minPokemonHP[i] = -1;
            maxPokemonHP[i] = -1;
            sumPokemonHP[i] = 0;

            minDefenderHP[i] = -1;
            maxDefenderHP[i] = -1;
            sumDefenderHP[i] = 0;
        }

        ArrayList<BattleCalculationSingleResult> midSummaryResult = new ArrayList<>();
        BattleCalculationSingleResult bestResult = null;
        BattleCalculationSingleResult worstResult = null;
        double maxTimeRemain = -1;
        double minTimeRemain = -1;
        double minDPS = 0;
        double maxDPS = 0;
        double totalDPS = 0;
        double totalDefenderDPS = 0;
        int maxNumDeath = -1;
        int minNumDeath = -1;
        double totalTimeRemain = 0;
        double winRate = 0;
        double faintRate = 0;
        double timeOutRate = 0;

        for (BattleMoveObject moveObj : battleMoveList) {
            String quickMove = moveObj.quickMove;
            String chargeMove = moveObj.chargeMove;

            pokemonDefender.quickMove = quickMove;
            pokemonDefender.chargeMove = chargeMove;

            BattleCalculationMultiSimResult multiSimResult = createMultiSimResultObject(pokemonDefender, pokemonAttackerTeam, settings);
            simulateSingleResultsForSim(multiSimResult, numSimuations, results, settings, pokemonDefender, pokemonAttackerTeam, defaultBattleTimeSec, forcefixTiming);

            multiSimResult.defenderQuickMove = quickMove;
            multiSimResult.defenderChargeMove = chargeMove;
            multiSimResult.defenderHiddenPowerType = pokemonDefender.hiddenPowerType;

            multisimResults.add(multiSimResult);

            totalDPS += multiSimResult.avgDPS;
            totalDefenderDPS += multiSimResult.avgDefenderDPS;

            minDPS = minDPS == 0 ? multiSimResult.lowerDPS : Math.min(multiSimResult.lowerDPS, minDPS);
            maxDPS = Math.max(multiSimResult.upperDPS, maxDPS);

            for (int i = 0; i < Math.min(topPokeCount, multiSimResult.defenderRemainingHP.size()); i++) {
                IntRange curHp = multiSimResult.defenderRemainingHP.get(i);
                maxDefenderHP[i] = Math.max(maxDefenderHP[i], curHp.upper);

                if (minDefenderHP[i] == -1)
                {
                    minDefenderHP[i] = curHp.lower;
                }
                else
                {
                    minDefenderHP[i] = Math.min(minDefenderHP[i], curHp.lower);
                }

                sumDefenderHP[i] += curHp.avg;
            }

            for (int i = 0; i < Math.min(topPokeCount, multiSimResult.attackerRemainingHP.size()); i++) {
                IntRange curHp = multiSimResult.attackerRemainingHP.get(i);
                maxPokemonHP[i] = Math.max(maxPokemonHP[i], curHp.upper);

                if (minPokemonHP[i] == -1)
                {
                    minPokemonHP[i] = curHp.lower;
                }
                else
                {
                    minPokemonHP[i] = Math.min(minPokemonHP[i], curHp.lower);
                }

                sumPokemonHP[i] += curHp.avg;
            }

            maxTimeRemain = Math.max(maxTimeRemain, multiSimResult.timeRemaining.upper);
            minTimeRemain = minTimeRemain == -1 ? multiSimResult.timeRemaining.lower : Math.min(minTimeRemain, multiSimResult.timeRemaining.lower);

            maxNumDeath = Math.max(maxNumDeath, multiSimResult.numberOfDeathes.upper);
            minNumDeath = minNumDeath == -1 ? multiSimResult.numberOfDeathes.lower : Math.min(minNumDeath, multiSimResult.numberOfDeathes.lower);

            if (bestResult == null)
            {
                bestResult = multiSimResult.bestResult;
            }
            else
            {
                // comparedWith returning −1 means the stored best is worse, so the new one
                // replaces it; the worst is replaced when comparedWith returns 1.
                if (bestResult.comparedWith(multiSimResult.bestResult, settings.sortType) == -1)
                {
                    bestResult = multiSimResult.bestResult;
                }
            }

            if (worstResult == null)
            {
                worstResult = multiSimResult.worstResult;
            }
            else
            {
                if (worstResult.comparedWith(multiSimResult.worstResult, settings.sortType) == 1)
                {
                    worstResult = multiSimResult.worstResult;
                }
            }

            midSummaryResult.add(multiSimResult.midResult);
            totalTimeRemain += multiSimResult.timeRemaining.avg;
            winRate += multiSimResult.winRate;
            faintRate += multiSimResult.faintRate;
            timeOutRate += multiSimResult.timeoutRate;

        }

        // Boss moves are restored before the averages are built.
        pokemonDefender.quickMove = orginalQuickMove;
        pokemonDefender.chargeMove = originalChargeMove;
        int totalNum = battleMoveList.size();

        ArrayList<IntRange> intRangeAttackerPokeArray = new ArrayList<>();
        ArrayList<IntRange> intRangeDefenderPokeArray = new ArrayList<>();

        for (int i = 0; i < Math.min(topPokeCount, pokemonAttackerTeam.size()); i++) {

            IntRange curAttackerHPRange = new IntRange(minPokemonHP[i], maxPokemonHP[i], sumPokemonHP[i] / (double)totalNum);
            IntRange curDefenderHPRange = new IntRange(minDefenderHP[i], maxDefenderHP[i], sumDefenderHP[i] / (double)totalNum);

            intRangeAttackerPokeArray.add(curAttackerHPRange);
            intRangeDefenderPokeArray.add(curDefenderHPRange);
        }

        result.attackerRemainingHP = intRangeAttackerPokeArray;
        result.defenderRemainingHP = intRangeDefenderPokeArray;
        result.bestResult = bestResult;
        result.worstResult = worstResult;
        result.avgDPS = totalDPS / totalNum;
        result.upperDPS = maxDPS;
        result.lowerDPS = minDPS;
        result.avgDefenderDPS = totalDefenderDPS / totalNum;

        Collections.sort(midSummaryResult, new Comparator<BattleCalculationSingleResult>() {
            @Override
            public int compare(BattleCalculationSingleResult t1, BattleCalculationSingleResult t2) {
                return t2.overallComparedWith(t1);
            }
        });

        // Median by overall comparison; with 3 movesets it is index 1 of the best-first list.
        int medianInd = midSummaryResult.size() / 2;
        BattleCalculationSingleResult midResult = midSummaryResult.get(medianInd);
        result.midResult = midResult;
        result.timeRemaining = new IntRange((int)minTimeRemain, (int)maxTimeRemain,  totalTimeRemain / (double)totalNum);
        // The deaths range carries no average (0.0).
        result.numberOfDeathes = new IntRange(minNumDeath, maxNumDeath, 0.0);
        result.winRate = winRate / (double)totalNum;
        result.faintRate = faintRate / (double)totalNum;
        result.timeoutRate = timeOutRate  / (double)totalNum;

        Collections.sort(multisimResults, new Comparator<BattleCalculationMultiSimResult>() {
            @Override
            public int compare(BattleCalculationMultiSimResult t1, BattleCalculationMultiSimResult t2) {
                return t2.overallComparedWith(t1);
            }
        });

        result.simResults = multisimResults;
    }

    /**
     * Same as simulateSinglePokemonResultsForSim followed by extrapolation of the aggregate and of
     * every per-moveset result, setting the summary's extrapolated flag when any changes.
     */
    public void simulateSinglePokemonResultsForSimExtrapolate(BattleCalculationSinglePokemonResult result, int numSimuations, BattleCalculationResultSummary results,  BattleSimulationSettings settings, BattlePokemonObject pokemonDefender, ArrayList<BattlePokemonObject> pokemonAttackerTeam, int defaultBattleTimeSec, boolean forcefixTiming)
    {
        simulateSinglePokemonResultsForSim(result, numSimuations, results, settings, pokemonDefender, pokemonAttackerTeam, defaultBattleTimeSec, forcefixTiming);
        if (extrapolateSingleSimResult(result, results))
        {
            results.extrapolated = true;
        }

        for (BattleCalculationMultiSimResult singleResult : result.simResults) {
            if (extrapolateSingleSimResult(singleResult, results))
            {
                results.extrapolated = true;
            }
        }
    }

    /**
     * Repeats simulateSingleBattle numSimuations times (at least 1) against one boss moveset and
     * records ranges: per-slot remaining HP of both sides, DPS, deaths and time remaining as min,
     * max and average, plus win, faint and timeout rates from result codes 1, 2 and 3. Runs are
     * sorted best first by overallComparedWith to pick best, worst and median.
     */
    public void simulateSingleResultsForSim(BattleCalculationMultiSimResult result, int numSimuations, BattleCalculationResultSummary results,  BattleSimulationSettings settings, BattlePokemonObject pokemonDefender, ArrayList<BattlePokemonObject> pokemonAttackerTeam, int defaultBattleTimeSec, boolean forcefixTiming) {

        result.summary = results;
        result.numSimuations = numSimuations;

        int topPokeCount = pokemonAttackerTeam.size();

        int[] sumPokemonHP = new int[topPokeCount];
        int[] minPokemonHP = new int[topPokeCount];
        int[] maxPokemonHP = new int[topPokeCount];

        int[] sumDefenderHP = new int[topPokeCount];
        int[] minDefenderHP = new int[topPokeCount];
        int[] maxDefenderHP = new int[topPokeCount];

        for (int i = 0; i < topPokeCount; i++) {
            minPokemonHP[i] = -1;
            maxPokemonHP[i] = -1;
            sumPokemonHP[i] = 0;

            minDefenderHP[i] = -1;
            maxDefenderHP[i] = -1;
            sumDefenderHP[i] = 0;
        }

        // Clamped after the arrays are sized; it sets the run count and the divisor for every
        // average.
        if (numSimuations <= 0)
        {
            numSimuations = 1;
        }

        double sumDPS = 0;
        double maxDPS = 0;
        double minDPS = 0;
        double sumDefenderDPS = 0;

        double sumTimeRemain = 0;
        int maxTimeRemain = -1;
        int minTimeRemain = -1;

        int maxNumDeath = -1;
        int minNumDeath = -1;
        int winCount = 0;
        int faintCount = 0;
        int timeOutCount = 0;

        ArrayList<BattleCalculationSingleResult> allResults = new ArrayList<>();
        for (int i = 0; i < numSimuations; i++) {

            BattleCalculationSingleResult simResult = simulateSingleBattle(result, pokemonDefender, pokemonAttackerTeam, settings, defaultBattleTimeSec, forcefixTiming);
            simResult.summary = results;

            allResults.add(simResult);

            sumDPS += simResult.DPS();
            sumDefenderDPS += simResult.defenderDPS();

            minDPS = minDPS == 0 ? simResult.DPS() : Math.min(simResult.DPS(), minDPS);
            maxDPS = Math.max(simResult.DPS(), maxDPS);

            for (int j = 0; j < Math.min(topPokeCount, pokemonAttackerTeam.size()); j++) {

                int defenderHP = simResult.hpRemainingOther.get(j);
                int attackerHP = simResult.hpRemaining.get(j);

                maxDefenderHP[j] = Math.max(maxDefenderHP[j], defenderHP);
                maxPokemonHP[j] = Math.max(maxPokemonHP[j], attackerHP);

                if (minDefenderHP[j] == -1)
                {
                    minDefenderHP[j] = defenderHP;
                }
                else
                {
                    minDefenderHP[j] = Math.min(minDefenderHP[j], defenderHP);
                }

                if (minPokemonHP[j] == -1)
                {
                    minPokemonHP[j] = attackerHP;
                }
                else
                {
                    minPokemonHP[j] = Math.min(minPokemonHP[j], attackerHP);
                }

                sumDefenderHP[j] += defenderHP;
                sumPokemonHP[j] += attackerHP;
            }

            maxNumDeath = Math.max(maxNumDeath, simResult.numberOfDeathes);
            minNumDeath = minNumDeath == -1 ? simResult.numberOfDeathes : Math.min(minNumDeath, simResult.numberOfDeathes);

            maxTimeRemain = Math.max(maxTimeRemain, simResult.timeRemaining);
            minTimeRemain = minTimeRemain == -1 ? simResult.timeRemaining : Math.min(minTimeRemain, simResult.timeRemaining);

            sumTimeRemain += simResult.timeRemaining;
            if (simResult.result == 1)
            {
                winCount += 1;
            }
            else if (simResult.result == 2)
            {
                faintCount += 1;
            }
            else if (simResult.result == 3)
            {
                timeOutCount += 1;
            }
        }

        Collections.sort(allResults, new Comparator<BattleCalculationSingleResult>() {
            @Override
            public int compare(BattleCalculationSingleResult t1, BattleCalculationSingleResult t2) {
                return t2.overallComparedWith(t1);
            }
        });

        BattleCalculationSingleResult topResult = allResults.get(0);

        result.bestResult = topResult;
        result.worstResult = allResults.get(allResults.size() - 1);
        // Median run; for 20 runs, index 10 of the sorted list.
        result.midResult = allResults.get(allResults.size() / 2);

        ArrayList<IntRange> intRangeAttackerPokeArray = new ArrayList<>();
        ArrayList<IntRange> intRangeDefenderPokeArray = new ArrayList<>();

        for (int i = 0; i < Math.min(topPokeCount, pokemonAttackerTeam.size()); i++) {

            IntRange curAttackerHPRange = new IntRange(minPokemonHP[i], maxPokemonHP[i], sumPokemonHP[i] / (double)numSimuations);
            IntRange curDefenderHPRange = new IntRange(minDefenderHP[i], maxDefenderHP[i], sumDefenderHP[i] / (double)numSimuations);

            intRangeAttackerPokeArray.add(curAttackerHPRange);
            intRangeDefenderPokeArray.add(curDefenderHPRange);
        }

        result.numberOfDeathes = new IntRange(minNumDeath, maxNumDeath, 0);

        result.attackerRemainingHP = intRangeAttackerPokeArray;
        result.defenderRemainingHP = intRangeDefenderPokeArray;

        result.timeRemaining = new IntRange(minTimeRemain, maxTimeRemain,sumTimeRemain / (double)numSimuations);

        result.avgDPS = sumDPS / numSimuations;
        result.upperDPS = maxDPS;
        result.lowerDPS = minDPS;
        result.avgDefenderDPS = sumDefenderDPS / numSimuations;
        result.winRate = winCount / (double)numSimuations;
        result.faintRate = faintCount / (double)numSimuations;
        result.timeoutRate = timeOutCount / (double)numSimuations;
        result.numSimuations = numSimuations;
    }

    /**
     * Finds the first level index from 0 to 100 whose 15/15/15 CP reaches cp, then tries all 4096
     * IV triples there in attack, defense, stamina order and returns the first exact match. A
     * level with no match moves the search to the next level; null comes back once a level's 0/0/0
     * CP exceeds cp or no level matches.
     */
    public IVComb singleIVFromCP(int cp, int pokemonNum, String pokemonForm)
    {
        PokemonObject pokObj = DATA_M.getM().pokemonByNumber(pokemonNum, pokemonForm);

        for (int i = 0; i <= 100; i++)
        {
            int highestPossibleCp = DATA_M.getM().cpFromAttackIV(15, 15, 15, DATA_M.getM().cpmForInd(i), pokObj, null);
            if (highestPossibleCp >= cp)
            {
                int lowestPossibleCp = DATA_M.getM().cpFromAttackIV(0, 0, 0, DATA_M.getM().cpmForInd(i), pokObj, null);
                if (lowestPossibleCp > cp)
                {
                    // cp can't be reached at this or any higher level
                    return null;
                }

                for (int atkIv = 0; atkIv <= 15; atkIv++)
                {
                    for (int defIv = 0; defIv <= 15; defIv++)
                    {
                        for (int staIv = 0; staIv <= 15; staIv++ )
                        {
                            int curPossibleCp = DATA_M.getM().cpFromAttackIV(atkIv, defIv, staIv, DATA_M.getM().cpmForInd(i), pokObj, null);
                            if (curPossibleCp == cp)
                            {
                                String levelStr = DATA_M.getM().indexToLevel(i);
                                IVComb comb = new IVComb();
                                comb.attackIV = atkIv;
                                comb.defenseIV = defIv;
                                comb.staminaIV = staIv;
                                comb.pokemonLevel = levelStr;
                                return comb;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Main-thread callback with the team simulation (or null), the ranking summary, the search
     * string and the save data; all four are null when the all-species ranking found nothing.
     */
    public interface SimHandler {
        void finished(BattleCalculationResultSummary solo, BattleCalculationResultSummary filteredResult, String generalPokemonSearchString, SimulationSaveData saveData);
    }

    /**
     * Background entry for the counter screen. For the user's own attackers it ranks the library
     * by simulation or by model, builds a team from the top results, repeats it to MAX_SIM_TEAMS ×
     * 6 slots and simulates it 20 times per boss moveset; for all species it only ranks. Results,
     * a search string for library runs and, when a team was simulated, save data stored through
     * DATA_M are posted to the main thread.
     */
    public void startSimulationForDefender(final BattlePokemonObject pokemonDefender, final BattleSimParams simSettingParam, final boolean onlyMyPoke, final boolean rankByBattleSim, final SimHandler handler) {

        // settings is a new object filled by copyFromSettings, so the simType and numPerTeam
        // changes below land on it rather than on simSettingParam.battleSettings.
        final BattleSimulationSettings settings = new BattleSimulationSettings();
        settings.copyFromSettings(simSettingParam.battleSettings);
        final boolean isGym = simSettingParam.gym;
        final boolean isBattlePro = simSettingParam.battlePro;

        // Gym defenders are prepared here, before the background work starts.
        if (simSettingParam.gym)
        {
            pokemonDefender.prepareBattle(true);
        }

        AsyncTask t = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {

                BattleCalculationResultSummary filteredResult;
                BattleCalculationResultSummary battleResult = null;

                if (onlyMyPoke) {
                    settings.simType = 2;
                    if (rankByBattleSim)
                    {
                        filteredResult = findTopCountersInLibraryForDefender(pokemonDefender, settings, 12);
                    }
                    else
                    {
                        filteredResult = findTopCountersInLibraryForDefenderFast(pokemonDefender, settings);
                    }

                    // A team needs at least six ranked results; with fewer no battle is simulated
                    // and battleResult stays null.
                    int numResults = filteredResult.numResults();
                    if (numResults >= 6)
                    {
                        // Team size falls back: under 12 results gives 6 per team, and 18 per team
                        // with 12–17 results gives 12.
                        if (numResults < 12)
                        {
                            settings.numPerTeam = 6;
                        }

                        if (settings.numPerTeam == 18 && numResults < 18 && numResults >= 12)
                        {
                            settings.numPerTeam = 12;
                        }

                        ArrayList<BattlePokemonObject> teamArray = new ArrayList<>();
                        int numPerTeam = settings.numPerTeam;
                        // Non-pro runs use one team of six at most. Example: pro with 18 per team
                        // gives 3 teams and 18 members; non-pro gives 1 team.
                        int numTeams = (!isBattlePro ? Math.min(6, numPerTeam) : numPerTeam) / 6;
                        int teamSize = numTeams * 6;
                        ArrayList<MathModelSimResult> mathModelArray = filteredResult.getMathModelArray();

                        // Single-team raids of tier 5 and up use findOptimalTeam's bulk-aware
                        // picks instead of the top six.
                        if (numTeams == 1 && pokemonDefender.raidLevel >= 5 && mathModelArray.size() >= 6)
                        {
                            ArrayList<MathModelSimResult> optimalTeam = findOptimalTeam(mathModelArray, pokemonDefender.raidLevel, pokemonDefender.isMegaPokemon());
                            for (int i = 0; i < optimalTeam.size(); i++)
                            {
                                teamArray.add(optimalTeam.get(i).battlePokemon);
                            }

                            if (!isBattlePro)
                            {
                                // only show the pokemon of the optimal team
                                if (filteredResult.mathModelSimResults != null)
                                {
                                    // Matching is by object identity, so only the exact entries
                                    // placed in the team remain.
                                    ArrayList<MathModelSimResult> keptResults = new ArrayList<>();
                                    for (MathModelSimResult modelResult : filteredResult.mathModelSimResults)
                                    {
                                        for (MathModelSimResult teamResult : optimalTeam)
                                        {
                                            if (modelResult.battlePokemon == teamResult.battlePokemon)
                                            {
                                                keptResults.add(modelResult);
                                                break;
                                            }
                                        }
                                    }
                                    filteredResult.mathModelSimResults = keptResults;
                                }
                                else
                                {
                                    ArrayList<BattleCalculationSinglePokemonResult> keptResults = new ArrayList<>();
                                    for (BattleCalculationSinglePokemonResult simResult : filteredResult.simulationResults)
                                    {
                                        BattlePokemonObject firstAttacker = simResult.attackerTeam.size() > 0 ? simResult.attackerTeam.get(0) : null;
                                        for (MathModelSimResult teamResult : optimalTeam)
                                        {
                                            if (firstAttacker == teamResult.battlePokemon)
                                            {
                                                keptResults.add(simResult);
                                                break;
                                            }
                                        }
                                    }
                                    filteredResult.simulationResults = keptResults;
                                }
                            }
                        }
                        else
                        {
                            for (int i = 0; i < Math.min(teamSize, mathModelArray.size()); i++)
                            {
                                teamArray.add(mathModelArray.get(i).battlePokemon);
                            }
                        }

                        if (!isGym)
                        {
                            ArrayList<BattlePokemonObject> fullArray = new ArrayList<>();
                            if (numTeams > 0 && teamArray.size() >= 6)
                            {
                                // The team is repeated to fill MAX_SIM_TEAMS × 6 slots: one team
                                // of six appears 6 times, two teams 3 times and three teams twice,
                                // 36 slots each.
                                int repeatCount = MAX_SIM_TEAMS / numTeams - 1;
                                fullArray.addAll(teamArray);
                                for (int c = 0; c < repeatCount; c++)
                                {
                                    fullArray.addAll(teamArray);
                                }
                            }

                            Log.v("pgTest", "team sim start");
                            if (fullArray.size() != 0) {
                                // simType 1 marks a team run, which lets simulateSingleBattle use
                                // the backup regroup time between sub-teams.
                                settings.simType = 1;
                                battleResult = simulateSingleBattleForDefender(pokemonDefender, fullArray, settings, 20);
                            }
                            Log.v("pgTest", "team sim finished");
                            if (battleResult != null)
                            {
                                // Kept so the save step stores only one copy of the roster.
                                battleResult.originalNumTeams = numTeams;
                            }
                        }
                    }
                } else {
                    // All-species branch: ranking only, no team battle and no search string.
                    settings.simType = 0;
                    filteredResult = findTopCountersAmongAllPokemonForDefender(pokemonDefender, simSettingParam.attackerAtkIV, simSettingParam.attackerDefIV, simSettingParam.attackerStaIV,
                            DATA_M.getM().indexToLevel(simSettingParam.attackerPokemonLvlIndex), settings, simSettingParam.battleFilterObj, 10);

                    if (filteredResult == null)
                    {
                        final Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (handler != null)
                                {
                                    handler.finished(null, null, null, null);
                                }
                            }
                        });

                        return null;
                    }
                }

                // Remote raids list 14 counter species in the search string, others 30.
                int maxAmountSearchResult = 30;
                if (simSettingParam.remoteRaid)
                {
                    maxAmountSearchResult = 14;
                }

                String pasteStringFinal = null;
                if (onlyMyPoke)
                {
                    pasteStringFinal = generateGeneralTopCountersSearchStringSync(pokemonDefender, maxAmountSearchResult, settings.weather);
                }

                final BattleCalculationResultSummary battleResultFinal = battleResult;
                final BattleCalculationResultSummary filteredResultFinal = filteredResult;
                final String pasteStringThread = pasteStringFinal;

                final Handler mainHandler = new Handler(Looper.getMainLooper());

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SimulationSaveData saveData = null;
                        // Save data is built only for library runs that produced a simulation.
                        if (battleResultFinal != null && onlyMyPoke && battleResultFinal.simulationResults != null && battleResultFinal.simulationResults.size() != 0)
                        {
                            saveData = new SimulationSaveData();
                            ArrayList<BattlePokemonObject> array = new ArrayList<>();
                            // store only the original teams
                            int count = 0;
                            for (BattlePokemonObject aBattle :  battleResultFinal.simulationResults.get(0).attackerTeam)
                            {
                                // Stops after originalNumTeams × 6 slots, e.g. 6 for one team, so
                                // the repeats are not saved.
                                if (count >= battleResultFinal.originalNumTeams * 6)
                                {
                                    break;
                                }

                                if (aBattle.linkedScan != null)
                                {
                                    aBattle.effectiveImageId = aBattle.linkedScan.effectiveLocalImageId();
                                    aBattle.doesNotHaveMegaImage = aBattle.linkedScan.doesNotHaveMegaImage();
                                }
                                array.add(aBattle);
                                count++;
                            }

                            saveData.simulatedResult = array;
                            saveData.generalSearchString = pasteStringThread;
                            saveData.raidId = pokemonDefender.raidId();
                            saveData.defenderName = pokemonDefender.pokemonName();
                            saveData.defenderForm = DATA_M.getM().getFormShort(pokemonDefender.form);
                            saveData.defenderIsMega = DATA_M.getM().isMegaForm(pokemonDefender.form);
                            saveData.lastSaveDate = new Date();

                            BattleCalculationSinglePokemonResult bestResult = battleResultFinal.simulationResults.get(0);
                            // A full win rate counts as 100% damage; otherwise damage comes from
                            // the last slot's average remaining boss HP. Example: 15000 HP with
                            // 3000 left gives 80%.
                            if (bestResult.winRate >= 1)
                            {
                                saveData.damageDealt = (double)100;
                            }
                            else
                            {
                                int sIndex = bestResult.defenderRemainingHP.size() - 1;
                                if (sIndex >= 0)
                                {
                                    double hpTotal = bestResult.defender.hp;
                                    double hpCur = bestResult.defenderRemainingHP.get(sIndex).avg;
                                    saveData.damageDealt = (hpTotal - hpCur) / hpTotal * 100;
                                }
                            }

                            saveData.deathesLower = bestResult.numberOfDeathes.lower;
                            saveData.deathesUpper = bestResult.numberOfDeathes.upper;

                            DATA_M.getM().battleSaveData = saveData;
                            DATA_M.getM().saveBattleSimResult();
                        }

                        if (handler != null)
                        {
                            handler.finished(battleResultFinal, filteredResultFinal, pasteStringThread, saveData);
                        }
                    }
                });

                return null;
            }
        };

        t.execute();
    }

    /**
     * Fast raid estimate without forcing a reload.
     */
    public void startSimulationForDefenderFast(ServerRaid raid, SimFastHandler handler)
    {
        startSimulationForDefenderFast(raid, handler, false);
    }

    /**
     * While a run for the id is in progress and no reload is forced, the call returns without
     * calling the handler; a cached estimate is handed back synchronously, even when reload is
     * forced. Otherwise the id is marked, the library is ranked with
     * findTopCountersInLibraryForDefenderFast2 in the background, and the first six results become
     * the team, projected by calcTeamResultFast. Caching and clearing the mark happen on the main
     * thread before the handler runs.
     */
    public void startSimulationForDefenderFast(final ServerRaid raid, final SimFastHandler handler, final boolean forceReload)
    {
        final String raidId = raid.getRaidId();

        if (forceReload == false)
        {
            if (raidResultsCalcSet.contains(raidId))
            {
                return;
            }
        }

        RaidEstimateResultObj obj = raidResultsCache.get(raidId);
        if (obj != null)
        {
            if (handler != null)
            {
                handler.finished(obj);
            }
            return;
        }

        raidResultsCalcSet.add(raidId);

        PokemonObject pokFinal = DATA_M.getM().pokemonByNumber(raid.pokeNum, raid.form);
        // Unknown species: the mark is removed at once so a later call can retry, and the handler
        // gets null.
        if (pokFinal == null)
        {
            raidResultsCalcSet.remove(raidId);
            if (handler != null)
            {
                handler.finished(null);
            }
            return;
        }

        final BattlePokemonObject battlePokemonObject = new BattlePokemonObject();
        battlePokemonObject.initWithRaidBossNum(raid.pokeNum, raid.form, raid.teir);
        BattleSimParams params = new BattleSimParams();
        final BattleSimulationSettings settings = new BattleSimulationSettings();
        settings.strategy = GFun.BattleStratgy.BattleStratgy_NoDodge;
        params.battleSettings = settings;
        params.battlePro = false;
        params.myPoke = true;
        params.gym = false;
        settings.numPerTeam = 6;

        settings.sortType = GFun.BattleSort.BattleSort_DPS;
        settings.groupSize = 6;
        settings.useDefaultRelobbyTime = true;
        params.remoteRaid = true;
        settings.excludeMega = true;

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final RaidEstimateResultObj ret = new RaidEstimateResultObj();
                settings.simType = 2;

                BattleCalculationResultSummary result = findTopCountersInLibraryForDefenderFast2(battlePokemonObject, settings);
                int numResult = result.numResults();

                // damageDealt −1 and 0 deaths mark that fewer than six usable results existed.
                double damageDealt = -1;
                int numDeathes = 0;
                ArrayList<BattlePokemonObject> finalTeamArray = new ArrayList<>();
                ret.leastDPS = 0;
                if (numResult >= 6)
                {
                    ArrayList<MathModelSimResult> mathModelResult = result.getMathModelArray();

                    HashMap resultObjects = calcTeamResultFast(mathModelResult, battlePokemonObject);
                    int arrayCount = Math.min(6, mathModelResult.size());
                    for (int i = 0; i < arrayCount; i++)
                    {
                        MathModelSimResult topCounter = mathModelResult.get(i);
                        BattlePokemonObject topBattlePokemon = topCounter.battlePokemon;
                        finalTeamArray.add(topBattlePokemon);
                        // leastDPS is the sixth member's dpsEff in ranking order.
                        if (i == 5)
                        {
                            ret.leastDPS = topCounter.dpsEff;
                        }
                    }

                    if (resultObjects != null)
                    {
                        // Keys and types have to match calcTeamResultFast's map: Double for
                        // damageDealt and Integer for deathes.
                        damageDealt = (Double)resultObjects.get("damageDealt");
                        numDeathes = (Integer)resultObjects.get("deathes");
                    }
                }

                ret.teamArray = finalTeamArray;

                final double damageDealtFinal = damageDealt;
                final int numDeathesFinal = numDeathes;

                final Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Caching and clearing the in-progress mark happen on the main
                                // thread.
                                ret.damageDealt = damageDealtFinal;
                                ret.deathes = numDeathesFinal;
                                raidResultsCache.put(raidId, ret);
                                raidResultsCalcSet.remove(raidId);

                                if (handler != null)
                                {
                                    GFun.logTimeStamp("start calc 6");

                                    handler.finished(ret);
                                }
                            }
                });
            }
        });
    }

    /**
     * Seconds each attacker must survive for the team to die numDeathes times within the tier's
     * battle: (tier seconds − 2.5 − full regroups × regroup seconds) / numDeathes, with full
     * regroups numDeathes / 6 truncated. Example with 300 s and a 10 s regroup: 18 deaths give
     * (297.5 − 30) / 18 ≈ 14.9 s. A zero count divides by zero in double arithmetic, giving
     * infinity for a positive numerator.
     */
    public double surviveTimeForDeathes(double numDeathes, int raidLevel, boolean isMega)
    {
        return (allowedBattleTimeForTier(raidLevel, isMega) / 1000.0 - 2.5 - (int)(numDeathes / 6.0) * DATA_M.getM().getRegroupTimeMiliSec() / 1000.0) / numDeathes;
    }

    /**
     * Receives the estimate, or null for an unknown species.
     */
    public interface SimFastHandler
    {
        void finished(RaidEstimateResultObj obj);
    }

    /**
     * Boss attack cycles filled in the constructor and read only by calcBossDPS.
     */
    private int[][] bar3Pattern;
    private int[][] bar2Pattern;
    private int[][] bar1Pattern;

}
