/*
 * Runs the home screen: it starts and stops the floating overlay service and, outside screenshot
 * mode, asks for a screen-capture grant first, then may open the target game app. A
 * local-broadcast receiver follows the overlay's running state. It keeps the launch button
 * current, logs overlay sessions that end early, and carries out a stop-then-restart sequence.
 * Raid data is read from a Firestore document, filtered by the signed-in user's raid pro level,
 * shown in a horizontal list and reused to build the battle simulator's defender list. A persisted
 * rating state machine decides when to ask for a store review or feedback, and the tool tiles,
 * badges and upgrade section open other activities.
 */
package com.zalrarix.pokegenie;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalrarix.pokegenie.Backup.BackUpActivity;
import com.zalrarix.pokegenie.BattleSimulator.Data.DefenderPlaceholderObject;
import com.zalrarix.pokegenie.BattleSimulator.SimulationSettingActivity;
import com.zalrarix.pokegenie.Pokedex.PokedexActivity;
import com.zalrarix.pokegenie.Reference.MoveListActivity;
import com.zalrarix.pokegenie.Reference.TypeEffectivenessActivity;
import com.zalrarix.pokegenie.Rename.RenameActivity;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.GlobalState;
import com.zalrarix.pokegenie.raidCord.RaidCordActivity;
import com.zalrarix.pokegenie.raidCord.RaidShopActivity;
import com.zalrarix.pokegenie.raidCord.ServerRaid;
import com.zalrarix.pokegenie.signIn.SignInManager;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HomeFragment extends BaseFragment implements RaidHomeCallback {
    public static boolean shouldShowUpdateDialog;

    // Intent Actions
    public static final String ACTION_INCREMENT_LEVEL = "com.zalrarix.pokegenie.ACTION_INCREMENT_LEVEL";
    /**
     * ACTION_RESTART_POKEFLY and ACTION_STOP_POKEFLY are the actions the restartPokeFly and
     * stopPokeFly receivers listen for. Those receivers are registered only with
     * LocalBroadcastManager, so senders must broadcast through it too.
     */
    public static final String ACTION_RESTART_POKEFLY = "com.zalrarix.pokegenie.ACTION_RESTART_POKEFLY";
    public static final String ACTION_START_POKEFLY = "com.zalrarix.pokegenie.ACTION_START_POKEFLY";
    public static final String ACTION_STOP_POKEFLY = "com.zalrarix.pokegenie.ACTION_STOP_POKEFLY";
    public static final String ACTION_OPEN_SETTINGS = "com.zalrarix.pokegenie.ACTION_OPEN_SETTINGS";
    /**
     * Preference key set to true once the storage permission has been requested. After that,
     * hasAllPermissions and getAllPermissions only look at the storage grant again when screenshot
     * mode is on.
     */
    public static final String REQ_STORAGE_PERMISSION = "REQ_STORAGE_PERMISSION";
    private static final String TAG = "HomeFragment";

    // Preferences
    private static final String PREF_LEVEL = "level";
    // Request Codes
    private static final int OVERLAY_PERMISSION_REQ_CODE = 1234;
    /**
     * Request codes matched in onActivityResult (overlay and screen capture) and
     * onRequestPermissionsResult (storage). All three must stay distinct so that each result
     * reaches the right branch.
     */
    private static final int SCREEN_CAPTURE_REQ_CODE = 1235;
    private static final int WRITE_STORAGE_REQ_CODE = 1236;
    /**
     * Delay used by firePokeFlyIntentDelayed before it starts the overlay service: 3000 ms, or
     * three seconds.
     */
    private static final int POGO_LAUNCH_DELAY_MILLIS = 3000;

    /**
     * Copied from DATA_M in initiateAndLoadSettings and again in startPokeGenie, then passed to
     * the overlay service intent by firePokeFlyIntent.
     */
    private int trainerLevel;
    private Spinner npTrainerLevel;

    boolean trainerLevelRed = false;
    /**
     * Bound in initiateGui and left null until then; its checked state mirrors DATA_M's
     * startWithIVision preference.
     */
    Switch ivisionSwitch = null;


    private Button launchButton;
    private DisplayMetrics displayMetrics;
    private DisplayMetrics rawDisplayMetrics;
    /**
     * Created only after a screen-capture grant in onActivityResult and ended by stopPokeGenie.
     * onStart treats null as "no capture session in this fragment" and stops an overlay left
     * running in capture mode.
     */
    private ScreenGrabber screen;
    private SharedPreferences sharedPref;
    private PokeGenieSettings settings;
    /**
     * Refreshed from settings at every start in startPokeGenie, so a change to screenshot mode
     * takes effect on the next start and not mid-session.
     */
    private boolean screenShotMode;
    /**
     * True between onResume and onPause.
     */
    boolean viewActive = false;
    private RaidHomeAdapter raidAdapter = null;
    /**
     * Backing list for the raid RecyclerView. populateRaidList clears and refills it in place and
     * then calls notifyDataSetChanged. It stays null until initiateGui runs, and
     * fetchRaidDataLogic uses that null as its guard.
     */
    private ArrayList<ServerRaid> raidListDataArray;

    SwipeRefreshLayout swipeRefreshLayout = null;
    /**
     * Epoch milliseconds of the last fetch that returned a raid list. The value 0 makes the
     * seven-second throttle in fetchRaidDataLogic let the first fetch through.
     */
    private long lastRaidFetchTime = 0;
    /**
     * Set only by initNoUI. When it is non-null, parentActivity returns it in preference to
     * getActivity.
     */
    private FragmentActivity pActivity = null;
    private boolean skipStartPogo;
    /**
     * The last running state this receiver saw. A running-to-stopped transition is detected by
     * this flag being true while the service reports not running.
     */
    private boolean pokeFlyStarted = false;
    /**
     * Handles ACTION_UPDATE_UI. When the service stops and stopPokeGenie did not start the stop,
     * it logs "overlay_closed" with the session length in seconds. A session of 300 s or less also
     * sets needToDisplayPokeFlyClosedAlert to 1. Example: start at 1,000,000 ms and close at
     * 1,120,000 ms gives 120 s, so the flag is set. In every case it then refreshes and re-enables
     * the launch button and runs any pending restart.
     */
    private final BroadcastReceiver pokeflyStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Pokefly.isRunning()) {
                if (pokeFlyStarted) {
                    // lastPokeFlyStart > 0 skips the calculation when no start time was recorded.
                    // pokeFlyClosedStandard is true only when stopPokeGenie ended the session, so
                    // user stops are not logged.
                    if (GlobalState.sharedState().lastPokeFlyStart > 0 && !GlobalState.sharedState().pokeFlyClosedStandard) {

                        // log the event
                        long currentTime = (new Date()).getTime();
                        long seconds = (currentTime - GlobalState.sharedState().lastPokeFlyStart) / 1000;

                        Bundle bundle = new Bundle();
                        bundle.putLong("time", seconds);
                        FirebaseAnalytics.getInstance(getContext()).logEvent("overlay_closed", bundle);

                        if (seconds <= 300) {
                            GlobalState.sharedState().needToDisplayPokeFlyClosedAlert = 1;
                        }
                    }

                    // Reset after every stop so the next stop counts as unexpected unless
                    // stopPokeGenie marks it again.
                    GlobalState.sharedState().pokeFlyClosedStandard = false;
                }
                pokeFlyStarted = false;
            } else {
                pokeFlyStarted = true;
            }

            // Re-enabling here undoes the disable applied in startPokeFly, so the button stays
            // locked until the service reports its state.
            updateLaunchButtonText(Pokefly.isRunning());
            if (launchButton != null) {
                launchButton.setEnabled(true);
            }
            // Runs last, after the button is enabled, because a pending restart works by clicking
            // that button.
            startPokeFlyOnStop();
        }
    };
    /**
     * Overlay arc centre and radius in pixels, computed from displayMetrics by
     * setupDisplaySizeInfo before each start.
     */
    private final Point arcInit = new Point();
    private int arcRadius;
    private SharedPreferences rateSharedPref;
    /**
     * Time of the last rating interaction, persisted as "rate_time". checkAndshowRating measures
     * its 8-hour, 1-day and 3-day waits from this value.
     */
    private Date lastRateTime ;
    private RateState rateState ;
    /**
     * Turns an ACTION_RESTART_POKEFLY broadcast into a stop followed by an automatic start; see
     * restartPokeFly.
     */
    private final BroadcastReceiver restartPokeFly = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartPokeFly(false);
        }
    };
    /**
     * Turns an ACTION_STOP_POKEFLY broadcast into a plain stop that also cancels any pending
     * restart.
     */
    private final BroadcastReceiver stopPokeFly = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopPokeFly();
        }
    };
    /**
     * Raid ids read from the raid document. They become placeholder defenders in
     * getSimulationRaidList. Both lists are created in onViewCreated and stay null on the initNoUI
     * path.
     */
    ArrayList<String> noRemoteArray;
    ArrayList<String> hiddenRaidArray;
    /**
     * Set by restartPokeFly and cleared by stopPokeFly. startPokeFlyOnStop consumes it once the
     * service reports that it has stopped.
     */
    private boolean shouldRestartOnStopComplete;
    /**
     * Raids with status 0 or 1, filled by populateRaidList and read by populateRaidData for the
     * battle simulator.
     */
    private ArrayList<ServerRaid> simulationRaidList;

    /**
     * Measures the status bar and stores the height in DATA_M before building the service intent.
     * The intent carries the trainer level, that height, the screenshot-mode flag and the iVision
     * preference.
     */
    private void firePokeFlyIntent() {
        int statusBarHeight = getStatusBarHeight();
        DATA_M.getM().statusBarHeight = statusBarHeight;
        Intent intent = Pokefly.createIntent(parentActivity(), trainerLevel, statusBarHeight, screenShotMode, DATA_M.getM().userPreferences.startWithIVision);

        parentActivity().startService(intent);
    }

    /**
     * The toast appears at once, while the service start waits 3000 ms. new Handler() binds to the
     * calling thread's Looper, so this must be called from a thread that has one, normally the
     * main thread.
     */
    private void firePokeFlyIntentDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                firePokeFlyIntent();
            }
        }, POGO_LAUNCH_DELAY_MILLIS);

        Toast.makeText(parentActivity(), R.string.pokegenie_started, Toast.LENGTH_SHORT).show();
    }

    /**
     * Makes two independent requests. On API 23 and above, a missing overlay permission opens the
     * overlay settings screen with OVERLAY_PERMISSION_REQ_CODE. If that launch throws, it retries
     * with a new-task startActivity, and if that also throws it shows a long toast. Storage is
     * requested only under the same condition hasAllPermissions checks.
     */
    private void getAllPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(parentActivity())) {
            // Prompt to enable overlay permission
            try {
                Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + parentActivity().getPackageName()));
                safedk_FragmentActivity_startActivityForResult_e56928f8b530a6072bef74f3c2961619(parentActivity(), overlayIntent, OVERLAY_PERMISSION_REQ_CODE);
            } catch (Exception e) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + parentActivity().getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    safedk_HomeFragment_startActivity_74ebae193bdd1e4e07ce85835ceedea1(this, intent);
                } catch (Exception ex) {
                    Toast.makeText(parentActivity(),
                            "Unable to request screen capture permission on your device. Please use Screenshot Mode instead. You can enable Screenshot Mode in settings", Toast.LENGTH_LONG)
                            .show();
                }
            }
        }

        boolean reqStoragePermission = sharedPref.getBoolean(REQ_STORAGE_PERMISSION, false);
        // This condition mirrors the storage check in hasAllPermissions and must be changed
        // together with it. The flag is written with commit, which is synchronous, so a later
        // hasAllPermissions call already sees it.
        if ((!reqStoragePermission || settings.isManualScreenshotModeEnabled())
                && (ContextCompat.checkSelfPermission(parentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)) {
            ActivityCompat.requestPermissions(parentActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_REQ_CODE);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(REQ_STORAGE_PERMISSION, true);
            editor.commit();
        }
    }

    /**
     * Returns the top edge of the window's visible display frame, which is the space above the
     * app's content. Example: a frame whose top is 63 gives a height of 63 px.
     */
    private int getStatusBarHeight() {
        Rect rectangle = new Rect();
        Window window = parentActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        return rectangle.top;
    }

    /**
     * Reads versionName from the package manager. If the app's own package cannot be found, it
     * returns a fixed error message instead of throwing.
     */
    private String getVersionName() {
        try {
            PackageInfo pInfo = parentActivity().getPackageManager().getPackageInfo(parentActivity().getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "Error while getting version name";
        }
    }

    /**
     * Below API 23 the overlay check is skipped and counts as granted. Storage matters only when
     * it has never been requested or screenshot mode is on. Example: already requested, screenshot
     * mode off and storage denied still returns true.
     */
    private boolean hasAllPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(parentActivity())) {
            return false;
        }

        boolean reqStoragePermission = sharedPref.getBoolean(REQ_STORAGE_PERMISSION, false);
        if ((!reqStoragePermission || settings.isManualScreenshotModeEnabled())
                && (ContextCompat.checkSelfPermission(parentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)) {
            return false;
        }

        return true;
    }

    /**
     * Must run before hasAllPermissions or getAllPermissions, because both read sharedPref and
     * settings. PreferenceManager.setDefaultValues with false applies the XML defaults only on the
     * first run. getPreferences returns a store private to the host activity's class.
     */
    private void initiateAndLoadSettings() {
        settings = PokeGenieSettings.getInstance(parentActivity());
        PreferenceManager.setDefaultValues(parentActivity(), R.xml.settings, false);
        sharedPref = parentActivity().getPreferences(Context.MODE_PRIVATE);

        trainerLevel = DATA_M.getM().trainerLevel;
        screenShotMode = settings.isManualScreenshotModeEnabled();
    }

    /**
     * Needs getView() to be non-null, so it can run only from onViewCreated onward. Creating
     * raidListDataArray here is what lets fetchRaidDataLogic run.
     */
    private void initiateGui() {
        raidListDataArray = new ArrayList<>();
        RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.raid_list);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        raidAdapter = new RaidHomeAdapter(getContext(), raidListDataArray, this);

        recyclerView.setAdapter(raidAdapter);

        View retryButton = getView().findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchRaidData();
            }
        });

        swipeRefreshLayout = getView().findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchRaidData();
            }
        });

        ivisionSwitch = getView().findViewById(R.id.ivision_switch);

        // The checked state is set before the listener is attached, so initialising the switch
        // neither saves the preference nor logs an event.
        ivisionSwitch.setChecked(DATA_M.getM().userPreferences.startWithIVision);
        ivisionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DATA_M.getM().userPreferences.startWithIVision = isChecked;
                DATA_M.getM().saveUserPref();

                if (isChecked) {
                    FirebaseAnalytics.getInstance(getContext()).logEvent("ivision_toggle_on", null);
                } else {
                    FirebaseAnalytics.getInstance(getContext()).logEvent("ivision_toggle_off", null);
                }
            }
        });

        updateIVisionButton();

        ImageButton ivisionInfo = getView().findViewById(R.id.ivision_info);
        ivisionInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAnalytics.getInstance(getContext()).logEvent("ivision_info_pressed", null);
                ((BaseActivity) getActivity()).showIvisionInstructionModal();
            }
        });

        // handle the rate section
        Button no = getView().findViewById(R.id.rate_no);
        Button yes = getView().findViewById(R.id.rate_yes);
        int backgroundColor = Color.rgb(255, 255, 255);
        int borderWidth = (int) cpUtils.dp2px(getResources(), 1);
        no.setBackground(GFun.getBackgroundDrawable((int) cpUtils.dp2px(getResources(), 5), Color.argb(0, 0, 0, 0),
                backgroundColor, borderWidth));
        backgroundColor = Color.rgb(255, 255, 255);
        borderWidth = (int) cpUtils.dp2px(getResources(), 1);
        yes.setBackground(GFun.getBackgroundDrawable((int) cpUtils.dp2px(getResources(), 5), backgroundColor,
                backgroundColor, borderWidth));

        updateRateText();

        // "No" transitions: None goes to unliked, and Liked or noReview1 go to noReview2.
        // noReview2 goes to noReview3, and these three stamp lastRateTime and hide the card.
        // noReview3 stays unchanged, and unliked goes to noFeedback, which updateRateText hides.
        // The state is saved and logged after every press, even when it did not change.
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rateState == RateState.None) {
                    rateState = RateState.unliked;
                    updateRateText();
                } else if (rateState == RateState.Liked) {
                    rateState = RateState.noReview2;
                    updateRateText();
                    (getView().findViewById(R.id.rate_layout)).setVisibility(View.GONE);

                    lastRateTime = new Date();
                    saveRateDate();
                } else if (rateState == RateState.noReview1) {
                    rateState = RateState.noReview2;
                    updateRateText();
                    lastRateTime = new Date();
                    saveRateDate();
                    (getView().findViewById(R.id.rate_layout)).setVisibility(View.GONE);

                } else if (rateState == RateState.noReview2) {
                    rateState = RateState.noReview3;
                    lastRateTime = new Date();
                    saveRateDate();
                    (getView().findViewById(R.id.rate_layout)).setVisibility(View.GONE);
                    updateRateText();
                } else if (rateState == RateState.noReview3) {
                    updateRateText();

                } else if (rateState == RateState.unliked) {
                    rateState = RateState.noFeedback;
                    updateRateText();
                }


                saveRateState();

                Bundle bundle = new Bundle();
                bundle.putString("new_state", GFun.processAnaltyicsString(stateDisplay(rateState)));
                FirebaseAnalytics.getInstance(getContext()).logEvent("Rate_No_Pressed", bundle);
            }
        });

        // "Yes" transitions: None goes to Liked. Liked, noReview1 and noReview2 open the store and
        // become Reviewed, which updateRateText then hides. unliked goes to feedback and opens the
        // email chooser. Any other state is left unchanged but is still saved and logged.
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rateState == RateState.None) {
                    rateState = RateState.Liked;
                    updateRateText();
                } else if (rateState == RateState.Liked) {
                    gotoStore();
                    rateState = RateState.Reviewed;
                    updateRateText();

                } else if (rateState == RateState.noReview1) {
                    gotoStore();
                    rateState = RateState.Reviewed;
                    updateRateText();
                } else if (rateState == RateState.noReview2) {
                    gotoStore();
                    rateState = RateState.Reviewed;
                    updateRateText();
                } else if (rateState == RateState.unliked) {
                    rateState = RateState.feedback;
                    sendEmail();
                    updateRateText();
                }

                saveRateState();

                Bundle bundle = new Bundle();
                bundle.putString("new_state", GFun.processAnaltyicsString(stateDisplay(rateState)));
                FirebaseAnalytics.getInstance(getContext()).logEvent("Rate_Yes_Pressed", bundle);
            }
        });


        initiateLevelPicker();
        initiateStartButton();
    }

    private void initiateLevelPicker() {

    }

    /**
     * The click handler always goes through startOverlayPressed. restartPokeFly, stopPokeFly and
     * startPokeFlyOnStop drive the service by calling callOnClick on this button, so changing this
     * listener changes those flows too.
     */
    private void initiateStartButton() {
        launchButton = (Button) getView().findViewById(R.id.start);
        launchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startOverlayPressed();
            }
        });
    }

    private void initiateTeamPickerSpinner() {

    }

    /**
     * displayMetrics comes from resources and covers the area available to the app.
     * rawDisplayMetrics comes from getRealMetrics and covers the full screen. Both are passed to
     * ScreenGrabber.init after a capture grant.
     */
    private void initiateUserScreenSettings() {
        displayMetrics = parentActivity().getResources().getDisplayMetrics();
        WindowManager windowManager = (WindowManager) parentActivity().getSystemService(Context.WINDOW_SERVICE);

        rawDisplayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(rawDisplayMetrics);
    }

    /**
     * Exits early when the remote-config key "disable_auto_open_app" holds a valid string. When
     * "use_old_open_android" is valid, it uses the package manager's launch intent, trying the
     * main package and then the alternative one. Otherwise it starts an explicit MAIN/LAUNCHER
     * component and, if that throws, falls back to the same package lookup. If neither package has
     * a launch intent, nothing starts.
     */
    public void openPokemonGoApp() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String disableOpenGo = remoteConfig.getString("disable_auto_open_app");
        if (GFun.isValidString(disableOpenGo)) {
            return;
        }

        String androidOpenGoOld = remoteConfig.getString("use_old_open_android");
        if (GFun.isValidString(androidOpenGoOld)) {
            Intent intent = parentActivity().getPackageManager().getLaunchIntentForPackage("com.nianticlabs.pokemongo");

            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                safedk_FragmentActivity_startActivity_d3edafe57f96ad3eaceffb43aee7b6ff(parentActivity(), intent);

            } else {
                Intent intent2 = parentActivity().getPackageManager().getLaunchIntentForPackage("com.nianticlabs.pokemongo.ares");

                if (intent2 != null) {
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    safedk_FragmentActivity_startActivity_d3edafe57f96ad3eaceffb43aee7b6ff(parentActivity(), intent2);
                }
            }
        } else {
            try {
                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                ComponentName name = new ComponentName("com.nianticlabs.pokemongo", "com.nianticproject.holoholo.libholoholo.unity.UnityMainActivity");
                launchIntent.setComponent(name);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                safedk_FragmentActivity_startActivity_d3edafe57f96ad3eaceffb43aee7b6ff(parentActivity(), launchIntent);
            } catch (Exception e) {
                Intent intent = parentActivity().getPackageManager().getLaunchIntentForPackage("com.nianticlabs.pokemongo");

                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    safedk_FragmentActivity_startActivity_d3edafe57f96ad3eaceffb43aee7b6ff(parentActivity(), intent);

                } else {
                    Intent intent2 = parentActivity().getPackageManager().getLaunchIntentForPackage("com.nianticlabs.pokemongo.ares");

                    if (intent2 != null) {
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        safedk_FragmentActivity_startActivity_d3edafe57f96ad3eaceffb43aee7b6ff(parentActivity(), intent2);
                    }
                }
            }
        }
    }

    /**
     * Resolves the host in this order: the activity from initNoUI, then getActivity(), then
     * MainActivity's shared instance. It can still return null when all three are null.
     */
    private FragmentActivity parentActivity() {
        // if setup no ui case
        if (pActivity != null) {
            return pActivity;
        }

        FragmentActivity activity = getActivity();

        if (activity == null) {
            activity = MainActivity.getSharedInstance();
        }

        return activity;
    }

    /**
     * Status 0 raids go to the visible list, and status 0 or 1 raids go to the simulation list;
     * other statuses are dropped. The comparator passes its arguments reversed to popularCompare,
     * so the list sorts in descending popularity. It notifies the adapter, so it must run on the
     * main thread.
     */
    private void populateRaidList(ArrayList<ServerRaid> raidList) {
        raidListDataArray.clear();
        simulationRaidList.clear();

        for (ServerRaid raid : raidList) {
            if (raid.status == 0) {
                raidListDataArray.add(raid);
            }

            if (raid.status == 0 || raid.status == 1) {
                simulationRaidList.add(raid);
            }
        }

        Collections.sort(raidListDataArray, new Comparator<ServerRaid>() {
            @Override
            public int compare(ServerRaid loc1, ServerRaid loc2) {
                return loc2.popularCompare(loc1);
            }
        });

        raidAdapter.notifyDataSetChanged();
    }

    /**
     * Registers three local receivers that onDestroy unregisters. It is called from onViewCreated
     * and from initNoUI.
     */
    private void registerAllBroadcastRecievers() {
        LocalBroadcastManager.getInstance(parentActivity()).registerReceiver(pokeflyStateChanged,
                new IntentFilter("com.zalrarix.pokegenie.ACTION_UPDATE_UI"));
        LocalBroadcastManager.getInstance(parentActivity())
                .registerReceiver(restartPokeFly, new IntentFilter(ACTION_RESTART_POKEFLY));
        LocalBroadcastManager.getInstance(parentActivity()).registerReceiver(stopPokeFly, new IntentFilter(ACTION_STOP_POKEFLY));

        initiateTeamPickerSpinner();
    }

    /**
     * Acts only while the service is running. It sets the restart flag and clicks the launch
     * button, which stops the service through startOverlayPressed. When a later ACTION_UPDATE_UI
     * broadcast reports the service stopped, startPokeFlyOnStop sees the flag and clicks again to
     * start it.
     */
    private void restartPokeFly(boolean closeMenu) {
        if (Pokefly.isRunning()) {
            shouldRestartOnStopComplete = true;
            if (launchButton != null) {
                launchButton.callOnClick();
            }
        }
    }

    /**
     * Logs the call through Logger, returns without doing anything for a null intent, and
     * otherwise calls startActivityForResult on the given activity.
     */
    public static void safedk_FragmentActivity_startActivityForResult_e56928f8b530a6072bef74f3c2961619(FragmentActivity fragmentActivity, Intent intent, int i) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/FragmentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragmentActivity.startActivityForResult(intent, i);
    }

    /**
     * Same pattern as the wrapper above: log, drop a null intent, otherwise call startActivity on
     * the given activity.
     */
    public static void safedk_FragmentActivity_startActivity_d3edafe57f96ad3eaceffb43aee7b6ff(FragmentActivity fragmentActivity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/FragmentActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragmentActivity.startActivity(intent);
    }

    /**
     * Same pattern for the fragment's own startActivity. An ActivityNotFoundException still
     * propagates to the caller, which gotoStore and sendEmail rely on.
     */
    public static void safedk_HomeFragment_startActivity_74ebae193bdd1e4e07ce85835ceedea1(HomeFragment homeFragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/zalrarix/pokegenie/HomeFragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        homeFragment.startActivity(intent);
    }

    /**
     * The centre x is half the width. The centre y and the radius scale with height, with fixed
     * one-pixel adjustments for certain heights. Example for a 1920 px height: 1920 / 2.803943 ≈
     * 684.75, floored to 684, then +1 gives 685. The radius is 1920 / 4.3760683 ≈ 438.75, rounded
     * to 439, and gets no adjustment.
     */
    private void setupDisplaySizeInfo() {
        arcInit.x = (int) (displayMetrics.widthPixels * 0.5);
        arcInit.y = (int) Math.floor(displayMetrics.heightPixels / 2.803943);

        // from the pixel ratio to the radius
        if (displayMetrics.heightPixels == 2392 || displayMetrics.heightPixels == 800) {
            arcInit.y -= 1;
        } else if (displayMetrics.heightPixels == 1920) {
            arcInit.y += 1;
        }

        arcRadius = (int) Math.round(displayMetrics.heightPixels / 4.3760683);
        if (displayMetrics.heightPixels == 1776 || displayMetrics.heightPixels == 960 || displayMetrics.heightPixels == 800) {
            arcRadius += 1;
        }
    }

    /**
     * Reads the trainer level stored in DATA_M.
     */
    private int setupTrainerLevel() {
        return DATA_M.getM().trainerLevel;
    }

    /**
     * A single toggle: it stops the overlay when it is running. Otherwise it starts only if
     * BaseActivity.startOverlayCheck allows it, passing true so that a service already running by
     * then gets stopped rather than the game being opened.
     */
    private void startOverlayPressed() {
        if (Pokefly.isRunning()) {
            stopPokeGenie();
        } else {
            if (((BaseActivity) getActivity()).startOverlayCheck()) {
                gotoPokeAndStartService(true);
            }
        }
    }

    /**
     * The 50 ms delay gives the service time to finish setup, as noted below. The Handler is bound
     * to the calling thread's Looper.
     */
    private void startPoGoIfSettingOn() {
        if (settings.shouldAutoLanuch()) {
            // Give the service sometime to finish its setup before starting PoGo
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openPokemonGoApp();
                }
            }, 50);
        }
    }

    /**
     * Disables the button and shows the "starting" text until the state receiver re-enables it,
     * which prevents a double start. It then starts the service and, if the setting is on, opens
     * the game.
     */
    private void startPokeFly() {
        if (launchButton != null) {
            launchButton.setText(R.string.main_starting);
            launchButton.setEnabled(false);
        }

        firePokeFlyIntent();
        startPoGoIfSettingOn();

        skipStartPogo = false;
    }

    /**
     * Clears the flag before clicking, so a restart happens at most once per restartPokeFly
     * request.
     */
    private void startPokeFlyOnStop() {
        if (!Pokefly.isRunning()) {
            if (shouldRestartOnStopComplete) {
                shouldRestartOnStopComplete = false;
                if (launchButton != null) {
                    launchButton.callOnClick();
                }
            }
        }
    }

    /**
     * The order matters. It refreshes metrics and screenshot mode, then refuses the
     * screenshot-plus-iVision combination with an alert. Next it computes the arc geometry,
     * reloads the trainer level, resets and persists leveledupShown, logs which mode starts, and
     * branches. In capture mode the service start waits until onActivityResult receives the
     * capture grant.
     */
    private void startPokeGenie() {
        initiateUserScreenSettings();

        if (DATA_M.getM().scanResultsDict != null) {
            DATA_M.getM().scanResultsDict.size();
        }

        screenShotMode = settings.isManualScreenshotModeEnabled();

        if (screenShotMode && DATA_M.getM().userPreferences.startWithIVision) {
            GFun.displayAlertDialog(parentActivity().getString(R.string.ivision_screenshot_mode), parentActivity());

            return;
        }

        setupDisplaySizeInfo();

        trainerLevel = setupTrainerLevel();
        DATA_M.getM().leveledupShown = false;
        DATA_M.getM().saveLevelupShown();

        if (DATA_M.getM().userPreferences.startWithIVision) {
            FirebaseAnalytics.getInstance(getContext()).logEvent("start_ivision", null);
        } else {
            FirebaseAnalytics.getInstance(getContext()).logEvent("start_regular", null);
        }

        if (screenShotMode) {
            startPokeFly();
        } else {
            startScreenService();
        }
    }

    /**
     * Launches the system screen-capture consent from DATA_M's activeActivity with
     * SCREEN_CAPTURE_REQ_CODE. onActivityResult handles that code.
     */
    private void startScreenService() {

        MediaProjectionManager mProjectionManager =
                (MediaProjectionManager) parentActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        safedk_FragmentActivity_startActivityForResult_e56928f8b530a6072bef74f3c2961619(DATA_M.getM().activeActivity, mProjectionManager.createScreenCaptureIntent(),
                SCREEN_CAPTURE_REQ_CODE);
    }

    /**
     * Maps each state to its name for analytics. A null or unmatched state gives an empty string.
     */
    private String stateDisplay(RateState s) {
        if (s == RateState.None) {
            return "None";
        } else if (s == RateState.Liked) {
            return "Liked";
        } else if (s == RateState.Reviewed) {
            return "Reviewed";
        } else if (s == RateState.noReview1) {
            return "noReview1";
        } else if (s == RateState.noReview2) {
            return "noReview2";
        } else if (s == RateState.noReview3) {
            return "noReview3";
        } else if (s == RateState.unliked) {
            return "unliked";
        } else if (s == RateState.feedback) {
            return "feedback";
        } else if (s == RateState.noFeedback) {
            return "noFeedback";
        } else {
            return "";
        }
    }

    /**
     * Unlike restartPokeFly, it clears the pending-restart flag first, so the stop triggered by
     * the button is final.
     */
    private void stopPokeFly() {
        if (Pokefly.isRunning()) {
            shouldRestartOnStopComplete = false;
            if (launchButton != null) {
                launchButton.callOnClick();
            }
        }
    }

    /**
     * Marks the stop as standard before stopService, so the state receiver skips the
     * "overlay_closed" analytics for this stop. It then ends any capture session.
     */
    private void stopPokeGenie() {
        GlobalState.sharedState().pokeFlyClosedStandard = true;

        parentActivity().stopService(new Intent(parentActivity(), Pokefly.class));

        if (screen != null) {
            screen.exit();
        }
    }

    /**
     * Permissions are checked before the running state, so a running overlay whose permission was
     * revoked still shows the start text and style.
     */
    private void updateLaunchButtonText(boolean isRunning) {
        if (launchButton == null) return;

        if (!hasAllPermissions()) {
            launchButton.setText(R.string.start_overlay);
            launchButton.setBackgroundResource(R.drawable.start_button_style);
        } else if (isRunning) {
            launchButton.setText(R.string.remove_overlay);
            launchButton.setBackgroundResource(R.drawable.start_button_style_blue);
        } else {
            launchButton.setText(R.string.start_overlay);
            launchButton.setBackgroundResource(R.drawable.start_button_style);
        }

        cpUtils.dp2px(parentActivity().getResources(), 8);
    }

    /**
     * Sets the prompt and button texts for None, for Liked, noReview1 and noReview2, and for
     * unliked. Every other state, including Reviewed, noReview3, feedback, noFeedback and null,
     * hides the rating card.
     */
    private void updateRateText() {
        Button no = getView().findViewById(R.id.rate_no);
        Button yes = getView().findViewById(R.id.rate_yes);
        TextView message = getView().findViewById(R.id.rate_text);

        if (rateState == RateState.None) {
            message.setText(getString(R.string.Enjoying_Poke_Genie));
            no.setText(R.string.Not_Really);
            yes.setText(R.string.rate_yes);
        } else if (rateState == RateState.Liked || rateState == RateState.noReview1 || rateState == RateState.noReview2) {
            message.setText(R.string.rate_on_store);
            no.setText(R.string.no_thanks);
            yes.setText(R.string.OK);
        } else if (rateState == RateState.unliked) {
            message.setText(R.string.giving_feedback);
            no.setText(R.string.no_thanks);
            yes.setText(R.string.OK);
        } else {
            (getView().findViewById(R.id.rate_layout)).setVisibility(View.GONE);
        }
    }

    private void warnUserFirstLaunchIfNoScreenRecording() {

    }

    /**
     * Hides the card first and stops there unless DATA_M holds at least 3 scan results. None waits
     * 8 h (28,800,000 ms), and Liked shows at once. noReview1 waits 24 h, and noReview2 waits 3
     * days (259,200,000 ms, within int range). Other states stay hidden. It needs a view, which is
     * why it is called from onResume.
     */
    public void checkAndshowRating() {
        LinearLayout rateSection = getView().findViewById(R.id.rate_layout);
        rateSection.setVisibility(View.GONE);


        int localUsageCount = 0;
        if (DATA_M.getM().scanResultsDict != null) {
            localUsageCount = DATA_M.getM().scanResultsDict.size();
        }

        if (localUsageCount < 3) {
            return;
        }

        if (rateState == RateState.None) {
            Date now = new Date();
            if (now.getTime() - lastRateTime.getTime() > 8 * 60 * 60 * 1000) {
                // after 8 hour show rate
                Bundle bundle = new Bundle();
                bundle.putString("time", "1");
                FirebaseAnalytics.getInstance(getContext()).logEvent("Rate_Shown", bundle);
                rateSection.setVisibility(View.VISIBLE);

            }
        } else if (rateState == RateState.Liked) {
            // if user not rate. show
            rateSection.setVisibility(View.VISIBLE);
        } else if (rateState == RateState.noReview1) {
            // After one days
            Date now = new Date();
            if (now.getTime() - lastRateTime.getTime() > 24 * 60 * 60 * 1000) {
                Bundle bundle = new Bundle();
                bundle.putString("time", "2");
                FirebaseAnalytics.getInstance(getContext()).logEvent("Rate_Shown", bundle);
                rateSection.setVisibility(View.VISIBLE);
            }
        } else if (rateState == RateState.noReview2) {
            Date now = new Date();
            if (now.getTime() - lastRateTime.getTime() > 3 * 24 * 60 * 60 * 1000) {
                // after three days show rate
                Bundle bundle = new Bundle();
                bundle.putString("time", "3");
                FirebaseAnalytics.getInstance(getContext()).logEvent("Rate_Shown", bundle);
                rateSection.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs the fetch on the main thread, posting to it when called from another thread. The post
     * path needs getContext() to be non-null.
     */
    void fetchRaidData() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            fetchRaidDataLogic();
        } else {
            new Handler(getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    fetchRaidDataLogic();
                }
            });
        }
    }

    /**
     * Throttles repeat fetches, then reads Firestore's publicData/raid_info document. It builds a
     * list in this order: split raids, then pro raids for levels 1 and 2, with hidden raids
     * removed for level 0, then regular raids. That list fills the adapter, the simulation list
     * and GlobalState's cache.
     */
    void fetchRaidDataLogic() {
        if (raidListDataArray == null) {
            return;
        }

        // Example: with 5 raids shown and only 3 s since the last fetch, it just stops the refresh
        // spinner and returns. An empty list shows the loading state (1); a non-empty one keeps
        // the list visible (0) while refreshing.
        if (raidListDataArray.size() == 0 || (new Date()).getTime() - lastRaidFetchTime >= 7*1000) {
            setRaidSectionVisible(raidListDataArray.size() == 0 ? 1 : 0);
        } else {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            return;
        }

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        firestore.collection("publicData").document("raid_info")
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot data) {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        // A missing or empty document counts as a failure only when nothing is
                        // shown yet; an already filled list is left in place.
                        if (data != null && data.exists()) {
                            Map<String, Object> map = data.getData();
                            ArrayList<ServerRaid> splitRaidList = new ArrayList<>();

                            if (map != null) {
                                // Each entry of "split" becomes a ServerRaid. They form the head
                                // of the final list.
                                ArrayList listData = (ArrayList) map.get("split");
                                if (listData != null && listData instanceof List) {
                                    List<Map<String, Object>> list = (List) listData;

                                    for (Map<String, Object> obj : list) {
                                        ServerRaid raid = new ServerRaid(obj);
                                        splitRaidList.add(raid);
                                    }
                                }

                                // The id lists are cleared before being refilled, so a fetch that
                                // lacks these fields still empties them. Entries that are not
                                // strings are skipped.
                                listData = (ArrayList) map.get("noRemoteRaids");
                                noRemoteArray.clear();
                                if (listData != null && listData instanceof List) {
                                    List<Object> list = (List) listData;

                                    for (Object obj : list) {
                                        if (obj instanceof String) {
                                            noRemoteArray.add((String) obj);
                                        }
                                    }
                                }

                                listData = (ArrayList) map.get("hiddenRaids");
                                hiddenRaidArray.clear();
                                if (listData != null && listData instanceof List) {
                                    List<Object> list = (List) listData;

                                    for (Object obj : list) {
                                        if (obj instanceof String) {
                                            hiddenRaidArray.add((String) obj);
                                        }
                                    }
                                }

                                // The displayed lists and lastRaidFetchTime are replaced only when
                                // the "raid" field exists. Without it, the previous list stays and
                                // the throttle clock does not advance.
                                listData = (ArrayList) map.get("raid");
                                if (listData != null) {
                                    List<Map<String, Object>> list = (List) listData;
                                    ArrayList<ServerRaid> raidlist = new ArrayList<>();
                                    raidlist.addAll(splitRaidList);
                                    int proLevel = getRaidProLevel();

                                    // Only pro levels 1 and 2 receive the "hiddenRaidsV2" entries.
                                    if (proLevel == 1 || proLevel == 2) {
                                        ArrayList<ServerRaid> proRaidlist = new ArrayList<>();
                                        listData = (ArrayList) map.get("hiddenRaidsV2");
                                        if (listData != null && listData instanceof List) {
                                            List<Map<String, Object>> proList = (List) listData;

                                            for (Map<String, Object> obj : proList) {
                                                ServerRaid raid = new ServerRaid(obj);
                                                proRaidlist.add(raid);
                                            }
                                        }

                                        raidlist.addAll(proRaidlist);
                                    }

                                    ArrayList<ServerRaid> hiddenRaids = new ArrayList<>();

                                    // At pro level 0, any raid collected so far with hidden == 1
                                    // is removed, and its id is appended to hiddenRaidArray so
                                    // that it still becomes a simulator placeholder.
                                    for (ServerRaid raid : raidlist) {
                                        if (raid.hidden == 1 && proLevel == 0) {
                                            hiddenRaids.add(raid);
                                        }
                                    }

                                    if (hiddenRaids.size() > 0) {
                                        for (ServerRaid raid : hiddenRaids) {
                                            hiddenRaidArray.add(raid.getRaidId());
                                            raidlist.remove(raid);
                                        }
                                    }

                                    // Regular "raid" entries are appended after the hidden filter,
                                    // so they are never removed by it.
                                    for (Map<String, Object> obj : list) {
                                        raidlist.add(new ServerRaid(obj));
                                    }

                                    populateRaidList(raidlist);
                                    GlobalState.sharedState().cachedRaidDataArray = raidlist;

                                    lastRaidFetchTime = (new Date()).getTime();

                                }
                            }

                            // The list state is set even when the "raid" field was absent.
                            setRaidSectionVisible(0);
                        } else {
                            if (raidListDataArray.size() == 0) {
                                setRaidSectionVisible(2);
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        // On a network or read failure, the error-and-retry state appears only
                        // when nothing is shown yet.
                        if (raidListDataArray.size() == 0) {
                            setRaidSectionVisible(2);
                        }
                    }
                });
    }

    /**
     * Returns 0 unless a user is signed in and the user object is present; otherwise it returns
     * that user's level.
     */
    int getRaidProLevel() {
        if (SignInManager.manager().isSignedIn() && SignInManager.manager().signedInUser != null) {
            return SignInManager.manager().signedInUser.raidProLevel();
        }

        return 0;
    }

    /**
     * Combines the sorted raids from populateRaidData with one placeholder per id in noRemoteArray
     * and hiddenRaidArray. It then sorts everything in descending tier order by passing the
     * arguments reversed. Ids are not deduplicated, so an id in both id lists yields two
     * placeholders.
     */
    ArrayList<DefenderPlaceholderObject> getSimulationRaidList() {

        ArrayList<DefenderPlaceholderObject> raidList = new ArrayList<>();

        if (raidListDataArray != null) {
            raidList.addAll(populateRaidData());
        }

        if (noRemoteArray != null) {
            for (String raidId : noRemoteArray) {
                ServerRaid raid = new ServerRaid(raidId);

                raidList.add(new DefenderPlaceholderObject(raid));
            }
        }

        if (hiddenRaidArray != null) {
            for (String raidId : hiddenRaidArray) {
                ServerRaid raid = new ServerRaid(raidId);

                raidList.add(new DefenderPlaceholderObject(raid));
            }
        }

        Collections.sort(raidList, new Comparator<DefenderPlaceholderObject>() {
            @Override
            public int compare(DefenderPlaceholderObject loc1, DefenderPlaceholderObject loc2) {
                return loc2.teirCompare(loc1);
            }
        });

        return raidList;
    }

    /**
     * Passes the defender list through DATA_M.passBy.raidList instead of intent extras, so the
     * field is set before the activity starts.
     */
    public void gotoBattleSim() {
        Intent intent = new Intent(getContext(), SimulationSettingActivity.class);

        ArrayList<DefenderPlaceholderObject> raidList = getSimulationRaidList();

        ArrayList<DefenderPlaceholderObject> list = new ArrayList<>();
        list.addAll(raidList);
        DATA_M.getM().passBy.raidList = list;

        safedk_HomeFragment_startActivity_74ebae193bdd1e4e07ce85835ceedea1(this, intent);
    }

    public void gotoPokeAndStartService() {
        gotoPokeAndStartService(false);
    }

    /**
     * Checks in priority order: missing permissions triggers only a request, so the user has to
     * press again after granting. Otherwise a stopped service is started. A running one is stopped
     * when stopIfAppRunning is true, or else the game app is opened.
     */
    public void gotoPokeAndStartService(boolean stopIfAppRunning) {
        if (!hasAllPermissions()) {
            getAllPermissions();
        } else if (!Pokefly.isRunning()) {
            startPokeGenie();
        } else if (stopIfAppRunning) {
            stopPokeGenie();
        } else {
            openPokemonGoApp();
        }
    }

    /**
     * Tries the store app through a market URI first. If no activity handles it,
     * ActivityNotFoundException falls through to the web store URL.
     */
    void gotoStore() {
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            safedk_HomeFragment_startActivity_74ebae193bdd1e4e07ce85835ceedea1(this, goToMarket);
        } catch (ActivityNotFoundException e) {
            safedk_HomeFragment_startActivity_74ebae193bdd1e4e07ce85835ceedea1(this, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
    }

    /**
     * Sets up without a view. The host activity is stored so parentActivity returns it, and the
     * rating state, settings, metrics and receivers are loaded. It does not run initiateGui, so
     * raid fetches return early and the raid id lists stay null.
     */
    public void initNoUI(FragmentActivity activity) {

        rateSharedPref = activity.getSharedPreferences("rate_pref", Context.MODE_PRIVATE);
        int state = rateSharedPref.getInt("rate_state", 0);
        rateState = RateState.fromInt(state);

        pActivity = activity;
        initiateAndLoadSettings();
        initiateUserScreenSettings();
        registerAllBroadcastRecievers();
    }

    /**
     * The overlay and storage results only refresh the button. A granted screen capture creates
     * the ScreenGrabber from the metrics captured in startPokeGenie, sets it up with the result
     * data and starts the service. A refusal may show an explanation dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            updateLaunchButtonText(false);
        } else if (requestCode == SCREEN_CAPTURE_REQ_CODE) {
            parentActivity();

            if (resultCode == Activity.RESULT_OK) {
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) parentActivity().getSystemService(
                        Context.MEDIA_PROJECTION_SERVICE);
                ScreenGrabber sc = ScreenGrabber.init(mediaProjectionManager, rawDisplayMetrics, displayMetrics);
                screen = sc;

                // init screen with data from intent
                screen.setup(resultCode, data);
                startPokeFly();
            } else {
                // The refusal dialog appears only when MainActivity is on tab 0 and this fragment
                // is attached. A detached fragment just resets the button and returns.
                MainActivity activity = MainActivity.getSharedInstance();

                if (activity != null && activity.getShownTabIndex() == 0) {
                    Context currentContext = null;
                    Activity act = getActivity();

                    if (act != null) {
                        currentContext = act.getApplicationContext();
                    }

                    if (currentContext == null) {
                        updateLaunchButtonText(false);
                        return ;
                    }

                    SharedPreferences sp = currentContext.getSharedPreferences("Poke_Genie_pref", Context.MODE_PRIVATE);
                    boolean hasShown = sp.getBoolean("start_now_warning_2", false);

                    // Shown only for RESULT_CANCELED and only while "start_now_warning_2" is
                    // false.
                    if (resultCode == Activity.RESULT_CANCELED && !hasShown) {
                        LinearLayout checkBoxHolder = (LinearLayout) this.getLayoutInflater().inflate(R.layout.do_not_show, null);
                        CheckBox mCheckBox = checkBoxHolder.findViewById(R.id.checkBox);

                        AlertDialog.Builder builder = new AlertDialog.Builder(DATA_M.getM().activeActivity);
                        String update = getString(R.string.start_now_failed);
                        String msg = String.format("%s\n\n%s", getString(R.string.capture_privacy_info), update);
                        Spannable spannabledMsg = new SpannableString(msg);
                        String searchKey1 = getString(R.string.capture_privacy_bold1);
                        String searchKey2 = getString(R.string.capture_privacy_bold2);
                        String searchKey3 = getString(R.string.capture_privacy_bold3);
                        // Each bold key is searched for after the end of the previous match. A
                        // missing key gives a start of -1, so no span is added and the next search
                        // begins at -1 plus that key's length.
                        int foundKeyStart = msg.indexOf(searchKey1, 0);
                        int foundKeyEnd = foundKeyStart + searchKey1.length();
                        if (foundKeyStart >= 0) {
                            spannabledMsg.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this.getContext())), foundKeyStart, foundKeyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannabledMsg.setSpan(new StyleSpan(Typeface.BOLD), foundKeyStart, foundKeyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        foundKeyStart = msg.indexOf(searchKey2, foundKeyEnd);
                        foundKeyEnd = foundKeyStart + searchKey2.length();
                        if (foundKeyStart >= 0) {
                            spannabledMsg.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this.getContext())), foundKeyStart, foundKeyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannabledMsg.setSpan(new StyleSpan(Typeface.BOLD), foundKeyStart, foundKeyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        foundKeyStart = msg.indexOf(searchKey3, foundKeyEnd);
                        foundKeyEnd = foundKeyStart + searchKey3.length();
                        if (foundKeyStart >= 0) {
                            spannabledMsg.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this.getContext())), foundKeyStart, foundKeyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannabledMsg.setSpan(new StyleSpan(Typeface.BOLD), foundKeyStart, foundKeyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        AlertDialog dialog = builder.setMessage(spannabledMsg)
                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK stores the checkbox's current state, so closing with
                                        // the box unticked keeps the dialog coming back.
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.putBoolean("start_now_warning_2", mCheckBox.isChecked());
                                        editor.commit();
                                    }
                                })
                                .setView(checkBoxHolder).show();

                        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                // Ticking the box saves the opt-out right away and closes the
                                // dialog without waiting for OK.
                                if (b) {
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putBoolean("start_now_warning_2", mCheckBox.isChecked());
                                    editor.commit();

                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                }

                // Both refusal paths end with the button back in its start state.
                updateLaunchButtonText(false);
            }
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_menu_layout, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Turns on the options menu that onCreateOptionsMenu inflates, then returns the home layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.activity_home, container, false);
    }

    /**
     * Undoes both registerAllBroadcastRecievers call sites, using the same LocalBroadcastManager
     * instance obtained through parentActivity.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(parentActivity()).unregisterReceiver(pokeflyStateChanged);
        LocalBroadcastManager.getInstance(parentActivity()).unregisterReceiver(restartPokeFly);
        LocalBroadcastManager.getInstance(parentActivity()).unregisterReceiver(stopPokeFly);

        super.onDestroy();
    }

    /**
     * Only the settings item returns true directly. The other items act and then return the
     * superclass's result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent intent = new Intent(parentActivity(), MainSettingsActivity.class);
            safedk_HomeFragment_startActivity_74ebae193bdd1e4e07ce85835ceedea1(this, intent);
            return true;
        } else if (id == R.id.action_goto_pogo) {
            ((BaseActivity)getActivity()).startPogoBase();
        } else if (id == R.id.instructions) {
            Intent intent = new Intent(parentActivity(), InstructionsActivity.class);
            safedk_HomeFragment_startActivity_74ebae193bdd1e4e07ce85835ceedea1(this, intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        viewActive = false;
    }

    /**
     * A storage result only refreshes the launch button; the overlay does not start automatically.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == WRITE_STORAGE_REQ_CODE) {
            updateLaunchButtonText(false);
        }
    }

    /**
     * Refreshes badges, the rating card, raids and the upgrade section. It then broadcasts
     * ACTION_UPDATE_UI to its own receiver so the launch button matches the service's actual
     * state. Settings are reloaded in case they changed elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();

        viewActive = true;
        updateBadges();
        checkAndshowRating();
        fetchRaidData();
        udpateUpgradeSection();

        LocalBroadcastManager.getInstance(parentActivity()).sendBroadcast(new Intent("com.zalrarix.pokegenie.ACTION_UPDATE_UI"));

        settings = PokeGenieSettings.getInstance(parentActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        View toolbar = getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            TextView title = toolbar.findViewById(R.id.toolbar_title);
            if (title != null) {
                title.setVisibility(View.GONE);
                title.setText("");
            }
        }

        // In capture mode an overlay is stopped when this fragment holds no ScreenGrabber.
        if (screen == null && Pokefly.isRunning() && !settings.isManualScreenshotModeEnabled()) {
            stopPokeGenie();
        }

        parentActivity().setTitle("Poke Genie");

        FirebaseAnalytics.getInstance(getContext()).logEvent("Home_Screen", null);
    }

    /**
     * The order matters. The rating state is loaded first, the raid lists are created before
     * initiateGui can start a fetch, and settings are loaded before the GUI reads them. Receivers
     * are registered last, after the launch button exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rateSharedPref = getActivity().getSharedPreferences("rate_pref", Context.MODE_PRIVATE);
        int state = rateSharedPref.getInt("rate_state", 0);
        rateState = RateState.fromInt(state);

        // A stored time of 0 means none was saved. Stamping the current time on first view delays
        // the first prompt by the 8 hours checkAndshowRating requires.
        long getTime = rateSharedPref.getLong("rate_time", 0);
        if (getTime == 0) {
            lastRateTime = new Date();
            saveRateDate();
        } else {
            lastRateTime = new Date(getTime);
        }

        noRemoteArray = new ArrayList<>();
        hiddenRaidArray = new ArrayList<>();

        simulationRaidList = new ArrayList<>();

        initiateAndLoadSettings();
        initiateUserScreenSettings();
        initiateGui();
        warnUserFirstLaunchIfNoScreenRecording();
        registerAllBroadcastRecievers();

        View pokeliveView = getView().findViewById(R.id.tools_poke);
        View pokedexView = getView().findViewById(R.id.tools_pokedex);
        View nameGenView = getView().findViewById(R.id.tools_name_gen);
        View battleSimView = getView().findViewById(R.id.tools_battle_sim);
        View moveListView = getView().findViewById(R.id.tools_move_list);
        View typeEffView = getView().findViewById(R.id.tools_type_eff);
        View backupView = getView().findViewById(R.id.tools_backup);
        View raidView = getView().findViewById(R.id.tools_raid);
        View upgradeScanView = getView().findViewById(R.id.upgrade_scan);
        View upgradeBattleView = getView().findViewById(R.id.upgrade_battle);
        View raidShopView = getView().findViewById(R.id.raid_shop);

        raidShopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), RaidShopActivity.class);
                safedk_HomeFragment_startActivity_74ebae193bdd1e4e07ce85835ceedea1(HomeFragment.this, intent);
            }
        });

        upgradeScanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showScanProModal("home");
            }
        });

        upgradeBattleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showBattleProModal("home");
            }
        });

        raidView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RaidCordActivity.class);
                safedk_HomeFragment_startActivity_74ebae193bdd1e4e07ce85835ceedea1(HomeFragment.this, intent);

            }
        });

        pokeliveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), HistoryActivity.class);
                safedk_HomeFragment_startActivity_74ebae193bdd1e4e07ce85835ceedea1(HomeFragment.this, intent);
            }
        });
        nameGenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RenameActivity.class);
                safedk_HomeFragment_startActivity_74ebae193bdd1e4e07ce85835ceedea1(HomeFragment.this, intent);
            }
        });
        battleSimView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoBattleSim();
            }
        });
        moveListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MoveListActivity.class);
                safedk_HomeFragment_startActivity_74ebae193bdd1e4e07ce85835ceedea1(HomeFragment.this, intent);
            }
        });

        typeEffView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), TypeEffectivenessActivity.class);
                safedk_HomeFragment_startActivity_74ebae193bdd1e4e07ce85835ceedea1(HomeFragment.this, intent);
            }
        });

        pokedexView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PokedexActivity.class);
                safedk_HomeFragment_startActivity_74ebae193bdd1e4e07ce85835ceedea1(HomeFragment.this, intent);
            }
        });

        backupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), BackUpActivity.class);
                safedk_HomeFragment_startActivity_74ebae193bdd1e4e07ce85835ceedea1(HomeFragment.this, intent);
            }
        });

        udpateUpgradeSection();
    }

    /**
     * Sorts a copy of the simulation list in descending tier order by passing the arguments
     * reversed. It keeps each raid with status >= 0 that is either unsplit (splitNum <= 0) or
     * marked splitUpper.
     */
    ArrayList<DefenderPlaceholderObject> populateRaidData() {
        ArrayList<DefenderPlaceholderObject> list = new ArrayList<>();
        ArrayList<ServerRaid> copyRaidList = new ArrayList<>(simulationRaidList);

        Collections.sort(copyRaidList, new Comparator<ServerRaid>() {
            @Override
            public int compare(ServerRaid loc1, ServerRaid loc2) {
                return loc2.teirCompare(loc1);
            }
        });

        for (int i = 0; i < copyRaidList.size(); i++) {
            ServerRaid data = copyRaidList.get(i);

            if (data.status >= 0) {
                if (data.splitNum <= 0 || data.splitUpper) {
                    list.add(new DefenderPlaceholderObject(data));
                }
            }
        }

        return list;
    }

    /**
     * Opens the raid screen with the tapped raid's id in the "start" extra.
     */
    @Override
    public void raidHomeTappedOnItem(ServerRaid raid) {
        Intent intent = new Intent(getContext(), RaidCordActivity.class);
        intent.putExtra("start", raid.getRaidId());
        safedk_HomeFragment_startActivity_74ebae193bdd1e4e07ce85835ceedea1(this, intent);

    }

    /**
     * commit writes synchronously, so the time is persisted before any later read.
     */
    void saveRateDate() {
        SharedPreferences.Editor editor = rateSharedPref.edit();
        editor.putLong("rate_time", lastRateTime.getTime());
        editor.commit();
    }

    /**
     * Persists the state's numeric code, which onViewCreated and initNoUI read back through
     * RateState.fromInt.
     */
    void saveRateState() {
        SharedPreferences.Editor editor = rateSharedPref.edit();
        editor.putInt("rate_state", rateState.getType());
        editor.commit();
    }

    /**
     * Builds a feedback email prefilled with the support address, a "Feedback" subject and a
     * diagnostic line. It opens a chooser; if no app can handle the intent, a toast is shown
     * instead.
     */
    void sendEmail() {
        int versionCode = 337;
        String versionName = "8.3.5";

        String defaultTo = DATA_M.getM().supportEmailAddress;
        String defaultSubject = "Feedback";

        // The ACTION_SENDTO intent with a mailto: URI, used as the selector, limits the chooser to
        // email apps. The ACTION_SEND intent carries the recipient, subject and body extras.
        Intent intentMail = new Intent(Intent.ACTION_SENDTO); //it's not ACTION_SEND
        intentMail.setData(Uri.parse("mailto:"));

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{defaultTo});
        intent.putExtra(Intent.EXTRA_SUBJECT, defaultSubject);
        intent.setSelector(intentMail);

        // Example result: "1080x2340, os version: …, sdk: 30, device: …, model: …, prod: …", with
        // the width and height taken from the real screen metrics.
        String content = String.format("%dx%d, os version: %s, sdk: %d, device: %s, model: %s, prod: %s",
                rawDisplayMetrics.widthPixels,
                rawDisplayMetrics.heightPixels,
                System.getProperty("os.version"), android.os.Build.VERSION.SDK_INT, android.os.Build.DEVICE, android.os.Build.MODEL, android.os.Build.PRODUCT);

        String mode;
        // Uses the no-argument getInstance. When it returns null, the mode is left empty;
        // otherwise it is "ss" for screenshot mode and "ca" for capture.
        PokeGenieSettings settings = PokeGenieSettings.getInstance();
        if (settings != null) {
            mode = settings.isManualScreenshotModeEnabled() ? "ss" : "ca";
        } else {
            mode = "";
        }

        String toSend = String.format("v%s (%d), %s %s\n\n\n\n\n", versionName, versionCode, mode, content);

        intent.putExtra(android.content.Intent.EXTRA_TEXT, toSend);

        // need this to prints the email provider before send mail
        try {
            safedk_HomeFragment_startActivity_74ebae193bdd1e4e07ce85835ceedea1(this, Intent.createChooser(intent, "Send email.."));

        } catch (android.content.ActivityNotFoundException e) {

            Toast.makeText(getActivity(), getString(R.string.cannot_send_email),
                    Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * State 1 shows the spinner, and state 2 shows the error text with the retry button. Any other
     * value shows the list and hides the progress area. It does nothing once the view is gone.
     */
    void setRaidSectionVisible(int value) {
        final View v = getView();

        if (v != null) {
            View recyclerview = v.findViewById(R.id.raid_list);
            View progressLayout = v.findViewById(R.id.progress_layout);
            View progressSpin = v.findViewById(R.id.progress_bar);
            View errorMesage = v.findViewById(R.id.error_loading_text);
            View retryBtn = v.findViewById(R.id.retry_button);

            if (value == 1) {
                recyclerview.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                progressSpin.setVisibility(View.VISIBLE);
                errorMesage.setVisibility(View.GONE);
                retryBtn.setVisibility(View.GONE);
            } else if (value == 2) {
                recyclerview.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                progressSpin.setVisibility(View.GONE);
                errorMesage.setVisibility(View.VISIBLE);
                retryBtn.setVisibility(View.VISIBLE);
            } else {
                recyclerview.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows each upgrade tile only while its purchase is missing and fills the gaps with
     * placeholders. The shop tile follows remote config, and the whole section hides only when
     * both purchases exist and the shop is disabled. It also shows the shop badge to signed-in
     * users who have not seen it.
     */
    public void udpateUpgradeSection() {
        if (getView() == null) {
            return;
        }

        View header = getView().findViewById(R.id.upgrade_header);
        View hasScan = getView().findViewById(R.id.upgrade_scan_section);
        View hasBattle = getView().findViewById(R.id.upgrade_battle_section);
        View upgradeSection = getView().findViewById(R.id.upgrade_section);
        View placeHolder = getView().findViewById(R.id.upgrade_placeholder);
        View placeHolderLeft = getView().findViewById(R.id.upgrade_placeholder_left);
        View shopSection = getView().findViewById(R.id.upgrade_shop_section);

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String raidShopDisabled = remoteConfig.getString("disable_raid_shop");
        // Any valid string in "disable_raid_shop" hides the shop; an empty or invalid value shows
        // it.
        boolean shopShown = !GFun.isValidString(raidShopDisabled);

        if (getContext() != null) {
            SharedPreferences preferences = getContext().getSharedPreferences("Poke_Genie_pref", Context.MODE_PRIVATE);
            boolean showBadge = !preferences.getBoolean("RAID_SHOP_BADGE_SHOWN", false);
            View shopBadge = getView().findViewById(R.id.badge_raid_shop);

            if (showBadge && SignInManager.manager().isSignedIn()) {
                shopBadge.setVisibility(View.VISIBLE);
            } else {
                shopBadge.setVisibility(View.GONE);
            }
        }

        // Four cases. With both purchases, both tiles are hidden and both placeholders shown. With
        // ads disabled only, the battle tile and the right placeholder are shown. With battle pro
        // only, the scan tile and the right placeholder are shown. With neither, both tiles are
        // shown and no placeholders.
        if (DATA_M.getM().disableAds && DATA_M.getM().battleProVersion) {
            hasScan.setVisibility(View.GONE);
            hasBattle.setVisibility(View.GONE);
            placeHolder.setVisibility(View.VISIBLE);
            placeHolderLeft.setVisibility(View.VISIBLE);
        } else if (DATA_M.getM().disableAds) {
            hasScan.setVisibility(View.GONE);
            hasBattle.setVisibility(View.VISIBLE);
            placeHolder.setVisibility(View.VISIBLE);
            placeHolderLeft.setVisibility(View.GONE);
        } else if (DATA_M.getM().battleProVersion) {
            hasScan.setVisibility(View.VISIBLE);
            hasBattle.setVisibility(View.GONE);
            placeHolder.setVisibility(View.VISIBLE);
            placeHolderLeft.setVisibility(View.GONE);
        } else {
            hasScan.setVisibility(View.VISIBLE);
            hasBattle.setVisibility(View.VISIBLE);
            placeHolder.setVisibility(View.GONE);
            placeHolderLeft.setVisibility(View.GONE);
        }

        if (!shopShown) {
            // INVISIBLE rather than GONE keeps the shop tile's space, so the row layout does not
            // shift.
            shopSection.setVisibility(View.INVISIBLE);
        } else {
            shopSection.setVisibility(View.VISIBLE);
        }

        if ( DATA_M.getM().disableAds && DATA_M.getM().battleProVersion && !shopShown) {
            header.setVisibility(View.GONE);
            upgradeSection.setVisibility(View.GONE);
        } else {
            header.setVisibility(View.VISIBLE);
            upgradeSection.setVisibility(View.VISIBLE);
        }

    }

    /**
     * With badges enabled, each tool's badge stays visible until DATA_M records that the tool's
     * intro or screen has been shown; with badges disabled, all seven are hidden.
     */
    public void updateBadges() {
        final View v = getView();

        if (v != null) {
            boolean showBadges = DATA_M.getM().showBadges();
            View pokeliveView = getView().findViewById(R.id.badge_poke);
            View pokedexView = getView().findViewById(R.id.badge_pokedex);
            View nameGenView = getView().findViewById(R.id.badge_name_gen);
            View raidView = getView().findViewById(R.id.badge_raid);
            View battleSimView = getView().findViewById(R.id.badge_battle_sim);
            View moveListView = getView().findViewById(R.id.badge_move_list);
            View typeEffView = getView().findViewById(R.id.badge_type_eff);

            if (showBadges) {
                pokeliveView.setVisibility(DATA_M.getM().historyIntroShown ? View.GONE : View.VISIBLE);
                pokedexView.setVisibility(DATA_M.getM().pokedexIntroShown ? View.GONE : View.VISIBLE);
                nameGenView.setVisibility(DATA_M.getM().renameIntroShown ? View.GONE : View.VISIBLE);
                raidView.setVisibility(DATA_M.getM().raidScreenShown ? View.GONE : View.VISIBLE);
                battleSimView.setVisibility(DATA_M.getM().battleIntroShown ? View.GONE : View.VISIBLE);
                moveListView.setVisibility(DATA_M.getM().moveIntroShown ? View.GONE : View.VISIBLE);
                typeEffView.setVisibility(DATA_M.getM().typeEffIntroShown ? View.GONE : View.VISIBLE);
            } else {
                pokeliveView.setVisibility(View.GONE);
                pokedexView.setVisibility(View.GONE);
                nameGenView.setVisibility(View.GONE);
                raidView.setVisibility(View.GONE);
                battleSimView.setVisibility(View.GONE);
                moveListView.setVisibility(View.GONE);
                typeEffView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the trial label for users with ads disabled. Otherwise it shows the label with a grey
     * background and the trial text.
     */
    public void updateIVisionButton() {
        final View v = getView();

        if (v == null) {
            return;
        }

        TextView trialText = v.findViewById(R.id.trial_text);

        if (DATA_M.getM().disableAds) {
            trialText.setVisibility(View.GONE);
        } else {
            trialText.setVisibility(View.VISIBLE);

            int color = GFun.getColorC(R.color.text_grey, this.getContext());
            trialText.setBackground(GFun.getBackgroundDrawable((int) cpUtils.dp2px(getResources(), 9), color,
                    color, 0));

            String text = getString(R.string.Trial);

            trialText.setText(text);
        }
    }

    /**
     * The numeric codes are persisted under "rate_state", so renumbering them would remap the
     * states users already have saved.
     */
    public enum RateState {

        None(0),
        Liked(1),
        Reviewed(2),
        noReview1(3),
        noReview2(4),
        noReview3(5),
        unliked(6),
        feedback(7),
        noFeedback(8);

        private int type;

        RateState(int type) {
            this.type = type;
        }

        /**
         * Scans the values for a matching code and returns null when nothing matches, for example
         * for 9.
         */
        public static RateState fromInt(int value) {
            for (RateState state : RateState.values()) {
                if (state.getType() == value) {
                    return state;
                }
            }
            return null;
        }

        public int getType() {
            return type;
        }
    }
}
