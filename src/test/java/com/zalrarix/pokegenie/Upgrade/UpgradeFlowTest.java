/*
 * Robolectric tests that drive the home screen's upgrade tiles through BillingClient and check the
 * shared ad banner. Each test starts from AppProcess.restart(), and tearDown resets
 * BillingClient's static paid flag and purchases so one test's purchase cannot reach the next.
 * Results are read from the DATA_M singleton (disableAds, battleProVersion, maxAdView) and from
 * view visibility. After every click the main looper is idled so posted dialogs and callbacks
 * exist before the assertions read them.
 */
package com.zalrarix.pokegenie.Upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.applovin.mediation.ads.MaxAdView;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.zalrarix.pokegenie.Backup.BackUpActivity;
import com.zalrarix.pokegenie.AppProcess;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The upgrades from the home screen's upgrade tiles over the billing stand-in, and the
 * shared banner.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeFlowTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test begins from the state this restart builds rather
        // than from what an earlier test left behind.
        AppProcess.restart();
    }

    @After
    public void tearDown() {
        // standInPaid and the recorded purchases are static on BillingClient and outlive a test,
        // so a paid run would otherwise unlock the upgrades in later tests.
        BillingClient.standInPaid = false;
        BillingClient.clearStandInPurchases();
    }

    /**
     * setup() takes the activity through create, start and resume. The looper is then idled so
     * work posted during start-up has run before the caller looks at views.
     */
    static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Fails unless the newest dialog is an AlertDialog, then returns the text of its standard
     * message view.
     */
    static String alertMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog);
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Both upgrade tiles open their modal with the store's price; the purchase ends unpaid with
     * the app's message, a restore finds no purchase, and the upgrade stays locked.
     */
    @Test
    public void upgradeTilesEndUnpaidAndStayLocked() {
        MainActivity main = home();
        // Each row holds the tile to tap, the title string its modal must show, and the section
        // that must still be visible afterwards.
        int[][] tiles = {{R.id.upgrade_scan, R.string.upg_scan_pro_title, R.id.upgrade_scan_section},
                {R.id.upgrade_battle, R.string.upg_battle_pro_title, R.id.upgrade_battle_section}};
        for (int[] tile : tiles) {
            main.findViewById(tile[0]).performClick();
            ShadowLooper.idleMainLooper();
            Dialog modal = ShadowDialog.getLatestDialog();
            assertEquals(main.getString(tile[1]), ((TextView) modal.findViewById(R.id.upgrade_title_text)).getText().toString());
            assertEquals("$2.99", ((TextView) modal.findViewById(R.id.upgrade_price_text)).getText().toString());

            modal.findViewById(R.id.upgrade_purchase_button).performClick();
            ShadowLooper.idleMainLooper();
            // The message is only matched as a prefix, because more text can follow the app's
            // string.
            assertTrue(alertMessage().startsWith(main.getString(R.string.upg_purchase_not_completed)));
            // Closes the alert before the next tap goes to the modal underneath it.
            ShadowDialog.getLatestDialog().dismiss();

            modal.findViewById(R.id.upgrade_restore_text).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(main.getString(R.string.upg_no_purchase_found), alertMessage());
            ShadowDialog.getLatestDialog().dismiss();
            modal.dismiss();

            // A visible section after both the purchase and the restore means the upgrade is still
            // locked.
            assertEquals(View.VISIBLE, main.findViewById(tile[2]).getVisibility());
        }
        // Checked once both tiles are done: neither flag was set, and the banner built at start
        // still exists.
        assertFalse(DATA_M.getM().disableAds);
        assertFalse(DATA_M.getM().battleProVersion);
        assertNotNull(DATA_M.getM().maxAdView);
    }

    /**
     * Paid (set by the test): the scan upgrade removes the banner and its tile, ad screens hide
     * their ad frame, and after a reinstall the start-up step restores it from the store.
     */
    @Test
    public void paidScanUpgradeRemovesAdsAndIsRestoredAtStartUp() throws Exception {
        // Set before the home screen is built, so the purchase started from the modal ends paid.
        BillingClient.standInPaid = true;
        MainActivity main = home();
        main.findViewById(R.id.upgrade_scan).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_purchase_button).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(DATA_M.getM().disableAds);
        assertFalse(DATA_M.getM().battleProVersion);
        // A paid scan upgrade drops the shared banner from DATA_M, while the battle tile stays
        // offered.
        assertNull(DATA_M.getM().maxAdView);
        assertEquals(View.GONE, main.findViewById(R.id.upgrade_scan_section).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.upgrade_battle_section).getVisibility());

        main.findViewById(R.id.tools_backup).performClick();
        // Robolectric only records the started intent. The backup screen is built from it by hand,
        // so it sees the same extras.
        Intent backup = shadowOf(main).getNextStartedActivity();
        BackUpActivity b = Robolectric.buildActivity(BackUpActivity.class, backup).setup().get();
        assertEquals(View.GONE, b.findViewById(R.id.adview_layout).getVisibility());

        // reinstall: no app data, the purchase is still with the store
        Application app = RuntimeEnvironment.getApplication();
        // Deleting the preferences file removes the unlock from app data. standInPaid stays true
        // until tearDown, so disableAds after the restart can only come from the store's purchase.
        app.deleteSharedPreferences(DATA_M.PREF_NAME);
        AppProcess.restart();
        assertTrue(DATA_M.getM().disableAds);
        assertFalse(DATA_M.getM().battleProVersion);
    }

    /** The banner built at start shows in the ad frame of an ad screen opened from the home screen. */
    @Test
    public void adScreenShowsSharedBanner() {
        MainActivity main = home();
        MaxAdView banner = DATA_M.getM().maxAdView;
        assertNotNull(banner);
        main.findViewById(R.id.tools_backup).performClick();
        Intent backup = shadowOf(main).getNextStartedActivity();
        BackUpActivity b = Robolectric.buildActivity(BackUpActivity.class, backup).setup().get();
        ViewGroup frame = b.findViewById(R.id.adview_layout);
        assertEquals(View.VISIBLE, frame.getVisibility());
        // The frame holds exactly one child, maxBackgroundView, and that view holds the banner:
        // frame, then background view, then banner.
        assertEquals(1, frame.getChildCount());
        assertSame(DATA_M.getM().maxBackgroundView, frame.getChildAt(0));
        assertSame(frame, DATA_M.getM().maxBackgroundView.getParent());
        assertSame(DATA_M.getM().maxBackgroundView, banner.getParent());
    }

    /**
     * AdviewBanner loaded by class name as MoPub loads an adapter: with its ad unit it reports a
     * loaded banner view; without the server extras it reports a configuration error.
     */
    @Test
    public void adviewBannerReportsLoadedBanner() {
        // Callbacks are appended in order, so index 0 belongs to the first load and index 1 to the
        // second.
        final List<Object> events = new ArrayList<>();
        CustomEventBanner.CustomEventBannerListener listener = new CustomEventBanner.CustomEventBannerListener() {
            public void onBannerLoaded(View bannerView) { events.add(bannerView); }
            public void onBannerFailed(MoPubErrorCode errorCode) { events.add(errorCode); }
            public void onBannerClicked() { events.add("clicked"); }
            public void onBannerExpanded() { }
            public void onBannerCollapsed() { }
            public void onLeaveApplication() { }
        };
        Map<String, String> server = new HashMap<>();
        // The ad unit is passed under the key "adUnitID" in the server extras map.
        server.put("adUnitID", "unit-1");
        assertNotNull(CustomEventBanner.load("com.mopub.mobileads.AdviewBanner", RuntimeEnvironment.getApplication(),
                listener, null, server));
        // The loaded report arrives through the main looper, so the looper is idled before the
        // events are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof View);

        CustomEventBanner.load("com.mopub.mobileads.AdviewBanner", RuntimeEnvironment.getApplication(),
                listener, null, null);
        // No idle comes before this check: with null server extras the failure has already been
        // reported when load returns.
        assertEquals(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR, events.get(1));
    }
}
