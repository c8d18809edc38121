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
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.auth.LocalSignInActivity;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zalrarix.pokegenie.BattleSimulator.SimulationSettingActivity;
import com.zalrarix.pokegenie.Pokedex.PokedexDetailsActivity;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.signIn.ProfileActivity;
import com.zalrarix.pokegenie.signIn.SignInManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.raidserver.RaidServer;

/**
 * The trainer's side, against the raid server stand-in played as the other trainers: the
 * raid list from the home screen's raid tile (sorting, filter, scroll to a raid), joining a queue,
 * being placed in another trainer's lobby, finishing or leaving it, being removed and retrying, the
 * queue and lobby resumed after the app restarts, lobby endings reported on the raid screen, server
 * messages, raid history, the damage-contribution check, weather boost, menu and the join rules.
 */
@RunWith(RobolectricTestRunner.class)
public class RaidQueueLobbyTest {

    @Before
    public void setUp() throws Exception {
        RaidFixture.start();
        RaidFixture.signIn("uA", "Ann", 1);
        RaidFixture.trainer("uB", "Bob", 3, 6);
    }

    @After
    public void tearDown() throws Exception {
        RaidFixture.finish();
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
     * The list comes from the server's raid list file, sorted by popularity (the raid other
     * trainers queue for first) or by tier, and the filter screen narrows it to the tiers chosen.
     */
    @Test
    public void raidListLoadsSortsAndFilters() throws Exception {
        queueOther("uC", "68-3");
        queueOther("uD", "68-3");
        ActivityController<RaidCordActivity> c = raidScreenFromHome();
        // the shared banner is a 50 dp strip, and the list fills the rest of the screen
        View ad = c.get().findViewById(R.id.adview_layout);
        assertEquals(Math.round(50 * ad.getResources().getDisplayMetrics().density), ad.getHeight());
        assertTrue(raidList(c.get()).getHeight() > ad.getHeight());

        List<String> popular = shownIds(c);
        assertTrue(popular.toString(), popular.containsAll(Arrays.asList("150-5", "384-5", "6_Mega Y-6", "145-5-6u",
                "105_Alola-3", "129-1", "94_Mega-6")));
        assertFalse("hidden raids are not listed", popular.contains("249-5"));
        assertEquals("68-3", popular.get(0));

        RadioGroup sort = c.get().findViewById(R.id.raid_sort_segment);
        sort.getChildAt(1).performClick();
        idle();
        List<String> byTier = shownIds(c);
        assertEquals(popular.size(), byTier.size());
        assertEquals(6, new ServerRaid(byTier.get(0)).teir);
        for (int i = 1; i < byTier.size(); i++) {
            assertTrue(byTier.toString(), new ServerRaid(byTier.get(i - 1)).teir >= new ServerRaid(byTier.get(i)).teir);
        }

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
        assertEquals(View.GONE, c.get().findViewById(R.id.filter_no_results).getVisibility());

        // tier 4 has only a raid still to come: hiding upcoming raids leaves nothing
        c.get().findViewById(R.id.raid_filter_button).performClick();
        c.pause();
        filter = follow(c.get(), RaidFilterActivity.class);
        tiers = filter.get().findViewById(R.id.raid_filter_tiers);
        for (int i = 0; i < tiers.getChildCount(); i++) {
            CheckBox box = (CheckBox) tiers.getChildAt(i);
            if (box.getText().toString().contains("3") || box.getText().toString().contains("4")) {
                box.performClick();
            }
        }
        filter.get().findViewById(R.id.raid_filter_upcoming).performClick();
        filter.get().findViewById(R.id.raid_filter_done).performClick();
        c.resume();
        idle();
        assertEquals(new ArrayList<String>(), shownIds(c));
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.filter_no_results).getVisibility());
    }

    /**
     * Joining a raid's queue shows the position; when another trainer hosts the raid, the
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
     * Leaving a lobby with the host still there costs a penalty (the warning says so and the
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
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(lobby.get().isFinishing());
        assertFalse(RaidServer.get().lobbyMembers(lobbyId).contains("uA"));
        assertEquals(1, debuff("uA"));
        assertNull(DATA_M.getM().getLobbyContextFromFile());
    }

    /**
     * In the host's lobby the trainer sends the friend request, the host locks and
     * invites, the trainer finishes with the feedback form; back on the raid screen the result
     * arrives as a notification, which opens the raid history listing the raid.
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
        Map<String, Object> lock = new HashMap<>();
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

        // back on the raid screen, the server's result message shows as a notification that
        // opens the raid history
        c.pause().resume();
        idle();
        assertTrue(text(c.get().getWindow().getDecorView(), R.id.notif_text).contains("Bob"));
        RaidFixture.tap(c.get().findViewById(R.id.notification_content));
        ActivityController<RaidHistoryActivity> history = follow(c.get(), RaidHistoryActivity.class);
        ListView list = history.get().findViewById(R.id.raid_history_list);
        assertEquals(1, list.getAdapter().getCount());
        RaidHistoryObject played = (RaidHistoryObject) list.getAdapter().getItem(0);
        assertEquals("129-1", played.raidId);
        assertFalse(played.isHost);
        assertEquals("Bob", played.hostUsername);
    }

    /**
     * A trainer the host removes is offered the retry queue; retrying puts the trainer
     * first in the raid's retry queue, from which the next host's lobby takes them.
     */
    @Test
    public void removedTrainerRetriesAndIsPlacedAgain() throws Exception {
        ActivityController<RaidCordActivity> c = raidScreenFromHome();
        joinFromRow(c, "129-1");
        String[] others = {"uC", "uD", "uE", "uF"};
        for (String o : others) {
            queueOther(o, "129-1");
        }
        hostOther("uB", "129-1");
        c.pause();
        ActivityController<RaidLobbyActivity> lobby = follow(c.get(), RaidLobbyActivity.class);
        String lobbyId = lobby.get().getIntent().getStringExtra("lobbyId");
        int dbNum = lobby.get().getIntent().getIntExtra("dbNum", 0);
        lobby.pause();
        idle();
        lobby.resume();
        idle();
        lobby.get().findViewById(R.id.guest_friend_request_button).performClick();
        for (String o : others) {
            RaidServer.get().clientWriteAs(o, dbNum, "raidLobby/129-1/" + lobbyId + "/pu/g/" + o + "/s", 1);
            RaidServer.get().clientWriteAs(o, dbNum, "raidLobby/129-1/" + lobbyId + "/pu/g/" + o + "/s", 2);
        }
        idle();

        Map<String, Object> remove = new HashMap<>();
        remove.put("pokeId", "129-1");
        remove.put("lobbyId", lobbyId);
        remove.put("dbNum", dbNum);
        remove.put("remove_uid", "uA");
        assertNotNull(((Map) RaidServer.get().callAs("uB", "removePlayer", remove)).get("success"));
        idle();
        Dialog retry = dialogWith(R.id.retry_button);
        assertNotNull("retry offer", retry);
        retry.findViewById(R.id.retry_button).performClick();
        idle();
        assertTrue(lobby.get().isFinishing());

        c.resume();
        idle();
        assertEquals(1, RaidQueueManager.manager().saveRaidContext.queueNum);
        assertEquals("129-1", RaidQueueManager.manager().saveRaidContext.raidId);
        assertNotNull(dialogWith(R.id.retry_queue_text));

        RaidFixture.trainer("uH", "Hana", 3, 6);
        queueOther("uG", "129-1");
        Map<String, Object> second = hostOther("uH", "129-1");
        ActivityController<RaidLobbyActivity> again = follow(c.get(), RaidLobbyActivity.class);
        assertEquals(second.get("lobbyId"), again.get().getIntent().getStringExtra("lobbyId"));
        assertTrue(RaidServer.get().lobbyMembers((String) second.get("lobbyId")).contains("uA"));
    }

    /**
     * A trainer without a team is asked to pick one on the raid screen; "no team" is
     * remembered, while closing the question asks again two days later.
     */
    @Test
    public void teamQuestionRemembersNoTeam() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Poke_Genie_pref", 0);
        ActivityController<RaidCordActivity> c = raidScreenFromHome();
        Dialog question = dialogWith(R.id.no_team_section);
        assertNotNull("team question", question);
        question.findViewById(R.id.close_button).performClick();
        idle();
        twoDaysPass(prefs);
        c.pause().resume();
        idle();
        question = dialogWith(R.id.no_team_section);
        assertNotNull("asked again", question);
        question.findViewById(R.id.no_team_section).performClick();
        idle();
        twoDaysPass(prefs);
        ShadowDialog.reset();
        c.pause().resume();
        idle();
        assertNull(dialogWith(R.id.no_team_section));
    }

    static void twoDaysPass(SharedPreferences prefs) {
        long last = prefs.getLong("NO_TEAM_ACTION_TIME_KEY", 0);
        prefs.edit().putLong("NO_TEAM_ACTION_TIME_KEY", last - 49L * 60 * 60 * 1000).commit();
    }

    /**
     * A raid pass holder's weather-boost choice is stored on the server; when the server
     * refuses it (the pass ended meanwhile), the trainer is told and the choice goes back.
     */
    @Test
    public void weatherBoostChoiceStoredOrRestored() throws Exception {
        Map<String, Object> pass = new HashMap<>();
        pass.put("raidPassActive", 1);
        FirebaseFirestore.getInstance().serverSet("users/uA", pass, true);
        SignInManager.manager().initUser(null);
        idle();
        ActivityController<RaidCordActivity> c = raidScreenFromHome();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.weather_boost_preference_section).getVisibility());
        RadioButton boost = c.get().findViewById(R.id.wb_boost);
        boost.performClick();
        idle();
        assertEquals(2, ((Number) FirebaseFirestore.getInstance().serverGet("users/uA").get("weatherBoostPreference")).intValue());

        pass.put("raidPassActive", 0);
        FirebaseFirestore.getInstance().serverSet("users/uA", pass, true);
        RadioButton noBoost = c.get().findViewById(R.id.wb_no_boost);
        noBoost.performClick();
        idle();
        assertEquals(c.get().getString(R.string.failed_to_adjust_weather_boost), alertMessage());
        assertTrue(boost.isChecked());
        assertEquals(2, ((Number) FirebaseFirestore.getInstance().serverGet("users/uA").get("weatherBoostPreference")).intValue());
    }

    /**
     * A row's boss opens its Pokédex page; a long press on its counters opens the battle
     * simulator for that boss.
     */
    @Test
    public void rowOpensPokedexAndBattleSim() throws Exception {
        ActivityController<RaidCordActivity> c = raidScreenFromHome();
        View row = row(c.get(), "68-3");
        row.findViewById(R.id.pokemon_info_view).performClick();
        Intent pokedex = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(PokedexDetailsActivity.class.getName(), pokedex.getComponent().getClassName());
        assertEquals(68, pokedex.getIntExtra("pokeNum", 0));

        View counters = row.findViewById(R.id.top_counters);
        counters.performLongClick();
        idle();
        Intent sim = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(SimulationSettingActivity.class.getName(), sim.getComponent().getClassName());
        assertEquals(68, DATA_M.getM().passBy.battleSimStartDefener.getPokemonNum());
        assertEquals(3, DATA_M.getM().passBy.battleSimStartDefener.teirLevel);
    }

    /**
     * The raid screen's menu opens the raid shop and the profile; a signed-out trainer who
     * joins a raid is sent to sign in and is not queued.
     */
    @Test
    public void menuOpensShopAndProfileSignedOutJoinAsksSignIn() throws Exception {
        ActivityController<RaidCordActivity> c = raidScreenFromHome();
        shadowOf(c.get()).clickMenuItem(R.id.action_shop);
        assertEquals(RaidShopActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        shadowOf(c.get()).clickMenuItem(R.id.action_profile);
        assertEquals(ProfileActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());

        SignInManager.manager().signOut(c.get(), null);
        idle();
        row(c.get(), "129-1").findViewById(R.id.raid_now).performClick();
        idle();
        Intent signIn = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(LocalSignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertNull(RaidQueueManager.manager().saveRaidContext);
    }

    /**
     * Placed while on the home screen, the trainer's lobby opens from there; when the lobby
     * closes under the trainer, the raid screen explains it the next time it opens.
     */
    @Test
    public void lobbyOpenedFromHomeReportsItsEndOnRaidScreen() throws Exception {
        ActivityController<RaidCordActivity> c = raidScreenFromHome();
        joinFromRow(c, "129-1");
        c.pause().stop().destroy();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        Map<String, Object> hosted = hostOther("uB", "129-1");
        ActivityController<RaidLobbyActivity> lobby = follow(home.get(), RaidLobbyActivity.class);
        assertEquals(hosted.get("lobbyId"), lobby.get().getIntent().getStringExtra("lobbyId"));
        lobby.pause();
        idle();
        lobby.resume();
        idle();
        lobby.get().findViewById(R.id.guest_friend_request_button).performClick();
        idle();

        // the lobby runs out of time (and the host's bonus time) on the server
        RaidServer.get().advanceClock((GFun.LOBBY_TIME_OUT + 120) * 1000L);
        Map<String, Object> poll = new HashMap<>();
        poll.put("pokeId", "129-1");
        poll.put("lobbyId", hosted.get("lobbyId"));
        poll.put("dbNum", hosted.get("dbNum"));
        RaidServer.get().callAs("uB", "getLobbyPosition", poll);
        idle();
        assertTrue(lobby.get().isFinishing());
        lobby.pause().stop().destroy();

        home.get().findViewById(R.id.tools_raid).performClick();
        ActivityController<RaidCordActivity> again = follow(home.get(), RaidCordActivity.class);
        assertTrue(RaidFixture.alertShowing(again.get().getString(R.string.raid_no_longer_exists)));
    }

    /**
     * Opened for one raid, as the home screen's raid row opens it, the list scrolls to that
     * raid's row in the filtered list.
     */
    @Test
    public void startRaidScrolledToInFilteredList() throws Exception {
        RaidFilterCriteria filter = RaidFilterCriteria.get(RuntimeEnvironment.getApplication());
        filter.tiers.add(5);
        filter.save(RuntimeEnvironment.getApplication());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RaidCordActivity.class);
        start.putExtra("start", "384-5");
        ActivityController<RaidCordActivity> c = Robolectric.buildActivity(RaidCordActivity.class, start).setup();
        idle();
        List<String> shown = shownIds(c);
        assertEquals(Arrays.asList("145-5-6u", "145-5-6l", "150-5", "384-5"), shown);
        assertEquals(3, raidList(c.get()).getFirstVisiblePosition());
    }

    /**
     * Back from the game, a trainer who cannot add the host reports the host's code; the report
     * is confirmed and the lobby offers the retry queue, in a single offer.
     */
    @Test
    public void reportingHostOffersRetryQueue() throws Exception {
        ActivityController<RaidCordActivity> c = raidScreenFromHome();
        ActivityController<RaidLobbyActivity> lobby = placedInBobsLobby(c);
        lobby.pause();
        idle();
        lobby.resume();
        idle();
        View report = lobby.get().findViewById(R.id.report_host);
        assertEquals(View.VISIBLE, report.getVisibility());
        report.performClick();
        idle();
        dialogWith(R.id.report_invalid_code).findViewById(R.id.report_invalid_code).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(RaidFixture.alertShowing(lobby.get().getString(R.string.reported_msg)));
        assertNotNull("retry offer", dialogWith(R.id.retry_button));
        int offers = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            offers += d.isShowing() && d.findViewById(R.id.retry_button) != null ? 1 : 0;
        }
        assertEquals(1, offers);
    }

    /**
     * The damage-verification promo from remote config shows on the raid screen and opens
     * the damage check of its raid; it is not shown again the same day.
     */
    @Test
    public void damageVerifyPromoOpensCheckOncePerDay() throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put("damage_verify_promo", "384-5,3,0");
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(config);
        ActivityController<RaidCordActivity> c = raidScreenFromHome();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.message_view).getVisibility());
        c.get().findViewById(R.id.message_background_view).performClick();
        Dialog modal = null;
        for (int i = 0; i < 400 && modal == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            modal = dialogWith(R.id.verify_now_button);
        }
        assertNotNull("damage contribution modal", modal);
        modal.dismiss();
        c.pause().stop().destroy();

        ActivityController<RaidCordActivity> again = raidScreenFromHome();
        assertTrue(again.get().findViewById(R.id.message_view).getVisibility() != View.VISIBLE);
    }

    static int debuff(String uid) {
        Map<String, Object> doc = FirebaseFirestore.getInstance().serverGet("users/" + uid);
        Object v = doc == null ? null : doc.get("guestDebuff");
        return v == null ? 0 : ((Number) v).intValue();
    }

    /**
     * After the app restarts, the raid screen resumes the saved queue (and is still placed when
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

    /** Leaving a resumed lobby whose host stalled past the invite time costs no penalty. */
    @Test
    public void resumedLobbyWithStalledHostLeavesWithoutPenalty() throws Exception {
        // Bob's lobby has waited for trainers since before the invite time
        RaidServer.get().advanceClock(-(GFun.HOST_INVITE_TIME_OUT + 60) * 1000L);
        hostOther("uB", "129-1");
        RaidServer.get().advanceClock((GFun.HOST_INVITE_TIME_OUT + 60) * 1000L);
        ActivityController<RaidCordActivity> c = raidScreenFromHome();
        row(c.get(), "129-1").findViewById(R.id.raid_now).performClick();
        idle();
        ActivityController<RaidLobbyActivity> lobby = follow(c.get(), RaidLobbyActivity.class);
        RaidFixture.restartApp(lobby, c);

        ActivityController<RaidCordActivity> c2 = raidScreenFromHome();
        ActivityController<RaidLobbyActivity> resumed = follow(c2.get(), RaidLobbyActivity.class);
        assertTrue(resumed.get().getIntent().getBooleanExtra("resuming", false));
        resumed.get().onBackPressed();
        idle();
        assertEquals(resumed.get().getString(R.string.leave_lobby_confirm), alertMessage());
    }

    /** A row reused for a raid without damage contribution gets no earlier raid's estimate. */
    @Test
    public void reusedRowKeepsNoEstimateOfEarlierRaid() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RaidServerAdapter adapter = new RaidServerAdapter(main,
                new ArrayList<>(Arrays.asList(new ServerRaid("384-5"), new ServerRaid("68-3"))), null);
        ListView parent = new ListView(main);
        View cell = adapter.getView(0, null, parent);
        adapter.getView(1, cell, parent);
        // the estimate is done once a fresh row of the first raid shows its info button at once
        View probe = adapter.getView(0, null, parent).findViewById(R.id.damage_contribution_info);
        for (int i = 0; i < 400 && probe.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            probe = adapter.getView(0, null, parent).findViewById(R.id.damage_contribution_info);
        }
        assertEquals(View.VISIBLE, probe.getVisibility());
        idle();
        assertEquals(View.GONE, cell.findViewById(R.id.damage_contribution_info).getVisibility());
    }

    /**
     * A raid that needs a damage contribution opens the check (the sim's estimate against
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

    /**
     * Joining is refused below trainer level 20 for tier 5 raids, for raids not yet open, and
     * while the server rate-limits the trainer (with the app's own text).
     */
    @Test
    public void joinRefusedBelowLevel20UpcomingAndRateLimited() throws Exception {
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

        // the server turning the trainer away for too many requests
        Map<String, Object> q = new HashMap<>();
        q.put("pokeId", "143-3");
        for (int i = 0; i < 20; i++) {
            RaidServer.get().callAs("uA", "addToRaidQueue", q);
        }
        row(c.get(), "68-3").findViewById(R.id.raid_now).performClick();
        idle();
        assertEquals(c.get().getString(R.string.rate_limit_message), alertMessage());
        assertNull(RaidQueueManager.manager().saveRaidContext);

        // a minute later, level 19 may join a tier 3 raid
        RaidServer.get().advanceClock(61 * 1000);
        joinFromRow(c, "68-3");
        assertEquals("68-3", RaidQueueManager.manager().saveRaidContext.raidId);
    }
}
