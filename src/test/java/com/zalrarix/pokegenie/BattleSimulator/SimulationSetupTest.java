/*
 * Robolectric tests that drive SimulationSettingActivity and the screens around it by clicks, then
 * read the outcome from the DATA_M singleton's passBy hand-off fields and from the intents the
 * screens start. Any passBy input, such as raidList or battleSimStartDefener, has to be set before
 * openSetup, because the assertions show the screen picks it up when it opens. findTopCounters is
 * the common exit: it presses the run button and returns the BattleSimParams left in passBy. After
 * a spinner or switch changes, the main looper is idled so its listeners have run before anything
 * is read. battleIntroShown, stored settings and the Pro flag live in the singleton, and
 * DATA_M.setup reloads them to check that they persist.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import static com.zalrarix.pokegenie.BattleSimulator.BattleSimDriver.next;
import static com.zalrarix.pokegenie.BattleSimulator.BattleSimDriver.proModalShowing;
import static com.zalrarix.pokegenie.BattleSimulator.BattleSimDriver.tryToBuyPro;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zalrarix.pokegenie.Filter.FilterBattleSimActivity;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.MovesetActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimParams;
import com.zalrarix.pokegenie.BattleSimulator.Data.DefenderPlaceholderObject;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The battle simulator setup screen: opened from the home screen's tile, the
 * boss, its moveset, weather, friendship, dodge and the all-Pokemon options go into the run that
 * "find top counters" starts; the Pro-only options stay locked for an unpaid user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SimulationSetupTest {

    /**
     * Sets the remote config defaults to an empty map after each test, so defaults set during one
     * test do not carry into the next.
     */
    @After
    public void clearRemoteConfig() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.<String, Object>emptyMap());
    }

    /**
     * setup() takes the activity through create, start, resume and visible. Idling the main looper
     * afterwards runs posted work, such as spinner selection callbacks and the intro dialog,
     * before any assertion. The controller is returned so a test can pause and resume the screen,
     * which is how returning from a child screen is imitated.
     */
    private static ActivityController<SimulationSettingActivity> openSetup() {
        ActivityController<SimulationSettingActivity> c = Robolectric.buildActivity(SimulationSettingActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /**
     * The click must start SimulationBestCounterActivity and place a defender in
     * passBy.simDefender. The run's settings are read from passBy.battleSimParams, not from the
     * intent. Each call makes its own click, so calling it twice checks two separate runs.
     */
    private static BattleSimParams findTopCounters(SimulationSettingActivity a) {
        a.findViewById(R.id.find_top_counter_button).performClick();
        Intent run = Shadows.shadowOf(a).getNextStartedActivity();
        assertNotNull(run);
        assertEquals(SimulationBestCounterActivity.class.getName(), run.getComponent().getClassName());
        assertNotNull(DATA_M.getM().passBy.simDefender);
        return DATA_M.getM().passBy.battleSimParams;
    }

    /**
     * Tests check only how this text ends, so whatever comes before the CP/HP part is not fixed.
     */
    private static String stats(SimulationSettingActivity a) {
        return ((TextView) a.findViewById(R.id.pi_stats)).getText().toString();
    }

    /**
     * Expected card suffix computed with battleM's raid formulas, so the tests check which number,
     * form and tier reach the card, not the formulas. For example, cp 1000 and hp 2000 give "1000
     * / HP 2000".
     */
    private static String bossStats(int num, String form, int tier) {
        int cp = DATA_M.getM().battleM.cpForRaidBoss(num, form, tier);
        int hp = DATA_M.getM().battleM.hpForRaidBoss(num, form, tier);
        return cp + " / HP " + hp;
    }

    /**
     * The home tile opens the setup screen; on the first run the instruction modal shows
     * once; the "Current" list is the raid list the home screen hands over (its live raids), with
     * the chosen boss's CP and HP on the boss card.
     */
    @Test
    public void homeTileOpensSetupWithTheHomeRaidList() {
        // The home screen is built on its own so its tile click can be followed into the setup
        // screen.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.tools_battle_sim).performClick();
        // Copied right after the tile click, so the expected list stays as the home screen handed
        // it over.
        ArrayList<DefenderPlaceholderObject> handed = new ArrayList<>(DATA_M.getM().passBy.raidList);
        // At least two raids, so the count check and the mapping from selection back to a boss
        // mean something.
        assertTrue(handed.size() > 1);
        // Precondition: the intro has not been shown yet, so the next assertion proves that
        // opening the screen sets the flag.
        assertFalse(DATA_M.getM().battleIntroShown);
        SimulationSettingActivity a = next(home, SimulationSettingActivity.class);

        assertTrue(DATA_M.getM().battleIntroShown);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.rc_recycleView));
        Spinner boss = a.findViewById(R.id.raid_boss_spinner);
        assertEquals(handed.size(), boss.getCount());
        // Uses the spinner position as an index into the handed list, which relies on the spinner
        // keeping the list's order.
        DefenderPlaceholderObject chosen = handed.get(boss.getSelectedItemPosition());
        assertTrue(stats(a), stats(a).endsWith(bossStats(chosen.getPokemonNum(), chosen.form, chosen.teirLevel)));
        // In Current mode each boss brings its own tier, so the tier spinner is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.raid_boss_teir_spinner).getVisibility());

        // Clears the recorded dialogs before a second open. A null latest dialog shows that the
        // intro stays off while battleIntroShown is still true in the singleton.
        ShadowDialog.reset();
        openSetup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * From a raid screen: the raid list and the boss handed over through passBy (as
     * RaidCordFragment and DamageVerificationActivity do) give the list and the preselected boss.
     */
    @Test
    public void raidScreenHandsOverItsListAndBoss() {
        // Three bosses given as {number, tier}. Form is null, so the plain species stats are used.
        ArrayList<DefenderPlaceholderObject> raids = new ArrayList<>();
        for (int[] boss : new int[][]{{150, 5}, {68, 3}, {25, 1}}) {
            DefenderPlaceholderObject d = new DefenderPlaceholderObject();
            d.setPokeNum(boss[0], null);
            d.teirLevel = boss[1];
            raids.add(d);
        }
        // A separate object equal in number and tier to the second entry. Position 1 being
        // selected shows the preselection matches by content, not by reference.
        DefenderPlaceholderObject chosen = new DefenderPlaceholderObject();
        chosen.setPokeNum(68, null);
        chosen.teirLevel = 3;
        // Must be set before openSetup, because the screen reads them when it opens.
        DATA_M.getM().passBy.raidList = raids;
        DATA_M.getM().passBy.battleSimStartDefener = chosen;

        SimulationSettingActivity a = openSetup().get();
        Spinner boss = a.findViewById(R.id.raid_boss_spinner);
        assertEquals(3, boss.getCount());
        assertEquals(1, boss.getSelectedItemPosition());
        assertTrue(stats(a), stats(a).endsWith(bossStats(68, null, 3)));
        // The right arrow moves the selection one step, from 1 to 2, and the card switches to
        // number 25, tier 1.
        a.findViewById(R.id.raid_right).performClick();
        assertEquals(2, boss.getSelectedItemPosition());
        assertTrue(stats(a), stats(a).endsWith(bossStats(25, null, 1)));
        // With the tier 1 boss selected the multiple-teams switch is disabled. In the
        // multiple-teams test, the default tier 5 boss enables it.
        assertFalse(((Switch) a.findViewById(R.id.multiple_teams_switch)).isEnabled());
    }

    /**
     * A custom boss takes the chosen tier (card and run); back on "Current" the tier
     * spinner hides and the current boss keeps its own tier.
     */
    @Test
    public void customBossTakesTheChosenTierAndCurrentKeepsItsOwn() {
        // With no passBy hand-off, the default current boss is number 3, form "Mega", tier 5.
        SimulationSettingActivity a = openSetup().get();
        // Kept so the card can be compared after switching back to Current.
        String currentStats = stats(a);
        assertTrue(currentStats, currentStats.endsWith(bossStats(3, "Mega", 5)));

        // Custom mode shows the tier spinner and fills the boss spinner with a name list.
        a.findViewById(R.id.raid_custom).performClick();
        ShadowLooper.idleMainLooper();
        Spinner tier = a.findViewById(R.id.raid_boss_teir_spinner);
        assertEquals(View.VISIBLE, tier.getVisibility());
        Spinner boss = a.findViewById(R.id.raid_boss_spinner);
        SpinnerAdapter names = boss.getAdapter();
        // Stays -1 until the adapter entry whose text is "Machamp" is found; the last match wins.
        int machamp = -1;
        for (int i = 0; i < names.getCount(); i++) {
            if (names.getItem(i).toString().equals("Machamp")) {
                machamp = i;
            }
        }
        boss.setSelection(machamp);
        // Idled between the two selections so the boss listener has updated the card before the
        // tier changes.
        ShadowLooper.idleMainLooper();
        tier.setSelection(3); // "Tier 3"
        ShadowLooper.idleMainLooper();
        assertEquals("Machamp", ((TextView) a.findViewById(R.id.pi_name)).getText().toString());
        assertTrue(stats(a), stats(a).endsWith(bossStats(68, null, 3)));

        // The run's defender takes the custom boss and chosen tier: number 68, raidLevel 3, and HP
        // from the tier 3 formula.
        findTopCounters(a);
        BattlePokemonObject defender = DATA_M.getM().passBy.simDefender;
        assertEquals(68, defender.pokemonNum);
        assertEquals(3, defender.raidLevel);
        assertEquals(DATA_M.getM().battleM.hpForRaidBoss(68, null, 3), defender.hp);

        // Back on Current, the card returns to exactly the saved text and the run uses the current
        // boss's tier 5.
        a.findViewById(R.id.raid_current).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, tier.getVisibility());
        assertEquals(currentStats, stats(a));
        findTopCounters(a);
        assertEquals(5, DATA_M.getM().passBy.simDefender.raidLevel);
    }

    /**
     * The moveset section opens MovesetActivity on the boss's placeholder scan; the moves
     * written there show as chips and go into the boss of the run.
     */
    @Test
    public void bossMovesetGoesIntoTheRun() {
        // The controller is kept so pause/resume can stand for coming back from MovesetActivity.
        ActivityController<SimulationSettingActivity> c = openSetup();
        SimulationSettingActivity a = c.get();
        // Before any moveset is chosen, the quick-move chip shows the simulate_all text.
        assertEquals(a.getString(R.string.simulate_all), ((TextView) a.findViewById(R.id.move_quick)).getText().toString());

        // The click starts MovesetActivity with hideLegacy set, and puts a placeholder scan for
        // the boss, number 3, into passBy.passByScan.
        a.findViewById(R.id.move_section).performClick();
        Intent moves = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(MovesetActivity.class.getName(), moves.getComponent().getClassName());
        assertTrue(moves.getBooleanExtra("hideLegacy", false));
        ScanResultObject placeholder = DATA_M.getM().passBy.passByScan;
        assertEquals(3, placeholder.getPokemonNumber());
        // what MovesetActivity writes into the placeholder scan before it finishes
        placeholder.quickMove = "Vine Whip";
        placeholder.chargeMove = "Petal Blizzard";
        // On resume the screen reads the placeholder's moves again, so its chips reflect what was
        // written.
        c.pause().resume();
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, a.findViewById(R.id.move_charge).getVisibility());
        // The chip shows the localized charge-move name, while the run's defender below keeps the
        // raw move strings.
        assertEquals(placeholder.localizedChargedMove(), ((TextView) a.findViewById(R.id.move_charge)).getText().toString());
        findTopCounters(a);
        assertEquals("Vine Whip", DATA_M.getM().passBy.simDefender.quickMove);
        assertEquals("Petal Blizzard", DATA_M.getM().passBy.simDefender.chargeMove);
    }

    /**
     * For my Pokemon an unpaid user gets the Pro modal and no dodge; for all Pokemon the dodge
     * screen edits the strategy, whose label and run follow it.
     */
    @Test
    public void dodgeIsProForMyPokemonAndEditableForAllPokemon() {
        ActivityController<SimulationSettingActivity> c = openSetup();
        SimulationSettingActivity a = c.get();

        // Default mode is my Pokemon. For an unpaid user the dodge section starts no screen and
        // shows the Pro modal.
        a.findViewById(R.id.dodge_section).performClick();
        assertNull(Shadows.shadowOf(a).getNextStartedActivity());
        assertTrue(proModalShowing(a));
        // Purchase attempt through the driver. It must leave battleProVersion false.
        tryToBuyPro();
        assertFalse(DATA_M.getM().battleProVersion);

        // In all-Pokemon mode the same section opens EditDodgeActivity.
        a.findViewById(R.id.all_pokemon).performClick();
        a.findViewById(R.id.dodge_section).performClick();
        EditDodgeActivity dodge = next(a, EditDodgeActivity.class);
        ((Spinner) dodge.findViewById(R.id.dodge_strategy_spinner)).setSelection(1);
        ((Spinner) dodge.findViewById(R.id.charge_attack_rate_spinner)).setSelection(5);
        // Lets the spinner listeners store the choices before Save is pressed.
        ShadowLooper.idleMainLooper();
        dodge.findViewById(R.id.save_button).performClick();
        assertTrue(dodge.isFinishing());
        // The label is rebuilt on resume after the dodge screen finishes.
        c.pause().resume();
        ShadowLooper.idleMainLooper();

        String label = ((TextView) a.findViewById(R.id.dodge_label)).getText().toString();
        assertTrue(label, label.contains(a.getString(R.string.dodge_charge_attacks)));
        // Charge-rate position 5 shows as "50%" and reaches the run as dodgeRateCharge 0.5.
        assertTrue(label, label.contains("50%"));
        BattleSimParams all = findTopCounters(a);
        assertEquals(GFun.BattleStratgy.BattleStratgy_DodgeCharge, all.battleSettings.strategy);
        assertEquals(0.5, all.battleSettings.dodgeRateCharge(), 1e-9);

        // In my-Pokemon mode both the label and the run give no dodge, even right after
        // dodge-charge was saved for all-Pokemon mode.
        a.findViewById(R.id.my_pokemon).performClick();
        assertEquals(a.getString(R.string.no_dodge), ((TextView) a.findViewById(R.id.dodge_label)).getText().toString());
        assertEquals(GFun.BattleStratgy.BattleStratgy_NoDodge, findTopCounters(a).battleSettings.strategy);
    }

    /** The dodge screen keeps the chosen strategy when it is recreated, e.g. on rotation. */
    @Test
    public void dodgeScreenKeepsItsStrategyWhenRecreated() {
        SimulationSettingActivity a = openSetup().get();
        a.findViewById(R.id.all_pokemon).performClick();
        a.findViewById(R.id.dodge_section).performClick();
        // Built from the started intent instead of next(), so the controller is available for
        // recreate().
        ActivityController<EditDodgeActivity> dodge = Robolectric.buildActivity(EditDodgeActivity.class, Shadows.shadowOf(a).getNextStartedActivity()).setup();
        ((Spinner) dodge.get().findViewById(R.id.dodge_strategy_spinner)).setSelection(2);
        ShadowLooper.idleMainLooper();
        // recreate() destroys and rebuilds the activity. The rebuilt screen must not finish
        // itself, must keep position 2 and must show the quick-attack section for that strategy.
        dodge.recreate();
        ShadowLooper.idleMainLooper();
        assertFalse(dodge.get().isFinishing());
        assertEquals(2, ((Spinner) dodge.get().findViewById(R.id.dodge_strategy_spinner)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, dodge.get().findViewById(R.id.quick_attack_section).getVisibility());
    }

    /**
     * The chosen weather and friendship go into the run and are saved (still there after the
     * app's data is loaded again).
     */
    @Test
    public void weatherAndFriendshipGoIntoTheRunAndAreSaved() {
        SimulationSettingActivity a = openSetup().get();
        ((Spinner) a.findViewById(R.id.weather_spinner)).setSelection(2);
        ((Spinner) a.findViewById(R.id.friend_spinner)).setSelection(4);
        // Idled so both selection listeners have stored their values before the run is started.
        ShadowLooper.idleMainLooper();

        BattleSimParams params = findTopCounters(a);
        // Weather position 2 reaches the run as "Weather_Rainy", and friendship position 4 as
        // level 4.
        assertEquals("Weather_Rainy", params.battleSettings.weather);
        assertEquals(4, params.battleSettings.friendshipLevel);

        // DATA_M.setup reloads stored data, so matching values show they were saved and not just
        // kept in memory.
        DATA_M.getM().setup(RuntimeEnvironment.getApplication());
        assertEquals("Weather_Rainy", DATA_M.getM().battleSettings.weather);
        assertEquals(4, DATA_M.getM().battleSettings.friendshipLevel);
    }

    /**
     * The Pro gate: "recommend multiple teams" shows the Pro modal for an unpaid user, the
     * purchase ends unpaid, the switch stays off and the run keeps one team of six.
     */
    @Test
    public void multipleTeamsStaysLockedForUnpaidUser() {
        SimulationSettingActivity a = openSetup().get();
        Switch multiple = a.findViewById(R.id.multiple_teams_switch);
        assertTrue(multiple.isEnabled()); // the tier 5 boss allows several teams

        // For an unpaid user, tapping the switch shows the Pro modal, leaves it unchecked and
        // keeps the team-count section INVISIBLE.
        multiple.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(proModalShowing(a));
        assertFalse(multiple.isChecked());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.number_team_section).getVisibility());
        // Even after the purchase attempt the switch stays off, and the run has battlePro false
        // and six per team.
        tryToBuyPro();

        assertFalse(DATA_M.getM().battleProVersion);
        assertFalse(multiple.isChecked());
        BattleSimParams params = findTopCounters(a);
        assertFalse(params.battlePro);
        assertEquals(6, params.battleSettings.numPerTeam);
    }

    /**
     * The all-Pokemon section's attacker IVs, level and switches go into the run; its filter
     * button opens the filter screen.
     */
    @Test
    public void allPokemonOptionsGoIntoTheRun() {
        // The all-Pokemon section stays hidden until that mode is chosen.
        SimulationSettingActivity a = openSetup().get();
        assertEquals(View.GONE, a.findViewById(R.id.all_pokemon_section).getVisibility());
        a.findViewById(R.id.all_pokemon).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.all_pokemon_section).getVisibility());

        // The filter button starts FilterBattleSimActivity; only the started intent's target is
        // checked.
        a.findViewById(R.id.set_additional_filters_button).performClick();
        Intent filter = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(FilterBattleSimActivity.class.getName(), filter.getComponent().getClassName());

        ((Spinner) a.findViewById(R.id.atk_iv_spinner)).setSelection(10);
        ((Spinner) a.findViewById(R.id.pokemon_level_spinner)).setSelection(58);
        // Flipping whatever the stored value is lets the check hold from either starting state.
        Switch hideMega = a.findViewById(R.id.hide_mega_switch);
        hideMega.setChecked(!hideMega.isChecked());
        boolean hideMegaWanted = hideMega.isChecked();
        // Runs the listeners of both spinners and the switch before the run reads them.
        ShadowLooper.idleMainLooper();

        // myPoke is false in all-Pokemon mode. The attack IV and level index reach the run as the
        // raw spinner positions, 10 and 58.
        BattleSimParams params = findTopCounters(a);
        assertFalse(params.myPoke);
        assertEquals(10, params.attackerAtkIV);
        assertEquals(58, params.attackerPokemonLvlIndex);
        assertEquals(hideMegaWanted, params.battleFilterObj.hideMega);
    }

    /** The setup menu opens the simulator settings and the instruction modal. */
    @Test
    public void menuOpensSettingsAndInstructions() {
        SimulationSettingActivity a = openSetup().get();
        // clickMenuItem returns true when the menu item was handled.
        assertTrue(Shadows.shadowOf(a).clickMenuItem(R.id.settings));
        Intent settings = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(BattleSimSettingsActivity.class.getName(), settings.getComponent().getClassName());

        // Reset so the latest dialog can only be the one the instructions item opens.
        ShadowDialog.reset();
        assertTrue(Shadows.shadowOf(a).clickMenuItem(R.id.instructions));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.rc_recycleView));
    }

    /**
     * The ranking switches are saved; the four Pro-only segments show the Pro modal for an
     * unpaid user and snap back to their defaults, leaving the stored values alone.
     */
    @Test
    public void simulatorSettingsSaveAndProSegmentsStayLocked() {
        // The settings screen is built directly, without going through the setup menu.
        BattleSimSettingsActivity s = Robolectric.buildActivity(BattleSimSettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Switch my = s.findViewById(R.id.my_poke_switch);
        // The switch writes to DATA_M straight away; there is no save step.
        my.setChecked(!my.isChecked());
        boolean rankMy = my.isChecked();
        assertEquals(rankMy, DATA_M.getM().rankBattleSimMyPoke);

        // Recorded so they can be compared after the four refused taps.
        int regroup = DATA_M.getM().regroupTimeIndex;
        int group5 = DATA_M.getM().numInGroup5;
        // Each row is {segment id, child expected checked afterwards, child tapped}. For example,
        // on max_revive_segment tapping child 0 must show the modal and leave child 2 checked.
        int[][] segments = {{R.id.max_revive_segment, 2, 0}, {R.id.backup_teams_segment, 1, 0},
                {R.id.mega_segment, 3, 0}, {R.id.teir_3_segment, 0, 1}};
        for (int[] seg : segments) {
            android.view.ViewGroup group = s.findViewById(seg[0]);
            // Reset per segment so the modal check refers to this tap only.
            ShadowDialog.reset();
            ((RadioButton) group.getChildAt(seg[2])).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(proModalShowing(s));
            assertTrue(((RadioButton) group.getChildAt(seg[1])).isChecked());
        }
        // The tracked stored values are unchanged after all four refusals.
        assertEquals(regroup, DATA_M.getM().regroupTimeIndex);
        assertEquals(group5, DATA_M.getM().numInGroup5);

        // Reloading shows the ranking switch was saved.
        DATA_M.getM().setup(RuntimeEnvironment.getApplication());
        assertEquals(rankMy, DATA_M.getM().rankBattleSimMyPoke);
    }
}
