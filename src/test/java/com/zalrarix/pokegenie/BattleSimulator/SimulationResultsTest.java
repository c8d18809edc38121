package com.zalrarix.pokegenie.BattleSimulator;

import static com.zalrarix.pokegenie.BattleSimulator.BattleSimDriver.next;
import static com.zalrarix.pokegenie.BattleSimulator.BattleSimDriver.proModalShowing;
import static com.zalrarix.pokegenie.BattleSimulator.BattleSimDriver.storeScan;
import static com.zalrarix.pokegenie.BattleSimulator.BattleSimDriver.tryToBuyPro;
import static com.zalrarix.pokegenie.BattleSimulator.BattleSimDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;

import com.android.billingclient.api.BillingClient;
import com.zalrarix.pokegenie.AppProcess;
import com.zalrarix.pokegenie.Pokedex.PokedexDetailsActivity;
import com.zalrarix.pokegenie.Pokefly;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.ScanDetailsActivity;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.MathModel.MathModelSimResult;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GlobalState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * From "find top counters" on: the engine's ranked lists of all
 * Pokemon and of my stored Pokemon, the team result, a counter's details with its full
 * simulation, breakpoints, the Pro-only rerun and breakpoints staying locked, and the team
 * overlay that "find in game" shows through Pokefly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SimulationResultsTest {

    private static ActivityController<SimulationSettingActivity> setup;

    /** Pokefly's stop is not under test here; the next test must not find this test's service running. */
    @After
    public void forgetPokefly() throws Exception {
        if (BillingClient.standInPaid) { // the next test starts unpaid
            BillingClient.standInPaid = false;
            BillingClient.clearStandInPurchases();
            AppProcess.restart();
        }
        if (!Pokefly.isRunning()) {
            return;
        }
        for (String name : new String[]{"running", "instance"}) {
            Field f = Pokefly.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("running") ? (Object) Boolean.FALSE : null);
        }
    }

    /** My stored Pokemon: eight counters of Machamp and one that cannot hurt it. */
    private static void storeMyPokemon() {
        storeScan(150, "Confusion", "Psychic", "40.0", 15, 14, 13);
        storeScan(65, "Confusion", "Psychic", "35.0", 14, 12, 15);
        storeScan(196, "Confusion", "Psychic", "35.0", 12, 15, 10);
        storeScan(282, "Confusion", "Psychic", "30.0", 10, 10, 10);
        storeScan(146, "Fire Spin", "Overheat", "40.0", 15, 15, 15);
        storeScan(384, "Air Slash", "Aerial Ace", "35.0", 13, 13, 13);
        storeScan(6, "Fire Spin", "Blast Burn", "30.0", 11, 12, 13);
        storeScan(244, "Fire Fang", "Overheat", "25.0", 9, 9, 9);
        storeScan(129, "Splash", "Struggle", "10.0", 0, 0, 0);
    }

    /** The setup screen with a custom tier 3 Machamp, my Pokemon or all Pokemon; runs the engine. */
    private static SimulationBestCounterActivity runCounters(boolean myPokemon, boolean customMachamp) {
        setup = Robolectric.buildActivity(SimulationSettingActivity.class).setup();
        SimulationSettingActivity a = setup.get();
        ShadowLooper.idleMainLooper();
        if (customMachamp) {
            a.findViewById(R.id.raid_custom).performClick();
            ShadowLooper.idleMainLooper();
            Spinner boss = a.findViewById(R.id.raid_boss_spinner);
            SpinnerAdapter names = boss.getAdapter();
            for (int i = 0; i < names.getCount(); i++) {
                if (names.getItem(i).toString().equals("Machamp")) {
                    boss.setSelection(i);
                }
            }
            ShadowLooper.idleMainLooper();
            ((Spinner) a.findViewById(R.id.raid_boss_teir_spinner)).setSelection(3);
            ShadowLooper.idleMainLooper();
        }
        a.findViewById(myPokemon ? R.id.my_pokemon : R.id.all_pokemon).performClick();
        a.findViewById(R.id.find_top_counter_button).performClick();
        final SimulationBestCounterActivity s = next(a, SimulationBestCounterActivity.class);
        waitUntil("both engine runs", () -> s.myPokemonLoaded && s.allPokemonLoaded);
        assertEquals(View.GONE, s.findViewById(R.id.loader_content).getVisibility());
        return s;
    }

    /** The counters of a list, in row order, checked to be ranked by effective DPS. */
    private static List<MathModelSimResult> rankedRows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<MathModelSimResult> rows = new ArrayList<>();
        for (int i = 2; i < adapter.getCount(); i++) {
            MathModelSimResult r = (MathModelSimResult) adapter.getItem(i);
            if (r == null) {
                continue;
            }
            if (!rows.isEmpty()) {
                assertTrue("row " + i + " outranks the one above it", r.dpsEff <= rows.get(rows.size() - 1).dpsEff);
            }
            TextView dps = adapter.getView(i, null, list).findViewById(R.id.counter_dps);
            assertEquals(String.format("%.1f", r.dpsEff), dps.getText().toString());
            rows.add(r);
        }
        return rows;
    }

    /**
     * All Pokemon: the list ranks the engine's counters by effective DPS, the best
     * being a real counter; "Edit" goes back to the setup screen on the same list.
     */
    @Test
    public void allPokemonCountersAreRankedByEffectiveDps() {
        SimulationBestCounterActivity s = runCounters(false, false);
        assertEquals(View.VISIBLE, s.findViewById(R.id.all_pokemon_content).getVisibility());
        List<MathModelSimResult> rows = rankedRows(s.findViewById(R.id.all_pokemon_listView));
        assertTrue(rows.size() >= 10);
        assertTrue(rows.get(0).dpsEff > 15);
        assertTrue(rows.get(0).damageDealt > 0 && rows.get(0).damageDealt <= 1);

        s.findViewById(R.id.edit_button).performClick();
        assertTrue(s.isFinishing());
        setup.get().findViewById(R.id.my_pokemon).performClick(); // left on the other list meanwhile
        setup.pause().resume();
        assertEquals(0, GlobalState.sharedState().battleSimNeedToStartOnMyPoke);
        assertEquals(View.VISIBLE, setup.get().findViewById(R.id.all_pokemon_section).getVisibility());
    }

    /**
     * Pro, paid by the test: the Battle Pro bought from the simulator's settings
     * unlocks the relobby and backup-team options; with both on Fast the counters lose less time
     * to regrouping, so the same top counter's effective DPS is higher than with Standard.
     */
    @Test
    public void fastRelobbyFromTheSettingsRaisesEffectiveDps() {
        MathModelSimResult standard = rankedRows(runCounters(false, false).findViewById(R.id.all_pokemon_listView)).get(0);

        BillingClient.standInPaid = true;
        BattleSimSettingsActivity locked = Robolectric.buildActivity(BattleSimSettingsActivity.class).setup().get();
        ((RadioButton) ((ViewGroup) locked.findViewById(R.id.max_revive_segment)).getChildAt(0)).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_purchase_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(DATA_M.getM().battleProVersion);
        BattleSimSettingsActivity pro = Robolectric.buildActivity(BattleSimSettingsActivity.class).setup().get();
        ((RadioButton) ((ViewGroup) pro.findViewById(R.id.max_revive_segment)).getChildAt(0)).performClick();
        ((RadioButton) ((ViewGroup) pro.findViewById(R.id.backup_teams_segment)).getChildAt(0)).performClick();
        assertEquals(1, DATA_M.getM().regroupTimeIndex);
        assertEquals(1, DATA_M.getM().regroupBackupTimeIndex);

        MathModelSimResult fast = rankedRows(runCounters(false, false).findViewById(R.id.all_pokemon_listView)).get(0);
        assertEquals(standard.battlePokemon.pokemonName(), fast.battlePokemon.pokemonName());
        assertTrue(standard.dpsEff + " " + fast.dpsEff, fast.dpsEff > standard.dpsEff);
    }

    /**
     * My Pokemon: the team of the six best of my Pokemon is simulated and saved (and
     * still there when the app's data is loaded again); the
     * individual list is ranked, limited for an unpaid user, and "show more" opens the Pro modal
     * and stays limited after the unpaid purchase.
     */
    @Test
    public void myPokemonTeamIsSimulatedAndTheListStaysLimited() {
        storeMyPokemon();
        SimulationBestCounterActivity s = runCounters(true, true);
        assertEquals(View.VISIBLE, s.findViewById(R.id.battle_team_section).getVisibility());
        String teamResult = ((TextView) s.findViewById(R.id.team_result_section).findViewById(R.id.result_text)).getText().toString();
        assertTrue(teamResult.length() > 0);

        s.findViewById(R.id.indivdual_counters).performClick();
        ListView list = s.findViewById(R.id.battle_listView);
        assertEquals(View.VISIBLE, list.getVisibility());
        List<MathModelSimResult> rows = rankedRows(list);
        assertEquals(6, rows.size());
        assertEquals(3, list.getAdapter().getItemViewType(list.getAdapter().getCount() - 1));

        ArrayList<BattlePokemonObject> saved = DATA_M.getM().battleSaveData.simulatedResult;
        assertEquals(6, saved.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(rows.get(i).battlePokemon.pokemonNum, saved.get(i).pokemonNum);
            assertNotNull(saved.get(i).linkedScan);
        }

        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        assertTrue(proModalShowing(s));
        tryToBuyPro();
        assertFalse(DATA_M.getM().battleProVersion);
        assertEquals(3, list.getAdapter().getItemViewType(list.getAdapter().getCount() - 1));

        // the saved team is there again when the app's data is loaded anew (the overlay reads it)
        DATA_M.getM().setup(RuntimeEnvironment.getApplication());
        ArrayList<BattlePokemonObject> reloaded = DATA_M.getM().battleSaveData.simulatedResult;
        assertEquals(6, reloaded.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(saved.get(i).pokemonNum, reloaded.get(i).pokemonNum);
            assertEquals(saved.get(i).cp(), reloaded.get(i).cp());
        }
    }

    /**
     * An all-Pokemon counter's details show the estimator's result; "run full
     * simulation" replaces it with the simulation's, one row per boss moveset and a best >= median
     * >= worst summary; the counter's card opens its Pokedex page.
     */
    @Test
    public void counterDetailsRunTheFullSimulation() {
        SimulationBestCounterActivity s = runCounters(false, false);
        ListView list = s.findViewById(R.id.all_pokemon_listView);
        MathModelSimResult top = (MathModelSimResult) list.getAdapter().getItem(2);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        final SimulationDetailsActivity d = next(s, SimulationDetailsActivity.class);

        String name = ((TextView) d.findViewById(R.id.bpi_name)).getText().toString();
        assertTrue(name, name.startsWith(top.battlePokemon.pokemonName()));
        assertEquals(d.getString(R.string.estimator_results), ((TextView) d.findViewById(R.id.sim_result_header_text)).getText().toString());
        d.findViewById(R.id.run_full_sim_button).performClick();
        waitUntil("the full simulation", () -> d.findViewById(R.id.run_full_sim_button).getVisibility() == View.GONE);

        assertEquals(View.VISIBLE, d.findViewById(R.id.raid_moveset_section).getVisibility());
        assertTrue(((ViewGroup) d.findViewById(R.id.moveset_section)).getChildCount() >= 2);
        double best = summaryDps(d, R.id.summary_best);
        double median = summaryDps(d, R.id.summary_median);
        double worst = summaryDps(d, R.id.summary_worst);
        assertTrue(best + " " + median + " " + worst, best >= median && median >= worst && worst > 0);

        d.findViewById(R.id.battle_info_view).performClick();
        Intent pokedex = Shadows.shadowOf(d).getNextStartedActivity();
        assertEquals(PokedexDetailsActivity.class.getName(), pokedex.getComponent().getClassName());
        assertEquals(top.battlePokemon.pokemonNum, pokedex.getIntExtra("pokeNum", 0));
    }

    private static double summaryDps(SimulationDetailsActivity d, int id) {
        TextView dps = d.findViewById(id).findViewById(R.id.dps_text);
        return Double.parseDouble(dps.getText().toString());
    }

    /**
     * From the all-Pokemon list breakpoints are free; a breakpoint row moves the level
     * slider there and shows the extra damage and the power-ups it costs.
     */
    @Test
    public void breakpointsOpenFromTheAllPokemonList() {
        SimulationBestCounterActivity s = runCounters(false, false);
        ListView list = s.findViewById(R.id.all_pokemon_listView);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        SimulationDetailsActivity d = next(s, SimulationDetailsActivity.class);
        d.findViewById(R.id.breakpoint_button).performClick();
        BreakpointActivity b = next(d, BreakpointActivity.class);

        TextView level = b.findViewById(R.id.pokemon_level_text);
        assertTrue(level.getText().toString(), level.getText().toString().endsWith(" 40.0"));
        ViewGroup breakpoints = b.findViewById(R.id.breakpoint_section);
        TextView first = null;
        for (int i = 0; i < breakpoints.getChildCount() && first == null; i++) {
            first = breakpoints.getChildAt(i).findViewById(R.id.breakpoint_text);
        }
        assertNotNull(first);
        String row = first.getText().toString(); // "Level 43.0: Confusion deals 34 damage"
        String rowLevel = row.substring(row.indexOf(' ') + 1, row.indexOf(':'));
        String rowDamage = row.replaceAll(".* deals (\\d+) damage.*", "$1");
        first.performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(level.getText().toString(), level.getText().toString().endsWith(" " + rowLevel));
        String move = row.substring(row.indexOf(": ") + 2, row.indexOf(" deals"));
        String quick = ((TextView) b.findViewById(R.id.quick_move_text)).getText().toString();
        String charge = ((TextView) b.findViewById(R.id.charge_move_text)).getText().toString();
        String moveText = quick.startsWith(move) ? quick : charge;
        assertTrue(moveText, moveText.startsWith(move) && moveText.contains(" " + rowDamage + " (+"));
        int powerUps = (int) Math.round((Double.parseDouble(rowLevel) - 40.0) * 2);
        assertTrue(((TextView) b.findViewById(R.id.power_up_text)).getText().toString().endsWith(" " + powerUps));
    }

    /**
     * My Pokemon, unpaid: the team's details show its party, whose members
     * open their stored scans; breakpoints and the x500 rerun show the Pro modal and start nothing.
     */
    @Test
    public void teamDetailsKeepRerunAndBreakpointsLocked() {
        storeMyPokemon();
        SimulationBestCounterActivity s = runCounters(true, true);
        s.findViewById(R.id.team_result_section).performClick();
        SimulationDetailsActivity d = next(s, SimulationDetailsActivity.class);
        assertTrue(d.isTeamResult);
        assertEquals(View.VISIBLE, d.findViewById(R.id.battle_party).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.run_full_sim_button).getVisibility());
        d.findViewById(R.id.battle_party).findViewById(R.id.pokemon3).performClick();
        Intent member = Shadows.shadowOf(d).getNextStartedActivity();
        assertEquals(ScanDetailsActivity.class.getName(), member.getComponent().getClassName());
        assertEquals(DATA_M.getM().battleSaveData.simulatedResult.get(2).linkedScan.id, member.getStringExtra("ScanResultId"));

        d.findViewById(R.id.breakpoint_button).performClick();
        assertTrue(proModalShowing(d));
        assertNull(Shadows.shadowOf(d).getNextStartedActivity());
        tryToBuyPro();

        d.findViewById(R.id.rerun_sim).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(proModalShowing(d));
        assertFalse(DATA_M.getM().battleProVersion);
        assertNull(Shadows.shadowOf(d).getNextStartedActivity());
    }

    /**
     * "Find in game" from the team's details leaves the overlay for Pokefly; when
     * Pokefly starts it shows the saved team floating, copies its search string, copies one
     * member's, minimizes and closes.
     */
    @Test
    public void findInGameShowsTheTeamOverlayFromPokefly() {
        storeMyPokemon();
        SimulationBestCounterActivity s = runCounters(true, true);
        s.findViewById(R.id.team_result_section).performClick();
        SimulationDetailsActivity d = next(s, SimulationDetailsActivity.class);

        d.findViewById(R.id.context_button).performClick();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = findList(popup.getContentView());
        int findInGame = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItemImpl) menu.getAdapter().getItem(i)).getItemId() == R.id.find_in_pogo) {
                findInGame = i;
            }
        }
        menu.performItemClick(menu.getAdapter().getView(findInGame, null, menu), findInGame, findInGame);
        ShadowLooper.idleMainLooper();
        assertTrue(DATA_M.getM().passBy.needToShowBattleOverlay);

        Pokefly fly = Robolectric.buildService(Pokefly.class,
                Pokefly.createIntent(RuntimeEnvironment.getApplication(), 40, 0, false, false)).create().get();
        fly.onStartCommand(Pokefly.createIntent(fly, 40, 0, false, false), 0, 1);
        ShadowLooper.idleMainLooper();
        WindowManager wm = (WindowManager) fly.getSystemService(Context.WINDOW_SERVICE);
        View overlay = null;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(R.id.raid_boss_text) != null) {
                overlay = v;
            }
        }
        assertNotNull(overlay);
        assertEquals(DATA_M.getM().battleSaveData.defenderName, ((TextView) overlay.findViewById(R.id.raid_boss_text)).getText().toString());

        ClipboardManager clip = (ClipboardManager) fly.getSystemService(Context.CLIPBOARD_SERVICE);
        ArrayList<BattlePokemonObject> team = DATA_M.getM().battleSaveData.simulatedResult;
        overlay.findViewById(R.id.action_copy).performClick();
        ShadowLooper.idleMainLooper(); // the overlay's buttons take one click per frame
        assertEquals(DATA_M.getM().generateRaidTeamSearchStringScan(team, true), clip.getPrimaryClip().getItemAt(0).getText().toString());
        overlay.findViewById(R.id.pokemon2).performClick();
        String member = clip.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(member, member.startsWith(team.get(1).pokemonNum + "&" + fly.getString(R.string.CP) + team.get(1).cp() + "&@"));

        overlay.findViewById(R.id.expand_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, overlay.getVisibility());
        overlay.findViewById(R.id.close_button).performClick();
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(overlay));
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }
}
