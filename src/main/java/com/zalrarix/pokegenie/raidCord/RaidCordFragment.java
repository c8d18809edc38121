package com.zalrarix.pokegenie.raidCord;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BaseFragment;
import com.zalrarix.pokegenie.BattleSimulator.Data.DefenderPlaceholderObject;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.PokeGenieSettings;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.signIn.SignInManager;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;
import com.applovin.mediation.ads.MaxAdView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zalrarix.pokegenie.BattleSimulator.BattlePartyView;
import com.zalrarix.pokegenie.BattleSimulator.BattleSimulatorManager;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.PokemonID;
import com.zalrarix.pokegenie.BattleSimulator.SimulationSettingActivity;
import com.zalrarix.pokegenie.BattleSimulator.SimulationSettingsFragment;
import com.zalrarix.pokegenie.PoGoApplication;
import com.zalrarix.pokegenie.Pokedex.PokedexDetailsActivity;
import com.zalrarix.pokegenie.Pokefly;
import com.zalrarix.pokegenie.ScanDetailsActivity;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.GlobalState;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.zalrarix.pokegenie.signIn.EditProfileActivity;
import com.zalrarix.pokegenie.signIn.PGNetworkHandler;
import com.zalrarix.pokegenie.signIn.ProfileActivity;
import com.zalrarix.pokegenie.widgets.OnSwipeTouchListener;
import info.hoang8f.android.segmented.SegmentedGroup;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;

/**
 * Fragment that lists raids, builds the raid boss lists used to match a detected raid, and polls
 * the server for the user's queue position.
 *
 * Raid screen with a two-page pager; page 1 is used for hosting. It also drives the queue modal,
 * in-app notifications and the damage-verify promo.
 *
 * Hosts the raid list and the damage-contribution modal. It opens the modal after a fast battle
 * estimate of the player's share of raid damage.
 */
public class RaidCordFragment extends BaseFragment implements RaidAdapterCallback, RaidServerAdapterCallback, RaidLobbyCallback, RaidQueueCallback {
    /**
     * Preference key that raidInstructionButtonPressed sets to 1 in the "Poke_Genie_pref" store;
     * this class never reads it back.
     */
    private static String RAID_INSTRUCTIONS_READ = "RAID_INSTRUCTIONS_READ";
    //+++ FULL DATA
    private boolean needFullReload = false;
    /**
     * Server raid list behind the raid section; null until the first snapshot, and a null list
     * forces a full replace. After a merge, stale entries stay here with found == false until
     * updateRaidDataSort removes them.
     */
    private ArrayList<ServerRaid> fullDataArray = null;
    /**
     * Fallback candidates for raid detection, built by generateAllPokeArray: every non-legendary
     * species and its mega forms at tiers 1 and 3. detectHostRaid searches this list last.
     */
    public  ArrayList<DefenderPlaceholderObject> allOtherRaidArray = null;
    /**
     * Fallback candidates built by genLegendaryMegaArray at tiers 4, 5 and 6; detectHostRaid
     * searches it before allOtherRaidArray.
     */
    public  ArrayList<DefenderPlaceholderObject> legendaryMegaArray = null;
    /**
     * Maps a full raid id to the splitMin of its "split" entry and is rebuilt on every snapshot;
     * showQueueModal uses 6 when an id has no entry.
     */
    private HashMap<String, Integer> minSplitDict = null;
    /**
     * The snapshot's "split" entries grouped by simple raid id. Each group is sorted so that index
     * 0 is the main variant and index 1 is the alternate used by hostRaidServer and the damage
     * modal; cleared and refilled on every snapshot.
     */
    public HashMap<String, ArrayList<ServerRaid>> splitDamageVerifyRequiremnt = null;
    //--- FULL DATA
    //+++ Data Weather Boost
    private boolean needToSortList = false;
    /**
     * Raised while updateWeatherPrefSeg checks radio buttons, so the segment listener recolours
     * the icons without sending the preference to the server.
     */
    private boolean doNotAdjustWeatherBoost = false;
    //--- Data Weather Boost
    //+++ Host Raid Detection
    private boolean needToGotoHost = false;
    /**
     * True when gotoHostSection received status 2; onResume then runs detectHostRaid, either at
     * once or after the raid list arrives.
     */
    private boolean hostRaidDetected = false;
    /**
     * Set when detection was requested before GlobalState had a raid list; populateRaidData runs
     * the detection once the list exists.
     */
    private boolean needToDetectHostRaid = false;
    /**
     * Detection results are held here while the host section does not exist yet;
     * createdHostSection applies them and then clears them.
     */
    private boolean needToHostRaid = false;
    private DefenderPlaceholderObject savedDefender = null;
    private ArrayList<DefenderPlaceholderObject> savedPossibleDefender = null;
    private int  savedGymColor = 0;
    /**
     * Raid ids from the snapshot's "hiddenRaids" field, or null when that field is missing or is
     * not a list; populateRaidData adds a placeholder raid for each id.
     */
    private List<String> hiddenRaidArray = null;
    /**
     * Detection input taken from GlobalState by detectHostRaid and kept for bug reports until
     * cancelHostPressed clears it.
     */
    private RaidDetectObject raidDetectObj = null;
    /**
     * Candidate bosses from the last detection, attached to bug reports.
     */
    private ArrayList<DefenderPlaceholderObject> possibleRaidDetectPoke = null;
    //--- Host Raid Detection
    //+++ Additional Flag/Setting for Raid
    private boolean needToDismissInput = false;
    //--- Additional Flag/Setting for Raid
    //+++ Queue Handling
    private int QUEUE_NUM_ATTACH_LISTENER = 100;
    /**
     * Keeps the join intro modal from appearing twice in one session. The intro's continue button
     * sets it before calling rcRaidNowPressed again, so the second call gets past the intro check.
     */
    boolean joinAlertShown = false;
    /**
     * Time in milliseconds of the last attachDataListener call; listViewScrolled ignores scrolls
     * that come within 3000 ms of it.
     */
    long lastAttachTime = 0;
    /**
     * Firestore registration for the raid_info snapshot. Non-null means the listener is attached,
     * so attachDataListener never registers twice; detachListener removes it while the user waits
     * in a queue.
     */
    private ListenerRegistration dataListener = null;
    //--- Queue Handling
    public String generalSearchPasteString = null;
    /**
     * Guards the message queue so that only one processMessage chain runs at a time; cleared when
     * the list empties, when the user is signed out, and in onPause.
     */
    private boolean processingMessage = false;
    /**
     * Set by updateWithMessage: 1 makes a tap on the notification open the profile, 2 opens the
     * raid history.
     */
    private int notificationType = 0;
    //+++ Raid Server Things
    public boolean requireVerification = false;
    /**
     * Records whether updateContentBottom allowed the weather section; the pager scroll callback
     * uses it to choose visibility whenever alpha is above 0.
     */
    private boolean weatherBoostSectionVisible = false;
    Dialog introDialog = null;
    Dialog weatherBoostDialog = null;
    Dialog teamSelectionDialog = null;
    RaidCordRaidSection raidSection = null;
    RaidCordHostSection hostSection = null;
    /**
     * Each handler is created lazily on the main looper and cleared before anything is reposted,
     * so at most one delayed task of each kind is pending; onPause clears all three.
     */
    private Handler placementHandler = null;
    private Handler messagingHandler = null;
    private Handler notificationHandler = null;
    /**
     * Queue modal currently shown; removeQueueModal dismisses it and sets this to null.
     */
    protected Dialog addToQueueDialog = null;
    /**
     * Set by a long press on the top counter, so the tap callback that follows the long press is
     * swallowed once.
     */
    public boolean longTapped = false;
    /**
     * This fragment's own Realtime Database listener on the user's entry in a raid queue, set by
     * attachRaidQueueListener and removed by detachQueueListener.
     */
    DatabaseReference raidQueueRef = null;
    ValueEventListener raidQueueRefHandle = null;
    /**
     * Placement label inside the queue modal; set to null whenever the modal goes away, so
     * setQueuePlacement stops writing to a dismissed view.
     */
    TextView queueLabel = null;
    TextView queueInfoLabel = null;
    /**
     * Placement label of the compact queue bar, registered by showQueueCompactView.
     */
    TextView queueCompactPlacementLabel = null;
    boolean raidResumed = false;
    /**
     * Stores "count,promoTimestamp,lastTapSeconds". messageViewTapped writes it and onResume reads
     * it to limit how often the damage verification promo appears.
     */
    static String  DAMAGE_VERIFY_PROMO_KEY = "damage_verify_promo_key";
    private MenuItem raidShopItem = null;
    //Exception Alert Message
    String dismissAlertMessage = null;
    String dismissAlertTitle = null;
    int dismissAlertType = -1;
    boolean needToShowTrainerNameMessage = false;
    private DefenderPlaceholderObject lastHostedRaid = null;
    /**
     * Defenders that populateRaidData builds from fullDataArray and the hidden ids, highest tier
     * first, without negative-status raids or lower split parts; getAllRaidsList and the
     * simulation list read it.
     */
    public ArrayList<DefenderPlaceholderObject> pokemonAllRaidArray = null;
    Bitmap bugReportScreenshot = null;
    /**
     * Host reward lists that updateRaidData rebuilds and passes to the host section;
     * hostRewardHiddenArray is filled from hidden raids inside the snapshot callback.
     */
    ArrayList<ServerRaid> hostRewardArray;
    ArrayList<ServerRaid> hostRewardHiddenArray;
    ArrayList<ServerRaid> hostRewardUpcomingArray;
    /**
     * Raid names from the snapshot's "noRemoteRaids" field; getSimulationRaidList adds a
     * placeholder defender for each name.
     */
    ArrayList<String> noRemoteArray;
    RaidSlidePagerAdapter raidPagerAdapter;
    /**
     * Raid whose join was interrupted by the intro modal; the modal's continue button resumes the
     * join with this raid.
     */
    ServerRaid savedRaid;
    /**
     * Defender from the last top-counter tap; onResume opens the battle simulator with it when
     * GlobalState requests that.
     */
    private DefenderPlaceholderObject topCounterDefener;
    /**
     * Raid id from the activity's "start" extra; updateFilteredData scrolls to it once and then
     * clears it.
     */
    String startRaid = null;
    protected Dialog dcDialog = null;
    protected View dcLayout = null;
    protected Dialog toDialog = null;
    /**
     * State of the open damage contribution modal, cleared by the modal's dismiss listener;
     * dvHostJoinSwitched and updateDamageParticipateRequirements do nothing while savedRaidDmg is
     * null.
     */
    private ServerRaid savedRaidDmg = null;
    private ServerRaid savedRaidDmgOther = null;
    private RaidEstimateResultObj savedResult = null;
    /**
     * isActive is true between onResume and onPause. canShowMessage becomes true only when
     * onResume showed no other prompt, and it gates mismatch messages and the pending simulator
     * launch.
     */
    private boolean isActive = false;
    private boolean canShowMessage = false;
    private long lastGetMessageRequestTime = 0;
    /**
     * False until updateRewardsView first runs, so the first snapshot always pushes rewards to the
     * host section, even when they equal the empty starting lists.
     */
    boolean rewardsViewCreated = false;
    /**
     * Promo state read from remote config and preferences in onResume and used by
     * messageViewTapped.
     */
    int damageVerifyPromoTimestamp = 0;
    int damageVerifyPromoCount = 0;
    String damageVerifyPromoRaidId = null;
    private static final int WRITE_STORAGE_REQ_CODE = 1236;
    /**
     * Writes the bitmap as a PNG named bug_report.png into the app's external files directory,
     * deleting any older copy first, and returns a file Uri for it. A failed write only prints the
     * exception.
     */
    public static Uri SaveImage(Bitmap finalBitmap, Context context) {
        File dir = context.getExternalFilesDir(null);
        File file = new File(dir, "bug_report.png");
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return Uri.fromFile(file);
    }
    /**
     * Builds an email intent that carries detection data and device details, then starts a
     * chooser. Without storage permission it only requests the permission through MainActivity and
     * returns, so the user has to trigger the report again. sendType 3 produces a "Report Raid"
     * subject and a body naming the defender. Any other value produces a bug report naming the
     * scanned name and CP.
     */
    public static void sendBugReport(int sendType, ArrayList<DefenderPlaceholderObject> listPoke, DefenderPlaceholderObject poke, RaidDetectObject detectObj, Bitmap screenshot, Context context) {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            MainActivity act = MainActivity.getSharedInstance();
            if (act != null) {
                ActivityCompat.requestPermissions(act,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        RaidCordFragment.WRITE_STORAGE_REQ_CODE);
            }
            return;
        }
        // The ACTION_SENDTO mailto selector limits the chooser to email apps, while the
        // ACTION_SEND intent still carries the extras and the attachment.
        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
        selectorIntent.setData(Uri.parse("mailto:"));

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{DATA_M.getM().raidEmailAddress});
        if (sendType == 3) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(poke != null ? "Report Raid " + GFun.uniquePokeId(poke.getPokemonNum(), poke.form) : "Report Raid"));
        } else {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Raid Bug Report");
        }
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setSelector(selectorIntent );
        // Falls back to the first candidate when no defender is given. Example: with poke null and
        // three candidates, the report names the first candidate's id followed by ", 3".
        DefenderPlaceholderObject defenderObj = poke;
        if (defenderObj == null && listPoke != null && listPoke.size() >= 1) {
            defenderObj = listPoke.get(0);
        }
        String uniquePoke = "";
        if (defenderObj != null) {
            uniquePoke = GFun.uniquePokeId(defenderObj.getPokemonNum(), defenderObj.form);
        }
        if (listPoke != null && listPoke.size() > 1) {
            uniquePoke = String.format("%s, %d", uniquePoke, listPoke.size());
        }
        String deviceInfo = String.format("os version: %s, sdk: %d, device: %s, model: %s, prod: %s", System.getProperty("os.version"), Build.VERSION.SDK_INT, Build.DEVICE, Build.MODEL, Build.PRODUCT);
        String userSettingInfo = "";
        PokeGenieSettings pgSettings = PokeGenieSettings.getInstance();
        if (pgSettings != null) {
            if (pgSettings.isManualScreenshotModeEnabled()) {
                userSettingInfo = "ss";
            } else {
                userSettingInfo = "ca";
            }
        }
        String pgSettingsInfo = String.format("v%s (%d), %s: ", "8.3.5", 337, userSettingInfo);
        if (sendType == 3) {
            String osName = "";
            if (defenderObj != null) {
                if (defenderObj.form != null) {
                    osName = defenderObj.form;
                }
                pgSettingsInfo = String.format("%s%s, %d, %s", pgSettingsInfo, defenderObj.localizedName, defenderObj.getPokemonNum(), osName);
            }
        } else {
            if (detectObj != null) {
                pgSettingsInfo = String.format("%s%s, CP %d, %s", pgSettingsInfo, detectObj.scannedName, detectObj.cp, uniquePoke);
            }
        }
        emailIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n\n%s", pgSettingsInfo, deviceInfo));
        // Relax the VM policy so the file URI of the screenshot can be shared
        StrictMode.VmPolicy prevPolicy = StrictMode.getVmPolicy();
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // The screenshot is saved only here, after the relaxed policy is in place, because a file
        // Uri is attached as EXTRA_STREAM.
        if (screenshot != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, SaveImage(screenshot, context));
        }
        try {
            Intent chooser = Intent.createChooser(emailIntent, "Send email..");
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            RaidCordFragment.safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, chooser);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.cannot_send_email), Toast.LENGTH_SHORT).show();
        }
        // Restored after the launch attempt, whether it succeeded or threw, so the relaxed policy
        // lasts only for this call.
        StrictMode.setVmPolicy(prevPolicy);
    }
    /**
     * Registered when the fragment is constructed, as the Activity Result API requires; results go
     * through onSignInResult to signInFinished.
     */
    private final ActivityResultLauncher<Intent> signInLauncher =
            registerForActivityResult(
                    new FirebaseAuthUIActivityResultContract(),
                    new ActivityResultCallback<FirebaseAuthUIAuthenticationResult>() {
                        @Override
                        public void onActivityResult(FirebaseAuthUIAuthenticationResult result) {
                            onSignInResult(result);
                        }
                    }
            );
    private void onSignInResult(FirebaseAuthUIAuthenticationResult result) {
        signInFinished(result.getIdpResponse(), result.getResultCode());
    }

    /**
     * On success, loads the user through initUser. On failure with a response, NO_NETWORK shows
     * the offline alert, code 12 shows the account-deleted message and signs out, and any other
     * code is shown with its number. A null response means the flow was cancelled, and nothing is
     * shown.
     */
    private void signInFinished(@Nullable IdpResponse response, int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            // Successfully signed in
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                initUser();
            }
        } else {
            // Sign in failed
            if (response != null) {
                Log.v("pgTest", String.format("signed in failed %d, %s", response.getError().getErrorCode(), response.getError().getLocalizedMessage() ));
                switch (response.getError().getErrorCode()) {
                    case ErrorCodes.NO_NETWORK:
                        GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), getString(R.string.no_internect_connection), getContext());
                        break;
                    case 12:
                        GFun.displayAlertDialog(getString(R.string.account_deleted_signin_msg), getContext());
                        SignInManager.manager().signOut(getContext(), null);
                        break;
                    default:
                        GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), String.format("%s (%d)", getString(R.string.something_went_wrong), response.getError().getErrorCode()), getContext());
                        break;
                }

            }
        }
    }
    /**
     * Shows the host activity's full-screen loader; every outcome of the request that follows must
     * call dismissLoader.
     */
    public void addLoader() {
        BaseActivity act = (BaseActivity) getActivity();
        act.addFullScreenLoaderView();
    }
    /**
     * Joins a raid queue through the "addToRaidQueue" function and allows only one queue at a
     * time. With a saved context, the same raid reopens its modal and a different raid is refused
     * with an alert. The loader the caller added is removed on every path, including each server
     * reply.
     */
    public void addToQueue(ServerRaid raid) {
        SaveRaidContext context = getSaveRaidContext();
        if (context == null || context.raidId == null) {
            String raidId = raid.getRaidId();
            String pokeId = raid.getRaidIdSimple();

            HashMap params = new HashMap();
            params.put("pokeId", raidId);
            ServerHelper.addVersionInfo(params, getContext());
            String retreiveToken = SignInManager.manager().pushToken;
            if (retreiveToken != null) {
                params.put("token", retreiveToken);
            }
            Context appContext = getContext().getApplicationContext();
            SharedPreferences sharedPref = appContext.getSharedPreferences("Poke_Genie_pref", 0);
            String lastSavedDmgId = null;
            // Damage is sent only for tier 5 and above, and only when it differs at two decimals
            // from the value stored after the last success. Example: 12.345 and a stored 12.34
            // both give 1234, so "damage" is left out of the request.
            if (raid.teir >= 5) {
                lastSavedDmgId = String.format("dmg_%s%s", SignInManager.manager().getUserId(), pokeId);
                float lastDmg = sharedPref.getFloat(lastSavedDmgId, -1);
                if ((int)(raid.damageDealt * 100) != (int)(100.0 * lastDmg)) {
                    params.put("damage", raid.damageDealt);
                }
            }
            params.put("queueType", SignInManager.manager().signedInUser.queueType());

            String finalLastSavedDmgId = lastSavedDmgId;
            FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
            mFunctions.getHttpsCallable("addToRaidQueue")
                    .call(params)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            dismissLoader();
                            if (!task.isSuccessful()) {
                                Exception e = task.getException();
                                String msg = e.getMessage();
                                Log.v("pgTest", String.format("request failed %s", msg));
                                if (msg != null) {
                                    if (msg.equals("Rate Limit")) {
                                        GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), getString(R.string.rate_limit_message), getContext());
                                    } else {
                                        GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), msg, getContext());
                                    }
                                } else {
                                    GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), getString(R.string.something_went_wrong), getContext());
                                }
                            } else {
                                Map result = (Map) task.getResult().getData();
                                // processError returns true when it has already shown a server
                                // error to the user, so nothing else is done.
                                if (ServerHelper.processError(result, getContext())) {
                                    return;
                                }
                                // Reply fields are checked in this order: "ban", "uc" (raid
                                // unavailable), "qc" (queue closed), "nm_ban" (name mismatch). The
                                // success path runs only when none of them applies.
                                Object isBan = result.get("ban");
                                if (isBan != null) {
                                    // ban
                                    long banTimeStamp = ServerHelper.processLong(isBan);
                                    int reason = ServerHelper.processInt(result.get("bstatus"));
                                    showBanAlertMessage(false, banTimeStamp, reason, false, null);
                                } else if (result.get("uc") != null) {
                                    GFun.displayAlertDialog(getString(R.string.raid_unavailable), getContext());
                                } else if (ServerHelper.processInt(result.get("qc")) > 0) {
                                    String msg = getString(R.string.queue_closed_leaving_2);
                                    GFun.displayAlertDialogWithTitle(getString(R.string.queue_closed_title), msg, getContext());
                                } else if (ServerHelper.processInt(result.get("nm_ban")) > 0) {
                                    showNameMismatchMessage("multiple trainers");
                                } else {
                                    Object sucessTs = result.get("sucess");
                                    Object proMismatch = result.get("proMismatch");
                                    // A "proMismatch" map overwrites the local subscription flags
                                    // and refreshes every view that depends on them. Without a
                                    // "sucess" timestamp alongside it, the join counts as failed.
                                    if (proMismatch != null && proMismatch instanceof Map) {
                                        Map promap = (Map) proMismatch;
                                        int mismatchProActive = ServerHelper.processInt(promap.get("proActive"));
                                        int mismatchRaidPro = ServerHelper.processInt(promap.get("raidPro"));
                                        int mismatchRaidPass = ServerHelper.processInt(promap.get("raidPassActive"));
                                        SignInManager.manager().signedInUser.proActive = mismatchProActive;
                                        SignInManager.manager().signedInUser.raidPro = mismatchRaidPro;
                                        SignInManager.manager().signedInUser.raidPassActive = mismatchRaidPass;
                                        if (raidSection != null) {
                                            if (raidSection.raidServerAdapter != null) {
                                                raidSection.raidServerAdapter.notifyDataSetChanged();
                                            }
                                        }
                                        updateContentBottom();
                                        updateWeatherPrefSeg();
                                        updateRaidShopIcon();
                                        if (sucessTs == null) {
                                            GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), getString(R.string.unable_to_access_queue), getContext());
                                            return;
                                        }
                                    }
                                    // On success: logs the event, stores the damage that was sent
                                    // so an unchanged value is not sent again, and builds the
                                    // queue context from the server's timestamp, database number
                                    // and queue type. The requested id is used when "pokeId" is
                                    // missing from the reply.
                                    if (sucessTs != null) {
                                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                                        Bundle bundle = null;
                                        mFirebaseAnalytics.logEvent("add_to_queue", bundle);
                                        //update saved dmg
                                        if (finalLastSavedDmgId != null) {
                                            SharedPreferences preferences = sharedPref;
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putFloat(finalLastSavedDmgId, (float) raid.damageDealt);
                                            editor.commit();
                                        }
                                        SaveRaidContext saveContext = new SaveRaidContext();
                                        saveContext.timestamp = ServerHelper.processLong(sucessTs);
                                        saveContext.state = 0;
                                        saveContext.dbNum = ServerHelper.processInt(result.get("dbNum"));
                                        saveContext.queueNum = ServerHelper.processInt(result.get("queueType"));
                                        String tmpRaidId = ServerHelper.processString(result.get("pokeId"));
                                        if (!GFun.isValidString(tmpRaidId)) {
                                            tmpRaidId = raidId;
                                        }
                                        RaidQueueManager.manager().saveRaidContext = saveContext;
                                        // contextSaved is false, so placedInRaidQueue fills in the
                                        // raid id and speed status and writes the context to file.
                                        placedInRaidQueue(tmpRaidId, raid, false);
                                    }
                                    Log.v("pgTest", String.format("request success %s", result));
                                }
                            }
                        }
                    });
        } else {
            // A saved context means the user is already in a queue; the same raid reopens its
            // modal, any other raid is refused.
            dismissLoader();
            if (context.raidId.equals(raid.getRaidId()) ) {
                resumeQueue();
            } else {
                GFun.displayAlertDialog(getString(R.string.join_one_raid_at_time), getContext());
            }
        }
    }

    /**
     * Logs the call through the Logger utility and then starts the intent; a null intent is
     * ignored. The two wrappers below do the same for the fragment's startActivityForResult and
     * startActivity.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }

        context.startActivity(intent);
    }

    public static void safedk_RaidCordFragment_startActivityForResult_fa4b5f09ff291bcf446dca06448ba557(RaidCordFragment raidCordFragment,Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/zalrarix/pokegenie/raidCord/RaidCordFragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        raidCordFragment.startActivityForResult(intent, requestCode);
    }

    public static void safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(RaidCordFragment raidCordFragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/zalrarix/pokegenie/raidCord/RaidCordFragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }

        raidCordFragment.startActivity(intent);
    }

	/**
	 * Needs raidSection, so it does nothing before createdRaidSection. Each call marks a full
	 * reload as pending and applies any pending sort, then registers the raid_info snapshot
	 * listener once; later calls only refresh the flags. Each snapshot rebuilds the split,
	 * no-remote, hidden and regular raids, decides between replacing and merging, and repopulates
	 * the lists.
	 */
	void attachDataListener() {
		if (raidSection == null) {
			return;
		}

		needFullReload = true;

		lastAttachTime = new Date().getTime();

		if (needToSortList) {
			if (fullDataArray != null) {
				updateRaidDataSort();
			}
		}


		if (dataListener != null) {
			return;
		}

		dataListener = FirebaseFirestore.getInstance().collection("publicData").document("raid_info").addSnapshotListener(new EventListener<DocumentSnapshot>() {
			@Override
			public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
				if (e != null) {
					Log.w("pgTest", "Listen failed.", e);
					return;
				}

				if (snapshot != null && snapshot.exists()) {
					Map<String, Object> tempDict = snapshot.getData();

					ArrayList<ServerRaid> tempDataArray = new ArrayList<>();


					if (tempDict != null) {
						ArrayList<Map<String, Object>> tempArray = (ArrayList<Map<String, Object>>) tempDict.get("split");

						// Both maps are cleared on every snapshot, so they hold only the latest
						// document's split entries; onStart creates them.
						splitDamageVerifyRequiremnt.clear();
						minSplitDict.clear();

						if (tempArray != null) {
							if (tempArray instanceof List) {
								for (Map<String, Object> entry : tempArray) {
									ServerRaid tempRaid = new ServerRaid(entry);
									String tempRaidId = tempRaid.getRaidIdSimple();

									ArrayList<ServerRaid> tempRaids = splitDamageVerifyRequiremnt.get(tempRaidId);

									if (tempRaids == null) {
										tempRaids = new ArrayList<ServerRaid>();
										splitDamageVerifyRequiremnt.put(tempRaidId, tempRaids);
									}

									tempRaids.add(tempRaid);
									minSplitDict.put(tempRaid.getRaidId(), tempRaid.splitMin);

									tempDataArray.add(tempRaid);
								}

								// sort array
								for (ArrayList<ServerRaid> tempRaids : splitDamageVerifyRequiremnt.values()) {
									// Comparing o2 with o1 reverses splitCompare's order; index 0
									// of each group is later treated as the main variant.
									Collections.sort(tempRaids, new Comparator<ServerRaid>() {
										@Override
										public int compare(ServerRaid o1,
															 ServerRaid o2) {
											return o2.splitCompare(o1);
										}
									});
								}
							}
						}

						ArrayList<ServerRaid> noRemoteRaidArray = new ArrayList<>();
						ArrayList<String> tempNoRemoteArray = (ArrayList<String>) tempDict.get("noRemoteRaids");
						noRemoteArray.clear();

						if (tempNoRemoteArray != null) {
							if (tempNoRemoteArray instanceof List) {
								for (String tempName : tempNoRemoteArray) {
									if (tempName instanceof String) {

										// process a fake raid and add it to array

										ServerRaid tempRaid = new ServerRaid(tempName);
										tempRaid.noRemoteRaid = true;

										noRemoteRaidArray.add(tempRaid);
										noRemoteArray.add(tempName);
									}
								}
							}
						}

						ArrayList<Map<String, Object>> raidArray = (ArrayList<Map<String, Object>>)(tempDict.get("raid"));

						// Without a "raid" list nothing below runs, although the split and
						// no-remote collections above have already been replaced.
						if (raidArray != null) {
							ArrayList<ServerRaid> tempRaidArray = new ArrayList<>();
							// Combined order: split entries, then no-remote placeholders, then
							// hidden raids when allowed, then the regular raids.
							tempRaidArray.addAll(tempDataArray);
							tempRaidArray.addAll(noRemoteRaidArray);

							int proLevel = getRaidProLevel();

							ArrayList<ServerRaid> tempHiddenRaidArray = new ArrayList<>();

							ArrayList<Map<String, Object>> hiddenRaidsV2 = (ArrayList<Map<String, Object>>)(tempDict.get("hiddenRaidsV2"));
							if (hiddenRaidsV2 != null) {
								if (hiddenRaidsV2 instanceof List) {
									for (Map<String, Object> tempMap : hiddenRaidsV2) {
										ServerRaid tempRa = new ServerRaid(tempMap);
										tempHiddenRaidArray.add(tempRa);
									}
								}
							}

							// Only pro levels 1 and 2 get hidden raids in the list. Level 0, which
							// includes signed-out users, and level 3 do not.
							if (proLevel == 1 || proLevel == 2) {
								tempRaidArray.addAll(tempHiddenRaidArray);
							}

							// Hidden raids count as host rewards regardless of pro level when they
							// carry a reward, are unsplit or the upper split part, and have status
							// 0.
							hostRewardHiddenArray.clear();
							for (ServerRaid temp : tempHiddenRaidArray) {
								if (temp.hostReward > 0) {
									if (temp.splitNum <= 0 || temp.splitUpper) {
										if (temp.status == 0) {
											hostRewardHiddenArray.add(temp);
										}
									}
								}
							}

							for (Map<String, Object> entry : raidArray) {
								ServerRaid tempRaid = new ServerRaid(entry);

								tempRaidArray.add(tempRaid);
							}

							// A full reload needs a server snapshot while a reload is pending, or
							// no data yet. Example: attaching and then scrolling 5 seconds later
							// clears the pending flag, so the next server snapshot merges into the
							// list instead of replacing it. Cached snapshots never use up the
							// flag.
							boolean fullReload = false;
							boolean fromCache = snapshot.getMetadata().isFromCache();

							if (fromCache == false) {
								if (needFullReload) {
									needFullReload = false;
									fullReload = true;
								}
							}

							if (fullDataArray == null) {
								fullReload = true;
							}

							if (tempDict.get("hiddenRaids") != null) {
								if (tempDict.get("hiddenRaids") instanceof List) {
									hiddenRaidArray = (List) (tempDict.get("hiddenRaids"));
								}
								else {
									hiddenRaidArray = null;
								}
							}
							else {
								hiddenRaidArray = null;
							}

							// the flag passed on is true only when the existing data can be kept
							updateRaidData(tempRaidArray, !fullReload);
							// Sorting only on a full reload keeps merged rows where they are;
							// populateRaidData then rebuilds the defender lists from the updated
							// data.
							updateFilteredData(!fullReload);

							populateRaidData();
						}
					}
				}
			}
		});
	}
	/**
	 * Decides whether the user meets a raid's requirement. A host requirement with status -1
	 * always fails and one with status 1 always passes. Otherwise the verified level picks a
	 * verified damage value (level 0 gives 0), and a host requirement replaces the required
	 * damage, the verification need and the level. It passes when the verified value reaches the
	 * requirement, or when verification isn't required and the estimate reaches it, or by trainer
	 * level unless the user is level-banned.
	 */
	@Override
	public boolean checkPass(ServerRaid serverRaid, double damageDealt, ServerRaidHostRequirement hostReq) {
		if (SignInManager.manager().signedInUser == null) {
			return false;
		}

		if (hostReq != null) {
			if (hostReq.status == -1) {
				return false;
			}
			if (hostReq.status == 1) {
				return true;
			}
		}


		int level = SignInManager.manager().signedInUser.getVerificationLevelForId(serverRaid.getRaidIdSimple());

		int rev = 0;

		if (level == 1) {
			rev = serverRaid.damageVerificationLevel1;
		}
		else if (level == 2) {
			rev = serverRaid.damageVerificationLevel2;
		}
		else if (level >= 3) {
			rev = serverRaid.damageVerificationLevel3;
		}

		int requireJoin = serverRaid.damageDealtRequired;
		boolean requireRPC = serverRaid.damageVerificationRequired;
		int requireLevel = serverRaid.damageVerificationLevelRequirement;

		if (hostReq != null) {
			requireJoin = hostReq.requireJoin;
			requireRPC = !hostReq.legacyMethod;
			requireLevel = hostReq.requireLevel;
		}

		boolean pass = false;

		// Example: verified level 2 with damageVerificationLevel2 25 and a requirement of 30 fails
		// here. If verification isn't required and damageDealt is 32, it passes at the next step.
		// A requirement of 0 always passes here.
		if (rev >= requireJoin) {
			pass = true;
		}

		if (pass == false) {
			//no need for requirement

			if (requireRPC == false) {
				if (damageDealt >= requireJoin) {
					pass = true;
				} else {
					pass = false;
				}
			}
		}

		if (pass == false) {
			// reaching the required trainer level passes unless the user is level banned
			boolean levelBanned = false;
			if (SignInManager.manager().signedInUser != null) {
				levelBanned = SignInManager.manager().signedInUser.isLevelBanned(serverRaid);
			}

			// Example: a required level of 40 with trainer level 42 passes even when both verified
			// and estimated damage are below the requirement.
			if (levelBanned == false && requireLevel > 0 && DATA_M.getM().trainerLevel >= requireLevel) {
				return true;
			}
		}

		return pass;
	}
	/**
	 * True when the scanned CP's digits appear in order in any candidate's raid boss CP, as tested
	 * by cpMatch; a null list gives false. detectHostRaid uses this to avoid guessing from the
	 * fallback lists when the CP could be a partial reading of a current raid's CP.
	 */
	boolean checkConflictCP(int cp, ArrayList<DefenderPlaceholderObject> defPoke) {
		if (defPoke == null) {
			return false;
		}

		String scanCP = String.format("%d", cp);

		for (DefenderPlaceholderObject tempDpoke : defPoke) {
			int tempCP = DATA_M.getM().battleM.cpForRaidBoss(tempDpoke.getPokemonNum(), tempDpoke.form, tempDpoke.teirLevel);

			if (cpMatch(scanCP, String.format("%d", tempCP))) {
				return true;
			}
		}

		return false;
	}
	/**
	 * Narrows candidates in three passes and skips duplicate species-and-form ids. Species matches
	 * come first (a mega scan accepts only mega candidates), and a single match is returned at
	 * once. Otherwise exact raid CP matches are added. When several remain and both species and CP
	 * are known, the single entry matching both wins. Example: species X listed in forms A and B,
	 * with the CP matching only A's raid CP, returns [A]. Without a unique pick, every candidate
	 * is returned, possibly none.
	 */
	public ArrayList<DefenderPlaceholderObject> checkForRaidBoss(ArrayList<DefenderPlaceholderObject> defPoke, PokemonObject scanResultPoke, int cp) {
		ArrayList<DefenderPlaceholderObject> tempDefPoke = new ArrayList<>();
		DefenderPlaceholderObject tempPoke = null;

		HashSet<String> pokeHash = new HashSet<>();

		if (scanResultPoke != null) {
			for (DefenderPlaceholderObject tempDpoke : defPoke) {
				if (tempDpoke.getPokemonNum() == scanResultPoke.pokeNum) {
					if (DATA_M.getM().isMegaForm(scanResultPoke.form) == false || DATA_M.getM().isMegaForm(tempDpoke.form) == true) {
						String tempId = GFun.uniquePokeId(tempDpoke.getPokemonNum(), tempDpoke.form);

						if (pokeHash.contains(tempId) == false) {
							tempDefPoke.add(tempDpoke);
							pokeHash.add(tempId);
						}
					}
				}
			}
		}

		// With exactly one species match the CP is never consulted.
		if (tempDefPoke.size() == 1) {
			tempPoke = tempDefPoke.get(0);
		} else {
			if (cp > 0) {
				for (DefenderPlaceholderObject tempDpoke : defPoke) {
					int tempCP = DATA_M.getM().battleM.cpForRaidBoss(tempDpoke.getPokemonNum(), tempDpoke.form, tempDpoke.teirLevel);

					if (tempCP == cp) {
						if (scanResultPoke == null || DATA_M.getM().isMegaForm(scanResultPoke.form) == false || DATA_M.getM().isMegaForm(tempDpoke.form) == true) {
							String tempId = GFun.uniquePokeId(tempDpoke.getPokemonNum(), tempDpoke.form);

							if (pokeHash.contains(tempId) == false) {
								tempDefPoke.add(tempDpoke);
								pokeHash.add(tempId);
							}
						}
					}
				}
			}
		}

		// When the species-and-CP filter does not give exactly one entry, every candidate found so
		// far is returned.
		if (tempDefPoke.size() > 1) {

			if (scanResultPoke != null && cp > 0) {
				HashSet<String> filterPokeHash = new HashSet<>();
				ArrayList<DefenderPlaceholderObject> filterDefPoke = new ArrayList<>();

				for (DefenderPlaceholderObject tempDpoke : tempDefPoke) {
					if (cp > 0) {

						int tempCP = DATA_M.getM().battleM.cpForRaidBoss(tempDpoke.getPokemonNum(), tempDpoke.form, tempDpoke.teirLevel);

						if (tempCP == cp) {
							if (tempDpoke.getPokemonNum() == scanResultPoke.pokeNum) {
								String tempId = GFun.uniquePokeId(tempDpoke.getPokemonNum(), tempDpoke.form);

								if (filterPokeHash.contains(tempId) == false) {

									filterDefPoke.add(tempDpoke);
									filterPokeHash.add(tempId);
								}
							}
						}
					}
				}

				if (filterDefPoke.size() == 1) {
					tempPoke = filterDefPoke.get(0);
				}
			}
		} else if (tempDefPoke.size() == 1) {
			tempPoke = tempDefPoke.get(0);
		}

		if (tempPoke != null) {
			tempDefPoke = new ArrayList<>();
			tempDefPoke.add(tempPoke);
		}

		return tempDefPoke;
	}
	/**
	 * Also called 600 ms after a lobby is created, so the next bug report does not reuse this
	 * detection.
	 */
	@Override
	public void cancelHostPressed() {
		bugReportScreenshot = null;
		raidDetectObj = null;
	}

	/**
	 * Listens to <queueName>/<raidId>/<uid> in the database numbered by the saved context, which
	 * must be non-null. Each change goes to processRaidQueueResult with the snapshot's existence
	 * flag and the queue number read at attach time. An empty raid id or user id only logs an
	 * analytics event; an empty user id also alerts the user.
	 */
	public void attachRaidQueueListener(String raidId) {
		// make sure previous listener is removed

		if (raidQueueRef != null) {
			detachQueueListener();
		}

		if (GFun.isEmptyString(raidId)) {
			FirebaseAnalytics.getInstance(getContext()).logEvent("attach_raid_empty_id", null);
			return;
		}

		if (GFun.isEmptyString(SignInManager.manager().getUserId())) {
			GFun.displayAlertDialog("Invalid user Id. If the problem persistents. Please sign out, sign in and try again.", getContext());
			FirebaseAnalytics.getInstance(getContext()).logEvent("attach_raid_invalid_uid", null);

			return;
		}


		FirebaseDatabase firebaseDatabase = ServerHelper.getRaidDatabaseRef(getSaveRaidContext().dbNum);


		int queueNumber = getSaveRaidContext().queueNum;
		raidQueueRef = firebaseDatabase.getReference(getSaveRaidContext().getQueueName()).child(raidId).child(SignInManager.manager().getUserId());
		raidQueueRefHandle = raidQueueRef.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				Map<String,Object> postDic = (Map<String,Object>) dataSnapshot.getValue();

				Log.v("pgTest", String.format("raid lobby data %s", postDic));

				processRaidQueueResult(postDic, raidId, dataSnapshot.exists(), queueNumber);

			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
			}
		});
	}

	/**
	 * Clears the reference even when no listener was active, so the next attach starts from a
	 * clean state.
	 */
	public void detachQueueListener() {
		if (raidQueueRefHandle != null && raidQueueRef != null) {
			raidQueueRef.removeEventListener(raidQueueRefHandle);
			raidQueueRefHandle = null;
		}

		raidQueueRef = null;
	}


	/**
	 * Stops raid list updates while the user waits in a queue; closeQueueModal,
	 * raidBossDisappeared and removeFromQueueCompletion attach the listener again.
	 */
	void detachListener() {
		if (dataListener != null) {
			dataListener.remove();
			dataListener = null;
		}
	}

	/**
	 * Asks the "getMessage" function for pending messages. String entries are appended to DATA_M's
	 * message list, which is saved, and they start the message queue. A map entry's "namediff"
	 * field gives a reporter name. The name is shown now only when the screen is active, may show
	 * messages and no new string arrived; otherwise it is stored in GlobalState for
	 * checkAndShowMismatchMessage once the queue drains. Failures are ignored.
	 */
	void checkNewMessage() {
		if (SignInManager.manager().isSignedIn() == false) {
			return;
		}

		final long curTime = new Date().getTime();

		Map<String, Object> data = new HashMap<>();
		data.put("full", 1);

		FirebaseFunctions.getInstance()
				.getHttpsCallable("getMessage")
				.call(data)
				.addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
					@Override
					public void onComplete(Task<HttpsCallableResult> task) {
						if (task.isSuccessful() == false) {
							Exception e = task.getException();
						} else {
							boolean hasNewMessage = false;
							String tempSupportEmail = null;

							HttpsCallableResult result = task.getResult();

							Map<String, Object> dataMap =  (Map<String, Object>) result.getData();
							if (dataMap != null) {
								if (dataMap.get("result") != null) {
									List<Object> messageList = (List<Object>) dataMap.get("result");
									if (messageList instanceof List) {
										for (Object tempObj : messageList) {
											if (tempObj instanceof Map) {
												Map<String, Object> tempDict = (Map<String, Object>) tempObj;

												if (tempDict.get("namediff") != null) {
													tempSupportEmail = ServerHelper.processString(tempDict.get("namediff"));
												}
											}
											else if (tempObj instanceof String) {
												// add to database
												String tempMessage = (String) tempObj;

												DATA_M.getM().messageList.add(tempMessage);
												hasNewMessage = true;
											}
										}

									}

									if (hasNewMessage) {
										DATA_M.getM().saveMessageList();
										processMessageStart();
									}

									if (GFun.isEmptyString(tempSupportEmail) == false) {
										// onResume sets canShowMessage to false just before this
										// request and may set it to true before the reply arrives.
										if (canShowMessage == true && isActive == true && hasNewMessage == false) {
											showNameMismatchMessage(tempSupportEmail);
										}
										else {
											GlobalState.sharedState().saveNameMismatchReporter(tempSupportEmail);
										}
									}

									lastGetMessageRequestTime = curTime;
								}
							}
						}
					}
		});
	}

	void checkAndShowMismatchMessage() {
		if (SignInManager.manager().signedInUser != null) {
			if (GlobalState.sharedState().getNameMismatchReporter() != null) {
				showNameMismatchMessage(GlobalState.sharedState().getNameMismatchReporter());
			}
		}
	}

	/**
	 * Slides the notification back out of view, then continues the message queue after 500 ms.
	 */
	void closeNotification() {
		hideNotification();

		processMessageAfterDelay(500);
	}

	/**
	 * Reposting cancels any earlier close, so only the most recently scheduled close runs.
	 */
	void closeNotificationAfterDelay(int delayInMill) {
		if (notificationHandler != null) {
			notificationHandler.removeCallbacksAndMessages(null);
		}
		else {
			notificationHandler = new Handler(Looper.getMainLooper());
		}

		notificationHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				closeNotification();
			}
		}, delayInMill);
	}

	/**
	 * Runs when the queue modal is dismissed. Resumes list updates, clears the in-progress flag
	 * and drops the modal's labels so placement updates skip them, then shows the compact bar,
	 * which appears only while a context is saved.
	 */
	void closeQueueModal() {
		attachDataListener();
		GlobalState.sharedState().raidInProgress = false;

		queueLabel = null;
		queueInfoLabel = null;

		updateAds();

		showQueueCompactView();
	}

	/**
	 * Does nothing until the counter string is ready; otherwise logs the copy, puts the string on
	 * the clipboard and confirms with a toast.
	 */
	void copyGeneralCountersString() {

		if (generalSearchPasteString != null) {
			FirebaseAnalytics.getInstance(getContext()).logEvent("dmg_contri_general_copy", null);

			ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(getString(R.string.copy_general_counters_search_string), generalSearchPasteString);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(getContext(), getString(R.string.general_counters_search_string_copied), Toast.LENGTH_SHORT).show();
		}
	}

	// true when the digits of scanCP appear in order within cp
	public boolean cpMatch(String scanCP, String cp){
		if(GFun.isEmptyString(scanCP) || GFun.isEmptyString(cp)){
			return false;
		}

		int scanIndex = 0;
		int cpIndex = 0;

		// The cp index advances on every step and the scan index only on a match. Example: "242"
		// against "2425" matches 2, 4 and 2 and returns true; "72" against "2425" reaches the end
		// of cp without finding a 7 and returns false.
		while (true) {
			String scanComponent = scanCP.substring(scanIndex, scanIndex + 1);

			if (scanComponent.equals(cp.substring(cpIndex, cpIndex + 1))) {
				scanIndex++;
			}

			cpIndex++;

			if (scanIndex >= scanCP.length()) {
				return true;
			}

			if (cpIndex >= cp.length()) {
				return false;
			}
		}
	}

	/**
	 * The pager creates the host page on demand, so requests made earlier are applied here. A
	 * pending detection fills in the team and the boss; otherwise a pending manual-input request
	 * hides the import section. All the saved flags are then cleared so they apply only once.
	 */
	@Override
	public void createdHostSection(RaidCordHostSection fragment) {
		hostSection = fragment;

		if (needToHostRaid) {
			hostSection.selectGymTeam(savedGymColor);
			hostSection.setHostRaidPokemon(savedDefender, savedPossibleDefender);
		}
		else if (needToDismissInput) {
			hostSection.setImportSectionVisible(false);
			hostSection.manualInputPressed();

			FirebaseAnalytics.getInstance(getContext()).logEvent("raid_host_manual", null);
		}

		hostSection.updateRewardsView(hostRewardArray, hostRewardUpcomingArray);

		needToDismissInput = false;
		needToHostRaid = false;
		savedDefender = null;
		savedPossibleDefender = null;
		savedGymColor = 0;
	}

	/**
	 * The data listener needs this section, so it is attached as soon as the section exists.
	 */
	@Override
	public void createdRaidSection(RaidCordRaidSection fragment) {
		raidSection = fragment;

		attachDataListener();
	}

    /**
     * Only records the request; onResume shows the trainer-name message unless the user has turned
     * it off.
     */
    @Override
    public void dismissedWithTrainerNameAlert() {
        needToShowTrainerNameMessage = true;
    }

    /**
     * Only records the alert; onResume shows it and resets the type.
     */
    @Override
    public void dismissAndShowAlert(String title, String message, int type)
    {
        dismissAlertMessage = message;
        dismissAlertTitle = title;
        dismissAlertType = type;

    }

    /**
     * Does nothing when no activity is attached.
     */
    public void dismissLoader() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((BaseActivity) activity).removeFullScreenLoaderView();
        }
    }

    /**
     * Current raids plus a placeholder for each no-remote raid name, for the battle simulator;
     * each call returns a new list.
     */
    ArrayList<DefenderPlaceholderObject> getSimulationRaidList() {
        ArrayList<DefenderPlaceholderObject> result = new ArrayList<>();
        if (pokemonAllRaidArray != null){
            result.addAll(pokemonAllRaidArray);
        }

        if (noRemoteArray != null){
            for(String s : noRemoteArray){
                DefenderPlaceholderObject dd = new DefenderPlaceholderObject(new ServerRaid(s));
                result.add(dd);
            }
        }

        // highest tier first
        Collections.sort(result, new Comparator<DefenderPlaceholderObject>() {
            @Override
            public int compare(DefenderPlaceholderObject defenderPlaceholderObject0, DefenderPlaceholderObject defenderPlaceholderObject1) {
                return defenderPlaceholderObject1.teirCompare(defenderPlaceholderObject0);
            }
        });
        return result;
    }

    @Override
    public void dismissedWithRetryQueue()
    {
    }

    /**
     * Builds legendaryMegaArray from DATA_M's legendary list with four fixed numbers removed,
     * adding each legendary's other forms, and then the mega forms of non-legendary species from
     * the mega list. Tiers are assigned as follows: a non-legendary mega gets 4, a legendary mega
     * 6, anything else 5.
     */
    void genLegendaryMegaArray()
    {
        ArrayList<Integer> lArray = new ArrayList<>();
        lArray.addAll(DATA_M.getM().genLegendaryArray());

        lArray.remove(Integer.valueOf(151));
        lArray.remove(Integer.valueOf(251));
        lArray.remove(Integer.valueOf(385));
        lArray.remove(Integer.valueOf(494));
        ArrayList<PokemonObject> totalArray = new ArrayList<>();

        for(Integer p : lArray){
            PokemonObject pp = DATA_M.getM().pokemonByNumber(p.intValue());
            if (pp != null){
                totalArray.add(pp);
                if (pp.otherForms != null){
                    totalArray.addAll(pp.otherForms);
                }
            }
        }

        for(Integer m : DATA_M.getM().megaEvolArray()){
            PokemonObject pp = DATA_M.getM().pokemonByNumber(m.intValue());

            if (pp != null){
                if (pp.otherForms != null){
                    for(PokemonObject pp2 : pp.otherForms){
                        if (DATA_M.getM().isMegaForm(pp2.form) && !DATA_M.getM().isLegendary(pp.pokeNum)){
                            totalArray.add(pp2);
                        }
                    }
                }
            }
        }

        this.legendaryMegaArray = new ArrayList<>();

        for(PokemonObject pp : totalArray){
            DefenderPlaceholderObject dd = new DefenderPlaceholderObject();
            dd.setPokeNum(pp.pokeNum, pp.form);

            if (!DATA_M.getM().isLegendary(pp.pokeNum) && DATA_M.getM().isMegaForm(pp.form)){
                dd.teirLevel = 4;
            }
            else if (DATA_M.getM().isLegendary(pp.pokeNum) && DATA_M.getM().isMegaForm(pp.form)){
                dd.teirLevel = 6;
            }
            else {
                dd.teirLevel = 5;
            }
            this.legendaryMegaArray.add(dd);

        }


    }

    /**
     * Builds allOtherRaidArray from the index-based Pokédex: each non-legendary species, with its
     * base form and its mega forms, at tier 1 and again at tier 3. Indices start at 1 and are
     * converted with index - 1.
     */
    void generateAllPokeArray()
    {
        HashSet<Integer> legendarySet = new HashSet<>();
        legendarySet.addAll(DATA_M.getM().genLegendaryArray());
        ArrayList<DefenderPlaceholderObject> result = new ArrayList<>();

        // tiers 1 and 3
        for (int teir = 1; teir <= 3; teir += 2) {
            // The outer loop steps from 1 to 3, so tier 2 is never produced.
            for (int index = 1; index <= DATA_M.getM().totalNumPokemon(); index++) {
                PokemonObject pp = DATA_M.getM().pokemonByNumberIndex(index);
                if (pp == null)
                    continue;

                int pokeNum = GFun.convertIndexToPokemonNum(index - 1);
                if (legendarySet.contains(pokeNum))
                    continue;

                DefenderPlaceholderObject dd = new DefenderPlaceholderObject();
                dd.setPokeNum(pokeNum, pp.form);
                dd.teirLevel = teir;
                result.add(dd);

                if (pp.otherForms != null) {
                    for (PokemonObject pp2 : pp.otherForms) {
                        if (DATA_M.getM().isMegaForm(pp2.form)) {
                            DefenderPlaceholderObject dd2 = new DefenderPlaceholderObject();
                            dd2.setPokeNum(pokeNum, pp2.form);
                            dd2.teirLevel = teir;
                            result.add(dd2);
                        }
                    }
                }
            }
        }

        this.allOtherRaidArray = result;
    }

    /**
     * Reacts to the join/host segment of the damage modal. For an unsplit raid with host
     * requirements, the group size row stays hidden and the extra players row appears only in host
     * mode (index 1). Otherwise index 0 shows group size and index 1 shows extra players. The
     * requirement texts are then recomputed.
     */
    void dvHostJoinSwitched()
    {
        if (dcLayout == null)
            return;

        if (savedRaidDmg == null)
            return;

        SegmentedGroup target = dcLayout.findViewById(R.id.join_host_segment);
        int middle = 0;
        int checkedId = target.getCheckedRadioButtonId();
        View checkedItem = target.findViewById(checkedId);
        if (checkedItem != null)
            middle = target.indexOfChild(checkedItem);

        SegmentedGroup raidParty = dcLayout.findViewById(R.id.group_size_segment);
        SegmentedGroup hiddenParty = dcLayout.findViewById(R.id.additional_traienrs_segment);

        TextView groudSizeText = dcLayout.findViewById(R.id.groud_size_text);

        if (savedRaidDmg.splitNum == 0 && savedRaidDmg.hostJoinRequirement.size() > 0) {
            ///hidden
            View label = dcLayout.findViewById(R.id.groud_size_header);
            raidParty.setVisibility(View.GONE);
            groudSizeText.setText(getString(R.string.num_extra_players_joining));

            if (middle == 0){
                hiddenParty.setVisibility(View.GONE);
                label.setVisibility(View.GONE);
            }
            else if (middle == 1){
                hiddenParty.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);
            }
        } else {
            if (middle == 0) {
                groudSizeText.setText(getString(R.string.battle_group_size));
                hiddenParty.setVisibility(View.GONE);
                raidParty.setVisibility(View.VISIBLE);
            } else if (middle == 1) {
                groudSizeText.setText(getString(R.string.num_extra_players_joining));
                hiddenParty.setVisibility(View.VISIBLE);
                raidParty.setVisibility(View.GONE);
            }
        }

        updateDamageParticipateRequirements();
    }

    /**
     * Never returns null, so callers can iterate without a check.
     */
    @Override
    public ArrayList<DefenderPlaceholderObject> getAllRaidsList()
    {
        if (pokemonAllRaidArray == null)
            return new ArrayList<>();

        return pokemonAllRaidArray;
    }

    /**
     * The queue context lives in the RaidQueueManager singleton, so it outlives this fragment;
     * null means the user is not in a queue.
     */
    SaveRaidContext getSaveRaidContext()
    {
        return RaidQueueManager.manager().saveRaidContext;

    }

    /**
     * Returns 0 when the user is signed out or no user is loaded.
     */
    int getRaidProLevel()
    {
        if (SignInManager.manager().isSignedIn() && SignInManager.manager().signedInUser != null)
            return SignInManager.manager().signedInUser.raidProLevel();

        return 0;
    }

    @Override
    public ArrayList<ServerRaid> getFullDataArray() {
        return fullDataArray;
    }

    @Override
    public ArrayList<ServerRaid> getHostRewardHiddenArray() {
        return hostRewardHiddenArray;
    }

    @Override
    public void filterButtonPressed() {
        Intent i = new Intent(getActivity(), RaidFilterActivity.class);
        safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(this, i);
    }

    /**
     * Takes the detection that GlobalState holds, once, and resolves it to one boss or a candidate
     * list. Stages: exact raid CP over the scanned species' forms at tiers 6, 5, 4, 3 and 1; the
     * current raid list; the legendary/mega list, then the general list; every form at the tiers
     * its category allows. The last stage maps certain CP readings to entry 482, but only when
     * that entry is in the current list and the name was barely read. Results go to the host
     * section or are kept until it exists.
     */
    void detectHostRaid()
    {
        RaidDetectObject detect = GlobalState.sharedState().raidDetectObj;
        if (detect == null)
            return;

        this.raidDetectObj = detect;
        bugReportScreenshot = GlobalState.sharedState().raidDetectScreenshot;
        GlobalState.sharedState().raidDetectScreenshot = null;
        GlobalState.sharedState().raidDetectObj = null;

        PokemonObject ourPoke = detect.scannedPokemon;
        DefenderPlaceholderObject ourRaid = null;
        ArrayList<DefenderPlaceholderObject> possibleArray = new ArrayList<>();
        // A CP of 0 or a missing species skips this stage.
        if (detect.cp != 0 && ourPoke != null) {
            ArrayList<PokemonObject> scanPokemon = new ArrayList<>();
            scanPokemon.add(ourPoke);
            if (ourPoke.otherForms != null) {
                scanPokemon.addAll(ourPoke.otherForms);
            }

            // Because of this tier order, candidates are listed highest tier first.
            int haveTeir[] = {6, 5, 4, 3, 1};

            for (PokemonObject pp : scanPokemon) {
                for (int i = 0; i < haveTeir.length; i++) {
                    int teir = haveTeir[i];
                    int cp = DATA_M.getM().battleM.cpForRaidBoss(pp.pokeNum, pp.form, teir);
                    if (detect.cp == cp) {
                        DefenderPlaceholderObject dd = new DefenderPlaceholderObject();
                        dd.setPokeNum(pp.pokeNum, pp.form);
                        dd.teirLevel = teir;
                        possibleArray.add(dd);
                    }
                }
            }
            if (possibleArray.size() == 1) {
                ourRaid = possibleArray.get(0);
            }
        }

        ArrayList<DefenderPlaceholderObject> globalRaidArray = GlobalState.sharedState().raidList;
        // Needs at least a CP or a species.
        if (ourRaid == null && (detect.cp != 0 || ourPoke != null))
        {
            ArrayList<DefenderPlaceholderObject> resultArray = checkForRaidBoss(globalRaidArray, ourPoke, detect.cp);
            if (resultArray.size() == 1){
                ourRaid = resultArray.get(0);
            }
            else {
                if (resultArray.size() > 1) {
                    possibleArray.clear();
                    possibleArray.addAll(resultArray);
                }
                else {
                    boolean needScan = true;
                    if (ourPoke == null)
                    {
                        // When no species was read and the CP could be a partial reading of a
                        // current raid's CP, the fallback lists are not searched.
                        needScan = !checkConflictCP(detect.cp, globalRaidArray);
                    }

                    if (needScan) {
                        if (ourRaid == null) {
                            resultArray = checkForRaidBoss(legendaryMegaArray, ourPoke, detect.cp);
                            if (resultArray.size() == 1) {
                                ourRaid = resultArray.get(0);
                            }
                            else if (resultArray.size() > 1) {
                                possibleArray.clear();
                                possibleArray.addAll(resultArray);
                            }
                        }

                        // The general list is searched only when the legendary/mega search found
                        // nothing.
                        if (possibleArray.size() == 0 && ourRaid == null) {
                            resultArray = checkForRaidBoss(allOtherRaidArray, ourPoke, detect.cp);
                            if (resultArray.size() == 1) {
                                ourRaid = resultArray.get(0);
                            }
                            else if (resultArray.size() > 1) {
                                possibleArray.clear();
                                possibleArray.addAll(resultArray);
                            }
                        }
                    }
                }

            }
        }

        if (ourRaid == null && possibleArray.size() == 0)
        {
            // Example: a non-legendary species without mega forms gets tiers 3 and 1, which makes
            // two candidates, so none is picked automatically.
            if (ourPoke != null)
            {
                ArrayList<PokemonObject> scanPokemon = new ArrayList<>();
                scanPokemon.add(ourPoke);
                if (ourPoke.otherForms != null) {
                    scanPokemon.addAll(ourPoke.otherForms);
                }

                int haveTeir[] = {6, 5, 4, 3, 1};

                for (PokemonObject pp : scanPokemon) {
                    for (int i = 0; i < haveTeir.length; i++) {
                        int teir = haveTeir[i];

                        boolean useThis = false;
                        if (DATA_M.getM().isMegaForm(pp.form) && DATA_M.getM().isLegendary(pp.pokeNum))
                            useThis = teir == 6;
                        else if (DATA_M.getM().isMegaForm(pp.form) && !DATA_M.getM().isLegendary(pp.pokeNum))
                            useThis = teir == 4;
                        else if (DATA_M.getM().isLegendary(pp.pokeNum))
                            useThis = teir == 5;
                        else {
                            useThis = teir < 4;
                        }

                        if (useThis) {
                            DefenderPlaceholderObject dd = new DefenderPlaceholderObject();
                            dd.setPokeNum(pp.pokeNum, pp.form);
                            dd.teirLevel = teir;
                            possibleArray.add(dd);
                        }
                    }
                }
                if (possibleArray.size() == 1) {
                    ourRaid = possibleArray.get(0);
                }
            }
        }

        if (ourRaid == null && possibleArray.size() == 0)
        {
            boolean haveMewtwo = false;
            if (globalRaidArray != null) {
                for (DefenderPlaceholderObject dd : globalRaidArray) {
                    if (dd.getPokemonNum() == 482) {
                        haveMewtwo = true;
                        break;
                    }
                }
            }

            if (haveMewtwo)
            {
                // Counts the single characters that GFun reports as letters only; fewer than 2
                // means the scanned name was mostly unreadable.
                int letterCount = 0;
                if (detect.scannedName != null) {
                    for (int i = 0; i < detect.scannedName.length(); i++) {
                        String c = detect.scannedName.substring(i, i + 1);
                        if (GFun.stringContainsOnlyLetter(c)) {
                            letterCount++;
                        }
                    }
                }

                if (letterCount < 2){
                    // CP readings that are taken as the Mewtwo raid
                    boolean badCp = detect.cp == 2 || detect.cp == 72 || detect.cp == 472 || detect.cp == 42;
                    // Example: 4172 lies in 4000–4999 and 4172 % 100 is 72, so this reading
                    // counts.
                    if (!badCp && detect.cp >= 4000 && detect.cp <= 4999 && detect.cp % 100 == 72)
                    {
                        badCp = true;
                    }

                    if (badCp)
                    {
                        DefenderPlaceholderObject dd = new DefenderPlaceholderObject();
                        dd.setPokeNum(482, null);
                        dd.teirLevel = 5;
                        ourRaid = dd;
                    }
                }
            }

        }

        // Kept even when one boss was chosen, so bug reports include the candidates.
        possibleRaidDetectPoke = possibleArray;

        if (ourRaid == null && possibleArray.size() == 0) {
            FirebaseAnalytics.getInstance(getContext()).logEvent("host_import_failed", null);
        }

        // The host section may not exist yet; createdHostSection applies these values later.
        if (hostSection == null) {
            needToHostRaid = true;
            savedDefender = ourRaid;
            savedPossibleDefender = possibleArray;
            savedGymColor = detect.team;
        } else {

            hostSection.selectGymTeam(detect.team);
            hostSection.setHostRaidPokemon(ourRaid, possibleArray);
        }
    }

    /**
     * Polls "getQueuePosition" every 8 seconds. Any pending poll is cancelled first, so only one
     * chain runs. The next poll is scheduled before the request, so polling continues until
     * onPause, raidBossDisappeared or removeFromQueueCompletion clears the handler, or a poll
     * finds no saved context. Each reply is adjusted against the saved context before it is shown.
     */
    void fetchCurrentPlacement() {
        if (placementHandler != null) {
            placementHandler.removeCallbacksAndMessages(null);
        } else {
            placementHandler = new Handler(Looper.getMainLooper());
        }

        if (getSaveRaidContext() == null)
            return;

        // poll the queue position again every 8 seconds
        placementHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchCurrentPlacement();
            }
        }, 8000);

        Map<String, Object> data = new HashMap<>();
        data.put("pokeId", getSaveRaidContext().raidId);
        data.put("time", String.format("%s", getSaveRaidContext().timestamp));
        data.put("queueType", getSaveRaidContext().queueNum);

        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();

        final long nowTimestamp = new Date().getTime() / 1000L;

        mFunctions.getHttpsCallable("getQueuePosition")
                .call(data)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(Task<HttpsCallableResult> task) {
                        if (!task.isSuccessful()) {
                            Log.v("pgTest", String.format("request failed %s", task.getException().getMessage()));
                        } else {

                            Map<String, Object> result = (Map<String, Object>) task.getResult().getData();

                            int pos = ServerHelper.processInt(result.get("pos"));
                            int diffPos = ServerHelper.processInt(result.get("posD"));
                            long refTime = ServerHelper.processLong(result.get("refT"));
                            int status = ServerHelper.processInt(result.get("status"));
                            boolean isLast = ServerHelper.processBoolean(result.get("isLast"));

                            SaveRaidContext ctx = getSaveRaidContext();
                            if (ctx == null)
                                return;

                            // Rebuilds the queued raid from its saved id to find its entry, and
                            // its upcoming time, in the current list.
                            ServerRaid eRaid = new ServerRaid(getSaveRaidContext().raidId);
                            ServerRaid raid = findRaid(eRaid, fullDataArray);

                            long raidUpTime = 0;
                            if (raid != null)
                            {
                                raidUpTime = raid.upcomingDate;
                            }

                            // Seconds since the raid's upcomingDate; when the raid is not in
                            // fullDataArray this is the whole current epoch time in seconds.
                            int secAfterQueueTime = (int) (nowTimestamp - raidUpTime);

                            // Negative positions, and replies that come too soon after the raid
                            // time, show the waiting text instead of a number.
                            if (pos < 0 || secAfterQueueTime < GFun.QUEUE_POS_WAIT_AMOUNT) {
                                setQueuePlacement(-1, false);
                                return;
                            }

                            // A last position within 120 seconds is also treated as not yet
                            // placed.
                            if (isLast && secAfterQueueTime <= 120)
                            {
                                setQueuePlacement(-1, false);
                                return;
                            }

                            if (status == 1)
                            {
                                // Status 1 keeps the shown position from rising by less than 15.
                                // Example: with a last shown position of 50, a reply of 60 shows
                                // 50, a reply of 70 shows 70, and a reply of 40 shows 40.
                                if (ctx.lastPos > 0 && ctx.state != 0) {
                                    int pd = pos - ctx.lastPos;
                                    if (pd < 15)
                                    {
                                        pos = Math.min(ctx.lastPos, pos);
                                    }
                                }
                            }
                            else {
                                // && binds tighter than ||, so this reads as state 0, or a new
                                // reference time with status 0. Either case records the offset and
                                // the reference time and writes the context to file.
                                if (ctx.state == 0 || (ctx.refTimestamp != refTime) && status == 0) {
                                    ctx.state = 1;
                                    ctx.refTimestamp = refTime;
                                    ctx.diffPos = diffPos;

                                    saveRaidContextToFile();
                                } else {
                                    if (ctx.refTimestamp == refTime)
                                        diffPos = ctx.diffPos;
                                    else if (status == 2) {
                                        // Status 2 with a new reference time scales the stored
                                        // offset. Example: timestamp 1000, stored reference 900
                                        // and new reference 950 give a cover of 100 and a ratio of
                                        // 0.5, so a stored offset of 40 becomes 20, and never less
                                        // than 1.
                                        long timeCover = ctx.timestamp - ctx.refTimestamp;
                                        if (timeCover > 0) {
                                            double nowTime = Math.max(ctx.timestamp - refTime, 0.0);

                                            double coverRatio = nowTime / timeCover;

                                            coverRatio = Math.min(coverRatio, 1.0);

                                            diffPos = (int) (coverRatio * ctx.diffPos);
                                            diffPos = Math.max(diffPos, 1);
                                        } else
                                            diffPos = 0;
                                    }
                                }

                                pos += diffPos;

                                // Example: pos 20 plus offset 5 is 25, which becomes 0. The pos > 0
                                // check below then skips it, so nothing is shown or stored for it.
                                if (pos < 30) {
                                    pos = 0;
                                }
                            }

                            Log.v("pgTest", String.format("position data %s, final P %d", result, pos));

                            if (pos > 0) {
                                ctx.lastPos = pos;
                                setQueuePlacement(pos, false);
                            }

                            Log.v("pgTest", String.format("request success %s", result));
                        }
                    }
                });
    }

    /**
     * Returns the first raid matching species, form, tier and split count, or null when either
     * input is null. Used to merge snapshots and to look up the queued raid.
     */
    public ServerRaid findRaid(ServerRaid eRaid, ArrayList<ServerRaid> serverArray)
    {
        if (serverArray == null || eRaid == null)
            return null;

        for(int i = 0; i < serverArray.size(); i++)
        {
            ServerRaid r = serverArray.get(i);
            if (r.pokeNum == eRaid.pokeNum && GFun.formIsSame(r.form, eRaid.form) && r.teir == eRaid.teir && r.splitNum == eRaid.splitNum)
                return r;
        }

        return null;
    }

    /**
     * Like findRaid but over defenders and without the split count; dArray must be non-null.
     */
    public DefenderPlaceholderObject findDefenderRaid(ServerRaid eRaid, ArrayList<DefenderPlaceholderObject> dArray) {
        for (int i = 0; i < dArray.size(); i++) {
            DefenderPlaceholderObject r = dArray.get(i);
            if (r.getPokemonNum() == eRaid.pokeNum && GFun.formIsSame(r.form, eRaid.form) && r.teirLevel == eRaid.teir) {
                return r;
            }
        }

        return null;
    }

    /**
     * Hands the raid list and the starting boss over through DATA_M.passBy rather than through
     * intent extras.
     */
    public void gotoBattleSim(DefenderPlaceholderObject battleSimStartDefener) {
        Intent intent = new Intent(getContext(), SimulationSettingActivity.class);
        DATA_M.getM().passBy.raidList = getSimulationRaidList();
        DATA_M.getM().passBy.battleSimStartDefener = battleSimStartDefener;
        safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(this, intent);
    }

    /**
     * Only sets flags; the next onResume switches the pager.
     */
    public void gotoHostSection(int status) {
        needToGotoHost = true;
        hostRaidDetected = (status == 2);
    }

    /**
     * Opens scan details for a single linked scan and asks that screen to show its no-move modal.
     */
    void gotoScanDetails(BattlePokemonObject obj) {
        if (obj.linkedScan != null) {
            ArrayList<ScanResultObject> objs = new ArrayList<>();
            objs.add(obj.linkedScan);
            DATA_M.getM().passBy.scanGroupData = objs;
            DATA_M.getM().passBy.scanGroupIndex = 0;
            DATA_M.getM().passBy.showNoMoveModal = true;
            Intent intent = new Intent(getActivity(), ScanDetailsActivity.class);
            intent.putExtra("ScanResultId", obj.linkedScan.id);
            safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(this, intent);
        }
    }

    @Override
    protected boolean hasAds() {
        return true;
    }

    /**
     * When no weather is chosen and the tier is above 1, it shows weather info first: OK just
     * closes the dialog, and the other button hosts anyway. Tier 1, or a chosen weather, hosts at
     * once.
     */
    public void hostRaidPart(DefenderPlaceholderObject defender) {
        if (hostSection.weatherIndex() == 0 && defender.teirLevel > 1) {
            String msg = String.format("%s\n\n%s", getString(R.string.raid_weather_info_1), getString(R.string.raid_weather_info_2));
            GFun.getAlertDialogWithTitle(GFun.capitalizeFully(getString(R.string.WEATHER)), msg, getContext())
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing.
                        }
                    })
                    .setNegativeButton(R.string.host_raid, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            FirebaseAnalytics.getInstance(getContext()).logEvent("host_raid_no_weather", null);
                            startHost(defender);
                        }
                    }).show();
        } else {
            FirebaseAnalytics.getInstance(getContext()).logEvent("host_raid_weather", null);
            startHost(defender);
        }
    }

    /**
     * Tier 5 and above run the fast simulation first to estimate damage as a percentage (0.234
     * becomes 23.4; a null result gives 0). Lower tiers host with a damage of 0.
     */
    void hostRaidServer(final DefenderPlaceholderObject defender, final ArrayList<DefenderPlaceholderObject> raidList) {
        if (defender.teirLevel >= 5) {
            ServerRaid serverRaid = new ServerRaid();
            serverRaid.pokeNum = defender.getPokemonNum();
            serverRaid.form = defender.form;
            serverRaid.teir = defender.teirLevel;

            DATA_M.getM().battleM.startSimulationForDefenderFast(serverRaid, new BattleSimulatorManager.SimFastHandler() {
                public void finished(RaidEstimateResultObj result) {
                    double damage = 0;
                    if (result != null) {
                        damage = result.damageDealt * 100.0;
                    }
                    hostRaidServer(defender, raidList, damage);
                }
            }, true);
        } else {
            hostRaidServer(defender, raidList, 0);
        }
    }

    /**
     * Creates a hosted lobby through the "hostRaid" function. For split raids the id sent is
     * either the main variant's or the alternate's. newRaid tells the server that no current entry
     * in raidList has this id. Damage is sent only when it changed, and is stored only once a
     * lobby was created.
     */
    void hostRaidServer(final DefenderPlaceholderObject defender, final ArrayList<DefenderPlaceholderObject> raidList, final double damage) {
        String raidId = defender.raidId();
        String hostRaidId = raidId;
        ArrayList<ServerRaid> requiredPokeArr = splitDamageVerifyRequiremnt.get(raidId);
        if (requiredPokeArr != null && requiredPokeArr.size() > 1) {
            // Example: with a main splitNum of 8, an additional trainers index of 3 gives 9 > 8,
            // so the alternate id is sent; index 2 gives 8, so the main id is sent.
            ServerRaid mainPoke = requiredPokeArr.get(0);

            // Select override raidId if there are more trainers than required.
            if (hostSection.getNumAdditionalTrainersIndex() + 6 > mainPoke.splitNum) {
                hostRaidId = requiredPokeArr.get(1).getRaidId();
            } else {
                hostRaidId = mainPoke.getRaidId();
            }
        }

        boolean newRaid = true;
        for (DefenderPlaceholderObject obj : raidList) {
            if (!obj.isUpcoming && raidId.equals(obj.raidId())) {
                newRaid = false;
                break;
            }
        }

        Map<String, Object> data = new HashMap<>();
        data.put("pokeId", hostRaidId);
        if (newRaid) {
            data.put("newRaid", 1);
        }
        RaidCordHostSection section = hostSection;
        if (section != null) {
            data.put("verified", section.raidVerified);
            data.put("weather", hostSection.weatherIndex());
            if (defender.teirLevel >= 5) {
                int extraIndex = hostSection.getNumAdditionalTrainersIndex();
                data.put("extraPlayers", extraIndex);
                String log = String.format("host_raid_extra_%s", extraIndex);
                FirebaseAnalytics.getInstance(getContext()).logEvent(log, null);
            }
            int teamIndex = hostSection.getSelectedTeamIndex();
            if (teamIndex > 0) {
                data.put("team", teamIndex);
            }
        }

        // Same key format as in addToQueue, with the same two-decimal comparison.
        final SharedPreferences settings = getContext().getApplicationContext().getSharedPreferences("Poke_Genie_pref", 0);
        String dmgKey = null;
        if (defender.teirLevel >= 5) {
            dmgKey = String.format("dmg_%s%s", SignInManager.manager().getUserId(), raidId);
            float savedDmg = settings.getFloat(dmgKey, -1);
            boolean sameDmg = ((int)(damage * 100) == (int)(savedDmg * 100.0));
            if (!sameDmg) {
                data.put("damage", damage);
            }
        }

        ServerHelper.addVersionInfo(data, getContext());
        if (SignInManager.manager().pushToken != null) {
            data.put("token", SignInManager.manager().pushToken);
        }

        final String lobbyHostRaidId = hostRaidId;
        final String dmgKeyFinal = dmgKey;
        FirebaseFunctions.getInstance().getHttpsCallable("hostRaid").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
            public void onComplete(Task<HttpsCallableResult> task) {
                dismissLoader();
                if (!task.isSuccessful()) {
                    String error = task.getException().getMessage();
                    Log.v("pgTest", String.format("request failed %s", error));
                    if (error != null) {
                        if (error.equals("Rate Limit")) {
                            GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), getString(R.string.rate_limit_message), getContext());
                        } else {
                            GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), error, getContext());
                        }
                    } else {
                        GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), getString(R.string.something_went_wrong), getContext());
                    }
                } else {
                    Map<String, Object> data = (Map) task.getResult().getData();
                    if (ServerHelper.processError(data, getContext()))
                        return;

                    // Reply handling in order: ban, too many open lobbies ("locked"), unable to
                    // create ("uc", with an option to report the boss), then a lobby id. Anything
                    // else is shown as a generic failure.
                    Object obj;
                    if ((obj = data.get("ban")) != null) {
                        long endTime = ServerHelper.processLong(obj);
                        int reason = ServerHelper.processInt(data.get("bstatus"));
                        showBanAlertMessage(false, endTime, reason, false, null);
                        return;
                    }

                    if ((obj = data.get("locked")) != null) {
                        GFun.displayAlertDialogWithTitle(getString(R.string.too_many_open_lobbies_title), getString(R.string.too_many_open_lobbies_des), getContext());
                        return;
                    }

                    if ((obj = data.get("uc")) != null) {
                        GFun.getAlertDialog(getString(R.string.unable_to_create_raid_message), getContext())
                        .setPositiveButton(R.string.report_raid_boss, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sendBugReport(3);
                            }
                        })
                        .setNeutralButton(R.string.Cancel, null)
                        .show();
                        return;
                    }

                    if ((obj = data.get("lobbyId")) != null && obj instanceof String) {
                        int dbNum = ServerHelper.processInt(data.get("dbNum"));
                        String lobbyId = (String)obj;
                        int expressModeValue = ServerHelper.processInt(data.get("express"));
                        RaidLobbyActivity.createAndSaveRaidContext(lobbyId, true, lobbyHostRaidId, dbNum, 0L);
                        Intent intent = new Intent(getActivity(), RaidLobbyActivity.class);
                        intent.putExtra("lobbyId", lobbyId);
                        intent.putExtra("raidId", lobbyHostRaidId);
                        intent.putExtra("isHost", true);
                        intent.putExtra("express", expressModeValue);
                        intent.putExtra("dbNum", dbNum);
                        DATA_M.getM().passBy.raidLobbyCallback = RaidCordFragment.this;
                        safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(RaidCordFragment.this, intent);
                        if (dmgKeyFinal != null) {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putFloat(dmgKeyFinal, (float)(damage));
                            editor.commit();
                        }
                        // After 600 ms the host section's import view is restored and the
                        // detection state is cleared.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                if (hostSection != null) {
                                    hostSection.setImportSectionVisible(true);
                                }
                                cancelHostPressed();
                            }
                        }, 600);
                    } else {
                        GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), getString(R.string.something_went_wrong), getContext());
                    }

                    Log.v("pgTest", String.format("request success %s", data));
                }
            }
        });
    }

    /**
     * Collapses the promo message view; does nothing when detached.
     */
    void hideMessageView() {
        if (getActivity() == null) {
            return;
        }
        LinearLayout messageView = getActivity().findViewById(R.id.message_view);
        GFun.collapse(messageView);
    }

    /**
     * Translation 0 is the resting position; showNotification moves the view down by 120 dp.
     */
    void hideNotification() {
        if (getActivity() == null) {
            return;
        }
        View notiView = getActivity().findViewById(R.id.notification_view);
        if (notiView != null) {
            notiView.animate().translationY(0);
        }
    }

    void hideQueueCompactView() {
        if (getActivity() == null) {
            return;
        }
        LinearLayout queueCompactView = getActivity().findViewById(R.id.queue_compact_view);
        GFun.collapse(queueCompactView);
    }

    /**
     * With a loaded user, it only opens the first-time profile editor when no profile exists.
     * Otherwise it loads the user, then either opens the editor or refreshes the bottom area, the
     * weather segment and the shop icon; a failed load refreshes only the icon.
     */
    void initUser() {
        if (SignInManager.manager().signedInUser != null) {
            if (!SignInManager.manager().signedInUser.hasProfile()) {
                showEditProfile(true);
            }
            return;
        }
        SignInManager.manager().initUser(new PGNetworkHandler() {
            @Override
            public void finished(Exception e, boolean success) {
                if (success && SignInManager.manager().signedInUser != null) {
                    if (!SignInManager.manager().signedInUser.hasProfile()) {
                        showEditProfile(true);
                    } else {
                        updateContentBottom();
                        updateWeatherPrefSeg();
                        updateRaidShopIcon();
                    }
                } else {
                    updateRaidShopIcon();
                }
            }
        });
    }

    /**
     * Stores count + 1, the promo timestamp and the current time in seconds, which onResume uses
     * to stop the promo after the allowed count or within 86400 seconds of this tap. When the user
     * is signed in and the promo raid is in the list, opens that raid's damage modal.
     */
    void messageViewTapped() {
        int timeNow = (int)(new Date().getTime() / 1000);
        String newPromoStr = String.format("%d,%d,%d", damageVerifyPromoCount + 1, damageVerifyPromoTimestamp, timeNow);

        SharedPreferences settings = getContext().getApplicationContext().getSharedPreferences("Poke_Genie_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(DAMAGE_VERIFY_PROMO_KEY, newPromoStr);
        editor.commit();
        FirebaseAnalytics.getInstance(getContext()).logEvent("damage_promo_tapped", null);
        if (SignInManager.manager().isSignedIn() && damageVerifyPromoRaidId != null) {
            ServerRaid serverRaid = new ServerRaid(damageVerifyPromoRaidId);
            serverRaid = findRaid(serverRaid, fullDataArray);
            if (serverRaid != null) {
                showDamageContributionModal(serverRaid,false);
            }
        }
        hideMessageView();
    }

    /**
     * Type 1 opens the profile, type 2 opens the raid history; other types ignore the tap.
     */
    void notificationTapped() {
        if (notificationType == 1) {
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(this, intent);
        } else if (notificationType == 2) {
            Intent intent = new Intent(getContext(), RaidHistoryActivity.class);
            safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(this, intent);
        }
    }

    public boolean isRaidVIPMember() {
        if (SignInManager.manager().signedInUser != null) {
            return SignInManager.manager().signedInUser.raidProLevel() > 0;
        }
        return false;
    }

    /**
     * Compares element by element with isSameHostReward, so order matters; both lists must be
     * non-null.
     */
    public boolean isRewardArraySame(ArrayList<ServerRaid> raid1, ArrayList<ServerRaid> raid2) {
        if (raid1.size() != raid2.size()) {
            return false;
        }

        for (int index = 0; index < raid1.size(); ++index) {
            ServerRaid r1 = raid1.get(index);
            ServerRaid r2 = raid2.get(index);
            if (!r1.isSameHostReward(r2)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void listViewPulledtoRefresh() {
        if (needToSortList) {
            updateRaidDataSort();
        }
    }

    @Override
    public void listViewScrolled() {
        // Ignore scroll events shortly after attaching.
        if (new Date().getTime() - lastAttachTime < 3000) {
            return;
        }
        // Clearing the flag makes the next server snapshot merge into the list instead of
        // replacing it.
        needFullReload = false;
    }

    /**
     * Handles the result of showSignIn's RC_SIGN_IN request the same way signInFinished does,
     * except that code 1 is shown as no connection.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GFun.RC_SIGN_IN) {
            IdpResponse response = IdpResponse.fromResultIntent(data);
            if (resultCode == Activity.RESULT_OK) {
                FirebaseAuth auth = FirebaseAuth.getInstance();
                FirebaseUser user = auth.getCurrentUser();
                if (user != null) {
                    initUser();
                }
            } else if (response != null) {
                // Sign in failed. If response is null the user canceled the
                // sign-in flow using the back button. Otherwise check
                // response.getError().getErrorCode() and handle the error.
                Log.v("pgTest", String.format("signed in failed %d, %s", response.getError().getErrorCode(), response.getError().getLocalizedMessage()));
                int errorCode = response.getError().getErrorCode();
                if (errorCode == 12) {
                    GFun.displayAlertDialog(getString(R.string.account_deleted_signin_msg), getContext());
                    SignInManager.manager().signOut(getContext(), null);
                } else if (errorCode == 1) {
                    GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), getString(R.string.no_internect_connection), getContext());
                }  else {
                    GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), String.format("%s (%d)", getString(R.string.something_went_wrong), errorCode), getContext());
                }
            }
        }
    }

    /**
     * Any non-empty "disable_raid_shop" remote config value hides the shop item; the icon then
     * follows the pro level.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.raid_menu_layout, menu);
        boolean raidShopEnabled = !GFun.isValidString(FirebaseRemoteConfig.getInstance().getString("disable_raid_shop"));
        raidShopItem = menu.findItem(R.id.action_shop);
        if (raidShopItem != null) {
            if (!raidShopEnabled) {
                raidShopItem.setVisible(false);
            } else {
                raidShopItem.setVisible(true);
            }

            updateRaidShopIcon();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.raid_cord_fragment, container, false);
        setHasOptionsMenu(true);
        return v;
    }

    /**
     * The go-to-game and instruction items are handled here but still fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_sim) {
            gotoBattleSim(null);
            return true;
        } else if (id == R.id.action_shop) {
            Intent intent = new Intent(getContext(), RaidShopActivity.class);
            safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(this, intent);
            return true;
        } else if (id == R.id.action_profile) {
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(this, intent);
            return true;
        } else if (id == R.id.action_goto_pogo) {
            ((BaseActivity)getActivity()).startPogoBase();
        } else if (id == R.id.action_instructions) {
            ((BaseActivity)getActivity()).showRaidInstructionModal();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the snapshot listener and the placement, message and notification handlers, resets
     * message processing, and unregisters from RaidQueueManager until onResume sets the callback
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();
        detachListener();
        if (placementHandler != null) {
            placementHandler.removeCallbacksAndMessages(null);
        }

        if (messagingHandler != null) {
            messagingHandler.removeCallbacksAndMessages(null);
        }

        if (notificationHandler != null) {
            notificationHandler.removeCallbacksAndMessages(null);
        }

        processingMessage = false;
        hideNotification();
        RaidQueueManager.manager().callback = null;
        isActive = false;
        longTapped = false;
    }

    /**
     * Copies the one-shot dismissal data carried in DATA_M.passBy, then clears it. On the first
     * visit, shows the instructions and clears a badge. Builds the fallback lists, sets up the
     * two-page pager and keeps it in step with the tab layout, and loads the user when a Firebase
     * user exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if(DATA_M.getM().passBy.raidDismissTrainerName) {
           dismissedWithTrainerNameAlert();
        }
        if (DATA_M.getM().passBy.raidDismissHasMessage){
            dismissAndShowAlert(DATA_M.getM().passBy.raidDismissTitle, DATA_M.getM().passBy.raidDismissMessage, DATA_M.getM().passBy.raidDismissType);
        }

        DATA_M.getM().passBy.raidDismissTrainerName = false;
        DATA_M.getM().passBy.raidDismissHasMessage = false;
        DATA_M.getM().passBy.raidDismissTitle = null;
        DATA_M.getM().passBy.raidDismissMessage = null;
        DATA_M.getM().passBy.raidDismissType = 0;
        DATA_M.getM().passBy.raidDismissRetry = false;


        if (GlobalState.sharedState().needToGotoHostSection > 0){
            gotoHostSection(GlobalState.sharedState().needToGotoHostSection);
            GlobalState.sharedState().needToGotoHostSection = 0;
        }
        if (!DATA_M.getM().raidScreenShown){
            DATA_M.getM().raidScreenShown = true;
            DATA_M.getM().saveRaidScreenShown();
            MainActivity mActivity = MainActivity.getSharedInstance();
            if (mActivity != null){
                mActivity.clearBadge(1);
            }
            ((BaseActivity)getActivity()).showRaidInstructionModal();
        }

        // The detection fallback lists are rebuilt every time the view is created.
        genLegendaryMegaArray();
        generateAllPokeArray();

        ViewPager2 pager = (ViewPager2) getActivity().findViewById(R.id.pager);
        raidPagerAdapter = new RaidSlidePagerAdapter(getActivity(), this);
        pager.setAdapter(raidPagerAdapter);

        TabLayout raidTablayout = (TabLayout) getActivity().findViewById(R.id.raid_tablayout);
        View weatherView = getActivity().findViewById(R.id.weather_boost_preference_section);

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);

                // Alpha fades while the pager scrolls away from page 0. Example: a width of 1000
                // px and an offset of 250 px give 0.75; page 1 forces 0, which hides the section.
                float scrollPxDivideByWidth = (float) positionOffsetPixels / pager.getWidth();
                float alpha = 1 - scrollPxDivideByWidth;
                if (alpha < 0)
                    alpha = 0;
                if (position == 1){
                    alpha = 0;
                }
                if (alpha > 1){
                    alpha = 1;
                }
                weatherView.setAlpha(alpha);
                if (alpha == 0){
                    weatherView.setVisibility(View.GONE);
                }else{
                    if (weatherBoostSectionVisible){
                        weatherView.setVisibility(View.VISIBLE);
                    }else{
                        weatherView.setVisibility(View.GONE);
                    }

                }
                raidTablayout.setScrollPosition(position, positionOffset,false);
                // Reaching the host page selects its tab and applies any pending sort.
                if (scrollPxDivideByWidth>= 1 || position ==1){
                    raidTablayout.getTabAt(1).select();
                    if (needToSortList){
                        updateRaidDataSort();
                    }
                }else if (scrollPxDivideByWidth <= 0  && position ==0){
                    raidTablayout.getTabAt(0).select();
                }
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }
        });

        // A tab tap scrolls the pager, and pager scrolling selects tabs, so the two stay in step
        // in both directions.
        raidTablayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();

                pager.setCurrentItem(pos, true);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        if (FirebaseAuth.getInstance().getCurrentUser() != null){
            initUser();
        }
    }

    /**
     * The collections are recreated on every start, so reward and split data stay empty until the
     * next snapshot arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(getString(R.string.Raid));
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        mFirebaseAnalytics.logEvent("raid_cord", null);
        hostRewardArray = new ArrayList<>();
        hostRewardHiddenArray = new ArrayList<>();
        hostRewardUpcomingArray = new ArrayList<>();
        splitDamageVerifyRequiremnt = new HashMap<>();
        minSplitDict = new HashMap<>();
        noRemoteArray = new ArrayList<>();

        View toolbar = getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
            if (title != null){
                title.setVisibility(View.GONE);
                title.setText("");
            }
        }


        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            startRaid = extras.getString("start", null);
        }


        // The blocker swallows taps over the weather segment; weatherPreferenceSwitched shows it
        // while its request is running.
        View topBlocker = getActivity().findViewById(R.id.weather_blocker);
        topBlocker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Blocker click
            }
        });

        topBlocker.setVisibility(View.GONE);
        updateWeatherPrefSeg();
        setWeatherBoostSegmentClickEvent();
        getActivity().findViewById(R.id.weather_boost_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weatherInfoPressed();
            }
        });

        LinearLayout queueView = (LinearLayout) getActivity().findViewById(R.id.queue_compact_background_view);
        queueView.setBackground(GFun.getBackgroundDrawable((int)cpUtils.dp2px(getContext().getResources(), 7.5f), GFun.getColorC(R.color.md_blue_grey_50, getContext()), GFun.getColorC(R.color.md_blue_grey_400, getContext()), (int)cpUtils.dp2px(getContext().getResources(), 1f)));
        queueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resumeQueue();
            }
        });
        LinearLayout messageNotiView = (LinearLayout) getActivity().findViewById(R.id.message_background_view);

        messageNotiView.setBackground(GFun.getBackgroundDrawable((int)cpUtils.dp2px(getContext().getResources(), 7.5f), GFun.getColorC(R.color.md_blue_400, getContext()), GFun.getColorC(R.color.md_blue_700, getContext()), (int)cpUtils.dp2px(getContext().getResources(), 1f)));
        messageNotiView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageViewTapped();
            }
        });



        View notiView = getActivity().findViewById(R.id.notification_content);
        notiView.setBackground(GFun.getBackgroundDrawable((int)cpUtils.dp2px(getContext().getResources(), 10f), GFun.getColorC(R.color.md_white, getContext()), Color.rgb(209,209,209), (int)cpUtils.dp2px(getContext().getResources(), 1f)));
        notiView.setOnTouchListener(new OnSwipeTouchListener(getContext()){
            @Override
            public void onSwipeLeft() {

            }

            @Override
            public void onSwipeRight() {

            }

            @Override
            public void onSwipeTop() {
                closeNotification();
            }

            @Override
            public void onSwipeBottom() {

            }

            @Override
            public void onTapped() {
                notificationTapped();
            }
        });

        View notiButtonView = getActivity().findViewById(R.id.notification_view);
        notiButtonView.setOnTouchListener(new OnSwipeTouchListener(getContext()){
            @Override
            public void onSwipeLeft() {

            }

            @Override
            public void onSwipeRight() {

            }

            @Override
            public void onSwipeTop() {
                closeNotification();
            }

            @Override
            public void onSwipeBottom() {

            }

            @Override
            public void onTapped() {

            }
        });
    }



    /**
     * First registers for queue callbacks, requests messages, refreshes the top area and takes a
     * pending retry queue from preferences. Then handles host navigation, a pending damage
     * verification (which returns early), one pending pop-up, sorting, and restoring a saved lobby
     * or queue. Without a restored context it may show the team prompt, a pending simulator
     * launch, the message queue and the damage verification promo.
     */
    @Override
    public void onResume() {
        super.onResume();


        RaidQueueManager.manager().callback = this;
        isActive = true;
        canShowMessage = false;
        checkNewMessage();

        updateContentBottom();
        updateRaidShopIcon();
        if(hostSection != null) {
            hostSection.updateHostRewardsIfVisible();
            hostSection.updateHostButtonIfVisible();
        }
        if (GlobalState.sharedState().damageVerificationFinished){
            GFun.displayAlertDialogWithTitle(getString(R.string.damage_verified_success_title), getString(R.string.damage_verification_success), getContext());
            GlobalState.sharedState().damageVerificationFinished = false;
        }

        SharedPreferences prefs = getContext().getSharedPreferences("Poke_Genie_pref", getContext().MODE_PRIVATE);
        SharedPreferences.Editor prefEditor;
        boolean retryQueue = false;
        String retryRaidID = prefs.getString("retrySaveRaidId", null);
        int retrySlot = prefs.getInt("retrySaveDbNum", 0);
        // A stored retry raid id builds a queue-1 context with timestamp 0 and the stored database
        // slot, then shows the modal and listens for that raid.
        if (retryRaidID != null){
            retryQueue = true;
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            mFirebaseAnalytics.logEvent("add_to_retry_queue", null);

            SaveRaidContext saveObj = new SaveRaidContext();
            saveObj.timestamp = 0;
            saveObj.state = 0;
            saveObj.dbNum = retrySlot;
            saveObj.queueNum = 1;
            saveObj.raidId = retryRaidID;
            RaidQueueManager.manager().saveRaidContext = saveObj;
            int hidden = 0;

            detachListener();
            saveRaidContextToFile();
            showQueueModal(retryRaidID, 1, false, hidden);
            RaidQueueManager.manager().attachRaidQueueListener(retryRaidID, true, getContext());
            GlobalState.sharedState().raidInProgress = true;
        }

        if(RaidQueueManager.manager().saveRaidContext == null && hostSection != null ) {
            hostSection.hideRaidBlockerView();
        }

        // Cleared on every resume, so a retry is taken only once.
        prefEditor = prefs.edit();
        prefEditor.putString("retrySaveRaidId", null);
        prefEditor.putInt("retrySaveDbNum", 0);
        prefEditor.commit();

        // A retry takes priority over host navigation; needToGotoHost is reset either way.
        if (!retryQueue && needToGotoHost){
            ViewPager2 pager = (ViewPager2) getActivity().findViewById(R.id.pager);

            final Handler handler = new android.os.Handler(Looper.getMainLooper());
            // The page switch is posted 50 ms later.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(1, false);
                }
            }, 50);

            if (hostSection != null) {
                hostSection.setImportSectionVisible(false);
                hostSection.manualInputPressed();
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                mFirebaseAnalytics.logEvent("raid_host_manual", null);
            }else{
                needToDismissInput = true;
            }
            if (hostRaidDetected){
                if (GlobalState.sharedState().hasRaidList) {
                    detectHostRaid();
                }else{
                    needToDetectHostRaid = true;
                    addLoader();
                }
            }
        }
        boolean showedPop = false;
        needToGotoHost = false;

        // Opening the verification screen ends onResume here and skips the remaining steps until
        // the next resume.
        if (GlobalState.sharedState().damageVerificationSaveObj != null){
            DATA_M.getM().passBy.damageVerificationSaveObj = GlobalState.sharedState().damageVerificationSaveObj;
            GlobalState.sharedState().damageVerificationSaveObj = null;
            Intent damageIntent =  new Intent(getActivity(), DamageVerificationActivity.class);
            safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(this, damageIntent);
            return;
        }

        if (!retryQueue){
            boolean dotShowTrainerNameMessage = prefs.getBoolean("dotShowTrainerNameMessageKey2", false);

            // At most one of these pop-ups shows, and showedPop then keeps the message queue and
            // the team prompt from opening on top of it.
            if (dismissAlertType >= 0){
                showedPop = true;
                if (dismissAlertType == 2){
                    showHostTimeOutModal();
                }else if(dismissAlertType ==1){
                    showGuestTimeOutModal();
                }else {
                    showDismissAlert(dismissAlertTitle, dismissAlertMessage, dismissAlertType);
                }
            }else if (!dotShowTrainerNameMessage && needToShowTrainerNameMessage){
                showedPop = true;
                AlertDialog.Builder builder = GFun.getAlertDialog(getString(R.string.raid_failed_message), getContext()).setPositiveButton(R.string.OK, null);
                String negaStr = getString(R.string.dont_show_again);
                // Removes the periods from the "don't show again" label.
                negaStr =  negaStr != null ? negaStr.replace(".", "") : negaStr;
                builder.setNegativeButton(negaStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SharedPreferences.Editor prefEditor = prefs.edit();
                        prefEditor.putBoolean("dotShowTrainerNameMessageKey2", true);
                        prefEditor.commit();
                    }
                }).show();
            }
        }

        dismissAlertType = -1;
        needToShowTrainerNameMessage = false;

        if (needToSortList){
            if (fullDataArray != null){
                updateRaidDataSort();
            }
        }else{
            updateFilteredData(false);
        }

        if (raidSection != null){
            raidSection.updateFilterColor();
        }

        boolean restoredContext = false;
        if (!retryQueue){
            restoredContext = resumeFromContext();
            boolean startedBattleSim = false;

            if (!restoredContext){
                attachDataListener();
                if (getSaveRaidContext() != null){
                    RaidQueueManager.manager().attachRaidQueueListener(getSaveRaidContext().raidId, false, getContext());
                    fetchCurrentPlacement();
                }else if (!showedPop){
                    // When the trainer level is still missing after profile setup, opens the level
                    // modal and ends onResume.
                    if (GlobalState.sharedState().needToSetTrainerLevelAfterProfile && DATA_M.getM().trainerLevel == 0){
                        ((BaseActivity)getActivity()).showSetTrainerLevelModal(true);
                        GlobalState.sharedState().needToSetTrainerLevelAfterProfile = false;
                        return;
                    }

                    //Dont show message if the team selection is shown
                    boolean showedTeamSelection = false;

                    FirebaseUser userUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (userUser != null) {
                        if (PokeGenieSettings.getInstance(getContext()).playerTeam() == -1) {
                            String keyTeamstr = String.format("NO_TEAM_%s", userUser.getUid());

                            prefEditor = prefs.edit();


                            // The team prompt appears only when no team is set, the user has not
                            // chosen "no team", the last prompt was not within 48 hours, and it
                            // has been shown fewer than 5 times. Example: a prompt 30 hours ago
                            // skips it; a prompt 50 hours ago with a count of 4 shows it and
                            // stores 5.
                            if (prefs.getInt(keyTeamstr, 0) == 0) {
                                long actionTimeLong = prefs.getLong("NO_TEAM_ACTION_TIME_KEY", (long) 0);
                                long dateMiliSec = (long) (System.currentTimeMillis());

                                boolean shouldShow = (actionTimeLong > 0 && dateMiliSec - actionTimeLong < 48 * 60 * 60 * 1000);

                                if (!shouldShow) {
                                    int shownCount = prefs.getInt("NO_TEAM_SHOWN_COUNT", 0);
                                    if (shownCount < 5) {
                                        showedTeamSelection = true;
                                        showTeamSelectionModal();
                                        prefEditor.putLong("NO_TEAM_ACTION_TIME_KEY", dateMiliSec);
                                        prefEditor.putInt("NO_TEAM_SHOWN_COUNT", shownCount + 1);
                                        prefEditor.commit();
                                    }
                                }
                            }
                        }
                    }
                    if (!showedTeamSelection){
                        canShowMessage = true;
                    }
                }
            }
            // Opens the simulator for the last top-counter tap when GlobalState requests it and no
            // other prompt was shown.
            if (canShowMessage && topCounterDefener != null && GlobalState.sharedState().battleSimNeedToStartOnMyPoke > 0){
                gotoBattleSim(topCounterDefener);
                topCounterDefener = null;
                startedBattleSim = true;
            }
            if (!showedPop && !startedBattleSim){
                processMessageStart();
            }
        }

        if (!restoredContext){
            // The config string is "raidId,maxCount,startSeconds[,minLevel[,promoRaidId]]". The
            // minimum level defaults to 20 and the promo raid id to raidId. Users already verified
            // for raidId never see the promo.
            String fbConfigStr = FirebaseRemoteConfig.getInstance().getString("damage_verify_promo");

            if (GFun.isValidString(fbConfigStr)){
                String[] configSettings = fbConfigStr.split(",");
                if (configSettings.length >= 3){
                    String raidId = configSettings[0];
                    if (SignInManager.manager().isSignedIn() && SignInManager.manager().signedInUser != null && SignInManager.manager().signedInUser.dmgVerifiedDict != null){
                        if (!SignInManager.manager().signedInUser.dmgVerifiedDict.containsKey(raidId)){
                            int promoTrainerLevel = 20; //Default
                            if (configSettings.length >= 4){
                                promoTrainerLevel = GFun.stringToInt(configSettings[3]) ;
                            }
                            if (DATA_M.getM().trainerLevel >= promoTrainerLevel){
                                int NFC = GFun.stringToInt(configSettings[1]);
                                int showPromoTimestamp = GFun.stringToInt(configSettings[2]);
                                if (configSettings.length >= 5){ //optional promo raid ID, otherwise the reward key is used
                                    damageVerifyPromoRaidId = configSettings[4];
                                }else{
                                    damageVerifyPromoRaidId = raidId;
                                }

                                damageVerifyPromoTimestamp = showPromoTimestamp;
                                damageVerifyPromoCount = 0;

                                // Holds seconds, not milliseconds.
                                int dateMiliSec = (int) (new Date().getTime() /1000);
                                boolean shouldshowPromo = false;

                                if (dateMiliSec >= showPromoTimestamp){
                                    shouldshowPromo = true;
                                    String prefString = prefs.getString(DAMAGE_VERIFY_PROMO_KEY, null);
                                    String[] settings = null;
                                    if (prefString != null){
                                        settings = prefString.split(",");
                                    }
                                    if (settings  != null && settings.length >= 3){
                                        //0 Promo count, 1 time last show for this timestamp, 2 last time popped up
                                        int promoCount = GFun.stringToInt(settings[0]);
                                        int timeLastShowed = GFun.stringToInt(settings[1]);
                                        int lastTimeShowPopup = GFun.stringToInt(settings[2]);
                                        damageVerifyPromoCount = promoCount;
                                        if (timeLastShowed >= showPromoTimestamp){
                                            if (promoCount >= NFC){ // no more NFC
                                                shouldshowPromo = false;
                                            }
                                            // Example: a last tap at 1000 with the time now at
                                            // 50000 gives 87400 > 50000, so the promo waits. A
                                            // stored timestamp older than the configured one
                                            // resets the count instead.
                                            if ((lastTimeShowPopup + 86400) > dateMiliSec){ // not time yet
                                                shouldshowPromo = false;
                                            }
                                        }else{ //promo timestamp reseted
                                            damageVerifyPromoCount = 0;
                                        }
                                    }
                                    if (shouldshowPromo){
                                        showMessageView();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Switches the screen into queue mode: stops list updates, shows the modal, listens through
     * RaidQueueManager and marks a raid as in progress.
     */
    public void placedInRaidQueue(String raidId, ServerRaid raid, boolean contextSaved) {
        detachListener();
        // 2 = hidden raid, 1 = slow moving queue, 0 = normal
        int speedStatus = 0;
        if (raid.found && raid.status == 0) {
            if (raid.hidden > 0) {
                speedStatus = 2;
            } else if (raid.isSlowMovingQueue()) {
                speedStatus = 1;
            }
        }
        // With contextSaved false, the raid id, the unverified flag and the speed status are
        // written into the context and persisted. Queue 1 does not poll for placement.
        if (!contextSaved) {
            getSaveRaidContext().raidId = raidId;
            getSaveRaidContext().unverified = raid.status == -1;
            getSaveRaidContext().speedStatus = speedStatus;
            saveRaidContextToFile();
        }
        showQueueModal(raidId, getSaveRaidContext().queueNum, raid.status == -1, speedStatus);
        RaidQueueManager.manager().attachRaidQueueListener(raidId, true, getContext());
        GlobalState.sharedState().raidInProgress = true;
        if (getSaveRaidContext().queueNum != 1) {
            fetchCurrentPlacement();
        }
    }

    /**
     * Publishes the non-upcoming raids to GlobalState's list, which detection searches; the list
     * is cleared first, even when no data exists.
     */
    void populateCurrentRaidList()
    {
        GlobalState.sharedState().raidList.clear();
        if ( pokemonAllRaidArray == null) return;
        for (DefenderPlaceholderObject defener: pokemonAllRaidArray)
        {
            if (!defener.isUpcoming)
            {
                GlobalState.sharedState().raidList.add(defener);
            }
        }
    }

    /**
     * Requires fullDataArray. Adds placeholders for hidden ids and sorts by tier, highest first.
     * Keeps status 0 and above, leaving out lower split parts. Then publishes the lists, marks
     * that a raid list exists and runs any deferred detection.
     */
    void populateRaidData() {
        ArrayList<DefenderPlaceholderObject> pokemonAll = new ArrayList<>();

        ArrayList<ServerRaid> serverRaidArray = new ArrayList<ServerRaid>(fullDataArray);

        List<String> tempHiddenRaids = hiddenRaidArray;
        if (tempHiddenRaids != null) {
            for (String hiddenRaidId: tempHiddenRaids) {
                if(hiddenRaidId instanceof String){
                    ServerRaid hideRaid = new ServerRaid(hiddenRaidId);
                    serverRaidArray.add(hideRaid);
                }
            }
        }

        // Descending by tier
        Collections.sort(serverRaidArray, new Comparator<ServerRaid>() {
            @Override
            public int compare(ServerRaid o1, ServerRaid o2) {
                return o2.teirCompare(o1);
            }
        });

        for (int index = 0; index < serverRaidArray.size(); index++) {
            ServerRaid serverRaid = serverRaidArray.get(index);
            if (serverRaid.status >= 0 ) {
                boolean ignoreMe = false;
                // Split raids are only listed through their upper part
                if (serverRaid.splitNum > 0) {
                    if (serverRaid.splitUpper) {
                        ignoreMe = false;
                    } else {
                        ignoreMe = true;
                    }
                }
                if (!ignoreMe) {
                    DefenderPlaceholderObject pokemonDefended = new DefenderPlaceholderObject(serverRaid);
                    pokemonAll.add(pokemonDefended);
                }
            }
        }

        pokemonAllRaidArray = pokemonAll;

        populateCurrentRaidList();

        GlobalState.sharedState().hasRaidList = true;
        if (hostSection != null) {
            hostSection.updateRaidList(false);
        }
        if (needToDetectHostRaid) {
            dismissLoader();
            detectHostRaid();
        }
    }

    /**
     * Handles the first of DATA_M's messages, each a "type;field;..." string. Ban messages with
     * more than 1800 seconds left show an alert whose dismissal continues the queue after 500 ms;
     * "lvl_report" raises the level ban time and shows an alert. Other messages go to
     * updateWithMessage: a shown one slides in for 4500 ms and closing it continues the queue,
     * while an unrecognised one is dropped and the next is handled at once. The handled message is
     * removed and the list saved.
     */
    void processMessage() {
        if (!SignInManager.manager().isSignedIn()) {
            processingMessage = false;
            return;
        }

        ArrayList<String> messageList = DATA_M.getM().messageList;
        if (messageList.size() > 0) {
            String message = messageList.get(0);
            String[] messageParts = message.split(";");

            boolean haveHandledMessage = false;
            boolean processNext = false;

            String protoMessage = messageParts[0];
            if ((protoMessage.equals("g_ban") || protoMessage.equals("h_ban")) && messageParts.length >= 3) {
                Integer timeInt = GFun.stringToInt(messageParts[1]);
                Integer reminTimeInt = GFun.stringToInt(messageParts[2]);

                // Example: a ban ending 600 seconds from now is not handled as a ban and falls
                // through to updateWithMessage.
                if (timeInt - (int)(new Date().getTime() / 1000) > 1800) {
                    final boolean isHostBan = protoMessage.equals("h_ban");
                    BanAlertHandler handler = new BanAlertHandler() {
                        @Override
                        public void finished() {
                            processMessageAfterDelay(500);
                        }
                    };
                    showBanAlertMessage(isHostBan, timeInt, reminTimeInt, true, handler);
                    haveHandledMessage = true;
                }

            }
            if (!haveHandledMessage) {
                if (protoMessage.equals("lvl_report") && messageParts.length >= 2) {
                    String trainer_name = messageParts[1];
                    if (trainer_name.equals("multiple_trainers")) {
                        trainer_name = getString(R.string.multiple_trainers);
                    }
                    if (messageParts.length >= 3) {
                        Long levelBanTime = GFun.stringToLong(messageParts[2]);
                        // Keeps the larger of the two ban times and refreshes the list when the
                        // value changed.
                        if (SignInManager.manager().signedInUser != null && SignInManager.manager().signedInUser.levelBanTime != levelBanTime) {
                            SignInManager.manager().signedInUser.levelBanTime = Math.max(SignInManager.manager().signedInUser.levelBanTime, levelBanTime);
                            if (raidSection != null && raidSection.raidServerAdapter != null) {
                                raidSection.raidServerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    String content = String.format(getString(R.string.indicated_trainer_level_incorrect), trainer_name);
                    GFun.getAlertDialogWithTitle(getString(R.string.incorrect_trainer_level), content, getContext())
                            .setPositiveButton(R.string.edit_trainer_level, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            BaseActivity activity = (BaseActivity) getActivity();
                            activity.showSetTrainerLevelModal(true);
                        }
                    }).setNeutralButton(R.string.OK, null).show();
                    haveHandledMessage = true;
                }
            }
            if (!haveHandledMessage) {
                boolean pauseForNoti = updateWithMessage(message);
                if (pauseForNoti) {
                    String[] messageParts2 = message.split(";");
                    if (messageParts[0].equals("level_up") && messageParts2.length >= 3) {
                        boolean remote = messageParts2[1].equals("1");
                        int newLevel = GFun.stringToInt(messageParts2[2]);
                        if (remote && SignInManager.manager().signedInUser != null) {
                            // A remote level-up can only raise hostLevel, never lower it.
                            if (newLevel > SignInManager.manager().signedInUser.hostLevel) {
                                SignInManager.manager().signedInUser.hostLevel = newLevel;
                                if (hostSection != null) {
                                    hostSection.updateHostRewardsIfVisible();
                                }
                            }
                        }
                    }

                    showNotification();
                    closeNotificationAfterDelay(4500);
                }
                else {
                    processNext = true;
                }
            }

            messageList.remove(0);
            DATA_M.getM().saveMessageList();

            // No notification is shown, so go straight on with the next message
            if (processNext) {
                processMessage();
            }
        }
        else {
            if (canShowMessage) {
                checkAndShowMismatchMessage();
            }
            processingMessage = false;
        }
    }


    /**
     * Reposting cancels any earlier pending step, so only one delayed step is pending.
     */
    void processMessageAfterDelay(int msec) {
        if (messagingHandler != null) {
            messagingHandler.removeCallbacksAndMessages(null);
        }
        else {
            messagingHandler = new Handler(Looper.getMainLooper());
        }

        messagingHandler.postDelayed(new Runnable() {
            public void run() {
                processMessage();
            }
        }, msec);
    }

    /**
     * Ignored while a chain is already running.
     */
    void processMessageStart() {
        if (processingMessage) {
            return;
        }

        processingMessage = true;

        processMessage();
    }

    /**
     * Handles changes to the user's queue entry. A "lobbyId" means a match: the entry is
     * force-removed, then the lobby opens as guest with the match time. A changed "c" timestamp
     * resets the context so the next poll takes a new baseline, and queue code 1 with an "r" other
     * than 1 commits a retry. A null entry that no longer exists ends the queue and tells the user
     * the boss is gone.
     */
    public void processRaidQueueResult(final Map postDict, final String raidId, boolean raidJoin, int code) {
        if (postDict != null) {
            final String lobbyId = ServerHelper.processString(postDict.get("lobbyId"));
            if(GFun.isValidString(lobbyId)) {
                PGNetworkHandler handler = new PGNetworkHandler() {
                    @Override
                    public void finished(Exception error, boolean valid) {
                        int dbNum = ServerHelper.processInt(postDict.get("dbNum"));
                        Date d = ServerHelper.processTimestampSec(postDict.get("m"));
                        GFun.viboratePhone(getContext());
                        long matchedTime = 0;
                        if (d != null) {
                            matchedTime = d.getTime();
                        }
                        RaidLobbyActivity.createAndSaveRaidContext(lobbyId, false, raidId, dbNum, matchedTime);

                        Intent intent = new Intent(getActivity(), RaidLobbyActivity.class);
                        intent.putExtra("lobbyId", lobbyId);
                        intent.putExtra("raidId", raidId);
                        intent.putExtra("isHost", false);
                        intent.putExtra("dbNum", dbNum);
                        if (d != null) {
                            intent.putExtra("matchedTime", matchedTime);
                        }
                        DATA_M.getM().passBy.raidLobbyCallback = RaidCordFragment.this;
                        safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(RaidCordFragment.this, intent);
                    }
                };
                removeFromQueueCompletion(handler, raidId, true);
            }
            else {
                SaveRaidContext context = getSaveRaidContext();
                Long m = ServerHelper.processLong(postDict.get("c"));
                if (m > 0 && context != null) {

                    if (context.timestamp != m) {
                        context.timestamp = m;
                        context.refTimestamp = m;
                        context.state = 0;
                    }

                    if (code == 1) {
                        int ra_rank = ServerHelper.processInt(postDict.get("r"));
                        if (ra_rank != 1) {
                            retryCommit(context.raidId, context.dbNum);
                        }
                    }
                }
            }
        }
        else {
            if (!raidJoin) {
                PGNetworkHandler handler = null;
                removeFromQueueCompletion(handler, raidId, false);
                GFun.displayAlertDialog(getString(R.string.raid_boss_no_longer_exists), getContext());
            }
        }
    }


    /**
     * Tears down the queue views and polling, then resumes list updates; the saved context is not
     * touched here.
     */
    @Override
    public void raidBossDisappeared() {
        hideQueueCompactView();
        if (placementHandler != null) {
            placementHandler.removeCallbacksAndMessages(null);
        }
        removeQueueModal();
        if (hostSection != null) {
            hostSection.hideRaidBlockerView();
        }
        queueLabel = null;
        queueInfoLabel = null;

        attachDataListener();
    }

    @Override
    public void raidContentViewCreated() {
        updateContentBottom();
    }

    /**
     * Records in preferences that the instructions were opened, then shows them at the given page.
     */
    void raidInstructionButtonPressed(int remote_raid) {
        Context context = getContext().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(
                "Poke_Genie_pref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(RAID_INSTRUCTIONS_READ, 1);
        editor.commit();


        BaseActivity activity = (BaseActivity) getActivity();
        activity.showRaidInstructionModal(remote_raid);
    }

    /**
     * A match reported through RaidQueueManager: closes the queue views and opens the lobby as
     * guest, passing the express flag along.
     */
    @Override
    public void raidLobbyPlaced(Map data, String raidId) {
        queueLabel = null;
        queueInfoLabel = null;

        removeQueueModal();
        hideQueueCompactView();
        if (hostSection != null) {
            hostSection.hideRaidBlockerView();
        }

        String lobbyId = ServerHelper.processString(data.get("lobbyId"));
        int dbNum = ServerHelper.processInt(data.get("dbNum"));
        Date d = ServerHelper.processTimestampSec(data.get("m"));
        GFun.viboratePhone(getContext());
        long matchedTime = 0;
        if (d != null) {
            matchedTime = d.getTime();
        }
        RaidLobbyActivity.createAndSaveRaidContext(lobbyId, false, raidId, dbNum, matchedTime);

        int isExpress = ServerHelper.processInt(data.get("express"));

        Intent intent = new Intent(getActivity(), RaidLobbyActivity.class);
        intent.putExtra("lobbyId", lobbyId);
        intent.putExtra("raidId", raidId);
        intent.putExtra("isHost", false);
        intent.putExtra("dbNum", dbNum);
        intent.putExtra("express", isExpress);
        if (d != null) {
            intent.putExtra("matchedTime", matchedTime);
        }
        DATA_M.getM().passBy.raidLobbyCallback = this;
        safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(this, intent);
    }

    @Override
    public void raidSegmentPressedAtIndex(int index) {
        updateRaidDataSort();
    }

    /**
     * Unknown species are ignored; the modal is filled once a fast simulation finishes.
     */
    @Override
    public void rcDamageContributionPressed(ServerRaid savedRaid) {
        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        String eventName = "dmg_contri_pressed";

        mFirebaseAnalytics.logEvent(eventName, null);

        if (savedRaid != null) {
            if (DATA_M.getM().pokemonByNumber(savedRaid.pokeNum, savedRaid.form) == null) {
                return;
            }
        }

        showDamageContributionModal(savedRaid, false);
    }

    /**
     * Checks in order: signed in, a boss chosen, a loaded profile, a trainer level, then the host
     * section. The host section's selected boss is looked up in fullDataArray, keeping the last
     * unsplit or upper part found. No-remote raids are refused. Tier 5 and above with host
     * requirements run a fast simulation and checkPass against the requirement for the chosen
     * extra trainers; a failure opens the damage modal in host mode.
     */
    @Override
    public void rcHostRaid(final DefenderPlaceholderObject defender) {
        if (!SignInManager.manager().isSignedIn()) {
            showSignIn();
            return;
        }

        if (defender == null || defender.getPokemonNum() == 0) {
            GFun.displayAlertDialog(getString(R.string.please_select_a_pokemon), getContext());
            return;
        }
        if (SignInManager.manager().signedInUser == null) {
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(this, intent);
            return;
        }

        int trainerLevel = DATA_M.getM().trainerLevel;
        if (trainerLevel == 0) {
            BaseActivity activity = (BaseActivity) getActivity();
            activity.showSetTrainerLevelModal(true);
            return;
        }

        if (hostSection == null) {
            return;
        }
        DefenderPlaceholderObject hostDefener = hostSection.selectedDefender;

        {
            ServerRaid savedRaid = new ServerRaid();
            savedRaid.pokeNum = hostDefener.getPokemonNum();
            savedRaid.form = hostDefener.form;
            savedRaid.teir = hostDefener.teirLevel;

            if (fullDataArray == null) {
                return;
            }

            boolean startSim = false;

            ServerRaid tempRaid = null;
            for (ServerRaid testRaid : fullDataArray) {
                if (testRaid.getRaidIdSimple().equals(savedRaid.getRaidIdSimple())) {
                    if (testRaid.splitNum <= 0 || testRaid.splitUpper) {
                        tempRaid = testRaid;
                    }
                }
            }//for
            ServerRaid hostRaidFinal = tempRaid;
            if (hostRaidFinal != null && hostRaidFinal.noRemoteRaid) {
                String title = getString(R.string.ineligible_raid_boss);
                String content = getString(R.string.ineligible_raid_boss_no_remote);
                GFun.displayAlertDialogWithTitle(title, content, getContext());
                return;
            }
            if (hostDefener.teirLevel >= 5 && hostRaidFinal != null && hostRaidFinal.hostJoinRequirement != null && hostRaidFinal.hostJoinRequirement.size() > 0) {
                startSim = true;
            }

            if (startSim) {
                BattleSimulatorManager.SimFastHandler handler = new BattleSimulatorManager.SimFastHandler() {
                    @Override
                    public void finished(RaidEstimateResultObj result) {
                        double damage = 0;
                        if (result != null) {
                            damage = 100 * result.damageDealt;
                        }

                        ServerRaidHostRequirement reqment = hostRaidFinal.getHostRequirement(hostSection.getNumAdditionalTrainersIndex());
                        boolean pass = checkPass(hostRaidFinal, damage, reqment);
                        if (!pass) {
                            boolean fromHost = true;
                            showDamageContributionModal(hostRaidFinal, fromHost);
                            return;
                        }

                        hostRaidPart(defender);
                    }
                };
                DATA_M.getM().battleM.startSimulationForDefenderFast(savedRaid, handler);
            }
            else {
                hostRaidPart(defender);
            }
        }
    }

    @Override
    public void rcPokemonInfoPressed(ServerRaid savedRaid) {
        if (DATA_M.getM().pokemonByNumber(savedRaid.pokeNum, savedRaid.form) == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), PokedexDetailsActivity.class);
        intent.putExtra("pokeNum", savedRaid.pokeNum);
        if (savedRaid.form != null) {
            intent.putExtra("form", savedRaid.form);
        }
        safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(this, intent);
    }

    /**
     * hasPassed -1 does nothing and 0 opens the damage modal. A first-time join shows the intro
     * and stops; the intro's continue button calls back with the same raid. After that come the
     * checks: signed in, raid found and not status 1, a profile, a trainer level, and level 20 for
     * tier 5 and above, before the raid is added to the queue.
     */
    @Override
    public void rcRaidNowPressed(ServerRaid savedRavid) {
        Log.v("pgTest", "raid now pressed");

        if (savedRavid.hasPassed == -1) {
            return;
        }

        if (savedRavid.hasPassed == 0) {
            {
                FirebaseAnalytics mFirebaseAnalytics;
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                String eventName = "dmg_contri_info_pressed";

                mFirebaseAnalytics.logEvent(eventName, null);
            }
            showDamageContributionModal(savedRavid, false);
            return;
        }
        Context context = getContext().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(
                "Poke_Genie_pref", Context.MODE_PRIVATE);
        int joinIntroVer = prefs.getInt("join_intro_shown", 0);
        if (joinIntroVer == 0 && !joinAlertShown) {
            savedRaid = savedRavid;
            showJoinRemoteRaidIntroModal();

            joinAlertShown = true;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("join_intro_shown", 1);
            editor.commit();

            return;
        }

        if (!SignInManager.manager().isSignedIn()) {
            showSignIn();
        }
        else {
            if (savedRavid != null) {
                if (!savedRavid.found || savedRavid.status == 1) {
                    GFun.displayAlertDialog(getString(R.string.raid_unavailable), getContext());
                    return;
                }
                if (SignInManager.manager().signedInUser == null) {
                    Intent intent = new Intent(getContext(), ProfileActivity.class);
                    safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(this, intent);
                    return;
                }
                if (DATA_M.getM().trainerLevel == 0) {
                    BaseActivity activity = (BaseActivity) getActivity();
                    activity.showSetTrainerLevelModal(true);
                    return;
                }
                if (DATA_M.getM().trainerLevel < 20 && savedRavid.teir >= 5) {
                    GFun.displayAlertDialog(getString(R.string.level_20_required_join), getContext());
                    return;
                }
                addLoader();
                addToQueue(savedRavid);
            }
            else {
                GFun.displayAlertDialog(getString(R.string.please_select_a_pokemon), getContext());
            }
        }
    }

    /**
     * Setting longTapped makes the tap callback that follows the long press return early.
     */
    @Override
    public void rcTopCounterLongPressed(ServerRaid savedRaid) {
        longTapped = true;

        Log.v("pgTest", "top counter long pressed");

        if (DATA_M.getM().pokemonByNumber(savedRaid.pokeNum, savedRaid.form) == null) {
            return;
        }

        DefenderPlaceholderObject defener = new DefenderPlaceholderObject();
        defener.setPokeNum(savedRaid.pokeNum, savedRaid.form);
        defener.teirLevel = savedRaid.teir;
        gotoBattleSim(defener);
    }

    @Override
    public void rcTopCounterPressed(ServerRaid savedRavid) {
        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        String eventName = "raid_counter_pressed";

        mFirebaseAnalytics.logEvent(eventName, null);

        rcTopCounterPressed(savedRavid, true);
    }

    /**
     * Stores the defender so that onResume can open the simulator with it.
     */
    public void rcTopCounterPressed(ServerRaid savedRavid, boolean usePopup) {
        if (longTapped) {
            longTapped = false;

            return;
        }

        if (DATA_M.getM().pokemonByNumber(savedRavid.pokeNum, savedRavid.form) == null) {
            return;
        }

        DefenderPlaceholderObject defener = new DefenderPlaceholderObject();
        defener.setPokeNum(savedRavid.pokeNum, savedRavid.form);
        defener.teirLevel = savedRavid.teir;
        topCounterDefener = defener;
        SimulationSettingsFragment.findTopCounter(getContext(), defener, null, usePopup, true, getActivity());

        Log.v("pgTest", "top counter pressed");


    }
    /**
     * Called when a ban alert is closed, so message processing can continue.
     */
    public interface BanAlertHandler {
        void finished();
    }

    /**
     * Destroys the shared ad view and clears DATA_M's references to it.
     */
    public void removeAds() {
        if (getView() == null) {
            return;
        }

        updateContentBottom();
        {
            MaxAdView adView = DATA_M.getM().maxAdView;
            if (adView != null) {
                adView.destroy();

                adView.setVisibility(View.GONE);
            }
            DATA_M.getM().maxAdView = null;
            DATA_M.getM().maxBackgroundView = null;
        }
    }

    /**
     * Leaves the queue: clears the in-progress flag, stops listening and polling, resumes list
     * updates and updates the database entry. Then removes the queue views and deletes the saved
     * context from file and from memory. A null raidId falls back to the saved one. The handler
     * runs after this local cleanup and does not wait for the database write.
     */
    public void removeFromQueueCompletion(PGNetworkHandler handler, String raidId, boolean forceRemove) {
        GlobalState.sharedState().raidInProgress = false;
        RaidQueueManager.manager().detachQueueListener();

        if (placementHandler != null) {
            placementHandler.removeCallbacksAndMessages(null);
        }

        queueLabel = null;
        queueInfoLabel = null;
        attachDataListener();

        updateAds();

        if (raidId == null && getSaveRaidContext() != null) {
            raidId = getSaveRaidContext().raidId;
        }
        String uid = SignInManager.manager().getUserId();
        if (raidId != null && getSaveRaidContext() != null && uid != null) {
            DatabaseReference pokeRef = ServerHelper.getRaidDatabaseRef(getSaveRaidContext().dbNum)
                    .getReference(getSaveRaidContext().getQueueName()).child(raidId).child(uid);
            // Forced removals and queue 1 delete the entry; otherwise it is marked with "c" = "r"
            if (forceRemove || getSaveRaidContext().queueNum == 1) {
                pokeRef.removeValue();
            } else {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("cl", getSaveRaidContext().timestamp);
                params.put("c", "r");
                pokeRef.updateChildren(params);
            }
        }

        hideQueueCompactView();
        removeQueueModal();

        DATA_M.getM().deleteRaidContext();
        RaidQueueManager.manager().saveRaidContext = null;

        if (hostSection != null) {
            hostSection.hideRaidBlockerView();
        }

        if (handler != null) {
            handler.finished(null, true);
        }
    }

    /**
     * Leaving is confirmed first; the entry is marked rather than deleted, except for queue 1.
     */
    void removeFromQueueConfirm() {
        AlertDialog.Builder dialog = GFun.getAlertDialog(getString(R.string.leave_queue_message), getContext())
                .setNegativeButton(R.string.Leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SaveRaidContext context = getSaveRaidContext();
                        if (context != null) {
                            removeFromQueueCompletion(null, context.raidId, false);
                        }
                    }
                }).setNeutralButton(R.string.Cancel, null);
        dialog.show();
    }

    void removeQueueModal() {
        if (addToQueueDialog != null) {
            addToQueueDialog.dismiss();
            addToQueueDialog = null;
        }
    }

    /**
     * A saved lobby wins over a saved queue. A queue context read from file restores the compact
     * bar, the listener, polling (except for queue 1) and list updates. Returns whether anything
     * was restored.
     */
    boolean resumeFromContext() {
        if (!resumeLobbyFromContext()) {
            SaveRaidContext saveRaidContext = DATA_M.getM().getRaidContextFromFile();
            if (saveRaidContext != null) {
                RaidQueueManager.manager().saveRaidContext = saveRaidContext;
                String raidId = saveRaidContext.raidId;
                showQueueCompactView();

                RaidQueueManager.manager().attachRaidQueueListener(raidId, false, getContext());
                if (saveRaidContext.queueNum != 1) {
                    fetchCurrentPlacement();
                }
                attachDataListener();
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Shows the loader while the lobby context is read from file, and opens the lobby with all the
     * saved values when one exists.
     */
    boolean resumeLobbyFromContext() {
        addLoader();
        SaveLobbyContext lobbyContext = DATA_M.getM().getLobbyContextFromFile();
        if (lobbyContext != null) {
            queueLabel = null;
            queueInfoLabel = null;
            removeQueueModal();
            hideQueueCompactView();

            if (hostSection != null) {
                hostSection.hideRaidBlockerView();
            }

            GFun.logTimeStamp("lobby resume start");

            Intent lobbyIntent = new Intent(getActivity(), RaidLobbyActivity.class);
            lobbyIntent.putExtra("lobbyId", lobbyContext.lobbyId);
            lobbyIntent.putExtra("raidId", lobbyContext.raidId);
            lobbyIntent.putExtra("isHost", lobbyContext.isHost);
            lobbyIntent.putExtra("dbNum", lobbyContext.dbNum);
            lobbyIntent.putExtra("express", lobbyContext.express);
            lobbyIntent.putExtra("resuming", lobbyContext.isResuming);
            lobbyIntent.putExtra("matchedTime", lobbyContext.matchedTime);
            DATA_M.getM().passBy.raidLobbyCallback = this;
            safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(this, lobbyIntent);

            dismissLoader();

            return true;
        }
        dismissLoader();
        return false;
    }

    /**
     * Reopens the modal for the saved context and stops list updates again.
     */
    void resumeQueue() {
        SaveRaidContext context = getSaveRaidContext();
        if (context != null) {
            detachListener();
            showQueueModal(context.raidId, getSaveRaidContext().queueNum,
                    getSaveRaidContext().unverified, getSaveRaidContext().speedStatus);
            GlobalState.sharedState().raidInProgress = true;
        }
    }

    /**
     * Writes 1 to retryQueue/<raidId>/<uid>/r in the given database.
     */
    void retryCommit(String raidId, int dbNum) {
        String uid = SignInManager.manager().getUserId();
        if (uid != null && raidId != null) {
            Log.v("pgTest", "retry commit");
            DatabaseReference retryRef = ServerHelper.getRaidDatabaseRef(dbNum)
                    .getReference("retryQueue").child(raidId).child(uid);
            retryRef.child("r").setValue(1);
        }
    }

    /**
     * Persists the shared context through DATA_M so a later resume can restore the queue.
     */
    void saveRaidContextToFile() {
        DATA_M.getM().saveRaidContextToFile(RaidQueueManager.manager().saveRaidContext);
    }

    /**
     * Attaches the host section's current boss, the last candidates, the detection data and the
     * screenshot.
     */
    public void sendBugReport(int content) {
        DefenderPlaceholderObject havePokemon = hostSection != null ? hostSection.getDefenderObject() : null;
        sendBugReport(content, possibleRaidDetectPoke, havePokemon, raidDetectObj, bugReportScreenshot, getContext());
    }

    @Override
    public void sendBugReportPressed() {
        sendBugReport(1);
    }

    /**
     * The six slots map to team indices 0 to 5; tapping a slot needs at least that many attackers.
     */
    void setButtonClickForParty(BattlePartyView battlePartyView, final ArrayList<BattlePokemonObject> attackers) {
        battlePartyView.findViewById(R.id.pokemon1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(0, attackers);
            }
        });
        battlePartyView.findViewById(R.id.pokemon2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(1, attackers);
            }
        });
        battlePartyView.findViewById(R.id.pokemon3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(2, attackers);
            }
        });
        battlePartyView.findViewById(R.id.pokemon4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(3, attackers);
            }
        });
        battlePartyView.findViewById(R.id.pokemon5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(4, attackers);
            }
        });
        battlePartyView.findViewById(R.id.pokemon6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(5, attackers);
            }
        });
    }

    /**
     * Negative places show the waiting text; other places show "position: N" with N bold and
     * black, plus a "+" when hasMore. Both the modal label and the compact label are updated when
     * present, using the application context if the fragment is detached.
     */
    public void setQueuePlacement(int place, boolean hasMore) {
        if (queueLabel != null) {
            Context context = getContext();
            if (context == null) {
                context = PoGoApplication.getAppContext();
            }

            if (place < 0) {
                String waitingMessage = context.getString(R.string.queue_position_wait_messsage);
                Spannable spannable = new SpannableString(waitingMessage);
                int stringLength = waitingMessage.length();

                spannable.setSpan(new RelativeSizeSpan(0.833f), 0, stringLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                queueLabel.setText(spannable, TextView.BufferType.SPANNABLE);
            } else {
                String placeString = GFun.formatNumber(place);
                if (hasMore) {
                    placeString = String.format("%s+", placeString);
                }
                String originalPlacementString = String.format("%s: %s", context.getString(R.string.your_position), placeString);
                Spannable spannable = new SpannableString(originalPlacementString);

                if (!GFun.isEmptyString(placeString)) {
                    int startIndex = originalPlacementString.indexOf(placeString);
                    int endIndex = startIndex + placeString.length();
                    if (startIndex >= 0) {
                        int positionColor = GFun.getColorC(R.color.dark_black, context);
                        spannable.setSpan(new ForegroundColorSpan(positionColor), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                queueLabel.setText(spannable, TextView.BufferType.SPANNABLE);
            }
        }

        if (queueCompactPlacementLabel != null) {
            Context context = getContext();
            if (context == null) {
                context = PoGoApplication.getAppContext();
            }

            if (place < 0) {
                queueCompactPlacementLabel.setText(context.getString(R.string.waiting_placed));
            } else {
                String placeString = GFun.formatNumber(place);
                if (hasMore) {
                    placeString = String.format("%s+", placeString);
                }
                String originalPlacementString = String.format("%s: %s", context.getString(R.string.your_position), placeString);
                Spannable spannable = new SpannableString(originalPlacementString);

                if (!GFun.isEmptyString(placeString)) {
                    int startIndex = originalPlacementString.indexOf(placeString);
                    int endIndex = startIndex + placeString.length();
                    if (startIndex >= 0) {
                        int positionColor = GFun.getColorC(R.color.dark_black, context);
                        spannable.setSpan(new ForegroundColorSpan(positionColor), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                queueCompactPlacementLabel.setText(spannable, TextView.BufferType.SPANNABLE);
            }
        }
    }

    /**
     * Maps the three buttons to 0, 1 and 2. Icons are recoloured on every change, but the server
     * is asked only when doNotAdjustWeatherBoost is false.
     */
    public void setWeatherBoostSegmentClickEvent() {
        Activity targetActivity = getActivity();
        if (targetActivity == null) {
            return;
        }
        SegmentedGroup segmentedGroup = (SegmentedGroup) targetActivity.findViewById(R.id.weather_boost_segment);
        final RadioButton boostAny = (RadioButton) targetActivity.findViewById(R.id.wb_any);
        final RadioButton noBoost = (RadioButton) targetActivity.findViewById(R.id.wb_no_boost);
        final RadioButton boost = (RadioButton) targetActivity.findViewById(R.id.wb_boost);
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checkedButton = (RadioButton) group.findViewById(checkedId);
                int index = 0;
                if (checkedButton == boostAny) {
                    index = 0;
                } else if (checkedButton == noBoost) {
                    index = 1;
                } else if (checkedButton == boost) {
                    index = 2;
                }

                updateWeatherIconColors(index);
                if (!doNotAdjustWeatherBoost) {
                    weatherPreferenceSwitched(index);
                }
            }
        });
    }

    /**
     * A negative end time means a ban with no end, and -1 or -2 adds a reason. A rateCount of 0
     * shows the rate-limit alert instead and never calls the handler. Below 2, the minutes left
     * are shown, at least 1 (90 seconds gives 1); from 2 upward, the end date is shown. The
     * handler runs only from OK or Cancel, not from the guidelines button.
     */
    public void showBanAlertMessage(boolean isSelfBan, long endTime, int rateCount, boolean isTrainerInfoRequest, final BanAlertHandler handler) {
        int endSeconds = (int) (endTime - (new Date().getTime() / 1000));
        String banMessage;
        String bannedAction = getString(isSelfBan ? R.string.host_raid_perm : R.string.join_raid_perm);
        if (endTime < 0) {
            banMessage = String.format(getString(R.string.ban_message_3), bannedAction);
            if (endTime == -1) {
                banMessage = String.format("%s\n\n%s", banMessage, getString(R.string.ban_reason_trainer_code));
            } else if (endTime == -2) {
                banMessage = String.format("%s\n\n%s", banMessage, getString(R.string.ban_reason_trainer_name));
            }
        } else {
            if (rateCount == 0) {
                String title = getString(R.string.request_failed);
                String message = getString(R.string.rate_limit_message);
                GFun.displayAlertDialogWithTitle(title, message, getContext());
                return;
            }
            if (rateCount < 2) {
                int minutes = Math.max(endSeconds / 60, 1);
                String messageFormat = getString(R.string.ban_message_1);
                String reason = String.format(messageFormat, minutes);
                reason = String.format("%s\n\n%s", reason, getString(R.string.read_user_guide));
                banMessage = reason;
            } else {
                Date expirationDate = new Date(endTime * 1000);
                String expirationDateText = expirationDate.toString();
                expirationDateText = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(expirationDate);
                if (expirationDateText != null) {
                    // Example: "10:30 p.m." becomes "10:30 pm".
                    expirationDateText = expirationDateText.replaceAll("a\\.m\\.", "am");
                    expirationDateText = expirationDateText.replaceAll("p\\.m\\.", "pm");
                }
                String msgFormat = getString(R.string.ban_message_2);
                msgFormat = String.format(msgFormat, bannedAction, expirationDateText);
                banMessage = String.format("%s\n\n%s", msgFormat, getString(R.string.read_user_guide));
            }
        }

        String banTitle = getString(isTrainerInfoRequest ? R.string.acount_suspension : R.string.unable_perform);
        Activity activity = getActivity();
        if (activity.isFinishing())
            return;

        AlertDialog.Builder dialog = GFun.getAlertDialogWithTitle(banTitle, banMessage, activity);
        if (endTime < 0) {
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (handler != null) {
                        handler.finished();
                    }
                }
            });
        } else {
            dialog.setPositiveButton(R.string.remote_raid_guideline_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((BaseActivity)getActivity()).showRaidInstructionModal(2);
                }
            });

            dialog.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (handler != null) {
                        handler.finished();
                    }
                }
            });
        }
        dialog.show();
    }

    /**
     * Needs a loaded user and a non-null result. The estimate fraction becomes a percentage
     * (0.2345 gives 23.45). Lays out the title, the requirement rows, the group size and
     * extra-player segments, the verification tiers and the verify button, then shows the dialog
     * at the screen width minus 10 dp.
     */
    public void showDamageContributionModal(ServerRaid raid, RaidEstimateResultObj result, final boolean fromHost) {
        if (null == SignInManager.manager().signedInUser) {
            return;
        }

        if (null == raid.hostJoinRequirement) {
            raid.hostJoinRequirement = new ArrayList<ServerRaidHostRequirement>();
        }

        double damageDealt = result.damageDealt * 100;
        boolean verified = checkPass(raid, damageDealt, null);

        // Split raids: show the first entry, preselect the group size that matches the given raid
        final ServerRaid raidFinal = raid;
        ServerRaid raidOtherLocal = null;
        int savedRaidIndex = 0;
        if (raid.splitNum > 0) {
            ArrayList<ServerRaid> arr = splitDamageVerifyRequiremnt.get(raid.getRaidIdSimple());
            if (null != arr && arr.size() >= 2) {
                raidOtherLocal = arr.get(1);
                raid = arr.get(0);
                // The alternate size is preselected when the caller's raid is not the first split
                // variant.
                if (raid.splitNum != raidFinal.splitNum) {
                    savedRaidIndex = 1;
                }
            }
        }

        savedRaidDmg = raid;
        savedRaidDmgOther = raidOtherLocal;
        savedResult = result;

        int screenWidth = (int)(GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 10));

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.damage_contribution_modal, null);
        Dialog d = new Dialog(getContext());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dcDialog = d;
        dcLayout = rl;

        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dlg) {
                dcLayout = null;
                dcDialog = null;
                savedRaidDmg = null;
                savedRaidDmgOther = null;
                savedResult = null;
            }
        });

        ImageButton ib = rl.findViewById(R.id.close_button);
        ib.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (null != dcDialog) {
                    dcDialog.dismiss();
                    dcDialog = null;
                }
            }
        });

        TextView textView = (TextView) rl.findViewById(R.id.poke_name_text);
        String pokeName;
        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(raid.pokeNum, raid.form);
        if (null == pokemon) {
            pokeName = DATA_M.getM().getPokemonNameBackup(raid.pokeNum, raid.form);
        } else {
            pokeName = pokemon.localizedName();
        }

        String formSuffix = "";
        if (!GFun.isNormalForm(raid.form)) {
            formSuffix = String.format(" (%s)", GFun.localizedForm(raid.form, getContext()));
        }
        String catString = String.format("%s%s", pokeName, formSuffix);
        Spannable spanRichText = new SpannableString(catString);

        int temIndex = catString.indexOf(pokeName, 0);
        int temEndIndex = temIndex + pokeName.length();

        spanRichText.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanRichText.setSpan(new StyleSpan(Typeface.BOLD), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!GFun.isEmptyString(formSuffix)) {
            boolean isMega = DATA_M.getM().isMegaForm(raid.form);
            temIndex = catString.indexOf(formSuffix, temEndIndex);
            temEndIndex = temIndex + formSuffix.length();
            if (temIndex >= 0) {
                int color = GFun.getColorC(R.color.text_grey, getContext());
                if (isMega) {
                    color = GFun.getColorC(R.color.MEGA_COLOR, getContext());
                }
                spanRichText.setSpan(new ForegroundColorSpan(color), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanRichText.setSpan(new RelativeSizeSpan(0.8421f), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(spanRichText, TextView.BufferType.SPANNABLE);

        String s = "";
        boolean scanButton = false;
        if (raid.damageDealtRequired > 0 && !verified) {
            scanButton = true;
            s = "";
            s += getString(R.string.dc_message_t5_1);
            s += " ";
        }

        if (scanButton) {
            s += getString(R.string.dc_message_t5_2);
        }

        textView = (TextView)rl.findViewById(R.id.top_text);
        if (s.length() > 0) {
            textView.setText(s);
            textView.setVisibility(View.VISIBLE);
        }
        else {
            textView.setVisibility(View.GONE);
        }

        textView = (TextView) rl.findViewById(R.id.verification_bonus_text);
        // Hidden when the scan prompt appears for a split raid or for a raid with host
        // requirements.
        if (scanButton && (raid.splitNum > 0 || raid.hostJoinRequirement.size() > 0)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }

        textView = (TextView) rl.findViewById(R.id.dv_bonus_label_text);
        textView.setText(getString(R.string.damage_verification_bonus) + ":");
        textView.setMaxWidth(GFun.getScreenWidth() - GFun.dp2px(getResources(), 160));
        textView = (TextView) rl.findViewById(R.id.dv_bonus_text);
        textView.setText(String.format("%d", raid.damageVerificationBonus));

        View v = rl.findViewById(R.id.join_requirement_section);
        if (raid.damageDealtRequired > 0) {
            v.setVisibility(View.VISIBLE);

            textView = (TextView) rl.findViewById(R.id.join_requirement_title_text);
            SegmentedGroup segmentedHost = (SegmentedGroup) rl.findViewById(R.id.join_host_segment);
            if (raid.hostJoinRequirement.size() > 0) {
                textView.setText(getString(R.string.requirements_to_participate));
                segmentedHost.setVisibility(View.VISIBLE);

                // Host callers start in host mode, others in join mode.
                if (fromHost) {
                    View buttonView = segmentedHost.getChildAt(1);
                    RadioButton rButton = (RadioButton) buttonView;
                    rButton.setChecked(true);
                }
                else {
                    View buttonView = segmentedHost.getChildAt(0);
                    RadioButton rButton = (RadioButton) buttonView;
                    rButton.setChecked(true);
                }
                segmentedHost.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        dvHostJoinSwitched();
                    }
                });
            } else {
                textView.setText(getString(R.string.requirements_to_join));
                segmentedHost.setVisibility(View.GONE);
            }

            View groupSizeHeader = rl.findViewById(R.id.groud_size_header);
            segmentedHost = (SegmentedGroup) rl.findViewById(R.id.group_size_segment);
            if (raid.splitNum > 0) {
                groupSizeHeader.setVisibility(View.VISIBLE);
                segmentedHost.setVisibility(View.VISIBLE);

                String s11 = ServerRaid.displayStringForSplitNum(raid.splitNum, raid.splitUpper, raid.splitMin);
                ServerRaid splitRestriction2 = raidOtherLocal;
                String s12 = ServerRaid.displayStringForSplitNum(splitRestriction2.splitNum, splitRestriction2.splitUpper, splitRestriction2.splitMin);

                RadioButton rButton = (RadioButton) rl.findViewById(R.id.seg_size_lower);
                rButton.setText(s11);

                rButton = (RadioButton) rl.findViewById(R.id.seg_size_upper);
                rButton.setText(s12);

                View buttonView = segmentedHost.getChildAt(savedRaidIndex);
                RadioButton rButton11 = (RadioButton) buttonView;
                rButton11.setChecked(true);

                segmentedHost.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        updateDamageParticipateRequirements();
                    }
                });
            }
            else {
                groupSizeHeader.setVisibility(View.GONE);
                segmentedHost.setVisibility(View.GONE);
            }

            if (raid.hostJoinRequirement.size() > 0) {
                ArrayList<String> showArray = new ArrayList<String>();

                int count = 0;
                ServerRaidHostRequirement hostReq;
                ServerRaidHostRequirement hostReqNext;
                String display;
                // Example: extra trainers of 0, 3 and 6 give "0—2", "3—5" and "≥ 6"; extra
                // trainers of 0 and 1 give "0" and "≥ 1".
                while (count < raid.hostJoinRequirement.size()) {
                    hostReq = raid.hostJoinRequirement.get(count);
                    display = String.format("%d", hostReq.addtionalTrainers);
                    count++;
                    if (count < raid.hostJoinRequirement.size()) {
                        hostReqNext = raid.hostJoinRequirement.get(count);
                        if (hostReqNext.addtionalTrainers - 1 > hostReq.addtionalTrainers) {
                            display = String.format("%d—%d", hostReq.addtionalTrainers, hostReqNext.addtionalTrainers - 1);
                        }
                    }
                    else {
                        display = String.format("≥ %d", hostReq.addtionalTrainers);
                    }

                    showArray.add(display);
                }

                segmentedHost = (SegmentedGroup) rl.findViewById(R.id.additional_traienrs_segment);
                for (String item : showArray) {
                    RadioButton rdbtn = (RadioButton) inflater.inflate(R.layout.segment_radio_button, segmentedHost, false);
                    rdbtn.setText(item);
                    segmentedHost.addView(rdbtn);
                }
                segmentedHost.updateBackground();

                int indexToCheck = 0;
                if (fromHost && null != hostSection) {
                    // Host callers preselect the requirement matching the host section's extra
                    // trainer choice.
                    indexToCheck = raid.getHostRequirementIndex(hostSection.getNumAdditionalTrainersIndex());
                }
                View buttonView = segmentedHost.getChildAt(indexToCheck);
                RadioButton rButton = (RadioButton) buttonView;
                rButton.setChecked(true);
                segmentedHost.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        updateDamageParticipateRequirements();
                    }
                });
            }

            textView = (TextView) rl.findViewById(R.id.requirement_damage_contribution);
            String valueString = String.format("%d%%", raid.damageDealtRequired);
            String totalString = String.format("%s: %s", getString(R.string.damage_contribution), valueString);
            Spannable spanRichText11 = new SpannableString(totalString);

            temIndex = totalString.indexOf(valueString);
            temEndIndex = temIndex + valueString.length();

            if (temIndex >= 0) {
                spanRichText11.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanRichText11.setSpan(new StyleSpan(Typeface.BOLD), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(spanRichText11, TextView.BufferType.SPANNABLE);

            View requirementOr = rl.findViewById(R.id.or_header);

            textView = (TextView) rl.findViewById(R.id.requirement_trainer_level);
            boolean ignoreLevel = false;
            if (null != SignInManager.manager().signedInUser) {
                ignoreLevel = SignInManager.manager().signedInUser.isLevelBanned(raid);
                if (!ignoreLevel && null != raidOtherLocal) {
                    ignoreLevel = SignInManager.manager().signedInUser.isLevelBanned(raidOtherLocal);
                }
            }
            // The level alternative shows only for levels 1 to 50, and it is dimmed when the user
            // is level-banned for either variant.
            if (raid.damageVerificationLevelRequirement <= 0 || raid.damageVerificationLevelRequirement > 50) {
                requirementOr.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
            }
            else {
                requirementOr.setVisibility(View.VISIBLE);
                textView.setVisibility(View.VISIBLE);
                if (ignoreLevel) {
                    requirementOr.setAlpha(0.4f);
                    textView.setAlpha(0.4f);
                }
                valueString = String.format("≥ %d", raid.damageVerificationLevelRequirement);
                totalString = String.format("%s: %s", getString(R.string.trainer_level), valueString);
                spanRichText = new SpannableString(totalString);

                temIndex = totalString.indexOf(valueString);
                temEndIndex = temIndex + valueString.length();

                if (temIndex >= 0) {
                    spanRichText.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanRichText.setSpan(new StyleSpan(Typeface.BOLD), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                textView.setText(spanRichText, TextView.BufferType.SPANNABLE);
            }
        }
        else {
            v.setVisibility(View.GONE);
        }

        if (raid.hostJoinRequirement.size() > 0) {
            dvHostJoinSwitched();
        } else {
            updateDamageParticipateRequirements();
        }

        // Tier colours: green when verified at that level (for tier 3, level 3 or more), amber
        // when the unverified estimate reaches it, black when a higher tier was reached, grey
        // otherwise. Example: level 0 with an estimate of 27 and tiers of 30, 20 and 10 gives
        // grey, amber and black, and shows the final-step text.
        int verificationLevel = SignInManager.manager().signedInUser.getVerificationLevelForId(raid.getRaidIdSimple());

        int mdAmber700 = GFun.getColorC(R.color.md_amber_700, getContext());
        int green = GFun.getColorC(R.color.md_green, getContext());
        int mdGrey400 = GFun.getColorC(R.color.md_grey_400, getContext());
        int blackColor = GFun.getColorC(R.color.dark_black, getContext());

        // 3
        ImageView imageView = (ImageView) rl.findViewById(R.id.damage_3_image);
        textView = (TextView) rl.findViewById(R.id.damage_3_text);
        textView.setText(String.format("%d%%", raid.damageVerificationLevel3));
        int color = mdGrey400;
        boolean level3Achieved = false;
        boolean unverifiedTierMet = false;
        if (verificationLevel >= 3) {
            level3Achieved = true;
            color = green;
        } else {
            if (damageDealt >= raid.damageVerificationLevel3) {
                unverifiedTierMet = true;
                level3Achieved = true;
                color = mdAmber700;
            }
        }
        textView.setTextColor(color);
        imageView.setColorFilter(GFun.colorFilterFromColor(color));

        // 2
        boolean level2Achieved = false;
        imageView = (ImageView) rl.findViewById(R.id.damage_2_image);
        textView = (TextView) rl.findViewById(R.id.damage_2_text);
        textView.setText(String.format("%d%%", raid.damageVerificationLevel2));
        color = mdGrey400;
        if (verificationLevel == 2) {
            level2Achieved = true;
            color = green;
        } else {
            if (level3Achieved) {
                color = blackColor;
            } else if (damageDealt >= raid.damageVerificationLevel2) {
                level2Achieved = true;
                unverifiedTierMet = true;
                color = mdAmber700;
            }
        }
        textView.setTextColor(color);
        imageView.setColorFilter(GFun.colorFilterFromColor(color));

        // 1
        imageView = (ImageView) rl.findViewById(R.id.damage_1_image);
        textView = (TextView) rl.findViewById(R.id.damage_1_text);
        textView.setText(String.format("%d%%", raid.damageVerificationLevel1));
        color = mdGrey400;
        if (verificationLevel == 1) {
            color = green;
        } else {
            if (level3Achieved || level2Achieved) {
                color = blackColor;
            } else if (damageDealt >= raid.damageVerificationLevel1) {
                unverifiedTierMet = true;
                color = mdAmber700;
            }
        }
        textView.setTextColor(color);
        imageView.setColorFilter(GFun.colorFilterFromColor(color));

        textView = (TextView) rl.findViewById(R.id.damage_dealt_text);
        if (damageDealt > 0) {
            textView.setVisibility(View.VISIBLE);

            // Rounded down to one decimal: 23.47 shows as 23.4.
            String dealtString = String.format("%.1f%%", Math.floor(damageDealt * 10.0) / 10.0);
            String dealtTotalString = String.format("%s: %s", getString(R.string.damage_contribution_based_on_scan_entry), dealtString);
            Spannable dealtSpan = new SpannableString(dealtTotalString);

            temIndex = dealtTotalString.indexOf(dealtString);
            temEndIndex = temIndex + dealtString.length();

            if (temIndex >= 0) {
                dealtSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                dealtSpan.setSpan(new StyleSpan(Typeface.BOLD), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                dealtSpan.setSpan(new RelativeSizeSpan(1.133f), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(dealtSpan, TextView.BufferType.SPANNABLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        textView = (TextView) rl.findViewById(R.id.verification_final_step_text);
        if (unverifiedTierMet) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        Button clButton = (Button) rl.findViewById(R.id.verify_now_button);
        if (verificationLevel >= 3) {
            clButton.setText(getString(R.string.view_damage_contribution));
            clButton.setBackgroundTintList(ColorStateList.valueOf(GFun.getColorC(R.color.md_blue, getContext())));
        } else {
            // Shows "verify now" when an unverified tier is met, or when there is neither an
            // estimate nor a verification; otherwise shows "improve".
            if (!unverifiedTierMet && !(damageDealt <= 0 && verificationLevel == 0)) {
                clButton.setText(getString(R.string.improve_damage_contribution));
                clButton.setBackgroundTintList(ColorStateList.valueOf(GFun.getColorC(R.color.md_blue, getContext())));
            } else {
                clButton.setText(getString(R.string.verify_now));
                clButton.setBackgroundTintList(ColorStateList.valueOf(GFun.getColorC(R.color.md_green, getContext())));
            }
        }

        final ServerRaid raidFinal11 = raid;
        final boolean unverifiedTierMetFinal = unverifiedTierMet;
        clButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (null != dcDialog) {
                    dcDialog.dismiss();
                    dcDialog = null;
                }

                // Handed over through DATA_M.passBy; onResume opens the same screen when
                // GlobalState holds a pending object.
                DamageVerificationSaveObj obj = new DamageVerificationSaveObj();
                obj.raid = raidFinal11;
                obj.result = result;
                obj.generalSearchPasteString = generalSearchPasteString;
                obj.pokemonAllRaidArray = pokemonAllRaidArray;
                obj.startOnVerified = unverifiedTierMetFinal;
                DATA_M.getM().passBy.damageVerificationSaveObj = obj;
                Intent intent = new Intent(getActivity(), DamageVerificationActivity.class);
                safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(RaidCordFragment.this, intent);
            }
        });

        d.setContentView(rl);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(d.getWindow().getAttributes());
        layoutParams.width = screenWidth;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The width is applied after show.
        d.show();
        d.getWindow().setAttributes(layoutParams);
    }

    /**
     * Clears the old counter string and starts building a new one for 30 entries, then runs the
     * fast simulation. The modal opens only for a non-null result, and the string may be ready
     * before or after it.
     */
    void showDamageContributionModal(final ServerRaid raid, final boolean fromHost) {
        generalSearchPasteString = null;
        BattlePokemonObject battleRaidBoss = new BattlePokemonObject();
        battleRaidBoss.initWithRaidBossNum(raid.pokeNum, raid.form, raid.teir);
        DATA_M.getM().battleM.generateGeneralTopCountersSearchString(battleRaidBoss, 30, null,
                new BattleSimulatorManager.PasteHandler() {
                    @Override
                    public void finished(String pasteString) {
                        generalSearchPasteString = pasteString;
                    }
                });

        DATA_M.getM().battleM.startSimulationForDefenderFast(raid, new BattleSimulatorManager.SimFastHandler() {
            @Override
            public void finished(final RaidEstimateResultObj results) {
                if (null != results) {
                    showDamageContributionModal(raid, results, fromHost);
                }
            }
        });
    }

    /**
     * Mode 0 or 3 shows OK; mode 5 offers profile editing; other modes offer the instructions, at
     * page 1 for mode 2 and page 0 otherwise.
     */
    void showDismissAlert(String title, String message, int mode) {
        AlertDialog.Builder builder = GFun.getAlertDialog(message, getContext());

        if (title != null) {
            builder = builder.setTitle(title);
        }

        if (mode == 0 || mode == 3) {
            builder = builder.setPositiveButton(android.R.string.ok, null);
        } else if (mode == 5) {// show edit profile
            builder.setPositiveButton(R.string.edit_profile, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showEditProfile(false);
                }
            });
            builder.setNeutralButton(R.string.Cancel, null);
        } else {
            builder.setPositiveButton(R.string.Instructions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ((BaseActivity)getActivity()).showRaidInstructionModal(mode == 2 ? 1 : 0);
                }
            });
            builder.setNeutralButton(R.string.Cancel, null);
        }
        builder.show();
    }

    void showEditProfile(boolean firstTime) {
        FragmentActivity c = getActivity();

        if (c == null)
            return;

        Intent intent = new Intent(c, EditProfileActivity.class);
        intent.putExtra("firstTime", firstTime);
        safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(this, intent);
    }

    /**
     * Continue marks the intro as seen and retries joining the saved raid; the other buttons only
     * close the modal.
     */
    public void showJoinRemoteRaidIntroModal() {
        int intWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30.0f));

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.raid_intro_modal, null);

        final Dialog dialog = new Dialog(this.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Button continueButton = relativeLayout.findViewById(R.id.contine_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinAlertShown = true;
                rcRaidNowPressed(savedRaid);
                savedRaid = null;

                if (introDialog != null) {
                    introDialog.dismiss();
                    introDialog = null;
                }
            }
        });

        Button instructionsButton = relativeLayout.findViewById(R.id.instructions_button);
        instructionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)getActivity()).showRaidInstructionModal();

                if (introDialog != null) {
                    introDialog.dismiss();
                    introDialog = null;
                }
            }
        });

        ImageButton closeButton = relativeLayout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (introDialog != null) {
                    introDialog.dismiss();
                    introDialog = null;
                }
            }
        });

        dialog.setContentView(relativeLayout);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom( dialog.getWindow().getAttributes() );
        params.width = intWidth;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes( params );

        introDialog = dialog;
    }

    /**
     * Expands the promo view only if it is not already visible.
     */
    void showMessageView() {
        if (getActivity() == null)
            return;

        LinearLayout messageView = getActivity().findViewById(R.id.message_view);

        if (messageView.getVisibility() != View.VISIBLE) {
            GFun.expand(messageView);
        }
    }

    /**
     * "multiple trainers" is replaced by its localized text, and the stored reporter is cleared
     * after the message is shown.
     */
    void showNameMismatchMessage(String name) {
        if (name.equals("multiple trainers"))
            name = getString(R.string.multiple_trainers);

        String message = String.format(getString(R.string.name_mismatch_warn_1), name, SignInManager.manager().signedInUser.trainerName);
        String title = getString(R.string.trainer_name_mismatch);

        AlertDialog.Builder builder = GFun.getAlertDialogWithTitle(title, message, getContext());

        builder.setPositiveButton(R.string.edit_profile, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showEditProfile(false);
            }
        });
        builder.setNeutralButton(R.string.OK, null);
        builder.show();

        GlobalState.sharedState().saveNameMismatchReporter(null);
    }

    /**
     * Moves the notification 120 dp down into view; hideNotification moves it back.
     */
    void showNotification() {
        if (getActivity() == null)
            return;

        View messageView = getActivity().findViewById(R.id.notification_view);
        if(messageView != null) {
            float deltaTop = (float)GFun.dp2px(getResources(), 120);
            messageView.animate().translationY(deltaTop);
        }
    }

    /**
     * Shown only with a saved context. Hides the promo view, shows the host blocker, names the
     * boss from the part of the raid id before "-", and registers the compact label for placement
     * updates.
     */
    void showQueueCompactView() {
        if (getActivity() == null)
            return;

        if (RaidQueueManager.manager().saveRaidContext == null)
            return;

        LinearLayout messageView = getActivity().findViewById(R.id.message_view);

        if (messageView != null)
            messageView.setVisibility(View.GONE);

        if (hostSection != null)
            hostSection.showRaidBlockerView();

        LinearLayout layout = getActivity().findViewById(R.id.queue_compact_view);
        TextView nameLabel = getActivity().findViewById(R.id.queue_compact_name);

        PokemonID pok = GFun.pokeNumFromId(RaidQueueManager.manager().saveRaidContext.raidId.split("-")[0]);
        PokemonObject pData = DATA_M.getM().pokemonByNumber(pok.num, pok.form);
        String name;
        String form = pok.form;

        if (pData != null) {
            name = pData.localizedName();

            if (!GFun.isNormalForm(pData.form)) {
                form = pData.form;
            }
        } else {
            name = DATA_M.getM().getPokemonNameBackup(pok.num, pok.form);
        }

        String text;
        if (!GFun.isValidString(form) || GFun.isNormalForm(form)) {
            text = name;
        } else {
            text = String.format("%s (%s)", name, GFun.localizedForm(form, getContext()));
        }

        Spannable wordToSpan = new SpannableString(text);

        int index = text.indexOf(name);
        int endIndex = index + name.length();

        if (index >= 0) {
            wordToSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), index, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), index, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        nameLabel.setText(wordToSpan, TextView.BufferType.SPANNABLE);

        TextView placementLabel = getActivity().findViewById(R.id.queue_compact_placement);
        queueCompactPlacementLabel = placementLabel;

        if (getSaveRaidContext().queueNum != 1) {
            placementLabel.setText(getString(R.string.waiting_placed));
        } else {
            placementLabel.setText(getString(R.string.retry_queue_des));
        }

        if (getSaveRaidContext().queueNum != 1 && getSaveRaidContext().lastPos > 0) {
            setQueuePlacement(getSaveRaidContext().lastPos, false);
        }

        if (layout.getVisibility() != View.VISIBLE) {
            GFun.expand(layout);
        }
    }

    /**
     * Builds the queue modal: queue type (1 is retry, 2 and 3 come with icons), the unverified or
     * speed reason, the split group size, the weather preference, the boss name and the placement.
     * Only non-retry queues get a placement label. Dismissing the modal runs closeQueueModal, and
     * the shared background ad view is moved in from its previous parent.
     */
    public void showQueueModal(String raidId, int queueNum, boolean isUnVerified, int reason) {
        if (getView() == null)
            return;

        int intWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 10.0f));
        hideQueueCompactView();

        ServerRaid raid = new ServerRaid(raidId);

        int num = raid.pokeNum;
        String form = raid.form;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.raid_add_queue_modal, null);

        final Dialog dialog = new Dialog(this.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageButton closeButton = relativeLayout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addToQueueDialog != null) {
                    addToQueueDialog.dismiss();
                    addToQueueDialog = null;
                }
            }
        });

        ImageButton pokeButton = relativeLayout.findViewById(R.id.poke_button);
        pokeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)getActivity()).startPogoForce();
            }
        });

        TextView leaveButton = relativeLayout.findViewById(R.id.leave_queue);
        leaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFromQueueConfirm();
            }
        });

        // queue view
        View queueSection = relativeLayout.findViewById(R.id.queue_type_section);
        boolean hasQueueSection = false;
        boolean hasTitleSection = false;
        boolean hasUnverifiedSection = false;

        if (queueNum > 0) {
            hasQueueSection = true;
            queueSection.setVisibility(View.VISIBLE);

            ImageView typeIcon = relativeLayout.findViewById(R.id.queue_type_icon);
            TextView queueLabel = relativeLayout.findViewById(R.id.retry_queue_text);

            if (queueNum == 1) {
                typeIcon.setVisibility(View.GONE);
                queueLabel.setText(getString(R.string.retry_queue));
            } else if (queueNum == 2) {
                typeIcon.setVisibility(View.VISIBLE);
                typeIcon.setImageResource(R.drawable.raid_ultra);
                queueLabel.setText(getString(R.string.raid_ultra_queue));
            } else if (queueNum == 3) {
                typeIcon.setVisibility(View.VISIBLE);
                typeIcon.setImageResource(R.drawable.raid_master);
                queueLabel.setText(getString(R.string.raid_master_queue));
            }
        } else {
            queueSection.setVisibility(View.GONE);
        }

        // unverified and ultra limit raid section
        LinearLayout unVerifiedSection = relativeLayout.findViewById(R.id.unverified_section);

        if (isUnVerified || reason == 1 || reason == 2) {
            unVerifiedSection.setVisibility(View.VISIBLE);
            hasUnverifiedSection = true;

            TextView unVerifiedLabel = relativeLayout.findViewById(R.id.unverified_text);
            ImageButton des = relativeLayout.findViewById(R.id.unverified_info);

            if (isUnVerified) {
                unVerifiedLabel.setText(getString(R.string.unverified_raid));
                unVerifiedLabel.setTextColor(GFun.getColorC(R.color.md_red_400, getContext()));

                des.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GFun.displayAlertDialogWithTitle(getString(R.string.unverified_raid), getString(R.string.unverified_raid_des), getContext());
                    }
                });
            } else if (reason == 1) {
                unVerifiedLabel.setText(getString(R.string.slow_moving_queue));
                unVerifiedLabel.setTextColor(GFun.getColorC(R.color.FIRST_DAY_COLOR, getContext()));

                des.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GFun.displayAlertDialogWithTitle(getString(R.string.slow_moving_queue_title), getString(R.string.slow_moving_queue_des), getContext());
                    }
                });
            } else if (reason == 2) {
                unVerifiedLabel.setText(getString(R.string.limited_availability));
                final int proLevel = getRaidProLevel();

                if (proLevel == 1 || proLevel == 2) {
                    unVerifiedLabel.setTextColor(GFun.getColorC(R.color.LIMITED_AVAILABILITY_SUB_COLOR, getContext()));
                } else {
                    unVerifiedLabel.setTextColor(GFun.getColorC(R.color.md_amber_800, getContext()));
                }

                des.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text;

                        if (proLevel == 1 || proLevel == 2) {
                            text = String.format("%s\n\n%s", getString(R.string.limited_quantity_raid_des), getString(R.string.limited_quantity_raid_des_sub));
                        } else {
                            text = String.format("%s\n\n%s", getString(R.string.limited_quantity_raid_des), getString(R.string.limited_quantity_raid_des_2));
                        }

                        GFun.displayAlertDialogWithTitle(getString(R.string.limited_quantity_raid), text,  getContext());
                    }
                });
            }
        } else {
            unVerifiedSection.setVisibility(View.GONE);
        }

        // dividers
        View divider1 = relativeLayout.findViewById(R.id.divider_1);
        View paddingTop = relativeLayout.findViewById(R.id.top_padding);

        if (hasQueueSection || hasUnverifiedSection) {
            divider1.setVisibility(View.VISIBLE);
            paddingTop.setVisibility(View.VISIBLE);
        } else {
            divider1.setVisibility(View.GONE);
            paddingTop.setVisibility(View.GONE);
        }

        View paddingTop2 = relativeLayout.findViewById(R.id.padding_top);

        if (!hasQueueSection) {
            paddingTop2.setVisibility(View.VISIBLE);
        } else {
            paddingTop2.setVisibility(View.GONE);
        }

        // group sizes
        View groupSizeSection = relativeLayout.findViewById(R.id.group_size_section);

        if (raid.splitNum > 0) {
            hasTitleSection = true;
            groupSizeSection.setVisibility(View.VISIBLE);
            TextView sizeLabel = relativeLayout.findViewById(R.id.group_size_label);

            // Uses 6 when the snapshot has no split entry for this id.
            int splitBase = (minSplitDict.get(raidId) != null) ? minSplitDict.get(raidId) : 6;
            String value = ServerRaid.displayStringForSplitNum(raid.splitNum, raid.splitUpper, splitBase);
            sizeLabel.setText(String.format("%s: %s", getString(R.string.battle_group_size), value));
        } else {
            groupSizeSection.setVisibility(View.GONE);
        }

        // weather boost preference
        int weatherPreference = 0;
        if (getRaidProLevel() > 0) {
            weatherPreference = SignInManager.manager().signedInUser.weatherBoostPreference;
        }

        // Tier 1 always counts as boosted, which hides the weather section.
        boolean isWeatherBoosted = (raid.teir == 1);

        if (!isWeatherBoosted && weatherPreference == 2) {
            // counts as boosted when every boosting weather is snow or fog
            isWeatherBoosted = true;
            for (String weather : DATA_M.getM().weatherBoostForPokemon(DATA_M.getM().pokemonByNumber(raid.pokeNum, raid.form))) {
                if (!weather.equals("Weather_Snow") && !weather.equals("Weather_Fog")) {
                    isWeatherBoosted = false;
                    break;
                }
            }
        }

        View weatherSection = relativeLayout.findViewById(R.id.weather_boost_section);
        // Preferences other than 1 and 2 hide the section. Example: preference 2 with a boss
        // boosted only by snow or fog also hides it.
        if (isWeatherBoosted || (weatherPreference != 1 && weatherPreference != 2)) {
            weatherSection.setVisibility(View.GONE);
        } else {
            hasTitleSection = true;
            weatherSection.setVisibility(View.VISIBLE);

            TextView weatherLabel = relativeLayout.findViewById(R.id.weather_boost_label);
            weatherLabel.setText(String.format("%s:", getString(R.string.weather_boost_preference)));

            ImageView icon = relativeLayout.findViewById(R.id.weather_boost_icon);

            if (weatherPreference == 1) {
                icon.setImageResource(R.drawable.ic_no_weather_boost);
            } else {
                icon.setImageResource(R.drawable.ic_weather_boosted);
            }
        }

        View divider2 = relativeLayout.findViewById(R.id.divider_2);

        if (hasTitleSection) {
            divider2.setVisibility(View.VISIBLE);
        } else {
            divider2.setVisibility(View.GONE);
        }

        // pokemon name + form
        String pokeName;
        PokemonObject pData = DATA_M.getM().pokemonByNumber(num, form);
        if (pData != null) {
            pokeName = pData.localizedName();

            if (!GFun.isNormalForm(pData.form)) {
                form = pData.form;
            }
        } else {
            pokeName = DATA_M.getM().getPokemonNameBackup(num, form);
        }

        String title;

        if (!GFun.isValidString(form) || GFun.isNormalForm(form)) {
            title = pokeName;
        } else {
            title = String.format("%s (%s)", pokeName, GFun.localizedForm(form, getContext()));
        }

        TextView titleLabel = relativeLayout.findViewById(R.id.title_text);
        Spannable wordToSpan = new SpannableString(title);

        int index = title.indexOf(pokeName);
        int endIndex = index + pokeName.length();

        if (index >= 0) {
            wordToSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), index, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), index, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        titleLabel.setText(wordToSpan, TextView.BufferType.SPANNABLE);

        TextView placementLabel = relativeLayout.findViewById(R.id.placement_text);
        View retryQueuePadding = relativeLayout.findViewById(R.id.retry_queue_padding);

        // Retry queues show priority text and get no placement label.
        if (queueNum != 1) {
            placementLabel.setText(getString(R.string.waiting_placed));
            queueLabel = placementLabel;
            retryQueuePadding.setVisibility(View.GONE);
        } else {
            placementLabel.setText(String.format("%s\n\n%s", getString(R.string.retry_queue_priority), getString(R.string.retry_queue_des)));
            retryQueuePadding.setVisibility(View.VISIBLE);
        }

        if (queueNum != 1 && getSaveRaidContext().lastPos > 0) {
            setQueuePlacement(getSaveRaidContext().lastPos, false);
        }

        queueInfoLabel = relativeLayout.findViewById(R.id.info_text);
        updateQueueLabel(raid);

        // show modal
        dialog.setContentView(relativeLayout);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom( dialog.getWindow().getAttributes() );
        params.width = intWidth;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.setCancelable(true);
        dialog.show();
        dialog.getWindow().setAttributes( params );

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                closeQueueModal();
            }
        });

        if (hasAds()) {
            ViewGroup videoGroup = relativeLayout.findViewById(R.id.adview_layout);
            videoGroup.removeAllViews();

            if (!DATA_M.getM().disableAds) {
                if (DATA_M.getM().maxBackgroundView != null && DATA_M.getM().maxAdView != null) {
                    // A view can have only one parent, so it is detached first.
                    ViewGroup parent = (ViewGroup) DATA_M.getM().maxBackgroundView.getParent();
                    if (parent != null) {
                        parent.removeView(DATA_M.getM().maxBackgroundView);
                    }
                    videoGroup.addView(DATA_M.getM().maxBackgroundView);
                }
            } else {
                videoGroup.setVisibility(View.GONE);

                ViewGroup backgroundView = relativeLayout.findViewById(R.id.adbackground);
                backgroundView.setVisibility(View.GONE);
            }
        }

        addToQueueDialog = dialog;
    }

    /**
     * Without a connection it shows an alert; otherwise the result returns through
     * onActivityResult.
     */
    public void showSignIn() {
        if (!GFun.hasInternectConnection(getContext())) {
            GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), getString(R.string.no_internect_connection),  getContext());
            return;
        }

        Intent signInIntent = SignInManager.manager().getSignInIntent();
        safedk_RaidCordFragment_startActivityForResult_fa4b5f09ff291bcf446dca06448ba557(this, signInIntent, GFun.RC_SIGN_IN);
    }

    /**
     * Sets hosting mode in DATA_M, switches off the floating button's scan mode and opens the
     * game.
     */
    @Override
    public void startOverlayPressed() {
        if (!SignInManager.manager().isSignedIn()) {
            showSignIn();
        } else {
            DATA_M.getM().hostingRaid = true;
            DATA_M.getM().verifyingRaid = false;
            DATA_M.getM().verifySaveObj = null;
            Bundle bundle = null;
            FirebaseAnalytics.getInstance(getContext()).logEvent("raid_start_overlay", bundle);

            Pokefly fly = Pokefly.getInstance();
            if (fly != null) {
                fly.updateIVButtonImage(false);
                fly.setIVisionActive(false);
            }

            ((BaseActivity)getActivity()).startPogoForce();
        }
    }

    /**
     * Scan details receives only the linked scans. Example: slots a (no scan), b and c; tapping c
     * sends [b, c] with index 1.
     */
    void teamPokemonPressedAtIndex(int index, ArrayList<BattlePokemonObject> teams) {
        BattlePokemonObject obj = teams.get(index);
        if (obj.linkedScan != null) {
            int currentIndex = 0;
            int selectedIndex = -1;
            ArrayList<ScanResultObject> scanLinks = new ArrayList<>();
            for (BattlePokemonObject pokemon : teams) {
                if (pokemon.linkedScan != null) {
                    scanLinks.add(pokemon.linkedScan);
                    if (pokemon.linkedScan == obj.linkedScan) {
                        selectedIndex = currentIndex;
                    }
                    currentIndex += 1;
                }
            }
            DATA_M.getM().passBy.scanGroupData = scanLinks;
            DATA_M.getM().passBy.scanGroupIndex = selectedIndex;

            Intent i = new Intent(getActivity(), ScanDetailsActivity.class);
            i.putExtra("ScanResultId", obj.linkedScan.id);
            safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(this, i);
        }
    }


    /**
     * Strips a leading "4) " or "4）" from the instruction text.
     */
    public void showGuestTimeOutModal() {
        int screenWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout layout = (RelativeLayout)layoutInflater.inflate(R.layout.time_out_modal,null);
        final Dialog r = new Dialog(getContext());
        r.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageView imgView = layout.findViewById(R.id.whats_new_image);
        imgView.setImageResource(R.drawable.raid_instruction_guest);
        String trimmedStr = getString(R.string.friend_invite_ins_5).replace("4) ", "").replace("4）", "");
        TextView detailsTxt = layout.findViewById(R.id.whats_new_details);
        detailsTxt.setText(trimmedStr);
        TextView instruction = layout.findViewById(R.id.instructions_text);
        instruction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (toDialog != null) {
                    toDialog.dismiss();
                    toDialog = null;
                }
                ((BaseActivity)getActivity()).showRaidInstructionModal();
            }
        });

        ImageButton closeButton = layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (toDialog != null) {
                    toDialog.dismiss();
                    toDialog = null;
                }
            }
        });

        r.setContentView(layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(r.getWindow().getAttributes());
        lp.width = screenWidth;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        r.show();
        r.getWindow().setAttributes(lp);
        toDialog = r;
    }

    public void showHostTimeOutModal() {
        int screenWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout layout = (RelativeLayout)layoutInflater.inflate(R.layout.time_out_modal,null);
        final Dialog r = new Dialog(getContext());
        r.requestWindowFeature(Window.FEATURE_NO_TITLE);
        String trimmedStr = getString(R.string.host_raid_ins_5).replace("4) ", "").replace("4）", "");
        TextView detailsTxt = layout.findViewById(R.id.whats_new_details);
        detailsTxt.setText(trimmedStr);
        TextView instruction = layout.findViewById(R.id.instructions_text);
        instruction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (toDialog != null) {
                    toDialog.dismiss();
                    toDialog = null;
                }
                ((BaseActivity)getActivity()).showRaidInstructionModal(1);
            }
        });

        ImageButton closeButton = layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (toDialog != null) {
                    toDialog.dismiss();
                    toDialog = null;
                }
            }
        });

        r.setContentView(layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(r.getWindow().getAttributes());
        lp.width = screenWidth;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        r.show();
        r.getWindow().setAttributes(lp);
        toDialog = r;
    }


    // ==========================================================================
    //                            MODALS
    // ==========================================================================

    public void showTeamSelectionModal() {
        // Teams 0, 1, 2 and -1 are stored in PokeGenieSettings; "no team" also writes
        // NO_TEAM_<uid> = 1, so onResume stops prompting.
        int screenWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout layout = (RelativeLayout)layoutInflater.inflate(R.layout.select_team_modal,null);
        final Dialog r = new Dialog(getContext());
        r.requestWindowFeature(Window.FEATURE_NO_TITLE);

        PokeGenieSettings settings = PokeGenieSettings.getInstance(getContext());
        layout.findViewById(R.id.mystic_section).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.setPlayerTeam(0);
                if (teamSelectionDialog != null) {
                    teamSelectionDialog.dismiss();
                    teamSelectionDialog = null;
                }
            }
        });

        layout.findViewById(R.id.valor_section).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.setPlayerTeam(1);
                if (teamSelectionDialog != null) {
                    teamSelectionDialog.dismiss();
                    teamSelectionDialog = null;
                }
            }
        });
        layout.findViewById(R.id.instinct_section).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.setPlayerTeam(2);
                if (teamSelectionDialog != null) {
                    teamSelectionDialog.dismiss();
                    teamSelectionDialog = null;
                }
            }
        });
        layout.findViewById(R.id.no_team_section).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.setPlayerTeam(-1);
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    SharedPreferences settings = getContext().getSharedPreferences("Poke_Genie_pref", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    String key = String.format("NO_TEAM_%s", user.getUid());
                    editor.putInt(key, 1);
                    editor.commit();
                }
                if (teamSelectionDialog != null) {
                    teamSelectionDialog.dismiss();
                    teamSelectionDialog = null;
                }
            }
        });

        ImageButton closeButton = layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (teamSelectionDialog != null) {
                    teamSelectionDialog.dismiss();
                    teamSelectionDialog = null;
                }
            }
        });

        r.setContentView(layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(r.getWindow().getAttributes());
        lp.width = screenWidth;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        r.show();
        r.getWindow().setAttributes(lp);
        teamSelectionDialog = r;
    }

    /**
     * The loader is removed when the hostRaid reply is handled.
     */
    void startHost(DefenderPlaceholderObject obj) {
        addLoader();
        lastHostedRaid = obj;
        hostRaidServer(obj, getAllRaidsList());

    }


    /**
     * When ads are enabled, the pager and the weather section get a 50 dp bottom margin. VIP
     * members who are signed in get the weather section and 90 dp of list padding.
     */
    public void updateContentBottom() {
        if (getContext() == null) {
            return;
        }

        int leagueBackgroundHeight = 0;
        if (!DATA_M.getM().disableAds) {
            leagueBackgroundHeight = GFun.dp2px(getResources(), 50);
        } else {
            LinearLayout ad = getActivity().findViewById(R.id.adbackground);
            ad.setVisibility(View.GONE);
        }
        View v = getView();

        LinearLayout weatherLayout = v.findViewById(R.id.weather_boost_preference_section);
        ViewGroup.MarginLayoutParams weatherLp = (ViewGroup.MarginLayoutParams) weatherLayout.getLayoutParams();
        weatherLp.setMargins(weatherLp.leftMargin, weatherLp.topMargin, weatherLp.rightMargin, leagueBackgroundHeight);
        weatherLayout.setLayoutParams(weatherLp);

        int pokemonListBottomPadding = 0;
        if (isRaidVIPMember() && SignInManager.manager().isSignedIn()) {
            weatherBoostSectionVisible = true;
            pokemonListBottomPadding = GFun.dp2px(getResources(), 90);
        } else {
            weatherLayout.setVisibility(View.GONE);
            weatherBoostSectionVisible = false;
        }
        if (raidSection != null && raidSection.listView != null) {
            raidSection.listView.setPadding(0, 0, 0, pokemonListBottomPadding);
        }

        LinearLayout containerView = v.findViewById(R.id.pager_contentView);
        ViewGroup.MarginLayoutParams containerLp = (ViewGroup.MarginLayoutParams) containerView.getLayoutParams();
        containerLp.setMargins(containerLp.leftMargin, containerLp.topMargin, containerLp.rightMargin, leagueBackgroundHeight);
        containerView.setLayoutParams(containerLp);
    }


    /**
     * Join mode uses the main or the alternate split variant, chosen by group size. Host mode uses
     * the requirement for the chosen extra trainers. The "or" header and the level row then show
     * only when a level requirement between 1 and 50 applies and there is a requirement to meet.
     */
    void updateDamageParticipateRequirements() {
        if (dcLayout != null && savedRaidDmg != null) {
            SegmentedGroup segmentGroup = dcLayout.findViewById(R.id.join_host_segment);
            View checkedView = segmentGroup.findViewById(segmentGroup.getCheckedRadioButtonId());
            int checkedIndex = 0;
            if (checkedView != null) {
                if (savedRaidDmg.hostJoinRequirement.size() > 0) {
                    checkedIndex = segmentGroup.indexOfChild(checkedView);
                }
            }

            SegmentedGroup groupSize = dcLayout.findViewById(R.id.group_size_segment);
            View groupSizeCheckedView = groupSize.findViewById(groupSize.getCheckedRadioButtonId());
            int groupSizeCheckedIndex = 0;
            if (groupSizeCheckedView != null) {
                groupSizeCheckedIndex = groupSize.indexOfChild(groupSizeCheckedView);
            }

            SegmentedGroup joinTrainers = dcLayout.findViewById(R.id.additional_traienrs_segment);
            View joinTrainersView = joinTrainers.findViewById(joinTrainers.getCheckedRadioButtonId());
            int joinTrainersCheckedIndex = 0;
            if (joinTrainersView != null) {
                joinTrainersCheckedIndex = joinTrainers.indexOfChild(joinTrainersView);
            }

            TextView dmgTextView = dcLayout.findViewById(R.id.requirement_damage_contribution);
            TextView lvlTextView = dcLayout.findViewById(R.id.requirement_trainer_level);

            boolean hostRequirementShow = false;
            boolean noRequirement = false;
            if (checkedIndex == 0) {
                ServerRaid raid = savedRaidDmg;
                if (groupSizeCheckedIndex == 1) {
                    raid = savedRaidDmgOther;
                }

                if (raid.damageVerificationLevelRequirement > 0 && raid.damageVerificationLevelRequirement <= 50) {
                    hostRequirementShow = true;
                }

                if (raid.damageDealtRequired <= 0) {
                    String damageStr = getString(R.string.no_requirements);
                    dmgTextView.setText(new SpannableString(damageStr), TextView.BufferType.SPANNABLE);
                    noRequirement = true;
                } else {
                    String dmgString = String.format("%d%%", raid.damageDealtRequired);
                    String damageStr = String.format("%s: %s", getString(R.string.damage_contribution), dmgString);
                    Spannable damageText = new SpannableString(damageStr);
                    int start = damageStr.indexOf(dmgString);
                    int end = start + dmgString.length();
                    if (start >= 0) {
                        damageText.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        damageText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    dmgTextView.setText(damageText, TextView.BufferType.SPANNABLE);

                    if (hostRequirementShow) {
                        String lvlString = String.format("≥ %d", raid.damageVerificationLevelRequirement);
                        String lvlStr = String.format("%s: %s", getString(R.string.trainer_level), lvlString);
                        Spannable levelText = new SpannableString(lvlStr);
                        start = lvlStr.indexOf(lvlString);
                        end = start + lvlString.length();
                        if (start >= 0) {
                            levelText.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            levelText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        lvlTextView.setText(levelText, TextView.BufferType.SPANNABLE);
                    }
                }
            } else {
                if (checkedIndex == 1 && joinTrainersCheckedIndex >= 0) {
                    ServerRaidHostRequirement requirement = savedRaidDmg.hostJoinRequirement.get(joinTrainersCheckedIndex);

                    if (requirement.requireLevel > 0 && requirement.requireLevel <= 50) {
                        hostRequirementShow = true;
                    }
                    // the trainer level line is only shown for status 0
                    noRequirement = requirement.status != 0;
                    if (requirement.status == 1) {
                        String damageStr = getString(R.string.no_requirements);
                        dmgTextView.setText(new SpannableString(damageStr), TextView.BufferType.SPANNABLE);
                    } else if (requirement.status == -1) {
                        String damageStr = getString(R.string.additional_trainers_required);
                        dmgTextView.setText(new SpannableString(damageStr), TextView.BufferType.SPANNABLE);
                    } else {
                        String dmgString = String.format("%d%%", requirement.requireJoin);
                        String damageStr = String.format("%s: %s", getString(R.string.damage_contribution), dmgString);
                        Spannable damageText = new SpannableString(damageStr);
                        int start = damageStr.indexOf(dmgString);
                        int end = start + dmgString.length();
                        if (start >= 0) {
                            damageText.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            damageText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        dmgTextView.setText(damageText, TextView.BufferType.SPANNABLE);

                        if (hostRequirementShow) {
                            String lvlString = String.format("≥ %d", requirement.requireLevel);
                            String lvlStr = String.format("%s: %s", getString(R.string.trainer_level), lvlString);
                            Spannable levelText = new SpannableString(lvlStr);
                            start = lvlStr.indexOf(lvlString);
                            end = start + lvlString.length();
                            if (start >= 0) {
                                levelText.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                levelText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            lvlTextView.setText(levelText, TextView.BufferType.SPANNABLE);
                        }
                    }

                }
            }


            View orHeader = dcLayout.findViewById(R.id.or_header);
            View paddingView = dcLayout.findViewById(R.id.damage_section_padding);

            boolean requirementDamageVisible = (savedRaidDmg != null && (savedRaidDmg.splitNum > 0 || savedRaidDmg.hostJoinRequirement.size() > 0));

            if (hostRequirementShow && !noRequirement) {
                orHeader.setVisibility(View.VISIBLE);
                lvlTextView.setVisibility(View.VISIBLE);
                paddingView.setVisibility(View.GONE);
            } else {
                lvlTextView.setVisibility(View.GONE);
                if (requirementDamageVisible) {
                    // INVISIBLE keeps the header's space in the layout, unlike GONE.
                    orHeader.setVisibility(View.INVISIBLE);
                    paddingView.setVisibility(View.VISIBLE);
                } else {
                    paddingView.setVisibility(View.GONE);
                    orHeader.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fills the extended modal for estimate r: logs pass or fail, bolds language-specific words in
     * the tips, and hides the team when it has fewer than 6 members. A pass shows only the team
     * and the copy button, a fail shows every tip. Up to three no-moveset suggestions arrive
     * asynchronously.
     */
    void updateDmgModal(ServerRaid r, final RaidEstimateResultObj result) {
        if (dcDialog == null || dcLayout == null) return;
        View v = dcLayout;

        double damagePercent = result.damageDealt * 100.0;
        boolean bMeetReq = damagePercent >= r.damageDealtRequired ? true : false;

        if(!bMeetReq){
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            Bundle bundle = null;
            mFirebaseAnalytics.logEvent("dmg_contri_fail", bundle);
        }else{
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            Bundle bundle = null;
            mFirebaseAnalytics.logEvent("dmg_contri_pass", bundle);
        }

        String raidKey = r.getRaidId();
        DATA_M dm = DATA_M.getM();

        TextView titleTv = v.findViewById(R.id.title_text);
        titleTv.setText(getString(R.string.my_damage_contribution));

        Button copyBtn = v.findViewById(R.id.copy_to_clipboard);
        copyBtn.setVisibility(View.VISIBLE);

        TextView desc9 = (TextView) v.findViewById(R.id.dc_text_9);
        TextView desc1 = (TextView) v.findViewById(R.id.dc_text_1);
        TextView desc2 = (TextView) v.findViewById(R.id.dc_text_2);
        TextView desc3 = (TextView) v.findViewById(R.id.dc_text_3);
        TextView desc4 = (TextView) v.findViewById(R.id.dc_text_4);
        TextView desc5 = (TextView) v.findViewById(R.id.dc_text_5);
        TextView desc6 = (TextView) v.findViewById(R.id.dc_text_6);
        TextView desc7 = (TextView) v.findViewById(R.id.dc_text_7);
        TextView desc8 = (TextView) v.findViewById(R.id.dc_text_8);

        TextView desc8Extra = (TextView) v.findViewById(R.id.dc_text_8_2);
        desc1.setVisibility(View.VISIBLE);
        desc2.setVisibility(View.VISIBLE);
        desc3.setVisibility(View.VISIBLE);
        desc4.setVisibility(View.VISIBLE);
        desc5.setVisibility(View.VISIBLE);
        desc6.setVisibility(View.VISIBLE);
        desc7.setVisibility(View.VISIBLE);
        desc8.setVisibility(View.VISIBLE);
        desc8Extra.setVisibility(View.VISIBLE);
        // setup ui for import and export
        {

            String tmpText = getString(R.string.dc_import_1);
            Spannable wordtoSpan = new SpannableString(tmpText);
            // The fragment to bold depends on the language code, because the wording differs
            // between translations.
            String curLang = GFun.CURRENT_LOCAL(getContext());

            if(curLang == null) curLang = "";
            String boldText = " IV ";
            if(curLang.equals("fre")){
                boldText = "IV ";
            }else if(curLang.equals("jap") || curLang.equals("kor") || curLang.equals("ch-s") || curLang.equals("ch-t") ){
                boldText = "IV";
            }

            int start = tmpText.indexOf(boldText);
            int end = start + boldText.length();
            if(start>=0) {
                wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            String boldText2 = String.format(" %s ", getString(R.string.block_moveset));
            if(curLang.equals("ger")){
                boldText2 = String.format(" %s", getString(R.string.block_moveset));
            }else if(curLang.equals("fre")){
                boldText2 = String.format(" %s", getString(R.string.block_moveset));
            }else if(curLang.equals("it")){
                boldText2 = String.format(" %s", getString(R.string.block_moveset));
            }else if(curLang.equals("por_br")){
                boldText2 = " Ataques";
            }else if(curLang.equals("spa")){
                boldText2 = " conjunto de movimientos";
            }else if(curLang.equals("jap") || curLang.equals("kor")){
                boldText2 = getString(R.string.block_moveset);
            }else if(curLang.equals("ch-s") || curLang.equals("ch-t") ){
                boldText2 = "技能";
            }
            start = tmpText.indexOf(boldText2);
            end = start + boldText2.length();

            if(start>=0) {
                wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            desc8.setText(wordtoSpan, TextView.BufferType.SPANNABLE);

            tmpText = getString(R.string.general_couner_search_string_tip);
            wordtoSpan = new SpannableString(tmpText);

            String boldText3 = getString(R.string.general_couner_search_string_tip_bold_1);
            start = tmpText.indexOf(boldText3);
            end = start + boldText3.length();
            if(start>=0) {
                wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            boldText3 = getString(R.string.general_couner_search_string_tip_bold_2);
            start = tmpText.indexOf(boldText3);
            end = start + boldText3.length();
            if(start>=0) {
                wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            desc4.setText(wordtoSpan, TextView.BufferType.SPANNABLE);

            Button dcInstructions = (Button) v.findViewById(R.id.dc_instructions);

            dcInstructions.setVisibility(View.VISIBLE);

        }

        // setup text
        {
            if( dm.isMegaForm(r.form)) {
                desc1.setText(getString(R.string.dc_message_mega));
            }else if( r.damageDealtRequired > 0) {
                String desc = String.format("%s %s", getString(R.string.dc_message_t5_1),
                        getString(R.string.dc_message_t5_2));
                desc1.setText(desc);
            }else {
                desc1.setText(getString(R.string.dc_message_t5_2));
            }
        }

        // party
        View partyView = (View) v.findViewById(R.id.battle_party);
        partyView.setVisibility(View.VISIBLE);

        View resultHorzView  = (View) v.findViewById(R.id.result_horz);
        resultHorzView.setVisibility(View.VISIBLE);

        View divider1 = v.findViewById(R.id.divider_1);
        divider1.setVisibility(View.VISIBLE);

        View bphTile = v.findViewById(R.id.battle_prediction_header);
        bphTile.setVisibility(View.VISIBLE);

        View dividerTop = v.findViewById(R.id.divider_top);
        dividerTop.setVisibility(View.GONE);

        View divider2 = v.findViewById(R.id.divider_2);
        divider2.setVisibility(View.VISIBLE);

        // if not 6 team, dont show anything
        if( result.teamArray.size() < 6 ) {
            divider1.setVisibility(View.GONE);
            copyBtn.setVisibility(View.GONE);

            bphTile.setVisibility(View.GONE);
            resultHorzView.setVisibility(View.GONE);
            partyView.setVisibility(View.GONE);

            desc5.setVisibility(View.GONE);
            desc6.setVisibility(View.GONE);
            desc7.setVisibility(View.GONE);

            dividerTop.setVisibility(View.VISIBLE);

          // if successful, show only team
        }else if ( bMeetReq ) {
            desc1.setVisibility(View.GONE);
            desc2.setVisibility(View.GONE);
            desc3.setVisibility(View.GONE);
            desc4.setVisibility(View.GONE);
            desc5.setVisibility(View.GONE);
            desc6.setVisibility(View.GONE);
            desc7.setVisibility(View.GONE);
            desc8.setVisibility(View.GONE);
            desc8Extra.setVisibility(View.GONE);
            desc9.setVisibility(View.GONE);

            Button dcInstructions = (Button) v.findViewById(R.id.dc_instructions);
            dcInstructions.setVisibility(View.GONE);

            copyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String copiedString = DATA_M.getM().generateRaidTeamSearchStringScan(result.teamArray, true);
                    if(!GFun.isEmptyString(copiedString)){
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                        Bundle bundle = null;
                        mFirebaseAnalytics.logEvent("dmg_contri_team_copy", bundle);

                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("team search string", copiedString);
                        clipboard.setPrimaryClip(clip);

                        Toast.makeText(getContext(), getString(R.string.team_copy_text), Toast.LENGTH_SHORT).show();
                    }


                }
            });
          // if not success, show all
        }else {
            divider1.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);

            copyBtn.setVisibility(View.GONE);
            desc9.setVisibility(View.GONE);
        }

        // damage required
        new BattlePokemonObject().initWithRaidBossNum(r.pokeNum,r.form, r.teir);

        TextView dmgRequired = (TextView) v.findViewById(R.id.damage_required);

        // set it text
        {
            String str = String.format("%d%%", r.damageDealtRequired);
            String tmpText = String.format("%s: %s", getString(R.string.damage_contribution_required), str);
            Spannable wordtoSpan = new SpannableString(tmpText);
            int start = tmpText.indexOf(str);
            int end = start + str.length();

            if(start>=0) {
                wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordtoSpan.setSpan(new RelativeSizeSpan(1.07f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            dmgRequired.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
        }

        // check if get 6 team
        if( result.teamArray.size() >= 6) {
            BattlePartyView battleParty = (BattlePartyView) v.findViewById(R.id.battle_party);
            battleParty.updateWithPokemonList(result.teamArray);

            setButtonClickForParty(battleParty, result.teamArray);

            {

                // damage dealt
                {
                    String DamageDealtStr = getString(R.string.damage_contribution);
                    double perc = damagePercent;
                    perc = Math.floor(perc*10) /10;
                    String str = String.format( "%.1f%%", perc);
                    // Estimates of 100 or more are shown as "100%".
                    if(damagePercent >= 100) {
                        str = "100%";
                    }
                    String tmpText = String.format("%s %s", DamageDealtStr, str);
                    Spannable wordtoSpan = new SpannableString(tmpText);
                    int start = tmpText.indexOf(str, 0);
                    int end = start + str.length();
                    int tmpC = GFun.getColorC(bMeetReq ? R.color.md_green_600 : R.color.md_red_600, getContext());
                    wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    wordtoSpan.setSpan(new ForegroundColorSpan(tmpC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    wordtoSpan.setSpan(new RelativeSizeSpan(1.07f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    TextView deathes = (TextView) v.findViewById(R.id.damage_dealt_text);

                    deathes.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
                }

                // death num
                {
                    String desc = String.format("%d", result.deathes);

                    Spannable wordtoSpan = new SpannableString(desc);

                    wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, desc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), 0, desc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    TextView deathes = (TextView) v.findViewById(R.id.death_text);
                    deathes.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
                }
            }
        }


        ProgressBar progress = (ProgressBar) v.findViewById(R.id.ctrlActivityIndicator);

        View header = v.findViewById(R.id.no_move_header);
        View nmSection = v.findViewById(R.id.nm_section);

        // SHOW NO MOVE CELL
        {
            // if cached, no progress
            if( DATA_M.getM().battleM.hasCachedNoMoveForId(raidKey) ) {
                progress.setVisibility(View.INVISIBLE);
            }else{
              progress.setVisibility(View.VISIBLE);
            }
            header.setVisibility(View.GONE);
            nmSection.setVisibility(View.GONE);

            DATA_M.getM().battleM.searchForTopNoMovesetPoke(result.leastDPS, r, new BattleSimulatorManager.SimNoMoveHandler() {
                @Override
                public void finished(RaidNoMoveObj nmo) {
                    // One result fills the middle cell, two fill the first two, and three or more
                    // fill all three.
                    if( nmo.topPokeNoMove.size() > 0 ) {
                        progress.setVisibility(View.GONE);
                        View dividerTop = v.findViewById(R.id.divider_top);
                        dividerTop.setVisibility(View.GONE);

                        {
                            View nmCell1 = v.findViewById(R.id.nm_cell_1);
                            ImageView nmPicCell1 = v.findViewById(R.id.nm_poke_image_1);
                            ImageView nmShadowCell1 = v.findViewById(R.id.nm_icon_shadow_1);
                            TextView nmNameCell1 = v.findViewById(R.id.nm_name_text_1);
                            {
                                View nmCell2 = v.findViewById(R.id.nm_cell_2);
                                ImageView nmPicCell2 = v.findViewById(R.id.nm_poke_image_2);
                                ImageView nmShadowCell2 = v.findViewById(R.id.nm_icon_shadow_2);
                                TextView nmNameCell2 = v.findViewById(R.id.nm_name_text_2);
                                {
                                    View nmCell3 = v.findViewById(R.id.nm_cell_3);
                                    ImageView nmPicCell3 = v.findViewById(R.id.nm_poke_image_3);
                                    ImageView nmShadowCell3 = v.findViewById(R.id.nm_icon_shadow_3);
                                    TextView nmNameCell3 = v.findViewById(R.id.nm_name_text_3);
                                    // only found 1
                                    if( nmo.topPokeNoMove.size() == 1) {
                                        updateNoMoveCell(nmo.topPokeNoMove.get(0), nmPicCell2, nmShadowCell2, nmNameCell2, nmCell2);
                                        nmCell1.setVisibility(View.INVISIBLE);
                                        nmCell2.setVisibility(View.VISIBLE);
                                        nmCell3.setVisibility(View.INVISIBLE);

                                        // only found 2
                                    }else if( nmo.topPokeNoMove.size() == 2) {
                                        updateNoMoveCell(nmo.topPokeNoMove.get(0), nmPicCell1, nmShadowCell1, nmNameCell1, nmCell1);
                                        updateNoMoveCell(nmo.topPokeNoMove.get(1), nmPicCell2, nmShadowCell2, nmNameCell2, nmCell2);
                                        nmCell1.setVisibility(View.VISIBLE);
                                        nmCell2.setVisibility(View.VISIBLE);
                                        nmCell3.setVisibility(View.INVISIBLE);
                                    }

                                }

                                if( nmo.topPokeNoMove.size() > 2) {
                                    View nmCell3 = v.findViewById(R.id.nm_cell_3);
                                    ImageView nmPicCell3 = v.findViewById(R.id.nm_poke_image_3);
                                    ImageView nmShadowCell3 = v.findViewById(R.id.nm_icon_shadow_3);
                                    TextView nmNameCell3 = v.findViewById(R.id.nm_name_text_3);
                                    updateNoMoveCell(nmo.topPokeNoMove.get(0), nmPicCell1, nmShadowCell1, nmNameCell1, nmCell1);
                                    updateNoMoveCell(nmo.topPokeNoMove.get(1), nmPicCell2, nmShadowCell2, nmNameCell2, nmCell2);
                                    updateNoMoveCell(nmo.topPokeNoMove.get(2), nmPicCell3, nmShadowCell3, nmNameCell3, nmCell3);
                                    nmCell1.setVisibility(View.VISIBLE);
                                    nmCell2.setVisibility(View.VISIBLE);
                                    nmCell3.setVisibility(View.VISIBLE);
                                }
                            }

                        }

                        header.setVisibility(View.VISIBLE);
                        nmSection.setVisibility(View.VISIBLE);
                    }else {
                        progress.setVisibility(View.INVISIBLE);
                    }
                }
            });

        }

    }

    /**
     * Needs the raid section, its data array and fullDataArray. Sorts unless skipSort is set, then
     * refills the section with the raids that match the filter.
     */
    public void updateFilteredData( boolean skipSort ) {
        if( this.raidSection == null) return;
        if( this.raidSection.dataArray == null) return;
        if( this.fullDataArray == null ) return;

        // update sort if not skipping
        if( !skipSort )
        {
            updateSort();
        }

        this.raidSection.dataArray.clear();
        ServerRaid r = null;
        for( int i = 0 ; i < this.fullDataArray.size(); i++ ) {
            r = this.fullDataArray.get(i);
            if( DATA_M.getM().raidFilterObject.matchFilter(r)) {
                this.raidSection.dataArray.add(r);
            }
        }

        updateNoContentView();

        this.raidSection.raidServerAdapter.notifyDataSetChanged();


        // startRaid is a one-shot scroll target, cleared after this pass whether or not it was
        // found. rindex counts positions in the shown (filtered) list, and the list scrolls only when it is 2
        // or more.
        if( this.raidSection != null && this.raidSection.listView != null){
            if( startRaid != null ) {
                int rindex = -1;

                {
                    int index = 0;
                    ServerRaid raid = null;
                    for( int j = 0; j < this.raidSection.dataArray.size(); j++ ) {
                        raid = this.raidSection.dataArray.get(j);
                        if( raid.getRaidId().equals(startRaid) ) {
                            rindex = index;
                            break;
                        }
                        index++;
                    }


                    if(rindex >= 2) {
                        this.raidSection.listView.setSelection(rindex);
                    }
                }
            }

            startRaid = null;
        }

    }

    void updateHostRewards() {}

    /**
     * The no-results view appears only when the list is empty and a filter is active.
     */
    void updateNoContentView() {

        if( this.raidSection != null ) {
            View v = this.raidSection.getView();
            if(v != null) {
                LinearLayout noRaidResults = (LinearLayout) v.findViewById(R.id.filter_no_results);
                boolean bShowNoResults = false;

                if( this.raidSection.raidServerAdapter != null &&  this.raidSection.raidServerAdapter.getCount() == 0 && DATA_M.getM().raidFilterObject.hasFilter()) {
                    noRaidResults.setVisibility(View.VISIBLE);
                    bShowNoResults = true;
                }

                if( !bShowNoResults ) {
                    noRaidResults.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * The image comes from the linked scan, else the effective image id, else the Pokédex image.
     * Cached drawables show at once; others load on the AsyncTask pool and are set and cached on
     * the main thread. Images without a mega picture are dimmed to 0.4.
     */
    void updateNoMoveCell(final BattlePokemonObject pokemon, ImageView imgView, ImageView shadowView, TextView nameText, View cell) {
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // goto detail page
                gotoScanDetails(pokemon);
            }
        });

        if( pokemon.shadow == 1) {
            shadowView.setVisibility(View.VISIBLE);
        }else {
            shadowView.setVisibility(View.GONE);
        }

        // name
        {
            String text = pokemon.pokemonName();
            Spannable wordtoSpan = new SpannableString(text);

            int start = text.indexOf(text);
            int end = start + text.length();
            wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            nameText.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
        }

        // set image
        final int radi = (int) (cpUtils.dp2px(getContext().getResources(),5));


        final String memCacheKeyFinal;
        if( pokemon.linkedScan != null ) {
            memCacheKeyFinal = pokemon.linkedScan.effectiveLocalImageId();
        }else if( pokemon.effectiveImageId != null ) {
            memCacheKeyFinal = pokemon.effectiveImageId;
        }else {
            memCacheKeyFinal = DATA_M.getM().pokedexImageId(pokemon.pokemonNum, pokemon.form);
        }

        imgView.setBackground(GFun.getBackgroundDrawable(radi, GFun.getColorC(R.color.md_grey_100, getContext()), GFun.getColorC(R.color.md_grey_300, getContext()), ((int) cpUtils.dp2px(getContext().getResources(), 1))));

        RoundedBitmapDrawable roundedBitmapDrawable = null;
        if( memCacheKeyFinal !=  null)
        roundedBitmapDrawable = DATA_M.getM().getBitmapFromMemCache(memCacheKeyFinal);
        float unDispAlpha = 1.0f;
        if(pokemon.linkedScan != null) {

            if( pokemon.linkedScan.doesNotHaveMegaImage() ) {
                unDispAlpha = 0.4f;
            }

        // mega
        }else if( pokemon.doesNotHaveMegaImage ) {
            unDispAlpha = 0.4f;
        }

        imgView.setAlpha(unDispAlpha);

        if(roundedBitmapDrawable != null) {
            imgView.setImageDrawable(roundedBitmapDrawable);
        } else {

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                Bitmap bmp = null;

                if( pokemon.linkedScan != null ) {
                    bmp = DATA_M.getM().loadImage(pokemon.linkedScan.effectiveLocalImageId(), true);
                }else if( pokemon.effectiveImageId != null  ) {
                    bmp = DATA_M.getM().loadImage(pokemon.effectiveImageId, true);
                }

                if( bmp == null ) {
                    bmp = DATA_M.getM().getPokedexImage(pokemon.pokemonNum, pokemon.form, false);
                }

                if(bmp != null){
                    Bitmap finalBmp = bmp;
                    Bitmap target = GFun.cropImgeToSquare(finalBmp);
                    final RoundedBitmapDrawable dr =
                            RoundedBitmapDrawableFactory.create(getContext().getResources(), target);
                    // scale the corner radius from a 60dp image to the bitmap's width
                    float tw = cpUtils.dp2px(getContext().getResources(), 60);

                    // Example: at 2x density the radius is 10 px and tw is 120 px, so a 240 px
                    // bitmap gets a 20 px radius.
                    dr.setCornerRadius(radi * target.getWidth() / tw);

                    Handler mainHandler = new Handler(Looper.getMainLooper());
// USE THIS METHOD TO SET DATA ON THE LAYOUT
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Log.d("UI thread", "I am the UI thread");
                            imgView.setImageDrawable(dr);

                            // add cache
                            if( memCacheKeyFinal != null)
                            DATA_M.getM().addBitmapToMemoryCache(memCacheKeyFinal, dr);
                        }
                    });
                }else{
                    Handler mainHandler = new Handler(Looper.getMainLooper());
// USE THIS METHOD TO SET DATA ON THE LAYOUT
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Log.d("UI thread", "I am the UI thread");
                            imgView.setImageResource(R.drawable.placeholder_poke);
                        }
                    });
                }

                }
            });
        }

    }

	/**
	 * Note 1 appears for tier 1 with any non-zero preference; note 2 appears for preference 2 when
	 * the boss is boosted only by snow or fog.
	 */
	void updateQueueLabel(ServerRaid raid) {
		if (queueInfoLabel == null) return;

		int weatherBoostPref = 0;
		if (getRaidProLevel() > 0) {
			weatherBoostPref = SignInManager.manager().signedInUser.weatherBoostPreference;
		}

		// true when the raid boss is only boosted by snow or fog (or by nothing)
		boolean raidBoosted = true;
		if (raid != null) {
			for (String type: DATA_M.getM().weatherBoostForPokemon(DATA_M.getM().pokemonByNumber(raid.pokeNum, raid.form))) {
				if (!type.equals("Weather_Fog") && !type.equals("Weather_Snow")) {
					raidBoosted = false;
					break;
				}
			}
		}

		String str = "";
		int color = Color.rgb(105, 105, 105);
		if (raid != null && raid.teir == 1 && weatherBoostPref > 0) {
			str = String.format("%s: %s", getString(R.string.Note), getString(R.string.weather_boost_filter_info_1));
			color = GFun.getColorC(R.color.md_amber_800, getContext());
			queueInfoLabel.setVisibility(View.VISIBLE);
		}
		else if (raid != null && weatherBoostPref == 2 && raidBoosted) {
			str = String.format("%s: %s", getString(R.string.Note), getString(R.string.weather_boost_filter_info_2));
			color = GFun.getColorC(R.color.md_amber_800, getContext());
			queueInfoLabel.setVisibility(View.VISIBLE);
		}
		else {
			queueInfoLabel.setVisibility(View.GONE);
		}

		queueInfoLabel.setText(str);
		queueInfoLabel.setTextColor(color);
	}

	/**
	 * Rebuilds and sorts the reward lists, and pushes them only when they changed or were never
	 * pushed. append false replaces fullDataArray. append true updates matching raids in place,
	 * appends new ones as found, leaves unmatched ones with found false and flags a sort. Example:
	 * [A, B] with incoming [A', C] gives [A updated, B unfound, C].
	 */
	public void updateRaidData(ArrayList<ServerRaid> raidArray, boolean append) {
		// generate rewards
		ArrayList<ServerRaid> hostRewardArray = new ArrayList<ServerRaid>();
		ArrayList<ServerRaid> hostRewardUpcomingArray = new ArrayList<ServerRaid>();
		for (ServerRaid raid: raidArray) {
			if (raid.hostReward > 0 && (raid.splitNum <= 0 || raid.splitUpper)) {
				if (raid.status == 0) {
					hostRewardArray.add(raid);
				}
				else if (raid.status == 1) {
					hostRewardUpcomingArray.add(raid);
				}
			}
		}
		Collections.sort(hostRewardArray, new Comparator<ServerRaid>() {
			public int compare(final ServerRaid lhs, final ServerRaid rhs) {
				return rhs.hostRewardCompare(lhs);
			}
		});
		Collections.sort(hostRewardUpcomingArray, new Comparator<ServerRaid>() {
			public int compare(final ServerRaid lhs, final ServerRaid rhs) {
				return rhs.hostRewardCompare(lhs);
			}
		});
		boolean to_update_reward = !(isRewardArraySame(hostRewardArray, this.hostRewardArray) && isRewardArraySame(hostRewardUpcomingArray, this.hostRewardUpcomingArray));
		if (to_update_reward || !rewardsViewCreated) {
			this.hostRewardArray = hostRewardArray;
			this.hostRewardUpcomingArray = hostRewardUpcomingArray;
			updateRewardsView();
		}
		else {
			updateRewardTimer();
		}

		if (!append) {
			this.fullDataArray = raidArray;
			GlobalState.sharedState().cachedRaidDataArray = this.fullDataArray;
		}
		else {
			// Merging requires fullDataArray; the snapshot callback forces a replace while it is
			// null.
			for (int indx = 0; indx < fullDataArray.size(); indx++) {
				ServerRaid raid = fullDataArray.get(indx);
				raid.found = false;
			}
			for (int indx = 0; indx < fullDataArray.size(); indx++) {
				ServerRaid raid = fullDataArray.get(indx);
				ServerRaid newRaid = findRaid(raid, raidArray);
				if (newRaid != null) {
					raid.updateFromObject(newRaid);
					raid.found = true;
					// Removing each match leaves only the new raids in raidArray.
					raidArray.remove(newRaid);
				}
			}

			for (ServerRaid raid: raidArray) {
				raid.found = true;
			}

			this.fullDataArray.addAll(raidArray);
			needToSortList = true;
		}
	}

	/**
	 * Requires raidSection. Removes unfound raids only when a sort is pending, then re-sorts and
	 * refilters.
	 */
	void updateRaidDataSort() {
		Log.v("pgTest", "update raid sort");
		if (needToSortList) {
			ArrayList<ServerRaid> removeArray = new ArrayList<ServerRaid>();

			for (int indx = 0; indx < fullDataArray.size(); indx++) {
				ServerRaid raid = fullDataArray.get(indx);
				if (!raid.found) {
					removeArray.add(raid);
				}
			}

			for (ServerRaid raid: removeArray) {
				fullDataArray.remove(raid);
			}
		}
		needToSortList = false;
		updateFilteredData(false);
		raidSection.raidServerAdapter.notifyDataSetChanged();
	}

	/**
	 * Picks the icon for pro levels 1, 2 and 3, and the default shop icon otherwise.
	 */
	void updateRaidShopIcon() {
		View activityView = getView();
		if (activityView == null) return;

		if (raidShopItem != null) {
			int raid_pro_level = getRaidProLevel();
			if (raid_pro_level == 1) {
				raidShopItem.setIcon(R.drawable.raid_master_24dp);
			}
			else if (raid_pro_level == 2) {
				raidShopItem.setIcon(R.drawable.raid_ultra_24dp);
			}
			else if (raid_pro_level == 3) {
				raidShopItem.setIcon(R.drawable.raid_vip_24dp);
			}
			else {
				raidShopItem.setIcon(R.drawable.ic_outline_local_mall_24);
			}
		}
	}

	void updateRewardTimer() {
		if (hostSection != null) hostSection.updateRewardTimer();
	}
	void updateRewardsView() {
		rewardsViewCreated = true;
		if (hostSection != null) hostSection.updateRewardsView(hostRewardArray, hostRewardUpcomingArray);
	}

	/**
	 * Segment 0 sorts by popularity and the others by tier, both in descending order.
	 */
	void updateSort() {
		if (fullDataArray == null) return;

		boolean sort_by_popular = (raidSection.raidSegmentSelectedIndex() == 0);
		if (sort_by_popular) {
			Collections.sort(fullDataArray, new Comparator<ServerRaid>() {
				public int compare(final ServerRaid lhs, final ServerRaid rhs) {
					return rhs.popularCompare(lhs);
				}
			});
		}
		else {
			Collections.sort(fullDataArray, new Comparator<ServerRaid>() {
				public int compare(final ServerRaid lhs, final ServerRaid rhs) {
					return rhs.teirCompare(lhs);
				}
			});
		}
	}

	void updateWeatherIconColors(int weatherPref) {
		Activity mainActivity = getActivity();
		if (mainActivity == null) return;
		ImageView noWeatherIcon = mainActivity.findViewById(R.id.no_weather_boost_icon);
		ImageView weatherBoostedIcon = mainActivity.findViewById(R.id.weatherboosted_icon);

		if (weatherPref == 0) {
			noWeatherIcon.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_blue_grey, getContext())));
			weatherBoostedIcon.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_blue_grey, getContext())));
		}
		else if (weatherPref == 1) {
			noWeatherIcon.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_white, getContext())));
			weatherBoostedIcon.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_blue_grey, getContext())));
		}
		else if (weatherPref == 2) {
			noWeatherIcon.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_blue_grey, getContext())));
			weatherBoostedIcon.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_white, getContext())));
		}
	}

	/**
	 * setChecked fires the segment listener, so the flag keeps it from sending the preference back
	 * to the server.
	 */
	void updateWeatherPrefSeg() {
		if (SignInManager.manager().signedInUser == null) return;
		Activity mainActivity = getActivity();
		if (mainActivity == null) return;

		// update segments
		int weatherBoostPref = SignInManager.manager().signedInUser.weatherBoostPreference;

		RadioButton anyButton = mainActivity.findViewById(R.id.wb_any);
		RadioButton noBoostButton = mainActivity.findViewById(R.id.wb_no_boost);
		RadioButton boostButton = mainActivity.findViewById(R.id.wb_boost);

		doNotAdjustWeatherBoost = true;
		if (weatherBoostPref == 0) {
			anyButton.setChecked(true);
		}
		else if (weatherBoostPref == 1) {
			noBoostButton.setChecked(true);
		}
		else if (weatherBoostPref == 2) {
			boostButton.setChecked(true);
		}
		doNotAdjustWeatherBoost = false;

		updateWeatherIconColors(weatherBoostPref);
	}

    /**
     * Fills the notification view from one message and returns true when the notification should
     * be shown. Unknown types, too few fields or a missing view return false.
     */
    boolean updateWithMessage(String message) {
	    View rootView = getView();
        if (GFun.isEmptyString(message) || rootView == null) {
            return false;
        }

        String[] messageParts = message.split(";");
        String messageType = messageParts[0];
        ImageView levelImageView = rootView.findViewById(R.id.notif_level_image_view);
        TextView levelTextView = rootView.findViewById(R.id.notif_level_text);
        View pointsView = rootView.findViewById(R.id.notif_points_view);
        View battlePointsView = rootView.findViewById(R.id.notif_battle_view);
        View hostPointsView = rootView.findViewById(R.id.notif_host_view);
        View pointsSepView = rootView.findViewById(R.id.notif_points_sep);
        TextView notifTextView = rootView.findViewById(R.id.notif_text);

        if (messageType.equals("level_up")) {
            // level_up;1;xx or level_up;0;xx
            if (messageParts.length >= 3) {
                boolean host = messageParts[1].equals("1");
                int level = GFun.stringToInt(messageParts[2]);

                levelImageView.setVisibility(View.VISIBLE);
                levelTextView.setVisibility(View.VISIBLE);
                pointsView.setVisibility(View.GONE);
                levelTextView.setText(String.format("%d", level));

                if (host) {
                    int color = GFun.getColorC(R.color.HOST_LEVEL_TINT_COLOR, getContext());
                    levelImageView.setImageResource(R.drawable.host_outline);
                    levelImageView.setColorFilter(GFun.colorFilterFromColor(color));
                    levelTextView.setTextColor(color);
                    notifTextView.setText(String.format(getString(R.string.leveled_up_message_host), level));
                }
                else {
                    int color = GFun.getColorC(R.color.BATTLE_LEVEL_TINT_COLOR, getContext());
                    levelImageView.setImageResource(R.drawable.guest_outline);
                    levelImageView.setColorFilter(GFun.colorFilterFromColor(color));
                    levelTextView.setTextColor(color);
                    notifTextView.setText(String.format(getString(R.string.leveled_up_message_battle), level));
                }
                notificationType = 1;
            }
            else {
                return false;
            }
        }
        else if (messageType.equals("initial_bonus")) {
            // initial_bonus;x;y
            if (messageParts.length >= 3) {
                int battlePoints = GFun.stringToInt(messageParts[1]);
                int hostPoints = GFun.stringToInt(messageParts[2]);

                levelImageView.setVisibility(View.GONE);
                levelTextView.setVisibility(View.GONE);
                pointsView.setVisibility(View.VISIBLE);
                TextView hostPointsText = rootView.findViewById(R.id.notif_host_point_text);
                TextView battlePointsText = rootView.findViewById(R.id.notif_battle_point_text);

                battlePointsView.setVisibility(View.GONE);
                hostPointsView.setVisibility(View.GONE);
                pointsSepView.setVisibility(View.GONE);

                if (hostPoints > 0) {
                    hostPointsView.setVisibility(View.VISIBLE);
                    hostPointsText.setText(String.format("%d", hostPoints));
                }
                if (battlePoints > 0) {
                    battlePointsView.setVisibility(View.VISIBLE);
                    battlePointsText.setText(String.format("%d", battlePoints));
                }

                if (hostPoints > 0 && battlePoints > 0) {
                    pointsSepView.setVisibility(View.VISIBLE);
                }

                notifTextView.setText(getString(R.string.initial_bonus));
                notificationType = 2;
            }
            else {
                return false;
            }
        }
        else if (messageType.equals("Success") || messageType.equals("No Feedback") || messageType.equals("Failed")) {
            // Success;xx;bh;hh;xx;xx;xx
            // No Feedback;xx;x;xx;xx;xx;xx
            // Failed;xx;bh;hh;xx;xx;xx
            if (messageParts.length >= 7) {
                boolean host = messageParts[1].equals("1");
                int battlePoints = GFun.stringToInt(messageParts[2]);
                int hostPoints = GFun.stringToInt(messageParts[3]);
                boolean lostFight = messageParts[4].equals("1");
                String pokemonId = messageParts[5];
                String trainerName = messageParts[6];

                levelImageView.setVisibility(View.GONE);
                levelTextView.setVisibility(View.GONE);
                pointsView.setVisibility(View.VISIBLE);
                TextView hostPointsText = rootView.findViewById(R.id.notif_host_point_text);
                TextView battlePointsText = rootView.findViewById(R.id.notif_battle_point_text);

                battlePointsView.setVisibility(View.GONE);
                hostPointsView.setVisibility(View.GONE);
                pointsSepView.setVisibility(View.GONE);

                if (hostPoints > 0) {
                    hostPointsView.setVisibility(View.VISIBLE);
                    hostPointsText.setText(String.format("%d", hostPoints));
                }
                if (battlePoints > 0) {
                    battlePointsView.setVisibility(View.VISIBLE);
                    battlePointsText.setText(String.format("%d", battlePoints));
                }

                if (hostPoints > 0 && battlePoints > 0) {
                    pointsSepView.setVisibility(View.VISIBLE);
                }

                String pokeName = "";
                if (pokemonId != null) {
                    String[] parts = pokemonId.split("-");
                    // The part before "-" is the species id.
                    PokemonID pid = GFun.pokeNumFromId(parts.length > 0 ? parts[0] : null);
                    PokemonObject poke = pid != null ? DATA_M.getM().pokemonByNumber(pid.num, pid.form) : null;
                    pokeName = poke != null ? poke.localizedName() : "";
                    if (poke != null && !GFun.isNormalForm(pid.form)) {
                        String formName = String.format(" (%s)", GFun.localizedForm(pid.form, getContext()));
                        pokeName = String.format("%s%s", pokeName, formName);
                    }
                }

                String messageText = null;
                // Failed and No Feedback share wording; for Success the wording depends on whether
                // the fight was lost and on host versus guest.
                if (messageType.equals("Failed") || messageType.equals("No Feedback")) {
                    if (host) {
                        messageText = String.format(getString(R.string.rh_failed_host_title), pokeName);
                    }
                    else {
                        messageText = String.format(getString(R.string.rh_fail_guest_title), pokeName, trainerName);
                    }
                }
                else if (messageType.equals("Success")) {
                    if (lostFight) {
                        if (host) {
                            messageText = String.format(getString(R.string.rh_lost_host_title), pokeName);
                        }
                        else {
                            messageText = String.format(getString(R.string.rh_lost_guest_title), pokeName, trainerName);
                        }
                    }
                    else {
                        if (host) {
                            messageText = String.format(getString(R.string.rh_sucess_host_title), pokeName);
                        }
                        else {
                            messageText = String.format(getString(R.string.rh_sucess_guest_title), pokeName, trainerName);
                        }
                    }
                }

                notifTextView.setText(messageText);
                notificationType = 2;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
        return true;
    }

    public void weatherInfoPressed() {
    	//Inflate the dialog as custom view
		int width = (int)(GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30.0F));

		LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout popUpView = (RelativeLayout)layoutInflater.inflate(R.layout.weather_boost_modal, null);

		View noBoostSection = popUpView.findViewById(R.id.no_weather_boost_section);
		View weatherBoostSection = popUpView.findViewById(R.id.weather_boost_section);

		noBoostSection.setVisibility(View.VISIBLE);
		weatherBoostSection.setVisibility(View.VISIBLE);

		TextView noWeatherBoostText = popUpView.findViewById(R.id.no_weather_boost_text);
		TextView weatherBoostText = popUpView.findViewById(R.id.weather_boost_text);

		noWeatherBoostText.setText(String.format(": %s", getString(R.string.no_weather_boost)));
		weatherBoostText.setText(String.format(": %s", getString(R.string.weather_boosted)));

		//Creating the dialog
		final Dialog mCustomDialog = new android.app.Dialog(getContext());
		// 1 is Window.FEATURE_NO_TITLE.
		mCustomDialog.requestWindowFeature(1);

		ImageButton closeButton = popUpView.findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (weatherBoostDialog != null) {
					weatherBoostDialog.dismiss();
					weatherBoostDialog = null;
				}
			}
		});

		//Displaying the dialog
		mCustomDialog.setContentView(popUpView);
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(mCustomDialog.getWindow().getAttributes());
		layoutParams.width = width;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mCustomDialog.show();
		mCustomDialog.getWindow().setAttributes(layoutParams);
		weatherBoostDialog = mCustomDialog;
	}

	/**
	 * Skips unchanged values and shows the blocker while "updateWeatherBoost" runs. On success it
	 * updates the local preference; on failure it re-checks the stored preference and shows an
	 * alert.
	 */
	void weatherPreferenceSwitched(final int weatherPref) {
		if (SignInManager.manager().signedInUser == null) return;
		if (SignInManager.manager().signedInUser.weatherBoostPreference == weatherPref) return;

		Map<String, Object> data = new HashMap<>();
		data.put("boost", weatherPref);

		final SegmentedGroup group = getActivity().findViewById(R.id.weather_boost_segment);
		final View blockerView = getActivity().findViewById(R.id.weather_blocker);

		blockerView.setVisibility(View.VISIBLE);
		FirebaseFunctions.getInstance()
				.getHttpsCallable("updateWeatherBoost")
				.call(data)
				.addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
					@Override
					public void onComplete(Task<HttpsCallableResult> task) {
						boolean failed = false;
						if (!task.isSuccessful()) {
							task.getException();
							failed = true;
						} else {
							Map<String, Object> result = (Map<String, Object>) task.getResult().getData();
							if (result == null || result.get("success") == null) {
								failed = true;
							} else {
								SignInManager.manager().signedInUser.weatherBoostPreference = weatherPref;
							}
						}

						if (failed) {
							updateWeatherPrefSeg();
							if (getContext() != null) {
								GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), getString(R.string.failed_to_adjust_weather_boost), getContext());
							}
						}
						blockerView.setVisibility(View.GONE);
					}
				});
	}
}
