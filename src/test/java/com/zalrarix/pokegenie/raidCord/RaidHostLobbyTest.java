/*
 * Tests the host side of a raid lobby against RaidServer. Guests are given profiles and queued for
 * raid "129-1" through the server as other users. The signed-in user then steps the host page to
 * that raid and hosts it, and the started RaidLobbyActivity is followed. The tests drive the
 * lobby's user rows, dialogs, lock button and options menu, and check both the screen and the
 * server's lobby members or stored values. hostFromHostPage is the shared entry and must run
 * first, and guestsReady marks guests ready before actions that need them. tearDown calls
 * RaidFixture.finish so the next test class starts from defaults.
 */
package com.zalrarix.pokegenie.raidCord;

import static com.zalrarix.pokegenie.raidCord.RaidFixture.alertMessage;
import static com.zalrarix.pokegenie.raidCord.RaidFixture.dialogWith;
import static com.zalrarix.pokegenie.raidCord.RaidFixture.follow;
import static com.zalrarix.pokegenie.raidCord.RaidFixture.idle;
import static com.zalrarix.pokegenie.raidCord.RaidFixture.queueOther;
import static com.zalrarix.pokegenie.raidCord.RaidFixture.raidScreenFromHome;
import static com.zalrarix.pokegenie.raidCord.RaidFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import standin.raidserver.RaidServer;

/**
 * The host's side: hosting from the raid screen's host page, queued trainers placed in
 * the lobby, the host locking it, removing a trainer and finishing with feedback; the host's
 * refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class RaidHostLobbyTest {
    /**
     * Five guest uids; with the host, that makes six lobby members when all are placed.
     */
    static final String[] GUESTS = {"uB", "uC", "uD", "uE", "uF"};

    /**
     * Assigned by hostFromHostPage so the raid screen controller stays reachable from the test.
     */
    ActivityController<RaidCordActivity> raidScreen;

    @Before
    public void setUp() throws Exception {
        RaidFixture.start();
    }

    @After
    public void tearDown() throws Exception {
        RaidFixture.finish();
    }

    /** The trainers queue for the tier-1 raid; the signed-in trainer hosts it from the host page. */
    ActivityController<RaidLobbyActivity> hostFromHostPage(int hostLevel, String... guests) throws Exception {
        // Each guest gets a profile named Guest0 to Guest4 in order, with battle level 2 and host
        // level 1. Each joins the queue before the raid screen opens, so they are all waiting when
        // the lobby is made.
        RaidFixture.signIn("uA", "Ann", hostLevel);
        for (int i = 0; i < guests.length; i++) {
            RaidFixture.trainer(guests[i], "Guest" + i, 2, 1);
            queueOther(guests[i], "129-1");
        }
        raidScreen = raidScreenFromHome();
        TabLayout tabs = raidScreen.get().findViewById(R.id.raid_tablayout);
        tabs.getTabAt(1).select();
        idle();
        RaidCordHostSection host = RaidFixture.fragment(raidScreen.get()).hostSection;
        assertNotNull(host);
        // raid_right steps the picked boss forward until "129-1" is selected. The loop stops after
        // 50 clicks so that a raid never offered fails on the assertion below instead of looping
        // forever.
        for (int i = 0; i < 50 && (host.selectedDefender == null || !"129-1".equals(host.selectedDefender.raidId())); i++) {
            host.getView().findViewById(R.id.raid_right).performClick();
        }
        assertEquals("129-1", host.selectedDefender.raidId());
        host.getView().findViewById(R.id.host_raid_button).performClick();
        idle();
        ActivityController<RaidLobbyActivity> lobby = follow(raidScreen.get(), RaidLobbyActivity.class);
        // The lobby intent must carry isHost true; the lobbyId and dbNum that the helpers below
        // read come from the same intent's extras.
        assertTrue(lobby.get().getIntent().getBooleanExtra("isHost", false));
        return lobby;
    }

    static String lobbyId(ActivityController<RaidLobbyActivity> lobby) {
        return lobby.get().getIntent().getStringExtra("lobbyId");
    }

    static void guestsReady(ActivityController<RaidLobbyActivity> lobby, String... guests) {
        // dbNum falls back to 0 when the extra is absent.
        int dbNum = lobby.get().getIntent().getIntExtra("dbNum", 0);
        for (String g : guests) {
            // Each guest writes its own status path, raidLobby/129-1/lobbyId/pu/g/uid/s, as a
            // client of database dbNum: 1 first, then 2.
            String status = "raidLobby/129-1/" + lobbyId(lobby) + "/pu/g/" + g + "/s";
            RaidServer.get().clientWriteAs(g, dbNum, status, 1);
            RaidServer.get().clientWriteAs(g, dbNum, status, 2);
        }
        idle();
    }

    /** The user details modal of a lobby row (0 = host). */
    static Dialog userDetails(ActivityController<RaidLobbyActivity> lobby, int row) {
        // Row 0 is the host and row i+1 is GUESTS[i]. Clicking a row's name section opens a modal,
        // found by its remove_user_section view.
        ViewGroup users = lobby.get().findViewById(R.id.user_content_view);
        users.getChildAt(row).findViewById(R.id.name_section).performClick();
        idle();
        Dialog modal = dialogWith(R.id.remove_user_section);
        assertNotNull(modal);
        return modal;
    }

    /**
     * Hosting places the queued trainers in the host's lobby; once all are ready the
     * host reports a trainer's level, removes one (confirmed, with feedback), cannot lock too
     * early, locks later, sends the invites and finishes with the feedback form, which carries the
     * report.
     */
    @Test
    public void hostLobbyFillsThenRemoveLockAndFinish() throws Exception {
        ActivityController<RaidLobbyActivity> lobby = hostFromHostPage(6, GUESTS);
        // The lobby lists host Ann first, then Guest0 to Guest4 in queue order, and the server
        // counts six members.
        ViewGroup users = lobby.get().findViewById(R.id.user_content_view);
        assertEquals("Ann", text(users.getChildAt(0), R.id.lobby_user_name));
        for (int i = 0; i < GUESTS.length; i++) {
            assertEquals("Guest" + i, text(users.getChildAt(i + 1), R.id.lobby_user_name));
        }
        Set<String> members = RaidServer.get().lobbyMembers(lobbyId(lobby));
        assertEquals(6, members.size());

        guestsReady(lobby, GUESTS);
        int dbNum = lobby.get().getIntent().getIntExtra("dbNum", 0);
        // Row 2 is Guest1 (uC). Flagging and then pressing the negative button files a report, and
        // the stored value "uC:2" checked at the end depends on this step. The confirmation
        // message is read and dismissed.
        Dialog report = userDetails(lobby, 2);
        report.findViewById(R.id.flag_section).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(lobby.get().getString(R.string.report_trainer_confirm), alertMessage());
        report.dismiss();

        // The lobby's own team label is read first, so the test can show that opening the modal,
        // which has its own team_text view, leaves it unchanged.
        String teamLabel = text(lobby.get().getWindow().getDecorView(), R.id.team_text);
        Dialog details = userDetails(lobby, 1);
        assertEquals("Guest0", text(details.getWindow().getDecorView(), R.id.title_text));
        // the modal labels its own team row; the lobby's team label stays
        assertEquals(lobby.get().getString(R.string.Team) + ": ", text(details.getWindow().getDecorView(), R.id.team_text));
        assertEquals(teamLabel, text(lobby.get().getWindow().getDecorView(), R.id.team_text));
        // Removing Guest0 needs the positive button on the confirmation. Afterwards uB is no
        // longer among the server's lobby members.
        details.findViewById(R.id.remove_user_section).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(String.format(lobby.get().getString(R.string.removed_from_lobby), "Guest0"), alertMessage());
        assertFalse(RaidServer.get().lobbyMembers(lobbyId(lobby)).contains("uB"));

        // A lock right after filling is refused with something_went_wrong. Once the server clock
        // is advanced by 100000 ms, the second lock succeeds and hides the lock button.
        lobby.get().findViewById(R.id.lock_room_button).performClick();
        idle();
        assertEquals(lobby.get().getString(R.string.something_went_wrong), alertMessage());

        RaidServer.get().advanceClock(100 * 1000);
        lobby.get().findViewById(R.id.lock_room_button).performClick();
        idle();
        assertEquals(View.GONE, lobby.get().findViewById(R.id.lock_room_button).getVisibility());
        // a locked lobby takes nobody more from the queue
        RaidFixture.trainer("uG", "Late", 2, 1);
        queueOther("uG", "129-1");
        idle();
        assertFalse(RaidServer.get().lobbyMembers(lobbyId(lobby)).contains("uG"));

        // Only the four remaining guests are marked ready again; uB was removed.
        guestsReady(lobby, "uC", "uD", "uE", "uF");
        lobby.get().findViewById(R.id.raid_invite_sent).performClick();
        idle();
        // Back either shows the feedback form at once or first shows an alert, whose positive
        // button is then pressed to reach the form.
        lobby.get().onBackPressed();
        idle();
        Dialog finish = dialogWith(R.id.submit_button);
        if (finish == null) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            finish = dialogWith(R.id.submit_button);
        }
        assertNotNull("feedback form", finish);
        finish.findViewById(R.id.yes_to_all_button).performClick();
        // yes_to_all is pressed once, then submit up to six times until the activity finishes, so
        // the test does not depend on how many presses the form takes.
        for (int i = 0; i < 6 && !lobby.get().isFinishing(); i++) {
            finish.findViewById(R.id.submit_button).performClick();
            idle();
        }
        assertTrue(lobby.get().isFinishing());
        // The feedback key joins the raid id and the lobby id with no separator between them, then
        // stores the host's report under u/uA/r_lvl.
        assertEquals("uC:2", ServerHelper.getRaidDatabaseRef(dbNum).serverGet("feedback/129-1" + lobbyId(lobby) + "/u/uA/r_lvl"));
    }

    /** A host below host level 5 is told so and the trainer stays in the lobby. */
    @Test
    public void removeRefusedBelowHostLevel5() throws Exception {
        // Host level 4 is below the required 5: removing row 2 (uC) shows remove_lvl_require, and
        // uC stays a member.
        ActivityController<RaidLobbyActivity> lobby = hostFromHostPage(4, GUESTS);
        guestsReady(lobby, GUESTS);
        userDetails(lobby, 2).findViewById(R.id.remove_user_section).performClick();
        idle();
        assertEquals(lobby.get().getString(R.string.remove_lvl_require), alertMessage());
        assertTrue(RaidServer.get().lobbyMembers(lobbyId(lobby)).contains("uC"));
    }

    /**
     * Before any trainer is placed, the host sets the lobby's weather; once one is placed the
     * choice is gone.
     */
    @Test
    public void hostSetsWeatherUntilTrainersArePlaced() throws Exception {
        // Hosted with no guests, so the weather menu item is visible. Choosing sunny must store 1
        // at the lobby's pu/wtr and show weatherArray entry 1 in the lobby.
        ActivityController<RaidLobbyActivity> lobby = hostFromHostPage(6);
        assertTrue(shadowOf(lobby.get()).getOptionsMenu().findItem(R.id.action_change_weather).isVisible());
        shadowOf(lobby.get()).clickMenuItem(R.id.action_change_weather);
        idle();
        dialogWith(R.id.sunny).findViewById(R.id.sunny).performClick();
        idle();
        int dbNum = lobby.get().getIntent().getIntExtra("dbNum", 0);
        assertEquals(1, ((Number) ServerHelper.getRaidDatabaseRef(dbNum).serverGet("raidLobby/129-1/" + lobbyId(lobby) + "/pu/wtr")).intValue());
        assertEquals(GFun.getStringResourceByName(DATA_M.getM().weatherArray.get(1), lobby.get()),
                text(lobby.get().getWindow().getDecorView(), R.id.weather_value));

        // Once a queued trainer is placed, the weather item is hidden.
        RaidFixture.trainer("uB", "Guest0", 2, 1);
        queueOther("uB", "129-1");
        idle();
        assertTrue(RaidServer.get().lobbyMembers(lobbyId(lobby)).contains("uB"));
        assertFalse(shadowOf(lobby.get()).getOptionsMenu().findItem(R.id.action_change_weather).isVisible());
    }
}
