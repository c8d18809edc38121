/*
 * Wraps one Play Billing client in a lazily created singleton. The connection starts at creation,
 * and every store request goes through whenConnected, which queues it until setup succeeds. Once
 * connected, prices of the listed subscription and one-time ids are cached for the price getters.
 * A purchase flow records its product, activity and upgrade listener until onPurchasesUpdated
 * reports back. Owned purchases from flows and queries all pass through processPurchases, which
 * sets the upgrade flags in DATA_M and sends raid products to the "recordPurchase" Firebase
 * function.
 */
package com.zalrarix.pokegenie.Billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.signIn.PGNetworkHandler;
import com.zalrarix.pokegenie.signIn.SignInManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's wrapper around the Play Billing client: product prices, owned purchases and the
 * purchase flows of the upgrades (scan pro, battle pro) and of the raid shop (subscriptions and
 * passes).
 */
public class BillingManager implements PurchasesUpdatedListener {
    /** Scan pro: removes ads and unlocks backup and CSV export. */
    public static final String SKU_REMOVE_ADS = "remove_ads";
    /**
     * Battle pro upgrade id; processPurchases sets DATA_M.battleProVersion when it is owned.
     */
    public static final String SKU_BATTLE_PRO = "battle_pro";

    /**
     * The nine raid subscription ids, three tiers in three slots as built by getRaidProdId; their
     * prices are queried as SUBS.
     */
    static final List<String> SUB_IDS = Arrays.asList(
            "raid_vip", "raid_ultra", "raid_master",
            "raid_vip_2", "raid_ultra_2", "raid_master_2",
            "raid_vip_3", "raid_ultra_3", "raid_master_3");
    /**
     * One-time ids queried as INAPP. Apart from the two upgrades, processPurchases treats each of
     * these as a raid purchase and records it with the server.
     */
    static final List<String> INAPP_IDS = Arrays.asList(
            "raid_pro_pass_week", "raid_pro_pass_week_discount",
            "host_express_1_hr", "host_express_1_hr_discount",
            "express_host_3_hour", "express_host_3_hour_discount",
            SKU_REMOVE_ADS, SKU_BATTLE_PRO);

    /** Result of a purchase query. */
    public interface subInfoHandler {
        void finished(BillingResult billingResult, List<Purchase> purchases);
    }

    /** Result of starting a purchase: errorId 0 when the store flow started. */
    public interface RequestHandler {
        void finished(int errorId, int errorType);
    }

    /** Told when an upgrade purchase flow ends. */
    public interface UpgradePurchaseListener {
        void upgradePurchaseFinished(String productId, boolean paid, int responseCode);
    }

    /** errorType of RequestHandler: the store could not start the flow. */
    public static final int ERROR_TYPE_BILLING = 1;

    /**
     * Created on the first manager() call.
     */
    private static BillingManager manager;

    /**
     * Set by the raid shop; null when no shop listens, and every use checks for null.
     */
    public BillingRaidCallback raidCallback = null;

    private final BillingClient billingClient;
    /**
     * Formatted prices keyed by product id, filled by loadPrices; empty until the store answers.
     */
    private final Map<String, String> prices = new HashMap<>();
    /**
     * Requests waiting for the connection, run in order of arrival once setup succeeds.
     */
    private final List<Runnable> pendingRequests = new ArrayList<>();
    /**
     * Together with connecting, stops a second startConnection while one is running or the client
     * is already ready.
     */
    private boolean connected = false;
    private boolean connecting = false;

    /** The product of the running purchase flow and the screen it was started from. */
    private String pendingProductId = null;
    private Activity pendingActivity = null;
    private UpgradePurchaseListener pendingUpgradeListener = null;
    /**
     * Purchase tokens already passed to recordRaidPurchase in this process, so repeated queries do
     * not record the same raid purchase again. The set starts empty each time the process starts.
     */
    private final Set<String> handledTokens = new HashSet<>();

    /**
     * synchronized so two threads cannot create two clients; the context comes from DATA_M.
     */
    public static synchronized BillingManager manager() {
        if (manager == null) {
            manager = new BillingManager(DATA_M.getM().getContext());
        }
        return manager;
    }

    /**
     * The client reports purchase updates to this object and accepts pending purchases, and
     * connecting starts right away.
     */
    private BillingManager(Context context) {
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        connect();
    }

    /**
     * Does nothing while a setup is running or already done. A failed setup leaves the queued
     * requests in place and connecting false, so the next whenConnected call starts a new setup
     * and then runs them all.
     */
    private void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                connecting = false;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    loadPrices();
                    // The queue is copied and cleared before anything runs, so the loop never
                    // walks a list that a request could add to.
                    List<Runnable> requests = new ArrayList<>(pendingRequests);
                    pendingRequests.clear();
                    for (Runnable request : requests) {
                        request.run();
                    }
                } else {
                    Log.w("pgTest", "billing setup failed " + billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next request through whenConnected starts a new connection.
                connected = false;
            }
        });
    }

    /** Runs the request once the client is connected. */
    private void whenConnected(Runnable request) {
        // When not connected, the request is queued and a connection attempted. It runs on the
        // first successful setup and stays queued while setups fail.
        if (connected) {
            request.run();
        } else {
            pendingRequests.add(request);
            connect();
        }
    }

    /**
     * One listener serves both queries, so the raid shop may be told twice, once for each answered
     * query. A failed or null answer leaves earlier prices as they were.
     */
    private void loadPrices() {
        ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
                    return;
                }
                for (ProductDetails details : list) {
                    prices.put(details.getProductId(), details.getFormattedPrice());
                }
                if (raidCallback != null) {
                    raidCallback.raidDataChanged();
                }
            }
        };
        billingClient.queryProductDetailsAsync(SUB_IDS, BillingClient.ProductType.SUBS, listener);
        billingClient.queryProductDetailsAsync(INAPP_IDS, BillingClient.ProductType.INAPP, listener);
    }

    /** The monthly price of a raid subscription ("" until the store answered). */
    public String getPriceStr(String subId) {
        String price = prices.get(subId);
        return price == null ? "" : price;
    }

    /** The price of a one-time product ("" until the store answered). */
    public String getSinglePurchasePriceStr(String inappId) {
        String price = prices.get(inappId);
        return price == null ? "" : price;
    }

    /**
     * The product id of a raid subscription for one of the three subscription slots of a store
     * account: slot 1 is the base id, slots 2 and 3 add "_2" / "_3".
     */
    public String getRaidProdId(String baseId, int slot) {
        // For example, ("raid_vip", 2) gives "raid_vip_2", while slot 1, 0 or below gives
        // "raid_vip".
        if (slot <= 1) {
            return baseId;
        }
        return String.format("%s_%d", baseId, slot);
    }

    /**
     * Queries the owned one-time products and applies them (upgrades and raid passes).
     */
    public void queryPurchase() {
        queryInAppPurchases(null);
    }

    /**
     * Queries the owned one-time products for a restore: the handler gets the store's answer and
     * owned products are applied.
     */
    public void queryInAppPurchases(final subInfoHandler handler) {
        whenConnected(new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        // Owned products are applied before the handler sees the answer; a failed
                        // query applies nothing but still reaches the handler.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            processPurchases(purchases);
                        }
                        if (handler != null) {
                            handler.finished(billingResult, purchases);
                        }
                    }
                });
            }
        });
    }

    /**
     * Queries the owned subscriptions. The handler (may be null) gets the store's answer; with
     * process set they are also applied to the user.
     */
    public void querySubPurchase(final subInfoHandler handler, final boolean process) {
        whenConnected(new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        // Here the handler sees the answer first, and the purchases are applied
                        // afterwards only when process is set and the query succeeded.
                        if (handler != null) {
                            handler.finished(billingResult, purchases);
                        }
                        if (process && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            processPurchases(purchases);
                        }
                    }
                });
            }
        });
    }

    /**
     * Buys a raid subscription. upgrade and token describe the subscription it replaces (from the
     * server's purchase check); token is the old purchase token when upgrading.
     */
    public void makeSubPurchase(final String id, final int upgrade, final String token, final Activity activity, final RequestHandler handler) {
        // The old token is passed only for an upgrade with a non-empty token; upgrade 0 or an
        // empty or null token starts a fresh subscription.
        String oldToken = (upgrade > 0 && token != null && token.length() > 0) ? token : null;
        launch(id, oldToken, activity, null, handler);
    }

    /**
     * A one-time raid product has no old token and no upgrade listener, so failures show the
     * dialog and the raid callback hears when the flow ends.
     */
    public void makePurchase(final String id, final Activity activity, final RequestHandler handler) {
        launch(id, null, activity, null, handler);
    }

    /** Buys an upgrade (scan pro or battle pro); the listener gets the outcome. */
    public void makeUpgradePurchase(final String id, final Activity activity, final UpgradePurchaseListener listener) {
        // This handler only reports failures to start. A started flow's outcome arrives in
        // onPurchasesUpdated through the pending listener.
        launch(id, null, activity, listener, new RequestHandler() {
            @Override
            public void finished(int errorId, int errorType) {
                if (errorId != 0 && listener != null) {
                    listener.upgradePurchaseFinished(id, false, errorId);
                }
            }
        });
    }

    private void launch(final String id, final String oldToken, final Activity activity,
                        final UpgradePurchaseListener listener, final RequestHandler handler) {
        whenConnected(new Runnable() {
            @Override
            public void run() {
                BillingResult result = billingClient.launchBillingFlow(activity, id, oldToken);
                // The pending fields are set only for a started flow, so onPurchasesUpdated can
                // tell which product and screen its result belongs to.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    pendingProductId = id;
                    pendingActivity = activity;
                    pendingUpgradeListener = listener;
                    if (handler != null) {
                        handler.finished(0, 0);
                    }
                } else {
                    // Raid flows, which have no listener, show the failure dialog; upgrade flows
                    // leave the message to their listener, which the handler reaches.
                    if (listener == null) {
                        showPurchaseFailed(activity, result.getResponseCode());
                    }
                    if (handler != null) {
                        handler.finished(result.getResponseCode(), ERROR_TYPE_BILLING);
                    }
                }
            }
        });
    }

    /**
     * No dialog on a missing or finishing activity, or when the user cancelled; otherwise the
     * message ends with the response code in brackets.
     */
    private void showPurchaseFailed(Activity activity, int responseCode) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            return;
        }
        GFun.displayAlertDialogWithTitle(activity.getString(R.string.upg_purchase_failed),
                String.format("%s (%d)", activity.getString(R.string.upg_purchase_not_completed), responseCode), activity);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The pending state is read and cleared first, so a later update without a new flow finds
        // no product, activity or listener.
        String productId = pendingProductId;
        Activity activity = pendingActivity;
        UpgradePurchaseListener listener = pendingUpgradeListener;
        pendingProductId = null;
        pendingActivity = null;
        pendingUpgradeListener = null;

        // Paid purchases are applied before the upgrade listener hears of them, so the DATA_M
        // flags are already set when it runs.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            processPurchases(purchases);
            if (listener != null) {
                listener.upgradePurchaseFinished(productId, true, 0);
            }
        } else {
            if (listener != null) {
                listener.upgradePurchaseFinished(productId, false, billingResult.getResponseCode());
            } else {
                showPurchaseFailed(activity, billingResult.getResponseCode());
            }
        }

        // Only raid flows, which have no upgrade listener, tell the raid shop, whether paid or
        // not, so it can remove its loader.
        if (listener == null && raidCallback != null) {
            raidCallback.raidPurchaseFinished();
        }
    }

    /**
     * Applies owned purchases: upgrades set their DATA_M flags; raid subscriptions and passes are
     * recorded with the raid server ("recordPurchase") and the user reloaded.
     */
    void processPurchases(List<Purchase> purchases) {
        if (purchases == null) {
            return;
        }
        for (final Purchase purchase : purchases) {
            // Only PURCHASED entries are applied; pending ones are skipped.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            // Unacknowledged purchases are acknowledged here without a result listener.
            if (!purchase.isAcknowledged()) {
                billingClient.acknowledgePurchase(purchase.getPurchaseToken(), null);
            }
            for (String product : purchase.getProducts()) {
                // Upgrade flags are set again on every pass, so a restore query turns them back
                // on. Any other product counts as a raid purchase and is recorded once per token.
                if (SKU_REMOVE_ADS.equals(product)) {
                    DATA_M.getM().disableAds = true;
                } else if (SKU_BATTLE_PRO.equals(product)) {
                    DATA_M.getM().battleProVersion = true;
                } else if (!handledTokens.contains(purchase.getPurchaseToken())) {
                    handledTokens.add(purchase.getPurchaseToken());
                    recordRaidPurchase(product, purchase.getPurchaseToken());
                }
            }
        }
    }

    private void recordRaidPurchase(String productId, String token) {
        // Nothing is sent without a signed-in user.
        if (!SignInManager.manager().isSignedIn()) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("purchaseId", productId);
        data.put("token", token);
        data.put("plat", "a");
        // The function receives the store's product id and token, plus the platform marker "a".
        FirebaseFunctions.getInstance().getHttpsCallable("recordPurchase").call(data)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        // A failed call is only logged, and its token stays in handledTokens.
                        if (!task.isSuccessful()) {
                            Log.w("pgTest", "recordPurchase failed", task.getException());
                            return;
                        }
                        // After a recorded purchase, the user is reloaded and the raid shop is
                        // told to redraw, whether or not the reload succeeded.
                        SignInManager.manager().initUser(new PGNetworkHandler() {
                            @Override
                            public void finished(Exception e, boolean success) {
                                if (raidCallback != null) {
                                    raidCallback.raidDataChanged();
                                }
                            }
                        });
                    }
                });
    }
}
