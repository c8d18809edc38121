package com.zalrarix.pokegenie.raidCord;

import java.util.Map;

/**
 * What a host needs to host a raid with a given number of additional (remote) trainers.
 * status: -1 not allowed, 0 damage check, 1 free. Parsed from a server map with the keys
 * "at" (additional trainers), "rj" (required damage percent), "rl" (required trainer level),
 * "s" (status) and "lg" (legacy method: damage estimate instead of verification).
 */
public class ServerRaidHostRequirement {
    public int addtionalTrainers = 0;
    public int requireJoin = 0;
    public int requireLevel = 0;
    public int status = 0;
    public boolean legacyMethod = false;

    public ServerRaidHostRequirement() {
    }

    public ServerRaidHostRequirement(Map<String, Object> map) {
        addtionalTrainers = ServerHelper.processIntAndDouble(map.get("at"));
        requireJoin = ServerHelper.processIntAndDouble(map.get("rj"));
        requireLevel = ServerHelper.processIntAndDouble(map.get("rl"));
        status = ServerHelper.processIntAndDouble(map.get("s"));
        legacyMethod = ServerHelper.processBoolean(map.get("lg"));
    }
}
