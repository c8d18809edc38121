/*
 * Drives the app end to end under Robolectric: home() and startOverlay bring up the Pokefly
 * service, and each test paints a game screen with ScanHost and saves it into the folder named by
 * the FolderScreenSource.SETTING property, or in screenshot mode into the public Screenshots
 * folder. The test then taps the overlay's IV button and advances the main looper. Results are
 * read from the overlay windows and from the scan history in the shared DATA_M, against a key
 * snapshot taken before the tap. The DATA_M singleton and Pokefly's static instance outlive a
 * test, so setUp and tearDown reset the property, the folder, the raid-verification fields and any
 * running service.
 */
package com.zalrarix.pokegenie;

import static com.zalrarix.pokegenie.ScanHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrarix.pokegenie.host.FolderScreenSource;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.IVComb;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The scan overlay as the user meets it: the home screen's start button starts Pokefly, the IV button
 * scans the game's screen (frames served from a folder of PNG files, drawn here), and the panels follow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ScanOverlayTest {
    /**
     * A new folder for each test; tapIvButtonOn writes its frames here.
     */
    private File screen;

    @Before
    public void setUp() {
        // Set before any test starts the overlay, so frames are served from this test's own
        // folder.
        screen = newFolder("pgscreen");
        System.setProperty(FolderScreenSource.SETTING, screen.getPath());
    }

    @After
    public void tearDown() {
        // Cleared before the folder is deleted, so nothing later points at a missing folder.
        System.clearProperty(FolderScreenSource.SETTING);
        deleteFolder(screen);
        // One test turns raid verification on; resetting it here keeps it from leaking into the
        // next test through the shared DATA_M.
        DATA_M.getM().verifyingRaid = false;
        DATA_M.getM().verifySaveObj = null;
        // Pokefly's instance is static, so a service a test left running is destroyed here rather
        // than seen by the next test.
        if (Pokefly.getInstance() != null) {
            Pokefly.getInstance().onDestroy();
        }
    }

    private View ivButton() {
        // The IV button is the overlay window whose content description is this string.
        return described(RuntimeEnvironment.getApplication().getString(R.string.pokefly_iv_button));
    }

    /** The game shows this frame; the user taps the IV button. */
    private void tapIvButtonOn(android.graphics.Bitmap frame, String name) throws Exception {
        // Written before the tap so the frame is in the folder when the scan runs; tests reuse the
        // name "f1", so each write replaces the last frame.
        writePng(new File(screen, name + ".png"), frame);
        View button = ivButton();
        assertNotNull("IV button", button);
        button.performClick();
        // 300 ms of looper time lets the scan and the panel it opens settle.
        idle(300);
    }

    @Test
    public void startButtonAsksOverlayPermissionAndCaptureConsentThenStartsAndStopsPokefly() {
        MainActivity a = home();
        // Counts ACTION_UPDATE_UI broadcasts: one is expected when the service starts and a second
        // when it stops.
        final int[] updates = {0};
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter(Pokefly.ACTION_UPDATE_UI));
        // Without overlay permission the first tap may only open the system settings screen and
        // start nothing.
        ShadowSettings.setCanDrawOverlays(false);
        Button start = a.findViewById(R.id.start);
        ShadowActivity sa = shadowOf(a);

        start.performClick();
        idle(0);
        ShadowActivity.IntentForResult overlay = sa.getNextStartedActivityForResult();
        assertNotNull(overlay);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // After the permission result the user taps start again, which now asks for screen-capture
        // consent and still starts no service.
        sa.receiveResult(overlay.intent, Activity.RESULT_OK, null);
        start.performClick();
        idle(0);
        ShadowActivity.IntentForResult consent = sa.getNextStartedActivityForResult();
        assertNotNull("screen-capture consent is asked", consent);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Only after consent is granted does ScreenGrabber have an instance and the service start
        // request appear.
        sa.receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        idle(0);
        assertNotNull(ScreenGrabber.getInstance());
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Pokefly.class.getName(), svc.getComponent().getClassName());

        // Robolectric records the start without running it, so the service is built from that
        // intent, as startOverlay does.
        ServiceController<Pokefly> c = org.robolectric.Robolectric.buildService(Pokefly.class, svc).create().startCommand(0, 1);
        idle(0);
        assertTrue(Pokefly.isRunning());
        assertSame(c.get(), Pokefly.getInstance());
        assertEquals(1, updates[0]);
        assertNotNull("the floating IV button", ivButton());
        // While the overlay runs, the start button offers to remove it.
        assertEquals(a.getString(R.string.remove_overlay), start.getText().toString());

        start.performClick();
        idle(0);
        // The second tap only records a stop request; c.destroy() performs the teardown
        // Robolectric does not run, after which the IV button window is gone.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(Pokefly.class.getName(), stopped.getComponent().getClassName());
        c.destroy();
        idle(0);
        assertFalse(Pokefly.isRunning());
        assertNull(ivButton());
        assertEquals(2, updates[0]);
        assertEquals(a.getString(R.string.start_overlay), start.getText().toString());
    }

    @Test
    public void ivButtonScansStatsScreenIntoResultPanelAndHistory() throws Exception {
        // Level index 38 with IVs 10/12/13; the frame draws the CP, HP, dust and angle computed
        // for them.
        Shown s = shown("Pikachu", 38, 10, 12, 13);
        ServiceController<Pokefly> c = startOverlay(home());
        Set<String> before = ids();

        // The qualifiers give a 1080x1920 px screen (360x640 dp at three pixels per dp), the same
        // size as this frame, which ScanHost scales by 1080/640 = 1.6875.
        tapIvButtonOn(frame(1080, 1920, 0, s), "f1");

        View panel = shown(R.id.iv_info_section);
        assertNotNull("result panel", panel);
        // The key snapshot taken before the tap isolates the one scan this tap added.
        ScanResultObject scan = newScan(before);
        assertEquals("Pikachu", scan.pokemonName);
        assertEquals(s.cp, scan.getCP());
        assertEquals(s.hp, scan.getHP());
        assertEquals(s.dust, scan.dust);
        HashSet<String> combs = new HashSet<>();
        // Every remaining combination must sit at the drawn level and the true IVs must be among
        // them; other combinations may fit as well.
        for (IVComb comb : scan.filteredPossibleIVs()) {
            combs.add(comb.attackIV + "/" + comb.defenseIV + "/" + comb.staminaIV);
            assertEquals(DATA_M.getM().indexToLevel(s.levelIndex), comb.pokemonLevel);
        }
        assertTrue(combs.toString(), combs.contains("10/12/13"));
        assertTrue(text(R.id.iv_poke_CP).contains("" + s.cp));

        // under 800 dp the compact IV line stands in for the IV rows, and a tap opens all combinations
        assertNull(shown(R.id.single_iv_group));
        // The pattern needs a digit after each label and two spaces after each slash, while
        // allowing anything else between them.
        assertTrue(text(R.id.iv_text_short), text(R.id.iv_text_short).matches("Atk \\d.*/  Def \\d.*/  Sta \\d.*"));
        shown(R.id.iv_text_short).performClick();
        Intent all = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ScanDetailsActivity.class.getName(), all.getComponent().getClassName());
        assertEquals(scan.id, all.getStringExtra("ScanResultId"));
    }

    private static Set<String> ids() {
        // A copy, so scans saved after the snapshot leave it unchanged.
        return new HashSet<>(DATA_M.getM().scanResultsDict.keySet());
    }

    /** The one scan added to the history since before. */
    private static ScanResultObject newScan(Set<String> before) {
        Set<String> added = ids();
        // Keys present now but not in before; exactly one must have been added, and the message
        // lists them if not.
        added.removeAll(before);
        assertEquals("scans saved: " + added, 1, added.size());
        return DATA_M.getM().scanResultsDict.get(added.iterator().next());
    }

    private static HashSet<String> combs(ScanResultObject scan) {
        HashSet<String> combs = new HashSet<>();
        for (IVComb comb : scan.filteredPossibleIVs()) {
            // Each combination as "attack/defence/stamina", e.g. "5/6/7", so sets compare
            // directly.
            combs.add(comb.attackIV + "/" + comb.defenseIV + "/" + comb.staminaIV);
        }
        return combs;
    }

    @Test
    public void screenThatIsNotAStatsScreenShowsWrongScreenshotCard() throws Exception {
        startOverlay(home());
        Set<String> before = ids();
        // A map has no stats layout, so the scan must reject it instead of reading values.
        android.graphics.Bitmap map = map(1080, 1920);

        tapIvButtonOn(map, "f1");

        assertNotNull("wrong-screenshot card", shown(R.id.wrong_screenshot_background));
        assertNull(shown(R.id.iv_info_section));
        assertNull(shown(R.id.is_CP_input));
        // Unchanged history keys show that a rejected screen saves no scan.
        assertEquals(before, ids());
        shown(R.id.wrong_screenshot_continue).performClick();
        // 400 ms lets the card's dismissal finish before it is checked.
        idle(400);
        assertNull(shown(R.id.wrong_screenshot_background));

        // Again, and this time the user reports it: an e-mail with the screenshot attached.
        tapIvButtonOn(map, "f1");
        shown(R.id.wrong_screenshot_bug_report).performClick();
        idle(0);
        // Reporting opens a chooser wrapping a send intent addressed to DATA_M's support address.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(DATA_M.getM().supportEmailAddress, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        android.net.Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        android.graphics.Bitmap attached;
        // The attachment is read back as a bitmap from the path of the stream URI.
        try (java.io.InputStream in = new java.io.FileInputStream(stream.getPath())) {
            attached = android.graphics.BitmapFactory.decodeStream(in);
        }
        assertEquals(1080, attached.getWidth());
        // Matching width and the same pixel at the centre of 1080x1920 show that the attachment is
        // the captured frame.
        assertEquals(map.getPixel(540, 960), attached.getPixel(540, 960));
        assertNull(shown(R.id.wrong_screenshot_background));
    }

    /** Stopping the overlay while the wrong-screenshot card is shown takes the card off the screen. */
    @Test
    public void stoppingTheOverlayRemovesTheWrongScreenshotCard() throws Exception {
        ServiceController<Pokefly> c = startOverlay(home());
        tapIvButtonOn(map(1080, 1920), "f1");
        assertNotNull("wrong-screenshot card", shown(R.id.wrong_screenshot_background));

        c.destroy();
        // 400 ms lets any removal the teardown posted run before both windows are checked.
        idle(400);
        assertNull(ivButton());
        assertNull("wrong-screenshot card", shown(R.id.wrong_screenshot_background));
    }

    @Test
    public void unreadableCpOpensInputPanelThatRefusesImpossibleCpAndContinuesWithTheRightOne() throws Exception {
        // Level index 30 with IVs 5/6/7.
        Shown s = shown("Bulbasaur", 30, 5, 6, 7);
        startOverlay(home());
        Set<String> before = ids();

        // With the CP strip blank the scan has no CP to read and must ask the user for it.
        tapIvButtonOn(frame(1080, 1920, 0, "", s.name, s.hp + "/" + s.hp + " HP", "" + s.dust, s.angle), "f1");

        android.widget.EditText cp = (android.widget.EditText) shown(R.id.is_CP_input);
        assertNotNull("input panel", cp);
        assertNull(shown(R.id.iv_info_section));
        // A CP no IV combination fits is refused with the noIvComb toast; the panel stays and
        // nothing is saved.
        cp.setText("9999");
        shown(R.id.is_continue).performClick();
        idle(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.noIvComb), ShadowToast.getTextOfLatestToast());
        assertNotNull("the panel stays", shown(R.id.is_CP_input));
        assertNull(shown(R.id.iv_info_section));
        assertEquals(before, ids());

        // The true CP then passes, closes the input panel and saves exactly one scan.
        cp.setText("" + s.cp);
        shown(R.id.is_continue).performClick();
        idle(100);
        assertNull(shown(R.id.is_CP_input));
        assertNotNull("result panel", shown(R.id.iv_info_section));
        ScanResultObject scan = newScan(before);
        assertEquals(s.cp, scan.getCP());
        assertTrue(combs(scan).toString(), combs(scan).contains("5/6/7"));
    }

    @Test
    public void resultPanelOpensPowerUpAndMovesetPanels() throws Exception {
        Shown s = shown("Pikachu", 38, 10, 12, 13);
        ServiceController<Pokefly> c = startOverlay(home());
        Set<String> before = ids();
        tapIvButtonOn(frame(1080, 1920, 0, s), "f1");
        // The result panel is read through the service's private ivStatsView field by reflection.
        IVStatsView result = (IVStatsView) field(c.get(), "ivStatsView");
        assertNotNull(result);
        ScanResultObject scan = newScan(before);

        // The calculator opens a power-up panel in place of the result panel, and its continue
        // button brings the result panel back.
        result.calculatorButton.performClick();
        idle(0);
        assertNull("the result panel makes way", shown(R.id.iv_info_section));
        String powerUp = text(R.id.exResultCP);
        assertTrue(powerUp, powerUp.length() > 0);
        shown(R.id.powerup_continue).performClick();
        idle(0);
        assertNull(shown(R.id.exResultCP));
        assertNotNull(shown(R.id.iv_info_section));

        // The move button likewise swaps the result panel for the moveset panel.
        result.moveButton.performClick();
        idle(0);
        android.widget.Spinner quick = (android.widget.Spinner) shown(R.id.move_quick_spinner);
        assertNotNull("moveset panel", quick);
        assertNull(shown(R.id.iv_info_section));
        select(quick, "Thunder Shock");
        select((android.widget.Spinner) shown(R.id.move_charge_spinner), "Thunderbolt");
        shown(R.id.move_continue).performClick();
        idle(0);
        assertNull(shown(R.id.move_quick_spinner));
        assertNotNull(shown(R.id.iv_info_section));
        // The chosen moves land both on the scan object and on the entry stored in the history
        // under its id.
        assertEquals("Thunder Shock", scan.quickMove);
        assertEquals("Thunderbolt", scan.chargeMove);
        assertEquals("Thunder Shock", DATA_M.getM().scanResultsDict.get(scan.id).quickMove);
    }

    /** A refused edit (no IV combination fits) leaves the scan's name, form and number as they were. */
    @Test
    public void editToAnotherFormThatFitsNoIvCombinationKeepsTheScansForm() throws Exception {
        // Level index 38 with IVs 10/12/13.
        Shown s = shown("Raichu", 38, 10, 12, 13);
        startOverlay(home());
        Set<String> before = ids();
        // the name is not read; the user types it
        tapIvButtonOn(frame(1080, 1920, 0, "CP " + s.cp, "", s.hp + "/" + s.hp + " HP", "" + s.dust, s.angle), "f1");
        ((android.widget.EditText) shown(R.id.is_name_textView_auto)).setText("Raichu");
        // With the name typed into the input panel, continue saves the scan.
        shown(R.id.is_continue).performClick();
        idle(100);
        ScanResultObject scan = newScan(before);
        // The form at save time, compared again after the refused edit.
        String form = scan.form;

        shown(R.id.iv_edit_stats).performClick();
        idle(0);
        android.widget.Spinner name = (android.widget.Spinner) shown(R.id.is_name_selector);
        // The spinner holds plain strings; the loop selects the item equal to the other form's
        // entry, and the assertion below fails if none matched.
        for (int i = 0; i < name.getAdapter().getCount(); i++) {
            if ("Raichu – Alola".equals(name.getAdapter().getItem(i))) {
                name.setSelection(i);
            }
        }
        assertEquals("Raichu – Alola", name.getSelectedItem());
        ((android.widget.EditText) shown(R.id.is_CP_input)).setText("9999");
        // Saving with the other form and an impossible CP is refused with the noIvComb toast.
        shown(R.id.is_save).performClick();
        idle(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.noIvComb), ShadowToast.getTextOfLatestToast());
        // After the refusal the scan keeps its name, its form and the number 26.
        assertEquals("Raichu", scan.pokemonName);
        assertEquals(form, scan.form);
        assertEquals(26, scan.getPokemonNumber());
    }

    private static void select(android.widget.Spinner spinner, String move) {
        // Only PokemonMoveObject items are compared, by name; any other item in the adapter is
        // passed over.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            Object item = spinner.getAdapter().getItem(i);
            if (item instanceof com.zalrarix.pokegenie.pokegenie.PokemonMoveObject
                    && move.equals(((com.zalrarix.pokegenie.pokegenie.PokemonMoveObject) item).name)) {
                spinner.setSelection(i);
                // idle(0) runs whatever the selection posted before the caller moves on.
                idle(0);
                return;
            }
        }
        // Reached only when no offered move has that name.
        throw new AssertionError(move + " is not offered");
    }

    @Test
    public void screenshotModeScansEachScreenshotTakenAfterTheStart() throws Exception {
        // commit() stores the preference synchronously, so it is in place before the home screen
        // is built.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(PokeGenieSettings.MANUAL_SCREENSHOT_MODE, true).commit();
        // Screenshot mode scans files in this folder.
        File shots = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "Screenshots");
        shots.mkdirs();
        Shown old = shown("Squirtle", 20, 1, 2, 3);
        File oldShot = new File(shots, "Screenshot_0.png");
        writePng(oldShot, frame(1080, 1920, 0, old));
        // Backdated by a minute so it is older than the overlay start and must be ignored.
        oldShot.setLastModified(System.currentTimeMillis() - 60000);
        // Cleared so that in this test the frames come from the screenshots folder instead.
        System.clearProperty(FolderScreenSource.SETTING);
        MainActivity a = home();
        ShadowSettings.setCanDrawOverlays(true);
        a.findViewById(R.id.start).performClick();
        idle(0);
        // In screenshot mode no capture consent is requested and the service start is recorded at
        // once.
        assertNull("no screen-capture consent in screenshot mode", shadowOf(a).getNextStartedActivityForResult());
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(svc);
        org.robolectric.Robolectric.buildService(Pokefly.class, svc).create().startCommand(0, 1);
        Set<String> before = ids();
        // 1.5 s of looper time passes with only the old screenshot present, and no result panel
        // may appear.
        idle(1500);
        assertNull("a screenshot from before the start is not scanned", shown(R.id.iv_info_section));

        Shown s = shown("Charmander", 20, 15, 15, 15);
        // A taller 1080x2340 screenshot: ScanHost scales it by width, 1080/640 = 1.6875, so the
        // layout ends at 1917 px and the last 423 px are page colour.
        writePng(new File(shots, "Screenshot_1.png"), frame(1080, 2340, 0, s));
        idle(1500);
        assertNotNull("result panel", shown(R.id.iv_info_section));
        ScanResultObject scan = newScan(before);
        assertEquals("Charmander", scan.pokemonName);
        assertEquals(s.cp, scan.getCP());
        // With all three IVs at 15, only 15/15/15 may remain.
        assertEquals(new HashSet<>(java.util.Collections.singletonList("15/15/15")), combs(scan));
    }

    @Test
    public void appraisalScreenGivesTheIvsAndTheLevelFromCpAndHp() throws Exception {
        // Level index 24 with IVs 12/3/9, drawn again as appraisal bars.
        Shown s = shown("Squirtle", 24, 12, 3, 9);
        startOverlay(home());
        Set<String> before = ids();

        // No CP is on screen, so it is typed into the input panel, while the bars carry the IVs.
        tapIvButtonOn(appraisal(frame(1080, 1920, 0, "", s.name, s.hp + "/" + s.hp + " HP", "" + s.dust, s.angle), 12, 3, 9), "f1");

        enterCpAndContinue(s.cp);
        ScanResultObject scan = newScan(before);
        // The scan is marked as an appraisal, and its own combination sits at the drawn level.
        assertTrue(scan.scannedAsAppraisal);
        assertEquals(DATA_M.getM().indexToLevel(s.levelIndex), scan.scannedIvComb.pokemonLevel);
        // With the IVs read from the bars, exactly one combination remains.
        assertEquals(new HashSet<>(java.util.Collections.singletonList("12/3/9")), combs(scan));
    }

    @Test
    public void raidVerificationScanThatCannotBeReadShowsTheFailedCardWhoseCancelEndsTheVerification() throws Exception {
        startOverlay(home());
        // Set after the overlay starts; tearDown clears both fields even if the test fails early.
        DATA_M.getM().verifyingRaid = true;
        DATA_M.getM().verifySaveObj = new com.zalrarix.pokegenie.raidCord.DamageVerificationSaveObj();
        Set<String> before = ids();
        // A single solid colour with nothing on it that could be read.
        android.graphics.Bitmap map = android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888);
        map.eraseColor(0xff3366aa);

        tapIvButtonOn(map, "f1");

        // The failed card shows the unable_to_verify message in the wrong-screenshot text view.
        assertNotNull("verification failed card", shown(R.id.cancel_host));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_verify), text(R.id.wrong_screenshot_text));
        assertNull(shown(R.id.iv_info_section));
        assertEquals(before, ids());
        // Cancel ends the verification: both DATA_M fields are reset, and the history keys show
        // nothing was saved.
        shown(R.id.cancel_host).performClick();
        idle(400);
        assertNull(shown(R.id.cancel_host));
        assertFalse(DATA_M.getM().verifyingRaid);
        assertNull(DATA_M.getM().verifySaveObj);
    }
}
