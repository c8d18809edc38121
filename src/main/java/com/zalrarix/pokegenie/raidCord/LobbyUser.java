package com.zalrarix.pokegenie.raidCord;

import java.util.Date;
import java.util.Map;

/**
 * A host or guest of a raid lobby, parsed from the lobby's "ho"/"g" entries. Keys: "n" trainer
 * name, "c" trainer code, "bl" battle level, "hl" host level, "t" team, "tl" trainer level,
 * "dv" damage verified level, "s" status, "hw" host warning (1 bad code, 2 friend list full),
 * "a" last action time (ms).
 */
public class LobbyUser {
    public String userId;
    public String trainerName;
    public String trainerCode;
    public int status = 0;
    public int battleLevel = 0;
    public int hostLevel = 0;
    public int team = 0;
    public int trainerLevel = 0;
    public int damageVerifiedLevel = 0;
    public int hostWarnginStatus = 0;
    public Date lastActionTime;

    public LobbyUser() {
    }

    public LobbyUser(String userId, Map map) {
        this.userId = userId;
        trainerName = ServerHelper.processString(map.get("n"));
        trainerCode = ServerHelper.processString(map.get("c"));
        status = ServerHelper.processInt(map.get("s"));
        battleLevel = ServerHelper.processInt(map.get("bl"));
        hostLevel = ServerHelper.processInt(map.get("hl"));
        team = ServerHelper.processInt(map.get("t"));
        trainerLevel = ServerHelper.processInt(map.get("tl"));
        damageVerifiedLevel = ServerHelper.processInt(map.get("dv"));
        hostWarnginStatus = ServerHelper.processInt(map.get("hw"));
        lastActionTime = ServerHelper.processTimestampMs(map.get("a"));
    }

    public String trainerCodeString() {
        return trainerCodeString(false);
    }

    /** The 12-digit trainer code, spaced in groups of four when asked ("1234 5678 9012"). */
    public String trainerCodeString(boolean spaced) {
        if (trainerCode == null) {
            return null;
        }
        String digits = trainerCode.replaceAll("\\s", "");
        if (!spaced) {
            return digits;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                sb.append(' ');
            }
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }
}
