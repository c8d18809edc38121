package com.zalrarix.pokegenie.raidCord;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.signIn.PGNetworkHandler;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import java.util.Date;
import java.util.Map;

/**
 * Lobby screen shared by host and guest. While resumed, it listens to the lobby node at ref and
 * reacts to every snapshot. Progress (ready times, statuses) is persisted through
 * savedLobbyContext so that timeouts can be judged after the lobby node is gone.
 */
public class RaidLobbyActivity extends BaseActivity {
    private DatabaseReference ref;
    ValueEventListener refHandle = null;
    private boolean isHost;

    private RaidLobbyCallback callback;

    private Handler placementHandler = null;
    private ServerLobby lobby;
    private Handler lobbyPlacementHandler = null;
    public boolean wentToBackground;
    private boolean closingView;
    public boolean wentToBackgroundGuest = false;
    public boolean needResumeLobbyTimer = false;
    public boolean readyButtonPressed = false;
    private Button inviteSentButton = null;
    TextView guestCountdownLabel = null;
    private String raidId;
    private String lobbyId;
    private int dbNum = 0;
    long matchedTime = 0;
    private Dialog reportHostDialog = null;
    SaveLobbyContext savedLobbyContext = null;
    MenuItem copyTraninerNamesItem = null;
    MenuItem changeWeatherItem = null;
    boolean isRemoved = false;


    @Override
    protected void onPause () {
        super.onPause();

        if (refHandle != null) {
            // onResume registers a fresh listener every time, so it must be removed here to avoid
            // stacking duplicate listeners.
            ref.removeEventListener(refHandle);
        }
        if (lobbyPlacementHandler != null) {
            lobbyPlacementHandler.removeCallbacksAndMessages(null);
            // Pending placement callbacks are dropped. The flag makes onResume fetch the placement
            // again instead of relying on stale timers.
            needResumeLobbyTimer = true;
        }

        if (lobby != null && lobby.status >= 3) {
            wentToBackground = true;
        }
        wentToBackgroundGuest = true;
    }

    @Override
    protected void onResume () {
        super.onResume();

        // Guests get the report-host controls after any pause, or while in multi-window mode.
        if ((wentToBackgroundGuest || isMultiWindow()) && !isHost) {
            TextView reportLabel = (TextView) this.findViewById(R.id.report_host_text);
            TextView btn = (TextView) this.findViewById(R.id.report_host);
            reportLabel.setVisibility(View.VISIBLE);
            btn.setVisibility(View.VISIBLE);
        }

        if (lobbyPlacementHandler != null && needResumeLobbyTimer) {
            fetchCurrentPlacement();
        }

        // Uses the same status >= 3 rule as onPause.
        if (lobby != null && lobby.status >= 3) {
            wentToBackground = true;
        }

        updateFinishButtonHidden();
        updateScrollViewBottom();

        refHandle = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Map map = (Map)snapshot.getValue();
                Log.v("pgTest", String.format("raid lobby data %s",map));
                // Once removed, later snapshots are ignored so the view is not rebuilt or
                // dismissed again.
                if (isRemoved) {return;}
                if (map != null) {
                    lobby = new ServerLobby(map);
                    // The host ready time is recorded only once (while it is still <= 0) and
                    // persisted. The 90-minute timeout checks below measure from it.
                    if (lobby.startedTime != null &&
                            savedLobbyContext != null && savedLobbyContext.hostReadyTime <= 0) {
                        savedLobbyContext.hostReadyTime = lobby.startedTime.getTime();
                        saveLobbyContext();
                    }
                    if (isHost) {
                        if (copyTraninerNamesItem != null && lobby.status >= 2) {
                            copyTraninerNamesItem.setVisible(true);
                        }
                        if (lobby.placedTime != null && changeWeatherItem != null) {
                            changeWeatherItem.setVisible(false);
                        }

                        if (lobby.status == 2) {
                            // The host's last action time and status are captured only the first
                            // time status 2 is seen, then persisted.
                            if (savedLobbyContext.hostLastActionTime == 0 &&
                                    lobby.host != null && lobby.host.lastActionTime != null) {
                                savedLobbyContext.hostLastActionTime = lobby.host.lastActionTime.getTime();
                                savedLobbyContext.hostStatus = lobby.host.status;
                                saveLobbyContext();
                            }
                        }
                    }

                    runBattleSimIfDataAvaliable();
                    updateViews();
                    if (lobbyPlacementHandler != null) {
                        checkPlacementLabel();
                    }

                    if (!isHost) {
                        removeFullScreenLoaderView();
                        LobbyUser lobbyUser = lobby.findLobbyUser(myUserId());
                        // Presence in removedGuests separates a guest who was removed from one who
                        // is simply gone.
                        boolean isRemoved = (lobby.removedGuests != null && lobby.removedGuests.get(myUserId()) != null);
                        // The order matters. A guest missing from the lobby and not listed as
                        // removed is dismissed at once. A nonzero requeue status comes before the
                        // removed branch, so it wins even for removed guests.
                        if (lobbyUser == null && !isRemoved) {
                            if (!closingView) {
                                if (callback != null) {
                                    callback.dismissAndShowAlert(null, getString(R.string.no_longer_in_lobby), 0);
                                }
                                FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent("raid_lobby_error_2",null);
                                dismissView();
                            }
                        } else if (lobby.requeueStatus > 0) {
                            removeGuestView();
                            showRetryQueueModal(false);

                            String eventName = String.format("raid_lobby_retry_shown_%d",lobby.requeueStatus);
                            FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent(eventName,null);
                        } else if (lobbyUser == null && isRemoved) {
                            boolean shouldDimiss = false;
                            Object tmpObj = lobby.removedGuests.get(myUserId());
                            // A removed-guest entry that is a map with a "remove" key is final: no
                            // retry modal is offered, only the alert and dismissal.
                            if (tmpObj instanceof Map && ((Map)tmpObj).get("remove") != null) {
                                FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent("raid_lobby_retry_remove_max",null);
                                GFun.displayAlertDialogWithTitle(getString(R.string.you_have_been_removed), getString(R.string.you_have_been_removed_msg_final), RaidLobbyActivity.this);
                                dismissView();
                                shouldDimiss = true;
                            }
                            if (!shouldDimiss) {
                                removeGuestView();
                                showRetryQueueModal(true);
                                FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent("raid_lobby_retry_shown_remove",null);
                            }
                        } else {
                            // Reached only when this guest is present in the lobby and no requeue
                            // is pending.
                            pinServer();

                            if (lobbyUser.status == 0 ||
                                    lobbyUser.status == 1) {
                                updateGuestView();

                                if (readyButtonPressed) {
                                    checkMyReadyStatus();
                                }
                            } else if (lobbyUser.status == 2) {
                                removeGuestView();
                            }
                        }
                    } else {

                        // Host warning 1 or 2 ends the host's session with the matching alert.
                        // Only warning 1 passes 5 as the third argument.
                        if (lobby != null && lobby.host != null &&
                                (lobby.host.hostWarnginStatus == 1
                                || lobby.host.hostWarnginStatus == 2)) {
                            if (lobby.host.hostWarnginStatus == 1) {
                                if (callback != null) {
                                    callback.dismissAndShowAlert(null,getString(R.string.invalid_trainer_code_host_warn),5);
                                }
                            } else {
                                if (callback != null) {
                                    callback.dismissAndShowAlert(null,getString(R.string.friend_list_full_warn),0);
                                }
                            }

                            String eventName = String.format("raid_lobby_host_warn_%d",lobby.host.hostWarnginStatus);
                            FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent(eventName,null);
                            dismissView();
                            return;
                        }
                    }
                } else {
                    if (!closingView) {
                        // When checkTimeout() returns true, no alert is shown here, but
                        // dismissView() still runs.
                        if (!checkTimeout()) {
                            if (callback != null) {
                                if (isHost) {
                                    // 5400000 ms is 90 minutes. A lobby that disappears that long
                                    // after the host was ready is reported as a normal timeout.
                                    boolean isTimeOut = savedLobbyContext != null && savedLobbyContext.hostReadyTime > 0 && (new Date()).getTime() - savedLobbyContext.hostReadyTime >= 5400000;
                                    if (isTimeOut) {
                                        callback.dismissAndShowAlert(getString(R.string.raid_no_longer_exists_feedback_timeout_title),getString(R.string.raid_no_longer_exists_feedback_timeout),0);
                                        FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent("raid_lobby_feeback_timeout",null);
                                    } else {
                                        callback.dismissAndShowAlert(null,getString(R.string.raid_no_longer_exists),0);
                                        FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent("raid_lobby_no_longer_exists",null);
                                    }
                                } else {
                                    boolean isTimeOut = false;
                                    boolean isHostFailed = false;

                                    if (savedLobbyContext != null) {
                                        isTimeOut = savedLobbyContext.hostReadyTime > 0 && (new Date()).getTime() - savedLobbyContext.hostReadyTime >= 5400000;
                                        // A guest with no recorded host ready time, whose last
                                        // action was between 90 s (90000 ms) and 90 min ago, is
                                        // told the host failed rather than that the raid vanished.
                                        if (!isTimeOut && savedLobbyContext.hostReadyTime <= 0 && savedLobbyContext.lastActionTime > 0) {
                                            long elpased = (new Date()).getTime() - savedLobbyContext.lastActionTime;
                                            if (elpased < 5400000 && elpased > 90000) {
                                                isHostFailed = true;
                                            }
                                        }
                                    }

                                    if (isTimeOut) {
                                        callback.dismissAndShowAlert(getString(R.string.raid_no_longer_exists_feedback_timeout_title),getString(R.string.raid_no_longer_exists_feedback_timeout),0);
                                        FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent("raid_lobby_feeback_timeout",null);
                                    } else if (isHostFailed) {
                                        callback.dismissAndShowAlert(getString(R.string.raid_no_longer_exists_host_failed_title),getString(R.string.raid_no_longer_exists_host_failed),0);
                                        FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent("raid_lobby_host_left",null);
                                    } else {
                                        callback.dismissAndShowAlert(null,getString(R.string.raid_no_longer_exists),0);
                                        FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent("raid_lobby_no_longer_exists_guest",null);
                                    }
                                }

                            }
                        }
                        dismissView();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Code -3 is Firebase's DatabaseError.PERMISSION_DENIED, which this listener
                // treats as the lobby being closed to this user. Other cancellation codes are
                // ignored, and the view is not dismissed for them.
                if (error.getCode() == -3 && !closingView) {
                    // special error, showAlert, dismiss
                    if (!isHost) {

                        long currentTS = (new Date()).getTime();
                        boolean isJoinTimeout = savedLobbyContext.userStatus == 0 &&
                                matchedTime > 0 && ((currentTS - matchedTime) / 1000) > GFun.RAID_JOIN_TIME_OUT - 3;
                        boolean isReadyTimeout = savedLobbyContext.userStatus == 1 &&
                                ((currentTS - savedLobbyContext.lastActionTime) / 1000) > GFun.RAID_READY_TIME_OUT - 5;

                        if (isJoinTimeout || isReadyTimeout) {
                            showTimeoutAlert(isJoinTimeout);
                        } else {
                            if (callback != null) {
                                callback.dismissAndShowAlert(getString(R.string.invalid_lobby), getString(R.string.something_went_wrong), 0);
                            }
                            FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent("raid_lobby_error_3",null);
                        }
                    } else {
                        if (!checkTimeout()) {
                            if (callback != null) {
                                callback.dismissAndShowAlert(getString(R.string.invalid_lobby),getString(R.string.something_went_wrong),0);
                            }
                            FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent("raid_lobby_error_4",null);
                        }
                    }
                    dismissView();
                }
            }
        });
    }

    /**
     * The pending retry is cleared first so that only one retry chain runs at a time. The handler
     * is created lazily on the main looper.
     */
    void pinServer() {
        if (placementHandler != null) {
            placementHandler.removeCallbacksAndMessages(null);
        } else {
            placementHandler = new Handler(Looper.getMainLooper());
        }

        LobbyUser lobbyUser = lobby.findLobbyUser(myUserId());
        // Only a guest still at status 0 is moved to status 1. Once that succeeds, the status is
        // persisted, so later calls do nothing.
        if (lobbyUser != null && lobbyUser.status == 0) {
            changeGuestStatus(1, new PGNetworkHandler() {
                @Override
                public void finished(Exception error, boolean success) {
                    if (!success) {
                        // retry until the status change goes through
                        placementHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pinServer();
                            }
                        }, 1000);
                    } else {
                        savedLobbyContext.userStatus = 1;
                        saveLobbyContext();
                    }
                }
            });
        }
    }

    void raidInvitePressed() {
        // The button stays disabled while the request is in flight to block repeat taps. It is
        // re-enabled whatever the outcome.
        inviteSentButton.setEnabled(false);

        changeHostStatus(1, new PGNetworkHandler() {
            @Override
            public void finished(Exception error, boolean success) {
                inviteSentButton.setEnabled(true);

                if (success) {
                    // Local state is advanced to host status 1 and lobby status 3 right away,
                    // without waiting for the next snapshot.
                    if (lobby.host != null) {
                        lobby.host.status = 1;
                        lobby.status = 3;
                        if (savedLobbyContext != null) {
                            savedLobbyContext.hostStatus = 1;
                            saveLobbyContext();
                        }
                    }
                    updateViews();
                } else {
                    GFun.displayAlertDialogWithTitle(getString(R.string.request_failed),
                            getString(R.string.something_went_wrong), RaidLobbyActivity.this);
                }
            }
        });
    }

    void removeGuestView() {
        guestCountdownLabel = null;

        ScrollView sv = (ScrollView)this.findViewById(R.id.guest_scrollView);
        sv.setVisibility(View.GONE);

        // After this, snapshots with guest status 0 or 1 call checkMyReadyStatus().
        readyButtonPressed = true;
    }

    void reportHost(int warn) {
        String msg = null;
        String fieldName = null;
        // Warn values other than 1 or 2 leave fieldName null, so no dialog is shown.
        if (warn == 1) {
            msg = getString(R.string.host_invalid_trainer_code);
            fieldName = "rh1";
        } else if (warn == 2){
            msg = getString(R.string.host_friend_list_full);
            fieldName = "rh2";
        }

        if (fieldName != null) {
            final String fieldNameFinal = fieldName;
            GFun.getAlertDialog(String.format("%s\n(%s)",getString(R.string.report_host_confirm),msg),this).setNegativeButton(R.string.report, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DatabaseReference lobbyRef = ServerHelper.getRaidDatabaseRef(dbNum).getReference("raidLobby").child(raidId).child(lobbyId);
                    // Each report is stored under the reporter's user id with the value 1, so
                    // repeated reports by one user overwrite rather than accumulate.
                    lobbyRef.child("pr").child(fieldNameFinal).child(myUserId()).setValue(1).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (!task.isSuccessful()) {
                                task.getException();
                                GFun.displayAlertDialogWithTitle(getString(R.string.request_failed),
                                        getString(R.string.something_went_wrong), RaidLobbyActivity.this);
                            } else {
                                // A successful report is followed by sending the friend invite.
                                sendFriendInvite();
                                GFun.displayAlertDialogWithTitle(getString(R.string.reported),getString(R.string.reported_msg), RaidLobbyActivity.this);
                            }
                        }
                    });
                }
            }).setNeutralButton(R.string.Cancel, null).show();
        }
    }

    void reportHostPressed() {
        // The modal is the screen width minus 10 dp.
        int modalWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 10));
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout modalView = (RelativeLayout) inflater.inflate(R.layout.report_host_modal, null);
        Dialog builder = new Dialog(RaidLobbyActivity.this);

        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView btn = (TextView) modalView.findViewById(R.id.report_invalid_code);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportHost(1);
                if (reportHostDialog != null) {
                    reportHostDialog.dismiss();
                    reportHostDialog = null;
                }
            }
        });

        btn = (TextView) modalView.findViewById(R.id.report_friend_full);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportHost(2);
                if (reportHostDialog != null) {
                    reportHostDialog.dismiss();
                    reportHostDialog = null;
                }
            }
        });

        btn = (TextView) modalView.findViewById(R.id.leave_label);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reportHostDialog != null) {
                    reportHostDialog.dismiss();
                    reportHostDialog = null;
                }
            }
        });

        ImageButton closeBtn = (ImageButton) modalView.findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reportHostDialog != null) {
                    reportHostDialog.dismiss();
                    reportHostDialog = null;
                }
            }
        });


        builder.setContentView(modalView);

        //custom modal view sizing

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        // Copying the current attributes keeps the dialog's other window settings, so only the
        // width and height change.
        lp.copyFrom(builder.getWindow().getAttributes());
        lp.width = modalWidth;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        builder.show();
        builder.getWindow().setAttributes(lp);
        reportHostDialog = builder;
    }

    void retryButtonPressed () {
        // A negative rqDbNum means no retry-queue database was given, so the lobby's own dbNum is
        // used. The chosen number is also the one saved below.
        int dbNumRetry = lobby.rqDbNum < 0 ? dbNum : lobby.rqDbNum;

        DatabaseReference ref = ServerHelper.getRaidDatabaseRef(dbNumRetry).getReference("retryQueue").child(raidId);
        ref.child(myUserId()).child("r").setValue(1);
        if (callback != null) {
            callback.dismissedWithRetryQueue();
        }

        SharedPreferences prefs = getSharedPreferences("Poke_Genie_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("retrySaveRaidId", raidId);
        editor.putInt("retrySaveDbNum",dbNumRetry);
        // commit() writes synchronously, so the saved retry raid id and db number are on disk
        // before the view is dismissed.
        editor.commit();

        FirebaseAnalytics.getInstance(this).logEvent("raid_lobby_retry_pressed",null);

        dismissView();
    }
}
