/*
 * RaidQueueManager's notices: placed in a lobby, or the raid boss disappeared.
 */
package com.zalrarix.pokegenie.raidCord;

import java.util.Map;

public interface RaidQueueCallback {
    void raidLobbyPlaced(Map data, String raidId);

    void raidBossDisappeared();
}
