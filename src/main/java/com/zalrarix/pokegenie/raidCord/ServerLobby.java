package com.zalrarix.pokegenie.raidCord;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A raid lobby as published at raidLobby/<raidId>/<lobbyId>/pu. Keys: "st" status (0 joining,
 * 1 ready, 2 host invite, 3 invite sent), "wtr" weather index, "rqs" requeue status (1 host left,
 * 2 bad code, 3 friend list full), "rqt" requeue time (ms), "rqdb" retry queue database (absent: -1),
 * "rt" retried, "ep" extra players, "tm" team, "bt" bonus time (ms), "c" created (ms),
 * "pt" placed time (ms), "stt" started time (ms), "lk" locked, "hid" host id, "ho" {uid: host},
 * "g" {uid: guest}, "rg" {uid: {"c": ms[, "remove": 1]}} removed guests.
 */
public class ServerLobby {
    public int status = 0;
    public int weatherIndex = 0;
    public int requeueStatus = 0;
    public int extraPlayers = 0;
    public int team = 0;
    public int retried = 0;
    public int rqDbNum = -1;
    public long bonusTime = 0;
    public Date created;
    public Date placedTime;
    public Date startedTime;
    public Date requeueTime;
    public boolean lobbyLocked = false;
    public String hostId;
    public LobbyUser host;
    public ArrayList<LobbyUser> guests = new ArrayList<>();
    public Map<String, Map> removedGuests = new HashMap<>();

    public ServerLobby() {
    }

    public ServerLobby(Map pu) {
        status = ServerHelper.processInt(pu.get("st"));
        weatherIndex = ServerHelper.processInt(pu.get("wtr"));
        requeueStatus = ServerHelper.processInt(pu.get("rqs"));
        requeueTime = ServerHelper.processTimestampMs(pu.get("rqt"));
        rqDbNum = pu.get("rqdb") == null ? -1 : ServerHelper.processInt(pu.get("rqdb"));
        retried = ServerHelper.processInt(pu.get("rt"));
        extraPlayers = ServerHelper.processInt(pu.get("ep"));
        team = ServerHelper.processInt(pu.get("tm"));
        bonusTime = ServerHelper.processLong(pu.get("bt"));
        created = ServerHelper.processTimestampMs(pu.get("c"));
        placedTime = ServerHelper.processTimestampMs(pu.get("pt"));
        startedTime = ServerHelper.processTimestampMs(pu.get("stt"));
        lobbyLocked = ServerHelper.processBoolean(pu.get("lk"));
        hostId = ServerHelper.processString(pu.get("hid"));
        Object ho = pu.get("ho");
        if (ho instanceof Map) {
            for (Object e : ((Map) ho).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                if (entry.getValue() instanceof Map) {
                    host = new LobbyUser(String.valueOf(entry.getKey()), (Map) entry.getValue());
                    if (hostId == null) {
                        hostId = host.userId;
                    }
                }
            }
        }
        Object g = pu.get("g");
        if (g instanceof Map) {
            for (Object e : ((Map) g).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                if (entry.getValue() instanceof Map) {
                    guests.add(new LobbyUser(String.valueOf(entry.getKey()), (Map) entry.getValue()));
                }
            }
        }
        Object rg = pu.get("rg");
        if (rg instanceof Map) {
            for (Object e : ((Map) rg).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                Map value = entry.getValue() instanceof Map ? (Map) entry.getValue() : new HashMap();
                removedGuests.put(String.valueOf(entry.getKey()), value);
            }
        }
    }

    /** The host or guest with this user id, or null. */
    public LobbyUser findLobbyUser(String uid) {
        if (uid == null) {
            return null;
        }
        if (host != null && uid.equals(host.userId)) {
            return host;
        }
        for (LobbyUser user : guests) {
            if (uid.equals(user.userId)) {
                return user;
            }
        }
        return null;
    }
}
