package com.zalrarix.pokegenie.Backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.dropbox.core.android.AuthActivity;
import com.zalrarix.pokegenie.AppProcess;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The backup screen from the home screen's backup tile, over the Dropbox stand-in (its
 * folder set by the stand-in's setting to a test folder).
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dropbox;

    @Before
    public void setUp() throws Exception {
        // each test starts as a new process: a new data manager over this test's app
        freshInstall();
        dropbox = tmp.newFolder("dropbox");
        System.setProperty("dropbox.standin.dir", dropbox.getAbsolutePath());
        AuthActivity.result = null;
        DropboxClientFactory.clear();
    }

    @After
    public void tearDown() {
        System.clearProperty("dropbox.standin.dir");
        AuthActivity.result = null;
        DropboxClientFactory.clear();
    }

    /** Runs the main looper (and lets the background tasks run) until the condition holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Presses the positive button of the confirmation alerts shown before a backup or restore. */
    static void confirmAlerts() {
        for (int i = 0; i < 3; i++) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing()) {
                ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
            }
        }
    }

    /** The backup screen as the home screen's backup tile opens it. */
    static ActivityController<BackUpActivity> openFromHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.tools_backup).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BackUpActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(BackUpActivity.class, started).setup();
    }

    /** Links the account through the Dropbox sign-in stand-in; returns once the screen is ready. */
    static void link(final ActivityController<BackUpActivity> controller, String accountName) throws Exception {
        final BackUpActivity b = controller.get();
        b.findViewById(R.id.login_dropbox_button).performClick();
        Intent auth = shadowOf(b).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        AuthActivity signIn = Robolectric.buildActivity(AuthActivity.class, auth).setup().get();
        ((TextView) signIn.findViewById(android.R.id.edit)).setText(accountName);
        signIn.findViewById(android.R.id.button1).performClick();
        assertTrue(signIn.isFinishing());
        controller.pause().resume();
        // the backup and restore buttons turn green once the account and its backup are read
        final int green = ContextCompat.getColor(b, R.color.md_green);
        waitFor(() -> ((TextView) b.findViewById(R.id.back_up_text)).getCurrentTextColor() == green);
    }

    /** A scan stored as the scanner stores it: the scan through DATA_M, its image in imageDir. */
    static ScanResultObject storeScan(int num, int cp, int hp) throws Exception {
        ScanResultObject scan = new ScanResultObject();
        scan.id = UUID.randomUUID().toString();
        scan.imageId = UUID.randomUUID().toString();
        scan.timeOfScan = new Date();
        scan.setCP(cp);
        scan.setHP(hp);
        scan.setPokemonNumber(num);
        scan.dust = 2500;
        DATA_M.getM().saveScanResultToFile(scan);
        File image = new File(RuntimeEnvironment.getApplication().getDir("imageDir", Context.MODE_PRIVATE),
                "i_" + scan.imageId + ".jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(scan.imageId.getBytes(StandardCharsets.UTF_8));
        }
        return scan;
    }

    static void backup(BackUpActivity b) throws Exception {
        b.findViewById(R.id.backup_button).performClick();
        confirmAlerts();
        waitFor(() -> b.backupProgress == 6 || b.backupError != 0);
        assertEquals(0, b.backupError);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
    }

    /** Clears the app's data as a fresh install has none, and starts the data manager again. */
    static void freshInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File prefsDir = new File(app.getDataDir(), "shared_prefs");
        String[] prefs = prefsDir.list();
        if (prefs != null) {
            for (String name : prefs) {
                app.deleteSharedPreferences(name.replace(".xml", ""));
            }
        }
        deleteContents(app.getFilesDir());
        deleteContents(app.getDir("imageDir", Context.MODE_PRIVATE));
        AuthActivity.result = null;
        DropboxClientFactory.clear();
        AppProcess.restart();
    }

    static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteContents(f);
            }
            f.delete();
        }
    }

    /**
     * From the home tile: the account links through the sign-in stand-in and its name shows;
     * unlinking forgets the token, so the screen opened again offers the sign-in.
     */
    @Test
    public void linkShowsAccountAndUnlinkForgetsToken() throws Exception {
        ActivityController<BackUpActivity> controller = openFromHome();
        BackUpActivity b = controller.get();
        assertEquals(View.VISIBLE, b.findViewById(R.id.login_dropbox_button).getVisibility());
        link(controller, "Ash Ketchum");
        assertTrue(((TextView) b.findViewById(R.id.acount_text)).getText().toString().contains("Ash Ketchum"));
        assertTrue(b.hasToken());

        b.findViewById(R.id.logout_text).performClick();
        assertFalse(b.hasToken());
        assertEquals(View.VISIBLE, b.findViewById(R.id.login_dropbox_button).getVisibility());

        BackUpActivity again = Robolectric.buildActivity(BackUpActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(again.hasToken());
        assertEquals(View.VISIBLE, again.findViewById(R.id.login_dropbox_button).getVisibility());
    }

    /** Without the upgrade, backup and CSV export open the scan upgrade and its purchase ends unpaid. */
    @Test
    public void withoutUpgradeBackupAndCsvOfferUpgradeAndStayUnpaid() throws Exception {
        storeScan(1, 637, 85);
        ActivityController<BackUpActivity> controller = openFromHome();
        BackUpActivity b = controller.get();
        link(controller, "Misty");

        for (int button : new int[]{R.id.backup_button, R.id.bk_csv}) {
            b.findViewById(button).performClick();
            ShadowLooper.idleMainLooper();
            Dialog modal = ShadowDialog.getLatestDialog();
            assertEquals(b.getString(R.string.upg_scan_pro_title),
                    ((TextView) modal.findViewById(R.id.upgrade_title_text)).getText().toString());
            ((Button) modal.findViewById(R.id.upgrade_purchase_button)).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertTrue(message.getText().toString().startsWith(b.getString(R.string.upg_purchase_not_completed)));
            ShadowDialog.getLatestDialog().dismiss();
            modal.dismiss();
            assertFalse(DATA_M.getM().disableAds);
        }
        assertNull(shadowOf(b).getNextStartedActivity());
        assertFalse(new File(dropbox, "Backup").exists());
    }

    /**
     * With the upgrade set: a backup writes the scans, their images, the name-generator settings
     * and the metadata; a second backup uploads only the new image; a restore into a fresh app
     * brings the scans and images back.
     */
    @Test
    public void backupThenRestoreIntoFreshApp() throws Exception {
        DATA_M.getM().disableAds = true;
        ScanResultObject first = storeScan(1, 637, 85);
        ScanResultObject second = storeScan(4, 560, 79);
        DATA_M.getM().saveRenamePref();
        ActivityController<BackUpActivity> controller = openFromHome();
        BackUpActivity b = controller.get();
        link(controller, "Brock");

        backup(b);
        File thumbs = new File(dropbox, "Backup/scan_thumb");
        File firstThumb = new File(thumbs, first.imageId + ".jpg");
        assertTrue(firstThumb.isFile());
        assertTrue(new File(thumbs, second.imageId + ".jpg").isFile());
        assertTrue(new File(dropbox, "Backup/scan_data.json").isFile());
        assertTrue(new File(dropbox, "Backup/name_generator_settings.json").isFile());
        assertTrue(new File(dropbox, "Backup/metadata.json").isFile());

        // second backup: only the new scan's image is uploaded
        assertTrue(firstThumb.setLastModified(1000000L));
        ScanResultObject third = storeScan(7, 500, 70);
        backup(b);
        assertEquals(1000000L, firstThumb.lastModified());
        assertTrue(new File(thumbs, third.imageId + ".jpg").isFile());

        freshInstall();
        assertEquals(0, DATA_M.getM().numOfScans());
        DATA_M.getM().disableAds = true;
        ActivityController<BackUpActivity> fresh = Robolectric.buildActivity(BackUpActivity.class).setup();
        BackUpActivity r = fresh.get();
        link(fresh, "Brock");
        r.findViewById(R.id.restore_button).performClick();
        ShadowLooper.idleMainLooper();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.restore_button)).performClick();
        confirmAlerts();
        waitFor(() -> r.restoreProgress == 5 || r.restoreError != 0);
        assertEquals(0, r.restoreError);

        assertEquals(3, DATA_M.getM().numOfScans());
        for (ScanResultObject scan : new ScanResultObject[]{first, second, third}) {
            ScanResultObject back = DATA_M.getM().scanResultsDict.get(scan.id);
            assertNotNull(back);
            assertEquals(scan.getCP(), back.getCP());
            assertEquals(scan.getPokemonNumber(), back.getPokemonNumber());
            assertTrue(DATA_M.getM().imageExist(scan.imageId));
        }
    }

    /** A restored image that cannot be put in place is not lost: it stays with the downloaded images. */
    @Test
    public void restoredImageThatCannotBeMovedStaysInTempFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File temp = new File(app.getFilesDir(), "tempImage/i_x.jpg");
        assertTrue(temp.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(new byte[]{1, 2, 3});
        }
        // the place of the image is taken by a folder that is not empty
        assertTrue(new File(app.getDir("imageDir", Context.MODE_PRIVATE), "i_x.jpg/other").mkdirs());
        DATA_M.getM().moveAlImagesFromTempFolder();
        assertTrue(temp.isFile());
        assertEquals(3, temp.length());
    }

    /** With the upgrade set, the CSV export shares a file with a header and one row per scan. */
    @Test
    public void csvExportSharesOneRowPerScan() throws Exception {
        DATA_M.getM().disableAds = true;
        storeScan(1, 637, 85);
        storeScan(4, 560, 79);
        BackUpActivity b = openFromHome().get();
        b.findViewById(R.id.bk_csv).performClick();
        Intent chooser = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // the shared file, read where the provider serves it from (the app's external files)
        File shared = new File(b.getExternalFilesDir(null), uri.getLastPathSegment());
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(shared), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.length() > 0) {
                    lines.add(line);
                }
            }
        }
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("Index"));
    }
}
