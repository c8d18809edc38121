/*
 * Checks that search strings parsed by FilterSearchManager pick the expected stored scans, Pokedex
 * entries and moves. Before each test, storeScans empties DATA_M's scan dictionary and history
 * filter, then builds one 15/15/15 scan per BASE row. It stores and saves each scan and fills the
 * parallel scans and labels lists. matches then parses a query once and returns the labels of the
 * scans it accepts, in list order. Tests change those scans (moves, favourites) or replace both
 * lists before calling matches, and the history test checks the same scans through the on-screen
 * list.
 */
package com.zalrarix.pokegenie.Filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.zalrarix.pokegenie.HistoryActivity;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.BaseMoveObject;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.zalrarix.pokegenie.PvPIV.PvPCalcResult;
import com.zalrarix.pokegenie.PvPIV.PvPIvCalculator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Search strings (FilterSearchManager's grammar with the app's keyword strings) on stored scans,
 * in the history and on the Pokedex and move list. Scans at level 20 with dust 2500, 15/15/15
 * unless said: Bulbasaur CP 637 HP 85, Ivysaur, Charmander CP 560 HP 79, Squirtle CP 540 HP 84,
 * Pikachu CP 536 HP 75, Mewtwo.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchStringTest {

    /** Pokedex number and the game's base attack, defence, stamina. */
    static final int[][] BASE = {{1, 118, 111, 128}, {2, 151, 143, 155}, {4, 116, 93, 118}, {7, 94, 121, 127},
            {25, 112, 96, 111}, {150, 300, 182, 214}};

    /**
     * Parallel to labels: labels.get(i) names scans.get(i), and matches depends on that, so a test
     * that replaces one list must clear and refill both in step.
     */
    ArrayList<ScanResultObject> scans = new ArrayList<>();
    ArrayList<String> labels = new ArrayList<>();

    static ScanResultObject scan(int[] base, int a, int d, int s) {
        return scan(base, a, d, s, false);
    }

    /** exact: the IVs read from the game's appraisal, as the scan stores them. */
    static ScanResultObject scan(int[] base, int a, int d, int s, boolean exact) {
        // The multiplier for level index 38 is used squared in the CP formula and once in the HP
        // formula below.
        double m = DATA_M.getM().cpmForInd(38);
        ScanResultObject scan = new ScanResultObject();
        scan.id = UUID.randomUUID().toString();
        scan.timeOfScan = new Date();
        // CP is floor((base attack + a) * sqrt(base defence + d) * sqrt(base stamina + s) * m * m
        // / 10), raised to at least 10. For Bulbasaur at 15/15/15 the factors are 133, sqrt(126)
        // and sqrt(143), giving the 637 in the class comment.
        scan.setCP(Math.max(10, (int) Math.floor((base[1] + a) * Math.sqrt(base[2] + d) * Math.sqrt(base[3] + s) * m * m / 10)));
        // HP is floor((base stamina + s) * m), also at least 10; Bulbasaur's 128 + 15 = 143 times
        // the multiplier floors to 85.
        scan.setHP(Math.max(10, (int) Math.floor((base[3] + s) * m)));
        scan.setPokemonNumber(base[0]);
        scan.dust = 2500;
        // Only exact scans get an IV combination, at level "20.0"; the others carry just CP, HP,
        // number and dust.
        if (exact) scan.scannedIvComb = new com.zalrarix.pokegenie.pokegenie.IVComb(a, d, s, "20.0");
        // Called after every field above is set, so it sees them all, including any appraisal IVs.
        scan.updateIVStats();
        return scan;
    }

    @Before
    public void storeScans() {
        // DATA_M is one shared instance, so both are emptied before this test's six scans are
        // stored.
        DATA_M.getM().scanResultsDict.clear();
        DATA_M.getM().historyFilterObject.clear();
        for (int[] b : BASE) {
            ScanResultObject s = scan(b, 15, 15, 15);
            DATA_M.getM().scanResultsDict.put(s.id, s);
            // Each scan is both put into the in-memory dictionary and saved to file.
            DATA_M.getM().saveScanResultToFile(s);
            scans.add(s);
            // The label is the Pokedex number as text, so matches reports e.g. "[1, 4]".
            labels.add(String.valueOf(b[0]));
        }
    }

    /**
     * Parses once, then calls matchFilter per scan and collects labels in scans order;
     * List.toString gives "[]" when nothing matches.
     */
    String matches(String query) {
        FilterSearchManager m = FilterSearchManager.getInstance(RuntimeEnvironment.getApplication());
        ArrayList<ArrayList<String>> f = m.parseSearchString(query);
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < scans.size(); i++) if (m.matchFilter(scans.get(i), f)) result.add(labels.get(i));
        return result.toString();
    }

    /**
     * In the history opened from the home screen, "char,squirtle&cp-550" narrows the list to
     * Squirtle and clearing the search shows every scan again.
     */
    @Test
    public void historySearchNarrowsAndClearingShowsAll() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper's pending work from setup before the tile is clicked.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.tools_poke).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), next.getComponent().getClassName());
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, next).setup().get();
        ListView list = history.findViewById(R.id.history_listView);
        // The search box is the action view of the options menu's search item.
        SearchView search = (SearchView) shadowOf(history).getOptionsMenu().findItem(R.id.item_search).getActionView();

        // "char,squirtle" keeps Charmander (CP 560) and Squirtle (CP 540); "&cp-550" then drops
        // Charmander, leaving "[7]".
        search.setQuery("char,squirtle&cp-550", false);
        assertEquals("[7]", shown(list, 1));
        search.setQuery("", false);
        assertEquals("[1, 2, 4, 7, 25, 150]", shown(list, 6));
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper each time, until the
     * adapter holds the expected count. It does not fail by itself, so a count that never arrives
     * shows up as the caller's mismatch. The TreeSet sorts and removes duplicate numbers, so the
     * list's own order does not matter.
     */
    static String shown(ListView list, int expected) throws InterruptedException {
        for (int i = 0; i < 250 && list.getAdapter().getCount() != expected; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // A last pause and idle after the count is reached lets any further queued list update
        // land before the rows are read.
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
        TreeSet<Integer> nums = new TreeSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) nums.add(((ScanResultObject) list.getAdapter().getItem(i)).getPokemonNumber());
        return nums.toString();
    }

    /** OR terms (,), AND groups (&), negation (!) of one term, and their mix. */
    @Test
    public void andOrAndNegation() {
        assertEquals("[1, 4]", matches("bulb,char"));
        // Not Bulbasaur and CP at most 600: Charmander 560, Squirtle 540 and Pikachu 536 pass,
        // while Ivysaur and Mewtwo are above 600.
        assertEquals("[4, 7, 25]", matches("!bulbasaur&cp-600"));
        // The comma group is joined before the AND: fire or water gives Charmander and Squirtle,
        // then not "char" removes Charmander.
        assertEquals("[7]", matches("fire,water&!char"));
        assertEquals("[1, 2, 4, 7, 25]", matches("kanto&!legendary"));
        // Negating cp-700 leaves only the scans above 700 CP, Ivysaur and Mewtwo.
        assertEquals("[2, 150]", matches("!cp-700"));
        assertEquals("[]", matches("fire&water"));
    }

    /** CP, HP, age and Pokedex-number ranges: n, lo-hi, lo-, -hi. */
    @Test
    public void numericRanges() {
        assertEquals("[4]", matches("cp560"));
        assertEquals("[4, 7]", matches("cp540-560"));
        assertEquals("[150]", matches("cp2000-"));
        // "-hi" is an upper bound: Charmander 79 and Pikachu 75 pass, Squirtle 84 and Bulbasaur 85
        // do not.
        assertEquals("[4, 25]", matches("hp-79"));
        assertEquals("[1, 7]", matches("hp84-85"));
        // A bare number or range is matched against the Pokedex number.
        assertEquals("[4, 7, 25]", matches("4-25"));
        assertEquals("[150]", matches("150"));
        // Every scan was made just now (timeOfScan = new Date()), so all have age 0 and none has
        // age 1 or more.
        assertEquals("[1, 2, 4, 7, 25, 150]", matches("age0"));
        assertEquals("[]", matches("age1-"));
    }

    /** Types, legendary, region, evolution family (+name) and favourites. */
    @Test
    public void keywords() {
        assertEquals("[4]", matches("fire"));
        assertEquals("[1, 2]", matches("poison"));
        assertEquals("[150]", matches("legendary"));
        // "+" takes the whole evolution family of the name, so Ivysaur joins Bulbasaur.
        assertEquals("[1, 2]", matches("+bulbasaur"));
        // Index 3 is Squirtle, following the BASE order 1, 2, 4, 7, 25, 150.
        scans.get(3).favSelection = 2;
        assertEquals("[7]", matches("favorite2"));
        assertEquals("[]", matches("favorite1"));
    }

    /**
     * Searches the dictionary by display name and returns its key, which is what a scan's move
     * fields hold. An unknown name throws an AssertionError carrying the name, so the test fails
     * right there.
     */
    static String moveKey(java.util.Map<String, BaseMoveObject> moves, String name) {
        for (java.util.Map.Entry<String, BaseMoveObject> e : moves.entrySet()) {
            if (e.getValue().displayName().equals(name)) return e.getKey();
        }
        throw new AssertionError(name);
    }

    /** Move terms: @ with the move slot (1 quick, 2 and 3 charged) and a type or a name prefix. */
    @Test
    public void moveTerms() {
        ScanResultObject bulbasaur = scans.get(0);
        ScanResultObject charmander = scans.get(2);
        bulbasaur.quickMove = moveKey(DATA_M.getM().quickMoveObjectDict, "Vine Whip");
        bulbasaur.chargeMove = moveKey(DATA_M.getM().chargedMoveObjectDict, "Sludge Bomb");
        charmander.quickMove = moveKey(DATA_M.getM().quickMoveObjectDict, "Ember");
        charmander.chargeMove = moveKey(DATA_M.getM().chargedMoveObjectDict, "Flamethrower");
        // Only Charmander's Ember is a fire move in slot 1, and only its Flamethrower in slot 2;
        // no scan has a slot 3 move, so "@3fire" finds none.
        assertEquals("[4]", matches("@1fire"));
        assertEquals("[4]", matches("@2fire"));
        assertEquals("[]", matches("@3fire"));
        // Without a digit every slot is searched, so Bulbasaur's Vine Whip matches grass.
        assertEquals("[1]", matches("@grass"));
        assertEquals("[1]", matches("@2poison"));
        // "flame" as a name prefix finds Flamethrower, but limited to slot 1 it meets only Ember
        // and matches nothing.
        assertEquals("[4]", matches("@flame"));
        assertEquals("[]", matches("@1flame"));
        assertEquals("[1, 4]", matches("@vine,@ember"));
    }

    /**
     * Terms that need the scan's IVs, on two Mewtwo scans with IVs read from the appraisal:
     * 15/15/15 and 10/11/12 (73.3 %): stars, IV percent, each IV, IV sum and the PvP rank.
     */
    @Test
    public void ivStarsAndPvpRank() {
        // Both lists are emptied so that only the two Mewtwo scans below are matched.
        scans.clear();
        labels.clear();
        ScanResultObject perfect = scan(BASE[5], 15, 15, 15, true);
        ScanResultObject other = scan(BASE[5], 10, 11, 12, true);
        // Appraisal IVs leave exactly one possible combination per scan, so the star, percent and
        // IV terms each see one value.
        assertEquals(1, perfect.filteredPossibleIVs().size());
        assertEquals(1, other.filteredPossibleIVs().size());
        scans.add(perfect);
        labels.add("perfect");
        scans.add(other);
        labels.add("other");
        assertEquals("[perfect]", matches("4*"));
        assertEquals("[other]", matches("2*"));
        assertEquals("[perfect, other]", matches("2-*"));
        assertEquals("[]", matches("3*"));
        assertEquals("[perfect]", matches("iv100"));
        // 10 + 11 + 12 = 33 of 45 gives the 73.3 % matched by "iv73" and "iv70-80"; "ivsum33-"
        // takes both 33 and 45.
        assertEquals("[other]", matches("iv73"));
        assertEquals("[other]", matches("iv70-80"));
        assertEquals("[other]", matches("atk10&def11&sta12"));
        assertEquals("[perfect]", matches("ivsum45"));
        assertEquals("[perfect, other]", matches("ivsum33-"));

        // Only the perfect scan gets a PvP result here; the other has none, and the next assertion
        // shows it is not matched.
        perfect.updatePvPFullResult(PvPIvCalculator.sharedInstance().calcResultForScan(perfect));
        PvPCalcResult ultra = perfect.getCurrentPvPResult(1);
        // League index 1 is ultra. A rankAvg of 0.9876 would give avg 98, so "pvpultra98-" must
        // match. avg + 2 is always above rankAvg * 100, since the floor is within 1 of it, so
        // nothing matches there.
        int avg = (int) Math.floor(ultra.rankAvg * 100);
        assertEquals("[perfect]", matches("pvpultra" + avg + "-"));
        assertEquals("[]", matches("pvpultra" + (avg + 2) + "-"));
    }

    /** The Pokedex search and the move list search read the same grammar. */
    @Test
    public void pokedexAndMoveSearches() {
        FilterSearchManager m = FilterSearchManager.getInstance(RuntimeEnvironment.getApplication());
        // Charizard, number 6, is taken from the Pokedex data and is not one of the stored scans.
        PokemonObject charizard = DATA_M.getM().pokemonByNumber(6);
        assertTrue(m.matchPokedexFilter(charizard, m.parseSearchString("fire&flying")));
        // The two max CP terms split at 3000: Charizard passes "3000-" and fails "-3000", so its
        // max CP lies above 3000.
        assertTrue(m.matchPokedexFilter(charizard, m.parseSearchString("maxcp3000-")));
        assertFalse(m.matchPokedexFilter(charizard, m.parseSearchString("maxcp-3000")));
        assertTrue(m.matchPokedexFilter(charizard, m.parseSearchString("!water&char")));
        assertFalse(m.matchPokedexFilter(charizard, m.parseSearchString("legendary")));
        // Stays null if no charged move has that display name; the loop keeps the last match.
        BaseMoveObject flamethrower = null;
        for (BaseMoveObject move : DATA_M.getM().chargedMoveObjectDict.values()) {
            if (move.displayName().equals("Flamethrower")) flamethrower = move;
        }
        assertTrue(m.matchMoveFilter(flamethrower, m.parseSearchString("fire")));
        assertTrue(m.matchMoveFilter(flamethrower, m.parseSearchString("flame,water")));
        assertFalse(m.matchMoveFilter(flamethrower, m.parseSearchString("water")));
        // "fire" matches, but the negated name prefix "flame" then removes Flamethrower.
        assertFalse(m.matchMoveFilter(flamethrower, m.parseSearchString("fire&!flame")));
    }
}
