package com.zalrarix.pokegenie.Upgrade;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalrarix.pokegenie.Billing.BillingManager;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.UpgradeManagerCallback;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;

/**
 * The scan pro upgrade ("remove ads"): its purchase modal, and the shared banner that screens
 * show until it is bought.
 */
public class RemoveAdManager extends UpgradeModal {
    public static final int UPGRADE_REMOVE_ADS = 1;
    /** Ad unit of the shared banner. */
    static final String BANNER_AD_UNIT = "home_banner";

    public RemoveAdManager(Activity activity, UpgradeManagerCallback callback) {
        super(activity, callback);
    }

    public void showRemoveAds() {
        Bundle bundle = new Bundle();
        bundle.putString("from", DATA_M.getM().purchaseFrom);
        FirebaseAnalytics.getInstance(activity).logEvent("scan_pro_shown", bundle);
        showModal();
    }

    @Override
    String productId() {
        return BillingManager.SKU_REMOVE_ADS;
    }

    @Override
    int upgradeCode() {
        return UPGRADE_REMOVE_ADS;
    }

    @Override
    boolean isUpgraded() {
        return DATA_M.getM().disableAds;
    }

    @Override
    void setUpgraded() {
        DATA_M.getM().disableAds = true;
    }

    @Override
    String titleText() {
        return activity.getString(R.string.upg_scan_pro_title);
    }

    @Override
    String detailsText() {
        return activity.getString(R.string.upg_scan_pro_details);
    }

    /**
     * Start-up step: restores owned upgrades from the store and, unless ads are disabled, builds
     * the shared banner into DATA_M.maxAdView / maxBackgroundView (BaseActivity.updateAds moves
     * it into each screen's ad frame). Call once from the launcher activity's onCreate.
     */
    public static void setupSharedBanner(Context context) {
        BillingManager.manager().queryPurchase();

        DATA_M dataM = DATA_M.getM();
        if (dataM.disableAds || dataM.maxAdView != null) {
            return;
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        MaxAdView adView = new MaxAdView(BANNER_AD_UNIT, appContext);
        int height = (int) cpUtils.dp2px(appContext.getResources(), 50);
        adView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        FrameLayout background = new FrameLayout(appContext);
        background.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        background.addView(adView);
        adView.loadAd();

        dataM.maxAdView = adView;
        dataM.maxBackgroundView = background;
    }
}
