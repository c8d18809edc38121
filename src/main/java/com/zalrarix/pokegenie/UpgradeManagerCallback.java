package com.zalrarix.pokegenie;

/**
 * Told by the upgrade managers (RemoveAdManager, BattleProManager) when an upgrade purchase has
 * gone through. result is the purchased upgrade (RemoveAdManager.UPGRADE_REMOVE_ADS or
 * BattleProManager.UPGRADE_BATTLE_PRO).
 */
public interface UpgradeManagerCallback {
    void upgradeFinished(int result);
}
