package com.zalrarix.pokegenie.raidCord;

import static com.zalrarix.pokegenie.raidCord.RaidFixture.alertMessage;
import static com.zalrarix.pokegenie.raidCord.RaidFixture.dialogWith;
import static com.zalrarix.pokegenie.raidCord.RaidFixture.follow;
import static com.zalrarix.pokegenie.raidCord.RaidFixture.hostOther;
import static com.zalrarix.pokegenie.raidCord.RaidFixture.idle;
import static com.zalrarix.pokegenie.raidCord.RaidFixture.queueOther;
import static com.zalrarix.pokegenie.raidCord.RaidFixture.raidList;
import static com.zalrarix.pokegenie.raidCord.RaidFixture.raidScreenFromHome;
import static com.zalrarix.pokegenie.raidCord.RaidFixture.row;
import static com.zalrarix.pokegenie.raidCord.RaidFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.firestore.FirebaseFirestore;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.signIn.ProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.raidserver.RaidServer;

/**
 * Issue 12, the trainer's side: the raid list from the home screen's raid tile, joining a queue,
 * being placed in another trainer's lobby, leaving it, and the queue and lobby resumed after the app
 * restarts; the damage-contribution check; the join rules.
 */
@RunWith(RobolectricTestRunner.class)
public class RaidQueueLobbyTest {

    @Before
    public void setUp() throws Exception {
        RaidFixture.start();
        RaidFixture.signIn("uA", "Ann", 1);
        RaidFixture.trainer("uB", "Bob", 3, 6);
    }

    static List<String> shownIds(ActivityController<RaidCordActivity> c) {
        ListView list = raidList(c.get());
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((ServerRaid) list.getAdapter().getItem(i)).getRaidId());
        }
        return ids;
    }

    /** Joins a raid's queue from its row; returns the queue modal. */
    static Dialog joinFromRow(ActivityController<RaidCordActivity> c, String raidId) {
        row(c.get(), raidId).findViewById(R.id.raid_now).performClick();
        idle();
        Dialog queueModal = dialogWith(R.id.placement_text);
        assertNotNull("queue modal", queueModal);
        return queueModal;
    }

    /** Ann queues for the tier-1 raid and Bob hosts it: Ann's lobby screen. */
    static ActivityController<RaidLobbyActivity> placedInBobsLobby(ActivityController<RaidCordActivity> c) throws Exception {
        joinFromRow(c, "129-1");
        hostOther("uB", "129-1");
        return follow(c.get(), RaidLobbyActivity.class);
    }

    /**
     * R1: the list comes from the server's raid list file, sorted by popularity (the raid other
     * trainers queue for first) or by tier, and the filter screen narrows it to the tiers chosen.
     */
    @Test
    public void raidListLoadsSortsAndFilters() throws Exception {
        queueOther("uC", "68-3");
        queueOther("uD", "68-3");
        ActivityController<RaidCordActivity> c = raidScreenFromHome();

        List<String> popular = shownIds(c);
        assertTrue(popular.containsAll(java.util.Arrays.asList("150-5", "384-5", "6_Mega Y-6", "145-5-6u",
                "105_Alola-3", "129-1", "94_Mega-6")));
        assertFalse("hidden raids are not listed", popular.contains("249-5"));
        assertEquals("68-3", popular.get(0));

        RadioGroup sort = c.get().findViewById(R.id.raid_sort_segment);
        sort.check(sort.getChildAt(1).getId());
        idle();
        List<String> byTier = shownIds(c);
        assertEquals(popular.size(), byTier.size());
        assertEquals(6, new ServerRaid(byTier.get(0)).teir);
        assertEquals("129-1", byTier.get(byTier.size() - 1).equals("143-3") ? byTier.get(byTier.size() - 2) : byTier.get(byTier.size() - 1));

        c.get().findViewById(R.id.raid_filter_button).performClick();
        c.pause();
        ActivityController<RaidFilterActivity> filter = follow(c.get(), RaidFilterActivity.class);
        LinearLayout tiers = filter.get().findViewById(R.id.raid_filter_tiers);
        boolean ticked = false;
        for (int i = 0; i < tiers.getChildCount(); i++) {
            CheckBox box = (CheckBox) tiers.getChildAt(i);
            if (box.getText().toString().contains("3")) {
                box.performClick();
                ticked = true;
            }
        }
        assertTrue(ticked);
        filter.get().findViewById(R.id.raid_filter_done).performClick();
        assertTrue(filter.get().isFinishing());
        c.resume();
        idle();
        for (String id : shownIds(c)) {
            assertEquals(id, 3, new ServerRaid(id).teir);
        }
        assertTrue(shownIds(c).contains("68-3"));
        assertTrue(shownIds(c).contains("105_Alola-3"));
    }

    /**
     * R2, L1: joining a raid's queue shows the position; when another trainer hosts the raid, the
     * trainer is placed in that lobby, whose screen shows the host and the trainer with their
     * status, and the queue is over.
     */
    @Test
    public void queuePositionThenPlacedInHostsLobby() throws Exception {
        ActivityController<RaidCordActivity> c = raidScreenFromHome();
        Dialog queueModal = joinFromRow(c, "129-1");
        assertEquals(c.get().getString(R.string.your_position) + ": 1", text(queueModal.getWindow().getDecorView(), R.id.placement_text));

        hostOther("uB", "129-1");
        ActivityController<RaidLobbyActivity> lobby = follow(c.get(), RaidLobbyActivity.class);
        assertNull(RaidQueueManager.manager().saveRaidContext);
        assertNull(DATA_M.getM().getRaidContextFromFile());

        ViewGroup users = lobby.get().findViewById(R.id.user_content_view);
        assertEquals("Bob", text(users.getChildAt(0), R.id.lobby_user_name));
        assertEquals("Ann", text(users.getChildAt(1), R.id.lobby_user_name));
        assertEquals(View.VISIBLE, users.getChildAt(1).getVisibility());
        assertTrue(text(users.getChildAt(0), R.id.lobby_user_status).length() > 0);
        assertTrue(text(users.getChildAt(1), R.id.lobby_user_status).length() > 0);
        assertTrue(RaidServer.get().lobbyMembers(lobby.get().getIntent().getStringExtra("lobbyId")).contains("uA"));
    }

    /**
     * L5: leaving a lobby with the host still there costs a penalty (the warning says so and the
     * server counts it); leaving the queue before any lobby is free.
     */
    @Test
    public void leavingLobbyCostsLeavingQueueDoesNot() throws Exception {
        ActivityController<RaidCordActivity> c = raidScreenFromHome();
        Dialog queueModal = joinFromRow(c, "68-3");
        queueModal.findViewById(R.id.leave_queue).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(RaidQueueManager.manager().saveRaidContext);
        assertNull(DATA_M.getM().getRaidContextFromFile());
        assertEquals(0, debuff("uA"));

        ActivityController<RaidLobbyActivity> lobby = placedInBobsLobby(c);
        String lobbyId = lobby.get().getIntent().getStringExtra("lobbyId");
        lobby.get().onBackPressed();
        idle();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(lobby.get().getString(R.string.leave_penalty_message),
                ((android.widget.TextView) warning.findViewById(android.R.id.message)).getText().toString());
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(lobby.get().isFinishing());
        assertFalse(RaidServer.get().lobbyMembers(lobbyId).contains("uA"));
        assertEquals(1, debuff("uA"));
        assertNull(DATA_M.getM().getLobbyContextFromFile());
    }

    /**
     * L2, L4, H1: in the host's lobby the trainer sends the friend request, the host locks and
     * invites, the trainer finishes with the feedback form, and the raid history opened from the
     * profile lists the raid.
     */
    @Test
    public void guestFinishesWithFeedbackThenHistoryListsRaid() throws Exception {
        ActivityController<RaidCordActivity> c = raidScreenFromHome();
        ActivityController<RaidLobbyActivity> lobby = placedInBobsLobby(c);
        String lobbyId = lobby.get().getIntent().getStringExtra("lobbyId");
        int dbNum = lobby.get().getIntent().getIntExtra("dbNum", 0);
        // the trainer goes to the game to add the host, then confirms the friend request
        lobby.pause();
        idle();
        lobby.resume();
        idle();
        lobby.get().findViewById(R.id.guest_friend_request_button).performClick();
        idle();
        RaidServer.get().advanceClock(100 * 1000);
        Map<String, Object> lock = new java.util.HashMap<>();
        lock.put("pokeId", "129-1");
        lock.put("lobbyId", lobbyId);
        lock.put("dbNum", dbNum);
        assertEquals(1, ((Number) ((Map) RaidServer.get().callAs("uB", "lockLobby", lock)).get("failed")).intValue());
        RaidServer.get().clientWriteAs("uB", dbNum, "raidLobby/129-1/" + lobbyId + "/pu/ho/uB/s", 1);
        idle();

        // the trainer raids in the game and comes back
        lobby.pause();
        idle();
        lobby.resume();
        idle();
        lobby.get().onBackPressed();
        idle();
        Dialog form = dialogWith(R.id.submit_button);
        if (form == null) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            form = dialogWith(R.id.submit_button);
        }
        assertNotNull("feedback form", form);
        form.findViewById(R.id.yes_to_all_button).performClick();
        for (int i = 0; i < 6 && !lobby.get().isFinishing(); i++) {
            form.findViewById(R.id.submit_button).performClick();
            idle();
        }
        assertTrue(lobby.get().isFinishing());
        RaidServer.get().clientWriteAs("uB", dbNum, "feedback/129-1" + lobbyId + "/u/uB/r", 1);
        idle();

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idle();
        profile.findViewById(R.id.raid_history_section).performClick();
        ActivityController<RaidHistoryActivity> history = follow(profile, RaidHistoryActivity.class);
        ListView list = history.get().findViewById(R.id.raid_history_list);
        assertEquals(1, list.getAdapter().getCount());
        RaidHistoryObject played = (RaidHistoryObject) list.getAdapter().getItem(0);
        assertEquals("129-1", played.raidId);
        assertFalse(played.isHost);
        assertEquals("Bob", played.hostUsername);
    }

    static int debuff(String uid) {
        Map<String, Object> doc = FirebaseFirestore.getInstance().serverGet("users/" + uid);
        Object v = doc == null ? null : doc.get("guestDebuff");
        return v == null ? 0 : ((Number) v).intValue();
    }

    /**
     * R8: after the app restarts, the raid screen resumes the saved queue (and is still placed when
     * the raid is hosted), then resumes the saved lobby.
     */
    @Test
    public void queueThenLobbyResumeAfterRestart() throws Exception {
        ActivityController<RaidCordActivity> c = raidScreenFromHome();
        joinFromRow(c, "129-1");
        RaidFixture.restartApp(c);

        ActivityController<RaidCordActivity> c2 = raidScreenFromHome();
        assertEquals(View.VISIBLE, c2.get().findViewById(R.id.queue_compact_view).getVisibility());
        assertEquals("129-1", RaidQueueManager.manager().saveRaidContext.raidId);

        Map<String, Object> hosted = hostOther("uB", "129-1");
        ActivityController<RaidLobbyActivity> lobby = follow(c2.get(), RaidLobbyActivity.class);
        assertEquals(hosted.get("lobbyId"), lobby.get().getIntent().getStringExtra("lobbyId"));
        RaidFixture.restartApp(lobby, c2);

        ActivityController<RaidCordActivity> c3 = raidScreenFromHome();
        ActivityController<RaidLobbyActivity> resumed = follow(c3.get(), RaidLobbyActivity.class);
        assertEquals(hosted.get("lobbyId"), resumed.get().getIntent().getStringExtra("lobbyId"));
        assertTrue(resumed.get().getIntent().getBooleanExtra("resuming", false));
        ViewGroup users = resumed.get().findViewById(R.id.user_content_view);
        assertEquals("Bob", text(users.getChildAt(0), R.id.lobby_user_name));
        assertEquals("Ann", text(users.getChildAt(1), R.id.lobby_user_name));
    }

    /**
     * R4, D1: a raid that needs a damage contribution opens the check (the sim's estimate against
     * the requirement) and, from it, the damage verification screen.
     */
    @Test
    public void damageCheckOpensVerificationScreen() throws Exception {
        ActivityController<RaidCordActivity> c = raidScreenFromHome();
        // the row's estimate runs on the battle-sim thread; its info button shows when it is done
        View info = row(c.get(), "384-5").findViewById(R.id.damage_contribution_info);
        for (int i = 0; i < 400 && info.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, info.getVisibility());
        info.performClick();
        Dialog modal = null;
        for (int i = 0; i < 400 && modal == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            modal = dialogWith(R.id.verify_now_button);
        }
        assertNotNull("damage contribution modal", modal);
        assertTrue(text(modal.getWindow().getDecorView(), R.id.requirement_damage_contribution).contains("10"));
        modal.findViewById(R.id.verify_now_button).performClick();
        idle();
        ActivityController<DamageVerificationActivity> dv = follow(c.get(), DamageVerificationActivity.class);
        assertFalse(dv.get().isFinishing());
    }

    /** Joining is refused below trainer level 20 for tier 5 raids and for raids not yet open. */
    @Test
    public void joinRefusedBelowLevel20AndForUpcomingRaid() throws Exception {
        DATA_M.getM().saveTrainerLevel(19);
        ActivityController<RaidCordActivity> c = raidScreenFromHome();
        row(c.get(), "150-5").findViewById(R.id.raid_now).performClick();
        idle();
        assertEquals(c.get().getString(R.string.level_20_required_join), alertMessage());
        assertNull(RaidQueueManager.manager().saveRaidContext);

        row(c.get(), "94_Mega-6").findViewById(R.id.raid_now).performClick();
        idle();
        assertEquals(c.get().getString(R.string.raid_unavailable), alertMessage());
        assertNull(RaidQueueManager.manager().saveRaidContext);

        // level 19 may join a tier 3 raid
        joinFromRow(c, "68-3");
        assertEquals("68-3", RaidQueueManager.manager().saveRaidContext.raidId);
    }
}
