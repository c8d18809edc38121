package com.zalrarix.pokegenie.raidCord;

import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.PassBy;

/**
 * The lobby's report-back when no raid screen handed itself over (a lobby opened by the queue
 * manager from another screen, or resumed): the alerts are kept in DATA_M.passBy, where the raid
 * screen reads them when its view is next created.
 */
public class PassByLobbyCallback implements RaidLobbyCallback {
    @Override
    public void dismissAndShowAlert(String title, String msg, int type) {
        PassBy passBy = DATA_M.getM().passBy;
        passBy.raidDismissHasMessage = true;
        passBy.raidDismissTitle = title;
        passBy.raidDismissMessage = msg;
        passBy.raidDismissType = type;
    }

    @Override
    public void dismissedWithTrainerNameAlert() {
        DATA_M.getM().passBy.raidDismissTrainerName = true;
    }

    @Override
    public void dismissedWithRetryQueue() {
        DATA_M.getM().passBy.raidDismissRetry = true;
    }
}
