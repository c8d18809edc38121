package com.zalrarix.pokegenie.raidCord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zalrarix.pokegenie.AppProcess;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.PoGoApplication;
import com.zalrarix.pokegenie.PokeGenieSettings;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.signIn.SignInManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.raidserver.RaidServer;

/**
 * Shared set-up for the raid lobby tests: a fresh app process over a fresh raid server
 * stand-in that serves the raid list file of this package (through the "pokegenie.raidInfo"
 * setting), signed-in trainers, and the way in from the home screen. Not a test.
 */
final class RaidFixture {
    private RaidFixture() {
    }

    static void start() throws Exception {
        File list = new File(RaidFixture.class.getResource("raid_info.json").toURI());
        System.setProperty("pokegenie.raidInfo", list.getAbsolutePath());
        AppProcess.restart();
        dropSingletons(RaidFilterCriteria.class);
        RaidServer.reset();
        FirebaseAuth.getInstance().setContext(RuntimeEnvironment.getApplication());
        // the raid join intro was seen before
        RuntimeEnvironment.getApplication().getSharedPreferences("Poke_Genie_pref", 0).edit()
                .putInt("join_intro_shown", 1).commit();
    }

    /**
     * Leaves the default raid list, no remote config defaults, no raid filter and a fresh server to
     * the tests that follow.
     */
    static void finish() throws Exception {
        System.clearProperty("pokegenie.raidInfo");
        dropSingletons(RaidFilterCriteria.class);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(new HashMap<String, Object>());
        RaidServer.reset();
    }

    /** A trainer's server profile. */
    static void trainer(String uid, String name, int battleLevel, int hostLevel) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("trainerName", name);
        doc.put("trainerCode", String.format("%012d", Math.abs(uid.hashCode())));
        doc.put("battleLevel", battleLevel);
        doc.put("hostLevel", hostLevel);
        doc.put("trainerLevel", 40);
        doc.put("team", 1);
        FirebaseFirestore.getInstance().serverSet("users/" + uid, doc, false);
    }

    /** Signs this device's user in (a trainer with a profile) with trainer level 40. */
    static void signIn(String uid, String name, int hostLevel) {
        trainer(uid, name, 1, hostLevel);
        FirebaseAuth.getInstance().signInLocalUser(uid, name);
        SignInManager.manager().initUser(null);
        DATA_M.getM().saveTrainerLevel(40);
        idle();
        assertTrue(SignInManager.manager().isSignedIn());
    }

    static void idle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** Starts the activity a screen asked for, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(expected, next).setup();
        idle();
        return c;
    }

    /** The raid screen from the home screen's raid tile. */
    static ActivityController<RaidCordActivity> raidScreenFromHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.tools_raid).performClick();
        return follow(main, RaidCordActivity.class);
    }

    static RaidCordFragment fragment(Activity raidScreen) {
        return (RaidCordFragment) ((RaidCordActivity) raidScreen).getSupportFragmentManager()
                .findFragmentByTag("raid_cord_fragment");
    }

    static ListView raidList(Activity raidScreen) {
        ListView list = raidScreen.findViewById(R.id.raid_list_view);
        assertNotNull(list);
        return list;
    }

    /** The row of a raid in the shown list, as the list builds it. */
    static View row(Activity raidScreen, String raidId) {
        ListView list = raidList(raidScreen);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ServerRaid) list.getAdapter().getItem(i)).getRaidId().equals(raidId)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.append(((ServerRaid) list.getAdapter().getItem(i)).getRaidId()).append(' ');
        }
        throw new AssertionError("raid " + raidId + " not listed: " + shown);
    }

    /** The latest dialog still showing that holds this view. */
    static Dialog dialogWith(int viewId) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(viewId) != null) {
                found = d;
            }
        }
        return found;
    }

    /** Whether a showing dialog says this. */
    static boolean alertShowing(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.isShowing() ? (TextView) d.findViewById(android.R.id.message) : null;
            if (m != null && message.equals(m.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /** The latest showing alert's message, dismissing it. */
    static String alertMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(d), d != null && d.isShowing());
        TextView message = d.findViewById(android.R.id.message);
        String text = message.getText().toString();
        d.dismiss();
        return text;
    }

    /** A finger tap on a view that reads touches (not clicks). */
    static void tap(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Another trainer queues for a raid through the same server. */
    static void queueOther(String uid, String raidId) throws Exception {
        Map<String, Object> q = new HashMap<>();
        q.put("pokeId", raidId);
        q.put("queueType", 0);
        RaidServer.get().callAs(uid, "addToRaidQueue", q);
    }

    /** Another trainer hosts a raid through the same server; returns the reply (lobbyId, dbNum). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> hostOther(String uid, String raidId) throws Exception {
        Map<String, Object> h = new HashMap<>();
        h.put("pokeId", raidId);
        h.put("weather", 0);
        Map<String, Object> reply = (Map<String, Object>) RaidServer.get().callAs(uid, "hostRaid", h);
        idle();
        return reply;
    }

    static void dropSingletons(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /**
     * The app's process ends and starts again: the screens and listeners are gone, the app's
     * singletons are dropped and the application starts over; the server (databases, documents,
     * raid server) and the app's files and preferences stay.
     */
    static void restartApp(ActivityController<?>... screens) throws Exception {
        for (ActivityController<?> c : screens) {
            c.pause().stop().destroy();
        }
        RaidQueueManager.manager().detachQueueListener();
        dropSingletons(DATA_M.class, SignInManager.class, RaidQueueManager.class, FirebaseAuth.class,
                PokeGenieSettings.class, RaidFilterCriteria.class);
        ((PoGoApplication) RuntimeEnvironment.getApplication()).onCreate();
        FirebaseAuth.getInstance().setContext(RuntimeEnvironment.getApplication());
        SignInManager.manager().initUser(null);
        idle();
    }
}
