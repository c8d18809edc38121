/*
 * Exercises iVision inside the Pokefly overlay by feeding it game screens as PNG files, written
 * into a temporary folder that FolderScreenSource is pointed at through a system property.
 * startIVision prepares the folder, the paid flag and a 3-scan trial, then starts the overlay with
 * startWithIVision on. Each test then writes frames, idles the app and reads the iVision bubble
 * and DATA_M's stored scans. keep and tearDown save and restore the shared paid flag and trial
 * count; tearDown also clears the property, deletes the folder and destroys any overlay instance
 * left running. Frame, idle and view helpers come from ScanHost.
 */
package com.zalrarix.pokegenie;

import static com.zalrarix.pokegenie.ScanHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zalrarix.pokegenie.host.FolderScreenSource;
import com.zalrarix.pokegenie.pokegenie.DATA_M;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * iVision, started with the overlay when the user asked for it: each new stats screen is scanned by
 * itself and the bubble shows the result; a tap opens the result panel; without the upgrade each
 * scan spends one trial scan, and when they run out the trial-ended message shows and iVision closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class IVisionTest {

    /**
     * The folder of screen images for the current test, deleted in tearDown.
     */
    private File screen;
    /**
     * The original values of DATA_M's shared paid flag and trial count, put back after each test.
     */
    private boolean disableAds;
    private int scansLeft;

    @Before
    public void keep() {
        disableAds = DATA_M.getM().disableAds;
        scansLeft = DATA_M.getM().ivisionNumScansLeft;
    }

    @After
    public void tearDown() {
        DATA_M.getM().disableAds = disableAds;
        DATA_M.getM().ivisionNumScansLeft = scansLeft;
        DATA_M.getM().userPreferences.startWithIVision = false;
        System.clearProperty(FolderScreenSource.SETTING);
        deleteFolder(screen);
        if (Pokefly.getInstance() != null) {
            Pokefly.getInstance().onDestroy();
        }
    }

    /** Starts the overlay with iVision on over a fresh screen folder: paid, or on a 3-scan trial. */
    private Pokefly startIVision(boolean paid) {
        // The folder and property are set before the home screen and overlay start, so iVision
        // reads its screens from there.
        screen = newFolder("pgivision");
        System.setProperty(FolderScreenSource.SETTING, screen.getPath());
        MainActivity home = home();
        // disableAds stands for the upgrade here: true means paid, and only an unpaid run is given
        // exactly three trial scans.
        DATA_M.getM().disableAds = paid;
        if (!paid) {
            DATA_M.getM().ivisionNumScansLeft = 3;
        }
        // Set before startOverlay so that the overlay starts with iVision running.
        DATA_M.getM().userPreferences.startWithIVision = true;
        return startOverlay(home).get();
    }

    @Test
    public void scansEachStatsScreenByItselfUntilTheTrialRunsOutThenCloses() throws Exception {
        DATA_M m = DATA_M.getM();
        Pokefly fly = startIVision(false);
        // A non-null helper shows that iVision started with the overlay.
        assertNotNull("iVision runs", fly.ivisionHelper);
        int saved = m.scanResultsDict.size();

        String[] names = {"Pikachu", "Bulbasaur", "Charmander", "Squirtle"};
        for (int i = 0; i < names.length; i++) {
            Shown s = shown(names[i], 30 + 2 * i, 10, 11, 12);
            // Each frame is written to its own file, frame0 to frame3.
            writePng(new File(screen, "frame" + i + ".png"), frame(1080, 1920, 0, s));
            idle(2500);
            IVisionView bubble = fly.ivisionView;
            assertNotNull(bubble);
            assertEquals(View.VISIBLE, bubble.layout.getVisibility());
            // Each of the first three frames spends a trial scan and adds a stored scan: after
            // frame i, 2 - i scans are left, so none remain after frame 2, with saved + 3 stored.
            if (i < 3) {
                assertEquals(texts(bubble.layout), View.GONE, bubble.statusSection.getVisibility());
                assertEquals(s.name, bubble.nameText.getText().toString());
                assertTrue(bubble.cpLevelText.getText().toString(), bubble.cpLevelText.getText().toString().contains("" + s.cp));
                assertEquals("one trial scan spent", 2 - i, m.ivisionNumScansLeft);
                assertEquals(saved + i + 1, m.scanResultsDict.size());
            } else {
                assertEquals(View.VISIBLE, bubble.statusSection.getVisibility());
                assertTrue(bubble.statusText.getText().toString(),
                        bubble.statusText.getText().toString().startsWith(fly.getString(R.string.ivisionEndedTitle)));
                assertEquals(0, m.ivisionNumScansLeft);
                assertEquals("no scan after the trial", saved + 3, m.scanResultsDict.size());
            }
            if (i == 0) {
                // A tap on the bubble opens the result panel; closing it goes back to the game.
                bubble.backgroundLayout.performClick();
                idle(0);
                assertNotNull("result panel", shown(R.id.iv_info_section));
                ((IVStatsView) field(fly, "ivStatsView")).closeButton.performClick();
                idle(0);
                assertNull(shown(R.id.iv_info_section));
            } else if (i < 3) {
                // A touch outside the bubble, as a swipe in the game, lets the next screen be scanned.
                bubble.touchDetected();
                idle(300);
            }
            if (i < names.length - 1) {
                // IVisionHelper times its refresh cooldown after a dismissal on the wall clock.
                Thread.sleep(850);
            }
        }
        // After idling, iVision's helper and bubble are gone, while the overlay itself keeps
        // running.
        idle(5000);
        assertNull("iVision closed", fly.ivisionHelper);
        assertNull(fly.ivisionView);
        assertTrue(Pokefly.isRunning());
    }

    @Test
    public void unreadableCpIsRetriedThenTheBubbleAsksForInputWithoutSpendingATrialScan() throws Exception {
        DATA_M m = DATA_M.getM();
        Pokefly fly = startIVision(false);
        int saved = m.scanResultsDict.size();

        Shown s = shown("Bulbasaur", 30, 5, 6, 7);
        // The frame's first text is left empty, while the name, HP, dust and angle are drawn as
        // usual.
        writePng(new File(screen, "frame0.png"), frame(1080, 1920, 0, "", s.name, s.hp + "/" + s.hp + " HP", "" + s.dust, s.angle));
        idle(1800);
        IVisionView bubble = fly.ivisionView;
        assertEquals(View.VISIBLE, bubble.layout.getVisibility());
        // The bubble first reports a CP retry; after more idling it asks for user input.
        assertEquals(fly.getString(R.string.retry_cp), bubble.statusText.getText().toString());
        idle(4000);
        assertEquals(View.VISIBLE, bubble.statusSection.getVisibility());
        assertEquals(fly.getString(R.string.user_input_required) + "\n" + fly.getString(R.string.tap_to_edit),
                bubble.statusText.getText().toString());
        // Nothing is stored and no trial is spent until the CP is typed; entering it through the
        // status section then stores exactly one scan.
        assertEquals("a scan without IVs spends no trial scan", 3, m.ivisionNumScansLeft);
        assertEquals(saved, m.scanResultsDict.size());

        bubble.statusSection.performClick();
        idle(0);
        enterCpAndContinue(s.cp);
        assertEquals(saved + 1, m.scanResultsDict.size());
    }

    @Test
    public void movesPanelAfterAScanGivesTheScanItsMoves() throws Exception {
        DATA_M m = DATA_M.getM();
        // A paid run, so no trial count is involved.
        Pokefly fly = startIVision(true);
        Shown s = shown("Pikachu", 38, 10, 12, 13);
        writePng(new File(screen, "frame0.png"), frame(1080, 1920, 0, s));
        idle(2500);
        assertEquals(s.name, fly.ivisionView.nameText.getText().toString());
        com.zalrarix.pokegenie.pokegenie.ScanResultObject scan = fly.ivisionHelper.lastScanResult;
        // The scan from the stats screen has no moves yet.
        assertTrue(!scan.hasMoveset());

        // The bubble is dismissed before the moves panel is written, so the panel is read as the
        // next screen.
        fly.dismissIVisionViewAnimated();
        idle(300);
        writePng(new File(screen, "frame1.png"), movesPanel(1080, 1920, "Thunder Shock", "Thunderbolt", "Wild Charge"));
        idle(1000);
        assertEquals(View.VISIBLE, fly.ivisionView.layout.getVisibility());
        // The panel's three moves land on the last scan in slot order, and the stored copy under
        // the same id has them too.
        assertEquals("Thunder Shock", scan.quickMove);
        assertEquals("Thunderbolt", scan.chargeMove);
        assertEquals("Wild Charge", scan.chargeMove2);
        assertEquals("Thunder Shock", m.scanResultsDict.get(scan.id).quickMove);
    }

    @Test
    public void appraisalScreenGivesItsIvsAndTheLevelFollowsFromCpAndHp() throws Exception {
        DATA_M m = DATA_M.getM();
        Pokefly fly = startIVision(true);
        int saved = m.scanResultsDict.size();
        Shown s = shown("Squirtle", 24, 12, 3, 9);
        // appraisal adds the 12/3/9 appraisal to the stats frame; a white 60 by 150 pixel block is
        // then painted at its top right corner before the frame is saved.
        android.graphics.Bitmap f = appraisal(frame(1080, 1920, 0, s), 12, 3, 9);
        android.graphics.Paint white = new android.graphics.Paint();
        white.setColor(android.graphics.Color.WHITE);
        new android.graphics.Canvas(f).drawRect(1080 - 60, 0, 1080, 150, white);
        writePng(new File(screen, "frame0.png"), f);
        idle(3000);

        IVisionView bubble = fly.ivisionView;
        assertEquals(View.VISIBLE, bubble.layout.getVisibility());
        assertEquals(s.name, bubble.nameText.getText().toString());
        // The IVs are shown as "12-3-9", as read from the appraisal.
        assertTrue(bubble.ivText.getText().toString(), bubble.ivText.getText().toString().contains("12-3-9"));
        // The shown level must equal indexToLevel of the frame's level index, worked out from CP
        // and HP.
        assertTrue(bubble.cpLevelText.getText().toString(),
                bubble.cpLevelText.getText().toString().endsWith(" " + m.indexToLevel(s.levelIndex)));
        assertEquals(saved + 1, m.scanResultsDict.size());
        com.zalrarix.pokegenie.pokegenie.ScanResultObject scan = fly.ivisionHelper.lastScanResult;
        // The scan is flagged as an appraisal scan and keeps a single IV combination.
        assertTrue(scan.scannedAsAppraisal);
        assertEquals(1, scan.filteredPossibleIVs().size());
    }
}
