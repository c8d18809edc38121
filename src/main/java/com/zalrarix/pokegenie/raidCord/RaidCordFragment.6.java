package com.zalrarix.pokegenie.raidCord;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.applovin.mediation.ads.MaxAdView;
import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BaseFragment;
import com.zalrarix.pokegenie.BattleSimulator.BattleSimulatorManager;
import com.zalrarix.pokegenie.BattleSimulator.Data.DefenderPlaceholderObject;
import com.zalrarix.pokegenie.BattleSimulator.SimulationSettingsFragment;
import com.zalrarix.pokegenie.Pokedex.PokedexDetailsActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.GlobalState;
import com.zalrarix.pokegenie.signIn.PGNetworkHandler;
import com.zalrarix.pokegenie.signIn.ProfileActivity;
import com.zalrarix.pokegenie.signIn.SignInManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RaidCordFragment extends BaseFragment implements RaidAdapterCallback, RaidServerAdapterCallback, RaidLobbyCallback, RaidQueueCallback {
    private boolean needToDetectHostRaid = false;
    private List<String> hiddenRaidArray = null;
    private ArrayList<ServerRaid> fullDataArray;
    ServerRaid savedRaid;
    boolean joinAlertShown = false;
    private boolean processingMessage = false;
    RaidCordRaidSection raidSection = null;
    RaidCordHostSection hostSection = null;

    private DefenderPlaceholderObject topCounterDefener;
    private Handler placementHandler = null;
    private Handler messagingHandler = null;

    public boolean longTapped = false;
    TextView queueLabel = null;
    TextView queueInfoLabel = null;
    public ArrayList<DefenderPlaceholderObject> pokemonAllRaidArray = null;
    private boolean canShowMessage = false;

    void populateCurrentRaidList()
    {
        // The shared list is cleared first, so it ends up empty when there is no raid data.
        // Upcoming raids are excluded.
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

    void populateRaidData() {
        ArrayList<DefenderPlaceholderObject> pokemonAll = new ArrayList<>();

        // The list is a copy, so the hidden-raid entries added below never enter fullDataArray.
        ArrayList<ServerRaid> serverRaidArray = new ArrayList<ServerRaid>(fullDataArray);

        List<String> tempHiddenRaids = hiddenRaidArray;
        if (tempHiddenRaids != null) {
            for (String hiddenRaidId: tempHiddenRaids) {
                if(hiddenRaidId instanceof String){
                    // Hidden raid ids become ServerRaid entries so they go through the same sort
                    // and filters as server raids.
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
            // Raids with a negative status are not listed.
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
        // A host raid detection requested earlier runs once the list is ready, after the loading
        // indicator is removed.
        if (needToDetectHostRaid) {
            dismissLoader();
            detectHostRaid();
        }
    }

    private static String RAID_INSTRUCTIONS_READ = "RAID_INSTRUCTIONS_READ";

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

                // The ban alert shows only when the ban end, in epoch seconds, is more than 1800 s
                // (30 minutes) away. For example, an end of now+3600 shows the alert and now+600
                // does not. Shorter bans fall through to the generic handling below.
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
                        if (SignInManager.manager().signedInUser != null && SignInManager.manager().signedInUser.levelBanTime != levelBanTime) {
                            // Math.max keeps the later of the stored and reported ban times, so a
                            // report can lengthen a level ban but never shorten it.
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
                // updateWithMessage returns true when the message raised a notification. In that
                // case the next message is not handled here and processingMessage stays true, so
                // processMessageStart cannot start a second pass while the notification is up.
                boolean pauseForNoti = updateWithMessage(message);
                if (pauseForNoti) {
                    String[] messageParts2 = message.split(";");
                    if (messageParts[0].equals("level_up") && messageParts2.length >= 3) {
                        boolean remote = messageParts2[1].equals("1");
                        int newLevel = GFun.stringToInt(messageParts2[2]);
                        if (remote && SignInManager.manager().signedInUser != null) {
                            // A remote level_up only ever raises hostLevel. A message carrying an
                            // equal or lower level leaves it untouched.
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

            // The head message is removed and the list is persisted on every branch. A ban alert
            // continues the queue from its own handler 500 ms after closing, not from here.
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
            // The flag is cleared only when the queue is empty or the user is signed out. That is
            // what lets processMessageStart run the loop again.
            processingMessage = false;
        }
    }


    void processMessageAfterDelay(int msec) {
        if (messagingHandler != null) {
            // Pending callbacks are cleared so only one delayed processMessage is ever queued; a
            // new call replaces the earlier delay. The handler uses the main looper because
            // processing shows dialogs and updates views.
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

    void processMessageStart() {
        // Only one message-processing chain may run at a time. Later calls are dropped until the
        // chain clears the flag.
        if (processingMessage) {
            return;
        }

        processingMessage = true;

        processMessage();
    }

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
                        // matchedTime stays 0 when "m" is missing, and the extra is then omitted
                        // rather than sent as 0.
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
                        // The callback is registered before the lobby activity starts so the lobby
                        // can report back to this fragment.
                        DATA_M.getM().passBy.raidLobbyCallback = RaidCordFragment.this;
                        safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(RaidCordFragment.this, intent);
                    }
                };
                // When a lobby id arrives, the user leaves the queue first. The lobby opens only
                // from that completion.
                removeFromQueueCompletion(handler, raidId, true);
            }
            else {
                SaveRaidContext context = getSaveRaidContext();
                Long m = ServerHelper.processLong(postDict.get("c"));
                if (m > 0 && context != null) {

                    // A new queue timestamp "c" restarts the saved context: both timestamps take
                    // the new value and state goes back to 0. The same timestamp keeps the current
                    // state.
                    if (context.timestamp != m) {
                        context.timestamp = m;
                        context.refTimestamp = m;
                        context.state = 0;
                    }

                    // With code 1, any rank other than 1 triggers a commit retry for the saved
                    // raid.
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
            // A null result for a non-join request means the boss is gone. The user is removed
            // from the queue without a completion handler.
            if (!raidJoin) {
                PGNetworkHandler handler = null;
                removeFromQueueCompletion(handler, raidId, false);
                GFun.displayAlertDialog(getString(R.string.raid_boss_no_longer_exists), getContext());
            }
        }
    }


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
        // The queue labels are dropped together with the queue modal and compact view.
        queueLabel = null;
        queueInfoLabel = null;

        attachDataListener();
    }

    @Override
    public void raidContentViewCreated() {
        updateContentBottom();
    }

    void raidInstructionButtonPressed(int remote_raid) {
        Context context = getContext().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(
                "Poke_Genie_pref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the instructions-read flag is stored before the modal
        // opens.
        editor.putInt(RAID_INSTRUCTIONS_READ, 1);
        editor.commit();


        BaseActivity activity = (BaseActivity) getActivity();
        activity.showRaidInstructionModal(remote_raid);
    }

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

    @Override
    public void rcHostRaid(final DefenderPlaceholderObject defender) {
        if (!SignInManager.manager().isSignedIn()) {
            showSignIn();
            return;
        }

        // Pokemon number 0 is treated as no selection.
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
        // The simulation and eligibility checks use the host section's selected defender. The
        // defender passed in is only forwarded to hostRaidPart.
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
                    // The same split rule as in populateRaidData applies here. Only an unsplit
                    // raid or the upper part matches, and the last match in fullDataArray wins.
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
            // The host requirement check runs only for tier 5 and above, and only when the server
            // listed requirements for this boss. Lower tiers host directly.
            if (hostDefener.teirLevel >= 5 && hostRaidFinal != null && hostRaidFinal.hostJoinRequirement != null && hostRaidFinal.hostJoinRequirement.size() > 0) {
                startSim = true;
            }

            if (startSim) {
                BattleSimulatorManager.SimFastHandler handler = new BattleSimulatorManager.SimFastHandler() {
                    @Override
                    public void finished(RaidEstimateResultObj result) {
                        double damage = 0;
                        if (result != null) {
                            // damageDealt is a fraction and is scaled to percent before checkPass,
                            // e.g. 0.12 becomes 12.
                            damage = 100 * result.damageDealt;
                        }

                        // The requirement is chosen by the currently selected number of additional
                        // trainers, read when the simulation finishes.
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

    @Override
    public void rcRaidNowPressed(ServerRaid savedRavid) {
        Log.v("pgTest", "raid now pressed");

        // hasPassed -1 ignores the press, and 0 shows the damage contribution modal instead of
        // joining. Any other value continues to the join checks.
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
        // The join intro shows once. The preference persists this across launches and
        // joinAlertShown covers the current session. The press that shows the intro does not queue
        // the raid; it is kept in savedRaid.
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
                // Trainers below level 20 cannot join tier 5 or higher raids.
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

    public void rcTopCounterPressed(ServerRaid savedRavid, boolean usePopup) {
        // A long press is followed by a normal tap on the same view. This flag swallows that one
        // tap so the battle simulator opened by the long press is not followed by a top-counter
        // lookup.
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
    public interface BanAlertHandler {
        void finished();
    }

    public void removeAds() {
        // Without a view there is nothing to resize, so the ads are left in place.
        if (getView() == null) {
            return;
        }

        updateContentBottom();
        {
            MaxAdView adView = DATA_M.getM().maxAdView;
            if (adView != null) {
                // The shared ad view is destroyed and hidden, then both shared references are
                // cleared so no other screen reuses it.
                adView.destroy();

                adView.setVisibility(View.GONE);
            }
            DATA_M.getM().maxAdView = null;
            DATA_M.getM().maxBackgroundView = null;
        }
    }
}
