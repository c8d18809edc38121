// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClient. There is no
// store: the client connects at once, serves a fixed catalogue of the app's products with their
// prices, and answers unpaid - every purchase flow ends without a payment (ERROR, "payment not
// completed") and no query returns a purchase.
//
// Test seam: standInPaid. Only tests set it; while it is true a purchase flow completes as paid
// and later queries return the purchases made. Nothing in the app's main code sets it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    /**
     * Holds fewer codes than the library, which also defines others such as FEATURE_NOT_SUPPORTED.
     */
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Test seam (see the file comment). Never set by the app. */
    public static volatile boolean standInPaid = false;

    /** Purchases completed while standInPaid was set, by product id. */
    private static final Map<String, Purchase> ownedPurchases = Collections.synchronizedMap(new LinkedHashMap<String, Purchase>());

    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();

    static {
        addProduct("raid_vip", ProductType.SUBS, "Raid VIP", "$4.99");
        addProduct("raid_ultra", ProductType.SUBS, "Raid Ultra", "$9.99");
        addProduct("raid_master", ProductType.SUBS, "Raid Master", "$19.99");
        for (int slot = 2; slot <= 3; slot++) {
            addProduct("raid_vip_" + slot, ProductType.SUBS, "Raid VIP", "$4.99");
            addProduct("raid_ultra_" + slot, ProductType.SUBS, "Raid Ultra", "$9.99");
            addProduct("raid_master_" + slot, ProductType.SUBS, "Raid Master", "$19.99");
        }
        addProduct("raid_pro_pass_week", ProductType.INAPP, "Raid Ultra Pass", "$2.99");
        addProduct("raid_pro_pass_week_discount", ProductType.INAPP, "Raid Ultra Pass", "$1.99");
        addProduct("host_express_1_hr", ProductType.INAPP, "Express Host Pass (1 hour)", "$0.99");
        addProduct("host_express_1_hr_discount", ProductType.INAPP, "Express Host Pass (1 hour)", "$0.79");
        addProduct("express_host_3_hour", ProductType.INAPP, "Express Host Pass (3 hours)", "$1.99");
        addProduct("express_host_3_hour_discount", ProductType.INAPP, "Express Host Pass (3 hours)", "$1.49");
        addProduct("remove_ads", ProductType.INAPP, "Scan Pro", "$2.99");
        addProduct("battle_pro", ProductType.INAPP, "Battle Pro", "$2.99");
    }

    private static void addProduct(String id, String type, String title, String price) {
        catalogue.put(id, new ProductDetails(id, type, title, price));
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; in the library it turns on support for pending purchases, and this
         * stub never creates a PENDING purchase.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    /**
     * The context is ignored, since there is no service to bind.
     */
    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Connects at once and reports OK on the main looper; unlike the library, it never calls
     * onBillingServiceDisconnected.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    private BillingResult notReady() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    /** Looks up the catalogue entries of the given ids (unknown ids are left out). */
    public void queryProductDetailsAsync(final List<String> productIds, final String productType,
                                         final ProductDetailsResponseListener responseListener) {
        // Takes product ids and one type directly, where the library takes
        // QueryProductDetailsParams.
        final BillingResult result = ready ? new BillingResult(BillingResponseCode.OK, "") : notReady();
        final List<ProductDetails> details = new ArrayList<>();
        if (ready) {
            for (String id : productIds) {
                ProductDetails item = catalogue.get(id);
                if (item != null && item.getProductType().equals(productType)) {
                    details.add(item);
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onProductDetailsResponse(result, details);
            }
        });
    }

    /** Owned purchases of the given type: none, unless a test made paid purchases. */
    public void queryPurchasesAsync(final String productType, final PurchasesResponseListener responseListener) {
        final BillingResult result = ready ? new BillingResult(BillingResponseCode.OK, "") : notReady();
        final List<Purchase> purchases = new ArrayList<>();
        if (ready) {
            synchronized (ownedPurchases) {
                for (Purchase p : ownedPurchases.values()) {
                    ProductDetails item = catalogue.get(p.getProducts().get(0));
                    if (item != null && item.getProductType().equals(productType)) {
                        purchases.add(p);
                    }
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(result, purchases);
            }
        });
    }

    /**
     * Starts the purchase of one product. Returns OK when the flow starts; its outcome arrives
     * on the PurchasesUpdatedListener: unpaid (ERROR) unless a test set standInPaid.
     */
    public BillingResult launchBillingFlow(Activity activity, final String productId, String oldPurchaseToken) {
        // Takes a product id where the library takes BillingFlowParams; the activity and
        // oldPurchaseToken are ignored.
        if (!ready) {
            return notReady();
        }
        final ProductDetails item = catalogue.get(productId);
        if (item == null) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product " + productId);
        }
        if (ownedPurchases.containsKey(productId)) {
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned.");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (standInPaid) {
                    Purchase purchase = new Purchase(Collections.singletonList(productId),
                            UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED);
                    ownedPurchases.put(productId, purchase);
                    List<Purchase> list = new ArrayList<>();
                    list.add(purchase);
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), list);
                } else {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR,
                            "Payment not completed."), null);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /** Marks a purchase acknowledged. */
    public void acknowledgePurchase(final String purchaseToken, final BillingResultListener responseListener) {
        // Takes a raw token and this stub's own listener, where the library takes
        // AcknowledgePurchaseParams and an AcknowledgePurchaseResponseListener.
        synchronized (ownedPurchases) {
            for (Purchase p : ownedPurchases.values()) {
                if (p.getPurchaseToken().equals(purchaseToken)) {
                    p.acknowledged = true;
                }
            }
        }
        if (responseListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onResult(new BillingResult(BillingResponseCode.OK, ""));
                }
            });
        }
    }

    /** Result callback of acknowledgePurchase. */
    public interface BillingResultListener {
        void onResult(BillingResult billingResult);
    }

    /** Test seam: forgets every purchase made while standInPaid was set. */
    public static void clearStandInPurchases() {
        ownedPurchases.clear();
    }
}
