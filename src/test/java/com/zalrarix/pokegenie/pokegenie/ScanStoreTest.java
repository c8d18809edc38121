package com.zalrarix.pokegenie.pokegenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

/**
 * The scan store: stored scans are there again after the app restarts, and the history sorts them
 * by level.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanStoreTest {

    /**
     * A Bulbasaur scanned at level 20 and again after a power-up (the second scan merged into the
     * first, as the store does; nothing merges with no scan), a second scan deleted; after a
     * restart (a new DATA_M reading the same files, as PoGoApplication starts it) the merged scan,
     * its history and its IVs are back, the deleted one is not.
     */
    @Test
    public void storedScansComeBackAfterRestart() throws Exception {
        DATA_M m = DATA_M.getM();
        int cp1 = GameFormula.cp(118, 111, 128, 10, 12, 13, 38), hp1 = GameFormula.hp(128, 13, 38);
        int cp2 = GameFormula.cp(118, 111, 128, 10, 12, 13, 39), hp2 = GameFormula.hp(128, 13, 39);
        ScanResultObject stored = GameFormula.scan(1, cp1, hp1, 2500);
        ScanResultObject poweredUp = GameFormula.scan(1, cp2, hp2, 2500);
        assertFalse(stored.mergeScanWithScan(null));
        assertTrue(stored.mergeScanWithScan(poweredUp));
        m.saveScanResultToFile(stored);
        ScanResultObject deleted = GameFormula.scan(4, 500, 60, 2500);
        m.saveScanResultToFile(deleted);
        m.deleteScanResult(deleted.id);

        // the IVs of both scans: those of the second whose IVs also fit the first
        Set<String> first = new TreeSet<>();
        for (String iv : GameFormula.bruteForce(118, 111, 128, cp1, hp1, 36, 39)) {
            first.add(iv.substring(0, iv.indexOf('@')));
        }
        Set<String> expected = new TreeSet<>();
        for (String iv : GameFormula.bruteForce(118, 111, 128, cp2, hp2, 36, 39)) {
            if (first.contains(iv.substring(0, iv.indexOf('@')))) {
                expected.add(iv);
            }
        }
        assertEquals(expected, GameFormula.asSet(stored.filteredPossibleIVs()));

        restartDataManager();

        DATA_M restarted = DATA_M.getM();
        assertNotSame(m, restarted);
        assertEquals(1, restarted.numOfScans());
        assertNull(restarted.scanResultsDict.get(deleted.id));
        ScanResultObject back = restarted.scanResultsDict.get(stored.id);
        assertNotNull(back);
        assertEquals(cp2, back.getCP());
        assertEquals(hp2, back.getHP());
        assertEquals(1, back.getPokemonNumber());
        assertEquals(poweredUp.timeOfScan, back.timeOfScan);
        assertEquals(1, back.prevScanResults.size());
        assertEquals(cp1, back.prevScanResults.get(0).cp);
        assertEquals(expected, GameFormula.asSet(back.filteredPossibleIVs()));
    }

    /**
     * A scan later marked as the best buddy (the scan details switch) keeps its CP, HP, IVs and
     * levels after a restart: the scan holds the Pokémon's own level and the screens add the boost
     * (boostCP, buddyBoostLevel).
     */
    @Test
    public void bestBuddyKeepsItsIVsAfterRestart() throws Exception {
        int cp = GameFormula.cp(118, 111, 128, 10, 12, 13, 38), hp = GameFormula.hp(128, 13, 38);
        ScanResultObject scan = GameFormula.scan(1, cp, hp, 2500);
        Set<String> ivs = GameFormula.asSet(scan.filteredPossibleIVs());
        scan.buddyBoost = true;
        DATA_M.getM().saveScanResultToFile(scan);
        DATA_M.getM().setBuddyBoostId(scan.id);

        restartDataManager();

        ScanResultObject back = DATA_M.getM().scanResultsDict.get(scan.id);
        assertTrue(back.buddyBoost);
        assertEquals(ivs, GameFormula.asSet(back.filteredPossibleIVs()));
    }

    /** The history's level sort (HistoryFragment, Sort_PokemonLevel): highest level first, as numbers. */
    @Test
    public void historySortsByLevel() {
        ArrayList<ScanResultObject> history = new ArrayList<>();
        for (String level : new String[]{"9.5", "25.0", "10.0"}) {
            ScanResultObject scan = GameFormula.scan(1, 500, 60, 0);
            scan.scannedIvComb = new IVComb(10, 10, 10, level);
            history.add(scan);
        }
        Collections.sort(history, new Comparator<ScanResultObject>() {
            @Override
            public int compare(ScanResultObject o1, ScanResultObject o2) {
                return o2.levelCompare(o1);
            }
        });
        assertEquals("25.0", history.get(0).scannedIvComb.pokemonLevel);
        assertEquals("10.0", history.get(1).scannedIvComb.pokemonLevel);
        assertEquals("9.5", history.get(2).scannedIvComb.pokemonLevel);
    }

    /** The history's date sort (HistoryFragment, Sort_Date): two scans without a date rank as equal. */
    @Test
    public void historyDateSortRanksScansWithoutDateAsEqual() {
        ScanResultObject a = GameFormula.scan(1, 500, 60, 0);
        ScanResultObject b = GameFormula.scan(4, 500, 60, 0);
        a.timeOfScan = null;
        b.timeOfScan = null;
        assertEquals(0, a.timeCompare(b));
        assertEquals(0, b.timeCompare(a));
    }

    /** What a restart does to DATA_M: the singleton is made anew and set up on the app context. */
    private static void restartDataManager() throws Exception {
        Field instance = DATA_M.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        DATA_M.getM().setup(RuntimeEnvironment.getApplication());
    }
}
