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

public class RaidCordFragment extends BaseFragment implements RaidAdapterCallback, RaidServerAdapterCallback, RaidLobbyCallback, RaidQueueCallback {
    private static String RAID_INSTRUCTIONS_READ = "RAID_INSTRUCTIONS_READ";
    //+++ FULL DATA
    private boolean needFullReload = false;
    private ArrayList<ServerRaid> fullDataArray = null;
    public  ArrayList<DefenderPlaceholderObject> allOtherRaidArray = null;
    public  ArrayList<DefenderPlaceholderObject> legendaryMegaArray = null;
    private HashMap<String, Integer> minSplitDict = null;
    public HashMap<String, ArrayList<ServerRaid>> splitDamageVerifyRequiremnt = null;
    //--- FULL DATA
    //+++ Data Weather Boost
    private boolean needToSortList = false;
    private boolean doNotAdjustWeatherBoost = false;
    //--- Data Weather Boost
    //+++ Host Raid Detection
    private boolean needToGotoHost = false;
    private boolean hostRaidDetected = false;
    private boolean needToDetectHostRaid = false;
    private boolean needToHostRaid = false;
    private DefenderPlaceholderObject savedDefender = null;
    private ArrayList<DefenderPlaceholderObject> savedPossibleDefender = null;
    private int  savedGymColor = 0;
    private List<String> hiddenRaidArray = null;
    private RaidDetectObject raidDetectObj = null;
    private ArrayList<DefenderPlaceholderObject> possibleRaidDetectPoke = null;
    //--- Host Raid Detection
    //+++ Additional Flag/Setting for Raid
    private boolean needToDismissInput = false;
    //--- Additional Flag/Setting for Raid
    //+++ Queue Handling
    private int QUEUE_NUM_ATTACH_LISTENER = 100;
    boolean joinAlertShown = false;
    long lastAttachTime = 0;
    private ListenerRegistration dataListener = null;
    //--- Queue Handling
    public String generalSearchPasteString = null;
    private boolean processingMessage = false;
    private int notificationType = 0;
    //+++ Raid Server Things
    public boolean requireVerification = false;
    private boolean weatherBoostSectionVisible = false;
    Dialog introDialog = null;
    Dialog weatherBoostDialog = null;
    Dialog teamSelectionDialog = null;
    RaidCordRaidSection raidSection = null;
    RaidCordHostSection hostSection = null;
    private Handler placementHandler = null;
    private Handler messagingHandler = null;
    private Handler notificationHandler = null;
    protected Dialog addToQueueDialog = null;
    public boolean longTapped = false;
    DatabaseReference raidQueueRef = null;
    ValueEventListener raidQueueRefHandle = null;
    TextView queueLabel = null;
    TextView queueInfoLabel = null;
    TextView queueCompactPlacementLabel = null;
    boolean raidResumed = false;
    static String  DAMAGE_VERIFY_PROMO_KEY = "damage_verify_promo_key";
    private MenuItem raidShopItem = null;
    String dismissAlertMessage = null;
    String dismissAlertTitle = null;
    int dismissAlertType = -1;
    boolean needToShowTrainerNameMessage = false;
    private DefenderPlaceholderObject lastHostedRaid = null;
    public ArrayList<DefenderPlaceholderObject> pokemonAllRaidArray = null;
    Bitmap bugReportScreenshot = null;
    ArrayList<ServerRaid> hostRewardArray;
    ArrayList<ServerRaid> hostRewardHiddenArray;
    ArrayList<ServerRaid> hostRewardUpcomingArray;
    ArrayList<String> noRemoteArray;
    RaidSlidePagerAdapter raidPagerAdapter;
    ServerRaid savedRaid;
    private DefenderPlaceholderObject topCounterDefener;
    String startRaid = null;
    protected Dialog dcDialog = null;
    protected View dcLayout = null;
    protected Dialog toDialog = null;
    private ServerRaid savedRaidDmg = null;
    private ServerRaid savedRaidDmgOther = null;
    private RaidEstimateResultObj savedResult = null;
    private boolean isActive = false;
    private boolean canShowMessage = false;
    private long lastGetMessageRequestTime = 0;
    boolean rewardsViewCreated = false;
    int damageVerifyPromoTimestamp = 0;
    int damageVerifyPromoCount = 0;
    String damageVerifyPromoRaidId = null;
    /**
     * The permission result is matched on this request code.
     */
    private static final int WRITE_STORAGE_REQ_CODE = 1236;
    /**
     * Every report writes to the same file name. An older screenshot is deleted first, so only the
     * latest one exists.
     */
    public static Uri SaveImage(Bitmap finalBitmap, Context context) {
        File dir = context.getExternalFilesDir(null);
        File file = new File(dir, "bug_report.png");
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return Uri.fromFile(file);
    }
    public static void sendBugReport(int sendType, ArrayList<DefenderPlaceholderObject> listPoke, DefenderPlaceholderObject poke, RaidDetectObject detectObj, Bitmap screenshot, Context context) {
        // Without storage permission, the permission is requested from the shared main activity if
        // there is one, and nothing is sent. The report must be triggered again after the grant.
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
        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
        selectorIntent.setData(Uri.parse("mailto:"));

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{DATA_M.getM().raidEmailAddress});
        // Type 3 is a raid report and the rest are bug reports. The subject includes the raid id
        // only when a defender is passed.
        if (sendType == 3) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(poke != null ? "Report Raid " + GFun.uniquePokeId(poke.getPokemonNum(), poke.form) : "Report Raid"));
        } else {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Raid Bug Report");
        }
        // The context may not be an Activity, so the intent must open in a new task.
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The selector limits the chooser to apps that handle mailto, while the send intent still
        // carries subject, body and attachment.
        emailIntent.setSelector(selectorIntent );
        DefenderPlaceholderObject defenderObj = poke;
        // When no single defender is given, the first of the list stands in for it.
        if (defenderObj == null && listPoke != null && listPoke.size() >= 1) {
            defenderObj = listPoke.get(0);
        }
        String uniquePoke = "";
        if (defenderObj != null) {
            uniquePoke = GFun.uniquePokeId(defenderObj.getPokemonNum(), defenderObj.form);
        }
        // For a list of more than one, the count is added, for example the id followed by ", 3"
        // for three candidates.
        if (listPoke != null && listPoke.size() > 1) {
            uniquePoke = String.format("%s, %d", uniquePoke, listPoke.size());
        }
        String deviceInfo = String.format("os version: %s, sdk: %d, device: %s, model: %s, prod: %s", System.getProperty("os.version"), Build.VERSION.SDK_INT, Build.DEVICE, Build.MODEL, Build.PRODUCT);
        // Empty when settings are missing, "ss" in manual screenshot mode, else "ca".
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
        // Type 3 reports a raid by the defender's name, number and form. Other types report what
        // detection scanned, with its CP and the id built above.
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
        // An empty builder drops every VM check. The old policy is put back once the chooser has
        // been tried, even when no email app is found.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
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
        StrictMode.setVmPolicy(prevPolicy);
    }
    /**
     * The launcher is registered as a field so it exists before the fragment is created, as
     * registerForActivityResult requires.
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
     * On success the user is set up only if Firebase reports a current user.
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
                    // This code is treated as a deleted account: the user is told and signed out.
                    case 12:
                        GFun.displayAlertDialog(getString(R.string.account_deleted_signin_msg), getContext());
                        SignInManager.manager().signOut(getContext(), null);
                        break;
                    default:
                        // The error code is shown in brackets so unknown failures can be told
                        // apart.
                        GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), String.format("%s (%d)", getString(R.string.something_went_wrong), response.getError().getErrorCode()), getContext());
                        break;
                }

            }
        }
    }
    /**
     * The fragment must be attached to a BaseActivity, or this cast fails.
     */
    public void addLoader() {
        BaseActivity act = (BaseActivity) getActivity();
        act.addFullScreenLoaderView();
    }
    /**
     * Only one raid queue can be held at a time. With a saved context for the same raid, the queue
     * is resumed. For a different raid the user is told, and no server call is made.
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
            // Damage is only sent for raids of tier 5 and up. For lower tiers lastSavedDmgId stays
            // null, and nothing is saved after success.
            if (raid.teir >= 5) {
                // The key holds the user id and the simple raid id, so the last sent damage is
                // kept per user and per raid, not per full raid id.
                lastSavedDmgId = String.format("dmg_%s%s", SignInManager.manager().getUserId(), pokeId);
                float lastDmg = sharedPref.getFloat(lastSavedDmgId, -1);
                // Both sides are scaled by 100 and truncated, so damage is compared to two
                // decimals. For example, 0.504 and a saved 0.50 both give 50, so no damage is
                // sent. A new 0.51 gives 51, so it is sent. The default of -1 gives -100, so the
                // first join for a raid always sends damage.
                if ((int)(raid.damageDealt * 100) != (int)(100.0 * lastDmg)) {
                    params.put("damage", raid.damageDealt);
                }
            }
            params.put("queueType", SignInManager.manager().signedInUser.queueType());

            // The inner listener needs an effectively final copy of the key.
            String finalLastSavedDmgId = lastSavedDmgId;
            FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
            mFunctions.getHttpsCallable("addToRaidQueue")
                    .call(params)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            // The loader is dismissed first, so it goes away on every outcome.
                            dismissLoader();
                            if (!task.isSuccessful()) {
                                Exception e = task.getException();
                                String msg = e.getMessage();
                                Log.v("pgTest", String.format("request failed %s", msg));
                                if (msg != null) {
                                    // Only this exact server message is swapped for the localized
                                    // rate-limit text. Any other message is shown as it is.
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
                                // When processError returns true it has already told the user, so
                                // nothing more is done.
                                if (ServerHelper.processError(result, getContext())) {
                                    return;
                                }
                                // Only the first matching case applies: ban, then unavailable,
                                // then queue closed, then name mismatch, then the success path.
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
                                    // The server's pro and raid-pass flags overwrite the local
                                    // user and the UI is refreshed. Without a success timestamp
                                    // the join stops here with an alert. With one, it goes on to
                                    // the success path.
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
                                        // If the server gives no usable pokeId, the raid id that
                                        // was sent is used.
                                        if (!GFun.isValidString(tmpRaidId)) {
                                            tmpRaidId = raidId;
                                        }
                                        // The context is stored before placedInRaidQueue. Any
                                        // later addToQueue call then takes the resume or
                                        // one-raid-at-a-time branch instead of calling the server
                                        // again.
                                        RaidQueueManager.manager().saveRaidContext = saveContext;
                                        placedInRaidQueue(tmpRaidId, raid, false);
                                    }
                                    Log.v("pgTest", String.format("request success %s", result));
                                }
                            }
                        }
                    });
        } else {
            dismissLoader();
            // Comparison uses the full raid id, the same value sent as pokeId.
            if (context.raidId.equals(raid.getRaidId()) ) {
                resumeQueue();
            } else {
                GFun.displayAlertDialog(getString(R.string.join_one_raid_at_time), getContext());
            }
        }
    }

    /**
     * A null intent is silently ignored. Otherwise the call is logged and the activity started.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }

        context.startActivity(intent);
    }

    /**
     * A null intent is silently ignored. Otherwise the call is logged and the result request
     * passed to the fragment.
     */
    public static void safedk_RaidCordFragment_startActivityForResult_fa4b5f09ff291bcf446dca06448ba557(RaidCordFragment raidCordFragment,Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/zalrarix/pokegenie/raidCord/RaidCordFragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        raidCordFragment.startActivityForResult(intent, requestCode);
    }

    /**
     * A null intent is silently ignored. Otherwise the call is logged and the fragment starts the
     * activity.
     */
    public static void safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(RaidCordFragment raidCordFragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/zalrarix/pokegenie/raidCord/RaidCordFragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }

        raidCordFragment.startActivity(intent);
    }

}
