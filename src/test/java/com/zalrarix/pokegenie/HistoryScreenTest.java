/*
 * Drives the history screen ("My Pokémon") through the app's own activities and checks its rows,
 * sorts, search and selection actions against four scans stored by CoreFixture in setUp.
 * openHistory reaches the screen by clicking the home screen's tile and building HistoryActivity
 * from the started intent. rows and row read the list adapter's items and freshly built row views.
 * expectedOrder and leagueOrder give the order each sort type should produce, which assertOrdered
 * checks pair by pair. Several tests end with CoreFixture.restart and read DATA_M again to check
 * that sorts, deletions and flags were kept.
 */
package com.zalrarix.pokegenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.zalrarix.pokegenie.PvPIV.PvPCalcResult;
import com.zalrarix.pokegenie.PvPIV.PvPIvCalculator;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * "My Pokémon": the list of stored scans reached from the home screen's history tile,
 * its sorts, search and multi-select actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryScreenTest {
    /**
     * One day in milliseconds, 86,400,000, used to space the scan times.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private ScanResultObject pikachu;
    private ScanResultObject magikarp;
    private ScanResultObject snorlax;
    private ScanResultObject mewtwo;

    /**
     * Four scans of different species, IVs, levels and scan days (Magikarp oldest, then Mewtwo,
     * Pikachu, Snorlax), saved as the overlay saves them.
     */
    @After
    public void tearDown() throws Exception {
        // JUnit runs this after every test, even a failed one.
        CoreFixture.finish();
    }

    @Before
    public void setUp() throws Exception {
        CoreFixture.restart();
        CoreFixture.runTasksInline();
        DATA_M.getM().saveTrainerLevel(40);
        // Base time. Adding days gives the scan order Magikarp (t), Mewtwo (t + 1 day), Pikachu (t
        // + 3 days), Snorlax (t + 4 days), so the date sort, newest first, reads Snorlax, Pikachu,
        // Mewtwo, Magikarp.
        long t = 1_600_000_000_000L;
        // Arguments as used here: Pokedex number, attack, defence and stamina IVs, level, dust and
        // scan time.
        pikachu = CoreFixture.storeScan(25, 15, 15, 15, "20", 2500, t + 3 * DAY);
        magikarp = CoreFixture.storeScan(129, 0, 5, 9, "30", 5000, t);
        snorlax = CoreFixture.storeScan(143, 10, 12, 14, "15", 1900, t + 4 * DAY);
        mewtwo = CoreFixture.storeScan(150, 5, 10, 0, "25", 4000, t + DAY);
        // Each stored scan must keep at least one IV combination, otherwise the IV checks below
        // would have nothing to compare.
        for (ScanResultObject s : all()) {
            assertFalse(s.filteredPossibleIVs().isEmpty());
        }
    }

    /**
     * Fixed order Pikachu, Magikarp, Snorlax, Mewtwo; the sorter test indexes its catch dates and
     * favourites by it.
     */
    private List<ScanResultObject> all() {
        return Arrays.asList(pikachu, magikarp, snorlax, mewtwo);
    }

    /** The history screen as the home screen's tile opens it. */
    static ActivityController<HistoryActivity> openHistory() {
        // The tile click must start HistoryActivity, and that same intent builds the screen, so
        // whatever the tile puts in it reaches the screen.
        MainActivity home = MainActivityTest.home();
        home.findViewById(R.id.tools_poke).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
        // The controller is returned rather than the activity, so callers can pause and resume the
        // screen around the sorter.
        ActivityController<HistoryActivity> c = Robolectric.buildActivity(HistoryActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /**
     * Reads adapter items in displayed order; after a search or a delete these are only the
     * visible rows.
     */
    static List<ScanResultObject> rows(HistoryActivity h) {
        ListView lv = h.findViewById(R.id.history_listView);
        List<ScanResultObject> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            rows.add((ScanResultObject) lv.getAdapter().getItem(i));
        }
        return rows;
    }

    private static View row(HistoryActivity h, int i) {
        ListView lv = h.findViewById(R.id.history_listView);
        // A null convertView makes the adapter build a new row view, independent of what the
        // ListView has laid out.
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Every stored scan has a row with its name, CP and HP, its IV figure and its moves
     * (or its scan date when it has none); the title counts them.
     */
    @Test
    public void historyTileListsEachScanWithItsFigures() {
        pikachu.quickMove = "Thunder Shock";
        pikachu.chargeMove = "Thunderbolt";
        DATA_M.getM().saveScanResultToFile(pikachu);
        HistoryActivity h = openHistory().get();

        // The title is the screen name plus the row count in brackets, here 4.
        assertEquals(h.getString(R.string.My_Pokemon) + " (4)", h.actionBarTextView.getText().toString());
        List<ScanResultObject> rows = rows(h);
        // Compared as sets, since the order here follows whatever sort is saved.
        assertEquals(new HashSet<>(all()), new HashSet<>(rows));
        for (int i = 0; i < rows.size(); i++) {
            ScanResultObject s = rows.get(i);
            View v = row(h, i);
            String stats = text(v, R.id.history_stats);
            assertTrue(stats, stats.contains(s.localizedName()));
            assertTrue(stats, stats.contains(String.valueOf(s.getCP())));
            assertTrue(stats, stats.contains(String.valueOf(s.getHP())));
            // the IV figure: the middle of the scan's range, or "?" for a range wider than 30%
            String iv = text(v, R.id.iv_progress_text);
            // The small tolerance keeps a range of exactly 0.30, which float subtraction can push
            // just over, in the numeric case.
            if (s.ivUpper - s.ivLower > 0.30f + 1e-6f) {
                assertEquals("?", iv);
            } else {
                int centre = Integer.parseInt(iv);
                // The bounds are widened by floor and ceil, so a range from 0.733 to 0.756 accepts
                // any figure from 73 to 76.
                assertTrue(iv + " in " + s.ivLower + "-" + s.ivUpper, centre >= Math.floor(s.ivLower * 100) && centre <= Math.ceil(s.ivUpper * 100));
            }
            // Pikachu is 15/15/15, so its range tops out at 1.0, and it is the only scan given
            // moves; the others show their scan date instead.
            if (s == pikachu) {
                assertEquals(1.0, s.ivUpper, 1e-9);
                assertEquals(View.VISIBLE, v.findViewById(R.id.history_move_section).getVisibility());
                assertEquals("Thunder Shock", text(v, R.id.history_move_quick));
                assertEquals("Thunderbolt", text(v, R.id.history_move_charge));
            } else {
                assertEquals(View.VISIBLE, v.findViewById(R.id.history_scanDate).getVisibility());
                assertTrue(text(v, R.id.history_scanDate).length() > 0);
            }
        }
    }

    /** The order each sort type stands for, best first; keys compared as the sort names them. */
    private static Comparator<ScanResultObject> expectedOrder(GFun.SortType type) {
        switch (type) {
            case Sort_Date:
                return Comparator.comparing((ScanResultObject s) -> s.timeOfScan).reversed();
            case Sort_CatchDate:
                return Comparator.comparingInt((ScanResultObject s) -> s.captureYear * 10000 + s.captureMonth * 100 + s.captureDay).reversed();
            case Sort_IV:
                return Comparator.comparingDouble((ScanResultObject s) -> s.ivPercentage).reversed();
            case Sort_CP:
                return Comparator.comparingInt((ScanResultObject s) -> s.getCP()).reversed();
            case Sort_HP:
                return Comparator.comparingInt((ScanResultObject s) -> s.getHP()).reversed();
            case Sort_Name:
                return Comparator.comparing((ScanResultObject s) -> s.localizedName());
            case Sort_PokemonNumber:
                return Comparator.comparingInt((ScanResultObject s) -> s.getPokemonNumber());
            case Sort_PokemonLevel:
                // The level comes as text and is compared as its number, so "30" sorts before
                // "25".
                return Comparator.comparingDouble((ScanResultObject s) -> Double.parseDouble(s.pokemonLevelUpperForced())).reversed();
            case Sort_MaxCP:
                return Comparator.comparingInt((ScanResultObject s) -> s.maxCPUpper).reversed();
            case Sort_MaxHP:
                return Comparator.comparingInt((ScanResultObject s) -> s.maxHPUpper).reversed();
            case Sort_Favorite:
                return Comparator.comparingInt((ScanResultObject s) -> s.favSelection == 0 ? 100 : s.favSelection);
            case Sort_GreatLeague:
                return leagueOrder(0);
            case Sort_UltraLeague:
                return leagueOrder(1);
            default:
                return leagueOrder(2);
        }
    }

    /**
     * A league's best first: scans with a result in that league before those without; below the
     * cap by rank (higher first), then those over the cap by their max CP.
     */
    private static Comparator<ScanResultObject> leagueOrder(int league) {
        // The first key buckets scans: 0 for a result under the cap, 1 for status 2, 2 for no
        // result. The second key is negated so larger values come first within a bucket: rank
        // averages 0.95 and 0.80 give -0.95 and -0.80, putting 0.95 ahead. Scans without a result
        // all tie at 0.
        return Comparator.comparingInt((ScanResultObject s) -> s.getCurrentPvPResult(league) == null ? 2
                        : s.getCurrentPvPResult(league).status == 2 ? 1 : 0)
                .thenComparingDouble(s -> {
                    PvPCalcResult r = s.getCurrentPvPResult(league);
                    return r == null ? 0 : r.status == 2 ? -r.maxCP : -r.rankAvg;
                });
    }

    /**
     * Checks neighbours only, with a non-strict comparison, so equal keys pass; the message lists
     * the row names in order.
     */
    private static void assertOrdered(String what, List<ScanResultObject> rows, Comparator<ScanResultObject> order) {
        for (int i = 1; i < rows.size(); i++) {
            assertTrue(what + " at " + i + ": " + names(rows), order.compare(rows.get(i - 1), rows.get(i)) <= 0);
        }
    }

    private static String names(List<ScanResultObject> rows) {
        StringBuilder sb = new StringBuilder();
        for (ScanResultObject s : rows) {
            sb.append(s.localizedName()).append(' ');
        }
        return sb.toString();
    }

    /**
     * Each sort type chosen in the sorter orders the list by its key, best
     * first, and with the reverse switch on the other way round; the choice survives a restart.
     * The scans differ in every key (catch dates and favourites set, PvP results computed as the
     * details screen does), so every order but the leagues' is strict.
     */
    @Test
    public void sorterOrdersTheListByEachTypeForwardAndReversed() throws Exception {
        // Indexed as all() orders the scans: Pikachu 2019-05-01 with favourite 2, Magikarp
        // 2021-01-09 with none, Snorlax 2018-12-30 with 1, Mewtwo 2020-07-04 with 3. All are
        // distinct, so the catch-date and favourite sorts cannot tie.
        int[][] catchDates = {{2019, 5, 1}, {2021, 1, 9}, {2018, 12, 30}, {2020, 7, 4}};
        int[] favourites = {2, 0, 1, 3};
        List<ScanResultObject> scans = all();
        for (int i = 0; i < scans.size(); i++) {
            ScanResultObject s = scans.get(i);
            s.captureYear = catchDates[i][0];
            s.captureMonth = catchDates[i][1];
            s.captureDay = catchDates[i][2];
            s.favSelection = favourites[i];
            // PvP results are computed and each scan saved before the screen opens, so the league
            // sorts have results to order by.
            s.updatePvPFullResult(PvPIvCalculator.sharedInstance().calcResultForScan(s));
            DATA_M.getM().saveScanResultToFile(s);
        }
        ActivityController<HistoryActivity> c = openHistory();
        HistoryActivity h = c.get();
        Set<Integer> distinctLeagueKeys = new HashSet<>();

        // The forward pass runs every type, then the reversed pass does. The last choice made is
        // the final sort type with the switch on, which the restart check at the end expects to be
        // Little Cup reversed.
        for (boolean reverse : new boolean[]{false, true}) {
            for (int i = 0; i < SorterActivity.SORT_TYPES.length; i++) {
                GFun.SortType type = SorterActivity.SORT_TYPES[i];
                shadowOf(h).clickMenuItem(R.id.action_sort);
                Intent intent = shadowOf(h).getNextStartedActivity();
                assertEquals(SorterActivity.class.getName(), intent.getComponent().getClassName());
                // History is paused and stopped while the sorter is open and resumed only after
                // the sorter is destroyed, as a device would run them; rows are read only after
                // that resume and an idle.
                c.pause().stop();
                ActivityController<SorterActivity> sc = Robolectric.buildActivity(SorterActivity.class, intent).setup();
                SorterActivity sorter = sc.get();
                Switch reverseSwitch = sorter.findViewById(R.id.reverse_switch);
                // The switch may already be in the wanted state from the previous opening, so it
                // is clicked only when it differs.
                if (reverseSwitch.isChecked() != reverse) {
                    reverseSwitch.performClick();
                }
                ListView lv = sorter.findViewById(R.id.SorterLV);
                // Sorter row i must show SORT_NAMES[i], which ties each list position to
                // SORT_TYPES[i] before it is clicked.
                assertEquals(sorter.getString(SorterActivity.SORT_NAMES[i]), lv.getAdapter().getItem(i));
                lv.performItemClick(null, i, i);
                // Picking a row must close the sorter by itself.
                assertTrue(sorter.isFinishing());
                sc.pause().stop().destroy();
                c.restart().start().resume();
                ShadowLooper.idleMainLooper();

                List<ScanResultObject> rows = rows(h);
                // The sort must reorder, not filter: all four rows remain.
                assertEquals(4, rows.size());
                Comparator<ScanResultObject> order = expectedOrder(type);
                if (reverse) {
                    order = order.reversed();
                }
                assertOrdered(type + (reverse ? " reversed" : ""), rows, order);
                // Types from index 11 on are the leagues, with league index i - 11. Their keys may
                // tie, so instead of a strict check the rounded keys are gathered for the count
                // after the loop. Every other type must give a strict order.
                if (i >= 11) {
                    for (ScanResultObject s : rows) {
                        distinctLeagueKeys.add(Math.round((float) leagueKey(s, i - 11) * 1000));
                    }
                } else {
                    for (int k = 1; k < rows.size(); k++) {
                        assertTrue(type + " has ties", order.compare(rows.get(k - 1), rows.get(k)) < 0);
                    }
                }
            }
        }
        // More than two distinct league keys over both passes shows the league sorts had different
        // values to order, not only ties.
        assertTrue(distinctLeagueKeys.size() > 2);

        // The saved sort and the reverse flag must survive the restart.
        CoreFixture.restart();
        assertEquals(GFun.SortType.Sort_LittleCup, DATA_M.getM().savedSort);
        assertTrue(DATA_M.getM().reverseSort);
    }

    /**
     * Keys used only for counting: -1 without a result, 10 plus max CP for status 2, the rank
     * average otherwise.
     */
    private static double leagueKey(ScanResultObject s, int league) {
        PvPCalcResult r = s.getCurrentPvPResult(league);
        return r == null ? -1 : r.status == 2 ? 10 + r.maxCP : r.rankAvg;
    }

    /**
     * A typed search narrows the list to the matching scans (and the title count with it),
     * the "new" item finds the unread scans, and clearing the query shows all again. The first
     * opening of the search shows the search-syntax help.
     */
    @Test
    public void searchNarrowsTheList() {
        HistoryActivity h = openHistory().get();
        SearchView search = CoreFixture.find(h.getWindow().getDecorView(), SearchView.class);
        assertNotNull(search);
        // Counting dialogs first lets the check see exactly one new dialog, the search help, when
        // the search box opens.
        int dialogs = ShadowDialog.getShownDialogs().size();
        search.setIconified(false);
        ShadowLooper.idleMainLooper();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.search_content));

        // A species name alone leaves only Pikachu, and the title count follows to (1).
        search.setQuery("Pikachu", false);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(pikachu), rows(h));
        assertEquals(h.getString(R.string.My_Pokemon) + " (1)", h.actionBarTextView.getText().toString());

        // The CP keyword is taken from GFun.localizedCP so the query uses the app's own keyword.
        search.setQuery(GFun.localizedCP(h) + "1000-5000", false);
        ShadowLooper.idleMainLooper();
        Set<ScanResultObject> expected = new HashSet<>();
        for (ScanResultObject s : all()) {
            // The expected set is computed from the scans' actual CPs, not from fixed numbers.
            if (s.getCP() >= 1000 && s.getCP() <= 5000) {
                expected.add(s);
            }
        }
        // Guards that the range truly narrows: at least one scan is in and at least one is out.
        assertTrue(expected.size() > 0 && expected.size() < 4);
        assertEquals(expected, new HashSet<>(rows(h)));

        search.setQuery("", false);
        ShadowLooper.idleMainLooper();
        assertEquals(4, rows(h).size());

        for (ScanResultObject s : all()) {
            // Only Magikarp is unread, so the "new" menu item must show it alone.
            s.unread = s == magikarp;
        }
        shadowOf(h).clickMenuItem(R.id.search_new);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(magikarp), rows(h));
    }

    /**
     * Checking every row enters selection mode, shown by the action tool bar.
     */
    private static void selectAll(HistoryActivity h) {
        ListView lv = h.findViewById(R.id.history_listView);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            lv.setItemChecked(i, true);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, h.findViewById(R.id.tool_bar).getVisibility());
    }

    /**
     * Delete: with favourites in the selection the confirmation offers "all except
     * favourites", which keeps them; a plain delete removes the whole selection. The deletions
     * hold after a restart.
     */
    @Test
    public void multiSelectDeletesAllOrAllExceptFavourites() throws Exception {
        // One favourite in the selection is what makes the "all except favourites" option appear.
        snorlax.favSelection = 1;
        DATA_M.getM().saveScanResultToFile(snorlax);
        HistoryActivity h = openHistory().get();

        selectAll(h);
        h.findViewById(R.id.delete_button).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        String keep = confirm.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString();
        // The neutral button names the option and the count it deletes: 4 selected less 1
        // favourite gives 3.
        assertTrue(keep, keep.startsWith(h.getString(R.string.delete_all_excluding_favorites)) && keep.endsWith("(3)"));
        confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(snorlax), rows(h));
        // The action ends selection mode.
        assertEquals(View.GONE, h.findViewById(R.id.tool_bar).getVisibility());

        selectAll(h);
        h.findViewById(R.id.delete_button).performClick();
        ShadowLooper.idleMainLooper();
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // With only the favourite Snorlax left and selected, the except-favourites option is not
        // shown, and the positive button deletes Snorlax too.
        assertFalse(confirm.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(rows(h).isEmpty());
        // The empty-state view replaces the empty list.
        assertEquals(View.VISIBLE, h.findViewById(R.id.history_no_scan).getVisibility());

        CoreFixture.restart();
        // An empty dictionary after the restart shows the deletions were saved.
        assertEquals(0, DATA_M.getM().scanResultsDict.size());
    }

    /**
     * Other actions on a selection: a star sets that favourite on each, the gym button
     * excludes them from the battle simulator, "new" marks them
     * unread (and again, all being unread, clears it), and the search button copies
     * "numbers&CPs&HPs" of the selection. The flags hold after a restart.
     */
    @Test
    public void multiSelectSetsFavouritesMarksNewAndCopiesSearchString() throws Exception {
        HistoryActivity h = openHistory().get();

        selectAll(h);
        h.findViewById(R.id.star_button).performClick();
        // The star button opens a popup window; fav_3 in it sets favourite 3 on each selected
        // scan.
        PopupWindow stars = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        stars.getContentView().findViewById(R.id.fav_3).performClick();
        ShadowLooper.idleMainLooper();
        for (ScanResultObject s : all()) {
            assertEquals(3, s.favSelection);
        }

        selectAll(h);
        h.findViewById(R.id.gym_button).performClick();
        ShadowLooper.idleMainLooper();
        // The gym button opens a dialog whose exclude button sets defendingGym on each selected
        // scan.
        ShadowDialog.getLatestDialog().findViewById(R.id.exclude_button).performClick();
        for (ScanResultObject s : all()) {
            assertTrue(s.defendingGym);
        }

        // With one unread scan in the selection, the first press marks all of them unread. The
        // second press, with all unread, clears them. The third press marks them again for the
        // restart check.
        magikarp.unread = true;
        selectAll(h);
        h.findViewById(R.id.new_button).performClick();
        ShadowLooper.idleMainLooper();
        for (ScanResultObject s : all()) {
            assertTrue(s.unread);
        }
        selectAll(h);
        h.findViewById(R.id.new_button).performClick();
        ShadowLooper.idleMainLooper();
        for (ScanResultObject s : all()) {
            assertFalse(s.unread);
        }
        selectAll(h);
        h.findViewById(R.id.new_button).performClick();
        ShadowLooper.idleMainLooper();

        ListView lv = h.findViewById(R.id.history_listView);
        // Only Pikachu and Mewtwo are checked, found by their current positions in the list.
        lv.setItemChecked(rows(h).indexOf(pikachu), true);
        lv.setItemChecked(rows(h).indexOf(mewtwo), true);
        h.findViewById(R.id.search_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) h.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard text has three "&" parts: Pokedex numbers, then the CP keyword with each
        // CP, then the HP keyword with each HP, each part a comma list. Each part is compared as a
        // set because this test does not fix the order within a part.
        String[] parts = clipboard.getPrimaryClip().getItemAt(0).getText().toString().split("&");
        assertEquals(3, parts.length);
        String cp = GFun.localizedCP(h);
        String hp = GFun.localizedHP(h);
        assertEquals(new HashSet<>(Arrays.asList("25", "150")), new HashSet<>(Arrays.asList(parts[0].split(","))));
        assertEquals(new HashSet<>(Arrays.asList(cp + pikachu.getCP(), cp + mewtwo.getCP())), new HashSet<>(Arrays.asList(parts[1].split(","))));
        assertEquals(new HashSet<>(Arrays.asList(hp + pikachu.getHP(), hp + mewtwo.getHP())), new HashSet<>(Arrays.asList(parts[2].split(","))));

        CoreFixture.restart();
        // Every scan read back after the restart keeps favourite 3, unread and defendingGym.
        for (ScanResultObject s : DATA_M.getM().scanResultsDict.values()) {
            assertEquals(3, s.favSelection);
            assertTrue(s.unread);
            assertTrue(s.defendingGym);
        }
    }
}
