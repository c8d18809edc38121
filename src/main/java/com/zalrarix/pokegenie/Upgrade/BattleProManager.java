/*
 * Binds the shared purchase modal to the battle pro product: its product id, its owned flag
 * DATA_M.battleProVersion, its texts, and code 2 for the upgrade callback.
 */
package com.zalrarix.pokegenie.Upgrade;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalrarix.pokegenie.Billing.BillingManager;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.UpgradeManagerCallback;
import com.zalrarix.pokegenie.pokegenie.DATA_M;

/**
 * The battle pro upgrade and its purchase modal.
 */
public class BattleProManager extends UpgradeModal {
    /**
     * Passed to UpgradeManagerCallback.upgradeFinished; it differs from RemoveAdManager's 1, so
     * the receiver can tell the two upgrades apart.
     */
    public static final int UPGRADE_BATTLE_PRO = 2;

    public BattleProManager(Activity activity, UpgradeManagerCallback callback) {
        super(activity, callback);
    }

    public void showBattleProModal() {
        Bundle bundle = new Bundle();
        // The origin from DATA_M.battlePurchaseFrom is logged even when showModal then only says
        // the upgrade is already owned.
        bundle.putString("from", DATA_M.getM().battlePurchaseFrom);
        FirebaseAnalytics.getInstance(activity).logEvent("battle_pro_shown", bundle);
        showModal();
    }

    @Override
    String productId() {
        return BillingManager.SKU_BATTLE_PRO;
    }

    @Override
    int upgradeCode() {
        return UPGRADE_BATTLE_PRO;
    }

    @Override
    boolean isUpgraded() {
        return DATA_M.getM().battleProVersion;
    }

    @Override
    void setUpgraded() {
        DATA_M.getM().battleProVersion = true;
    }

    @Override
    String titleText() {
        return activity.getString(R.string.upg_battle_pro_title);
    }

    @Override
    String detailsText() {
        return activity.getString(R.string.upg_battle_pro_details);
    }
}
