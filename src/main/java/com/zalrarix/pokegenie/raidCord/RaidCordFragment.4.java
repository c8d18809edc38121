package com.zalrarix.pokegenie.raidCord;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BaseFragment;
import com.zalrarix.pokegenie.BattleSimulator.BattleSimulatorManager;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.DefenderPlaceholderObject;
import com.zalrarix.pokegenie.BattleSimulator.SimulationSettingActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.ScanDetailsActivity;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.zalrarix.pokegenie.signIn.PGNetworkHandler;
import com.zalrarix.pokegenie.signIn.ProfileActivity;
import com.zalrarix.pokegenie.signIn.SignInManager;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RaidCordFragment extends BaseFragment implements RaidAdapterCallback, RaidServerAdapterCallback, RaidLobbyCallback, RaidQueueCallback {
    static String DAMAGE_VERIFY_PROMO_KEY = "damage_verify_promo_key";

    private ArrayList<ServerRaid> fullDataArray;
    private MenuItem raidShopItem;
    public HashMap<String, ArrayList<ServerRaid>> splitDamageVerifyRequiremnt;
    private boolean needFullReload = false;
    private boolean needToSortList = false;
    private boolean needToGotoHost = false;
    private boolean hostRaidDetected = false;
    long lastAttachTime = 0L;
    private boolean processingMessage = false;
    private int notificationType = 0;
    RaidCordHostSection hostSection = null;
    private Handler placementHandler = null;
    private Handler messagingHandler = null;
    private Handler notificationHandler = null;
    public boolean longTapped = false;
    private boolean isActive = false;
    int damageVerifyPromoTimestamp = 0;
    int damageVerifyPromoCount = 0;
    String damageVerifyPromoRaidId = null;

    public void gotoBattleSim(DefenderPlaceholderObject battleSimStartDefener) {
        Intent intent = new Intent(getContext(), SimulationSettingActivity.class);
        // The raid list and starting defender travel through the shared passBy holder, not the
        // intent.
        DATA_M.getM().passBy.raidList = getSimulationRaidList();
        DATA_M.getM().passBy.battleSimStartDefener = battleSimStartDefener;
        safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(this, intent);
    }

    public void gotoHostSection(int status) {
        // This only records the request, and status 2 marks a detected host raid.
        needToGotoHost = true;
        hostRaidDetected = (status == 2);
    }

    void gotoScanDetails(BattlePokemonObject obj) {
        // Without a linked scan this does nothing.
        if (obj.linkedScan != null) {
            ArrayList<ScanResultObject> objs = new ArrayList<>();
            objs.add(obj.linkedScan);
            // The scan is handed over as a one-item group starting at index 0.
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

    public void hostRaidPart(DefenderPlaceholderObject defender) {
        // The warning appears only for no weather selected (index 0) on tiers above 1. OK cancels,
        // and the host button proceeds anyway.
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

    void hostRaidServer(final DefenderPlaceholderObject defender, final ArrayList<DefenderPlaceholderObject> raidList) {
        // Only tier 5 and above run the fast simulation. Lower tiers and a null result host with
        // damage 0.
        if (defender.teirLevel >= 5) {
            ServerRaid serverRaid = new ServerRaid();
            serverRaid.pokeNum = defender.getPokemonNum();
            serverRaid.form = defender.form;
            serverRaid.teir = defender.teirLevel;

            DATA_M.getM().battleM.startSimulationForDefenderFast(serverRaid, new BattleSimulatorManager.SimFastHandler() {
                public void finished(RaidEstimateResultObj result) {
                    double damage = 0;
                    if (result != null) {
                        // damageDealt is scaled by 100 before it is sent and saved.
                        damage = result.damageDealt * 100.0;
                    }
                    hostRaidServer(defender, raidList, damage);
                }
            }, true);
        } else {
            hostRaidServer(defender, raidList, 0);
        }
    }

    void hostRaidServer(final DefenderPlaceholderObject defender, final ArrayList<DefenderPlaceholderObject> raidList, final double damage) {
        String raidId = defender.raidId();
        String hostRaidId = raidId;
        ArrayList<ServerRaid> requiredPokeArr = splitDamageVerifyRequiremnt.get(raidId);
        // The id only changes when the map holds two or more entries for this raid. With no entry
        // or a single one, pokeId stays the defender's own raid id.
        if (requiredPokeArr != null && requiredPokeArr.size() > 1) {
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
            // Upcoming entries don't count. The raid is new unless a non-upcoming entry has the
            // same raid id.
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
        // Without a host section, verified, weather, extra players and team are all left out of
        // the request.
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
            // A team index of 0 is not sent.
            if (teamIndex > 0) {
                data.put("team", teamIndex);
            }
        }

        // Mode 0 is MODE_PRIVATE. This is the same preferences file used by messageViewTapped.
        final SharedPreferences settings = getContext().getApplicationContext().getSharedPreferences("Poke_Genie_pref", 0);
        String dmgKey = null;
        if (defender.teirLevel >= 5) {
            // The key combines the user id with the defender's raid id, not the overridden host
            // id. So a saved damage is shared by both split variants.
            dmgKey = String.format("dmg_%s%s", SignInManager.manager().getUserId(), raidId);
            float savedDmg = settings.getFloat(dmgKey, -1);
            // Both values are compared at two decimal places, truncated. For example, 12.345 and a
            // saved 12.349 both give 1234 and count as the same. With nothing saved, the default
            // -1 gives -100, so the first damage value is always sent.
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
                // The loader is dismissed first so it is gone on every outcome path, including the
                // early returns below.
                dismissLoader();
                if (!task.isSuccessful()) {
                    String error = task.getException().getMessage();
                    Log.v("pgTest", String.format("request failed %s", error));
                    if (error != null) {
                        // Only this exact server message is replaced by the localized rate-limit
                        // text. Any other message is shown as is.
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
                    // When processError returns true, nothing further is shown or started.
                    if (ServerHelper.processError(data, getContext()))
                        return;

                    Object obj;
                    // The checks run in order ban, locked, uc, then lobbyId. The first key present
                    // decides the outcome.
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

                    // A lobbyId that is not a String falls through to the generic failure alert.
                    if ((obj = data.get("lobbyId")) != null && obj instanceof String) {
                        int dbNum = ServerHelper.processInt(data.get("dbNum"));
                        String lobbyId = (String)obj;
                        int expressModeValue = ServerHelper.processInt(data.get("express"));
                        // The raid context is saved with the host flag and 0L before the lobby is
                        // opened.
                        RaidLobbyActivity.createAndSaveRaidContext(lobbyId, true, lobbyHostRaidId, dbNum, 0L);
                        Intent intent = new Intent(getActivity(), RaidLobbyActivity.class);
                        intent.putExtra("lobbyId", lobbyId);
                        intent.putExtra("raidId", lobbyHostRaidId);
                        intent.putExtra("isHost", true);
                        intent.putExtra("express", expressModeValue);
                        intent.putExtra("dbNum", dbNum);
                        // This handoff lets the lobby report back to this fragment.
                        DATA_M.getM().passBy.raidLobbyCallback = RaidCordFragment.this;
                        safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(RaidCordFragment.this, intent);
                        // Damage is stored only after the server returned a lobby id. A failed or
                        // rejected host attempt therefore sends the damage again next time.
                        if (dmgKeyFinal != null) {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putFloat(dmgKeyFinal, (float)(damage));
                            editor.commit();
                        }
                        // The host section is reset 600 ms later, after the lobby activity has
                        // been started.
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

    void hideMessageView() {
        if (getActivity() == null) {
            return;
        }
        LinearLayout messageView = getActivity().findViewById(R.id.message_view);
        GFun.collapse(messageView);
    }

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

    void initUser() {
        // An already signed-in user only gets the profile prompt when needed. The content and
        // weather are not refreshed here.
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
                    // The shop icon is still refreshed when the user could not be initialized.
                    updateRaidShopIcon();
                }
            }
        });
    }

    void messageViewTapped() {
        // This is seconds since the epoch, stored as an int.
        int timeNow = (int)(new Date().getTime() / 1000);
        // The stored value is "count+1,first timestamp,now". With a count of 2 it becomes "3,<old
        // timestamp>,<now>".
        String newPromoStr = String.format("%d,%d,%d", damageVerifyPromoCount + 1, damageVerifyPromoTimestamp, timeNow);

        SharedPreferences settings = getContext().getApplicationContext().getSharedPreferences("Poke_Genie_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(DAMAGE_VERIFY_PROMO_KEY, newPromoStr);
        editor.commit();
        FirebaseAnalytics.getInstance(getContext()).logEvent("damage_promo_tapped", null);
        // The modal needs a signed-in user, a promo raid id, and a matching raid in fullDataArray.
        // The count update and hiding of the view happen regardless.
        if (SignInManager.manager().isSignedIn() && damageVerifyPromoRaidId != null) {
            ServerRaid serverRaid = new ServerRaid(damageVerifyPromoRaidId);
            serverRaid = findRaid(serverRaid, fullDataArray);
            if (serverRaid != null) {
                showDamageContributionModal(serverRaid,false);
            }
        }
        hideMessageView();
    }

    void notificationTapped() {
        // Type 1 opens the profile and type 2 the raid history. Any other value does nothing.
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
            // Any raid pro level above 0 counts as a member.
            return SignInManager.manager().signedInUser.raidProLevel() > 0;
        }
        return false;
    }

    /**
     * The comparison is order-sensitive. Equal lists in a different order are reported as
     * different.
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
        // Sorting is deferred until a pull-to-refresh while needToSortList is set.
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
        needFullReload = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for this request code are treated as sign-in results.
        if (requestCode == 6701) {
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
                // Error code 12 shows the account-deleted message and signs out. Error code 1
                // shows the no-connection message. Any other code is shown with its number.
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.raid_menu_layout, menu);
        // Any value of disable_raid_shop that GFun.isValidString accepts hides the shop item.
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
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
        return v;
    }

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

    @Override
    public void onPause() {
        super.onPause();
        // Pending callbacks on all three handlers are dropped, so nothing posted earlier runs
        // while paused.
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
        // The queue manager stops calling back into a paused fragment.
        RaidQueueManager.manager().callback = null;
        isActive = false;
        longTapped = false;
    }
}
