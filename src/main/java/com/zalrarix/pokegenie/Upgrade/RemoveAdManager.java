package com.zalrarix.pokegenie.Upgrade;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalrarix.pokegenie.Billing.BillingManager;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.UpgradeManagerCallback;
import com.zalrarix.pokegenie.pokegenie.DATA_M;

/**
 * The scan pro upgrade ("remove ads"): its purchase modal. Bought, it removes the shared banner
 * and unlocks backup and CSV export.
 */
public class RemoveAdManager extends UpgradeModal {
    public static final int UPGRADE_REMOVE_ADS = 1;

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
     * Start-up step (call once from the launcher activity's onCreate): connects billing, which
     * loads the product prices the upgrade modals and the raid shop show, and restores owned
     * upgrades (DATA_M.disableAds / battleProVersion) from the store's purchases.
     */
    public static void startUp() {
        BillingManager.manager().queryPurchase();
        BillingManager.manager().querySubPurchase(null, true);
    }
}
