// Local stand-in for the app's raid-lobby backend: the Cloud Functions the app calls by name and the
// database triggers behind them, run in process over the Firebase stand-ins (Realtime Database shards,
// Firestore documents). It keeps queues per raid, hosts lobbies, places queued trainers into lobbies,
// tracks lobby states, locking, removing and leaving (with penalties), weather preferences, feedback,
// points and levels, messages and raid history. Every reply is computed from the state earlier calls
// built. The raid list (publicData/raid_info) comes from the JSON file named by the system property
// "pokegenie.raidInfo" (or the environment variable POKEGENIE_RAID_INFO; default stubs/data/raid_info.json
// relative to the working directory, else a raid_info.json at the class path root); the server adds the
// live queue and lobby counts to it.
package standin.raidserver;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.raidCord.RaidQueueManager;
import com.zalrarix.pokegenie.raidCord.ServerHelper;
import com.zalrarix.pokegenie.raidCord.ServerRaid;
import com.zalrarix.pokegenie.signIn.SignInManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RaidServer implements FirebaseFunctions.Backend {
    /** Remote guests per lobby (the lobby screen has the host row and five guest rows). */
    static final int LOBBY_CAPACITY = 5;
    /** Number of raid database shards. */
    static final int NUM_SHARDS = 2;
    /** Calls of one function by one user allowed per minute before "Rate Limit". */
    static final int RATE_LIMIT_PER_MINUTE = 20;
    /** Lobby removals a host may make per lobby. */
    static final int MAX_REMOVALS_PER_LOBBY = 3;
    /** Host level needed to remove trainers. */
    static final int REMOVE_HOST_LEVEL = 5;
    /** Seconds of queue priority lost per debuff point. */
    static final int DEBUFF_SECONDS = 120;
    /** Points for taking part in a completed raid, for winning it, and per guest for the host. */
    static final int GUEST_POINTS_COMPLETED = 300;
    static final int GUEST_POINTS_WON = 200;
    static final int HOST_POINTS_PER_GUEST = 250;
    /** Points per tip point a guest gives the host. */
    static final int TIP_POINTS = 50;

    static final String RAID_INFO_PATH = "publicData/raid_info";

    private static RaidServer instance;

    private long clockOffsetMs = 0;
    private long sequence = 0;
    private String actingUid = null;

    /** Raid list from the data file: raid id -> entry, by list name. */
    private Map<String, Object> raidInfoBase;
    private Map<String, Object> lastPublishedInfo;

    final Map<String, List<QueueEntry>> queues = new HashMap<>();
    final Map<String, Lobby> lobbies = new LinkedHashMap<>();
    final Map<String, List<Map<String, Object>>> history = new HashMap<>();
    final Map<String, List<Object>> messages = new HashMap<>();
    final Map<String, Integer> removedCount = new HashMap<>();
    final Map<String, ArrayDeque<Long>> rateLog = new HashMap<>();
    private int[] trainerXp;

    // ---- state ----

    static final class QueueEntry {
        String uid;
        String raidId;
        int queueNum;
        int dbNum;
        long c;        // queue time, epoch seconds
        long seq;      // tie break
        double damage;
    }

    static final class Guest {
        String uid;
        int status;          // 0 joining, 1 in lobby, 2 ready (friend request sent)
        long placedMs;
        long lastActionMs;
    }

    static final class Lobby {
        String id;
        String raidId;
        int dbNum;
        String hostUid;
        int hostStatus;
        long hostLastActionMs;
        long createdMs;
        long placedMs;
        long startedMs;
        long bonusMs;
        int status;
        int weather;
        int extraPlayers;
        int team;
        int express;
        boolean locked;
        boolean hostGone;
        int requeueStatus;
        long requeueMs;
        int removals;
        int retried;
        final LinkedHashMap<String, Guest> guests = new LinkedHashMap<>();
        final LinkedHashMap<String, Map<String, Object>> removed = new LinkedHashMap<>();
        /** Everyone in the lobby when the raid started (host first). */
        final List<String> participants = new ArrayList<>();
        final Map<String, Map<String, Object>> feedback = new HashMap<>();
        final Map<String, Integer> tips = new HashMap<>();
        boolean closed;

        int tier() {
            return new ServerRaid(raidId).teir;
        }

        boolean open() {
            return !closed && !hostGone && !locked && status < 3 && requeueStatus == 0;
        }
    }

    // ---- setup ----

    public static synchronized RaidServer install() {
        if (instance == null) {
            instance = new RaidServer();
            FirebaseFunctions.setBackend(instance);
            instance.start();
        }
        return instance;
    }

    /**
     * Starts over with an empty backend: a new server, empty databases and document store (their
     * listeners dropped), as for a fresh test. The raid list file is read again on first use.
     */
    public static synchronized void reset() {
        instance = null;
        FirebaseFunctions.setBackend(null);
        FirebaseDatabase.resetAll();
        FirebaseFirestore.reset();
        install();
    }

    /** The running server (installed on first use). */
    public static RaidServer get() {
        return install();
    }

    private void start() {
        for (int shard = 0; shard < NUM_SHARDS; shard++) {
            final FirebaseDatabase db = ServerHelper.getRaidDatabaseRef(shard);
            final int dbNum = shard;
            db.addWriteTrigger(new FirebaseDatabase.WriteTrigger() {
                @Override
                public void onWrite(FirebaseDatabase database, List<String> path, Object newValue) {
                    synchronized (RaidServer.this) {
                        onClientWrite(dbNum, path, newValue);
                    }
                }
            });
            db.setReadRule(new FirebaseDatabase.ReadRule() {
                @Override
                public boolean canRead(List<String> path) {
                    synchronized (RaidServer.this) {
                        return canClientRead(path);
                    }
                }
            });
        }
        FirebaseFirestore.getInstance().setDocumentProvider(RAID_INFO_PATH, new FirebaseFirestore.DocumentProvider() {
            @Override
            public Map<String, Object> load(String path) {
                synchronized (RaidServer.this) {
                    Map<String, Object> doc = buildRaidInfo();
                    lastPublishedInfo = doc;
                    return doc;
                }
            }
        });
    }

    // ---- clock and caller ----

    long nowMs() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    long nowSec() {
        return nowMs() / 1000;
    }

    /** Moves the server clock forward (to let timed rules such as lobby locking or removals pass). */
    public synchronized void advanceClock(long ms) {
        clockOffsetMs += ms;
    }

    private String callerUid() throws FirebaseFunctionsException {
        if (actingUid != null) {
            return actingUid;
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || user.getUid() == null) {
            throw new FirebaseFunctionsException("The function must be called while authenticated.",
                    FirebaseFunctionsException.Code.UNAUTHENTICATED, null);
        }
        return user.getUid();
    }

    private String readerUid() {
        if (actingUid != null) {
            return actingUid;
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user != null ? user.getUid() : null;
    }

    /**
     * Calls a function as another user (the other side of a raid: a second trainer or host using
     * the same server), with the same request/reply handling as the app's calls.
     */
    public synchronized Object callAs(String uid, String name, Map<String, Object> data) throws FirebaseFunctionsException {
        String saved = actingUid;
        actingUid = uid;
        try {
            return handle(name, data);
        } finally {
            actingUid = saved;
        }
    }

    /** Writes a value into a raid database as another user would (their client's own writes). */
    public void clientWriteAs(String uid, int dbNum, String path, Object value) {
        String saved;
        synchronized (this) {
            saved = actingUid;
            actingUid = uid;
        }
        try {
            ServerHelper.getRaidDatabaseRef(dbNum).getReference(path).setValue(value);
        } finally {
            synchronized (this) {
                actingUid = saved;
            }
        }
    }

    // ---- functions ----

    @Override
    public synchronized Object handle(String name, Object data) throws FirebaseFunctionsException {
        Map<String, Object> req = data instanceof Map ? castMap(data) : new HashMap<String, Object>();
        String uid = callerUid();
        rateCheck(uid, name);
        sweep();
        Object reply;
        switch (name) {
            case "addToRaidQueue":
                reply = addToRaidQueue(uid, req);
                break;
            case "getQueuePosition":
                reply = getQueuePosition(uid, req);
                break;
            case "hostRaid":
                reply = hostRaid(uid, req);
                break;
            case "getLobbyPosition":
                reply = getLobbyPosition(uid, req);
                break;
            case "lockLobby":
                reply = lockLobby(uid, req);
                break;
            case "removePlayer":
                reply = removePlayer(uid, req);
                break;
            case "leaveLobby":
                reply = leaveLobby(uid, req);
                break;
            case "leaveRaid":
                reply = leaveRaid(uid, req);
                break;
            case "getMessage":
                reply = getMessage(uid);
                break;
            case "updateWeatherBoost":
                reply = updateWeatherBoost(uid, req);
                break;
            case "getRaidHistory":
                reply = getRaidHistory(uid);
                break;
            case "activeExpressHostPass":
                reply = activeExpressHostPass(uid);
                break;
            case "checkPurchaseAvaliable":
                reply = checkPurchaseAvaliable(uid, req);
                break;
            case "verifyDamage":
                reply = verifyDamage(uid, req);
                break;
            default:
                throw new FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND, null);
        }
        publishRaidInfo();
        return reply;
    }

    private void rateCheck(String uid, String name) throws FirebaseFunctionsException {
        if (name.equals("getQueuePosition") || name.equals("getLobbyPosition") || name.equals("getMessage")) {
            return; // polled by the app
        }
        String key = uid + "/" + name;
        ArrayDeque<Long> log = rateLog.get(key);
        if (log == null) {
            log = new ArrayDeque<>();
            rateLog.put(key, log);
        }
        long now = nowMs();
        while (!log.isEmpty() && now - log.peekFirst() > 60000) {
            log.pollFirst();
        }
        if (log.size() >= RATE_LIMIT_PER_MINUTE) {
            throw new FirebaseFunctionsException("Rate Limit", FirebaseFunctionsException.Code.RESOURCE_EXHAUSTED, null);
        }
        log.addLast(now);
    }

    Map<String, Object> addToRaidQueue(String uid, Map<String, Object> req) {
        Map<String, Object> reply = new HashMap<>();
        String raidId = ServerHelper.processString(req.get("pokeId"));
        Map<String, Object> user = userDoc(uid);
        long ban = ServerHelper.processLong(user.get("guestBanTime"));
        if (ban > nowSec()) {
            reply.put("ban", ban);
            reply.put("bstatus", ServerHelper.processInt(user.get("guestBanReason")));
            return reply;
        }
        Map<String, Object> raid = findRaidEntry(raidId);
        if (raid == null || isNoRemote(raidId)) {
            reply.put("uc", 1);
            return reply;
        }
        ServerRaid sr = new ServerRaid(raid);
        if (sr.status == 1) {
            reply.put("qc", 1);
            return reply;
        }
        if (findQueueEntry(uid) != null || findLobbyOf(uid) != null) {
            reply.put("error", "You are already in a raid queue or lobby.");
            return reply;
        }
        int serverQueue = queueTypeFor(user);
        int asked = ServerHelper.processInt(req.get("queueType"));
        if (asked != serverQueue) {
            Map<String, Object> mismatch = new HashMap<>();
            mismatch.put("proActive", ServerHelper.processInt(user.get("proActive")));
            mismatch.put("raidPro", ServerHelper.processInt(user.get("raidPro")));
            mismatch.put("raidPassActive", ServerHelper.processInt(user.get("raidPassActive")));
            reply.put("proMismatch", mismatch);
            if (asked > 0 && serverQueue == 0) {
                return reply; // a members' queue without membership
            }
        }
        if (sr.hidden > 0 && queueTypeFor(user) == 0) {
            reply.put("qc", 1);
            return reply;
        }
        QueueEntry e = new QueueEntry();
        e.uid = uid;
        e.raidId = raidId;
        e.queueNum = serverQueue;
        e.dbNum = shardFor(raidId);
        e.c = nowSec();
        e.seq = ++sequence;
        if (req.get("damage") != null) {
            e.damage = ((Number) req.get("damage")).doubleValue();
        }
        addQueueEntry(e);
        reply.put("sucess", e.c);
        reply.put("dbNum", e.dbNum);
        reply.put("queueType", e.queueNum);
        reply.put("pokeId", raidId);
        fillLobbies(raidId);
        return reply;
    }

    Map<String, Object> getQueuePosition(String uid, Map<String, Object> req) {
        Map<String, Object> reply = new HashMap<>();
        String raidId = ServerHelper.processString(req.get("pokeId"));
        List<QueueEntry> ordered = orderedQueue(raidId);
        int pos = -1;
        long refT = 0;
        for (int i = 0; i < ordered.size(); i++) {
            if (ordered.get(i).uid.equals(uid)) {
                pos = i + 1;
                refT = ordered.get(i).c;
                break;
            }
        }
        reply.put("pos", pos);
        reply.put("posD", 0);
        reply.put("refT", refT);
        reply.put("status", 1);
        reply.put("isLast", pos > 0 && pos == ordered.size());
        return reply;
    }

    Map<String, Object> hostRaid(String uid, Map<String, Object> req) {
        Map<String, Object> reply = new HashMap<>();
        String raidId = ServerHelper.processString(req.get("pokeId"));
        Map<String, Object> user = userDoc(uid);
        long ban = ServerHelper.processLong(user.get("hostBanTime"));
        if (ban > nowSec()) {
            reply.put("ban", ban);
            reply.put("bstatus", ServerHelper.processInt(user.get("hostBanReason")));
            return reply;
        }
        Lobby existing = findLobbyOf(uid);
        if (existing != null && existing.hostUid.equals(uid)) {
            reply.put("locked", 1);
            return reply;
        }
        if (existing != null || findQueueEntry(uid) != null) {
            reply.put("error", "Leave your raid queue or lobby before hosting.");
            return reply;
        }
        Map<String, Object> raid = findRaidEntry(raidId);
        if (raid == null || isNoRemote(raidId) || new ServerRaid(raid).status == 1) {
            reply.put("uc", 1);
            return reply;
        }
        Lobby lobby = new Lobby();
        lobby.id = String.format(Locale.US, "L%06d", ++sequence);
        lobby.raidId = raidId;
        lobby.dbNum = shardFor(raidId);
        lobby.hostUid = uid;
        lobby.createdMs = nowMs();
        lobby.hostLastActionMs = lobby.createdMs;
        lobby.bonusMs = 1000L * RaidQueueManager.manager().hostBonusForLevel(Math.max(1, ServerHelper.processInt(user.get("hostLevel"))));
        lobby.weather = ServerHelper.processInt(req.get("weather"));
        lobby.extraPlayers = ServerHelper.processInt(req.get("extraPlayers"));
        lobby.team = ServerHelper.processInt(req.get("team"));
        lobby.express = isExpressHost(user) ? 1 : 0;
        lobbies.put(lobby.id, lobby);
        publishLobby(lobby);
        fillLobbies(raidId);
        reply.put("lobbyId", lobby.id);
        reply.put("dbNum", lobby.dbNum);
        reply.put("express", lobby.express);
        return reply;
    }

    Map<String, Object> getLobbyPosition(String uid, Map<String, Object> req) {
        Map<String, Object> reply = new HashMap<>();
        Lobby lobby = lobbies.get(ServerHelper.processString(req.get("lobbyId")));
        if (lobby == null || lobby.closed) {
            reply.put("pos", -1);
            return reply;
        }
        if (!lobby.guests.isEmpty() || lobby.placedMs > 0) {
            reply.put("pos", 0);
            return reply;
        }
        int pos = 1;
        for (Lobby other : orderedOpenLobbies(lobby.raidId)) {
            if (other == lobby) {
                break;
            }
            if (other.guests.size() < LOBBY_CAPACITY) {
                pos++;
            }
        }
        reply.put("pos", pos);
        reply.put("more", false);
        return reply;
    }

    Map<String, Object> lockLobby(String uid, Map<String, Object> req) {
        Map<String, Object> reply = new HashMap<>();
        Lobby lobby = lobbies.get(ServerHelper.processString(req.get("lobbyId")));
        if (lobby == null || lobby.closed || !uid.equals(lobby.hostUid)) {
            reply.put("failed", 2);
            return reply;
        }
        int lockTime = lobby.tier() <= 3 ? GFun.RAID_LOCK_TIME_T3 : GFun.RAID_LOCK_TIME;
        if (lobby.guests.isEmpty() || lobby.placedMs <= 0 || nowMs() - lobby.placedMs < lockTime * 1000L) {
            reply.put("failed", 3);
            return reply;
        }
        if (!lobby.locked) {
            lobby.locked = true;
            updateLobbyStatus(lobby);
            publishLobby(lobby);
        }
        reply.put("failed", 1);
        return reply;
    }

    Map<String, Object> removePlayer(String uid, Map<String, Object> req) throws FirebaseFunctionsException {
        Map<String, Object> reply = new HashMap<>();
        Lobby lobby = lobbies.get(ServerHelper.processString(req.get("lobbyId")));
        if (lobby == null || lobby.closed) {
            reply.put("invalid", 15);
            return reply;
        }
        if (!uid.equals(lobby.hostUid)) {
            throw new FirebaseFunctionsException("Only the host can remove trainers.",
                    FirebaseFunctionsException.Code.PERMISSION_DENIED, null);
        }
        Map<String, Object> host = userDoc(uid);
        if (ServerHelper.processInt(host.get("hostLevel")) < REMOVE_HOST_LEVEL) {
            reply.put("invalid", 16);
            return reply;
        }
        if (ServerHelper.processLong(host.get("removeBanTime")) > nowSec()) {
            reply.put("invalid", 14);
            return reply;
        }
        String target = ServerHelper.processString(req.get("remove_uid"));
        Guest guest = target != null ? lobby.guests.get(target) : null;
        if (guest == null) {
            reply.put("invalid", 15);
            return reply;
        }
        // as the lobby screen offers it: a ready trainer, in the invite stage (or, after one
        // removal, while the lobby is full again), soon after the host was asked to invite
        if (lobby.locked || lobby.retried >= 2 || lobby.removals >= MAX_REMOVALS_PER_LOBBY) {
            reply.put("invalid", 12);
            return reply;
        }
        boolean stageOk = (lobby.retried == 0 && lobby.status == 2) || (lobby.retried == 1 && lobby.status == 1);
        boolean inTime = lobby.status != 2 || nowMs() - lobby.hostLastActionMs <= GFun.removePlayerTime * 1000L;
        if (guest.status < 2 || !stageOk || !inTime) {
            reply.put("invalid", 11);
            return reply;
        }
        lobby.removals++;
        lobby.retried++;
        lobby.guests.remove(target);
        int times = (removedCount.containsKey(target) ? removedCount.get(target) : 0) + 1;
        removedCount.put(target, times);
        Map<String, Object> entry = new HashMap<>();
        entry.put("c", nowMs());
        if (times >= 2) {
            entry.put("remove", 1); // removed again: no retry offer
        }
        lobby.removed.put(target, entry);
        addHistory(target, historyEntry("Non-Participation", lobby, false, target, null, null));
        lastEntryOf(target).put("nonParticipationCondition", 1);
        if (!lobby.locked) {
            fillLobbies(lobby.raidId);
        }
        updateLobbyStatus(lobby);
        publishLobby(lobby);
        reply.put("success", 1);
        return reply;
    }

    Map<String, Object> leaveLobby(String uid, Map<String, Object> req) {
        Map<String, Object> reply = new HashMap<>();
        Lobby lobby = lobbies.get(ServerHelper.processString(req.get("lobbyId")));
        if (lobby == null || lobby.closed || !uid.equals(lobby.hostUid)) {
            reply.put("success", 1);
            return reply;
        }
        if (lobby.status < 3) {
            if (!lobby.guests.isEmpty()) {
                if (leaveHasPenalty(lobby)) {
                    addToUser(uid, "hostDebuff", 1);
                }
                // the guests are offered the retry queue
                lobby.requeueStatus = 1;
                lobby.requeueMs = nowMs();
                lobby.hostGone = true;
                publishLobby(lobby);
            } else {
                closeLobby(lobby);
            }
        } else {
            lobby.hostGone = true;
            finishIfDone(lobby);
            if (!lobby.closed) {
                publishLobby(lobby);
            }
        }
        reply.put("success", 1);
        return reply;
    }

    Map<String, Object> leaveRaid(String uid, Map<String, Object> req) {
        Map<String, Object> reply = new HashMap<>();
        Lobby lobby = lobbies.get(ServerHelper.processString(req.get("lobbyId")));
        if (lobby != null && !lobby.closed && lobby.guests.containsKey(uid)) {
            if (lobby.status < 3 && lobby.requeueStatus == 0 && leaveHasPenalty(lobby)) {
                addToUser(uid, "guestDebuff", 1);
            }
            lobby.guests.remove(uid);
            if (lobby.status >= 3) {
                finishIfDone(lobby);
            } else if (lobby.hostGone && lobby.guests.isEmpty()) {
                closeLobby(lobby);
            } else {
                if (!lobby.locked && lobby.requeueStatus == 0) {
                    fillLobbies(lobby.raidId);
                }
                updateLobbyStatus(lobby);
            }
            if (!lobby.closed) {
                publishLobby(lobby);
            }
        }
        reply.put("success", 1);
        return reply;
    }

    /** As the lobby screen tells the user: leaving is free with nobody waiting, or after the no-penalty time while not full. */
    private boolean leaveHasPenalty(Lobby lobby) {
        if (lobby.guests.isEmpty()) {
            return false;
        }
        int nop = lobby.tier() <= 3 ? GFun.RAID_NOP_TIME_T3 : GFun.RAID_NOP_TIME;
        boolean pastNoPenalty = lobby.placedMs > 0 && nowMs() - lobby.placedMs > nop * 1000L;
        return !(lobby.status == 0 && pastNoPenalty);
    }

    Map<String, Object> getMessage(String uid) {
        Map<String, Object> reply = new HashMap<>();
        List<Object> list = messages.remove(uid);
        reply.put("result", list != null ? list : new ArrayList<Object>());
        return reply;
    }

    Map<String, Object> updateWeatherBoost(String uid, Map<String, Object> req) {
        Map<String, Object> reply = new HashMap<>();
        int boost = ServerHelper.processInt(req.get("boost"));
        if (boost < 0 || boost > 2) {
            reply.put("error", "Invalid weather boost preference.");
            return reply;
        }
        Map<String, Object> user = userDoc(uid);
        if (queueTypeFor(user) == 0) {
            reply.put("error", "The weather boost preference is for Raid Pass and Raid Pro members.");
            return reply;
        }
        Map<String, Object> fields = new HashMap<>();
        fields.put("weatherBoostPreference", boost);
        FirebaseFirestore.getInstance().serverSet(userPath(uid), fields, true);
        reply.put("success", 1);
        return reply;
    }

    Map<String, Object> getRaidHistory(String uid) {
        Map<String, Object> reply = new HashMap<>();
        List<Map<String, Object>> list = history.get(uid);
        ArrayList<Object> result = new ArrayList<>();
        if (list != null) {
            for (int i = list.size() - 1; i >= 0; i--) {
                result.add(list.get(i));
            }
        }
        reply.put("result", result);
        return reply;
    }

    /**
     * Records the damage verification level (1-3) the overlay verified for a raid boss, under the
     * raid's simple id in the user's dmgVerifiedDict.
     */
    Map<String, Object> verifyDamage(String uid, Map<String, Object> req) {
        Map<String, Object> reply = new HashMap<>();
        String pokeId = ServerHelper.processString(req.get("pokeId"));
        int level = ServerHelper.processInt(req.get("level"));
        if (!GFun.isValidString(pokeId) || level < 1 || level > 3) {
            reply.put("error", "No damage verification level was reached.");
            return reply;
        }
        Object cur = userDoc(uid).get("dmgVerifiedDict");
        Map<String, Object> dict = cur instanceof Map ? new HashMap<String, Object>(castMap(cur)) : new HashMap<String, Object>();
        dict.put(pokeId, level);
        Map<String, Object> fields = new HashMap<>();
        fields.put("dmgVerifiedDict", dict);
        FirebaseFirestore.getInstance().serverSet(userPath(uid), fields, true);
        reply.put("success", 1);
        return reply;
    }

    /** Starts a bought host pass that has not been started (hostPassActive 3 -> 1 for its duration). */
    Map<String, Object> activeExpressHostPass(String uid) {
        Map<String, Object> reply = new HashMap<>();
        Map<String, Object> user = userDoc(uid);
        int state = ServerHelper.processInt(user.get("hostPassActive"));
        if (state != 3 && state != 2) {
            reply.put("success", 0);
            return reply;
        }
        int hours = Math.max(1, ServerHelper.processInt(user.get("hostPassDuration")));
        Map<String, Object> fields = new HashMap<>();
        fields.put("hostPassActive", 1);
        fields.put("hostPassExpireTime", nowSec() + hours * 3600L);
        FirebaseFirestore.getInstance().serverSet(userPath(uid), fields, true);
        reply.put("success", 1);
        return reply;
    }

    /**
     * Whether this account may buy a subscription: it may not when another account already holds
     * a subscription on the same store token (-5), or holds the one asked for (-25).
     */
    Map<String, Object> checkPurchaseAvaliable(String uid, Map<String, Object> req) {
        Map<String, Object> reply = new HashMap<>();
        String purchaseId = ServerHelper.processString(req.get("purchaseId"));
        Map<String, Object> user = userDoc(uid);
        int curSub = ServerHelper.processInt(user.get("proActive")) > 0 ? ServerHelper.processInt(user.get("raidPro")) : 0;
        reply.put("curSubNum", curSub);
        Object subs = req.get("exisitingSubs");
        int existing = subs instanceof List ? ((List) subs).size() : 0;
        if (existing > 0 && curSub == 0) {
            reply.put("status", -5);
            reply.put("otherAccountInfo", new HashMap<String, Object>());
            return reply;
        }
        if (purchaseId != null && curSub > 0 && purchaseId.startsWith(subIdForLevel(curSub))) {
            reply.put("status", -25);
            return reply;
        }
        reply.put("status", 0);
        reply.put("upgrade", curSub > 0 ? 1 : 0);
        return reply;
    }

    private static String subIdForLevel(int level) {
        switch (level) {
            case 1:
                return "raid_master";
            case 2:
                return "raid_ultra";
            default:
                return "raid_vip";
        }
    }

    // ---- queues ----

    private void addQueueEntry(QueueEntry e) {
        List<QueueEntry> list = queues.get(e.raidId);
        if (list == null) {
            list = new ArrayList<>();
            queues.put(e.raidId, list);
        }
        list.add(e);
        Map<String, Object> node = new HashMap<>();
        node.put("c", e.c);
        node.put("dbNum", e.dbNum);
        if (e.queueNum == 1) {
            node.put("r", 1);
        }
        ServerHelper.getRaidDatabaseRef(e.dbNum).serverSet(queuePath(e.queueNum, e.raidId, e.uid), node);
    }

    private void removeQueueEntry(QueueEntry e, boolean deleteNode) {
        List<QueueEntry> list = queues.get(e.raidId);
        if (list != null) {
            list.remove(e);
            if (list.isEmpty()) {
                queues.remove(e.raidId);
            }
        }
        if (deleteNode) {
            ServerHelper.getRaidDatabaseRef(e.dbNum).serverSet(queuePath(e.queueNum, e.raidId, e.uid), null);
        }
    }

    QueueEntry findQueueEntry(String uid) {
        for (List<QueueEntry> list : queues.values()) {
            for (QueueEntry e : list) {
                if (e.uid.equals(uid)) {
                    return e;
                }
            }
        }
        return null;
    }

    private static String queuePath(int queueNum, String raidId, String uid) {
        String name;
        switch (queueNum) {
            case 1:
                name = "retryQueue";
                break;
            case 2:
                name = "ultraQueue";
                break;
            case 3:
                name = "masterQueue";
                break;
            default:
                name = "raidQueue";
        }
        return name + "/" + raidId + "/" + uid;
    }

    /** Retry queue first, then Master, Ultra and standard; within a queue by queue time less level bonus plus debuff. */
    List<QueueEntry> orderedQueue(String raidId) {
        List<QueueEntry> list = queues.get(raidId);
        ArrayList<QueueEntry> ordered = list != null ? new ArrayList<>(list) : new ArrayList<QueueEntry>();
        final Map<String, Long> effective = new HashMap<>();
        for (QueueEntry e : ordered) {
            Map<String, Object> user = userDoc(e.uid);
            long bonus = RaidQueueManager.manager().guestBonusForLevel(Math.max(1, ServerHelper.processInt(user.get("battleLevel"))));
            long debuff = (long) DEBUFF_SECONDS * ServerHelper.processInt(user.get("guestDebuff"));
            effective.put(e.uid, e.c - bonus + debuff);
        }
        Collections.sort(ordered, new Comparator<QueueEntry>() {
            @Override
            public int compare(QueueEntry a, QueueEntry b) {
                int ra = queueRank(a.queueNum);
                int rb = queueRank(b.queueNum);
                if (ra != rb) {
                    return ra - rb;
                }
                int c = Long.compare(effective.get(a.uid), effective.get(b.uid));
                return c != 0 ? c : Long.compare(a.seq, b.seq);
            }
        });
        return ordered;
    }

    private static int queueRank(int queueNum) {
        switch (queueNum) {
            case 1:
                return 0;
            case 3:
                return 1;
            case 2:
                return 2;
            default:
                return 3;
        }
    }

    // ---- lobbies ----

    Lobby findLobbyOf(String uid) {
        for (Lobby lobby : lobbies.values()) {
            if (lobby.closed) {
                continue;
            }
            if ((uid.equals(lobby.hostUid) && !lobby.hostGone) || lobby.guests.containsKey(uid)) {
                return lobby;
            }
        }
        return null;
    }

    private List<Lobby> orderedOpenLobbies(String raidId) {
        ArrayList<Lobby> list = new ArrayList<>();
        for (Lobby lobby : lobbies.values()) {
            if (lobby.raidId.equals(raidId) && lobby.open()) {
                list.add(lobby);
            }
        }
        Collections.sort(list, new Comparator<Lobby>() {
            @Override
            public int compare(Lobby a, Lobby b) {
                if (a.express != b.express) {
                    return b.express - a.express;
                }
                return Long.compare(a.createdMs - a.bonusMs, b.createdMs - b.bonusMs);
            }
        });
        return list;
    }

    /** Places queued trainers into the open lobbies of a raid, best placed first. */
    void fillLobbies(String raidId) {
        for (Lobby lobby : orderedOpenLobbies(raidId)) {
            boolean changed = false;
            for (QueueEntry e : orderedQueue(raidId)) {
                if (lobby.guests.size() >= LOBBY_CAPACITY) {
                    break;
                }
                if (e.uid.equals(lobby.hostUid) || lobby.removed.containsKey(e.uid)) {
                    continue;
                }
                if (!weatherSuits(e.uid, lobby)) {
                    continue;
                }
                place(e, lobby);
                changed = true;
            }
            if (changed) {
                updateLobbyStatus(lobby);
                publishLobby(lobby);
            }
        }
    }

    /** Weather boost preference: 1 only unboosted lobbies, 2 only boosted ones (unknown weather suits both). */
    private boolean weatherSuits(String uid, Lobby lobby) {
        int pref = ServerHelper.processInt(userDoc(uid).get("weatherBoostPreference"));
        if (pref == 0 || lobby.weather <= 0) {
            return true;
        }
        boolean boosted = WeatherBoost.isBoosted(new ServerRaid(lobby.raidId), lobby.weather);
        return pref == 2 ? boosted : !boosted;
    }

    private void place(QueueEntry e, Lobby lobby) {
        removeQueueEntry(e, false);
        Guest g = new Guest();
        g.uid = e.uid;
        g.status = 0;
        g.placedMs = nowMs();
        g.lastActionMs = g.placedMs;
        lobby.guests.put(e.uid, g);
        lobby.removed.remove(e.uid);
        if (lobby.placedMs <= 0) {
            lobby.placedMs = g.placedMs;
        }
        Map<String, Object> match = new HashMap<>();
        match.put("lobbyId", lobby.id);
        match.put("dbNum", lobby.dbNum);
        match.put("m", nowSec());
        match.put("express", lobby.express);
        ServerHelper.getRaidDatabaseRef(e.dbNum).serverUpdate(queuePath(e.queueNum, e.raidId, e.uid), match);
    }

    /** 0 joining, 1 full (ready), 2 host to invite (everyone ready and full or locked), 3 invites sent. */
    void updateLobbyStatus(Lobby lobby) {
        if (lobby.status >= 3) {
            return;
        }
        if (lobby.hostStatus >= 1 && lobby.status == 2) {
            lobby.status = 3;
            lobby.startedMs = nowMs();
            lobby.participants.clear();
            lobby.participants.add(lobby.hostUid);
            lobby.participants.addAll(lobby.guests.keySet());
            return;
        }
        boolean full = lobby.guests.size() >= LOBBY_CAPACITY;
        boolean allReady = !lobby.guests.isEmpty();
        for (Guest g : lobby.guests.values()) {
            if (g.status < 2) {
                allReady = false;
            }
        }
        int status;
        if (allReady && (full || lobby.locked)) {
            status = 2;
        } else if (full) {
            status = 1;
        } else {
            status = 0;
        }
        if (status == 2 && lobby.status != 2) {
            lobby.hostLastActionMs = nowMs();
        }
        lobby.status = status;
    }

    void publishLobby(Lobby lobby) {
        FirebaseDatabase db = ServerHelper.getRaidDatabaseRef(lobby.dbNum);
        String path = "raidLobby/" + lobby.raidId + "/" + lobby.id + "/pu";
        if (lobby.closed) {
            db.serverSet("raidLobby/" + lobby.raidId + "/" + lobby.id, null);
            return;
        }
        Map<String, Object> pu = new HashMap<>();
        pu.put("st", lobby.status);
        pu.put("wtr", lobby.weather);
        pu.put("ep", lobby.extraPlayers);
        pu.put("tm", lobby.team);
        pu.put("bt", lobby.bonusMs);
        pu.put("c", lobby.createdMs);
        pu.put("hid", lobby.hostUid);
        pu.put("lk", lobby.locked);
        pu.put("rt", lobby.retried);
        if (lobby.placedMs > 0) {
            pu.put("pt", lobby.placedMs);
        }
        if (lobby.startedMs > 0) {
            pu.put("stt", lobby.startedMs);
        }
        if (lobby.requeueStatus > 0) {
            pu.put("rqs", lobby.requeueStatus);
            pu.put("rqt", lobby.requeueMs);
            pu.put("rqdb", lobby.dbNum);
        }
        if (!lobby.hostGone) {
            Map<String, Object> ho = new HashMap<>();
            Map<String, Object> host = userRow(lobby.hostUid);
            host.put("s", lobby.hostStatus);
            host.put("a", lobby.hostLastActionMs);
            if (lobby.requeueStatus == 2 || lobby.requeueStatus == 3) {
                host.put("hw", lobby.requeueStatus - 1);
            }
            ho.put(lobby.hostUid, host);
            pu.put("ho", ho);
        }
        Map<String, Object> g = new HashMap<>();
        for (Guest guest : lobby.guests.values()) {
            Map<String, Object> row = userRow(guest.uid);
            row.put("s", guest.status);
            row.put("a", guest.lastActionMs);
            g.put(guest.uid, row);
        }
        if (!g.isEmpty()) {
            pu.put("g", g);
        }
        if (!lobby.removed.isEmpty()) {
            pu.put("rg", new HashMap<String, Object>(lobby.removed));
        }
        db.serverSet(path, pu);
    }

    private Map<String, Object> userRow(String uid) {
        Map<String, Object> user = userDoc(uid);
        Map<String, Object> row = new HashMap<>();
        row.put("n", ServerHelper.processString(user.get("trainerName")));
        row.put("c", ServerHelper.processString(user.get("trainerCode")));
        row.put("bl", Math.max(1, ServerHelper.processInt(user.get("battleLevel"))));
        row.put("hl", Math.max(1, ServerHelper.processInt(user.get("hostLevel"))));
        row.put("t", ServerHelper.processInt(user.get("team")));
        row.put("tl", ServerHelper.processInt(user.get("trainerLevel")));
        return row;
    }

    private void closeLobby(Lobby lobby) {
        lobby.closed = true;
        publishLobby(lobby);
        lobbies.remove(lobby.id);
    }

    /** After the raid started: close once the host and every guest gave feedback or left. */
    private void finishIfDone(Lobby lobby) {
        for (String uid : lobby.participants) {
            boolean gone = uid.equals(lobby.hostUid) ? lobby.hostGone : !lobby.guests.containsKey(uid);
            if (!gone && !lobby.feedback.containsKey(uid)) {
                return;
            }
        }
        closeLobby(lobby);
    }

    // ---- time-outs ----

    /**
     * Applies the lobby time limits the app shows (checked whenever a call or write reaches the
     * server; the app polls positions every few seconds): a guest who did not join in time or did
     * not get ready in time leaves the lobby and loses read access (their screen gets
     * PERMISSION_DENIED), a lobby open past its time limit closes, and a lobby whose host left
     * closes once the retry offer ran out.
     */
    void sweep() {
        long now = nowMs();
        for (Lobby lobby : new ArrayList<>(lobbies.values())) {
            if (lobby.closed) {
                continue;
            }
            if (lobby.requeueStatus > 0 && now - lobby.requeueMs > (GFun.REQUEUE_TIME_OUT + 30) * 1000L) {
                closeLobby(lobby);
                continue;
            }
            if (lobby.status < 3 && now - lobby.createdMs - lobby.bonusMs > GFun.LOBBY_TIME_OUT * 1000L) {
                closeLobby(lobby);
                continue;
            }
            if (lobby.status >= 2 || lobby.requeueStatus > 0) {
                continue;
            }
            boolean changed = false;
            for (Guest g : new ArrayList<>(lobby.guests.values())) {
                boolean joinTimeout = g.status == 0 && now - g.placedMs > (GFun.RAID_JOIN_TIME_OUT + 5) * 1000L;
                boolean readyTimeout = g.status == 1 && now - g.lastActionMs > (GFun.RAID_READY_TIME_OUT + 5) * 1000L;
                if (joinTimeout || readyTimeout) {
                    lobby.guests.remove(g.uid);
                    changed = true;
                }
            }
            if (changed) {
                fillLobbies(lobby.raidId);
                updateLobbyStatus(lobby);
                publishLobby(lobby);
            }
        }
    }

    // ---- client writes (database triggers) ----

    void onClientWrite(int dbNum, List<String> path, Object value) {
        if (path.isEmpty()) {
            return;
        }
        sweep();
        String root = path.get(0);
        if (root.equals("raidLobby") && path.size() >= 4) {
            Lobby lobby = lobbies.get(path.get(2));
            if (lobby == null || lobby.closed) {
                return;
            }
            lobbyWrite(lobby, path.subList(3, path.size()), value);
            publishRaidInfo();
        } else if (root.equals("retryQueue") && path.size() >= 3) {
            retryQueueWrite(dbNum, path.get(1), path.get(2), value);
            publishRaidInfo();
        } else if ((root.equals("raidQueue") || root.equals("ultraQueue") || root.equals("masterQueue")) && path.size() >= 3) {
            queueWrite(dbNum, root, path.get(1), path.get(2), path, value);
            publishRaidInfo();
        } else if (root.equals("feedback") && path.size() >= 4) {
            feedbackWrite(path.get(1), path.get(3));
            publishRaidInfo();
        }
    }

    private void lobbyWrite(Lobby lobby, List<String> sub, Object value) {
        String writer = readerUid();
        if (sub.size() >= 4 && sub.get(0).equals("pu") && sub.get(1).equals("g") && sub.get(3).equals("s")) {
            Guest g = lobby.guests.get(sub.get(2));
            if (g != null && sub.get(2).equals(writer)) {
                int s = ServerHelper.processInt(value);
                if (s > g.status) {
                    g.status = s;
                    g.lastActionMs = nowMs();
                }
                updateLobbyStatus(lobby);
            }
        } else if (sub.size() >= 4 && sub.get(0).equals("pu") && sub.get(1).equals("ho") && sub.get(3).equals("s")) {
            if (sub.get(2).equals(lobby.hostUid) && lobby.hostUid.equals(writer)) {
                int s = ServerHelper.processInt(value);
                if (s > lobby.hostStatus && lobby.status == 2) {
                    lobby.hostStatus = s;
                    lobby.hostLastActionMs = nowMs();
                    updateLobbyStatus(lobby);
                }
            }
        } else if (sub.size() >= 2 && sub.get(0).equals("pu") && sub.get(1).equals("wtr")) {
            if (lobby.hostUid.equals(writer) && lobby.placedMs <= 0) {
                lobby.weather = ServerHelper.processInt(value);
            }
        } else if (sub.size() >= 3 && sub.get(0).equals("pr")) {
            // a guest reports the host: rh1 the code does not work, rh2 the friend list is full
            if (lobby.guests.containsKey(writer) && lobby.status < 3 && lobby.requeueStatus == 0) {
                lobby.requeueStatus = sub.get(1).equals("rh2") ? 3 : 2;
                lobby.requeueMs = nowMs();
                lobby.hostGone = false;
            }
        }
        publishLobby(lobby);
    }

    /** A guest asked for the retry queue (retryQueue/<raid>/<uid>/r = 1). */
    private void retryQueueWrite(int dbNum, String raidId, String uid, Object value) {
        if (value == null) {
            QueueEntry e = findQueueEntry(uid);
            if (e != null && e.queueNum == 1 && e.raidId.equals(raidId)) {
                removeQueueEntry(e, false);
            }
            return;
        }
        if (!uid.equals(readerUid())) {
            return;
        }
        QueueEntry existing = findQueueEntry(uid);
        if (existing != null) {
            return; // already queued (e.g. the rank write of a queued entry)
        }
        Lobby lobby = findLobbyOf(uid);
        if (lobby != null && lobby.raidId.equals(raidId) && lobby.guests.containsKey(uid)) {
            lobby.guests.remove(uid);
            if (lobby.hostGone && lobby.guests.isEmpty()) {
                closeLobby(lobby);
            } else {
                updateLobbyStatus(lobby);
                publishLobby(lobby);
            }
        }
        QueueEntry e = new QueueEntry();
        e.uid = uid;
        e.raidId = raidId;
        e.queueNum = 1;
        e.dbNum = dbNum;
        e.c = nowSec();
        e.seq = ++sequence;
        addQueueEntry(e);
        fillLobbies(raidId);
    }

    /** The user's own queue entry: "c" = "r" leaves the queue; removing it ends a placed entry. */
    private void queueWrite(int dbNum, String root, String raidId, String uid, List<String> path, Object value) {
        QueueEntry e = findQueueEntry(uid);
        if (e == null || !e.raidId.equals(raidId)) {
            return;
        }
        Object node = ServerHelper.getRaidDatabaseRef(dbNum).serverGet(root + "/" + raidId + "/" + uid);
        boolean left = node == null;
        if (node instanceof Map && "r".equals(((Map) node).get("c"))) {
            left = true;
        }
        if (left) {
            removeQueueEntry(e, true);
        }
    }

    private void feedbackWrite(String key, String uid) {
        Lobby lobby = null;
        for (Lobby l : lobbies.values()) {
            if ((l.raidId + l.id).equals(key)) {
                lobby = l;
                break;
            }
        }
        if (lobby == null || lobby.feedback.containsKey(uid) || !lobby.participants.contains(uid)) {
            return;
        }
        Object node = ServerHelper.getRaidDatabaseRef(lobby.dbNum).serverGet("feedback/" + key + "/u/" + uid);
        if (!(node instanceof Map) || ServerHelper.processInt(((Map) node).get("r")) != 1) {
            return;
        }
        Map<String, Object> fb = castMap(node);
        lobby.feedback.put(uid, fb);
        scoreFeedback(lobby, uid, fb);
        if (uid.equals(lobby.hostUid)) {
            lobby.hostGone = true;
        } else {
            lobby.guests.remove(uid);
        }
        finishIfDone(lobby);
        if (!lobby.closed) {
            publishLobby(lobby);
        }
    }

    // ---- feedback, points, levels, history ----

    private void scoreFeedback(Lobby lobby, String uid, Map<String, Object> fb) {
        boolean isHost = uid.equals(lobby.hostUid);
        boolean done = ServerHelper.processInt(fb.get("q1")) == 1;
        boolean lost = done && ServerHelper.processInt(fb.get("q4")) == 1;
        String hostName = ServerHelper.processString(userDoc(lobby.hostUid).get("trainerName"));
        if (hostName == null) {
            hostName = "";
        }
        if (isHost) {
            int guestsDone = 0;
            for (String p : lobby.participants) {
                if (!p.equals(uid)) {
                    Map<String, Object> gfb = lobby.feedback.get(p);
                    if (gfb == null || ServerHelper.processInt(gfb.get("q1")) == 1) {
                        guestsDone++;
                    }
                }
            }
            int hostPoints = done ? HOST_POINTS_PER_GUEST * guestsDone : 0;
            int tipTotal = 0;
            for (Integer t : lobby.tips.values()) {
                tipTotal += t;
            }
            hostPoints += TIP_POINTS * tipTotal;
            Map<String, Object> entry = historyEntry(done ? "Success" : "Failed", lobby, true, uid, null, hostPoints);
            entry.put("raidLost", lost);
            entry.put("guestResponse", guestResponses(lobby));
            Map<String, Object> np = nonParticipation(lobby, fb);
            if (!np.isEmpty()) {
                entry.put("myResponse", np);
            }
            addHistory(uid, entry);
            int newLevel = addExp(uid, "h", hostPoints);
            if (done) {
                addToUser(uid, "numHosted", 1);
                decreaseDebuff(uid, "hostDebuff");
            }
            pushMessage(uid, String.format(Locale.US, "%s;1;0;%d;%d;%s;%s", done ? "Success" : "Failed",
                    hostPoints, lost ? 1 : 0, lobby.raidId, hostName));
            if (newLevel > 0) {
                pushMessage(uid, String.format(Locale.US, "level_up;1;%d", newLevel));
            }
        } else {
            int battlePoints = done ? GUEST_POINTS_COMPLETED + (lost ? 0 : GUEST_POINTS_WON) : 0;
            int tip = Math.max(0, ServerHelper.processInt(fb.get("tip")));
            if (done && tip > 0) {
                lobby.tips.put(uid, tip);
                addTipToHost(lobby, tip);
            }
            String type = done ? "Success" : "Failed Self";
            Map<String, Object> entry = historyEntry(type, lobby, false, uid, battlePoints, null);
            entry.put("raidLost", lost);
            if (!done) {
                entry.put("failedSelfReason", ServerHelper.processInt(fb.get("q1r")));
            }
            addHistory(uid, entry);
            int newLevel = addExp(uid, "b", battlePoints);
            if (done) {
                addToUser(uid, "numJoined", 1);
                decreaseDebuff(uid, "guestDebuff");
            }
            pushMessage(uid, String.format(Locale.US, "%s;0;%d;0;%d;%s;%s", done ? "Success" : "Failed",
                    battlePoints, lost ? 1 : 0, lobby.raidId, hostName));
            if (newLevel > 0) {
                pushMessage(uid, String.format(Locale.US, "level_up;0;%d", newLevel));
            }
        }
        // reported trainer levels ("uid:level;...")
        String reports = ServerHelper.processString(fb.get("r_lvl"));
        if (reports != null) {
            String reporter = ServerHelper.processString(userDoc(uid).get("trainerName"));
            for (String part : reports.split(";")) {
                String[] kv = part.split(":");
                if (kv.length == 2 && lobby.participants.contains(kv[0]) && !kv[0].equals(uid)) {
                    pushMessage(kv[0], "lvl_report;" + (reporter != null ? reporter : "multiple_trainers"));
                }
            }
        }
    }

    /** The host already scored gets the guest's tip added to the host entry. */
    private void addTipToHost(Lobby lobby, int tip) {
        if (!lobby.feedback.containsKey(lobby.hostUid)) {
            return; // counted when the host gives feedback
        }
        int points = TIP_POINTS * tip;
        addExp(lobby.hostUid, "h", points);
        List<Map<String, Object>> list = history.get(lobby.hostUid);
        if (list == null) {
            return;
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            Map<String, Object> e = list.get(i);
            if (lobby.id.equals(e.get("lobbyId"))) {
                Map<String, Object> hp = castMap(e.get("hostPoints"));
                hp.put("total", ServerHelper.processInt(hp.get("total")) + points);
                break;
            }
        }
    }

    private List<Object> guestResponses(Lobby lobby) {
        ArrayList<Object> list = new ArrayList<>();
        for (String p : lobby.participants) {
            Map<String, Object> gfb = lobby.feedback.get(p);
            if (p.equals(lobby.hostUid) || gfb == null || ServerHelper.processInt(gfb.get("q1")) == 1) {
                continue;
            }
            Map<String, Object> r = new HashMap<>();
            r.put("userName", ServerHelper.processString(userDoc(p).get("trainerName")));
            r.put("reason", ServerHelper.processInt(gfb.get("q1r")));
            list.add(r);
        }
        return list;
    }

    /** The host's non-participation reports ("uid:code;...") as code -> trainer names. */
    private Map<String, Object> nonParticipation(Lobby lobby, Map<String, Object> fb) {
        Map<String, Object> byCode = new HashMap<>();
        String np = ServerHelper.processString(fb.get("np"));
        if (np == null) {
            return byCode;
        }
        for (String part : np.split(";")) {
            String[] kv = part.split(":");
            if (kv.length != 2 || !lobby.participants.contains(kv[0])) {
                continue;
            }
            String code = kv[1];
            List<Object> names = byCode.containsKey(code) ? castList(byCode.get(code)) : new ArrayList<Object>();
            names.add(ServerHelper.processString(userDoc(kv[0]).get("trainerName")));
            byCode.put(code, names);
        }
        return byCode;
    }

    private Map<String, Object> historyEntry(String type, Lobby lobby, boolean isHost, String uid,
                                             Integer battlePoints, Integer hostPoints) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("type", type);
        entry.put("raidId", lobby.raidId);
        entry.put("lobbyId", lobby.id);
        entry.put("isHost", isHost);
        entry.put("hostUsername", ServerHelper.processString(userDoc(lobby.hostUid).get("trainerName")));
        entry.put("created", nowSec());
        if (battlePoints != null) {
            Map<String, Object> b = new HashMap<>();
            b.put("total", battlePoints);
            entry.put("battlePoints", b);
        }
        if (hostPoints != null) {
            Map<String, Object> h = new HashMap<>();
            h.put("total", hostPoints);
            entry.put("hostPoints", h);
        }
        return entry;
    }

    private void addHistory(String uid, Map<String, Object> entry) {
        List<Map<String, Object>> list = history.get(uid);
        if (list == null) {
            list = new ArrayList<>();
            history.put(uid, list);
        }
        list.add(entry);
    }

    private Map<String, Object> lastEntryOf(String uid) {
        List<Map<String, Object>> list = history.get(uid);
        return list.get(list.size() - 1);
    }

    private void pushMessage(String uid, Object message) {
        List<Object> list = messages.get(uid);
        if (list == null) {
            list = new ArrayList<>();
            messages.put(uid, list);
        }
        list.add(message);
    }

    /**
     * Adds points to users/<uid>/exp/<b|h> in the second database and raises the raid level in the
     * user document by the trainer XP table. Returns the new level when it went up, else 0.
     */
    private int addExp(String uid, String key, int points) {
        if (points <= 0) {
            return 0;
        }
        FirebaseDatabase second = FirebaseDatabase.getInstance(GFun.getSecondDbPath());
        String path = "users/" + uid + "/exp/" + key;
        long total = ServerHelper.processLong(second.serverGet(path)) + points;
        second.serverSet(path, total);
        String levelKey = key.equals("b") ? "battleLevel" : "hostLevel";
        int oldLevel = Math.max(1, ServerHelper.processInt(userDoc(uid).get(levelKey)));
        int newLevel = Math.max(oldLevel, levelForExp(total));
        if (newLevel > oldLevel) {
            Map<String, Object> fields = new HashMap<>();
            fields.put(levelKey, newLevel);
            FirebaseFirestore.getInstance().serverSet(userPath(uid), fields, true);
            return newLevel;
        }
        return 0;
    }

    int levelForExp(long exp) {
        int[] table = trainerXpTable();
        int level = 1;
        for (int i = 0; i < table.length; i++) {
            if (exp >= table[i]) {
                level = i + 1;
            }
        }
        return level;
    }

    private int[] trainerXpTable() {
        if (trainerXp != null) {
            return trainerXp;
        }
        try {
            String text = null;
            Context ctx = FirebaseAuth.getInstance().getStandInContext();
            if (ctx != null) {
                InputStream in = ctx.getAssets().open("gamedata.json");
                try {
                    text = readAll(in);
                } finally {
                    in.close();
                }
            }
            if (text == null) {
                text = new String(Files.readAllBytes(new File("src/main/assets/gamedata.json").toPath()), StandardCharsets.UTF_8);
            }
            JSONArray arr = new JSONObject(text).getJSONArray("trainerXp");
            trainerXp = new int[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                trainerXp[i] = arr.getInt(i);
            }
        } catch (Exception e) {
            throw new IllegalStateException("raid server: the trainer XP table could not be read", e);
        }
        return trainerXp;
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- users ----

    private static String userPath(String uid) {
        return SignInManager.SERVER_USERS + "/" + uid;
    }

    Map<String, Object> userDoc(String uid) {
        Map<String, Object> doc = FirebaseFirestore.getInstance().serverGet(userPath(uid));
        return doc != null ? doc : new HashMap<String, Object>();
    }

    private void addToUser(String uid, String field, int delta) {
        Map<String, Object> fields = new HashMap<>();
        fields.put(field, ServerHelper.processInt(userDoc(uid).get(field)) + delta);
        FirebaseFirestore.getInstance().serverSet(userPath(uid), fields, true);
    }

    private void decreaseDebuff(String uid, String field) {
        int value = ServerHelper.processInt(userDoc(uid).get(field));
        if (value > 0) {
            addToUser(uid, field, -1);
        }
    }

    /** 3 Master, 2 Ultra (or a running raid pass), 0 standard, from the user's membership fields. */
    int queueTypeFor(Map<String, Object> user) {
        int sub = ServerHelper.processInt(user.get("proActive")) > 0 ? ServerHelper.processInt(user.get("raidPro")) : 0;
        long passEnd = ServerHelper.processLong(user.get("raidPassExpireTime"));
        boolean pass = ServerHelper.processInt(user.get("raidPassActive")) > 0 && (passEnd <= 0 || passEnd > nowSec());
        int level = pass && (sub == 0 || sub == 3) ? 2 : sub;
        if (level == 1) {
            return 3;
        }
        if (level == 2) {
            return 2;
        }
        return 0;
    }

    private boolean isExpressHost(Map<String, Object> user) {
        long end = ServerHelper.processLong(user.get("hostPassExpireTime"));
        return ServerHelper.processInt(user.get("hostPassActive")) == 1 && (end <= 0 || end > nowSec());
    }

    // ---- read rule ----

    boolean canClientRead(List<String> path) {
        if (path.size() < 3 || !path.get(0).equals("raidLobby")) {
            return true;
        }
        Lobby lobby = lobbies.get(path.get(2));
        if (lobby == null) {
            return true; // nothing there to read
        }
        // the listeners are this device's, whoever's call or write caused the change
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return false;
        }
        String uid = user.getUid();
        return uid.equals(lobby.hostUid) || lobby.guests.containsKey(uid) || lobby.removed.containsKey(uid)
                || lobby.participants.contains(uid);
    }

    // ---- raid list ----

    private int shardFor(String raidId) {
        return Math.abs(new ServerRaid(raidId).getRaidIdSimple().hashCode() % NUM_SHARDS);
    }

    private synchronized Map<String, Object> base() {
        if (raidInfoBase == null) {
            raidInfoBase = loadRaidInfoFile();
        }
        return raidInfoBase;
    }

    private static Map<String, Object> loadRaidInfoFile() {
        String path = System.getProperty("pokegenie.raidInfo");
        if (path == null || path.isEmpty()) {
            path = System.getenv("POKEGENIE_RAID_INFO");
        }
        if (path == null || path.isEmpty()) {
            path = "stubs/data/raid_info.json";
        }
        try {
            String text;
            File file = new File(path);
            InputStream resource = RaidServer.class.getResourceAsStream("/raid_info.json");
            if (!file.exists() && resource != null) {
                // run from elsewhere: the copy packed with the stand-in classes
                try {
                    text = readAll(resource);
                } finally {
                    resource.close();
                }
            } else {
                text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
            return castMap(fromJson(new JSONObject(text)));
        } catch (Exception e) {
            throw new IllegalStateException("raid server: raid list file " + path + " could not be read", e);
        }
    }

    private static Object fromJson(Object o) throws org.json.JSONException {
        if (o instanceof JSONObject) {
            JSONObject obj = (JSONObject) o;
            HashMap<String, Object> map = new HashMap<>();
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                map.put(k, fromJson(obj.get(k)));
            }
            return map;
        }
        if (o instanceof JSONArray) {
            JSONArray arr = (JSONArray) o;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                list.add(fromJson(arr.get(i)));
            }
            return list;
        }
        if (o == JSONObject.NULL) {
            return null;
        }
        if (o instanceof Integer) {
            return ((Integer) o).longValue();
        }
        return o;
    }

    /** The raid entry (raid, split or hidden list) for a full or simple raid id. */
    Map<String, Object> findRaidEntry(String raidId) {
        if (raidId == null) {
            return null;
        }
        for (String list : new String[]{"raid", "split", "hiddenRaidsV2"}) {
            Object l = base().get(list);
            if (!(l instanceof List)) {
                continue;
            }
            for (Object o : (List) l) {
                Map<String, Object> m = castMap(o);
                if (raidId.equals(new ServerRaid(m).getRaidId())) {
                    return m;
                }
            }
        }
        return null;
    }

    private boolean isNoRemote(String raidId) {
        Object l = base().get("noRemoteRaids");
        if (l instanceof List) {
            for (Object o : (List) l) {
                if (o != null && new ServerRaid(String.valueOf(o)).getRaidId().equals(raidId)) {
                    return true;
                }
            }
        }
        return false;
    }

    Map<String, Object> buildRaidInfo() {
        Map<String, Object> doc = new HashMap<>();
        for (Map.Entry<String, Object> e : base().entrySet()) {
            if (e.getValue() instanceof List && (e.getKey().equals("raid") || e.getKey().equals("split")
                    || e.getKey().equals("hiddenRaidsV2"))) {
                ArrayList<Object> list = new ArrayList<>();
                for (Object o : (List) e.getValue()) {
                    Map<String, Object> raid = new HashMap<>(castMap(o));
                    addCounts(raid, new ServerRaid(castMap(o)).getRaidId());
                    list.add(raid);
                }
                doc.put(e.getKey(), list);
            } else {
                doc.put(e.getKey(), e.getValue() instanceof List ? new ArrayList<Object>((List) e.getValue()) : e.getValue());
            }
        }
        return doc;
    }

    private void addCounts(Map<String, Object> raid, String raidId) {
        int std = 0, ultra = 0, master = 0;
        List<QueueEntry> q = queues.get(raidId);
        if (q != null) {
            for (QueueEntry e : q) {
                if (e.queueNum == 2) {
                    ultra++;
                } else if (e.queueNum == 3) {
                    master++;
                } else {
                    std++;
                }
            }
        }
        int numLobbies = 0, express = 0, inLobby = 0;
        for (Lobby l : lobbies.values()) {
            if (!l.raidId.equals(raidId) || l.closed || l.status >= 3) {
                continue;
            }
            numLobbies++;
            if (l.express > 0) {
                express++;
            }
            inLobby += l.guests.size();
        }
        raid.put("numRaider", std);
        raid.put("numRaiderUltra", ultra);
        raid.put("numRaiderMaster", master);
        raid.put("numLobbies", numLobbies);
        raid.put("numExpressLobbies", express);
        raid.put("numInLobby", inLobby);
    }

    /** Republishes the raid list when a count changed. */
    void publishRaidInfo() {
        if (lastPublishedInfo == null) {
            return; // nobody has read it yet; built on first read
        }
        Map<String, Object> doc = buildRaidInfo();
        if (!doc.equals(lastPublishedInfo)) {
            lastPublishedInfo = doc;
            FirebaseFirestore.getInstance().serverSet(RAID_INFO_PATH, doc, false);
        }
    }

    // ---- helpers ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> castList(Object o) {
        return (List<Object>) o;
    }

    /** Ids of the users in a lobby's current state (for checks in tests and tools). */
    public synchronized Set<String> lobbyMembers(String lobbyId) {
        Lobby lobby = lobbies.get(lobbyId);
        HashSet<String> set = new HashSet<>();
        if (lobby != null) {
            if (!lobby.hostGone) {
                set.add(lobby.hostUid);
            }
            set.addAll(lobby.guests.keySet());
        }
        return set;
    }
}
