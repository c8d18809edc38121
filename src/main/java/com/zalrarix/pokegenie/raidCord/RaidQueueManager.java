package com.zalrarix.pokegenie.raidCord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.GlobalState;
import com.zalrarix.pokegenie.signIn.SignInManager;

import java.util.Date;
import java.util.Map;

/**
 * Keeps the user's raid queue: the saved queue context and the listener on the user's queue entry
 * (<queue>/<raidId>/<uid> on the queue's database). When the server places the user in a lobby, the
 * queue is cleared and the raid screen is told (raidLobbyPlaced) or, when it is not showing, the
 * lobby is opened from the top activity. Also the level bonus tables (priority seconds).
 */
public class RaidQueueManager {
    private static RaidQueueManager sharedManager;

    /** Seconds of queue priority per host level above 1, and the cap. */
    private static final int HOST_BONUS_PER_LEVEL = 10;
    private static final int HOST_BONUS_MAX = 90;
    /** Seconds of queue priority per battle level above 1, and the cap. */
    private static final int GUEST_BONUS_PER_LEVEL = 5;
    private static final int GUEST_BONUS_MAX = 45;

    public SaveRaidContext saveRaidContext;
    public RaidQueueCallback callback;
    public Activity topActivity;
    public boolean raidScreenIsOnTop = false;

    private DatabaseReference queueRef;
    private ValueEventListener queueListener;
    private String listeningRaidId;

    public static synchronized RaidQueueManager manager() {
        if (sharedManager == null) {
            sharedManager = new RaidQueueManager();
        }
        return sharedManager;
    }

    /**
     * Listens to the user's entry of the saved queue. justJoined: the entry was just written by the
     * server, so a missing value is only the entry not yet seen; otherwise (resumed queue) a missing
     * entry means the raid is gone.
     */
    public void attachRaidQueueListener(final String raidId, final boolean justJoined, Context context) {
        detachQueueListener();
        final SaveRaidContext ctx = saveRaidContext;
        final String uid = SignInManager.manager().getUserId();
        if (ctx == null || raidId == null || uid == null) {
            return;
        }
        final int queueNumber = ctx.queueNum;
        listeningRaidId = raidId;
        queueRef = ServerHelper.getRaidDatabaseRef(ctx.dbNum).getReference(ctx.getQueueName()).child(raidId).child(uid);
        final DatabaseReference ref = queueRef;
        queueListener = new ValueEventListener() {
            boolean seenEntry = false;

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (queueListener != this) {
                    return;
                }
                Object value = snapshot.getValue();
                Map postDict = value instanceof Map ? (Map) value : null;
                if (postDict != null) {
                    seenEntry = true;
                    processEntry(postDict, raidId, queueNumber, ref);
                } else if (!justJoined || seenEntry) {
                    raidBossDisappeared();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        queueRef.addValueEventListener(queueListener);
    }

    public void detachQueueListener() {
        if (queueRef != null && queueListener != null) {
            queueRef.removeEventListener(queueListener);
        }
        queueRef = null;
        queueListener = null;
        listeningRaidId = null;
    }

    private void processEntry(final Map postDict, final String raidId, int queueNumber, DatabaseReference ref) {
        final String lobbyId = ServerHelper.processString(postDict.get("lobbyId"));
        if (GFun.isValidString(lobbyId)) {
            // placed: the queue is over
            clearQueue(ref);
            if (callback != null) {
                callback.raidLobbyPlaced(postDict, raidId);
            } else {
                openLobby(postDict, raidId, lobbyId);
            }
            return;
        }
        SaveRaidContext context = saveRaidContext;
        long m = ServerHelper.processLong(postDict.get("c"));
        if (m > 0 && context != null) {
            // a new queue time restarts the wait
            if (context.timestamp != m) {
                context.timestamp = m;
                context.refTimestamp = m;
                context.state = 0;
                DATA_M.getM().saveRaidContextToFile(context);
            }
            // the retry queue is committed with rank 1
            if (queueNumber == 1) {
                int rank = ServerHelper.processInt(postDict.get("r"));
                if (rank != 1) {
                    ServerHelper.getRaidDatabaseRef(context.dbNum).getReference("retryQueue")
                            .child(raidId).child(SignInManager.manager().getUserId()).child("r").setValue(1);
                }
            }
        }
    }

    private void clearQueue(DatabaseReference ref) {
        detachQueueListener();
        if (ref != null) {
            ref.removeValue();
        }
        GlobalState.sharedState().raidInProgress = false;
        DATA_M.getM().deleteRaidContext();
        saveRaidContext = null;
    }

    private void raidBossDisappeared() {
        DatabaseReference ref = queueRef;
        clearQueue(ref);
        if (callback != null) {
            callback.raidBossDisappeared();
        }
        Activity activity = topActivity;
        if (activity != null && !activity.isFinishing()) {
            GFun.displayAlertDialog(activity.getString(R.string.raid_boss_no_longer_exists), activity);
        }
    }

    /** Without the raid screen: save the lobby context and open the lobby from the top activity. */
    private void openLobby(Map postDict, String raidId, String lobbyId) {
        int dbNum = ServerHelper.processInt(postDict.get("dbNum"));
        Date d = ServerHelper.processTimestampSec(postDict.get("m"));
        long matchedTime = d != null ? d.getTime() : 0;
        int isExpress = ServerHelper.processInt(postDict.get("express"));
        RaidLobbyActivity.createAndSaveRaidContext(lobbyId, false, raidId, dbNum, matchedTime);
        Activity activity = topActivity;
        if (activity == null || activity.isFinishing()) {
            // the saved lobby context is resumed when the raid screen opens
            return;
        }
        GFun.viboratePhone(activity);
        Intent intent = new Intent(activity, RaidLobbyActivity.class);
        intent.putExtra("lobbyId", lobbyId);
        intent.putExtra("raidId", raidId);
        intent.putExtra("isHost", false);
        intent.putExtra("dbNum", dbNum);
        intent.putExtra("express", isExpress);
        if (d != null) {
            intent.putExtra("matchedTime", matchedTime);
        }
        DATA_M.getM().passBy.raidLobbyCallback = null;
        activity.startActivity(intent);
    }

    /** Seconds of queue priority a host gets at this host level. */
    public int hostBonusForLevel(int hostLevel) {
        if (hostLevel <= 1) {
            return 0;
        }
        return Math.min((hostLevel - 1) * HOST_BONUS_PER_LEVEL, HOST_BONUS_MAX);
    }

    /** Seconds of queue priority a guest gets at this battle level. */
    public int guestBonusForLevel(int battleLevel) {
        if (battleLevel <= 1) {
            return 0;
        }
        return Math.min((battleLevel - 1) * GUEST_BONUS_PER_LEVEL, GUEST_BONUS_MAX);
    }

    /** The badge of a damage verification level (1-3). */
    public static int damageImageForLevel(int level) {
        if (level >= 3) {
            return R.drawable.damage_verified_3;
        }
        if (level == 2) {
            return R.drawable.damage_verified_2;
        }
        return R.drawable.damage_verified_1;
    }
}
