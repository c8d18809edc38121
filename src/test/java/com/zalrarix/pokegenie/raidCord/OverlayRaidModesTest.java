/*
 * Drives the Pokefly overlay service through its two raid modes under Robolectric. Frames are
 * painted onto bitmaps and handed to the service's non-public scanBitmap by reflection. The test
 * then checks the shared DATA_M and GlobalState singletons and the next started intent. Host mode
 * is switched on by the host page's start button, and its result must travel through MainActivity,
 * with a "host" navigation extra, back to the raid screen with the boss picked. Verify mode is
 * switched on by setting verifyingRaid and verifySaveObj directly before a scan. tearDown resets
 * those DATA_M values so a mode left on by one test does not carry into the next.
 */
package com.zalrarix.pokegenie.raidCord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.Pokefly;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GlobalState;
import com.zalrarix.pokegenie.signIn.SignInManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;

import standin.raidserver.RaidServer;

/** The overlay's raid modes: importing the boss to host and verifying damage contribution. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OverlayRaidModesTest {
    /**
     * Held in a field so tearDown can destroy the service that startFly built; it is null when
     * startFly was not called.
     */
    private ServiceController<Pokefly> flyController;

    @Before
    public void setUp() throws Exception {
        RaidFixture.start();
    }

    @After
    public void tearDown() {
        // The overlay is destroyed first, then the mode flags and the pending verification object
        // set by the tests are cleared on the DATA_M singleton.
        if (flyController != null) flyController.destroy();
        DATA_M.getM().hostingRaid = false;
        DATA_M.getM().verifyingRaid = false;
        DATA_M.getM().verifySaveObj = null;
    }

    private Pokefly startFly() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted on the application shadow before the service is created, and
        // the intent comes from Pokefly.createIntent with the arguments 40, 0, true, false.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        flyController = Robolectric.buildService(Pokefly.class, Pokefly.createIntent(app, 40, 0, true, false));
        // create() and then startCommand(0, 1) run onCreate and onStartCommand with flags 0 and
        // start id 1; get() returns the live service that the scans go to.
        return flyController.create().startCommand(0, 1).get();
    }

    /** The game's raid screen as the overlay reads it: the boss's CP strip and name (README layout). */
    static Bitmap raidFrame(String name, int cp) {
        // The canvas is 640 by 1136, so x 320 is its horizontal centre and the CENTER-aligned
        // texts sit in the middle. The rectangle from (170,40) to (470,120) is the CP strip. The
        // "CP" text is drawn on it only when cp > 0, so raidFrame("", 0) gives an empty strip with
        // no number and no name.
        Bitmap b = Bitmap.createBitmap(640, 1136, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(236, 246, 240));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextAlign(Paint.Align.CENTER);
        p.setColor(Color.rgb(60, 140, 140));
        c.drawRect(170, 40, 470, 120, p);
        if (cp > 0) {
            p.setColor(Color.WHITE);
            p.setTextSize(56);
            c.drawText("CP" + cp, 320, 100, p);
        }
        p.setColor(Color.rgb(50, 60, 60));
        p.setTextSize(52);
        // The name baseline is at y 575; an empty name draws nothing there.
        c.drawText(name, 320, 575, p);
        return b;
    }

    /** The overlay's scan of a frame (package-private in Pokefly). */
    static void scan(Pokefly fly, Bitmap frame) throws Exception {
        // getDeclaredMethod with setAccessible reaches the non-public method. An exception thrown
        // inside scanBitmap reaches the caller wrapped in InvocationTargetException.
        java.lang.reflect.Method m = Pokefly.class.getDeclaredMethod("scanBitmap", Bitmap.class);
        m.setAccessible(true);
        m.invoke(fly, frame);
    }

    /** A stats screen (README layout) for the verify mode. */
    static Bitmap statsFrame(String name, int cp, int hp, int dust) {
        // Starts from a raid frame so the CP strip and name stay where the raid layout has them.
        // It then adds a green bar at y 612 to 622, the line "hp/hp HP" below it, and the dust
        // number right of centre at x 420. For hp 180 the line reads "180/180 HP".
        Bitmap b = raidFrame(name, cp);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextAlign(Paint.Align.CENTER);
        p.setColor(Color.rgb(80, 200, 90));
        c.drawRect(170, 612, 470, 622, p);
        p.setColor(Color.rgb(50, 60, 60));
        p.setTextSize(34);
        c.drawText(hp + "/" + hp + " HP", 320, 668, p);
        p.setTextSize(40);
        c.drawText(String.valueOf(dust), 420, 940, p);
        return b;
    }

    /** Start on the host page, scan the raid screen in the overlay, back in the app the boss is picked. */
    @Test
    public void hostImportThroughTheOverlay() throws Exception {
        // The signed-in user uA has host level 6. Tab 1 of the raid screen is the host page, whose
        // section object is read from the raid fragment.
        RaidFixture.signIn("uA", "Ann", 6);
        ActivityController<RaidCordActivity> raidScreen = RaidFixture.raidScreenFromHome();
        TabLayout tabs = raidScreen.get().findViewById(R.id.raid_tablayout);
        tabs.getTabAt(1).select();
        RaidFixture.idle();
        RaidCordHostSection host = RaidFixture.fragment(raidScreen.get()).hostSection;
        Pokefly fly = startFly();
        // Pressing start on the host page must turn hosting mode on in DATA_M before any frame is
        // scanned.
        host.getView().findViewById(R.id.start).performClick();
        RaidFixture.idle();
        assertTrue(DATA_M.getM().hostingRaid);

        // The CP is taken from battleM.cpForRaidBoss for number 150 at tier 5 rather than written
        // out, and the detect object must report that same number back.
        int cp = DATA_M.getM().battleM.cpForRaidBoss(150, null, 5);
        // The scan-result count is taken before the scan to show that a raid scan in host mode
        // adds no ordinary scan result.
        int scansBefore = DATA_M.getM().scanResultsDict.size();
        scan(fly, raidFrame("Mewtwo", cp));
        RaidFixture.idle();
        RaidDetectObject detect = GlobalState.sharedState().raidDetectObj;
        assertNotNull(detect);
        assertEquals(cp, detect.cp);
        assertEquals("Mewtwo", detect.scannedName);
        assertEquals(150, detect.scannedPokemon.pokeNum);
        assertNotNull(GlobalState.sharedState().raidDetectScreenshot);
        // After a match, hosting mode is switched off and a MainActivity intent carrying
        // navigation "host" is started.
        assertFalse(DATA_M.getM().hostingRaid);
        assertEquals(scansBefore, DATA_M.getM().scanResultsDict.size());
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("host", back.getStringExtra(MainActivity.EXTRA_NAVIGATION));

        // The app opens: MainActivity hands "host" on to the raid screen's host page.
        raidScreen.pause().stop();
        // MainActivity is built from the intent the overlay started and must in turn start
        // RaidCordActivity. Once the raid screen opens, the detect object has been consumed
        // (null), and the host page holds raid id "150-5" with raidVerified 1.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, back).setup();
        RaidFixture.idle();
        ActivityController<RaidCordActivity> again = RaidFixture.follow(main.get(), RaidCordActivity.class);
        RaidCordHostSection host2 = RaidFixture.fragment(again.get()).hostSection;
        assertNotNull(host2);
        assertNull(GlobalState.sharedState().raidDetectObj);
        assertNotNull(host2.selectedDefender);
        assertEquals("150-5", host2.selectedDefender.raidId());
        assertEquals(1, host2.raidVerified);

        // A frame with no boss on it: nothing is matched, the pick is left to the user.
        DATA_M.getM().hostingRaid = true;
        // hostingRaid is set back on directly for a blank frame. The detect object is still
        // replaced, with cp 0, no matched pokemon, and a name that GFun.isValidString rejects.
        scan(fly, raidFrame("", 0));
        RaidFixture.idle();
        detect = GlobalState.sharedState().raidDetectObj;
        assertEquals(0, detect.cp);
        assertNull(detect.scannedPokemon);
        assertFalse(com.zalrarix.pokegenie.pokegenie.GFun.isValidString(detect.scannedName));
    }

    /** The overlay's verify mode against the server: the level lands on the signed-in user. */
    @Test
    public void overlayVerificationReachesTheServer() throws Exception {
        // Verify mode needs no screen navigation. The save object names raid "384-5", holds a
        // one-member team built with initWithPokemon(68, null, "30.0", 15, 15, 15), and asks for
        // verification level 2.
        RaidFixture.signIn("uA", "Ann", 6);
        Pokefly fly = startFly();
        BattlePokemonObject machamp = new BattlePokemonObject();
        machamp.initWithPokemon(68, null, "30.0", 15, 15, 15);
        DamageVerificationSaveObj saveObj = new DamageVerificationSaveObj();
        saveObj.raid = new ServerRaid("384-5");
        saveObj.result = new RaidEstimateResultObj();
        saveObj.result.teamArray.add(machamp);
        saveObj.meetVerificationLevel = 2;
        DATA_M.getM().verifyingRaid = true;
        DATA_M.getM().verifySaveObj = saveObj;
        // The stats frame is painted with machamp.cp() so its CP fits the team member. On success,
        // GlobalState's damageVerificationSaveObj ends up null and the app is asked to open with
        // "damage_verification_finish".
        scan(fly, statsFrame("Machamp", machamp.cp(), 180, 4000));
        RaidFixture.idle();
        assertNull(GlobalState.sharedState().damageVerificationSaveObj);
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("damage_verification_finish", back.getStringExtra(MainActivity.EXTRA_NAVIGATION));
        // The app opens on the raid screen, which reloads the user and shows the success.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, back).setup();
        RaidFixture.idle();
        RaidFixture.follow(main.get(), RaidCordActivity.class);
        // The level must land both on the server document users/uA, under dmgVerifiedDict "384-5",
        // and on the signed-in user as SignInManager reloads it.
        assertEquals(2, ((Number) ((Map) FirebaseFirestore.getInstance().serverGet("users/uA").get("dmgVerifiedDict")).get("384-5")).intValue());
        assertEquals(2, SignInManager.manager().signedInUser.getVerificationLevelForId("384-5"));
        // Every dialog shown so far is searched, and its android.R.id.message is matched against
        // the damage_verification_success string.
        boolean shown = false;
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.widget.TextView m = d.findViewById(android.R.id.message);
            if (m != null && m.getText().toString().equals(main.get().getString(R.string.damage_verification_success))) shown = true;
        }
        assertTrue(shown);

        // Signed out: the call is refused and the overlay shows the failed card with the reason.
        FirebaseAuth.getInstance().signOut();
        // The same save object and frame are scanned while signed out, so the server refuses and
        // verifyingRaid stays true. The non-public verifyFailedView card is read by reflection,
        // and its public layout field holds the reason text, which must mention "authenticated".
        DATA_M.getM().verifyingRaid = true;
        DATA_M.getM().verifySaveObj = saveObj;
        scan(fly, statsFrame("Machamp", machamp.cp(), 180, 4000));
        RaidFixture.idle();
        assertTrue(DATA_M.getM().verifyingRaid);
        java.lang.reflect.Field f = Pokefly.class.getDeclaredField("verifyFailedView");
        f.setAccessible(true);
        Object card = f.get(fly);
        assertNotNull(card);
        android.view.View layout = (android.view.View) card.getClass().getField("layout").get(card);
        String reason = ((android.widget.TextView) layout.findViewById(R.id.wrong_screenshot_text)).getText().toString();
        assertTrue(reason, reason.contains("authenticated"));

    }
}
