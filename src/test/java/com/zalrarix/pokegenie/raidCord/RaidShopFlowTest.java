/*
 * Drives the raid shop under Robolectric for a signed-in trainer with a complete profile, opening
 * it through the home screen's shop tile and clicking through cards, pages and dialogs. The
 * BillingClient on this classpath ends every purchase flow with ERROR and returns no owned
 * purchases unless BillingClient.standInPaid is set. Nothing here sets it, so each purchase and
 * the restore end in an alert and the trainer keeps no subscription or pass. Clicks, billing
 * answers and dialogs go through the main looper, so idle() follows each step before anything is
 * asserted.
 */
package com.zalrarix.pokegenie.raidCord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zalrarix.pokegenie.AppProcess;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.signIn.SignInManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The raid shop from the home screen's shop tile, for a signed-in trainer, over the
 * billing stand-in (unpaid) and the raid server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RaidShopFlowTest {

    @Before
    public void setUp() throws Exception {
        AppProcess.restart();
        // a trainer signed in earlier, with a complete profile
        FirebaseAuth.getInstance().setContext(RuntimeEnvironment.getApplication());
        // The uid given here is the id of the profile document written below, so the signed-in
        // account and the stored profile match.
        FirebaseAuth.getInstance().signInLocalUser("shop-user", "Misty");
        Map<String, Object> doc = new HashMap<>();
        doc.put("trainerName", "Misty");
        doc.put("trainerCode", "123456789012");
        doc.put("team", 1);
        doc.put("battleLevel", 12);
        doc.put("hostLevel", 6);
        doc.put("accountCreated", 1700000000L);
        FirebaseFirestore.getInstance().collection(SignInManager.SERVER_USERS).document("shop-user").set(doc);
        // Runs main-looper work queued by the sign-in and the write before any screen is built.
        idle();
    }

    /**
     * Advances the main looper five times by 600 ms, 3 s of clock in all, so tasks posted by
     * earlier tasks also run.
     */
    static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Requires the latest dialog to be a showing AlertDialog, returns its message and dismisses
     * it, so a later call cannot pass on the same dialog.
     */
    static String alertMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(d), d instanceof AlertDialog && d.isShowing());
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.dismiss();
        return text;
    }

    /**
     * Robolectric records the activity the tile starts but does not launch it, so the captured
     * intent is checked and then used to build RaidShopActivity by hand.
     */
    static RaidShopActivity openFromHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.raid_shop).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RaidShopActivity.class.getName(), started.getComponent().getClassName());
        RaidShopActivity shop = Robolectric.buildActivity(RaidShopActivity.class, started).setup().get();
        idle();
        return shop;
    }

    /**
     * The shop shows the subscriptions and passes with the store's prices; a subscription and a
     * pass purchase end unpaid with the app's message, a restore finds nothing, and the trainer
     * stays without a subscription.
     */
    @Test
    public void pricesShownAndPurchasesEndUnpaid() {
        RaidShopActivity shop = openFromHome();
        // The expected prices are the catalogue prices of raid_vip, raid_ultra, raid_master and
        // raid_pro_pass_week in BillingClient; the discounted pass, at $1.99, would fail the last
        // check.
        assertEquals("$4.99", ((TextView) shop.findViewById(R.id.vip_price_text)).getText().toString());
        assertEquals("$9.99", ((TextView) shop.findViewById(R.id.ultra_price_text)).getText().toString());
        assertEquals("$19.99", ((TextView) shop.findViewById(R.id.master_price_text)).getText().toString());
        assertEquals("$2.99", ((TextView) shop.findViewById(R.id.ultra_pass_price_text)).getText().toString());

        // subscription: the VIP card, then its page's subscribe button
        shop.findViewById(R.id.raid_vip).performClick();
        idle();
        assertEquals(View.VISIBLE, shop.findViewById(R.id.subscription_section).getVisibility());
        RecyclerView pages = shop.findViewById(R.id.rc_recycleView);
        // The idle above lays the pages out; findViewByPosition gives null for a page that is not
        // laid out.
        View vipPage = pages.getLayoutManager().findViewByPosition(0);
        vipPage.findViewById(R.id.sub_button).performClick();
        idle();
        String notCompleted = shop.getString(R.string.upg_purchase_not_completed);
        // startsWith, not equals, so text the app adds after the not-completed string still
        // passes.
        assertTrue(alertMessage().startsWith(notCompleted));

        vipPage.findViewById(R.id.restore_purchase).performClick();
        idle();
        // No paid purchase was ever recorded, so queryPurchasesAsync answers with an empty list.
        assertEquals(shop.getString(R.string.unable_to_restore_purchase), alertMessage());

        // pass: the Ultra pass card, then its buy button
        shop.onBackPressed();
        idle();
        shop.findViewById(R.id.ultra_pass).performClick();
        idle();
        // The pass page is the first child of pass_content; the cast fails the test if that
        // container is not a FrameLayout.
        ViewGroup passContent = (FrameLayout) shop.findViewById(R.id.pass_content);
        passContent.getChildAt(0).findViewById(R.id.sub_button).performClick();
        idle();
        assertTrue(alertMessage().startsWith(notCompleted));

        assertEquals(0, SignInManager.manager().signedInUser.raidProSubLevel());
        assertTrue(!SignInManager.manager().signedInUser.raidPassIsActive());
    }

    /** The Ultra page's VIP benefits open their info modal, and from it the weather-boost modal. */
    @Test
    public void infoModalsOpen() {
        RaidShopActivity shop = openFromHome();
        shop.findViewById(R.id.raid_ultra).performClick();
        idle();
        RecyclerView pages = shop.findViewById(R.id.rc_recycleView);
        pages.getLayoutManager().findViewByPosition(1).findViewById(R.id.vip_section_4).performClick();
        idle();
        Dialog benefits = ShadowDialog.getLatestDialog();
        assertTrue(benefits.isShowing());
        View weather = benefits.findViewById(R.id.vip_section_2);
        weather.performClick();
        idle();
        Dialog weatherModal = ShadowDialog.getLatestDialog();
        // Comparing with the first dialog ensures a new modal opened, rather than the benefits
        // dialog being read again.
        assertTrue(weatherModal != benefits && weatherModal.isShowing());
        weatherModal.findViewById(R.id.close_button).performClick();
        // Asserted without idling, so the close button has to dismiss the modal at once.
        assertTrue(!weatherModal.isShowing());
    }
}
