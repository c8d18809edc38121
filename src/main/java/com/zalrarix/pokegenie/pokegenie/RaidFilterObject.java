package com.zalrarix.pokegenie.pokegenie;

import com.zalrarix.pokegenie.raidCord.RaidFilterCriteria;
import com.zalrarix.pokegenie.raidCord.ServerRaid;

/**
 * The filter of the raid list: the choices made on the raid filter screen (RaidFilterCriteria).
 */
public class RaidFilterObject {

    public RaidFilterObject() {
    }

    public boolean hasFilter() {
        return RaidFilterCriteria.current().hasFilter();
    }

    public boolean matchFilter(ServerRaid raid) {
        return RaidFilterCriteria.current().matchFilter(raid);
    }
}
