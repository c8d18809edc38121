package com.zalrarix.pokegenie.pokegenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.Set;

/**
 * A scan's CP, HP and stardust give exactly the IV combinations and levels of the game's formulas
 * (brute force over 4096 IVs at the levels the dust allows), through ScanResultObject as the overlay
 * and the screens use it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanIVTest {

    // Bulbasaur, the game's base stats
    static final int A = 118, D = 111, S = 128;
    // level 20 (index 38), IVs 10/12/13; a power-up at levels 19 to 20.5 (indices 36..39) costs 2500
    int CP, HP;

    @Before
    public void seed() {
        CP = GameFormula.cp(A, D, S, 10, 12, 13, 38);
        HP = GameFormula.hp(S, 13, 38);
    }

    @Test
    public void scanGivesTheIVsOfTheFormulas() {
        ScanResultObject scan = GameFormula.scan(1, CP, HP, 2500);
        Set<String> expected = GameFormula.bruteForce(A, D, S, CP, HP, 36, 39);

        assertTrue(expected.contains("10/12/13@20.0"));
        assertTrue("more than one combination fits", expected.size() > 1);
        assertEquals(expected, GameFormula.asSet(scan.filteredPossibleIVs()));
    }

    /** Dust 0 means the cost was not read: every level up to 50 is tried (levelsForStardust(0)). */
    @Test
    public void unknownDustTriesEveryLevel() {
        ScanResultObject scan = GameFormula.scan(1, CP, HP, 0);
        assertEquals(GameFormula.bruteForce(A, D, S, CP, HP, 0, 98), GameFormula.asSet(scan.filteredPossibleIVs()));
    }

    /**
     * The shown cost of a shadow (x1.2), purified (x0.9) or lucky (half) Pokémon is turned back into
     * the base cost, so it finds the same levels; and every cost of the game's table goes there and
     * back unchanged.
     */
    @Test
    public void shadowPurifiedAndLuckyDust() {
        Set<String> expected = GameFormula.bruteForce(A, D, S, CP, HP, 36, 39);

        ScanResultObject shadow = GameFormula.scan(1, CP, HP, 3000);
        shadow.shadowPokemon = 1;
        assertEquals(expected, GameFormula.asSet(shadow.filteredPossibleIVs()));

        ScanResultObject purified = GameFormula.scan(1, CP, HP, 2250);
        purified.shadowPokemon = 2;
        assertEquals(expected, GameFormula.asSet(purified.filteredPossibleIVs()));

        ScanResultObject lucky = GameFormula.scan(1, CP, HP, 1250);
        lucky.isLuckyPokemon = true;
        assertEquals(expected, GameFormula.asSet(lucky.filteredPossibleIVs()));

        int[] gameDust = {200, 400, 600, 800, 1000, 1300, 1600, 1900, 2200, 2500, 3000, 3500, 4000, 4500, 5000,
                6000, 7000, 8000, 9000, 10000, 11000, 12000, 13000, 14000, 15000};
        for (ScanResultObject s : new ScanResultObject[]{shadow, purified, lucky}) {
            for (int d : gameDust) {
                s.dust = s.effectiveDisplayDust(d);
                assertEquals("shown " + s.dust, d, s.effectiveDust());
            }
        }
        assertEquals(1560, shadow.effectiveDisplayDust(1300));
        assertEquals(1170, purified.effectiveDisplayDust(1300));
        assertEquals(650, lucky.effectiveDisplayDust(1300));
    }

    /** A scan from before the stats change of 2018-11-21 uses the old base stats (Rename samples). */
    @Test
    public void scanBeforeTheStatsChangeUsesLegacyStats() {
        ScanResultObject scan = GameFormula.scan(5, 843, 75, 2500);
        scan.timeOfScan = new Date(1542229100000L);
        // Charmeleon's base stats before the change: 158/129/116
        Set<String> expected = GameFormula.bruteForce(158, 129, 116, 843, 75, 36, 39);
        assertFalse(expected.isEmpty());
        assertEquals(expected, GameFormula.asSet(scan.filteredPossibleIVs()));
    }

    /** The appraisal's IVs count as exact only when all three were read (stamina too). */
    @Test
    public void exactIVsNeedAllThreeStats() {
        ScanResultObject scan = GameFormula.scan(1, CP, HP, 2500);
        scan.scannedAtkIV = 10;
        scan.scannedDefIV = 12;
        assertFalse(scan.newIVSystem());
        scan.scannedStaIV = 13;
        assertTrue(scan.newIVSystem());
    }

    /** An appraisal that no combination meets is dropped and the combinations from before it stay. */
    @Test
    public void appraisalThatFitsNothingKeepsTheCombinations() {
        ScanResultObject scan = GameFormula.scan(1, CP, HP, 2500);
        scan.isNew = true;
        scan.setPokemonLevel = 50; // the arc read level 26, which fits none
        Set<String> expected = GameFormula.bruteForce(A, D, S, CP, HP, 36, 39);
        assertEquals(expected, GameFormula.asSet(scan.filteredPossibleIVs()));

        // every combination sums to 26..38, none to the bottom rating's 0..22
        scan.appOverallL = GFun.AppraisalOverall.AppraisalOverall_Bottom;
        assertEquals(expected, GameFormula.asSet(scan.filteredPossibleIVs()));
        assertEquals(GFun.AppraisalOverall.AppraisalOverall_Unknown, scan.appOverallL);
    }
}
