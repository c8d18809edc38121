/*
 * Robolectric tests that reach the scan details screen the way a user does, by tapping a row of
 * the history list, and then check its figures, arrows, switches, popups and menu actions. Each
 * test starts from setUp, which resets the app's data through CoreFixture and stores three scans a
 * day apart; tapRow opens the history, taps a row, builds the details activity from the intent
 * that tap started, and lets background and main-looper work finish. Tests read views and the
 * shared DATA_M singleton, including its passBy fields. Where a change must outlast the session,
 * they call CoreFixture.restart and read the scan back from the reloaded store.
 */
package com.zalrarix.pokegenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrarix.pokegenie.Pokedex.PokedexDetailsActivity;
import com.zalrarix.pokegenie.PvPIV.PvPCalcResult;
import com.zalrarix.pokegenie.PvPIV.PvpCandidateActivity;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.IVComb;
import com.zalrarix.pokegenie.pokegenie.MergeScan;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Scan details: opened from a row of "My Pokémon", with its figures, arrows, switches
 * and menu actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScanDetailsTest {
    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86,400,000; the L suffix makes the
     * multiplication long, and the scan times below are spaced by it.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private ScanResultObject pikachu;
    private ScanResultObject bulbasaur;
    private ScanResultObject snorlax;
    /**
     * Set by tapRow and kept so a test can cycle the history screen's lifecycle after changing the
     * store, as the merge test does.
     */
    private ActivityController<HistoryActivity> history;

    /** Three scans, Snorlax newest, Pikachu oldest; the history sorted by scan date (newest first). */
    @After
    public void tearDown() throws Exception {
        // JUnit runs this after every test, passed or failed, so the fixture is finished even when
        // an assertion throws.
        CoreFixture.finish();
    }

    /**
     * The order matters: the fixture is restarted first, the trainer level is saved before any
     * scan exists, and only then are the scans stored.
     */
    @Before
    public void setUp() throws Exception {
        CoreFixture.restart();
        CoreFixture.runTasksInline();
        DATA_M.getM().saveTrainerLevel(40);
        // Base scan time in epoch milliseconds; each later scan is one DAY newer, so the history,
        // newest first, is Snorlax (0), Bulbasaur (1), Pikachu (2), the positions the arrow tests
        // rely on.
        long t = 1_600_000_000_000L;
        // Arguments as this file uses them: Pokédex number, attack, defence and stamina IVs,
        // level, dust, scan time.
        pikachu = CoreFixture.storeScan(25, 15, 15, 15, "20", 2500, t);
        bulbasaur = CoreFixture.storeScan(1, 10, 12, 14, "25", 4000, t + DAY);
        snorlax = CoreFixture.storeScan(143, 4, 8, 12, "30", 5000, t + 2 * DAY);
    }

    /** Details of the given history row, opened by tapping it. */
    private ActivityController<ScanDetailsActivity> tapRow(ScanResultObject scan) throws InterruptedException {
        // Kept in the field so the merge test can resume this same history screen later.
        history = HistoryScreenTest.openHistory();
        HistoryActivity h = history.get();
        ListView lv = h.findViewById(R.id.history_listView);
        // The row's position in the list as shown; a scan not in the list gives -1 and the tap
        // below goes nowhere useful.
        int i = HistoryScreenTest.rows(h).indexOf(scan);
        // A null view is passed because only the position and id are needed to pick the row.
        lv.performItemClick(null, i, i);
        // The intent the tap started, checked for target class and scan id, so the details screen
        // is opened exactly as the app would open it.
        Intent intent = shadowOf(h).getNextStartedActivity();
        assertEquals(ScanDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(scan.id, intent.getStringExtra("ScanResultId"));
        ActivityController<ScanDetailsActivity> c = Robolectric.buildActivity(ScanDetailsActivity.class, intent).setup();
        // Background work is awaited and then the main looper idled, so results posted back to the
        // UI reach the views before the test reads them.
        CoreFixture.awaitBackground();
        ShadowLooper.idleMainLooper();
        return c;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** "3-15", or "15" when all combinations agree, for attack (0), defence (1) or stamina (2). */
    private static String range(List<IVComb> ivs, int stat) {
        // lo starts at the highest IV and hi at the lowest, so the first combination sets both;
        // for attack values 3, 10 and 15 the result is "3-15", for a single value 7 it is "7".
        int lo = 15, hi = 0;
        for (IVComb c : ivs) {
            // Any stat index other than 0 or 1 reads stamina.
            int v = stat == 0 ? c.attackIV : stat == 1 ? c.defenseIV : c.staminaIV;
            lo = Math.min(lo, v);
            hi = Math.max(hi, v);
        }
        return lo == hi ? String.valueOf(lo) : lo + "-" + hi;
    }

    /**
     * Calls the activity's handler directly with a fake item instead of opening the menu, then
     * idles the looper so work the action posts has run; the returned flag tells whether the
     * action was handled.
     */
    private static boolean menu(ScanDetailsActivity d, int id) {
        boolean r = d.onOptionsItemSelected(new RoboMenuItem(id));
        ShadowLooper.idleMainLooper();
        return r;
    }

    /**
     * A tapped row opens its scan's details: name, CP, HP, levels, IVs and the max
     * stats of each member of its evolution line; the arrows step through the list in its order
     * and stop at its ends, leaving the position for the list to scroll back to.
     */
    @Test
    public void rowOpensDetailsAndArrowsStepThroughTheList() throws Exception {
        ScanDetailsActivity d = tapRow(bulbasaur).get();
        assertEquals(bulbasaur.localizedName(), d.getTitle().toString());
        assertEquals(String.valueOf(bulbasaur.getCP()), text(d, R.id.details_poke_CP));
        assertEquals(String.valueOf(bulbasaur.getHP()), text(d, R.id.details_poke_HP));
        String[] levels = bulbasaur.pokemonLevelsString();
        String level = text(d, R.id.details_level_value);
        // The label starts with the first of the scan's level strings and must also show the
        // stored level 25.
        assertTrue(level, level.startsWith(levels[0]));
        assertTrue(level, level.contains("25"));
        List<IVComb> ivs = bulbasaur.filteredPossibleIVs();
        assertEquals(range(ivs, 0), text(d, R.id.iv_atk_value));
        assertEquals(range(ivs, 1), text(d, R.id.iv_def_value));
        assertEquals(range(ivs, 2), text(d, R.id.iv_sta_value));
        String rate = text(d, R.id.iv_rate_textView);
        // Both ends of the IV percentage are rounded as the screen shows them, e.g. an ivLower of
        // 0.804 gives "80%".
        assertTrue(rate, rate.contains(Math.round(bulbasaur.ivLower * 100) + "%")
                && rate.contains(Math.round(bulbasaur.ivUpper * 100) + "%"));

        // one max-stats row per member of the evolution line, each at least the scan's CP/HP
        List<PokemonObject> line = DATA_M.getM().getAllPokemonInEvolutionLineScan(bulbasaur, true);
        ListView maxStats = d.findViewById(R.id.detail_maxStatsList);
        // The Bulbasaur line has at least three members, so first and last rows differ.
        assertTrue(line.size() >= 3);
        assertEquals(line.size(), maxStats.getAdapter().getCount());
        for (int i = 0; i < line.size(); i++) {
            MaxStatsObject m = (MaxStatsObject) maxStats.getAdapter().getItem(i);
            assertEquals(line.get(i).localizedName(), m.pokemonName);
            // Every evolution's max CP is strictly above the scan's CP, while its max HP only
            // needs to be at least the scan's HP.
            assertTrue(m.maxCPLower <= m.maxCPUpper && m.maxCPLower > bulbasaur.getCP());
            assertTrue(m.maxHPLower <= m.maxHPUpper && m.maxHPLower >= bulbasaur.getHP());
            android.view.View row = maxStats.getAdapter().getView(i, null, maxStats);
            String cp = ((TextView) row.findViewById(R.id.max_stats_cp)).getText().toString();
            assertTrue(cp, cp.contains(String.valueOf(m.maxCPUpper)));
        }
        MaxStatsObject first = (MaxStatsObject) maxStats.getAdapter().getItem(0);
        MaxStatsObject last = (MaxStatsObject) maxStats.getAdapter().getItem(line.size() - 1);
        // The last member of the line reaches a higher max CP than the first.
        assertTrue(last.maxCPUpper > first.maxCPUpper);

        // Right steps to the next, older scan: Bulbasaur at position 1 becomes Pikachu at 2, and 2
        // is stored for the list to scroll back to.
        d.findViewById(R.id.right_arrow).performClick();
        assertEquals(pikachu.localizedName(), d.getTitle().toString());
        assertEquals(String.valueOf(pikachu.getCP()), text(d, R.id.details_poke_CP));
        assertEquals(2, DATA_M.getM().passBy.detailsScrollToIndex);
        // Pikachu is the last row, so another right tap leaves it shown.
        d.findViewById(R.id.right_arrow).performClick();
        assertEquals(pikachu.localizedName(), d.getTitle().toString());
        // Two left taps go from position 2 back to Snorlax at 0, and a third at position 0 changes
        // nothing.
        d.findViewById(R.id.left_arrow).performClick();
        d.findViewById(R.id.left_arrow).performClick();
        assertEquals(snorlax.localizedName(), d.getTitle().toString());
        assertEquals(0, DATA_M.getM().passBy.detailsScrollToIndex);
        d.findViewById(R.id.left_arrow).performClick();
        assertEquals(snorlax.localizedName(), d.getTitle().toString());
    }

    /**
     * The battle-exclusion switch and the buddy switch are saved with the scan (the buddy
     * shown one level up); a second buddy takes the place of the first.
     */
    @Test
    public void switchesSaveGymExclusionAndBuddy() throws Exception {
        ScanDetailsActivity d = tapRow(pikachu).get();
        ((Switch) d.findViewById(R.id.defending_gym_switch)).performClick();
        ((Switch) d.findViewById(R.id.buddy_boost_switch)).performClick();
        // The switches change the very scan object held in the store, so the fields can be read
        // without reloading.
        assertTrue(pikachu.defendingGym);
        assertTrue(pikachu.buddyBoost);
        String level = text(d, R.id.details_level_value);
        String[] levels = pikachu.pokemonLevelsString();
        // With the buddy switch on, the level shown starts with the buddy-boosted form of the
        // scan's first level.
        assertTrue(level, level.startsWith(DATA_M.getM().buddyBoostLevel(levels[0])));

        // Left from Pikachu (position 2) moves to Bulbasaur (position 1), where the buddy switch
        // is turned on for a second scan.
        d.findViewById(R.id.left_arrow).performClick();
        ((Switch) d.findViewById(R.id.buddy_boost_switch)).performClick();
        assertTrue(bulbasaur.buddyBoost);

        // After a reload Pikachu keeps its gym exclusion but not its buddy flag, which Bulbasaur
        // now holds.
        CoreFixture.restart();
        assertTrue(DATA_M.getM().scanResultsDict.get(pikachu.id).defendingGym);
        assertFalse(DATA_M.getM().scanResultsDict.get(pikachu.id).buddyBoost);
        assertTrue(DATA_M.getM().scanResultsDict.get(bulbasaur.id).buddyBoost);
    }

    /**
     * The power-up calculator (menu and button) and all IV combinations open as popups;
     * the combinations are the scan's, and Continue closes them.
     */
    @Test
    public void powerupCalculatorAndAllIvCombinations() throws Exception {
        ScanDetailsActivity d = tapRow(snorlax).get();
        // The menu action reports itself handled and opens the calculator popup.
        assertTrue(menu(d, R.id.action_powerup));
        Dialog powerup = ShadowDialog.getLatestDialog();
        assertTrue(powerup.isShowing());
        d.findViewById(R.id.details_powerup_button).performClick();
        // The button opens another popup rather than returning the one the menu opened.
        assertTrue(ShadowDialog.getLatestDialog() != powerup && ShadowDialog.getLatestDialog().isShowing());

        d.findViewById(R.id.all_comb_button).performClick();
        Dialog combs = ShadowDialog.getLatestDialog();
        ListView list = combs.findViewById(R.id.iv_comb_list);
        List<IVComb> expected = snorlax.filteredPossibleIVs();
        // The list holds one row per possible combination of the scan, in the same count as
        // filteredPossibleIVs.
        assertEquals(expected.size(), list.getAdapter().getCount());
        boolean found = false;
        for (IVComb c : expected) {
            // The IVs Snorlax was stored with, 4/8/12, must be among the combinations.
            found |= c.attackIV == 4 && c.defenseIV == 8 && c.staminaIV == 12;
        }
        assertTrue(found);
        combs.findViewById(R.id.iv_comb_continue).performClick();
        assertFalse(combs.isShowing());
    }

    /**
     * Copy name and copy search string fill the clipboard; moveset, merge evolution, PvP
     * candidates and the Pokedex entry start their screens with the scan; merge history opens
     * only with a history; delete removes the scan and closes.
     */
    @Test
    public void menuActionsCopyOpenAndDelete() throws Exception {
        ActivityController<ScanDetailsActivity> details = tapRow(pikachu);
        ScanDetailsActivity d = details.get();
        ClipboardManager clipboard = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);

        menu(d, R.id.action_search_string);
        // The search string joins the Pokédex number, the localized CP prefix with the CP and the
        // localized HP prefix with the HP by "&"; with prefixes "cp" and "hp", CP 500 and HP 80
        // give "25&cp500&hp80".
        assertEquals("25&" + GFun.localizedCP(d) + pikachu.getCP() + "&" + GFun.localizedHP(d) + pikachu.getHP(),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menu(d, R.id.action_copy);
        String name = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied name equals what the currently chosen template builds for this scan, and the
        // toast repeats it.
        assertEquals(DATA_M.getM().renamePreferences.currentRenameBlock(pikachu).contructRenameString(), name);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(name));

        menu(d, R.id.action_moveset);
        Intent moveset = shadowOf(d).getNextStartedActivity();
        assertEquals(MovesetActivity.class.getName(), moveset.getComponent().getClassName());
        assertEquals(pikachu.id, moveset.getStringExtra("ScanResultId"));
        // Position 1 of each spinner is chosen, then Continue saves both moves on the scan and
        // closes the screen.
        MovesetActivity ms = Robolectric.buildActivity(MovesetActivity.class, moveset).setup().get();
        ((Spinner) ms.findViewById(R.id.move_quick_spinner)).setSelection(1);
        ((Spinner) ms.findViewById(R.id.move_charge_spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        ms.findViewById(R.id.move_continue).performClick();
        assertTrue(ms.isFinishing());
        assertNotNull(pikachu.quickMove);
        assertNotNull(pikachu.chargeMove);
        ActivityController<ScanDetailsActivity> dc = details;
        // Pausing and resuming the details lets it show the moves just saved.
        dc.pause().resume();
        assertEquals(pikachu.localizedQuickMove(), text(d, R.id.iv_move_quick));

        menu(d, R.id.action_merge_evol);
        Intent merge = shadowOf(d).getNextStartedActivity();
        assertEquals(MegeEvolActivity.class.getName(), merge.getComponent().getClassName());
        // The details activity is handed over through passBy for the merge screen to use.
        assertSame(d, DATA_M.getM().passBy.detailsActivity);

        menu(d, R.id.action_pvp);
        Intent pvp = shadowOf(d).getNextStartedActivity();
        assertEquals(PvpCandidateActivity.class.getName(), pvp.getComponent().getClassName());
        // The PvP action passes this scan and a computed full result through passBy before
        // starting the candidates screen.
        assertSame(pikachu, DATA_M.getM().passBy.passByScan);
        assertNotNull(DATA_M.getM().passBy.pvpFullResult);
        assertFalse(Robolectric.buildActivity(PvpCandidateActivity.class, pvp).setup().get().isFinishing());

        menu(d, R.id.action_pokedex);
        Intent dex = shadowOf(d).getNextStartedActivity();
        assertEquals(PokedexDetailsActivity.class.getName(), dex.getComponent().getClassName());
        assertEquals(25, dex.getIntExtra("pokeNum", -1));
        assertFalse(Robolectric.buildActivity(PokedexDetailsActivity.class, dex).setup().get().isFinishing());

        menu(d, R.id.action_merge_history);
        // The scan has no merge history yet, so the action starts no activity.
        assertNull(shadowOf(d).getNextStartedActivity());
        // One earlier scan is added to the history, so the merge history screen shows exactly one
        // row.
        pikachu.prevScanResults = new ArrayList<>();
        pikachu.prevScanResults.add(new MergeScan(bulbasaur));
        menu(d, R.id.action_merge_history);
        Intent mergeHistory = shadowOf(d).getNextStartedActivity();
        assertEquals(MergeHistoryActivity.class.getName(), mergeHistory.getComponent().getClassName());
        MergeHistoryActivity mh = Robolectric.buildActivity(MergeHistoryActivity.class, mergeHistory).setup().get();
        assertEquals(1, ((ListView) mh.findViewById(R.id.merge_list)).getAdapter().getCount());

        // Delete closes the details and removes the scan from memory, and the reload shows it gone
        // from the store too, leaving 2 of the 3 scans.
        menu(d, R.id.action_delete);
        assertTrue(d.isFinishing());
        assertNull(DATA_M.getM().scanResultsDict.get(pikachu.id));
        CoreFixture.restart();
        assertNull(DATA_M.getM().scanResultsDict.get(pikachu.id));
        assertEquals(2, DATA_M.getM().scanResultsDict.size());
    }

    /** The PvP action of a pinned scan reached with the arrows opens that scan's own PvP candidates. */
    @Test
    public void pvpActionOfAPinnedScanReachedByTheArrowsGetsItsOwnCandidates() throws Exception {
        ScanDetailsActivity d = tapRow(bulbasaur).get();
        menu(d, R.id.action_pvp);
        Intent pvp = shadowOf(d).getNextStartedActivity();
        Robolectric.buildActivity(PvpCandidateActivity.class, pvp).setup().get()
                .findViewById(R.id.pvp_candidate_pin).performClick();
        assertTrue(bulbasaur.pvpPinned);

        // Stepping to Pikachu and back, with background work awaited in between, must not leave
        // Pikachu's PvP data behind.
        d.findViewById(R.id.right_arrow).performClick();
        CoreFixture.awaitBackground();
        ShadowLooper.idleMainLooper();
        d.findViewById(R.id.left_arrow).performClick();
        menu(d, R.id.action_pvp);
        assertSame(bulbasaur, DATA_M.getM().passBy.passByScan);
        List<PvPCalcResult> great = DATA_M.getM().passBy.pvpFullResult.fullResultsGreat;
        assertFalse(great.isEmpty());
        for (PvPCalcResult r : great) {
            // Great League candidates must be Pokédex numbers 1 to 3, the Bulbasaur line, not
            // Pikachu's.
            assertTrue("Great League candidate #" + r.pokeNum, r.pokeNum >= 1 && r.pokeNum <= 3);
        }
    }

    /**
     * Edit catch date: a year outside 1000-9999, a month outside 1-12 or a day outside 1-31 is
     * refused with a message naming the field and nothing is saved; a valid date is saved and
     * shown.
     */
    @Test
    public void editCatchDateRefusesAnImpossibleDate() throws Exception {
        ScanDetailsActivity d = tapRow(pikachu).get();
        menu(d, R.id.action_edit_capture_date);
        Dialog modal = ShadowDialog.getLatestDialog();
        EditText year = modal.findViewById(R.id.year_text_input);
        EditText month = modal.findViewById(R.id.month_text_input);
        EditText day = modal.findViewById(R.id.day_text_input);
        // Each row is year, month, day and the field the message must name; every value lies just
        // outside its allowed range.
        String[][] refused = {
                {"999", "5", "5", "Year"}, {"10000", "5", "5", "Year"},
                {"2020", "0", "5", "Month"}, {"2020", "13", "5", "Month"},
                {"2020", "5", "0", "Day"}, {"2020", "5", "32", "Day"},
        };
        for (String[] r : refused) {
            year.setText(r[0]);
            month.setText(r[1]);
            day.setText(r[2]);
            modal.findViewById(R.id.add_button).performClick();
            // Maps the row's label to the string resource that the refusal message formats in.
            int field = r[3].equals("Year") ? R.string.Year : r[3].equals("Month") ? R.string.Month : R.string.Day;
            assertEquals(String.format(d.getString(R.string.entered_invalid_value), d.getString(field)), ShadowToast.getTextOfLatestToast());
            assertTrue(modal.isShowing());
            // A refused date leaves the dialog open and sets no catch date.
            assertFalse(pikachu.hasCatchDate());
        }

        // The lowest allowed year with the highest month and day, all on the edges of their
        // ranges, is accepted.
        year.setText("1000");
        month.setText("12");
        day.setText("31");
        modal.findViewById(R.id.add_button).performClick();
        assertFalse(modal.isShowing());
        assertEquals(1000, pikachu.captureYear);
        assertTrue(text(d, R.id.details_catch_date).contains("1000"));
        // Reloaded from the store, all three parts of the date are kept.
        CoreFixture.restart();
        ScanResultObject back = DATA_M.getM().scanResultsDict.get(pikachu.id);
        assertEquals(1000, back.captureYear);
        assertEquals(12, back.captureMonth);
        assertEquals(31, back.captureDay);
    }

    /**
     * Merge evolution: from a Venusaur's details the Mega Venusaur scan of the same IVs is
     * offered; merging keeps one scan, the mega one is gone from the store, from the list the
     * arrows step through and from "My Pokémon".
     */
    @Test
    public void mergeEvolutionJoinsTheMegaScan() throws Exception {
        long t = 1_600_000_000_000L;
        // Venusaur (number 3) and its Mega form share IVs 10/11/12 and are stored one and two days
        // after Snorlax, so the mega scan is the newest.
        ScanResultObject venusaur = CoreFixture.storeScan(3, 10, 11, 12, "30", 5000, t + 3 * DAY);
        ScanResultObject mega = CoreFixture.storeScan(3, "Mega", 10, 11, 12, "30", 5000, t + 4 * DAY);
        assertTrue(DATA_M.getM().isMegaForm(mega.form));
        // by scan date: mega, venusaur, snorlax, bulbasaur, pikachu
        ScanDetailsActivity d = tapRow(venusaur).get();

        menu(d, R.id.action_merge_evol);
        Intent intent = shadowOf(d).getNextStartedActivity();
        MegeEvolActivity m = Robolectric.buildActivity(MegeEvolActivity.class, intent).setup().get();
        ListView candidates = m.findViewById(R.id.merge_list);
        // Only the mega scan with the same IVs is offered as a merge partner.
        assertEquals(1, candidates.getAdapter().getCount());
        assertSame(mega, candidates.getAdapter().getItem(0));
        candidates.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(m.isFinishing());
        assertNull(DATA_M.getM().scanResultsDict.get(mega.id));
        assertNotNull(DATA_M.getM().scanResultsDict.get(venusaur.id));

        // With the mega scan gone Venusaur is the first row, so a left tap stays on it and a right
        // tap reaches Snorlax.
        d.findViewById(R.id.left_arrow).performClick();
        assertEquals(String.valueOf(venusaur.getCP()), text(d, R.id.details_poke_CP));
        d.findViewById(R.id.right_arrow).performClick();
        assertEquals(snorlax.localizedName(), d.getTitle().toString());

        // The history screen is stopped and restarted so it rebuilds its rows from the store,
        // leaving four scans and no mega one.
        history.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        List<ScanResultObject> rows = HistoryScreenTest.rows(history.get());
        assertEquals(4, rows.size());
        assertFalse(rows.contains(mega));
    }
}
