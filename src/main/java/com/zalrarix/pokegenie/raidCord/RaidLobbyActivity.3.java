package com.zalrarix.pokegenie.raidCord;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BattleSimulator.Data.PokemonID;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.GlobalState;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.signIn.PokeGenieUser;
import com.zalrarix.pokegenie.signIn.SignInManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class RaidLobbyActivity extends BaseActivity {
    private int dbNum = 0;
    private DatabaseReference ref;
    private String lobbyId;
    private String raidId;
    private String pokemonId;
    private boolean isHost;
    private ServerLobby lobby;
    ArrayList<View> feedbackPages;
    int lastLobbyPosition;
    private int tier;
    private RaidLobbyCallback callback;
    private boolean closingView;
    /**
     * User ids with a removePlayer request still pending.
     */
    HashSet<String> removeUserRequest;
    void kickUser(LobbyUser user) {
        Map<String, Object> input = new HashMap<>();
        input.put("pokeId", raidId);
        input.put("lobbyId", lobbyId);
        input.put("dbNum", dbNum);
        input.put("remove_uid", user.userId);


        // Holds the user id while removePlayer is in flight. It is removed on completion whatever
        // the outcome.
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
                                // Only an exact "Rate Limit" message gets the rate-limit text. Any
                                // other message, or none, gets the generic error.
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
                            // Success depends only on the "success" key being present, not on its
                            // value. When it is absent, "invalid" picks the message.
                            boolean success = o.get("success") != null;

                            if (success) {
                                String alertMessage = String.format(getString(R.string.removed_from_lobby), user.trainerName);
                                GFun.displayAlertDialog(alertMessage, RaidLobbyActivity.this);
                                // A successful removal resets the clipboard flag so the host's
                                // copied state no longer counts.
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
                                GFun.displayAlertDialogWithTitle(getString(R.string.request_failed),
                                        String.format("%s (%d)",getString(R.string.something_went_wrong),invalid), RaidLobbyActivity.this);
                                FirebaseAnalytics.getInstance(RaidLobbyActivity.this).logEvent(String.format("remove_user_fail_%d", invalid), null);
                            }
                        }
                    }
                });
    }

    void kickUserPressed(LobbyUser user) {
        PokeGenieUser pokeGenieUser = SignInManager.manager().signedInUser;
        // The level check runs only when a user is signed in. Otherwise the dialog still opens,
        // and the server's code 16 reports the same level requirement.
        if (pokeGenieUser!= null) {
            if (pokeGenieUser.hostLevel < 5) {
                GFun.displayAlertDialogWithTitle(getString(R.string.unable_to_remove),
                        getString(R.string.remove_lvl_require), this);
                return;
            }
        }

        AlertDialog.Builder builder;
        // The themed dialog is used only from Lollipop up; earlier versions get the default theme.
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
                // The surrounding base dialog is closed after either choice; Cancel leaves it
                // open.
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

    public boolean wentToBackground;
    public boolean hostCopiedToClipboard = false;
    public boolean wentToBackgroundGuest = false;

    private Button finishButton = null;
    private Button lockButton = null;
    private Button inviteSentButton = null;
    ArrayList<View> feedbackNameMismatchArray;
    ArrayList<String> feedbackLeaveUserIdArray;
    ArrayList<View> feedbackLeaveConditionArray;
    ArrayList<View> feedbackNonPartArray;

    void leaveRaid() {
        if (isHost) {
            addFullScreenLoaderView();
            // Set before the request so other paths know the screen is closing. Reset on failure
            // so the user can try again.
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
                            // The loader is removed before the result is checked so it never stays
                            // up after an error.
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
            // Guests call leaveRaid, while the host above calls leaveLobby. Both send the same
            // pokeId, lobbyId and dbNum.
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
                                // Runs before dismissView so guest-side cleanup happens while the
                                // activity is still alive.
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

    public void leftPressed() {
        // Team index stops at 0; a press at the first team does nothing.
        if (currentTeamNum > 0) {
            currentTeamNum--;
            updateTeamText();
            updateTeamData();
        }
    }

    void lockRoomPressed() {
        // Disabled until the call completes so repeated taps cannot send overlapping lockLobby
        // requests. It is re-enabled on every outcome.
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
                                // A "failed" entry other than 1 shows an error, while a missing
                                // entry or a value of 1 counts as locked. A null or non-map result
                                // leaves the button visible with no alert.
                                if (o2!=null && ServerHelper.processInt(o2) != 1) {
                                    GFun.displayAlertDialogWithTitle(
                                            getString(R.string.request_failed), getString(R.string.something_went_wrong), RaidLobbyActivity.this);
                                } else {
                                    failed = false;
                                }
                            }
                            if (!failed) {
                                // Alpha is also zeroed, and the scroll view bottom is recalculated
                                // because hiding the button changes the layout.
                                lockButton.setVisibility(View.GONE);
                                lockButton.setAlpha(0);
                                updateScrollViewBottom();
                            }
                        }
                    }
                });
    }

    private TextView lobbyPlacementLabel = null;

    long matchedTime = 0;

    String myUserId() {
        SignInManager sim = SignInManager.manager();
        String userId = sim.getUserId();
        return userId;
    }

    public boolean resuming = false;

    boolean needToShowFinishButton() {
        if (lobby==null) {
            return false;
        }
        // Status 3 alone is not enough; the user must also have left the app since joining.
        if  (lobby.status==3 && wentToBackground)
        {
            return true;
        } else if (lobby.startedTime != null) {
            Date currentTime = new Date();
            // Both times are cut to whole seconds before subtracting, e.g. started at 1000.9 s and
            // now 1061.2 s gives 1061 - 1000 = 61, so the button shows; exactly 60 does not.
            int diff = (int) (currentTime.getTime() / 1000 - lobby.startedTime.getTime() / 1000);
            if (diff > 60) {
                return true;
            }
        }
        return false;
    }

    private int currentTeamNum = 0;

    SaveLobbyContext savedLobbyContext = null;

    @Override
    public void onBackPressed() {
        closeButtonPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This local shadows the field until it is copied into this.resuming below. Code in
        // between must use the local.
        boolean resuming = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raid_lobby);
        // Cleared in onDestroy, which also runs after the early dismissView returns below.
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

        if (resuming) {
            // A resumed session counts as having been in the background already.
            wentToBackgroundGuest = true;
        }

        // -1 means no lobby position has been received yet.
        lastLobbyPosition = -1;
        removeUserRequest = new HashSet<>();

        this.resuming = resuming;
        // The callback is handed over once and cleared from passBy so a later lobby screen cannot
        // pick up a stale one.
        callback = DATA_M.getM().passBy.raidLobbyCallback;
        DATA_M.getM().passBy.raidLobbyCallback = null;
        // Both ids are needed for the database path and server calls. Without them the screen
        // closes before any view is set up.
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

        lobby = new ServerLobby();
        lobby.guests = new ArrayList<>();

        finishButton = (Button) findViewById(R.id.finish_button);
        lockButton = findViewById(R.id.lock_room_button);
        inviteSentButton = findViewById(R.id.raid_invite_sent);

        lobbyPlacementLabel = (TextView) findViewById(R.id.lobby_position_label);

        if (isHost) {
            // Only the host tracks lobby placement.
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
            // For "X-5", pokemonId is "X" and tier is 5. Without a dash, tier keeps its default of
            // 0.
            pokemonId = tag[0];
            if (tag.length > 1) {
                tier = GFun.stringToInt(tag[1]);
            }
        }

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
            PokemonID pokeID = GFun.pokeNumFromId(pokemonId);
            PokemonObject po = DATA_M.getM().pokemonByNumber(pokeID.num, pokeID.form);
            String name;
            String form = pokeID.form;
            if (po!=null) {
                name = po.localizedName();
                // A non-normal form from the found Pokémon overrides the form parsed from the id.
                // Otherwise the id's form is used.
                if (!GFun.isNormalForm(po.form)) {
                    form = po.form;
                }
            } else {
                name = DATA_M.getM().getPokemonNameBackup(pokeID.num, pokeID.form);
            }
            String formStr = "";
            // A " (Form)" suffix is added only for a valid, non-normal form, so normal forms show
            // just the name.
            if (GFun.isValidString(form) && !GFun.isNormalForm(form)) {
                formStr = String.format(" (%s)", GFun.localizedForm(form, this));
            }
            setTitle(String.format("%s%s", name, formStr));
        }

        // Player updates live under raidLobby/<raidId>/<lobbyId>/pu in the database chosen by
        // dbNum.
        ref = ServerHelper.getRaidDatabaseRef(dbNum).getReference("raidLobby").child(raidId).child(lobbyId).child("pu");

        if (resuming) {
            SaveLobbyContext lc = DATA_M.getM().getLobbyContextFromFile();
            // Resuming relies on the context written to file by an earlier launch. Without it the
            // lobby cannot be restored, so the screen closes.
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
            // Stored as true so that, if the app restarts, the saved context is reopened as a
            // resume rather than a fresh join.
            loc.isResuming = true;
            loc.lastActionTime = new Date().getTime();
            savedLobbyContext = loc;
        }
        // Written in both branches so the file always reflects the current lobby and its
        // lastActionTime.
        saveLobbyContext();

        ScrollView scrollView = (ScrollView) findViewById(R.id.guest_scrollView);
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
            // If the "***" placeholder is missing, the label keeps its layout text with no icon.
            if (index>=0 && index+patternString.length()<=string.length()) {
                ImageSpan imageSpan = new ImageSpan(this, R.drawable.raid_invite);
                sstring.setSpan(imageSpan, index, index + patternString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                raidInsLabel3.setText(sstring);
            }
        }

        setupViews();
        updateScrollViewBottom();
    }


    public int express = 0;

    MenuItem copyTraninerNamesItem = null;
    MenuItem changeWeatherItem = null;
    MenuItem copyTeamItem = null;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.raid_lobby_menu, menu);
        // The test action is visible only against the dev Firebase project.
        if (!GFun.isFirebaseDev()) {
            MenuItem testItem = menu.findItem(R.id.action_test);
            if (testItem != null) {
                testItem.setVisible(false);
            }
        }

        // Weather can be changed only by the host and only before the lobby is placed. The item is
        // kept so it can be toggled later.
        if (isHost && lobby != null && lobby.placedTime == null) {
            MenuItem changeWeather = menu.findItem(R.id.action_change_weather);
            if (changeWeather != null) {
                changeWeather.setVisible(true);
            }
            changeWeatherItem = changeWeather;
        }

        // Copying trainer names is offered only to the host once status reaches 2. The item
        // reference is kept for later updates.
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
        // Tier 1 raids hide both the team string and the general counter string.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalState.sharedState().raidInProgress = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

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
}
