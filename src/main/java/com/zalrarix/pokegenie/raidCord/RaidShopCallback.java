/*
 * Shop queries and button handlers: price, purchase or restore by level, VIP status, subscription
 * and info taps.
 */
package com.zalrarix.pokegenie.raidCord;

public interface RaidShopCallback {
    String getPurchasePrice(int level);

    boolean isRaidVIPMember();

    void manageSubscriptionPressed();

    void purchaseButtonPressed(int level);

    void restoreButtonPressed(int level);

    void weatherInfoPressed();

    void raidVipInfoPressed();

    void limitedAvailabilityRaidsPressed();
}
