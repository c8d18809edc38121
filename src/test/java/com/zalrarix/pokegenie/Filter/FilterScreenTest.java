/*
 * Robolectric tests for the history's filter screens, FilterObject's matching, and the battle
 * simulator's filter screen, all sharing filter state through the DATA_M singleton. follow turns a
 * started intent into a running activity of the expected class. tapRow and tapType click list rows
 * the way a user does, and restartDataManager replaces the singleton so stored filters are loaded
 * again. Scans and their expected CP and levels come from SearchStringTest's fixtures. Tests clear
 * historyFilterObject and battleFilterObject.type at the end so the filters do not reach other
 * tests.
 */
package com.zalrarix.pokegenie.Filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.zalrarix.pokegenie.BattleSimulator.BattleSimulatorManager;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimulationSettings;
import com.zalrarix.pokegenie.HistoryActivity;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The history's filter screen and its detail pages, the filter's criteria, and the battle
 * simulator's additional filters.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterScreenTest {

    /**
     * Checks that the next started intent targets the expected class, then builds that activity
     * with the intent and idles the looper so its list is filled.
     */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T a = Robolectric.buildActivity(expected, next).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Rows are FilterType enum values, so they are matched by identity. The click passes the row's
     * own view, with position and id both equal to the index. A missing row fails with
     * AssertionError.
     */
    static void tapRow(ListView list, GFun.FilterType row) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == row) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    static void tapType(ListView choices, String type) {
        // Position is the type's index in GFun.allPokemonType plus one; index 1, for example, taps
        // row 2.
        int pos = Arrays.asList(GFun.allPokemonType).indexOf(type) + 1; // after "All"
        choices.performItemClick(choices.getAdapter().getView(pos, null, choices), pos, pos);
    }

    /**
     * Sets the private static sharedInstance to null through reflection, so getM creates a new
     * manager. setup then loads the stored data again, as on a fresh start.
     */
    static void restartDataManager() throws Exception {
        Field instance = DATA_M.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        DATA_M.getM().setup(RuntimeEnvironment.getApplication());
    }

    /**
     * The history's filter button opens the filter screen; its Type row opens the
     * type page, choosing Fire leaves only the Charmander in the history, and the choice
     * survives a restart.
     */
    @Test
    public void typeFilterNarrowsHistoryAndSurvivesRestart() throws Exception {
        // Cleared first so the history holds only the seeded scans and no filter is active.
        DATA_M.getM().scanResultsDict.clear();
        DATA_M.getM().historyFilterObject.clear();
        for (int[] b : SearchStringTest.BASE) {
            ScanResultObject s = SearchStringTest.scan(b, 15, 15, 15);
            DATA_M.getM().scanResultsDict.put(s.id, s);
            // Saved to file as well as the dictionary, so the scans are there after a reload.
            DATA_M.getM().saveScanResultToFile(s);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.tools_poke).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityController<HistoryActivity> c = Robolectric.buildActivity(HistoryActivity.class, next).setup();
        HistoryActivity history = c.get();
        ListView list = history.findViewById(R.id.history_listView);
        // Without a filter, all six species appear in number order.
        assertEquals("[1, 2, 4, 7, 25, 150]", SearchStringTest.shown(list, 6));

        history.findViewById(R.id.filter_button).performClick();
        FilterHistoryActivity filters = follow(history, FilterHistoryActivity.class);
        tapRow((ListView) filters.findViewById(R.id.rename_settings_listView), GFun.FilterType.Filter_Type);
        FilterDetailsActivity typePage = follow(filters, FilterDetailsActivity.class);
        tapType((ListView) typePage.findViewById(R.id.filter_details_listView), "Fire");
        // The choice is written into the filter object the moment it is tapped.
        assertEquals("Fire", DATA_M.getM().historyFilterObject.type);

        // Cycling the history screen rebuilds its list with the filter applied.
        c.pause().stop().restart().resume();
        assertEquals("[4]", SearchStringTest.shown(list, 1));

        restartDataManager();
        assertEquals("Fire", DATA_M.getM().historyFilterObject.type);
        // Cleared so the stored Fire filter does not narrow other tests' histories.
        DATA_M.getM().historyFilterObject.clear();
    }

    /**
     * The filter's criteria together (AND): CP range, level range meeting the scan's, generation,
     * legendary hidden, type; open ends (-1) are not limits.
     */
    @Test
    public void criteriaAllApply() {
        ScanResultObject charmander = SearchStringTest.scan(SearchStringTest.BASE[2], 15, 15, 15); // CP 560, L19-20.5
        ScanResultObject mewtwo = SearchStringTest.scan(SearchStringTest.BASE[5], 15, 15, 15);
        ScanResultObject pikachu = SearchStringTest.scan(SearchStringTest.BASE[4], 15, 15, 15); // CP 536
        FilterObject f = new FilterObject();
        // A new filter has no criteria; setting one, cpMin, makes hasFilter true.
        assertFalse(f.hasFilter());
        f.cpMin = 540;
        assertTrue(f.hasFilter());
        // 560 is at least 540 and passes; 536 fails.
        assertTrue(f.matchFilter(charmander));
        assertFalse(f.matchFilter(pikachu));
        f.cpMax = 550;
        assertFalse(f.matchFilter(charmander));
        // -1 removes the upper bound again, so only cpMin remains.
        f.cpMax = -1;
        f.levelMin = 40; // level 21
        f.levelMax = 60;
        assertFalse(f.matchFilter(charmander));
        f.levelMin = 38; // level 20: meets 19-20.5
        assertTrue(f.matchFilter(charmander));
        // A generation set containing only 2 excludes this scan. Adding 1 lets it through, so the
        // set acts as an any-of list.
        f.generationSet.add(2);
        assertFalse(f.matchFilter(charmander));
        f.generationSet.add(1);
        assertTrue(f.matchFilter(charmander));
        // LEGENDARY_HIDE keeps the first scan and drops mewtwo.
        f.legendary = FilterObject.LEGENDARY_HIDE;
        assertTrue(f.matchFilter(charmander));
        assertFalse(f.matchFilter(mewtwo));
        f.type = "Water";
        assertFalse(f.matchFilter(charmander));
        // clear() removes every criterion, so even the scan that failed on CP matches.
        f.clear();
        assertFalse(f.hasFilter());
        assertTrue(f.matchFilter(pikachu));
    }

    /**
     * "User input required" hides a scan whose level is already known, even before it was shown,
     * and keeps one whose level is still a range.
     */
    @Test
    public void userInputRequiredHidesScansWithKnownLevel() {
        // The extra true argument makes a scan whose level is known exactly.
        ScanResultObject exact = SearchStringTest.scan(SearchStringTest.BASE[5], 15, 15, 15, true); // L20
        ScanResultObject ranged = SearchStringTest.scan(SearchStringTest.BASE[2], 15, 15, 15); // L19-20.5
        FilterObject f = new FilterObject();
        f.setSwitchValue(GFun.FilterType.Filter_UserInputRequired, true);
        assertFalse(f.matchFilter(exact));
        assertTrue(f.matchFilter(ranged));
    }

    /**
     * The battle simulator's additional filters (started as its settings start them): the
     * Type row's page sets Fire, which survives a restart and leaves only Fire-type Pokémon
     * among the counters the simulator considers for a defender.
     */
    @Test
    public void battleSimTypeFilterNarrowsCounters() throws Exception {
        // Started with a plain intent with no extras.
        FilterBattleSimActivity screen = Robolectric.buildActivity(FilterBattleSimActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FilterBattleSimActivity.class)).setup().get();
        tapRow((ListView) screen.findViewById(R.id.filter_details_listView), GFun.FilterType.Filter_Type);
        FilterDetailsActivity typePage = follow(screen, FilterDetailsActivity.class);
        tapType((ListView) typePage.findViewById(R.id.filter_details_listView), "Fire");
        // Reloaded before reading, so the Fire value must come from storage.
        restartDataManager();
        assertEquals("Fire", DATA_M.getM().battleFilterObject.type);

        BattlePokemonObject defender = new BattlePokemonObject();
        defender.initWithPokemon(3, null);
        // Asks for counters at 15/15/15 IVs and level "35.0", with default settings and the
        // reloaded filter.
        ArrayList<BattlePokemonObject> counters = new BattleSimulatorManager().filterAllPokemonForDefender(defender, 15, 15, 15, "35.0",
                new BattleSimulationSettings(), DATA_M.getM().battleFilterObject);
        // More than five counters, so the type check on each one below is not passed by an empty
        // list.
        assertTrue(counters.size() > 5);
        for (BattlePokemonObject p : counters) {
            // Each counter's type list is taken from its number and form.
            assertTrue(p.pokemonNum + "", DATA_M.getM().pokemonByNumber(p.pokemonNum, p.form).typeArray.contains("Fire"));
        }
        // Resets the stored type so later battle simulator runs see no type filter.
        DATA_M.getM().battleFilterObject.type = null;
    }
}
