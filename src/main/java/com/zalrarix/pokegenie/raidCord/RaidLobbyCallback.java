/*
 * Reports how a lobby was dismissed: alert, trainer-name alert, or retry queue.
 */
package com.zalrarix.pokegenie.raidCord;

public interface RaidLobbyCallback {
    void dismissAndShowAlert(String title, String msg, int type);

    void dismissedWithTrainerNameAlert();

    void dismissedWithRetryQueue();
}
