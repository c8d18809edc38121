/*
 * Builds the purchase dialog for one upgrade; the subclass supplies the product id, upgrade code,
 * owned flag and texts. showModal refuses when the upgrade is already owned. Otherwise it fills in
 * the title, details and price, and wires up the close, purchase and restore actions. Purchase and
 * restore each show a full-screen loader, call BillingManager asynchronously and hide the loader
 * in the callback. Success goes through upgraded(), which sets the flag, closes the dialog, thanks
 * the user and reports upgradeCode() to the callback.
 */
package com.zalrarix.pokegenie.Upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.Billing.BillingManager;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.UpgradeManagerCallback;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.GFun;

import java.util.List;

/**
 * The purchase modal shared by RemoveAdManager and BattleProManager: what the upgrade unlocks,
 * its price, a purchase button (store flow through BillingManager) and restore.
 */
abstract class UpgradeModal {
    final Activity activity;
    final UpgradeManagerCallback callback;
    /**
     * The open dialog, or null when none is shown; dismiss resets it, so each showModal builds a
     * new dialog.
     */
    Dialog dialog = null;

    UpgradeModal(Activity activity, UpgradeManagerCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Store product id, used to look up the price, to start the purchase and to match owned
     * purchases during restore.
     */
    abstract String productId();

    /**
     * Handed to the callback in upgraded() so the receiver knows which upgrade finished.
     */
    abstract int upgradeCode();

    /** True once this upgrade is owned. */
    abstract boolean isUpgraded();

    /** Sets the owned flag (after a paid purchase or a restore). */
    abstract void setUpgraded();

    abstract String titleText();

    abstract String detailsText();

    void showModal() {
        // A null or finishing activity cannot host a dialog, so nothing is shown.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (isUpgraded()) {
            GFun.displayAlertDialog(activity.getString(R.string.upg_already_upgraded), activity);
            return;
        }
        int margin = 30;
        // Dialog width is the screen width minus the 30 margin passed through cpUtils.dp2px. For
        // example, if that returns 90, a 1080-wide screen gives 990.
        int width = (int) (GFun.getScreenWidth() - cpUtils.dp2px(activity.getResources(), margin));

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.upgrade_modal, null);
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ((TextView) layout.findViewById(R.id.upgrade_title_text)).setText(titleText());
        ((TextView) layout.findViewById(R.id.upgrade_details_text)).setText(detailsText());

        TextView priceText = (TextView) layout.findViewById(R.id.upgrade_price_text);
        String price = BillingManager.manager().getSinglePurchasePriceStr(productId());
        // An empty price string hides the price view instead of showing it blank.
        if (price.length() > 0) {
            priceText.setText(price);
            priceText.setVisibility(View.VISIBLE);
        } else {
            priceText.setVisibility(View.GONE);
        }

        ImageButton closeButton = (ImageButton) layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button purchaseButton = (Button) layout.findViewById(R.id.upgrade_purchase_button);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchasePressed();
            }
        });

        TextView restoreText = (TextView) layout.findViewById(R.id.upgrade_restore_text);
        restoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restorePressed();
            }
        });

        dialog.setContentView(layout);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Starts from the window's current attributes so only the width and height change.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field makes a second dismiss do nothing.
            dialog = null;
        }
    }

    void showLoader() {
        // Only a BaseActivity host has the full-screen loader; with any other activity, showLoader
        // and hideLoader do nothing.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).addFullScreenLoaderView();
        }
    }

    void hideLoader() {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).removeFullScreenLoaderView();
        }
    }

    void purchasePressed() {
        // Without a connection, the store flow is not started and no loader is shown.
        if (!GFun.hasInternectConnection(activity)) {
            GFun.displayAlertDialogWithTitle(activity.getString(R.string.upg_purchase_failed),
                    activity.getString(R.string.upg_no_connection), activity);
            return;
        }
        showLoader();
        BillingManager.manager().makeUpgradePurchase(productId(), activity, new BillingManager.UpgradePurchaseListener() {
            @Override
            public void upgradePurchaseFinished(String productId, boolean paid, int responseCode) {
                // The loader is hidden first on every outcome, so it never stays on screen.
                hideLoader();
                // For an unpaid result with any code other than 1, the failure alert includes the
                // code, for example "… (6)".
                if (paid) {
                    upgraded();
                } else if (responseCode != 1) {
                    // 1 is the store's "cancelled by the user": nothing to say.
                    GFun.displayAlertDialogWithTitle(activity.getString(R.string.upg_purchase_failed),
                            String.format("%s (%d)", activity.getString(R.string.upg_purchase_not_completed), responseCode), activity);
                }
            }
        });
    }

    void restorePressed() {
        showLoader();
        BillingManager.manager().queryInAppPurchases(new BillingManager.subInfoHandler() {
            @Override
            public void finished(BillingResult billingResult, List<Purchase> purchases) {
                hideLoader();
                // Any response code other than 0, which is OK in the billing library, ends the
                // restore with an alert showing that code.
                if (billingResult.getResponseCode() != 0) {
                    GFun.displayAlertDialogWithTitle(activity.getString(R.string.upg_restore_failed),
                            String.format("%s (%d)", activity.getString(R.string.upg_purchase_not_completed), billingResult.getResponseCode()), activity);
                    return;
                }
                // The upgrade counts as owned if any purchase is in PURCHASED state and lists
                // productId(); pending purchases do not count.
                boolean owned = false;
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                && purchase.getProducts().contains(productId())) {
                            owned = true;
                        }
                    }
                }
                if (owned) {
                    upgraded();
                } else {
                    GFun.displayAlertDialogWithTitle(activity.getString(R.string.upg_restore_failed),
                            activity.getString(R.string.upg_no_purchase_found), activity);
                }
            }
        });
    }

    /**
     * The flag is set before the dialog closes and the callback runs, so isUpgraded() is already
     * true for the receiver and any later showModal reports the upgrade as owned.
     */
    void upgraded() {
        setUpgraded();
        dismiss();
        GFun.displayAlertDialogWithTitle(titleText(), activity.getString(R.string.upg_thank_you), activity);
        // The callback is optional; with null, only the flag, the dismissal and the thank-you
        // alert take effect.
        if (callback != null) {
            callback.upgradeFinished(upgradeCode());
        }
    }
}
