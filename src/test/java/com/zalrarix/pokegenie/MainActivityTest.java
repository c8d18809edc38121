/*
 * Drives MainActivity under Robolectric on a fixed small-phone configuration by clicking its views
 * and menu items, then checks the intents, dialogs and stored values that result. Each test runs
 * between CoreFixture.restart and CoreFixture.finish. Several tests call restart again partway
 * through, to check that a value set through the UI is still read afterwards. The home helpers
 * take the activity through its full start-up and drain the main looper, and instructions follows
 * the menu on to InstructionsActivity. Started activities and services are read off the
 * ShadowActivity queues one at a time, so each check consumes the intent its own click produced.
 */
package com.zalrarix.pokegenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrarix.pokegenie.BattleSimulator.SimulationSettingActivity;
import com.zalrarix.pokegenie.Backup.BackUpActivity;
import com.zalrarix.pokegenie.Pokedex.PokedexActivity;
import com.zalrarix.pokegenie.Pokedex.PokedexDetailsActivity;
import com.zalrarix.pokegenie.Reference.MoveListActivity;
import com.zalrarix.pokegenie.Reference.TypeEffectivenessActivity;
import com.zalrarix.pokegenie.Rename.RenameActivity;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.zalrarix.pokegenie.raidCord.RaidCordActivity;
import com.zalrarix.pokegenie.raidCord.RaidShopActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app shell: the application loads the game data and MainActivity shows the home
 * screen; its tiles, menu, start button, trainer-level prompt, IVision switch, instruction modals,
 * search-syntax help and launch intents.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    /**
     * Paired with setUp's CoreFixture.restart around every test.
     */
    @After
    public void tearDown() throws Exception {
        CoreFixture.finish();
    }

    @Before
    public void setUp() throws Exception {
        CoreFixture.restart();
    }

    /**
     * Launches MainActivity with a plain explicit intent and no navigation extra, through the
     * overload below.
     */
    static MainActivity home() {
        return home(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * setup() takes the activity through create, start, resume and visible. Idling the main looper
     * then runs any work it posted, so callers can query views, dialogs and started intents
     * straight away.
     */
    static MainActivity home(Intent launch) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    @Test
    public void startShowsHomeScreenWithToolTiles() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PoGoApplication);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(DATA_M.getM().totalNumPokemon() > 809);
        Button start = a.findViewById(R.id.start);
        assertNotNull(start);
        assertTrue(start.getText().length() > 0);
        // Every tile must be present and visible on a first start; a missing id fails with a null
        // view before the visibility check.
        int[] tiles = {R.id.tools_poke, R.id.tools_pokedex, R.id.tools_name_gen, R.id.tools_battle_sim,
                R.id.tools_move_list, R.id.tools_type_eff, R.id.tools_backup, R.id.tools_raid};
        for (int id : tiles) {
            View tile = a.findViewById(id);
            assertNotNull(tile);
            assertEquals(View.VISIBLE, tile.getVisibility());
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivision_switch).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.upgrade_section).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.upgrade_scan).getVisibility());
        RecyclerView raids = a.findViewById(R.id.raid_list);
        assertEquals(View.VISIBLE, raids.getVisibility());
        // getAdapter must be non-null and hold items here; an empty or unset raid list fails this
        // line.
        assertTrue(raids.getAdapter().getItemCount() > 0);
    }

    /**
     * Each tool tile starts its screen (the battle simulator with the raid list handed
     * over), and the options menu opens the settings and the instructions; each started screen
     * comes up from the intent it was given.
     */
    @Test
    public void tilesAndMenuOpenTheirScreens() {
        MainActivity a = home();
        ShadowActivity sa = shadowOf(a);
        // Pairs each clickable view id with the activity class its click must start. raid_shop is
        // included although it is not one of the tiles checked at start-up.
        Object[][] tiles = {
                {R.id.tools_poke, HistoryActivity.class},
                {R.id.tools_pokedex, PokedexActivity.class},
                {R.id.tools_name_gen, RenameActivity.class},
                {R.id.tools_battle_sim, SimulationSettingActivity.class},
                {R.id.tools_move_list, MoveListActivity.class},
                {R.id.tools_type_eff, TypeEffectivenessActivity.class},
                {R.id.tools_backup, BackUpActivity.class},
                {R.id.tools_raid, RaidCordActivity.class},
                {R.id.raid_shop, RaidShopActivity.class},
        };
        for (Object[] tile : tiles) {
            // getNextStartedActivity removes the intent it returns, so each pass sees only what
            // this click started, and a click that starts nothing yields null.
            a.findViewById((Integer) tile[0]).performClick();
            Intent next = sa.getNextStartedActivity();
            // The failure message is the tile's resource entry name, so a failure names the tile
            // whose click started nothing.
            assertNotNull(a.getResources().getResourceEntryName((Integer) tile[0]), next);
            assertEquals(((Class<?>) tile[1]).getName(), next.getComponent().getClassName());
            // Only the battle simulator tile is checked for handed-over data, and it is read from
            // DATA_M's shared passBy holder after the click.
            if (tile[1] == SimulationSettingActivity.class) {
                assertNotNull(DATA_M.getM().passBy.raidList);
            }
        }

        // clickMenuItem reports whether the click was handled, so this also fails if the settings
        // item is not in the inflated menu.
        assertTrue(sa.clickMenuItem(R.id.action_settings));
        Intent settings = sa.getNextStartedActivity();
        assertEquals(MainSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Building the settings activity from the exact intent the home screen sent checks that it
        // can start from it.
        assertNotNull(Robolectric.buildActivity(MainSettingsActivity.class, settings).setup().get());

        assertNotNull(instructions(a));
    }

    /** The home menu's instructions item, followed to its screen. */
    static InstructionsActivity instructions(MainActivity a) {
        // Clicks the menu item, takes the intent it started, checks its target and builds that
        // activity from it. The looper is then idled so dialogs posted during start-up are in
        // place for the caller.
        shadowOf(a).clickMenuItem(R.id.instructions);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(InstructionsActivity.class.getName(), intent.getComponent().getClassName());
        InstructionsActivity ins = Robolectric.buildActivity(InstructionsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return ins;
    }

    /**
     * The settings screen: ticking screenshot mode asks a running overlay to restart, and the
     * choice is read back by PokeGenieSettings after the app restarts.
     */
    @Test
    public void settingChangeIsSavedAndReadAfterRestart() throws Exception {
        MainActivity a = home();
        shadowOf(a).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(a).getNextStartedActivity();
        MainSettingsActivity s = Robolectric.buildActivity(MainSettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Screenshot mode starts off, so the single click below must turn it on.
        assertFalse(PokeGenieSettings.getInstance().isManualScreenshotModeEnabled());

        // Records the action of each restart broadcast sent through the local broadcast manager;
        // only the count is checked.
        final List<String> restarts = new ArrayList<>();
        LocalBroadcastManager.getInstance(s).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                restarts.add(i.getAction());
            }
        }, new IntentFilter(HomeFragment.ACTION_RESTART_POKEFLY));

        // The settings screen hosts a framework PreferenceFragment in the content view, and its
        // preferences appear as rows of the ListView with the framework list id.
        PreferenceFragment f = (PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = f.getView().findViewById(android.R.id.list);
        int position = -1;
        // Scans every row for the preference whose key is the screenshot-mode key. position stays
        // -1 if no row has that key, and the assert below catches that.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference
                    && PokeGenieSettings.MANUAL_SCREENSHOT_MODE.equals(((android.preference.Preference) item).getKey())) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        // A row click is how a framework preference list toggles a checkbox preference; the row
        // view itself is not needed, so null is passed.
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
        // Exactly one restart broadcast must follow the single change.
        assertEquals(1, restarts.size());

        // The check after this restart is what shows the choice was saved, rather than only held
        // in memory.
        CoreFixture.restart();
        assertTrue(PokeGenieSettings.getInstance().isManualScreenshotModeEnabled());
    }

    /**
     * From a first run: the start button shows the overlay intro, whose start asks for the
     * trainer level; once given, the start goes on to the overlay permission, then (granted) to
     * the screen-capture consent, and a consent starts the Pokefly service with that level.
     */
    @Test
    public void startButtonAsksPermissionAndCaptureThenStartsPokefly() {
        // Overlay drawing starts refused, so the start flow has to ask for it; it is granted
        // further down before the second press.
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity a = home();
        ShadowActivity sa = shadowOf(a);

        // On a first run the first press shows the overlay intro dialog, which is recognised by
        // its overlay_intro view.
        a.findViewById(R.id.start).performClick();
        Dialog intro = ShadowDialog.getLatestDialog();
        assertNotNull(intro.findViewById(R.id.overlay_intro));
        intro.findViewById(R.id.start).performClick();
        ShadowLooper.idleMainLooper();

        // Once the intro's start has run, the level prompt is the newest dialog; 31 is typed in
        // and confirmed.
        Dialog level = ShadowDialog.getLatestDialog();
        ((EditText) level.findViewById(R.id.trainer_level_input)).setText("31");
        level.findViewById(R.id.add_button).performClick();
        ShadowLooper.idleMainLooper();
        // The level is stored in DATA_M before any permission is asked, and the same 31 must reach
        // the service at the end.
        assertEquals(31, DATA_M.getM().trainerLevel);

        // Taking the level goes straight on to the overlay-permission settings screen, started for
        // a result, and no service may have started yet.
        ShadowActivity.IntentForResult permission = sa.getNextStartedActivityForResult();
        assertNotNull(permission);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.intent.getAction());
        assertNull(sa.getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // After the permission result the test presses start again. With overlays now allowed, the
        // request it makes must be something other than the overlay screen.
        sa.receiveResult(permission.intent, Activity.RESULT_OK, null);
        a.findViewById(R.id.start).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult capture = sa.getNextStartedActivityForResult();
        assertNotNull(capture);
        assertFalse(Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(capture.intent.getAction()));
        assertNull(sa.getNextStartedService());

        // An OK result with an empty data intent counts as consent. Only then is the Pokefly
        // service started, and it carries the level under key_trainer_level.
        sa.receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        Intent service = sa.getNextStartedService();
        assertNotNull(service);
        assertEquals(Pokefly.class.getName(), service.getComponent().getClassName());
        assertEquals(31, service.getIntExtra("key_trainer_level", -1));
    }

    /**
     * The trainer-level prompt refuses 0, 51 and text with its message and keeps the stored
     * level; 1 and 50 are taken and saved.
     */
    @Test
    public void trainerLevelPromptTakesOneToFifty() throws Exception {
        MainActivity a = home();
        // Opens the prompt directly rather than through the start button; the prompt is then the
        // newest dialog.
        a.showSetTrainerLevelModal(false);
        Dialog prompt = ShadowDialog.getLatestDialog();
        EditText input = prompt.findViewById(R.id.trainer_level_input);
        Button add = prompt.findViewById(R.id.add_button);

        // Each refused input must raise a second dialog over the prompt with the invalid-level
        // message. It must also leave the stored level unchanged and keep the prompt open for
        // retyping.
        for (String refused : new String[]{"0", "51", "x"}) {
            input.setText(refused);
            add.performClick();
            ShadowLooper.idleMainLooper();
            Dialog alert = ShadowDialog.getLatestDialog();
            assertTrue(refused, alert != prompt && alert.isShowing());
            assertEquals(a.getString(R.string.invalid_trainer_level),
                    ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            alert.dismiss();
            // After the fixture restart the level is 0, so any other value here would mean a
            // refused input was still written.
            assertEquals(0, DATA_M.getM().trainerLevel);
            assertTrue(prompt.isShowing());
        }

        // 1 is the lowest accepted value; it is stored and closes the prompt at once, without
        // idling the looper.
        input.setText("1");
        add.performClick();
        assertEquals(1, DATA_M.getM().trainerLevel);
        assertFalse(prompt.isShowing());

        a.showSetTrainerLevelModal(false);
        prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.trainer_level_input)).setText("50");
        prompt.findViewById(R.id.add_button).performClick();
        // 50, the highest accepted value, is checked only after a restart, so it must have been
        // saved and not just set in memory.
        CoreFixture.restart();
        assertEquals(50, DATA_M.getM().trainerLevel);
    }

    /** The IVision switch is saved and still set after a restart. */
    @Test
    public void ivisionSwitchIsSaved() throws Exception {
        MainActivity a = home();
        Switch s = a.findViewById(R.id.ivision_switch);
        // Reading the current value instead of assuming a default keeps the test valid whichever
        // way the switch starts.
        boolean before = DATA_M.getM().userPreferences.startWithIVision;
        assertEquals(before, s.isChecked());
        s.performClick();
        CoreFixture.restart();
        assertEquals(!before, DATA_M.getM().userPreferences.startWithIVision);
        // A freshly started home screen must show the saved state, so the switch is set from the
        // stored preference when the screen is created.
        assertEquals(!before, home().<Switch>findViewById(R.id.ivision_switch).isChecked());
    }

    /**
     * Each instruction modal (IVision from the home info button; battle simulator, PvP IV,
     * raid and name generator from the instructions screen) pages by swipes to its last page and
     * no further; one asked for past its end starts on page 1.
     */
    @Test
    public void instructionModalsPageToTheirEnd() throws Exception {
        MainActivity a = home();
        // The IVision help opens from the home info button and has 2 pages; the other four helps
        // are opened from the instructions screen.
        a.findViewById(R.id.ivision_info).performClick();
        swipeToEnd(ShadowDialog.getLatestDialog(), 2);
        InstructionsActivity ins = instructions(a);
        ins.findViewById(R.id.instructions_battle_sim).performClick();
        swipeToEnd(ShadowDialog.getLatestDialog(), 3);
        ins.findViewById(R.id.instructions_pvp_iv).performClick();
        swipeToEnd(ShadowDialog.getLatestDialog(), 3);
        ins.findViewById(R.id.instructions_raid).performClick();
        swipeToEnd(ShadowDialog.getLatestDialog(), 5);
        ins.findViewById(R.id.instructions_name_gen).performClick();
        swipeToEnd(ShadowDialog.getLatestDialog(), 4);

        // The modal methods take a zero-based page. 4 opens the 5-page raid help on 5/5, while the
        // raid's 5 and the battle simulator's 3 are each one past the last page and fall back to
        // page 1.
        a.showRaidInstructionModal(5);
        assertEquals("Page 1/5", pageText(ShadowDialog.getLatestDialog()));
        a.showBattleSimInstructionModal(3);
        assertEquals("Page 1/3", pageText(ShadowDialog.getLatestDialog()));
        a.showRaidInstructionModal(4);
        assertEquals("Page 5/5", pageText(ShadowDialog.getLatestDialog()));

        // the PvP IV help is marked as seen for good once shown
        CoreFixture.restart();
        assertTrue(DATA_M.getM().pvpIvInstructionShown);
    }

    /**
     * Reads the page counter text, which has the form Page n/total.
     */
    private static String pageText(Dialog d) {
        return ((TextView) d.findViewById(R.id.page_text)).getText().toString();
    }

    /**
     * Checks a paged help dialog: its page count, that it starts on page 1, that paging stops at
     * the last page, and that the close button dismisses it.
     */
    private static void swipeToEnd(Dialog d, int pages) {
        ShadowLooper.idleMainLooper();
        RecyclerView rv = d.findViewById(R.id.rc_recycleView);
        assertEquals(pages, rv.getAdapter().getItemCount());
        assertEquals("Page 1/" + pages, pageText(d));
        // There are pages + 1 flings, one more than needed, so a modal that paged beyond its end
        // or wrapped round fails the checks below.
        for (int i = 0; i <= pages; i++) {
            // A positive x velocity scrolls towards later items. Two seconds of idle time let each
            // fling settle before the next one.
            rv.fling(8000, 0);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertEquals("Page " + pages + "/" + pages, pageText(d));
        // Positions are zero-based, so the last of 3 pages is position 2.
        assertEquals(pages - 1, ((LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition());
        d.findViewById(R.id.close_button).performClick();
        assertFalse(d.isShowing());
    }

    /** The search-syntax help (from the instructions screen) has one row per key, each with its name, description (not its "<key>_des" resource name) and legend. */
    @Test
    public void searchSyntaxHelpListsItsKeys() {
        MainActivity a = home();
        instructions(a).findViewById(R.id.instructions_search).performClick();
        LinearLayout rows = ShadowDialog.getLatestDialog().findViewById(R.id.search_content);
        // Each entry is a pair: index 0 is the key name used in failure messages, and index 1 is
        // the legend text the row must show.
        String[][] keys = a.searchFilterArray();
        assertEquals(keys.length, rows.getChildCount());
        // The first row is checked in full as a fixed example, against the name cp{#-#} and the
        // description from search_cp_des.
        assertEquals("cp{#-#}", ((TextView) rows.getChildAt(0).findViewById(R.id.search_name)).getText().toString());
        assertEquals(a.getString(R.string.search_cp_des),
                ((TextView) rows.getChildAt(0).findViewById(R.id.search_description)).getText().toString());
        for (int i = 0; i < keys.length; i++) {
            View row = rows.getChildAt(i);
            assertTrue(keys[i][0], ((TextView) row.findViewById(R.id.search_name)).length() > 0);
            String des = ((TextView) row.findViewById(R.id.search_description)).getText().toString();
            // A description equal to the key plus _des would mean the text lookup fell back to the
            // resource name.
            assertTrue(keys[i][0], des.length() > 0 && !des.equals(keys[i][0] + "_des"));
            assertEquals(keys[i][1], ((TextView) row.findViewById(R.id.search_legend)).getText().toString());
        }
    }

    /**
     * Through MainActivity's launch extra: "details:<id>" opens that scan's details,
     * "pokedex:<num>_<form>" that Pokedex entry; an id no longer stored opens nothing, and a
     * handled link is not followed again on the next resume.
     */
    @Test
    public void launchIntentsOpenDetailsOrPokedexEntry() {
        // Stores one scan so that its generated id can be used in a details link.
        ScanResultObject scan = CoreFixture.storeScan(25, 15, 15, 15, "20", 2500, 1000L);
        Intent details = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION, "details:" + scan.id);
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class, details).setup();
        // The details link is followed during start-up, so the started intent is already queued
        // when setup returns.
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(ScanDetailsActivity.class.getName(), next.getComponent().getClassName());
        ScanDetailsActivity d = Robolectric.buildActivity(ScanDetailsActivity.class, next).setup().get();
        // The details screen must show the stored scan's CP, which shows the id in the link found
        // that scan.
        assertEquals(String.valueOf(scan.getCP()), ((TextView) d.findViewById(R.id.details_poke_CP)).getText().toString());
        // A pause and resume of the same controller must not start the details screen a second
        // time.
        c.pause().resume();
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        Intent pokedex = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION, "pokedex:26_alola");
        next = shadowOf(home(pokedex)).getNextStartedActivity();
        assertEquals(PokedexDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(26, next.getIntExtra("pokeNum", -1));
        assertEquals("alola", next.getStringExtra("form"));

        Intent gone = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION, "details:no-such-scan");
        // An id with no stored scan starts no activity at all.
        assertNull(shadowOf(home(gone)).getNextStartedActivity());
    }
}
