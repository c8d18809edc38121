package com.zalrarix.pokegenie.BattleSimulator;

import static com.zalrarix.pokegenie.BattleSimulator.BattleSimDriver.storeScan;
import static com.zalrarix.pokegenie.BattleSimulator.BattleSimDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimulationSettings;
import com.zalrarix.pokegenie.BattleSimulator.Data.SimDamageInfo;
import com.zalrarix.pokegenie.BattleSimulator.MathModel.CDPSInput;
import com.zalrarix.pokegenie.BattleSimulator.MathModel.MathModelSimResult;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.raidCord.RaidEstimateResultObj;
import com.zalrarix.pokegenie.raidCord.ServerRaid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules the battle simulator's rankings rest on: the math model's effective DPS,
 * faints, damage and time left; the engine's ranking by it; dodging; and the raid estimate the
 * raid screens ask the engine for.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleEngineRulesTest {

    private static BattlePokemonObject withMaxHp(int hp) {
        BattlePokemonObject p = new BattlePokemonObject();
        p.baseHp = hp;
        return p;
    }

    /**
     * A counter that faints: each 15 s life (150 HP at 10 boss DPS) costs 1 s of switching and a
     * sixth of the 15 s regroup, so its 20 DPS counts as 20 * 15 / 18.5; in the 297.5 s of a 300 s
     * raid it faints 16 times and does not win.
     */
    @Test
    public void faintsLowerTheEffectiveDpsOfALosingCounter() {
        MathModelSimResult r = new MathModelSimResult();
        r.initWithBattlePokemon(withMaxHp(150), 20, 10, 300, 15000, 15000);

        assertEquals(20 * 15 / 18.5, r.dpsEff, 1e-9);
        assertEquals(10 * 15 / 18.5, r.dpsBossEff, 1e-9);
        assertEquals(r.dpsEff * 297.5 / 15000, r.damageDealt, 1e-9);
        assertEquals(16, r.numDeathes);
        assertEquals(16.0, r.numDeathsAvg(), 0);
        assertEquals(0, r.timeLeft);
    }

    /**
     * A counter that wins: damage dealt is the whole boss, time left is what remains of the
     * battle after the kill, and faints count only until the kill; one the boss cannot hurt
     * never faints and keeps its raw DPS; a moveset without a rate (0/0) scores nothing.
     */
    @Test
    public void aWinningCounterKeepsTheTimeLeft() {
        MathModelSimResult r = new MathModelSimResult();
        // 10 s lives + 1 s switches: 50 * 10 / 11 DPS kills 6000 HP in 132 s of the 177.5 s
        r.initWithBattlePokemon(withMaxHp(200), 50, 20, 180, 6000, 0);
        assertEquals(50 * 10 / 11.0, r.dpsEff, 1e-9);
        assertEquals(1.0, r.damageDealt, 0);
        assertEquals(45, r.timeLeft);
        assertEquals(12, r.numDeathes);

        MathModelSimResult solo = new MathModelSimResult();
        solo.initWithBattlePokemon(withMaxHp(200), 100, 0, 180, 6000, 15000);
        assertEquals(100, solo.dpsEff, 0);
        assertEquals(117, solo.timeLeft);
        assertEquals(0, solo.numDeathes);
        assertTrue(solo.dpsCompare(r) > 0);
        assertTrue(r.dpsCompare(solo) < 0);

        MathModelSimResult none = new MathModelSimResult();
        none.initWithBattlePokemon(withMaxHp(200), Double.NaN, 20, 180, 6000, 15000);
        assertEquals(0, none.dpsEff, 0);
        assertEquals(0, none.damageDealt, 0);
        assertFalse(Double.isNaN(none.dpsBossEff));
    }

    /** The HP a counter has left before the boss's last hit averages over all the boss's charge patterns. */
    @Test
    public void bossHpLeftAveragesAllChargePatterns() {
        CDPSInput in = new CDPSInput();
        in.hp = 100;
        in.oppCharge = "Dynamic Punch";
        in.damageInfo = new SimDamageInfo();
        in.damageInfo.incomingFastDmg = 10;
        in.damageInfo.incomingChargeDmg = 50;
        // 100 HP, 10 per quick and 50 per charge: the three patterns leave 30, 10 and 40 HP after
        // 13.4, 17.4 and 11.4 s
        double[] boss = DATA_M.getM().battleM.calcBossDPS(in);
        assertEquals(100 / ((13.4 + 17.4 + 11.4) / 3), boss[0], 1e-9);
        assertEquals(26, boss[1], 0);
    }

    private static BattlePokemonObject attacker(int num, String quick, String charge) {
        BattlePokemonObject p = new BattlePokemonObject();
        p.initWithPokemon(num, null, "40.0", 15, 15, 15);
        p.setQuickMoveChargeMove(quick, charge, null);
        return p;
    }

    private static BattlePokemonObject megaVenusaur() {
        BattlePokemonObject boss = new BattlePokemonObject();
        boss.initWithRaidBossNum(3, "Mega", 5);
        return boss;
    }

    private static BattleSimulationSettings settings() {
        BattleSimulationSettings s = new BattleSimulationSettings();
        s.weather = "Weather_Extreme";
        return s;
    }

    /**
     * The damage behind every DPS: the game's formula, floor(power / 2 * attack / defense * STAB *
     * effectiveness * weather) + 1, from a level 40 attacker's stats and the tier 5 boss's stats
     * (base + 15 IV, times the level's or the raid tier's CP multiplier), both ways.
     */
    @Test
    public void damageFollowsTheGameFormulaFromTheBattlersStats() {
        BattleSimulatorManager engine = DATA_M.getM().battleM;
        BattlePokemonObject boss = megaVenusaur();
        boss.setQuickMoveChargeMove("Vine Whip", "Solar Beam", null);
        BattlePokemonObject moltres = attacker(146, "Fire Spin", "Overheat");
        PokemonObject m = DATA_M.getM().pokemonByNumber(146, null);
        PokemonObject v = DATA_M.getM().pokemonByNumber(3, "Mega");
        double cpm40 = DATA_M.getM().cpmForInd(GFun.levelToIndex("40.0"));
        double bossCpm = engine.cpmForRaidBossLevel(5, true, GFun.uniquePokeIdNorm(3, "Mega"));
        double moltresAtk = (m.baseAttack() + 15) * cpm40;
        double moltresDef = (m.baseDefense() + 15) * cpm40;
        double bossAtk = (v.baseAttack() + 15) * bossCpm;
        double bossDef = (v.baseDefense() + 15) * bossCpm;
        int fireSpin = DATA_M.getM().quickMoveObjectDict.get("Fire Spin").damage;
        int vineWhip = DATA_M.getM().quickMoveObjectDict.get("Vine Whip").damage;

        // fire on grass/poison: 1.6; grass on fire/flying: 0.625 * 0.625; both with STAB
        SimDamageInfo extreme = engine.createDamageInfoFromDefender(boss, moltres, "Weather_Extreme", 0, false);
        assertEquals((int) (fireSpin * 0.5 * moltresAtk / bossDef * 1.2 * 1.6) + 1, extreme.fastDmg);
        assertEquals((int) (vineWhip * 0.5 * bossAtk / moltresDef * 1.2 * 0.390625) + 1, extreme.incomingFastDmg);
        SimDamageInfo sunny = engine.createDamageInfoFromDefender(boss, moltres, "Weather_Sunny", 0, false);
        assertEquals((int) (fireSpin * 0.5 * moltresAtk / bossDef * 1.2 * 1.6 * 1.2) + 1, sunny.fastDmg);
        assertEquals(DATA_M.getM().battleM.hpForRaidBoss(3, "Mega", 5), boss.hp);
    }

    /**
     * The engine ranks counters by the math model's effective DPS, best first, with each score
     * the effective DPS; against Mega Venusaur a fire attacker outranks a grass one and Magikarp
     * comes last; and of a species' movesets it keeps the one with the best effective DPS.
     */
    @Test
    public void theEngineRanksCountersByEffectiveDps() {
        BattleSimulatorManager engine = DATA_M.getM().battleM;
        BattlePokemonObject boss = megaVenusaur();
        BattlePokemonObject magikarp = attacker(129, "Splash", "Struggle");
        BattlePokemonObject grass = attacker(3, "Vine Whip", "Solar Beam");
        BattlePokemonObject fire = attacker(146, "Fire Spin", "Overheat");
        BattlePokemonObject psychic = attacker(150, "Confusion", "Psychic");
        ArrayList<BattlePokemonObject> list = new ArrayList<>(Arrays.asList(magikarp, grass, fire, psychic));

        ArrayList<MathModelSimResult> ranked = engine.fineAttackerFilter(list, boss, settings(), 300, 4, false);
        assertEquals(4, ranked.size());
        for (int i = 1; i < ranked.size(); i++) {
            assertTrue(ranked.get(i - 1).dpsEff >= ranked.get(i).dpsEff);
        }
        for (MathModelSimResult r : ranked) {
            assertEquals(r.dpsEff, r.battlePokemon.score, 0);
        }
        assertSame(magikarp, ranked.get(3).battlePokemon);
        assertTrue(list.indexOf(fire) >= 0 && ranked.indexOf(find(ranked, fire)) < ranked.indexOf(find(ranked, grass)));

        BattlePokemonObject weak = attacker(6, "Wing Attack", "Dragon Claw");
        BattlePokemonObject strong = attacker(6, "Fire Spin", "Blast Burn");
        assertSame(strong, engine.findTopMovesetForPoke(new ArrayList<>(Arrays.asList(weak, strong)), boss, settings()));
    }

    private static MathModelSimResult find(ArrayList<MathModelSimResult> results, BattlePokemonObject p) {
        for (MathModelSimResult r : results) {
            if (r.battlePokemon == p) {
                return r;
            }
        }
        return null;
    }

    /**
     * Dodging the boss's charge moves lowers the damage a counter takes, the more so the higher
     * the success rate (index 0 is 100 %, index 5 50 %); new settings do not dodge.
     */
    @Test
    public void dodgingChargeMovesLowersTheBossDamage() {
        BattleSimulatorManager engine = DATA_M.getM().battleM;
        BattlePokemonObject boss = megaVenusaur();
        boss.setQuickMoveChargeMove("Vine Whip", "Solar Beam", null);
        BattlePokemonObject counter = attacker(146, "Fire Spin", "Overheat");

        BattleSimulationSettings none = settings();
        assertEquals(GFun.BattleStratgy.BattleStratgy_NoDodge, none.strategy);
        BattleSimulationSettings half = settings();
        half.strategy = GFun.BattleStratgy.BattleStratgy_DodgeCharge;
        half.dodgeRateChargeIndex = 5;
        BattleSimulationSettings always = settings();
        always.strategy = GFun.BattleStratgy.BattleStratgy_DodgeCharge;
        always.dodgeRateChargeIndex = 0;

        double noDodge = engine.calculateEstimationStrengthForDefenderMathModel(boss, counter, none).dpsBossSingle;
        double halfDodge = engine.calculateEstimationStrengthForDefenderMathModel(boss, counter, half).dpsBossSingle;
        double fullDodge = engine.calculateEstimationStrengthForDefenderMathModel(boss, counter, always).dpsBossSingle;
        assertTrue(noDodge + " " + halfDodge + " " + fullDodge, noDodge > halfDodge && halfDodge > fullDodge && fullDodge > 0);
    }

    /**
     * The raid screens' estimate for a raid: the six best of my Pokemon (not the one that
     * cannot hurt the boss), the team's damage share and faints, the sixth's effective DPS; asked
     * again, the cached answer.
     */
    @Test
    public void raidEstimateTeamsUpMySixBest() {
        storeScan(150, "Confusion", "Psychic", "40.0", 15, 14, 13);
        storeScan(65, "Confusion", "Psychic", "35.0", 14, 12, 15);
        storeScan(196, "Confusion", "Psychic", "35.0", 12, 15, 10);
        storeScan(282, "Confusion", "Psychic", "30.0", 10, 10, 10);
        storeScan(146, "Fire Spin", "Overheat", "40.0", 15, 15, 15);
        storeScan(384, "Air Slash", "Aerial Ace", "35.0", 13, 13, 13);
        storeScan(129, "Splash", "Struggle", "10.0", 0, 0, 0);

        ServerRaid raid = new ServerRaid(GFun.getRaidId(68, null, 3));
        final RaidEstimateResultObj[] answer = new RaidEstimateResultObj[1];
        DATA_M.getM().battleM.startSimulationForDefenderFast(raid, obj -> answer[0] = obj);
        waitUntil("the raid estimate", () -> answer[0] != null);

        RaidEstimateResultObj est = answer[0];
        assertEquals(6, est.teamArray.size());
        for (BattlePokemonObject p : est.teamArray) {
            assertTrue(p.pokemonNum != 129);
            assertNotNull(p.linkedScan);
        }
        assertTrue(est.damageDealt > 0 && est.damageDealt <= 1);
        assertTrue(est.deathes >= 0);
        assertTrue(est.leastDPS > 0);

        final RaidEstimateResultObj[] again = new RaidEstimateResultObj[1];
        DATA_M.getM().battleM.startSimulationForDefenderFast(raid, obj -> again[0] = obj);
        assertSame(est, again[0]);
    }
}
