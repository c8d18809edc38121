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

public  class RaidLobbyActivity extends BaseActivity {

    static private int MAX_GUESTS = 5;

    private ServerLobby lobby;
    private String raidId;
    private String pokemonId;
    private String lobbyId;
    private int tier;
    private boolean isHost;
    private DatabaseReference ref;
    ValueEventListener refHandle = null;
    private Handler placementHandler = null;
    private Handler lobbyPlacementHandler = null;
    private Handler readyCheckHandler = null;
    private Handler statusLoopHandler = null;
    private Handler timerHandler = null;
    private Handler requeueTimerHandler = null;

    public boolean hostCopiedToClipboard = false;
    public boolean guestCopiedToClipboard = false;
    public boolean wentToBackground;
    public boolean wentToBackgroundGuest = false;

    public boolean needResumeLobbyTimer = false;
    public boolean readyButtonPressed = false;

    private Button finishButton = null;
    private Button lockButton = null;
    private Button inviteSentButton = null;
    TextView guestCountdownLabel = null;


    protected Dialog finishDialog = null;
    protected RelativeLayout finishLayout = null;
    LinearLayout fbContentView = null;
    public ArrayList<RaidLobbyUserView> userViews;

    public int raidFailedSelectedIndex = -1;

    int lastLobbyPosition;

    private int dbNum = 0;

    private TextView lobbyPlacementLabel = null;
    long matchedTime = 0;

    public int guestInviteSentCount = 0;

    private Dialog retryQueueDialog = null;
    private Dialog reportHostDialog = null;

    private boolean noPenalty;
    public TextView retryOfferText = null;

    private Menu contextMenu = null;

    private boolean inviteSentAlerted = false;

    String generalPasteString = null;

    public  boolean resuming = false;

    private RaidLobbyCallback callback;

    ArrayList<BattlePokemonObject> firstTeam = null;
    ArrayList<BattlePokemonObject> secondTeam = null;
    ArrayList<BattlePokemonObject> thirdTeam = null;

    private int currentTeamNum = 0;
    private int maxTeamNum = 0;

    SaveLobbyContext savedLobbyContext = null;

    MenuItem copyTraninerNamesItem = null;
    MenuItem changeWeatherItem = null;
    MenuItem copyTeamItem = null;

    private boolean simCalc;
    int offerTextUpdateCount = 0;

    public int express = 0;

    private boolean closingView;

    boolean isRemoved = false;




    /**
     * Does nothing when raidId is null. The pokemon id is the part of raidId before the first "-":
     * "a-b-c" gives "a", and an id with no "-" is used whole.
     */
    static  public void createAndSaveRaidContext(
            String lobbyId,
            boolean isHost,
            String raidId,
            int dbNum,
            long matchedTime
    )  {

        if (raidId == null) {
            return;
        }


        String[] ids = raidId.split("-");
        String pokemonId = ids[0];

        SaveLobbyContext lobbyContext = new SaveLobbyContext();

        lobbyContext.lobbyId = lobbyId;
        lobbyContext.pokeId = pokemonId;
        lobbyContext.isHost = isHost;
        lobbyContext.raidId = raidId;
        lobbyContext.dbNum = dbNum;
        lobbyContext.matchedTime  = matchedTime;

        DATA_M.getM().saveLobbyContextToFile(lobbyContext);
    }

    /**
     * Team indexes other than 0 to 2 leave the party view unchanged.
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
            // currentTeamNum counts from zero, so index 0 is shown as team 1.
            String textStr = String.format(getString(R.string.team_num), currentTeamNum + 1);
            teamText.setText(textStr);
        }
    }


    /**
     * Writes this user's status under g/<userId>/s. The handler may be null. On failure it gets
     * the task's exception, and on success it gets null with true. ref must already be set.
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
     * Same as changeGuestStatus, but writes under the ho/<userId>/s node.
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


    void changeWeatherPressed() {

        int containerWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30f));

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout dialogRoot = (LinearLayout) inflater.inflate(R.layout.weather_modal, null);

        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        // Stays -1 when there is no lobby, so no weather row is highlighted. Rows 0 to 7 pass
        // their own index to updateWeatherIndex.
        int weatherIndex = -1;
        if (lobby != null) {
            weatherIndex = lobby.weatherIndex;
        }


        int selectedColor = GFun.getColorC(R.color.md_grey_200, this);

        LinearLayout buttonLayout = (LinearLayout) dialogRoot.findViewById(R.id.not_selected);
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                if (activeBaseDialog != null) {
                    activeBaseDialog.dismiss();
                    activeBaseDialog = null;
                }
            }
        });

        dialog.setContentView(dialogRoot);

        // The attributes are copied before show() and applied after it, so that only width and
        // height change. Width is the screen width minus 30 dp, converted to pixels.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = containerWidth;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();

        dialog.getWindow().setAttributes(layoutParams);

        // The cancel row dismisses through activeBaseDialog rather than the local dialog, so this
        // assignment is what lets cancel close it.
        activeBaseDialog = dialog;

    }

    /**
     * Marks this user ready by writing status 2 to their guest node, and retries every 1000 ms
     * until a write succeeds. It does nothing when the remote-config flag is set, the lobby is
     * missing, this user is not listed in it, or their status is already 2 or higher.
     */
    void checkMyReadyStatus() {

        if (GFun.isValidString(FirebaseRemoteConfig.getInstance().getString("disable_lobby_ready_check"))) {
            return;
        }

        // Clearing pending callbacks first keeps at most one retry loop alive, even when this is
        // called again while a retry is waiting.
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

        if (lobbyUser.status >= 2) {
            return;
        }


        changeGuestStatus(2, new PGNetworkHandler() {
            @Override
            public void finished(Exception exception, boolean success) {
                if (!success) {
                    readyCheckHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkMyReadyStatus();
                        }
                    }, 1000);
                } else {
                    // savedLobbyContext must be set before a write can succeed, or this line
                    // throws inside the completion callback.
                    savedLobbyContext.userStatus = 2;
                    saveLobbyContext();

                }
            }
        });
    }


    /**
     * Schedules one ready check after delay milliseconds. Any earlier pending check or retry is
     * cancelled, so of several quick calls only the last one's delay applies.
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
     * The placement label and its timer stay only for a host whose lobby is missing, or is at
     * status 0 or below and not yet placed. In every other case both are torn down and nulled, so
     * later calls do nothing further. Returns true when they are hidden.
     */
    boolean checkPlacementLabel() {

        boolean hide = true;
        if (isHost) {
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
     * Only a host can time out here, and the alert is shown as a side effect. Guests always get
     * false.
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
            showRetryQueueModal(false);
            return;
        }


        // From status 3 on, a visible finish button sends the press straight to finishPressed().
        // Otherwise a confirmation is shown first. finishButton must be non-null at this point.
        if (lobby != null && lobby.status >= 3) {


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

        // Leaving counts as penalty-free when the guest list is null or empty, or when the lobby
        // is at status 0 with noPenalty set. With no lobby, this stays false unless the host-hang
        // case below applies.
        boolean noGuests  = (lobby != null && (lobby.guests == null || lobby.guests.size() == 0));
        if (!noGuests) {
            noGuests = (lobby != null && lobby.status == 0 && noPenalty);
        }
        // A guest whose host has timed out is also treated as penalty-free. That guest gets a
        // dialog that logs an event and closes the view without calling leaveRaid().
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

        if (!hostHung) {
            if (noGuests) {
                alert = alert.setPositiveButton(buttonStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        leaveRaid();
                    }
                });

            } else {
                // In the penalty case the leave action sits on the negative button. It still calls
                // leaveRaid(), the same as the positive button in the penalty-free case.
                alert = alert.setNegativeButton(buttonStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        leaveRaid();
                    }
                });
            }
        } else {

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



    void copyAgainPressed() {
        String inviteText = copyInviteToClipboard();
        String messageStr = String.format(getString(R.string.copied_to_clipboard), inviteText);
        GFun.displayAlertDialog(messageStr,this);
    }

    /**
     * Needs a non-null lobby. With no host it returns "" and leaves the clipboard untouched. A
     * clipboard failure is ignored, and the code is still returned.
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
     * Does nothing, and logs nothing, while generalPasteString is null.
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
     * Never returns null. A missing invite string becomes "", and a clipboard failure is ignored,
     * so the caller still shows the text.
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
     * Only team indexes 0 to 2 are copied. Any other index, or a null team, skips both the copy
     * and the analytics event.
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


    RadioButton q1No;
    RadioButton q1Yes;

    SegmentedGroup question6Switch;
    RadioButton q6No;
    RadioButton q6Yes;

    Spinner feedbackLeaveSpinner;

    TipAdapter tipAdapter;
    Spinner tipSpinner;

    View feedbackPage0;
    View feedbackPage1;
    View feedbackPage2;
    View feedbackPage3;

    ArrayList<View> feedbackPages;

    ArrayList<View> feedbackNameMismatchArray;
    ArrayList<View> feedbackLeaveConditionArray;
    ArrayList<View> feedbackNonPartArray;

    int fbCurPage;
    boolean fbHasNameMismatch;
    boolean fbNonParticipation;

    ArrayList<String> feedbackLeaveUserIdArray;

    HashSet<String> removeUserRequest;


    /**
     * Builds one tappable row per guest, tagged with the guest's userId and added to
     * feedbackNameMismatchArray. Whether a row is selected is held only in its check image's
     * visibility. Requires lobby.guests and feedbackNameMismatchArray to be non-null.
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

                    // Tapping toggles the check between VISIBLE and INVISIBLE. INVISIBLE rather
                    // than GONE keeps the row's layout from shifting.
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


            // Only the last guest's row hides its divider, so no line is drawn below the list.
            if (index == lobby.guests.size()-1) {
                View dividerView = selectView.findViewById(R.id.divider_view);
                dividerView.setVisibility(View.GONE);
            }


            index += 1;
        }



        return feedbackView;

    }

    /**
     * Builds one row per guest, each with its own report spinner adapter, tagged with the userId
     * and added to feedbackNonPartArray. Needs lobby.guests and feedbackNonPartArray to be
     * non-null.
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
     * Spinner positions 0 to 3 hold reasons 0, 1, 2 and 4, so a selected position equals the
     * string suffix only for the first three. Each call builds a fresh adapter with a fully
     * transparent white background and every item bold.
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

}
