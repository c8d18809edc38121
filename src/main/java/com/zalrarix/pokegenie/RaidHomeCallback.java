package com.zalrarix.pokegenie;

import com.zalrarix.pokegenie.raidCord.ServerRaid;

/**
 * Receives taps on a raid card of the home screen's raid carousel.
 */
public interface RaidHomeCallback {
    void raidHomeTappedOnItem(ServerRaid raid);
}
