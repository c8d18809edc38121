/*
 * Parses one raid history entry from the loosely typed map the server returns. Scalars go through
 * ServerHelper conversions, and collections are kept only when instanceof confirms their type, so
 * a missing or wrongly typed collection is left null. The no-argument constructor keeps every
 * default. hostHasFeedback reads the parsed fields to tell whether a host entry carries feedback.
 */
package com.zalrarix.pokegenie.raidCord;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One entry of the user's raid history, as the server reports it (keys as the field names;
 * "created" in epoch seconds; "levelIncorrect" lists the trainers who reported a wrong level; "myResponse" maps a non-participation code to trainer names).
 * type: "Success", "Failed", "No Feedback", "Poke Diff", "Non-Participation", "Failed Self" or
 * "Initial Bonus".
 */
public class RaidHistoryObject {
    /**
     * Starts as "", and the map constructor keeps it non-null.
     */
    public String type = "";
    public String raidId;
    public String hostUsername;
    public boolean isHost;
    public boolean raidLost;
    public boolean nameMismatch;
    /**
     * -1 means the server sent no reason.
     */
    public int failedSelfReason = -1;
    public int nonParticipationCondition = 0;
    /**
     * These raw maps and lists are kept as received; their contents are not checked.
     */
    public Map battlePoints;
    public Map hostPoints;
    public List guestResponse;
    public List reportedArray;
    public List hostNoParticipation;
    public List myResponseName;
    public List myResponseLevel;
    public List levelIncorrect;
    /**
     * Parsed from "myResponse": keys converted to int, values turned into lists of names.
     */
    public Map<Integer, ArrayList<String>> myResponse;
    /**
     * Epoch 0 until a readable "created" value is parsed.
     */
    public Date created = new Date(0);

    public RaidHistoryObject() {
    }

    public RaidHistoryObject(Map map) {
        String t = ServerHelper.processString(map.get("type"));
        // A missing type becomes "", so the history screen's switch can still use it.
        type = t != null ? t : "";
        raidId = ServerHelper.processString(map.get("raidId"));
        hostUsername = ServerHelper.processString(map.get("hostUsername"));
        isHost = ServerHelper.processBoolean(map.get("isHost"));
        raidLost = ServerHelper.processBoolean(map.get("raidLost"));
        nameMismatch = ServerHelper.processBoolean(map.get("nameMismatch"));
        // Checked for null first, so an absent key keeps -1 rather than whatever processInt
        // returns for null.
        failedSelfReason = map.get("failedSelfReason") == null ? -1 : ServerHelper.processInt(map.get("failedSelfReason"));
        nonParticipationCondition = ServerHelper.processInt(map.get("nonParticipationCondition"));
        battlePoints = map.get("battlePoints") instanceof Map ? (Map) map.get("battlePoints") : null;
        hostPoints = map.get("hostPoints") instanceof Map ? (Map) map.get("hostPoints") : null;
        guestResponse = map.get("guestResponse") instanceof List ? (List) map.get("guestResponse") : null;
        reportedArray = map.get("reportedArray") instanceof List ? (List) map.get("reportedArray") : null;
        hostNoParticipation = map.get("hostNoParticipation") instanceof List ? (List) map.get("hostNoParticipation") : null;
        myResponseName = map.get("myResponseName") instanceof List ? (List) map.get("myResponseName") : null;
        myResponseLevel = map.get("myResponseLevel") instanceof List ? (List) map.get("myResponseLevel") : null;
        levelIncorrect = map.get("levelIncorrect") instanceof List ? (List) map.get("levelIncorrect") : null;
        Object mr = map.get("myResponse");
        if (mr instanceof Map) {
            myResponse = new HashMap<>();
            // Entries whose value is not a list are dropped. Within a list, null names are skipped
            // and the rest are turned into strings, so ["x", null, 42] gives ["x", "42"].
            for (Object e : ((Map) mr).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                if (entry.getValue() instanceof List) {
                    ArrayList<String> names = new ArrayList<>();
                    for (Object o : (List) entry.getValue()) {
                        if (o != null) {
                            names.add(String.valueOf(o));
                        }
                    }
                    // Keys go through processInt; if two keys give the same int, the later entry
                    // replaces the earlier one.
                    myResponse.put(ServerHelper.processInt(entry.getKey()), names);
                }
            }
        }
        // created is read as seconds; an unreadable value keeps the epoch-0 default.
        Date d = ServerHelper.processTimestampSec(map.get("created"));
        if (d != null) {
            created = d;
        }
    }

    /** The host gave feedback about some guests (non-participation, name or level reports). */
    public boolean hostHasFeedback() {
        // Only host entries can have feedback, and it counts when any one of the three response
        // fields is non-empty.
        if (!isHost) {
            return false;
        }
        return (myResponse != null && !myResponse.isEmpty())
                || (myResponseName != null && !myResponseName.isEmpty())
                || (myResponseLevel != null && !myResponseLevel.isEmpty());
    }
}
