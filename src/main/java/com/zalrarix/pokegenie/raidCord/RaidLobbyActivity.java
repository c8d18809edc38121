/*
 * Runs one remote raid lobby for either the host or a guest. onCreate reads the intent extras,
 * writes a fresh or restored SaveLobbyContext to storage and builds the user rows. onResume then
 * attaches a database listener; each snapshot rebuilds lobby and drives updateViews, the guest
 * join steps and the different dismissal paths. Changes go out either as direct writes under ref
 * or as callable functions (leaveLobby, leaveRaid, removePlayer, lockLobby, getLobbyPosition), and
 * their completions update buttons or show alerts. Closing normally ends in dismissView, and the
 * outcomes the caller should present are reported through the RaidLobbyCallback.
 */
package com.zalrarix.pokegenie.raidCord;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BattleSimulator.BattlePartyView;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.signIn.PGNetworkHandler;
import com.zalrarix.pokegenie.widgets.SpinnerBoldTextAdapter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashSet;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MenuInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import androidx.appcompat.app.ActionBar;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.zalrarix.pokegenie.BattleSimulator.BattleSimulatorManager;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleCalculationResultSummary;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimParams;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimulationAdditionalSettings;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimulationSettings;
import com.zalrarix.pokegenie.BattleSimulator.Data.PokemonID;
import com.zalrarix.pokegenie.BattleSimulator.Data.SimulationSaveData;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.pokegenie.GlobalState;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.signIn.PokeGenieUser;
import com.zalrarix.pokegenie.signIn.SignInManager;
import com.zalrarix.pokegenie.widgets.PlayerTeamAdapter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lobby screen shared by host and guest. While resumed, it listens to the lobby node at ref and
 * reacts to every snapshot. Progress (ready times, statuses) is persisted through
 * savedLobbyContext so that timeouts can be judged after the lobby node is gone.
 *
 * Screen for one raid lobby: host and guest rows, status text, countdowns and a feedback flow.
 * Several Handlers on the main looper each run a loop that reposts itself every second.
 *
 * Lobby screen for a raid. It shows a trainer details modal for any lobby member and drives the
 * paged feedback form shown in finishLayout.
 */
public  class RaidLobbyActivity extends BaseActivity {

    /**
     * Row count for the user list: setupViews builds MAX_GUESTS + 1 rows, with row 0 for the host
     * and rows 1 to 5 for guests. The field is static but not final.
     */
    static private int MAX_GUESTS = 5;

    /**
     * Replaced with a new ServerLobby built from each non-null snapshot. onCreate first installs
     * an empty placeholder with an empty guests list, so code that iterates guests before the
     * first snapshot arrives finds an empty list rather than null.
     */
    private ServerLobby lobby;
    /**
     * Has the form "<pokemonId>-<tier>", as split in onCreate. Together with lobbyId it keys the
     * lobby node, the feedback node and every callable request.
     */
    private String raidId;
    /**
     * Holds the part of raidId before the first dash. The title, the catch CP section and the
     * battle simulation all look up the boss from it.
     */
    private String pokemonId;
    private String lobbyId;
    /**
     * Parsed from the part of raidId after the dash, and left at 0 when there is no dash. Tier 1
     * skips the simulation and hides the counter items, tier 3 and below uses the shorter
     * no-participation and lock timings, and tier 5 and above shows damage verification and the
     * extra feedback question.
     */
    private int tier;
    private boolean isHost;
    /**
     * Points at raidLobby/<raidId>/<lobbyId>/pu in the database that dbNum selects. Children "g",
     * "ho" and "wtr" hold guest status, host status and weather.
     */
    private DatabaseReference ref;
    /**
     * Set in onResume and removed in onPause, so lobby snapshots are only handled while the
     * activity is in the foreground.
     */
    ValueEventListener refHandle = null;
    /**
     * Carries the one-second retry loop of pinServer until the guest's status-1 write succeeds.
     */
    private Handler placementHandler = null;
    /**
     * Carries the eight-second getLobbyPosition poll, which runs for hosts only. It is set to null
     * once checkPlacementLabel decides to hide the label, and after that polling cannot restart.
     */
    private Handler lobbyPlacementHandler = null;
    /**
     * Carries retries and delayed runs of checkMyReadyStatus. Each entry point clears its pending
     * callbacks first, so at most one chain is active.
     */
    private Handler readyCheckHandler = null;
    /**
     * Reposts updateStatusTextLoop every second while the lobby is in status 0 or 1, so the
     * countdowns in the status text keep moving between snapshots.
     */
    private Handler statusLoopHandler = null;
    /**
     * Drives updateTimer once a second from setupViews on. onDestroy cancels it.
     */
    private Handler timerHandler = null;
    /**
     * Drives the countdown in the retry-queue modal. dismissView and showRetryQueueModal cancel
     * it.
     */
    private Handler requeueTimerHandler = null;

    /**
     * Makes the guest-name list go to the clipboard only once when the lobby reaches status 2.
     * kickUser clears it after a removal, so the next status-2 update copies the shortened list.
     */
    public boolean hostCopiedToClipboard = false;
    /**
     * Makes updateGuestView copy the host trainer code only on the first snapshot that has a host.
     */
    public boolean guestCopiedToClipboard = false;
    /**
     * Set by onPause or onResume once the lobby is at status 3 or above. needToShowFinishButton
     * shows the finish button for status 3 only after this is set.
     */
    public boolean wentToBackground;
    /**
     * Set in onPause, and in onCreate when resuming. While it is set, friendInvitePressed sends
     * straight away, and onResume reveals the report-host controls for guests.
     */
    public boolean wentToBackgroundGuest = false;

    /**
     * Set when onPause cancels the placement poll, so that onResume restarts it through
     * fetchCurrentPlacement.
     */
    public boolean needResumeLobbyTimer = false;
    /**
     * Set by removeGuestView. Later snapshots where this guest is still at status 0 or 1 then call
     * checkMyReadyStatus, which pushes status 2 again.
     */
    public boolean readyButtonPressed = false;

    private Button finishButton = null;
    private Button lockButton = null;
    private Button inviteSentButton = null;
    /**
     * Countdown label for the guest panel. removeGuestView sets it to null, and
     * updateGuestTimerLabel stops drawing once it is null.
     */
    TextView guestCountdownLabel = null;


    /**
     * Built once by showFinishModal. Later calls only show it again, so the answers survive
     * closing and reopening the modal.
     */
    protected Dialog finishDialog = null;
    /**
     * Root view of the feedback modal. It stays null until the first showFinishModal, and the
     * feedback helpers return early or skip work while it is null.
     */
    protected RelativeLayout finishLayout = null;
    /**
     * Container that holds only the current feedback page. feedbackTransitionToPage swaps its
     * child.
     */
    LinearLayout fbContentView = null;
    /**
     * Index 0 is the host row and indexes 1 to MAX_GUESTS are guest slots, filled in order from
     * lobby.guests.
     */
    public ArrayList<RaidLobbyUserView> userViews;

    /**
     * Stays -1 until a guest taps a failure reason. The reason rows set 0, 2, 4 or 20, and the
     * value is sent as q1r.
     */
    public int raidFailedSelectedIndex = -1;

    /**
     * Set to -1 in onCreate to mean no position has been shown yet. fetchCurrentPlacement compares
     * each new result against it.
     */
    int lastLobbyPosition;

    /**
     * Chooses the raid database that ServerHelper.getRaidDatabaseRef returns. It is passed with
     * every callable request.
     */
    private int dbNum = 0;

    /**
     * Position label for the host. It is set to null when checkPlacementLabel hides it, and later
     * results are then dropped.
     */
    private TextView lobbyPlacementLabel = null;
    /**
     * Timestamp in milliseconds taken from the extras. onCancelled measures the guest join timeout
     * from it.
     */
    long matchedTime = 0;

    /**
     * Counts friend-invite taps made before the activity has gone to the background. The first tap
     * outside multi-window only shows the instruction.
     */
    public int guestInviteSentCount = 0;

    /**
     * Kept so that showRetryQueueModal can dismiss an earlier copy before building a new one.
     */
    private Dialog retryQueueDialog = null;
    /**
     * Kept so that each button in the report-host modal can dismiss it.
     */
    private Dialog reportHostDialog = null;

    /**
     * Set by getStatus0String once a placed lobby with guests passes the no-participation time.
     * closeButtonPressed then offers the leave option without the penalty wording while the status
     * is still 0.
     */
    private boolean noPenalty;
    /**
     * Label inside the retry modal that updateOfferText rewrites every second.
     */
    public TextView retryOfferText = null;

    private Menu contextMenu = null;

    /**
     * Makes a guest's phone vibrate only on the first update that shows status 3.
     */
    private boolean inviteSentAlerted = false;

    /**
     * Counter search string produced by the simulation, or restored from savedLobbyContext when
     * resuming. While it is null, copyGeneralSearchToClipboard does nothing.
     */
    String generalPasteString = null;

    /**
     * When true, hostHasTimedOut reads the host data from savedLobbyContext, and
     * runBattleSimIfDataAvaliable reuses stored simulation data instead of starting a new run.
     */
    public  boolean resuming = false; // if resuming from interruption

    /**
     * Taken from DATA_M.passBy and cleared there, so each handoff is used once. If nothing was
     * handed over, a new PassByLobbyCallback is used.
     */
    private RaidLobbyCallback callback;

    /**
     * Slices of six from the simulation result for team pages 1 to 3. A team whose slice would be
     * empty stays null.
     */
    ArrayList<BattlePokemonObject> firstTeam = null;
    ArrayList<BattlePokemonObject> secondTeam = null;
    ArrayList<BattlePokemonObject> thirdTeam = null;

    /**
     * Zero-based index of the team page shown. maxTeamNum is set in setupBattleSimViews and bounds
     * rightPressed.
     */
    private int currentTeamNum = 0;
    private int maxTeamNum = 0;

    /**
     * In-memory copy of the stored lobby context. Each change to it is followed by
     * saveLobbyContext, so that resumes and later timeout checks see the same values.
     */
    SaveLobbyContext savedLobbyContext = null;

    /**
     * Menu items kept so the snapshot listener can change their visibility later.
     * copyTraninerNamesItem is only stored when onCreateOptionsMenu hid it.
     */
    MenuItem copyTraninerNamesItem = null;
    MenuItem changeWeatherItem = null;
    MenuItem copyTeamItem = null;

    /**
     * Makes the simulation run at most once. updateWeatherIndex clears it so that a weather change
     * starts a new run.
     */
    private boolean simCalc;
    /**
     * Counts offer-text ticks. A removed guest is only dismissed automatically after at least
     * seven ticks.
     */
    int offerTextUpdateCount = 0;

    /**
     * A value above zero adds the express flag to getLobbyPosition and switches the position label
     * text.
     */
    public int express = 0;

    /**
     * True while a leave request is in flight. It stops snapshot and error handlers from showing
     * "no longer in lobby" or "no longer exists" alerts caused by this user's own leave.
     */
    private boolean closingView;

    /**
     * Set by showRetryQueueModal. Once it is true, onDataChange ignores every further snapshot,
     * and updateOfferText counts from the removal time.
     */
    boolean isRemoved = false;




    /**
     * Stores a minimal lobby context without an activity instance. Fields it does not set, such as
     * express, isResuming and lastActionTime, keep their SaveLobbyContext defaults. For example,
     * raidId "150-5" gives pokeId "150".
     */
    static  public void createAndSaveRaidContext(
            String lobbyId,
            boolean isHost,
            String raidId,
            int dbNum,
            long matchedTime
    )  {

        // With a null raidId nothing is written, and whatever context was stored before stays in
        // place.
        if (raidId == null) {
            return;
        }


        // If there is no dash, split returns the whole string, so pokeId becomes the full raidId.
        String[] ids = raidId.split("-");
        String pokemonId = ids[0];

        SaveLobbyContext lobbyContext = new SaveLobbyContext();

        lobbyContext.lobbyId = lobbyId;
        lobbyContext.pokeId = pokemonId;
        lobbyContext.isHost = isHost;
        lobbyContext.raidId = raidId;
        lobbyContext.dbNum = dbNum;
        lobbyContext.matchedTime  = matchedTime;

        // Writes through the same DATA_M store that onCreate reads with getLobbyContextFromFile
        // when resuming.
        DATA_M.getM().saveLobbyContextToFile(lobbyContext);
    }

    /**
     * Chooses the slice for currentTeamNum and pushes it into the party view. An index outside 0
     * to 2 returns and leaves the view unchanged, while a null slice is passed on as it is.
     */
    private void updateTeamData() {

        BattlePartyView partyView = (BattlePartyView) findViewById(R.id.battle_party);
        if (partyView != null) {
            ArrayList<BattlePokemonObject> party;
            if (currentTeamNum == 0) {
                party = firstTeam;
            } else if (currentTeamNum == 1) {
                party = secondTeam;
            } else if (currentTeamNum == 2) {
                party = thirdTeam;
            } else {
                return;
            }
            partyView.updateWithPokemonList(party);
        }


    }

    private void updateTeamText() {
        TextView teamText = (TextView) findViewById(R.id.team_text);
        if (teamText != null) {
            // The stored index is zero-based, so team 0 is shown as "1".
            String textStr = String.format(getString(R.string.team_num), currentTeamNum + 1);
            teamText.setText(textStr);
        }
    }


    /**
     * Writes this guest's status at g/<uid>/s. The optional handler receives (null, true) on
     * success or (exception, false) on failure, and Firebase runs the completion on the main
     * thread.
     */
    public void changeGuestStatus(int newStatus, final PGNetworkHandler handler) {

        String userId = myUserId();

        DatabaseReference statusRef = ref.child("g").child(userId).child("s");
        statusRef.setValue(newStatus).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {

                    Exception error = task.getException();

                    if (handler != null) {
                        handler.finished(error, false);
                    }

                } else {

                    if (handler != null) {
                        handler.finished(null, true);
                    }
                }
            }
        });


    }



    /**
     * Host version of changeGuestStatus, writing under "ho"/<uid>/s. raidInvitePressed uses it to
     * write status 1.
     */
    public void changeHostStatus(int newStatus, final PGNetworkHandler handler) {

        String userId = myUserId();

        DatabaseReference statusRef = ref.child("ho").child(userId).child("s");
        statusRef.setValue(newStatus).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {

                    Exception error = task.getException();

                    if (handler != null) {
                        handler.finished(error, false);
                    }

                } else {


                    if (handler != null) {
                        handler.finished(null, true);
                    }
                }
            }
        });


    }


    /**
     * Builds the host's weather picker. It has eight rows mapped to indexes 0 to 7 and a cancel
     * row. The row matching lobby.weatherIndex gets a grey background, and any row tap goes to
     * updateWeatherIndex, which writes the value and dismisses the dialog.
     */
    void changeWeatherPressed() {

        int containerWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30f));

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout dialogRoot = (LinearLayout) inflater.inflate(R.layout.weather_modal, null);

        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        // Without a lobby the index stays -1, which matches no row, so nothing is highlighted.
        int weatherIndex = -1;
        if (lobby != null) {
            weatherIndex = lobby.weatherIndex;
        }


        int selectedColor = GFun.getColorC(R.color.md_grey_200, this);

        LinearLayout buttonLayout = (LinearLayout) dialogRoot.findViewById(R.id.not_selected);
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 is the "not selected" row. setupBattleSimViews and setupCatchCPSection
                // treat 0 as no weather.
                updateWeatherIndex(0);
            }
        });
        if (weatherIndex == 0) {
            buttonLayout.setBackgroundColor(selectedColor);
        }


        buttonLayout = (LinearLayout) dialogRoot.findViewById(R.id.sunny);
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateWeatherIndex(1);
            }
        });
        if (weatherIndex == 1) {
            buttonLayout.setBackgroundColor(selectedColor);
        }

        buttonLayout = (LinearLayout) dialogRoot.findViewById(R.id.rainy);
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateWeatherIndex(2);
            }
        });
        if (weatherIndex == 2) {
            buttonLayout.setBackgroundColor(selectedColor);
        }

        buttonLayout = (LinearLayout) dialogRoot.findViewById(R.id.partly_cloudy);
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateWeatherIndex(3);
            }
        });
        if (weatherIndex == 3) {
            buttonLayout.setBackgroundColor(selectedColor);
        }

        buttonLayout = (LinearLayout) dialogRoot.findViewById(R.id.cloudy);
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateWeatherIndex(4);
            }
        });
        if (weatherIndex == 4) {
            buttonLayout.setBackgroundColor(selectedColor);
        }


        buttonLayout = (LinearLayout) dialogRoot.findViewById(R.id.windy);
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateWeatherIndex(5);
            }
        });
        if (weatherIndex == 5) {
            buttonLayout.setBackgroundColor(selectedColor);
        }



        buttonLayout = (LinearLayout) dialogRoot.findViewById(R.id.snow);
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateWeatherIndex(6);
            }
        });
        if (weatherIndex == 6) {
            buttonLayout.setBackgroundColor(selectedColor);
        }




        buttonLayout = (LinearLayout) dialogRoot.findViewById(R.id.fog);
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateWeatherIndex(7);
            }
        });
        if (weatherIndex == 7) {
            buttonLayout.setBackgroundColor(selectedColor);
        }


        buttonLayout = (LinearLayout) dialogRoot.findViewById(R.id.cancel);
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // activeBaseDialog comes from BaseActivity. This dialog is stored there at the end
                // of the method so that the row handlers can dismiss it.
                if (activeBaseDialog != null) {
                    activeBaseDialog.dismiss();
                    activeBaseDialog = null;
                }
            }
        });

        dialog.setContentView(dialogRoot);

        // The width is the screen width minus 30 dp, and the attributes are applied after show(),
        // the same order the other modals in this class use.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = containerWidth;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();

        dialog.getWindow().setAttributes(layoutParams);

        activeBaseDialog = dialog;

    }

    /**
     * Makes sure this guest's stored status reaches 2. It cancels pending retries, writes 2 if the
     * lobby still shows a lower status, retries every second on failure, and records userStatus 2
     * on success.
     */
    void checkMyReadyStatus() {

        // Any valid string in this remote config value turns off the whole ready check.
        if (GFun.isValidString(FirebaseRemoteConfig.getInstance().getString("disable_lobby_ready_check"))) {
            return;
        }

        if (readyCheckHandler != null) {
            readyCheckHandler.removeCallbacksAndMessages(null);
        } else {
            readyCheckHandler = new Handler(Looper.getMainLooper());
        }

        if (lobby == null) {
            return;
        }

        LobbyUser lobbyUser = lobby.findLobbyUser(myUserId());
        if (lobbyUser == null) {
            return;

        }

        // A status of 2 or higher means the write has already landed, so the retry chain stops
        // here.
        if (lobbyUser.status >= 2) {
            return;
        }


        changeGuestStatus(2, new PGNetworkHandler() {
            @Override
            public void finished(Exception exception, boolean success) {
                if (!success) {
                    // Each retry reads the lobby again, so the chain ends as soon as a snapshot
                    // shows status 2.
                    readyCheckHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkMyReadyStatus();
                        }
                    }, 1000);
                } else {
                    // onCancelled uses the stored userStatus to tell a join timeout (0) from a
                    // ready timeout (1).
                    savedLobbyContext.userStatus = 2;
                    saveLobbyContext();

                }
            }
        });
    }


    /**
     * Cancels any pending check and runs checkMyReadyStatus after the given delay.
     * sendFriendInvite uses 2000 ms to confirm the status once the write has settled.
     */
    void checkMyReadyStatusAfterDelay (int delay) {
        if (GFun.isValidString(FirebaseRemoteConfig.getInstance().getString("disable_lobby_ready_check"))) {
            return;
        }

        if (readyCheckHandler != null) {
            readyCheckHandler.removeCallbacksAndMessages(null);
        } else {
            readyCheckHandler = new Handler(Looper.getMainLooper());
        }


        readyCheckHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkMyReadyStatus();
            }
        }, delay);

    }


    /**
     * Returns true when the position label should go. That is every time for guests, and for hosts
     * once the status is above 0 or placedTime is set. Hiding also drops the label and its
     * handler, so polling ends for good.
     */
    boolean checkPlacementLabel() {

        boolean hide = true;
        if (isHost) {
            // Example: a host with status 0 and no placedTime keeps the label; status 1, or any
            // placedTime, hides it.
            if (lobby == null || (lobby.status <=0 && lobby.placedTime == null)) {
                hide = false;
            }
        }
        if (hide) {
            if (lobbyPlacementLabel != null) {
                lobbyPlacementLabel.setVisibility(View.GONE);
                lobbyPlacementLabel = null;
            }

            if (lobbyPlacementHandler != null) {
                lobbyPlacementHandler.removeCallbacksAndMessages(null);
                lobbyPlacementHandler = null;
            }
        }
        return hide;
    }





    /**
     * Only hosts can time out here. When they do, the timeout alert goes through the callback, and
     * the returned true tells the callers to skip their own "no longer exists" alert.
     */
    boolean checkTimeout() {

        if (isHost) {

            boolean timedOut = hostHasTimedOut();
            if (timedOut) {
                showTimeoutAlert(false);
            }
            return timedOut;
        }
        return false;
    }


    void closeButtonPressed()  {

        // A guest in the requeue state gets the retry modal instead of the leave dialog.
        if (lobby != null  && !isHost && lobby.requeueStatus > 0) {
            // The retry modal replaces the leave dialog, so a guest cannot leave normally from
            // this state.
            showRetryQueueModal(false);
            return;
        }


        // Status 3 and above means the invite has been sent. If the finish button is visible, the
        // feedback modal opens at once; otherwise a dialog offers to open it.
        if (lobby != null && lobby.status >= 3) {


            // The value is true when the finish button is not visible. That is the case that needs
            // the confirming dialog.
            boolean showLeaveButton = !(finishButton.getVisibility() == View.VISIBLE);
            if (!showLeaveButton) {
                finishPressed();
            } else {
                String title = getString(R.string.leave_penalty_title);
                String message = getString(R.string.finish_raid_feedback);
                GFun.getAlertDialogWithTitle(title, message, RaidLobbyActivity.this)
                        .setPositiveButton(
                                R.string.raid_finished,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishPressed();
                                    }
                                }).setNeutralButton(R.string.Cancel, null)
                        .show();
            }
            return;
        }




        boolean hostHung = false;

        // No guests, or status 0 after noPenalty was set, gives the plain close or leave wording.
        // Otherwise the penalty title and message are shown.
        boolean noGuests  = (lobby != null && (lobby.guests == null || lobby.guests.size() == 0));
        if (!noGuests) {
            noGuests = (lobby != null && lobby.status == 0 && noPenalty);
        }
        // A guest whose host has timed out is treated like the no-guest case and also marked
        // hostHung, which changes what the button does.
        if (!noGuests && !isHost && hostHasTimedOut()) {
            noGuests = true;
            hostHung = true;
        }

        String titleStr;
        String messageStr;
        String buttonStr;

        if (noGuests) {
            titleStr = "";
            messageStr = getString(isHost ? R.string.close_lobby_confirm : R.string.leave_lobby_confirm);
            buttonStr = getString(isHost ? R.string.Close : R.string.Leave);
        } else {
            titleStr = getString(R.string.leave_penalty_title);
            messageStr = getString(R.string.leave_penalty_message);
            buttonStr = getString(R.string.Leave);
        }

        AlertDialog.Builder alert = GFun.getAlertDialogWithTitle(titleStr, messageStr, this);

        // In both the no-guest and the penalty case the button calls leaveRaid. Only the button
        // slot differs: positive for no guests, negative for the penalty case.
        if (!hostHung) {
            if (noGuests) {
                alert = alert.setPositiveButton(buttonStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        leaveRaid();
                    }
                });

            } else {
                alert = alert.setNegativeButton(buttonStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        leaveRaid();
                    }
                });
            }
        } else {

            // For a timed-out host, the guest only closes the screen locally and logs an event; no
            // leave request is sent.
            alert = alert.setPositiveButton(buttonStr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(RaidLobbyActivity.this);
                    mFirebaseAnalytics.logEvent("raid_lobby_leave_host_hang", null);
                    dismissView();

                }
            });
        }



        alert.setNeutralButton(R.string.Cancel, null)
                .show();
    }



    /**
     * Copies the guest-name list again and shows the copied text in an alert.
     */
    void copyAgainPressed() {
        String inviteText = copyInviteToClipboard();
        String messageStr = String.format(getString(R.string.copied_to_clipboard), inviteText);
        GFun.displayAlertDialog(messageStr,this);
    }

    /**
     * Puts the host's trainer code on the clipboard and returns it. It returns an empty string
     * when there is no host or the code is null. A clipboard exception is caught, and the code is
     * still returned.
     */
    String copyFriendInviteToClipboard() {
        String trainerName = "";
        if (lobby.host == null) {
            return trainerName;
        }
        trainerName = lobby.host.trainerCodeString();
        if (trainerName == null) {
            trainerName = "";
        }
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Trainer Code", trainerName);
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {}

        return trainerName;
    }

    /**
     * Does nothing, not even a toast, until a simulation or a resume has set generalPasteString.
     */
    void copyGeneralSearchToClipboard() {

        if (generalPasteString != null) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("lobby_general_copy", null);

            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(this.getString(R.string.copy_general_counters_search_string), generalPasteString);
            clipboard.setPrimaryClip(clip);
        Toast.makeText(this, getString(R.string.general_counters_search_string_copied), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Copies the comma-joined guest trainer names. If generateInviteString returns null, an empty
     * string is copied instead.
     */
    String copyInviteToClipboard() {

        String inviteStr = generateInviteString();
        if (inviteStr == null) {
            inviteStr = "";
        }

        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Trainer Names", inviteStr);
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {}

        return inviteStr;
    }

    /**
     * Copies the search string for the team page on screen. If that slice is null, nothing is
     * copied or logged.
     */
    void copyToClipboardPressed() {

        ArrayList<BattlePokemonObject> party;
        if (currentTeamNum == 0) {
            party = firstTeam;
        } else if (currentTeamNum == 1) {
            party = secondTeam;
        } else if (currentTeamNum == 2) {
            party = thirdTeam;
        } else {
            party = null;
        }

        if (party != null) {

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("lobby_team_copy", null);

            String searchString = DATA_M.getM().generateRaidTeamSearchStringScan(party, true);
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("team search string", searchString);
            clipboard.setPrimaryClip(clip);

            Toast.makeText(this, getString(R.string.team_copy_text), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Set in showFinishModal. The Q1 listener compares the checked button to these by identity to
     * tell No from Yes.
     */
    RadioButton q1No;
    RadioButton q1Yes;

    /**
     * The Q6 answer is sent only while this segment is visible.
     */
    SegmentedGroup question6Switch;
    RadioButton q6No;
    RadioButton q6Yes;

    Spinner feedbackLeaveSpinner;

    /**
     * Only created for guests. finishFeedbackPressed sends the tip only when both are set.
     */
    TipAdapter tipAdapter;
    Spinner tipSpinner;

    /**
     * Page 0 holds the main questions, page 1 the name-mismatch list and page 3 the
     * non-participation list. Pages 1 and 3 are built on first use.
     */
    View feedbackPage0;
    View feedbackPage1;
    View feedbackPage2;
    View feedbackPage3;

    /**
     * Ordered list of the pages that apply right now. updateFeedbackButtonText rebuilds it each
     * time.
     */
    ArrayList<View> feedbackPages;

    /**
     * Row views whose tag is the guest userId. finishFeedbackPressed reads their check or spinner
     * state.
     */
    ArrayList<View> feedbackNameMismatchArray;
    ArrayList<View> feedbackLeaveConditionArray;
    ArrayList<View> feedbackNonPartArray;

    /**
     * Index into feedbackPages, not a fixed page number. Page 3 can sit at index 1 when page 1 is
     * not included.
     */
    int fbCurPage;
    /**
     * Set by updateFeedbackButtonText, and only for hosts: name mismatch when Q5 is No,
     * non-participation when Q1 is Yes.
     */
    boolean fbHasNameMismatch;
    boolean fbNonParticipation;

    ArrayList<String> feedbackLeaveUserIdArray;

    /**
     * User ids with a removePlayer call in flight. userInfoTapped hides the remove option for them
     * until the call completes.
     */
    HashSet<String> removeUserRequest;


    /**
     * Builds one selectable row per guest. The check image's visibility is the selection state
     * that finishFeedbackPressed reads into "gnm". Because the page is built only once, guests who
     * join later do not appear.
     */
    View createFeedbackPage1() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        ScrollView feedbackView = (ScrollView) inflater.inflate(R.layout.raid_feedback_modal_2, null);
        LinearLayout contentLayout = (LinearLayout) feedbackView.findViewById(R.id.content_view);

        int index = 0;

        for (LobbyUser user : lobby.guests) {


            View selectView = (View) inflater.inflate(R.layout.raid_feedback_select_view, null);
            TextView titleText = (TextView) selectView.findViewById(R.id.title_text);
            ImageView checkImage = (ImageView) selectView.findViewById(R.id.check_image);




            selectView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Visibility is the stored state here; no separate flag exists.
                    if (checkImage.getVisibility() == View.VISIBLE) {


                        checkImage.setVisibility(View.INVISIBLE);
                    } else {

                        checkImage.setVisibility(View.VISIBLE);
                    }
                }
            });

            titleText.setText(user.trainerName);
            selectView.setTag(user.userId);

            contentLayout.addView(selectView);

            feedbackNameMismatchArray.add(selectView);


            // Hides the divider under the last row. With 3 guests, that is the row at index 2.
            if (index == lobby.guests.size()-1) {
                View dividerView = selectView.findViewById(R.id.divider_view);
                dividerView.setVisibility(View.GONE);
            }


            index += 1;
        }



        return feedbackView;

    }

    /**
     * Builds one row per guest with a reason spinner. finishFeedbackPressed turns the selections
     * into "np".
     */
    View createFeedbackPage3() {


        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        ScrollView feedbackView = (ScrollView) inflater.inflate(R.layout.raid_feedback_modal_4, null);
        LinearLayout contentLayout = (LinearLayout) feedbackView.findViewById(R.id.content_view);

        int index = 0;

        for (LobbyUser user : lobby.guests) {


            View selectView = (View) inflater.inflate(R.layout.raid_feedback_select_view_2, null);
            selectView.setTag(user.userId);

            TextView titleText = (TextView) selectView.findViewById(R.id.title_text);
            Spinner reportSpinner = (Spinner) selectView.findViewById(R.id.report_spinner);


            ArrayList<String> items = new ArrayList<>();

            // Each row gets its own adapter instance, so the selections stay independent.
            SpinnerBoldTextAdapter spinnerTextAdapter = createReportUserSpinnerAdapter();
            reportSpinner.setAdapter(spinnerTextAdapter);


            titleText.setText(user.trainerName);
            selectView.setTag(user.userId);

            contentLayout.addView(selectView);


            if (index == lobby.guests.size()-1) {
                View dividerView = selectView.findViewById(R.id.divider_view);
                dividerView.setVisibility(View.GONE);
            }


            feedbackNonPartArray.add(selectView);

            index += 1;
        }



        return feedbackView;
    }


    /**
     * Lists four reasons with a transparent background. Position 0 is not sent, positions 1 and 2
     * are sent as they are, and position 3 is sent as code 4.
     */
    SpinnerBoldTextAdapter createReportUserSpinnerAdapter() {

        ArrayList<String> rlist = new ArrayList<>();
        rlist.add(getString(R.string.non_participation_reason_0));
        rlist.add(getString(R.string.non_participation_reason_1));
        rlist.add(getString(R.string.non_participation_reason_2));
        rlist.add(getString(R.string.non_participation_reason_4));

        SpinnerBoldTextAdapter adapter = new SpinnerBoldTextAdapter(this, rlist, Color.argb(0, 255, 255, 255));
        adapter.boldAll = true;

        return adapter;
    }

    void finishPressed() {
        showFinishModal();
    }

    /**
     * Stops the requeue countdown, deletes the stored lobby context that resuming reads, and
     * finishes. The timer and status loops are stopped in onDestroy.
     */
    void dismissView(){
        if (requeueTimerHandler != null) {
            requeueTimerHandler.removeCallbacksAndMessages(null);
        }

        DATA_M.getM().deleteLobbyContext();
        finish();
    }

    /**
     * Returns [status text, countdown text] for status 0 or 1, and null for any other status. It
     * also sets the lock button visibility and noPenalty, and fixes the scroll padding when the
     * button's visibility changes.
     */
    ArrayList<String> getStatus0String(){
        String statusString = "";
        String countDownString = "";
        String timeOutString = null;
        if (lobby.status != 0 && lobby.status != 1) {
            return null;
        }
        {
            // room state
            if (lobby.created != null){
                // Seconds since creation, minus bonus time. Example: with a timeout of T, an
                // elapsed time of T - 120 shows 120 seconds left, and anything past T shows 0.
                long seconds = ((new java.util.Date()).getTime())/1000;
                seconds -= lobby.created.getTime()/1000;

                // remove bonus time
                seconds -= lobby.bonusTime/1000;

                int timeoutInSec = GFun.LOBBY_TIME_OUT;
                // The timeout line only appears in the last 300 seconds.
                if (seconds > timeoutInSec - 300) {
                    timeOutString = String.format(getString(R.string.lobby_time_out), Math.max(timeoutInSec - (int)seconds, 0));
                }
            }

            if (lobby.status == 0 || lobby.status == 1) {
                int oldVisibility = lockButton.getVisibility();

                // Status 1 adds the ready text. Hosts also get the do-not-start warning, which
                // updateStatusText makes bold.
                if (lobby.status == 1) {
                    statusString = getString(R.string.raid_status_ready);
                    if (isHost) {
                        statusString += "\n\n";
                        statusString += getString(R.string.host_do_not_start_raid);
                    }
                }else{
                    statusString = getString(R.string.raid_status_joining);
                }

                // check lock state
                if (lobby.placedTime != null && lobby.guests.size() > 0){
                    // Lock timing starts at placedTime and needs at least one guest.
                    long seconds = ((new java.util.Date()).getTime())/1000;
                    seconds -= lobby.placedTime.getTime()/1000;

                    // Tier 3 and below uses the shorter no-participation constants. Tier 5 and
                    // above never gets the lock countdown.
                    int timeOut = GFun.RAID_NOP_TIME;
                    if (tier <= 3) {
                        timeOut = GFun.RAID_NOP_TIME_T3;
                    }

                    if ((int) seconds > timeOut) {
                        if (tier < 5) {

                            int lockCountDown = (tier <= 3) ? GFun.RAID_LOCK_TIME_T3 : GFun.RAID_LOCK_TIME;
                            // Example: with lock time L and s seconds since placement, the
                            // countdown is L - s. At 0 or below the text says the host can lock
                            // now.
                            lockCountDown = lockCountDown - (int) seconds;
                            countDownString = String.format("%d", lockCountDown);

                            String lockString = (lockCountDown > 0) ?
                                    String.format(getString(R.string.host_can_lock_room_in), lockCountDown) :
                                    getString(R.string.host_can_lock_room);


                            if (lobby.lobbyLocked) {
                                statusString += "\n\n";
                                statusString += getString(R.string.lobby_is_locked);
                            } else if (lobby.status == 0) {
                                statusString += "\n\n";
                                statusString += getString(R.string.room_not_full_message);

                                statusString += "\n\n";
                                statusString += lockString;

                                statusString += "\n\n";
                                statusString += getString(R.string.lock_room_des);
                            } else {
                                statusString += "\n\n";
                                statusString += lockString;
                                statusString += "\n\n";
                                statusString += getString(R.string.lock_room_des);
                            }

                            // The lock button only shows for a host, once the countdown has
                            // reached 0, while the lobby has guests and is not locked yet.
                            if (isHost && lockCountDown <= 0 && lobby.guests.size()>0 && !lobby.lobbyLocked){
                                lockButton.setVisibility(View.VISIBLE);

                            } else{
                                lockButton.setVisibility(View.GONE);
                            }

                        } else if (lobby.status == 0) {
                            statusString += "\n\n";
                            statusString += getString(R.string.room_not_full_message);
                        }
                        // Set for every tier once the no-participation time has passed.
                        noPenalty = true;
                    }
                }else{
                    lockButton.setVisibility(View.GONE);
                }

                // The scroll padding depends on whether a bottom button is visible, so it is
                // recomputed only when that changes.
                if (oldVisibility != lockButton.getVisibility()){
                    // layout changes when the lock button shows or hides
                    updateScrollViewBottom();
                }
            }
        }

        if (timeOutString != null){
            statusString = String.format("%s\n\n%s", timeOutString, statusString);
        }

        ArrayList<String> ret = new ArrayList<>();
        ret.add(statusString);
        // Index 1 becomes the highlighted substring in updateStatusText, so the countdown digits
        // show bold.
        ret.add(countDownString);
        return ret;
    }

    /**
     * Schedules the next poll before making the call, so polling continues even when a request
     * fails. The result only reaches the label when the filter below accepts it.
     */
    void fetchCurrentPlacement(){
        if (checkPlacementLabel())
            return;
        scheduleFetchPlacement();

        Map<String, Object> map = new HashMap<>();
        map.put("pokeId", raidId);
        map.put("lobbyId", lobbyId);
        if (express > 0) {
            map.put("express", 1);
        }

        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();

        mFunctions.getHttpsCallable("getLobbyPosition")
                .call(map)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(Task<HttpsCallableResult> task) {
                        if (!task.isSuccessful()) {
                            Exception e = task.getException();
                            // A failure is only logged; the poll already scheduled tries again.
                            Log.v("pgTest", String.format("request failed %s", e.getMessage()));
                        }
                        else {
                            Object obj = task.getResult().getData();
                            Map<String, Object> map = (Map<String, Object>)obj;
                            int pos = ServerHelper.processInt(map.get("pos"));
                            boolean hasMore = ServerHelper.processBoolean(map.get("more"));

                            // A result is accepted when it is the first one, when the position has
                            // not gone up, or when it has jumped by more than 20. Example: after
                            // 10, a result of 12 is ignored, while 8 or 35 is shown. Negative
                            // positions are dropped.
                            if (pos >= 0 && (pos <= lastLobbyPosition || lastLobbyPosition < 0 ||
                                    pos - lastLobbyPosition > 20)) {
                                String posStr = GFun.formatNumber(pos);
                                // When the server says there are more, "> " is put in front of the
                                // number.
                                if (hasMore)
                                    posStr = String.format("> %s", posStr);
                                String displayString = String.format("%s: %s",
                                        (express > 0)
                                        ? getString(R.string.lobby_position_express)
                                        : getString(R.string.lobby_position),
                                        posStr);
                                Spannable spannable = new SpannableString(
                                        displayString);
                                if (!GFun.isEmptyString(posStr)) {
                                    int startIndex = displayString.indexOf(posStr);
                                    int endIndex = startIndex + posStr.length();
                                    if (startIndex >= 0) {
                                        spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, RaidLobbyActivity.this)),
                                                startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        spannable.setSpan(new StyleSpan(Typeface.BOLD),
                                                startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                }
                                // lastLobbyPosition only moves while the label still exists, so
                                // the filter compares against what was actually shown.
                                if (lobbyPlacementLabel != null) {
                                    lobbyPlacementLabel.setText(spannable, TextView.BufferType.SPANNABLE);
                                    lobbyPlacementLabel.setVisibility(View.VISIBLE);
                                    lastLobbyPosition = pos;
                                }
                            }
                        }
                    }
                });

    }

    /**
     * The multi-window check needs API 24. Older devices report false.
     */
    boolean isMultiWindow(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return isInMultiWindowMode();
        }else{
            return false;
        }
    }

    /**
     * Uses the host's last action time and status, taken from savedLobbyContext when resuming and
     * from the live lobby otherwise. Only status 0 with a known time can time out. Example: with a
     * timeout of 300 s and a last action 301 s ago, the remaining time is -1, so the host has
     * timed out.
     */
    boolean hostHasTimedOut(){
        long timeoutSeconds = GFun.HOST_INVITE_TIME_OUT;

        long seconds = (new Date()).getTime()/1000;
        long lastActionTime = 0;
        int status = 0;
        if (lobby != null) {
            LobbyUser host = lobby.host;
            if (resuming) {
                if (savedLobbyContext != null) {
                    lastActionTime = savedLobbyContext.hostLastActionTime;
                    status = savedLobbyContext.hostStatus;
                }
            } else {
                if (host != null && host.lastActionTime != null) {
                    lastActionTime = host.lastActionTime.getTime();
                    status = host.status;
                }
            }
            if (status == 0 && lastActionTime > 0) {
                // Clamping at 0 keeps a future timestamp from adding time.
                int timeDiff = (int) Math.max(seconds - lastActionTime/1000, 0);
                timeoutSeconds -= timeDiff;
                return (timeoutSeconds < 0);
            }
        }
        return false;
    }

    /**
     * Records a guest's failure reason and moves the check mark. Reason 0 turns off Q3 and Q2,
     * reason 2 turns off only Q3, and reasons 4 and 20 turn both on. Turning a question off resets
     * it to its default.
     */
    public void failedReasonPressed(int index){
        raidFailedSelectedIndex = index;
        updateFeedbackButtonAlpha();
        if (finishLayout == null)
            return;
        View reaon_1_check = finishLayout.findViewById(R.id.reaon_1_check);
        View reaon_3_check = finishLayout.findViewById(R.id.reaon_3_check);
        View reaon_5_check = finishLayout.findViewById(R.id.reaon_5_check);
        View reaon_o_check = finishLayout.findViewById(R.id.reaon_o_check);

        reaon_1_check.setVisibility(View.INVISIBLE);
        reaon_3_check.setVisibility(View.INVISIBLE);
        reaon_5_check.setVisibility(View.INVISIBLE);
        reaon_o_check.setVisibility(View.INVISIBLE);

        if (index == 0) {
            reaon_1_check.setVisibility(View.VISIBLE);
            setQ3SwitchEnabled(false);
            setQ2SwitchEnabled(false);
        }
        else if (index == 2) {
            reaon_3_check.setVisibility(View.VISIBLE);
            setQ3SwitchEnabled(false);
            setQ2SwitchEnabled(true);
        }
        else if (index == 4) {
            reaon_5_check.setVisibility(View.VISIBLE);
            setQ3SwitchEnabled(true);
            setQ2SwitchEnabled(true);
        }
        else if (index == 20) {
            reaon_o_check.setVisibility(View.VISIBLE);
            setQ3SwitchEnabled(true);
            setQ2SwitchEnabled(true);
        }
        updateFeedbackButtonText();
        updateFeedbackButtonAlpha();
    }

    /**
     * Returns the child index of the checked Q3 button, or 0 if none is checked. The Q3 listener
     * turns this index into a player count.
     */
    int getQ3Index() {
        SegmentedGroup segment = (SegmentedGroup)feedbackPage0.findViewById(R.id.q3_segment);
        View buttonView = segment.findViewById(segment.getCheckedRadioButtonId());
        if (buttonView != null) {
            return segment.indexOfChild(buttonView);
        }

        return 0;
    }

    /**
     * Moves on to the next applicable page while one remains. On the last page it collects the
     * answers, writes them under feedback/<raidId><lobbyId>/u/<uid> without waiting for the write,
     * and dismisses.
     */
    void finishFeedbackPressed(){
        if (finishLayout != null) {

            if (fbCurPage + 1 < feedbackPages.size()) {
                feedbackTransitionToPage(fbCurPage + 1, false);
                return;
            }

            addFullScreenLoaderView();


            // last page: collect answers and send feedback
            RadioButton q2_d = (RadioButton)feedbackPage0.findViewById(R.id.q2_d);
            RadioButton q4_d = (RadioButton)feedbackPage0.findViewById(R.id.q4_d);
            RadioButton q5_d = (RadioButton)feedbackPage0.findViewById(R.id.q5_d);
            RadioButton q6_d = (RadioButton)feedbackPage0.findViewById(R.id.q6_d);
            RadioButton q1_no = (RadioButton)feedbackPage0.findViewById(R.id.q1_no);
            RadioButton q2_no = (RadioButton)feedbackPage0.findViewById(R.id.q2_no);
            RadioButton q4_no = (RadioButton)feedbackPage0.findViewById(R.id.q4_no);
            RadioButton q5_no = (RadioButton)feedbackPage0.findViewById(R.id.q5_no);
            RadioButton q6_no = (RadioButton)feedbackPage0.findViewById(R.id.q6_no);
            RadioButton q1_yes = (RadioButton)feedbackPage0.findViewById(R.id.q1_yes);
            RadioButton q2_yes = (RadioButton)feedbackPage0.findViewById(R.id.q2_yes);
            RadioButton q4_yes = (RadioButton)feedbackPage0.findViewById(R.id.q4_yes);
            RadioButton q5_yes = (RadioButton)feedbackPage0.findViewById(R.id.q5_yes);
            RadioButton q6_yes = (RadioButton)feedbackPage0.findViewById(R.id.q6_yes);

            int q3a = getQ3Index();
            boolean hasQ6 = (question6Switch != null && question6Switch.getVisibility() == View.VISIBLE);

            // -1 means unanswered, 0 is No, 1 is Yes.
            int q1a = -1;
            if (q1_no.isChecked()) q1a = 0;
            if (q1_yes.isChecked()) q1a = 1;

            q2_d.isChecked();
            // Answer codes: 0 for the default button, 1 for No and 2 for Yes. The Yes check is
            // applied last.
            int q2a = q2_no.isChecked() ? 1 : 0;
            if (q2_yes.isChecked()) q2a = 2;

            q4_d.isChecked();
            int q4a = q4_no.isChecked() ? 1 : 0;
            if (q4_yes.isChecked()) q4a = 2;

            q5_d.isChecked();
            q5_no.isChecked();
            q5_yes.isChecked();

            int q6a = 0;
            if (hasQ6) {
                q6_d.isChecked();
                q6a = q6_no.isChecked() ? 1 : 0;
                if (q6_yes.isChecked()) q6a = 2;
            }

            Map<String, Object> map = new HashMap<>();

            map.put("q1", q1a);
            // Guests send q1r only with a No answer, and q4 is sent only with a Yes answer.
            if (q1a == 0) {
                if (!isHost) map.put("q1r", raidFailedSelectedIndex);
            } else if (q1a == 1) {
                map.put("q4", q4a);
            }
            map.put("q3", q3a);
            if (hasQ6) {
                map.put("q6", q6a);
            }
            if (!isHost) {
                map.put("q2", q2a);
            } else {
                // "gnm" is a comma-joined list of the checked guest ids, for example "a,b".
                if (fbHasNameMismatch) {
                    ArrayList<String> array = new ArrayList<>();
                    for (View arrayItem : feedbackNameMismatchArray) {
                        String id = (String)arrayItem.getTag();
                        if (id != null && id instanceof String) {
                            ImageView checkImage = (ImageView)arrayItem.findViewById(R.id.check_image);
                            if (checkImage.getVisibility() == View.VISIBLE) {
                                array.add(id);
                            }
                        }
                    }


                    if (array.size() > 0) {
                        map.put("gnm", TextUtils.join(",", array));
                    }
                }


                if (fbNonParticipation) {
                    ArrayList<String> array = new ArrayList<>();
                    for (View arrayItem : feedbackNonPartArray) {
                        String id = (String)arrayItem.getTag();
                        if (id != null && id instanceof String) {
                            Spinner spinner = (Spinner)arrayItem.findViewById(R.id.report_spinner);
                            int selected = spinner.getSelectedItemPosition();
                            // Maps spinner position 3 to code 4. Entries look like "uid:2" and are
                            // joined with ";". Rows left at 0 are skipped.
                            if (selected == 3) selected = 4;
                            if (selected > 0 && selected <= 4) {
                                array.add(String.format("%s:%s", id, String.valueOf(selected)));
                            }
                        }
                    }


                    if (array.size() > 0) {
                        map.put("np", TextUtils.join(";", array));
                    }
                }

            }


            // Trainer reports from userInfoTapped: 2 for Yes and 1 for No, in the form "uid:level"
            // joined with ";". Both roles send them.
            if (savedLobbyContext.reprtedUsers != null) {
                ArrayList<String> array = new ArrayList<>();
                if (savedLobbyContext.reprtedUsers.size()>0) {
                    for (String userId : savedLobbyContext.reprtedUsers.keySet()) {
                        array.add(String.format("%s:%s", userId, String.valueOf(savedLobbyContext.reprtedUsers.get(userId))));
                    }

                    map.put("r_lvl", TextUtils.join(";", array));
                }
            }

            if (!isHost && tipAdapter != null && tipSpinner != null) {
                // The spinner items are Integers from TipAdapter, so the cast gives the tip
                // amount.
                int tip = (Integer)tipSpinner.getSelectedItem();
                map.put("tip", tip);
            }


            map.put("r", 1);


            // raidId and lobbyId are joined with no separator to form one feedback key.
            String raidLobbyKey = String.format("%s%s", raidId, lobbyId);

            ServerHelper.getRaidDatabaseRef(dbNum)
                    .getReference("feedback")
                    .child(raidLobbyKey)
                    .child("u")
                    .child(myUserId())
                    .updateChildren(map);

            FirebaseAnalytics.getInstance(this).logEvent("feeback_sent", null);

            // A guest who reported a failed raid with a reason other than 3 or 4 (among the rows,
            // that is 0, 2 or 20) leaves through the trainer-name alert path.
            if (!isHost && q1a == 0 && raidFailedSelectedIndex != 4 && raidFailedSelectedIndex != 3) {
                if (callback != null) {
                    callback.dismissedWithTrainerNameAlert();
                }
            }
        }

        // Also reached when finishLayout is null, so the screen still closes.
        removeFullScreenLoaderView();


        if (isHost) {
            FirebaseAnalytics.getInstance(this).logEvent("raid_lobby_finish_feedback_host", null);
        } else {
            FirebaseAnalytics.getInstance(this).logEvent("raid_lobby_finish_feedback_guest", null);
        }

        dismissView();
    }

    /**
     * Swaps the visible page with a 200 ms fade, then refreshes the button text and state.
     * Spinners on the non-participation page are re-enabled each time it is shown.
     */
    void feedbackTransitionToPage(int newPage, boolean jump){
        View oldPageView = feedbackPages.get(fbCurPage);
        View page = feedbackPages.get(newPage);

        Fade fade = new Fade();
        fade.setDuration(200);
        TransitionManager.beginDelayedTransition(fbContentView, fade);


        fbContentView.removeAllViews();

        fbContentView.addView(page);

        fbCurPage = newPage;

        updateFeedbackButtonText2();
        updateFeedbackButtonAlpha();

        if (page == feedbackPage3) {
            for (View nameView : feedbackNonPartArray) {
                Spinner spinner = (Spinner)nameView.findViewById(R.id.report_spinner);
                spinner.setEnabled(true);
                spinner.setAlpha(1.0f);
            }
        }
    }

    /**
     * Copies the host's code again and shows it in an alert.
     */
    void friendCopyAgainPressed() {
        String friendCode = copyFriendInviteToClipboard();
        String message = String.format(getString(R.string.copied_to_clipboard), friendCode);
        GFun.displayAlertDialog(message, this);
    }

    /**
     * Once the activity has gone to the background, the status is sent at once. Before that, the
     * first tap outside multi-window only shows the instruction, and later taps ask for
     * confirmation first.
     */
    void friendInvitePressed() {
        if (wentToBackgroundGuest) {
            sendFriendInvite();
        } else {

            if (guestInviteSentCount < 1 && !isMultiWindow()) {
                GFun.displayAlertDialog(getString(R.string.sent_friend_invite_first), this);
            } else {
                AlertDialog.Builder alertDialog = GFun.getAlertDialog(getString(R.string.sent_friend_invite_first), this);
                alertDialog.setPositiveButton(R.string.friend_request_sent, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendFriendInvite();
                    }
                });

                alertDialog.setNeutralButton(R.string.Cancel, null);
                alertDialog.show();
            }

            // Counted only on the branch that has not gone to the background, so the second tap
            // gets the confirm button.
            guestInviteSentCount += 1;
        }
    }

    /**
     * Returns the host row for hosts, or the matching guest entry for guests. Returns null without
     * a lobby or a match.
     */
    LobbyUser getMyUserObj(){
        if (lobby != null) {
            if (isHost) {
                return lobby.host;
            } else {
                String myUserId = SignInManager.manager().getUserId();
                return lobby.findLobbyUser(myUserId);
            }
        } else {
            return null;
        }
    }

    /**
     * Joins the guest trainer names with commas. No guests gives "".
     */
    String generateInviteString() {
        ArrayList<String> names = new ArrayList<>();
        for (LobbyUser user : lobby.guests) {
            names.add(user.trainerName);
        }
        return TextUtils.join(",", names);
    }

    /**
     * An index outside the weather list gives "", and the simulation and catch CP lookups receive
     * that empty string.
     */
    String getWeatherString() {
        if (lobby.weatherIndex >= 0 && lobby.weatherIndex < DATA_M.getM().weatherArray.size()) {
            return DATA_M.getM().weatherArray.get(lobby.weatherIndex);
        } else {
            return "";
        }
    }

    /**
     * Lets BaseActivity show ads. updateScrollViewBottom reserves 50 dp for them unless DATA_M
     * disables ads.
     */
    @Override
    protected boolean hasAds() {
        return true;
    }

    /**
     * Asks removePlayer to remove a guest. The id stays in removeUserRequest until the call
     * completes, so the remove option stays hidden meanwhile. Each "invalid" code selects its own
     * message and analytics event.
     */
    void kickUser(LobbyUser user) {
        Map<String, Object> input = new HashMap<>();
        input.put("pokeId", raidId);
        input.put("lobbyId", lobbyId);
        input.put("dbNum", dbNum);
        input.put("remove_uid", user.userId);


        removeUserRequest.add(user.userId);

        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        mFunctions.getHttpsCallable("removePlayer")
                .call(input)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        removeUserRequest.remove(user.userId);

                        if (!task.isSuccessful()) {
                            Exception e = task.getException();
                            String message = e.getMessage();
                            Log.v("pgTest", String.format("request failed %s", message));
                            if (message != null) {
                                // Only an exact "Rate Limit" message gets the rate-limit text.
                                if (message.equals("Rate Limit")) {
                                    GFun.displayAlertDialogWithTitle(
                                            getString(R.string.request_failed), getString(R.string.rate_limit_message), RaidLobbyActivity.this);
                                } else {
                                    GFun.displayAlertDialogWithTitle(
                                            getString(R.string.request_failed), getString(R.string.something_went_wrong), RaidLobbyActivity.this);
                                }
                            } else {
                                GFun.displayAlertDialogWithTitle(
                                        getString(R.string.request_failed), getString(R.string.something_went_wrong), RaidLobbyActivity.this);
                            }
                        } else {
                            Map<String, Object> o = (Map<String, Object>) task.getResult().getData();
                            int invalid = ServerHelper.processInt(o.get("invalid"));
                            // Success means the "success" key is present, whatever its value.
                            boolean success = o.get("success") != null;

                            if (success) {
                                String alertMessage = String.format(getString(R.string.removed_from_lobby), user.trainerName);
                                GFun.displayAlertDialog(alertMessage, RaidLobbyActivity.this);
                                hostCopiedToClipboard = false;
                                FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent("remove_user_success", null);
                            }
                            else if (invalid == 11) {
                                GFun.displayAlertDialogWithTitle(getString(R.string.unable_to_remove), getString(R.string.unable_to_remove_time), RaidLobbyActivity.this);
                                FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent("remove_user_fail_time", null);
                            } else if (invalid == 16) {
                                GFun.displayAlertDialogWithTitle(getString(R.string.unable_to_remove), getString(R.string.remove_lvl_require), RaidLobbyActivity.this);
                                FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent("remove_user_fail_lvl", null);
                            } else if (invalid == 12) {
                                GFun.displayAlertDialogWithTitle(getString(R.string.unable_to_remove), getString(R.string.unable_to_remove_max), RaidLobbyActivity.this);
                                FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent("remove_user_fail_max", null);
                            } else if (invalid == 14) {
                                GFun.displayAlertDialogWithTitle(getString(R.string.unable_to_remove), getString(R.string.unable_to_remove_ban), RaidLobbyActivity.this);
                                FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent("remove_user_fail_ban", null);
                            } else {
                                // Codes without their own message show the number and log
                                // "remove_user_fail_<code>".
                                GFun.displayAlertDialogWithTitle(getString(R.string.request_failed),
                                        String.format("%s (%d)",getString(R.string.something_went_wrong),invalid), RaidLobbyActivity.this);
                                FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent(String.format("remove_user_fail_%d", invalid), null);
                            }
                        }
                    }
                });
    }

    /**
     * Blocks removal when the signed-in user's host level is below 5; with no signed-in user this
     * check is skipped. The confirm button removes the guest. "Other" refuses and stores the user
     * in disableRemoveUser, which hides the option for that user in this lobby.
     */
    void kickUserPressed(LobbyUser user) {
        PokeGenieUser pokeGenieUser = SignInManager.manager().signedInUser;
        if (pokeGenieUser!= null) {
            if (pokeGenieUser.hostLevel < 5) {
                GFun.displayAlertDialogWithTitle(getString(R.string.unable_to_remove),
                        getString(R.string.remove_lvl_require), this);
                return;
            }
        }

        AlertDialog.Builder builder;
        // The themed builder is only used on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.poke_genie_dialog_theme_3);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setMessage(getString(R.string.remove_user_confirm_message));
        builder.setTitle(getString(R.string.remove_user));

        builder.setPositiveButton(R.string.rh_fail_np_description_1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent("remove_user", null);
                kickUser(user);
                if (activeBaseDialog != null) {
                    activeBaseDialog.dismiss();
                    activeBaseDialog = null;
                }
            }
        }).setNegativeButton(R.string.Other, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                GFun.displayAlertDialogWithTitle(getString(R.string.unable_to_remove),  getString(R.string.invalid_reason), RaidLobbyActivity.this);
                FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent("remove_user_other", null);
                savedLobbyContext.disableRemoveUser.put(user.userId, 1);
                saveLobbyContext();

                if (activeBaseDialog != null) {
                    activeBaseDialog.dismiss();
                    activeBaseDialog = null;
                }
            }
        });

        builder.setNeutralButton(R.string.Cancel,null);

        // Create and show the AlertDialog
        builder.show();
    }

    /**
     * Hosts call leaveLobby and guests call leaveRaid, both under a full-screen loader with
     * closingView set. On failure closingView is cleared so snapshots are handled again. On
     * success the screen is dismissed.
     */
    void leaveRaid() {
        if (isHost) {
            addFullScreenLoaderView();
            closingView = true;

            Map<String, Object> input = new HashMap<>();
            input.put("pokeId", raidId);
            input.put("lobbyId", lobbyId);
            input.put("dbNum", dbNum);

            FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
            mFunctions.getHttpsCallable("leaveLobby")
                    .call(input)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            removeFullScreenLoaderView();
                            if (!task.isSuccessful()) {
                                GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), getString(R.string.something_went_wrong), RaidLobbyActivity.this);
                                closingView = false;
                            } else {
                                FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent("raid_lobby_leave_host", null);
                                dismissView();
                            }
                        }
                    });
        } else {
            addFullScreenLoaderView();
            closingView = true;

            Map<String, Object> input = new HashMap<>();
            input.put("pokeId", raidId);
            input.put("lobbyId", lobbyId);
            input.put("dbNum", dbNum);

            FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
            mFunctions.getHttpsCallable("leaveRaid")
                    .call(input)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            removeFullScreenLoaderView();
                            if (!task.isSuccessful()) {
                                GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), getString(R.string.something_went_wrong), RaidLobbyActivity.this);
                                closingView = false;
                            } else {
                                leftRaid();
                                FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent("raid_lobby_leave_guest", null);
                                dismissView();
                            }
                        }
                    });
        }
    }

    void leftRaid() {
    }

    /**
     * Stops at team 0.
     */
    public void leftPressed() {
        if (currentTeamNum > 0) {
            currentTeamNum--;
            updateTeamText();
            updateTeamData();
        }
    }

    /**
     * Disables the button while lockLobby runs. A result with no "failed" value, or with failed
     * equal to 1, counts as success and hides the button. Any other failed value shows an error. A
     * result that is not a map shows nothing and leaves the button visible.
     */
    void lockRoomPressed() {
        lockButton.setEnabled(false);

        Map<String, Object> input = new HashMap<>();
        input.put("pokeId", raidId);
        input.put("lobbyId", lobbyId);
        input.put("dbNum", dbNum);

        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        mFunctions.getHttpsCallable("lockLobby")
                .call(input)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        lockButton.setEnabled(true);
                        boolean failed = true;
                        if (!task.isSuccessful()) {
                            Exception e = task.getException();
                            String message = e.getMessage();
                            Log.v("pgTest", String.format("request failed %s", message));
                            if (message != null) {
                                GFun.displayAlertDialogWithTitle(
                                        getString(R.string.request_failed), message, RaidLobbyActivity.this);
                            } else {
                                GFun.displayAlertDialogWithTitle(
                                        getString(R.string.request_failed), getString(R.string.something_went_wrong), RaidLobbyActivity.this);
                            }
                        } else {
                            Object o = task.getResult().getData();
                            if (o!=null && (o instanceof Map)) {
                                Object o2 = ((Map)o).get("failed");
                                if (o2!=null && ServerHelper.processInt(o2) != 1) {
                                    GFun.displayAlertDialogWithTitle(
                                            getString(R.string.request_failed), getString(R.string.something_went_wrong), RaidLobbyActivity.this);
                                } else {
                                    failed = false;
                                }
                            }
                            if (!failed) {
                                lockButton.setVisibility(View.GONE);
                                lockButton.setAlpha(0);
                                updateScrollViewBottom();
                            }
                        }
                    }
                });
    }

    String myUserId() {
        SignInManager sim = SignInManager.manager();
        return sim.getUserId();
    }

    /**
     * Shows finish when the lobby is at status 3 and the activity has gone to the background, or
     * once more than 60 seconds have passed since startedTime. Example: startedTime 61 s ago gives
     * true.
     */
    boolean needToShowFinishButton() {
        if (lobby==null) {
            return false;
        }
        if  (lobby.status==3 && wentToBackground)
        {
            return true;
        } else if (lobby.startedTime != null) {
            Date currentTime = new Date();
            int diff = (int) (currentTime.getTime() / 1000 - lobby.startedTime.getTime() / 1000);
            if (diff > 60) {
                return true;
            }
        }
        return false;
    }

    /**
     * The system back key goes through the same close flow as the toolbar home button.
     */
    @Override
    public void onBackPressed() {
        closeButtonPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Local copy of the resuming extra; it is written to the field below.
        boolean resuming = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raid_lobby);
        // Global flag for a running raid. onDestroy clears it.
        GlobalState.sharedState().raidInProgress = true;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isHost = extras.getBoolean("isHost", false);
            raidId = extras.getString("raidId", null);
            lobbyId = extras.getString("lobbyId", null);
            matchedTime = extras.getLong("matchedTime", 0);
            dbNum = extras.getInt("dbNum", 0);
            express = extras.getInt("express", 0);
            resuming = extras.getBoolean("resuming", false);
        }

        // A resumed guest counts as already backgrounded, so the friend-invite button sends at
        // once.
        if (resuming) {
            wentToBackgroundGuest = true;
        }

        // -1 marks that no position has been shown yet.
        lastLobbyPosition = -1;
        removeUserRequest = new HashSet<>();

        this.resuming = resuming;
        // The handoff slot is cleared, so a later lobby screen cannot pick up this callback.
        callback = DATA_M.getM().passBy.raidLobbyCallback;
        DATA_M.getM().passBy.raidLobbyCallback = null;
        if (callback == null) {
            callback = new PassByLobbyCallback();
        }
        // Without both ids the lobby cannot be addressed, so the activity reports an error and
        // closes before any views are set up.
        if (!GFun.isValidString(raidId) || !GFun.isValidString(lobbyId)) {
            if (callback != null) {
                callback.dismissAndShowAlert(getString(R.string.invalid_lobby), getString(R.string.something_went_wrong), 0);
            }
            FirebaseAnalytics.getInstance(this).logEvent("raid_lobby_error_start", null);
            dismissView();
            return;
        }
        feedbackPages = new ArrayList<>();
        feedbackNameMismatchArray = new ArrayList<>();
        feedbackLeaveUserIdArray = new ArrayList<>();
        feedbackLeaveConditionArray = new ArrayList<>();
        feedbackNonPartArray = new ArrayList<>();

        // Placeholder until the first snapshot, so the views and guest loops have a non-null
        // lobby.
        lobby = new ServerLobby();
        lobby.guests = new ArrayList<>();

        finishButton = (Button) findViewById(R.id.finish_button);
        lockButton = findViewById(R.id.lock_room_button);
        inviteSentButton = findViewById(R.id.raid_invite_sent);

        lobbyPlacementLabel = (TextView) findViewById(R.id.lobby_position_label);

        if (isHost) {
            // Hosts poll their queue position, starting 8 seconds from now.
            scheduleFetchPlacement();
        }

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishPressed();
            }
        });

        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lockRoomPressed();
            }
        });

        inviteSentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                raidInvitePressed();
            }
        });


        TextView copyAgain = findViewById(R.id.copy_again_label);
        copyAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyAgainPressed();
            }
        });

        {
            // raidId has the form "<pokemonId>-<tier>"
            String[] tag = raidId.split("-");
            // With no dash, tier stays 0.
            pokemonId = tag[0];
            if (tag.length > 1) {
                tier = GFun.stringToInt(tag[1]);
            }
        }

        // Resumed sessions are not counted again as new host or join events.
        if (!resuming) {
            if (isHost) {
                FirebaseAnalytics.getInstance(this).logEvent("host_raid", null);
            } else {
                FirebaseAnalytics.getInstance(this).logEvent("join_raid", null);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        {
            // The title is the localized boss name, with a form in parentheses when the form is
            // not normal. If no PokemonObject is found, the backup name is used.
            PokemonID pokeID = GFun.pokeNumFromId(pokemonId);
            PokemonObject po = DATA_M.getM().pokemonByNumber(pokeID.num, pokeID.form);
            String name;
            String form = pokeID.form;
            if (po!=null) {
                name = po.localizedName();
                if (!GFun.isNormalForm(po.form)) {
                    form = po.form;
                }
            } else {
                name = DATA_M.getM().getPokemonNameBackup(pokeID.num, pokeID.form);
            }
            String formStr = "";
            if (GFun.isValidString(form) && !GFun.isNormalForm(form)) {
                formStr = String.format(" (%s)", GFun.localizedForm(form, this));
            }
            setTitle(String.format("%s%s", name, formStr));
        }

        // The snapshot listener and the status writes share this ref.
        ref = ServerHelper.getRaidDatabaseRef(dbNum).getReference("raidLobby").child(raidId).child(lobbyId).child("pu");

        if (resuming) {
            // Resuming requires a stored context. Without one, the screen reports an error and
            // closes.
            SaveLobbyContext lc = DATA_M.getM().getLobbyContextFromFile();
            if (lc == null) {
                if (callback != null) {
                    callback.dismissAndShowAlert(getString(R.string.invalid_lobby), getString(R.string.something_went_wrong), 0);
                }
                FirebaseAnalytics.getInstance(this).logEvent("raid_lobby_error_start_2", null);
                dismissView();
                return;
            }
            savedLobbyContext = lc;
        } else {
            SaveLobbyContext loc = new SaveLobbyContext();
            loc.lobbyId = lobbyId;
            loc.pokeId = pokemonId;
            loc.isHost = isHost;
            loc.raidId = raidId;
            loc.dbNum = dbNum;
            loc.express = express;

            loc.matchedTime = matchedTime;
            // Marks the stored copy as resumable. lastActionTime, set to now, is the base for the
            // guest's host-failed check and ready timeout.
            loc.isResuming = true;
            loc.lastActionTime = new Date().getTime();
            savedLobbyContext = loc;
        }
        // Written at once so that an interruption straight after onCreate can still resume.
        saveLobbyContext();

        ScrollView scrollView = (ScrollView) findViewById(R.id.guest_scrollView);
        // Guests get the guest panel. Hosts get instruction text with the invite icon.
        if (!isHost) {
            scrollView.setVisibility(View.VISIBLE);
            setupGeustView();
        } else {
            scrollView.setVisibility(View.GONE);
            TextView raidInsLabel3 = (TextView) findViewById(R.id.raid_host_ins_3);
            String string = getString(R.string.host_raid_ins_3);
            SpannableString sstring = new SpannableString(string);
            // Replace the "***" placeholder with the raid invite icon
            String patternString = "***";
            int index = string.indexOf(patternString);
            // The icon is only set when the "***" placeholder is found; otherwise the label keeps
            // its layout text.
            if (index>=0 && index+patternString.length()<=string.length()) {
                ImageSpan imageSpan = new ImageSpan(this, R.drawable.raid_invite);
                sstring.setSpan(imageSpan, index, index + patternString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                raidInsLabel3.setText(sstring);
            }
        }

        // setupViews also starts the once-a-second row timer.
        setupViews();
        updateScrollViewBottom();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.raid_lobby_menu, menu);
        // The test item only shows on the development Firebase project.
        if (!GFun.isFirebaseDev()) {
            MenuItem testItem = menu.findItem(R.id.action_test);
            if (testItem != null) {
                testItem.setVisible(false);
            }
        }

        // The weather can only be changed by a host before the lobby is placed.
        if (isHost && lobby != null && lobby.placedTime == null) {
            MenuItem changeWeather = menu.findItem(R.id.action_change_weather);
            if (changeWeather != null) {
                changeWeather.setVisible(true);
            }
            changeWeatherItem = changeWeather;
        }

        // The trainer-names copy item is stored hidden unless a host has reached status 2. The
        // snapshot listener shows it later.
        if (!isHost || lobby == null || lobby.status < 2) {
            MenuItem copyName = menu.findItem(R.id.action_copy_trainer_name);
            if (copyName != null) {
                copyName.setVisible(false);
            }
            copyTraninerNamesItem = copyName;
        }

        if (isHost) {
            MenuItem copyHostName = menu.findItem(R.id.action_copy_host_trainer_name);
            if (copyHostName != null) {
                copyHostName.setVisible(false);
            }
        }

        copyTeamItem = menu.findItem(R.id.action_team_string);
        // Tier 1 has no simulation, so both counter copy items are hidden.
        if (tier == 1 && copyTeamItem!=null) {
            copyTeamItem.setVisible(false);
        }

        if (tier == 1) {
            MenuItem copyGeneralCounter = menu.findItem(R.id.action_general_counter_string);
            if (copyGeneralCounter != null) {
                copyGeneralCounter.setVisible(false);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the row timer and the status loop and clears the raid flag. The requeue timer is
     * stopped in dismissView.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalState.sharedState().raidInProgress = false;
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
        }
        if (statusLoopHandler != null) {
            statusLoopHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each item maps to one action, and the result of the superclass is returned.
        if (id == R.id.action_goto_pogo) {
            MainActivity mainActivity = MainActivity.getSharedInstance();
            if (mainActivity != null) {
                mainActivity.openPokemonGoApp();
            }
        } else if (id == R.id.action_test) {
            testing();
        } else if (id == R.id.action_instructions) {
            showRaidInstructionModal();
        } else if (id == R.id.action_copy_trainer_name) {
            copyAgainPressed();
        } else if (id == R.id.action_copy_host_trainer_name) {
            friendCopyAgainPressed();
        } else if (id == R.id.action_team_string) {
            copyToClipboardPressed();
        } else if (id == R.id.action_general_counter_string) {
            copyGeneralSearchToClipboard();
        } else if (id == R.id.action_change_weather) {
            changeWeatherPressed();
        } else if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Detaches the lobby listener and pauses position polling. Both resume in onResume.
     */
    @Override
    protected void onPause () {
        super.onPause();

        if (refHandle != null) {
            ref.removeEventListener(refHandle);
        }
        if (lobbyPlacementHandler != null) {
            lobbyPlacementHandler.removeCallbacksAndMessages(null);
            needResumeLobbyTimer = true;
        }

        if (lobby != null && lobby.status >= 3) {
            wentToBackground = true;
        }
        // Set on every pause, whatever the status.
        wentToBackgroundGuest = true;
    }

    @Override
    protected void onResume () {
        super.onResume();

        // Guests see the report-host controls once they have left the app or are in multi-window.
        if ((wentToBackgroundGuest || isMultiWindow()) && !isHost) {
            TextView reportLabel = (TextView) this.findViewById(R.id.report_host_text);
            TextView btn = (TextView) this.findViewById(R.id.report_host);
            reportLabel.setVisibility(View.VISIBLE);
            btn.setVisibility(View.VISIBLE);
        }

        // Restarts polling only if the handler still exists, which means the label was not hidden
        // for good.
        if (lobbyPlacementHandler != null && needResumeLobbyTimer) {
            fetchCurrentPlacement();
        }

        if (lobby != null && lobby.status >= 3) {
            wentToBackground = true;
        }

        updateFinishButtonHidden();
        updateScrollViewBottom();

        // The listener fires once with the current value and then on each change, so the screen is
        // rebuilt from the first snapshot.
        refHandle = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Map map = (Map)snapshot.getValue();
                Log.v("pgTest", String.format("raid lobby data %s",map));
                // Once the retry modal is shown for a removed guest, later snapshots are ignored
                // so the modal is not rebuilt.
                if (isRemoved) {return;}
                if (map != null) {
                    lobby = new ServerLobby(map);
                    // Records the first startedTime seen as hostReadyTime. The 90-minute feedback
                    // timeout checks use it after the lobby node is gone.
                    if (lobby.startedTime != null &&
                            savedLobbyContext != null && savedLobbyContext.hostReadyTime <= 0) {
                        savedLobbyContext.hostReadyTime = lobby.startedTime.getTime();
                        saveLobbyContext();
                    }
                    if (isHost) {
                        // Shows the name copy item from status 2 on, and hides the weather item
                        // once the lobby is placed.
                        if (copyTraninerNamesItem != null && lobby.status >= 2) {
                            copyTraninerNamesItem.setVisible(true);
                        }
                        if (lobby.placedTime != null && changeWeatherItem != null) {
                            changeWeatherItem.setVisible(false);
                        }

                        if (lobby.status == 2) {
                            // Captures the host's last action once, at status 2, for the host's
                            // own timeout check when resuming.
                            if (savedLobbyContext.hostLastActionTime == 0 &&
                                    lobby.host != null && lobby.host.lastActionTime != null) {
                                savedLobbyContext.hostLastActionTime = lobby.host.lastActionTime.getTime();
                                savedLobbyContext.hostStatus = lobby.host.status;
                                saveLobbyContext();
                            }
                        }
                    } else if (savedLobbyContext != null && lobby.host != null && lobby.host.lastActionTime != null &&
                            (savedLobbyContext.hostLastActionTime != lobby.host.lastActionTime.getTime() ||
                                    savedLobbyContext.hostStatus != lobby.host.status)) {
                        // Guests keep the host's last action time and status persisted so a
                        // resumed session can judge a host timeout.
                        savedLobbyContext.hostLastActionTime = lobby.host.lastActionTime.getTime();
                        savedLobbyContext.hostStatus = lobby.host.status;
                        saveLobbyContext();
                    }

                    // The simulation reads the lobby weather, so it runs before the views are
                    // refreshed.
                    runBattleSimIfDataAvaliable();
                    updateViews();
                    if (lobbyPlacementHandler != null) {
                        checkPlacementLabel();
                    }

                    if (!isHost) {
                        removeFullScreenLoaderView();
                        LobbyUser lobbyUser = lobby.findLobbyUser(myUserId());
                        // This local shadows the isRemoved field; it marks a removal record for
                        // this user.
                        boolean isRemoved = (lobby.removedGuests != null && lobby.removedGuests.get(myUserId()) != null);
                        // Not in the lobby and not removed: dismiss with an alert, unless this
                        // user's own leave caused it.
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
                            // A removal entry with a "remove" key is final: the user is told and
                            // the screen closes. Otherwise a retry offer is shown.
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
                            // pinServer moves status 0 to 1.
                            pinServer();

                            // Status 0 or 1 shows the host's details, and re-runs the ready check
                            // after the friend request button. Status 2 hides the guest panel.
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

                        // A host warning of 1 or 2 closes the lobby with a matching alert: type 5
                        // for warning 1, type 0 for warning 2.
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
                    // A null map means the lobby node is gone. Unless a leave is in flight, the
                    // screen closes with the alert that fits.
                    if (!closingView) {
                        if (!checkTimeout()) {
                            if (callback != null) {
                                if (isHost) {
                                    // 5,400,000 ms is 90 minutes after the raid started.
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
                                        // A guest with no start time recorded, who entered between
                                        // 90 seconds and 90 minutes ago, is told the host failed.
                                        // Example: entered 5 minutes ago gives host-failed; 30
                                        // seconds ago gives the plain message.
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
                        // Dismisses after any of these branches, including a host timeout shown by
                        // checkTimeout.
                        dismissView();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Only error code -3 is handled, and only when no leave is in flight. Other errors
                // leave the screen open.
                if (error.getCode() == -3 && !closingView) {
                    // special error, showAlert, dismiss
                    if (!isHost) {

                        long currentTS = (new Date()).getTime();
                        // A join timeout needs stored status 0 and matchedTime older than
                        // RAID_JOIN_TIME_OUT minus 3 s. A ready timeout needs status 1 and
                        // lastActionTime older than RAID_READY_TIME_OUT minus 5 s.
                        boolean isJoinTimeout = savedLobbyContext.userStatus == 0 &&
                                matchedTime > 0 && ((currentTS - matchedTime) / 1000) > GFun.RAID_JOIN_TIME_OUT - 3;
                        boolean isReadyTimeout = savedLobbyContext.userStatus == 1 &&
                                ((currentTS - savedLobbyContext.lastActionTime) / 1000) > GFun.RAID_READY_TIME_OUT - 5;

                        if (isJoinTimeout || isReadyTimeout) {
                            // Passing true selects the join-timeout alert, type 3.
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
     * Moves a guest from status 0 to 1, retrying every second on failure. The result is stored as
     * userStatus 1 for the timeout checks.
     */
    void pinServer() {
        if (placementHandler != null) {
            placementHandler.removeCallbacksAndMessages(null);
        } else {
            placementHandler = new Handler(Looper.getMainLooper());
        }

        LobbyUser lobbyUser = lobby.findLobbyUser(myUserId());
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

    /**
     * Writes host status 1, then on success sets the lobby to status 3 locally, so the views
     * update before the next snapshot.
     */
    void raidInvitePressed() {
        inviteSentButton.setEnabled(false);

        changeHostStatus(1, new PGNetworkHandler() {
            @Override
            public void finished(Exception error, boolean success) {
                inviteSentButton.setEnabled(true);

                if (success) {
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

    /**
     * Hides the guest panel and stops its countdown, then sets readyButtonPressed, so later
     * snapshots keep pushing status 2.
     */
    void removeGuestView() {
        guestCountdownLabel = null;

        ScrollView sv = (ScrollView)this.findViewById(R.id.guest_scrollView);
        sv.setVisibility(View.GONE);

        readyButtonPressed = true;
    }

    /**
     * Warnings 1 and 2 map to fields rh1 and rh2; other values do nothing. After a successful
     * report, the friend invite is also sent, which moves the guest to status 2.
     */
    void reportHost(int warn) {
        String msg = null;
        String fieldName = null;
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
                    // The report goes to the "pr" child of the lobby node, a sibling of the "pu"
                    // node that ref points at.
                    DatabaseReference lobbyRef = ServerHelper.getRaidDatabaseRef(dbNum).getReference("raidLobby").child(raidId).child(lobbyId);
                    lobbyRef.child("pr").child(fieldNameFinal).child(myUserId()).setValue(1).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (!task.isSuccessful()) {
                                task.getException();
                                GFun.displayAlertDialogWithTitle(getString(R.string.request_failed),
                                        getString(R.string.something_went_wrong), RaidLobbyActivity.this);
                            } else {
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
        // The modal is the screen width minus 10 dp. Each option calls reportHost and then closes
        // the modal.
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

        lp.copyFrom(builder.getWindow().getAttributes());
        lp.width = modalWidth;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        builder.show();
        builder.getWindow().setAttributes(lp);
        reportHostDialog = builder;
    }

    void retryButtonPressed () {
        // A negative rqDbNum means the retry queue is in the lobby's own database.
        int dbNumRetry = lobby.rqDbNum < 0 ? dbNum : lobby.rqDbNum;

        DatabaseReference ref = ServerHelper.getRaidDatabaseRef(dbNumRetry).getReference("retryQueue").child(raidId);
        // Joins the retry queue and stores the raid and database in preferences, so the retry can
        // be found after this screen closes. commit() writes the preferences synchronously.
        ref.child(myUserId()).child("r").setValue(1);
        if (callback != null) {
            callback.dismissedWithRetryQueue();
        }

        SharedPreferences prefs = getSharedPreferences("Poke_Genie_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("retrySaveRaidId", raidId);
        editor.putInt("retrySaveDbNum",dbNumRetry);
        editor.commit();

        FirebaseAnalytics.getInstance(this).logEvent("raid_lobby_retry_pressed",null);

        dismissView();
    }

    /**
     * Asks for confirmation, then closes the screen without a server call.
     */
    void retryLeavePressed() {
        AlertDialog.Builder alertDialog = GFun.getAlertDialog(getString(R.string.leave_lobby_confirm), this);
        alertDialog.setNegativeButton(R.string.Leave, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(RaidLobbyActivity.this);
                mFirebaseAnalytics.logEvent("raid_lobby_retry_leave", null);
                dismissView();
            }
        });
        alertDialog.setNeutralButton(R.string.Cancel, null);
        alertDialog.show();
    }

    public void rightPressed() {
        // Example: with maxTeamNum 3 the index stops at 2.
        if (currentTeamNum < maxTeamNum - 1) {
            currentTeamNum++;
            updateTeamText();
            updateTeamData();
        }
    }

    /**
     * Keeps a single pending poll, 8000 ms after the last call.
     */
    void scheduleFetchPlacement() {
        if (lobbyPlacementHandler != null)
            lobbyPlacementHandler.removeCallbacksAndMessages(null);
        else
            lobbyPlacementHandler = new Handler(Looper.getMainLooper());

        lobbyPlacementHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchCurrentPlacement();
            }
        }, 8000);
    }

    /**
     * Runs at most once until simCalc is cleared. Tier 1 shows the sections with no team data. An
     * unknown boss returns after simCalc is already set, so nothing retries until a weather
     * change.
     */
    void runBattleSim() {
        if (simCalc)
            return;
        simCalc = true;

        if (tier == 1) {
            setupBattleSimViews(null);
            return;
        }

        PokemonID id = GFun.pokeNumFromId(pokemonId);
        PokemonObject pokeObject = DATA_M.getM().pokemonByNumber(id.num, id.form);
        if (pokeObject == null)
            return;

        final BattlePokemonObject battlePoke = new BattlePokemonObject();
        battlePoke.initWithRaidBossNum(pokeObject.pokeNum, pokeObject.form, tier);

        BattleSimParams params = new BattleSimParams();
        BattleSimulationSettings settings = new BattleSimulationSettings();
        BattleSimulationAdditionalSettings battleSettings = DATA_M.getM().battleSettings;
        // Settings: no dodging, the lobby weather, friendship 0 and a DPS sort.
        settings.strategy = GFun.BattleStratgy.BattleStratgy_NoDodge;

        settings.weather = getWeatherString();


        params.battleSettings = settings;
        params.battlePro = true;
        params.myPoke = true;
        params.gym = false;

        params.remoteRaid = true;

        // The team size is 6 unless the pro version counts secondary teams. Then bosses at raid
        // level 4 or above get 18 when numTeamsTeir5 is 3, and 12 otherwise.
        settings.numPerTeam = (DATA_M.getM().battleProVersion && battleSettings.considerSecondaryTeam)
                ? (battlePoke.raidLevel >= 4
                ? (battleSettings.numTeamsTeir5 == 3 ? 18 : 12)
                : 6)
                : 6;

        settings.friendshipLevel = 0;

        settings.sortType = GFun.BattleSort.BattleSort_DPS;

        DATA_M.getM().battleM.processBattleSettings(battlePoke, params);
        // A tier of 0 (raidId without a tier) also reaches this check and starts no simulation.
        if (tier > 1)
            DATA_M.getM().battleM.startSimulationForDefender(battlePoke, params, true, false, new BattleSimulatorManager.SimHandler() {
                @Override
                public void finished(BattleCalculationResultSummary result, BattleCalculationResultSummary extraInfo,
                                     String generalPasteString, SimulationSaveData saveData) {
                    // The search string is stored and saved, so a resumed session can restore it
                    // without a new run.
                    RaidLobbyActivity.this.generalPasteString = generalPasteString;
                    RaidLobbyActivity.this.savedLobbyContext.generalPasteString = RaidLobbyActivity.this.generalPasteString;
                    saveLobbyContext();
                    setupBattleSimViews(saveData);
                }
            });
    }

    /**
     * A fresh entry runs the simulation, and any exception just marks it done. A resumed entry
     * reuses DATA_M.battleSaveData when its raidId matches, restores the search string, and marks
     * the work done.
     */
    void runBattleSimIfDataAvaliable() {

        if (!resuming) { // start new sim if not resuming from interruption
            try {
                runBattleSim();
            } catch (Exception e) {
                simCalc = true;
            }
        } else {
            if (!simCalc) {
                SimulationSaveData saveData = null; // tier1 data is null
                try {

                    if (tier != 1 && DATA_M.getM().battleSaveData != null &&
                            DATA_M.getM().battleSaveData.raidId != null &&
                            DATA_M.getM().battleSaveData.raidId.equals(raidId)) {
                        saveData = DATA_M.getM().battleSaveData;
                    }
                    generalPasteString = savedLobbyContext.generalPasteString;
                    setupBattleSimViews(saveData);
                } catch (Exception e) {
                    simCalc = true;
                }
            }
            simCalc = true;
        }

    }

    /**
     * Does nothing until onCreate has set a context.
     */
    void saveLobbyContext() {
        if (savedLobbyContext != null)
            DATA_M.getM().saveLobbyContextToFile(savedLobbyContext);
    }

    /**
     * Without a connection an alert is shown and nothing is written. On success the guest panel
     * hides and a ready check runs 2 s later to confirm status 2.
     */
    void sendFriendInvite() {
        if (!GFun.hasInternectConnection(this)) {
            GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), getString(R.string.no_internect_connection), this);
            return;
        }

        final Button b = (Button) findViewById(R.id.guest_friend_request_button);
        b.setEnabled(false);
        changeGuestStatus(2, new PGNetworkHandler() {
            @Override
            public void finished(Exception e, boolean success) {
                b.setEnabled(true);
                if (success) {
                    savedLobbyContext.userStatus = 2;
                    saveLobbyContext();
                    removeGuestView();
                    checkMyReadyStatusAfterDelay(2000);
                } else
                    GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), getString(R.string.something_went_wrong), RaidLobbyActivity.this);
            }
        });
    }

    /**
     * Maps the six party slots to indexes startingIndex to startingIndex + 5 in the team page on
     * screen.
     */
    void setButtonClickForParty(BattlePartyView partyObject, int startingIndex) {
        final int p1 = startingIndex, p2 = startingIndex + 1, p3 = startingIndex + 2,
                p4 = startingIndex + 3, p5 = startingIndex + 4, p6 = startingIndex + 5;
        partyObject.findViewById(R.id.pokemon1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(p1);
            }
        });

        partyObject.findViewById(R.id.pokemon2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(p2);
            }
        });

        partyObject.findViewById(R.id.pokemon3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(p3);
            }
        });

        partyObject.findViewById(R.id.pokemon4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(p4);
            }
        });

        partyObject.findViewById(R.id.pokemon5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(p5);
            }
        });

        partyObject.findViewById(R.id.pokemon6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(p6);
            }
        });
    }

    /**
     * Turning the question off checks its default button, so its answer goes back to 0 and the n/a
     * text shows.
     */
    void setQ2SwitchEnabled(boolean enabled) {
        SegmentedGroup segment = (SegmentedGroup) (feedbackPage0.findViewById(R.id.q2_segment));
        View q2View = feedbackPage0.findViewById(R.id.q2_na_text);
        RadioButton q2D = (RadioButton) (feedbackPage0.findViewById(R.id.q2_d));
        if (enabled) {
            segment.setVisibility(View.VISIBLE);
            q2View.setVisibility(View.GONE);
        } else {
            q2D.setChecked(true);
            segment.setVisibility(View.GONE);
            q2View.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as setQ2SwitchEnabled, but for Q3.
     */
    void setQ3SwitchEnabled(boolean enabled) {
        SegmentedGroup segment = (SegmentedGroup) (feedbackPage0.findViewById(R.id.q3_segment));
        View q2View = feedbackPage0.findViewById(R.id.q3_na_text);
        RadioButton q2D = (RadioButton) (feedbackPage0.findViewById(R.id.q3_d));
        if (enabled) {
            segment.setVisibility(View.VISIBLE);
            q2View.setVisibility(View.GONE);
        } else {
            q2D.setChecked(true);
            segment.setVisibility(View.GONE);
            q2View.setVisibility(View.VISIBLE);
        }
    }

    public void setupBattleSimViews(SimulationSaveData saveData) {
        View page = findViewById(R.id.battle_sim_view);
        page.setVisibility(View.VISIBLE);

        Button copyButton = (Button) findViewById(R.id.copy_to_clipboard);

        BattlePartyView partyObject = (BattlePartyView) findViewById(R.id.battle_party);

        View teamSwitchView = findViewById(R.id.switch_team_section);
        // The team section needs at least six results; with fewer it is hidden.
        if (saveData != null && saveData.simulatedResult != null && saveData.simulatedResult.size() >= 6) {
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyToClipboardPressed();
                }
            });



            int csize = saveData.simulatedResult.size();
            // Each page holds six. Example: 14 results give (14 - 1) / 6 + 1 = 3 pages, with
            // slices [0,6), [6,12) and [12,14).
            int maxumumPlayerCount = (csize - 1) / 6 + 1;
            maxTeamNum = maxumumPlayerCount;
            int maxEffectivePlayerCount = maxumumPlayerCount * 6;
            csize = Math.min(csize, maxEffectivePlayerCount);

            firstTeam = new ArrayList<>(saveData.simulatedResult.subList(0, Math.min(csize, 6)));
            secondTeam = null;
            thirdTeam = null;
            if (csize > 6) {
                secondTeam = new ArrayList<>(saveData.simulatedResult.subList(6, Math.min(csize, 12)));
            }

            if (csize > 12) {
                thirdTeam = new ArrayList<>(saveData.simulatedResult.subList(12, Math.min(csize, 18)));
            }

            // The left and right buttons show only when a second page exists.
            if (csize > 6) {
                teamSwitchView.setVisibility(View.VISIBLE);
                updateTeamText();
                findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        leftPressed();
                    }
                });

                findViewById(R.id.right_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rightPressed();
                    }
                });
            } else
                teamSwitchView.setVisibility(View.GONE);

            partyObject.updateWithPokemonList(firstTeam);

            setButtonClickForParty(partyObject, 0);

            double dd = saveData.damageDealt;
            String ddString = getString(R.string.damage_dealt);
            String ddPercent = String.format("%.1f%%", dd);
            // Damage is shown with one decimal place and capped at "100%".
            if (dd >= 100)
                ddPercent = "100%";
            String fullDDString = String.format("%s %s", ddString, ddPercent);

            SpannableString spf = new SpannableString(fullDDString);
            int i1 = fullDDString.indexOf(ddPercent, 0);
            int i2 = i1 + ddPercent.length();
            spf.setSpan(new StyleSpan(Typeface.BOLD), i1, i2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spf.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), i1, i2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) findViewById(R.id.damage_dealt_text)).setText(spf, TextView.BufferType.SPANNABLE);

            String finalDeathesString = String.format("%d", saveData.deathesUpper);

            // Unequal bounds show a range with an en dash. The second search starts after the
            // first number, so in "1–12" the second span covers "12", not the leading "1".
            if (saveData.deathesLower != saveData.deathesUpper)
                finalDeathesString = String.format("%d\u2013%d", saveData.deathesLower, saveData.deathesUpper);

            String singleDeathesString = String.format("%d", saveData.deathesLower);
            String secondDeathesString = null;
            if (saveData.deathesLower != saveData.deathesUpper)
                secondDeathesString = String.format("%d", saveData.deathesUpper);

            SpannableString spf2 = new SpannableString(finalDeathesString);
            int i3 = finalDeathesString.indexOf(singleDeathesString, 0);
            int i4 = i3 + singleDeathesString.length();
            spf2.setSpan(new StyleSpan(Typeface.BOLD), i3, i4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spf2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), i3, i4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (secondDeathesString != null) {
                int i5 = finalDeathesString.indexOf(secondDeathesString, i4);
                int i6 = i5 + secondDeathesString.length();
                spf2.setSpan(new StyleSpan(Typeface.BOLD), i5, i6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spf2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), i5, i6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            ((TextView) findViewById(R.id.death_text)).setText(spf2, TextView.BufferType.SPANNABLE);

        } else {
            // With no results the team UI and the team copy item are hidden.
            copyButton.setVisibility(View.GONE);
            partyObject.setVisibility(View.GONE);
            findViewById(R.id.result_horz).setVisibility(View.GONE);
            findViewById(R.id.recommended_team).setVisibility(View.GONE);
            teamSwitchView.setVisibility(View.GONE);
            copyTeamItem.setVisible(false);
        }

        setupCatchCPSection();

        // Weather Section
        String weatherString = getWeatherString();

        // Index 0 shows "not selected" with no icon. Other indexes use the name and icon from
        // getWeatherString.
        TextView weatherText = (TextView) findViewById(R.id.weather_text);
        TextView weatherValueText = (TextView) findViewById(R.id.weather_value);
        ImageView weatherIcon = (ImageView) findViewById(R.id.weather_icon);

        String weatherTextString = GFun.capitalizeFully(getString(R.string.WEATHER));
        weatherText.setText(String.format("%s: ", weatherTextString));

        if (lobby.weatherIndex == 0) { // none is selected
            weatherIcon.setVisibility(View.GONE);
            weatherValueText.setText(getString(R.string.not_selected));
        } else {
            weatherIcon.setVisibility(View.VISIBLE);
            weatherIcon.setImageResource(GFun.weatherImageIdForWeather(weatherString));
            weatherIcon.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_grey_700, this)));

            weatherValueText.setText(GFun.getStringResourceByName(weatherString, this));
        }

        Button generalSearchButton = (Button) findViewById(R.id.general_counters_button);

        // Tier 1 has no counter string, so its button and divider are hidden.
        if (tier == 1) {
            generalSearchButton.setVisibility(View.GONE);
            findViewById(R.id.general_counters_divider).setVisibility(View.GONE);
        } else
            generalSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyGeneralSearchToClipboard();
                }
            });

    }

    /**
     * Shows the CP range from 10/10/10 to 15/15/15 IVs at level 20, and at level 25 for
     * weather-boosted catches. A mega form looks up the base boss. The boost applies when either
     * of the boss's types is boosted by the lobby weather.
     */
    void setupCatchCPSection() {
        PokemonID id = GFun.pokeNumFromId(pokemonId);
        PokemonObject bossObject = null;

        if (DATA_M.getM().isMegaForm(id.form)) {
            bossObject = DATA_M.getM().pokemonByNumber(id.num);
        } else {
            bossObject = DATA_M.getM().pokemonByNumber(id.num, id.form);
        }

        if (bossObject == null)
            return;

        String weatherString = getWeatherString();
        String[] typeBoostForWeather = DATA_M.getM().boostedTypeForWeather(weatherString);
        List<String> types = null;
        
        if (typeBoostForWeather != null)
            types = Arrays.asList(typeBoostForWeather);

        String type1 = bossObject.type1();
        String type2 = bossObject.type2();
        
        boolean weatherBoosted = false;
        String boostedType = null;
        
        if (types != null) {
            weatherBoosted = types.contains(type1);
            if (weatherBoosted) {
                boostedType = bossObject.type1();
            } else {
                if (type2 != null) {
                    weatherBoosted = types.contains(type2);
                    if (weatherBoosted)
                        boostedType = bossObject.type2();
                }
            }
        }

        View weatherBackground = findViewById(R.id.cp_weather_background);
        boolean noWeather = lobby.weatherIndex == 0;

        String description;
        int cpVal;

        // With no weather both ranges show. With boosting only the level-25 range shows; otherwise
        // only level 20.
        if (weatherBoosted || noWeather) {
            description = String.format("%s: ", getString(R.string.weather_boosted_cp));
            cpVal = DATA_M.getM().cpFromAttackIV(15, 15, 15, DATA_M.getM().cpmForLevel("25.0"), bossObject, null);
            String lowestCP_Text = String.format("%d", DATA_M.getM().cpFromAttackIV(10, 10, 10, DATA_M.getM().cpmForLevel("25.0"), bossObject, null));
            String highestCP_Text = String.format("%d", cpVal);
            String finalDescriptionString = String.format("%s%s", description,
                    String.format("%s\u2013%s", lowestCP_Text, highestCP_Text));

            SpannableString spf2 = new SpannableString(finalDescriptionString);
            int i3 = finalDescriptionString.indexOf(lowestCP_Text, 0);
            int i4 = i3 + lowestCP_Text.length();
            spf2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), i3, i4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spf2.setSpan(new StyleSpan(Typeface.BOLD), i3, i4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The search for the highest CP starts after the lowest value, so a shared prefix does
            // not move the bold span.
            int i5 = finalDescriptionString.indexOf(highestCP_Text, i4);
            int i6 = i5 + highestCP_Text.length();
            spf2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), i5, i6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spf2.setSpan(new StyleSpan(Typeface.BOLD), i5, i6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ((TextView) findViewById(R.id.catch_cp_text_25)).setText(spf2, TextView.BufferType.SPANNABLE);

            if (noWeather)
                weatherBackground.setVisibility(View.GONE);
            else {

                ImageView weatherIcon = (ImageView) (findViewById(R.id.cp_weather_icon));

                weatherIcon.setImageResource(GFun.weatherImageIdForWeather(getWeatherString()));
                weatherIcon.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.text_grey, this)));

                // Outlines the weather badge in the boosted type's color, with a 9 dp corner
                // radius and a 1 dp stroke.
                int cornerRadius = (int) (cpUtils.dp2px(getResources(), 9));
                int strokeWidth = (int) (cpUtils.dp2px(getResources(), 1));
                int typeColor = DATA_M.getM().colorForType(boostedType);
                Drawable shape = GFun.getBackgroundDrawable(cornerRadius, Color.argb(0, 0, 0, 0), typeColor, strokeWidth);

                weatherBackground.setBackgroundDrawable(shape);
            }
        }

        if (!weatherBoosted || noWeather) {
            description = String.format("%s: ", getString(R.string.boss_base_catch_cp));
            cpVal = DATA_M.getM().cpFromAttackIV(15, 15, 15, DATA_M.getM().cpmForLevel("20.0"), bossObject, null);
            String lowestCP_Text = String.format("%d", DATA_M.getM().cpFromAttackIV(10, 10, 10, DATA_M.getM().cpmForLevel("20.0"), bossObject, null));
            String highestCP_Text = String.format("%d", cpVal);
            String finalDescriptionString = String.format("%s%s", description,
                    String.format("%s\u2013%s", lowestCP_Text, highestCP_Text));

            SpannableString spf2 = new SpannableString(finalDescriptionString);
            int i3 = finalDescriptionString.indexOf(lowestCP_Text, 0);
            int i4 = i3 + lowestCP_Text.length();
            spf2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), i3, i4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spf2.setSpan(new StyleSpan(Typeface.BOLD), i3, i4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int i5 = finalDescriptionString.indexOf(highestCP_Text, i4);
            int i6 = i5 + highestCP_Text.length();
            spf2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), i5, i6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spf2.setSpan(new StyleSpan(Typeface.BOLD), i5, i6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ((TextView) findViewById(R.id.catch_cp_text_20)).setText(spf2, TextView.BufferType.SPANNABLE);
        }

        View cp20View = findViewById(R.id.catch_cp_20_section);
        View cp25View = findViewById(R.id.catch_cp_25_section);

        if (noWeather) {
            cp20View.setVisibility(View.VISIBLE);
            cp25View.setVisibility(View.VISIBLE);
        } else {
            if (weatherBoosted) {
                cp20View.setVisibility(View.GONE);
                cp25View.setVisibility(View.VISIBLE);
            } else {
                cp20View.setVisibility(View.VISIBLE);
                cp25View.setVisibility(View.GONE);
            }
        }


        // Gym Section

        int team = lobby.team;
        // Teams 1 to 3 get an icon and color. Any other value shows "not selected".
        int teamColor = PlayerTeamAdapter.getTeamColor(team);

        ImageView gymIcon = (ImageView)(findViewById(R.id.gym_color_icon));
        TextView gymText = (TextView)(findViewById(R.id.gym_color_value));
        TextView gymColorTextView = ((TextView)(findViewById(R.id.gym_color_text)));

        gymColorTextView.setText(String.format("%s: ", getString(R.string.gym_color)));

        if (team <= 0 || team > 3) {
            gymIcon.setVisibility(View.GONE);
            gymText.setTextColor(GFun.getColorC(R.color.dark_black, this));
            gymText.setText(R.string.not_selected);
        } else {
            gymIcon.setVisibility(View.VISIBLE);
            gymIcon.setColorFilter(GFun.colorFilterFromColor(teamColor));

            if (team == 1) {
                gymText.setText(getString(R.string.Mystic));
                gymIcon.setImageResource(R.drawable.teams_blue);
            } else if (team == 2) {
                gymText.setText(getString(R.string.Valor));
                gymIcon.setImageResource(R.drawable.teams_red);
            } else if (team == 3) {
                gymText.setText(getString(R.string.Instinct));
                gymIcon.setImageResource(R.drawable.teams_yellow);
            }

            gymText.setTextColor(teamColor);
        }
    }

    void setupGeustView() {
        // The guest layout stays invisible until updateGuestView has a host to show.
        findViewById(R.id.guest_layout).setVisibility(View.INVISIBLE);

        TextView btn = findViewById(R.id.report_host);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportHostPressed();
            }
        });

        TextView timeView = findViewById(R.id.guest_time_left_text);
        timeView.setText("");
        guestCountdownLabel = timeView;

        Button friendBtn = findViewById(R.id.guest_friend_request_button);
        friendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                friendInvitePressed();
            }
        });

        int dp8 = GFun.dp2px(getResources(), 8);
        RelativeLayout clipView = (RelativeLayout)findViewById(R.id.guest_clipboard_view);
        int color1 = Color.parseColor("#F0F0F0");
        // Tapping the code area copies the host code again.
        clipView.setBackground(GFun.getBackgroundDrawable(dp8, color1, color1, 0));
        clipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                friendCopyAgainPressed();
            }
        });
    }

    void setupViews() {
        // user views: the host first, then one per guest slot
        LinearLayout contentView = (LinearLayout) findViewById(R.id.user_content_view);
        // Each row's tap opens the details of the user currently in that slot, looked up at tap
        // time.
        userViews = new ArrayList<>();
        for (int i = 0; i < MAX_GUESTS + 1; i++) {
            RaidLobbyUserView v = new RaidLobbyUserView(this, null);
            v.setVisibility(View.INVISIBLE);
            final int index = i;
            View nameView = v.findViewById(R.id.name_section);
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (index == 0) {
                        if (lobby != null && lobby.host != null) {
                            userInfoTapped(lobby.host, true);
                        }
                    } else {
                        // Row i shows guest i - 1. Rows past the guest count do nothing when
                        // tapped.
                        int i = index - 1;
                        if (lobby != null && lobby.guests != null && i < lobby.guests.size()) {
                            userInfoTapped(lobby.guests.get(i), false);
                        }
                    }
                }
            });
            contentView.addView(v);
            userViews.add(v);
        }

        ///// counter //////
        timerHandler = new Handler(Looper.getMainLooper());
        // The first tick runs after one second, and updateTimer then reposts itself.
        Runnable newTimerRunnable = new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        };
        timerHandler.postDelayed(newTimerRunnable, 1000);
    }

    void showFinishModal() {
        // The dialog is reused, so answers and the current page survive.
        if (finishDialog != null) {
            finishDialog.show();
            return;
        }

        raidFailedSelectedIndex = -1;

        int marginSize = 10;
        int width = (int)(GFun.getScreenWidth() - cpUtils.dp2px(getResources(), marginSize));

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.raid_feedback_modal, null);
        this.finishLayout = layout;

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageButton closeButton = layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finishDialog != null) {
                    finishDialog.dismiss();
                }
            }
        });

        // With a host present, Q6 names them.
        boolean isParticipating = false;
        TextView participatingQuestion = (TextView)layout.findViewById(R.id.q6_text);
        if (lobby != null) {
            isParticipating = lobby.host != null;
        }
        if (isParticipating) {
            String question = String.format(getString(R.string.raid_finish_question_host_participate), lobby.host.trainerName);
            participatingQuestion.setText(question);
        }

        // thanks host
        View thx0 = layout.findViewById((R.id.thank_host_divider));
        Spinner thx1 = (Spinner)layout.findViewById(R.id.thank_host_spinner);

        // The tip row is for guests only. Its maximum is the guest's battleLevel, or 1 without a
        // guest entry, and it starts at position 2.
        if (isHost) {
            thx0.setVisibility(View.GONE);
            thx1.setVisibility(View.GONE);
        } else {
            ImageView thx2 = (ImageView)layout.findViewById(R.id.thank_host_info);
            thx2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GFun.displayAlertDialogWithTitle(getString(R.string.thank_host), getString(R.string.thank_host_des), RaidLobbyActivity.this);
                }
            });

            int max = 1;
            LobbyUser user = getMyUserObj();
            if (user != null) {
                max = user.battleLevel;
            }
            TipAdapter tipAdapter = new TipAdapter(this, max);
            thx1.setAdapter(tipAdapter);
            thx1.setSelection(2);

            this.tipAdapter = tipAdapter;
            this.tipSpinner = thx1;
        }

        this.fbContentView = (LinearLayout)layout.findViewById(R.id.content_layout_view);
        this.feedbackPage0 = layout.findViewById(R.id.scroll_view_page_1);

        SegmentedGroup q1Group = layout.findViewById(R.id.q1_segment);
        RadioButton q1No = layout.findViewById(R.id.q1_no);
        RadioButton q1Yes = layout.findViewById(R.id.q1_yes);
        this.q1No = q1No;
        this.q1Yes = q1Yes;

        // reason
        View reasonSection = layout.findViewById(R.id.reason_section);
        reasonSection.setVisibility(View.GONE);

        ////////// Q2, q3 section ///////////
        final View q2Section = this.finishLayout.findViewById(R.id.questions_2_section);
        final View q3Section = this.finishLayout.findViewById(R.id.questions_3_4_section);

        // Q2 and Q3 are dimmed until Q1 is answered.
        q2Section.setAlpha(0.4f);
        q3Section.setAlpha(0.4f);

        RadioButton q2d = this.finishLayout.findViewById(R.id.q2_d);
        RadioButton q3d = this.finishLayout.findViewById(R.id.q3_d);
        RadioButton q4d = this.finishLayout.findViewById(R.id.q4_d);
        RadioButton q5d = this.finishLayout.findViewById(R.id.q5_d);
        RadioButton q6d = this.finishLayout.findViewById(R.id.q6_d);

        // Default buttons are checked, so unanswered questions send 0.
        q2d.setChecked(true);
        q3d.setChecked(true);
        q4d.setChecked(true);
        q5d.setChecked(true);
        q6d.setChecked(true);

        View q4NaText = layout.findViewById(R.id.q4_na_text);

        // q3
        SegmentedGroup q3Segment = (SegmentedGroup)layout.findViewById(R.id.q3_segment);
        TextView q3Text = (TextView)layout.findViewById(R.id.q3_text);

        q3Segment.setAlpha(0.4f);
        q3Text.setAlpha(0.4f);


        RadioButton q3m1 = layout.findViewById(R.id.q3_1);
        RadioButton q3m2 = layout.findViewById(R.id.q3_2);
        RadioButton q3m3 = layout.findViewById(R.id.q3_3);
        RadioButton q3m4 = layout.findViewById(R.id.q3_4);
        RadioButton q3m5 = layout.findViewById(R.id.q3_5);

        int extraPlayers = 0;
        if (this.lobby != null && this.lobby.guests != null) {
            // Rescales the Q3 labels to lobby size. Example: 3 guests give extraPlayers 2, so the
            // labels read ≤3, 4, 5, 6, ≥7.
            extraPlayers = Math.max(5-this.lobby.guests.size(), 0);
        }
        q3m1.setText(String.format("≤%d", 5-extraPlayers));
        q3m2.setText(String.format("%d", 6-extraPlayers));
        q3m3.setText(String.format("%d", 7-extraPlayers));
        q3m4.setText(String.format("%d", 8-extraPlayers));
        q3m5.setText(String.format("≥%d", 9-extraPlayers));

        // q4 - win loss
        View q4WinSeg = layout.findViewById(R.id.q4_segment);
        this.question6Switch = (SegmentedGroup)layout.findViewById(R.id.q6_segment);
        this.q6No = (RadioButton)layout.findViewById(R.id.q6_no);
        this.q6Yes = (RadioButton)layout.findViewById(R.id.q6_yes);

        View q4Text = layout.findViewById(R.id.q4_text);

        /////////// Q1 //////////////
        q1Group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // On No, the host gets Q4 as n/a, while the guest gets the reason list with the
                // previous reason re-applied. On Yes, Q2 and Q3 are turned on and the host gets
                // Q4.
                RadioButton btn = (RadioButton)group.findViewById(checkedId);

                if (btn == q1No) {
                    q3Text.setText(getString(R.string.raid_finish_how_many_participated_lobby));
                    if (isHost) {
                        q4NaText.setVisibility(View.VISIBLE);
                        q4WinSeg.setVisibility(View.GONE);
                        q4Text.setAlpha(0.4f);
                    } else {
                        reasonSection.setVisibility(View.VISIBLE);
                        q3Section.setVisibility(View.GONE);
                        if (raidFailedSelectedIndex == 0) {
                            setQ3SwitchEnabled(false);
                            setQ2SwitchEnabled(false);
                        } else if (raidFailedSelectedIndex == 2) {
                            setQ3SwitchEnabled(false);
                            setQ2SwitchEnabled(true);
                        }
                    }

                    q2Section.setAlpha(1);
                    q3Section.setAlpha(1);
                    q3Segment.setAlpha(1);
                    q3Text.setAlpha(1);

                }  else if (btn == q1Yes) {
                    setQ2SwitchEnabled(true);
                    setQ3SwitchEnabled(true);
                    q3Text.setText(getString(R.string.raid_finish_how_many_participated));
                    if (isHost) {
                        q4NaText.setVisibility(View.GONE);
                        q4WinSeg.setVisibility(View.VISIBLE);
                        q4Text.setAlpha(1);
                        q3Text.setAlpha(1);
                    }
                    reasonSection.setVisibility(View.GONE);
                    q3Section.setVisibility(View.VISIBLE);

                    q2Section.setAlpha(1);
                    q3Section.setAlpha(1);
                    q3Segment.setAlpha(1);
                    q3Text.setAlpha(1);
                }
                updateFeedbackButtonText();
                updateFeedbackButtonAlpha();
            }
        });

        /////////////// Q3 ///////////
        SegmentedGroup q3Group = layout.findViewById(R.id.q3_segment);
        final View featureSection = layout.findViewById(R.id.questions_6_section);

        q3Group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // For guests in tier 5 and above, Q6 shows only with Q1 Yes and a count of index +
                // 4 below extraPlayers + 6. Example: with extraPlayers 0, index 1 (count 5) shows
                // it, and index 2 (count 6) hides it.
                if (!isHost && tier >= 5) {
                    int index = getQ3Index();
                    if (index == 0) {
                        featureSection.setVisibility(View.GONE);
                    } else {
                        int count = index + 4;
                        if (count >= lobby.extraPlayers + 6) {
                            featureSection.setVisibility(View.GONE);
                        } else {
                            if (q1Yes.isChecked()) {
                                featureSection.setVisibility(View.VISIBLE);
                            } else {
                                featureSection.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                updateFeedbackButtonText();
            }
        });

        SegmentedGroup q5Group = layout.findViewById(R.id.q5_segment);
        q5Group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateFeedbackButtonText();
            }
        });

        SegmentedGroup q6Group = layout.findViewById(R.id.q6_segment);
        q6Group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateFeedbackButtonText();
            }
        });

        TextView q1Text = layout.findViewById(R.id.q1_text);
        TextView q5Text = layout.findViewById(R.id.q5_text);
        SegmentedGroup q5Segment = layout.findViewById(R.id.q5_segment);
        // Hosts get the Q5 name question. Guests get the four failure-reason rows instead.
        if (isHost) {
            q1Text.setText(R.string.raid_finish_question_1_host);
            q2Section.setVisibility(View.GONE);
            q5Text.setText(R.string.raid_finish_question_2_host);
            q5Text.setVisibility(View.VISIBLE);
            q5Segment.setVisibility(View.VISIBLE);
        } else {
            q5Text.setVisibility(View.GONE);
            q5Segment.setVisibility(View.GONE);
            q1Text.setText(R.string.raid_finish_question_1);
            // reason section
            View r1 = layout.findViewById(R.id.reaon_1_section);
            // The rows pass codes 0, 2, 4 and 20, which failedReasonPressed and the feedback map
            // use.
            r1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    failedReasonPressed(0);
                }
            });
            View r2 = layout.findViewById(R.id.reaon_3_section);
            r2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    failedReasonPressed(2);
                }
            });

            View r3 = layout.findViewById(R.id.reaon_5_section);
            r3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    failedReasonPressed(4);
                }
            });

            View r4 = layout.findViewById(R.id.reaon_o_section);
            r4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    failedReasonPressed(20);
                }
            });
        }

        Button yesToAllButton = finishLayout.findViewById(R.id.yes_to_all_button);
        Button submitButton = finishLayout.findViewById(R.id.submit_button);

        // On later pages this button acts as Back; see yesToAllPressed.
        yesToAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yesToAllPressed();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishFeedbackPressed();
            }
        });

        updateFeedbackButtonAlpha();

        dialog.setContentView(layout);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = width;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Not cancelable, so only the close button or submitting closes it.
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setAttributes(params);

        this.finishDialog = dialog;
    }

    public void showRetryQueueModal(boolean isRemoved) {
        // Setting the field also stops snapshot handling. Any earlier modal and countdown are
        // replaced.
        this.isRemoved = isRemoved;
        if (retryQueueDialog != null) {
            retryQueueDialog.dismiss();
            retryQueueDialog = null;
        }
        if (requeueTimerHandler != null) {
            requeueTimerHandler.removeCallbacksAndMessages(null);
        }
        int marginSize = 10;
        int width = (int)(GFun.getScreenWidth() - cpUtils.dp2px(getResources(), marginSize));

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.raid_retry_queue_modal, null);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Button retryButton = layout.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryButtonPressed();
            }
        });
        TextView retryLeave = layout.findViewById(R.id.leave_label);
        retryLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryLeavePressed();
            }
        });
        retryOfferText = layout.findViewById(R.id.offer_ends_text);
        updateOfferText();

        TextView reasonText = layout.findViewById(R.id.reason_text);
        String reason = null;

        // The status line shows removal, or requeue status 1 to 3. Any other value hides it.
        if (isRemoved) {
            reason = getString(R.string.you_have_been_removed);
        } else if (this.lobby.requeueStatus == 1) {
            reason = getString(R.string.host_left);
        } else if (this.lobby.requeueStatus == 2) {
            reason = getString(R.string.host_invalid_trainer_code);
        } else if (this.lobby.requeueStatus == 3) {
            reason = getString(R.string.host_friend_list_full);
        } else {
            reasonText.setVisibility(View.GONE);
        }

        if (reason != null) {
            String rstring = String.format("%s: %s", getString(R.string.Status), reason);
            SpannableString st = new SpannableString(rstring);
            if (!GFun.isEmptyString(reason)) {
                int index = rstring.indexOf(reason);
                int endIndex = index+ reason.length();
                if (index >= 0) {
                    st.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)),
                            index, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    st.setSpan(new StyleSpan(Typeface.BOLD),
                            index, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            reasonText.setText(st, TextView.BufferType.SPANNABLE);
        }

        TextView reasonText2 = (TextView)layout.findViewById(R.id.reason_text_2);
        if (isRemoved) {
            reasonText2.setVisibility(View.VISIBLE);
        }

        dialog.setContentView(layout);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = width;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setAttributes(params);

        this.retryQueueDialog = dialog;
    }


    /**
     * Type 2 is for hosts. For guests, true gives type 3 (join) and false gives type 1.
     */
    void showTimeoutAlert(boolean isValidTrainerCode) {
        if (callback == null) {
            return;
        }
        int alertType = 0;
        if (isHost) {
            alertType = 2;
        } else if (isValidTrainerCode) {
            alertType = 3;
        } else {
            alertType = 1;
        }
        String msg;
        if (alertType == 3) {
            msg = String.format(getString(R.string.remote_raid_join_msg_o), GFun.RAID_JOIN_TIME_OUT);
            FirebaseAnalytics.getInstance(this).logEvent("raid_lobby_to1", null);

        } else {
            String main = getString(isHost ? R.string.host_raid_ins_5 : R.string.friend_invite_ins_5);
            // Removes the "4) " numbering in both the ASCII and the full-width parenthesis forms,
            // so the step reads alone.
            main = main.replace("4) ", "");
            main = main.replace("4）", "");
            msg = String.format("%s\n\n%s", main, getString(R.string.timed_out_message));
            if (!isHost) {
                FirebaseAnalytics.getInstance(this).logEvent("raid_lobby_to2", null);
            } else {
                FirebaseAnalytics.getInstance(this).logEvent("raid_lobby_toh", null);
            }
        }

        if (this.callback != null) {
            callback.dismissAndShowAlert(getString(R.string.timed_out), msg, alertType);
        }
    }

    void teamPokemonPressedAtIndex(int p) {
        ArrayList<BattlePokemonObject> team = null;
        if (this.currentTeamNum == 0) {
            team = this.firstTeam;
        } else if (this.currentTeamNum == 1) {
            team = this.secondTeam;
        } else if (this.currentTeamNum == 2) {
            team = this.thirdTeam;
        }
        if (team != null && p < team.size()) {

            FirebaseAnalytics.getInstance(this).logEvent("lobby_single_copy", null);

            BattlePokemonObject poke = team.get(p);
            String cpString = getString(R.string.CP);
            String quickMove = DATA_M.getM().localizedMove(poke.quickMove);
            String chargeMove = DATA_M.getM().localizedMove(poke.chargeMove);
            String[] moveList = DATA_M.getM().processMoveSearchString(quickMove, chargeMove);
            String quickMoveStr = moveList[0];
            String chargeMoveStr = moveList[1];

            String copyString = String.format("%d&%s%d&@%s&@%s",
                    GFun.effectivePokemonNum(poke.pokemonNum), cpString, poke.cp(), quickMoveStr, chargeMoveStr);
            ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Pkmn search string", copyString);
            clipboard.setPrimaryClip(clip);
            String msgString = String.format(getString(R.string.single_poke_copy_text), poke.pokemonName());
            Toast.makeText(this, msgString, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Available only on the development project. For a host, it writes status 2 for each guest.
     */
    void testing() {
        if (!GFun.isFirebaseDev()) {
            return;
        }
        if (isHost && lobby.guests != null) {
            for (LobbyUser user: lobby.guests) {
                String userId = user.userId;

                DatabaseReference guestState = ref.child("g").child(userId).child("s");
                guestState.setValue(2);
            }
        }

    }

    /**
     * On page 0, submit is enabled once Q1 is answered, and yes-to-all is disabled after a No. On
     * later pages both are enabled.
     */
    void updateFeedbackButtonAlpha() {
        if (finishLayout == null) return;

        Button btnYesToAll = (Button) finishLayout.findViewById(R.id.yes_to_all_button);
        Button btnSubmit = (Button) finishLayout.findViewById(R.id.submit_button);

        if (fbCurPage == 0) {
            RadioButton q1NoButton = (RadioButton) feedbackPage0.findViewById(R.id.q1_no);
            RadioButton q1YesButton = (RadioButton) feedbackPage0.findViewById(R.id.q1_yes);

            boolean answered = q1NoButton.isChecked() || q1YesButton.isChecked();
            if (answered) {
                btnSubmit.setAlpha(1f);
                btnSubmit.setEnabled(true);
            } else {
                btnSubmit.setAlpha(0.4f);
                btnSubmit.setEnabled(false);
            }

            if (q1NoButton.isChecked() && fbCurPage == 0) {
                btnYesToAll.setAlpha(0.4f);
                btnYesToAll.setEnabled(false);
            } else {
                btnYesToAll.setAlpha(1f);
                btnYesToAll.setEnabled(true);
            }
        } else {
            btnYesToAll.setAlpha(1f);
            btnYesToAll.setEnabled(true);

            btnSubmit.setAlpha(1f);
            btnSubmit.setEnabled(true);
        }
    }

    /**
     * Rebuilds the page list in the order page 0, then name mismatch, then non-participation.
     * Extra pages are built on first need, and only for hosts.
     */
    void updateFeedbackButtonText() {
        fbHasNameMismatch = false;
        fbNonParticipation = false;
        if (isHost) {
            RadioButton q5NoButton = (RadioButton) feedbackPage0.findViewById(R.id.q5_no);
            if (q1Yes.isChecked()) {
                fbNonParticipation = true;
            } else {
                fbNonParticipation = false;
            }

            if (q5NoButton.isChecked()) {
                fbHasNameMismatch = true;
            }
        }

        feedbackPages.clear();
        feedbackPages.add(feedbackPage0);

        if (fbHasNameMismatch) {
            if (feedbackPage1 == null) feedbackPage1 = createFeedbackPage1();
            feedbackPages.add(feedbackPage1);
        }

        if (fbNonParticipation) {
            if (feedbackPage3 == null) feedbackPage3 = createFeedbackPage3();
            feedbackPages.add(feedbackPage3);
        }

        updateFeedbackButtonText2();
    }


    void updateFeedbackButtonText2() {
        Button btnYesToAll = (Button) finishLayout.findViewById(R.id.yes_to_all_button);
        Button btnSubmit = (Button) finishLayout.findViewById(R.id.submit_button);

        // "Next" while more pages follow, "Submit" on the last page.
        if (fbCurPage + 1 < feedbackPages.size()) {
            btnSubmit.setText(getString(R.string.next));
        } else {
            btnSubmit.setText(getString(R.string.Submit));
        }

        if (fbCurPage == 0) {
            btnYesToAll.setText(getString(R.string.yes_to_all));
        } else {
            btnYesToAll.setText(GFun.capitalizeFully(getString(R.string.BACK)));
        }

    }

    void updateFinishButtonHidden() {
        // Returns early when called before onCreate has found the button.
        if (finishButton == null) return; // view not loaded yet

        if (needToShowFinishButton()) {
            finishButton.setVisibility(View.VISIBLE);
        } else {
            finishButton.setVisibility(View.GONE);
        }
    }

    void updateGuestTimerLabel() {
        TextView label = guestCountdownLabel;
        if (label != null) {
            LobbyUser me = lobby.findLobbyUser(myUserId());
            if (me == null || me.lastActionTime == null) return;

            // getTime() / 1000 is long division, so the time is counted in whole seconds.
            double currentTime = new Date().getTime() / 1000;
            double t = Math.max(currentTime - (me.lastActionTime.getTime() / 1000), 0);

            // Example: with a 120 s timeout and a last action 130 s ago, t is -10, so the label
            // shows "timed out" in red.
            t = GFun.RAID_READY_TIME_OUT - t;
            String timeStr = String.format("%d", (int) t);

            if (t < 0) {
                // A negative value is not drawn while leaving, so the label does not flash "timed
                // out".
                if (closingView) {
                    return;
                }

                timeStr = getString(R.string.timed_out);
            }

            String labelStr = String.format("%s: %s", getString(R.string.time_left), timeStr); // time label

            Spannable spannable = new SpannableString(labelStr);
            if (!GFun.isEmptyString(timeStr)) {
                int start = labelStr.indexOf(timeStr);
                int end = start + timeStr.length();

                if (start >= 0) {
                    int color;
                    if (t < 0.0) {
                        color = GFun.getColorC(R.color.md_red_400, this);
                    } else {
                        color = GFun.getColorC(R.color.dark_black, this);
                    }

                    spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            label.setText(spannable, TextView.BufferType.SPANNABLE);
        }
    }

    void updateGuestView() {
        if (lobby.host == null) return;

        // Copies the host code only on the first call that has a host.
        if (!guestCopiedToClipboard) {
            copyFriendInviteToClipboard();
            guestCopiedToClipboard = true;
        }

        TextView hostNameLabel = (TextView) findViewById(R.id.guest_name_label);
        TextView hostCodeLabel = (TextView) findViewById(R.id.guest_code_label);
        hostNameLabel.setText(lobby.host.trainerName);
        hostCodeLabel.setText(lobby.host.trainerCodeString(true));

        (findViewById(R.id.guest_layout)).setVisibility(View.VISIBLE);
    }

    /**
     * Counts REQUEUE_TIME_OUT down from requeueTime, or from the removal record's "c" time for
     * removed guests, and reposts itself every second.
     */
    void updateOfferText() {
        if (requeueTimerHandler == null) {
            requeueTimerHandler = new Handler(Looper.getMainLooper());
        }

        long startTimeS = 0;
        if (lobby != null && lobby.requeueTime != null) {
            startTimeS = lobby.requeueTime.getTime() / 1000;
        }

        if (isRemoved) {
            // guest was removed, use the time set while removing the guest
            Map data = null;
            if (lobby != null && lobby.removedGuests != null) {
                data = lobby.removedGuests.get(myUserId());
            }
            if (data != null) {
                startTimeS = ServerHelper.processLong(data.get("c")) / 1000;
            }
        }

        double currentTime = new Date().getTime() / 1000;
        double dt = currentTime - startTimeS;
        int t = GFun.REQUEUE_TIME_OUT - (int) dt;

        // A removed guest is dismissed when more than 10 s past the offer and after at least 7
        // ticks.
        if (isRemoved && t < -10.0 && offerTextUpdateCount >= 7) {
            FirebaseAnalytics.getInstance(this).logEvent("raid_lobby_retry_timeout", null);
            dismissView(); // timeout
            return;
        }

        offerTextUpdateCount += 1;

        String valueStr = String.format("%d", Math.max(t, 0));

        // Reposted before drawing, so the countdown continues even without a label.
        requeueTimerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateOfferText();
            }
        }, 1000);

        TextView label = retryOfferText;

        if (retryOfferText != null) {
            String labelStr = String.format(getString(R.string.offer_ends_in), Math.max(t, 0));

            Spannable spannable = new SpannableString(labelStr);
            if (!GFun.isEmptyString(valueStr)) {
                int start = labelStr.indexOf(valueStr);
                int end = start + valueStr.length();

                if (start >= 0) {
                    spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            label.setText(spannable, TextView.BufferType.SPANNABLE);
        }
    }

    void updateScrollViewBottom() {
        // ScrollView
        int bottomMargin = GFun.dp2px(getResources(), 10);
        // Base margin is 10 dp, plus 50 dp for ads. Any visible bottom button adds 53 dp to the
        // scroll padding. Example: ads on and a button visible give 113 dp.
        if (!DATA_M.getM().disableAds) {
            bottomMargin += GFun.dp2px(getResources(), 50);
        }
        boolean buttonVisible = false;

        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lockButton.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, bottomMargin);
            lockButton.setLayoutParams(layoutParams);

            buttonVisible = lockButton.getVisibility() == View.VISIBLE;
        }

        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) finishButton.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, bottomMargin);
            finishButton.setLayoutParams(layoutParams);

            buttonVisible = buttonVisible || finishButton.getVisibility() == View.VISIBLE;
        }

        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) inviteSentButton.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, bottomMargin);
            inviteSentButton.setLayoutParams(layoutParams);

            buttonVisible = buttonVisible || inviteSentButton.getVisibility() == View.VISIBLE;
        }

        if (buttonVisible) {
            bottomMargin += GFun.dp2px(getResources(), 53);
        }
        ScrollView lobbyScrollView = (ScrollView) findViewById(R.id.lobby_scrollView);
        lobbyScrollView.setPadding(0, 0, 0, bottomMargin);
    }

    /**
     * Makes the countdown text and the host warning bold in the status label. Without a matching
     * substring, plain text is shown.
     */
    public void updateStatusText(String title, String username) {
        if (title == null) return;

        TextView statusLabel = (TextView) findViewById(R.id.status_label);

        Spannable spannable = new SpannableString(title);
        if (!GFun.isEmptyString(username)) {
            int start = title.indexOf(username);
            int end = start + username.length();

            if (start >= 0) {
                spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (lobby.status == 1 && isHost) {
            String warningStr = getString(R.string.host_do_not_start_raid);
            int start = title.indexOf(warningStr);
            int end = start + warningStr.length();

            if (start >= 0) {
                spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        statusLabel.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    void updateStatusTextLoop() {
        // Reposts itself only while the status is 0 or 1. Because lobby is replaced on each
        // snapshot, each tick reads the latest lobby.
        if (lobby.status == 0 || lobby.status == 1) {
            ArrayList<String> strings = getStatus0String();
            if (strings != null) {
                updateStatusText(strings.get(0), strings.get(1));
            }

            statusLoopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateStatusTextLoop();
                }
            }, 1000);
        }
    }

    void updateTimer() {
        // Reposted before the null check, so the loop survives a missing lobby. onDestroy stops
        // it.
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 1000);

        if (lobby == null) return;

        int i = 0;
        for (RaidLobbyUserView v : userViews) {
            // The host row gets its timer flag only at status 2.
            boolean host = i == 0 && lobby.status == 2;
            v.updateTimer(host, lobby.requeueStatus > 0);
            i++;
        }

        updateGuestTimerLabel();
    }

    void updateViews() {
        // A host whose host entry is missing is filled in from the signed-in user. If the
        // signed-in user is missing or has a different id, the screen closes.
        if (isHost && lobby.hostId != null && lobby.host == null) {
            PokeGenieUser user = SignInManager.manager().signedInUser;

            if (user == null || (user.userId != null && !user.userId.equals(lobby.hostId))) {
                // host log out
                if (callback != null) {
                    callback.dismissAndShowAlert(getString(R.string.invalid_lobby), getString(R.string.something_went_wrong), 0);
                }
                FirebaseAnalytics.getInstance(this).logEvent("raid_lobby_error_5", null);

                dismissView();
                return;
            }

            lobby.host = new LobbyUser();
            lobby.host.trainerName = user.trainerName;
            lobby.host.trainerCode = user.trainerCode;
            lobby.host.userId = user.userId;
            lobby.host.status = 0;
        }

        {
            // host
            RaidLobbyUserView v = userViews.get(0);
            v.setVisibility(View.VISIBLE);

            v.update(lobby.host, true);
        }

        for (int i = 1; i < userViews.size(); ++i) {
            // guests
            RaidLobbyUserView v = userViews.get(i);
            v.setVisibility(View.VISIBLE);
            // Guest rows past the current count get null and render as empty slots.
            if (lobby.guests != null && i - 1 < lobby.guests.size()) {
                v.update(lobby.guests.get(i - 1), false);
            } else {
                v.update(null, false);
            }
        }

        {
            // extra players
            TextView extraPlayersLabel = (TextView) findViewById(R.id.additional_trainers_text);
            View divider3 = findViewById(R.id.additional_trainers_divider);

            if (lobby.extraPlayers > 0) {
                String valueStr = "";
                // Three or more extra players show as "≥ n".
                if (lobby.extraPlayers >= 3) {
                    valueStr = String.format("≥ %d", lobby.extraPlayers);
                } else {
                    valueStr = String.format("%d", lobby.extraPlayers);
                }
                String labelStr = String.format("%s: %s", getString(R.string.extra_players_joining_lobby_text), valueStr);

                Spannable spannable = new SpannableString(labelStr);
                if (!GFun.isEmptyString(valueStr)) {
                    int start = labelStr.indexOf(valueStr);
                    int end = start + valueStr.length();

                    if (start >= 0) {
                        spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                extraPlayersLabel.setText(spannable, TextView.BufferType.SPANNABLE);

                divider3.setVisibility(View.VISIBLE);
                extraPlayersLabel.setVisibility(View.VISIBLE);
            } else {
                divider3.setVisibility(View.GONE);
                extraPlayersLabel.setVisibility(View.GONE);
            }
        }

        String statusStr = "";
        String actionStr = null;
        TextView copyAgainLabel = (TextView) findViewById(R.id.copy_again_label);
        TextView inviteLabel = (TextView) findViewById(R.id.invite_label);
        LinearLayout hostInstructionSection = (LinearLayout) findViewById(R.id.host_instruction_section);

        if (isHost) {
            // Host actions are hidden first, then the status branches show the ones that apply.
            copyAgainLabel.setVisibility(View.GONE);
            inviteLabel.setVisibility(View.GONE);
            inviteSentButton.setVisibility(View.GONE);
            lockButton.setVisibility(View.GONE);
            hostInstructionSection.setVisibility(View.GONE);
        }

        if (lobby.status == 0 || lobby.status == 1) {

            ArrayList<String> strings = getStatus0String();
            if (strings != null) {
                statusStr = strings.get(0);
                actionStr = strings.get(1);
            }

            // Status 0 and 1 restart the status loop, so only one chain runs.
            if (statusLoopHandler != null) {
                statusLoopHandler.removeCallbacksAndMessages(null);
            } else {
                statusLoopHandler = new Handler(Looper.getMainLooper());
            }
            statusLoopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateStatusTextLoop();
                }
            }, 1000);

        } else if (lobby.status == 2) {
            statusStr = getString(R.string.raid_status_host_invite);
            if (isHost) {
                // At status 2 the guest names are copied once and the phone vibrates.
                if (!hostCopiedToClipboard) {
                    copyInviteToClipboard();
                    hostCopiedToClipboard = true;
                    GFun.viboratePhone(this);
                }

                statusStr = String.format("%s\n\n%s", statusStr, getString(R.string.invite_copy));

                copyAgainLabel.setVisibility(View.VISIBLE);
                inviteSentButton.setVisibility(View.VISIBLE);
                hostInstructionSection.setVisibility(View.VISIBLE);
            }
        } else if (lobby.status == 3) {
            statusStr = getString(R.string.raid_status_host_invite_sent);

            // Guests vibrate once when the invite is sent.
            if (!isHost && !inviteSentAlerted) {
                GFun.viboratePhone(this);
                inviteSentAlerted = true;
            }
        }

        updateFinishButtonHidden();
        updateScrollViewBottom();

        updateStatusText(statusStr, actionStr);
    }

    void updateWeatherIndex(final int i) {
        // Writes only a changed value. On success the simulation reruns with the new weather, and
        // the dialog closes either way.
        if (lobby.weatherIndex != i) {
            ref.child("wtr").setValue(i).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        lobby.weatherIndex = i;
                        simCalc = false;
                        runBattleSimIfDataAvaliable();
                    }
                }
            });
        }

        if (activeBaseDialog != null) {
            activeBaseDialog.dismiss();
            activeBaseDialog = null;
        }
    }

    /**
     * Opens the details modal for a user. isFakeUser is true for the host row and blocks removal.
     */
    void userInfoTapped (final LobbyUser user, boolean isFakeUser) {
        if (null == user)
            return;

        final float MIN_WIDTH = 30.0f;
        int dialogWidth = (int)(GFun.getScreenWidth() - cpUtils.dp2px(getResources(), MIN_WIDTH));

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.raid_user_details_modal, null);
        final Dialog alertDialog = new Dialog(this);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView titleText = (TextView) layout.findViewById(R.id.title_text);
        titleText.setText(user.trainerName);

        TextView raidLevelBText = (TextView)layout.findViewById(R.id.raid_level_battle_text);
        raidLevelBText.setText(String.format("%d", user.battleLevel));

        TextView raidLevelHText = (TextView)layout.findViewById(R.id.raid_level_host_text);
        raidLevelHText.setText(String.format("%d", user.hostLevel));

        View teamSection = (View)layout.findViewById(R.id.team_section);
        if (user.team > 0 && user.team <= 3) {
            int themeColor = 0;
            teamSection.setVisibility(View.VISIBLE);

            themeColor = PlayerTeamAdapter.getTeamColor(user.team);

            ImageView teamImage = (ImageView) layout.findViewById(R.id.team_image);
            TextView teamValueText = (TextView) layout.findViewById(R.id.team_value);
            TextView teamText = (TextView) layout.findViewById(R.id.team_text);
            teamText.setText(String.format("%s: ", getString(R.string.Team)));

            if (user.team > 0 && user.team <= 3) {

                teamImage.setVisibility(View.VISIBLE);
                teamImage.setColorFilter(GFun.colorFilterFromColor(themeColor));

                if (user.team == 1) {
                    teamValueText.setText(getString(R.string.Mystic));
                    teamImage.setImageResource(R.drawable.teams_blue);
                }
                else if (user.team == 2) {
                    teamValueText.setText(getString(R.string.Valor));
                    teamImage.setImageResource(R.drawable.teams_red);
                }
                else if (user.team == 3) {
                    teamValueText.setText(getString(R.string.Instinct));
                    teamImage.setImageResource(R.drawable.teams_yellow);
                }

                teamValueText.setTextColor(themeColor);
            } else {
                teamImage.setVisibility(View.GONE);
                teamValueText.setTextColor(GFun.getColorC(R.color.dark_black, this));
                teamValueText.setText(R.string.not_selected);
            }
        }
        else {
            teamSection.setVisibility(View.GONE);
        }

        View dvSection = layout.findViewById(R.id.damage_verification_section);
        // Damage verification shows for tier 5 and above.
        if (tier >= 5) {
            dvSection.setVisibility(View.VISIBLE);
            TextView dvText = (TextView) layout.findViewById(R.id.damage_verification_text);
            TextView dvTextValue = (TextView) layout.findViewById(R.id.damage_verification_value_text);

            String dvStrFmt = "%s: ";

            SpannableString dvSpanString = new SpannableString(String.format(dvStrFmt, getString(R.string.damage_verification)));
            dvText.setText(dvSpanString, TextView.BufferType.SPANNABLE);

            ImageView tmpImage = (ImageView) layout.findViewById(R.id.damage_image);

            if (user.damageVerifiedLevel > 0) {
                tmpImage.setVisibility(View.VISIBLE);
                tmpImage.setImageResource(RaidQueueManager.damageImageForLevel(user.damageVerifiedLevel));
                dvTextValue.setVisibility(View.GONE);
            }
            else {
                tmpImage.setVisibility(View.GONE);
                dvTextValue.setVisibility(View.VISIBLE);
            }
        }
        else {
            dvSection.setVisibility(View.GONE);
        }

        TextView levelText = (TextView) layout.findViewById(R.id.trainer_level_text);
        TextView levelTextValue = (TextView) layout.findViewById(R.id.trainer_level_value);
        levelTextValue.setText(String.format("%d", user.trainerLevel));
        String levelStrFmt = "%s: ";

        SpannableString levelSpanString = new SpannableString(String.format(levelStrFmt, getString(R.string.trainer_level)));
        levelText.setText(levelSpanString, TextView.BufferType.SPANNABLE);

        final View flagView = layout.findViewById(R.id.flag_section);

        // The report flag shows only while the user has no report stored and is not this user. Yes
        // stores 2 and No stores 1; both hide the flag.
        boolean reportVisible = savedLobbyContext != null &&
                savedLobbyContext.reprtedUsers != null &&
                savedLobbyContext.reprtedUsers.get(user.userId) == null &&
                ! user.userId.equals(myUserId());

        if (reportVisible) {
            flagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (final View v){
                    String dialogTitle = String.format(getString(R.string.report_username), user.trainerName);
                    String reportText  = String.format(getString(R.string.report_trainer_level_full), user.trainerName, user.trainerLevel);

                    final AlertDialog.Builder alertDialogBuilder = GFun.getAlertDialogWithTitle(dialogTitle, reportText, RaidLobbyActivity.this);

                    //yes button

                    alertDialogBuilder.setNegativeButton(R.string.Yes, new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface arg0,int arg1){
                            GFun.displayAlertDialog(getString(R.string.report_trainer_confirm), RaidLobbyActivity.this);
                            savedLobbyContext.reprtedUsers.put(user.userId, 2);
                            saveLobbyContext();

                            flagView.setVisibility(View.INVISIBLE);
                        }
                    });

                    alertDialogBuilder.setPositiveButton(R.string.No, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            savedLobbyContext.reprtedUsers.put(user.userId, 1);
                            saveLobbyContext();

                            flagView.setVisibility(View.INVISIBLE);
                        }
                    });

                    alertDialogBuilder.setNeutralButton(R.string.Cancel, null);

                    alertDialogBuilder.show();
                }
            });
        } else {
            flagView.setVisibility(View.INVISIBLE);
        }

        boolean userRemoveDisabled = savedLobbyContext != null && (savedLobbyContext.disableRemoveUser.get(user.userId) != null);

        boolean localRemove = removeUserRequest != null  && removeUserRequest.contains(user.userId);


        // Removal needs a host, a guest at status 2 or above, no block or pending request, and
        // fewer than 2 retries. With retried 0 the lobby must be at status 2, and with retried 1
        // at status 1. A locked lobby blocks removal.
        boolean canRemoveUser = isHost && ! isFakeUser &&
            ! userRemoveDisabled && ! localRemove &&
            user.status >= 2 &&
            lobby != null && lobby.retried < 2;

        if (GFun.isValidString(FirebaseRemoteConfig.getInstance().getString("disable_remove_user")))
            canRemoveUser = false;

        if (lobby != null) {
            if (lobby.retried == 0 && lobby.status != 2)
                canRemoveUser = false;

            if (lobby.retried == 1 && lobby.status != 1)
                canRemoveUser = false;

            if (lobby.lobbyLocked)
                canRemoveUser = false;

            if (canRemoveUser && lobby.status == 2) {
                long t = new Date().getTime() / 1000; // current time in seconds since epoch
                LobbyUser host = lobby.host;

                if (host != null && host.lastActionTime != null) {
                    // At status 2 removal closes removePlayerTime seconds after the host's last
                    // action. Example: a limit of 60 and an action 61 s ago block it.
                    double timeFromWarped = Math.max(t - host.lastActionTime.getTime() / 1000, 0);

                    if (timeFromWarped > GFun.removePlayerTime)
                        canRemoveUser = false;
                }
            }
        }

        LinearLayout removeUserSection = (LinearLayout)layout.findViewById(R.id.remove_user_section);
        View bottomPadding = layout.findViewById(R.id.bottom_padding);

        if (canRemoveUser) {
            // The padding is hidden while the remove row fills the space.
            bottomPadding.setVisibility(View.GONE);

            removeUserSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    kickUserPressed(user);
                }
            });
        }
        else {
            removeUserSection.setVisibility(View.GONE);
        }

        ImageButton closeButton = (ImageButton) layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activeBaseDialog != null) {
                    activeBaseDialog.dismiss();
                    activeBaseDialog = null;
                }
            }
        });

        alertDialog.setContentView(layout);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(alertDialog.getWindow().getAttributes());
        params.width = dialogWidth;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        alertDialog.show();
        alertDialog.getWindow().setAttributes(params);
        activeBaseDialog = alertDialog;
    }

    void yesToAllPressed() {
        if (null == finishLayout)
            return;

        // Acts as Back on later pages. On page 0 it checks Yes for Q1, Q2, Q4 and Q5, and Q1's
        // listener then updates the sections.
        if (fbCurPage > 0) {
            feedbackTransitionToPage(fbCurPage - 1, true);
        }
        else {
            RadioButton q1Yes = (RadioButton) feedbackPage0.findViewById(R.id.q1_yes);
            RadioButton q2Yes = (RadioButton) feedbackPage0.findViewById(R.id.q2_yes);
            RadioButton q4Yes = (RadioButton) feedbackPage0.findViewById(R.id.q4_yes);
            RadioButton q5Yes = (RadioButton) feedbackPage0.findViewById(R.id.q5_yes);

            q1Yes.setChecked(true);
            q2Yes.setChecked(true);
            q4Yes.setChecked(true);
            q5Yes.setChecked(true);

            feedbackPage0.findViewById(R.id.questions_2_section).setAlpha(1.0f);
            feedbackPage0.findViewById(R.id.questions_3_4_section).setAlpha(1.0f);

            updateFeedbackButtonText();
            updateFeedbackButtonAlpha();
        }
    }
}
