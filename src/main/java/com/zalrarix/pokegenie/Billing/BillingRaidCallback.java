package com.zalrarix.pokegenie.Billing;

/**
 * The raid shop's listener on BillingManager.
 */
public interface BillingRaidCallback {
    /** A purchase flow has ended (paid or not); the shop removes its loader. */
    void raidPurchaseFinished();

    /** The user's raid purchases changed; the shop redraws. */
    void raidDataChanged();
}
