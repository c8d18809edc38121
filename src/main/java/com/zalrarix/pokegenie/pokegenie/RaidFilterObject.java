package com.zalrarix.pokegenie.pokegenie;

import com.zalrarix.pokegenie.raidCord.ServerRaid;

/**
 * The filter of the raid list. Nothing in the app sets a criterion yet, so no filter is active and
 * every raid matches.
 */
public class RaidFilterObject {

    public RaidFilterObject() {
    }

    public boolean hasFilter() {
        return false;
    }

    public boolean matchFilter(ServerRaid raid) {
        return true;
    }
}
