package com.zalrarix.pokegenie.raidCord;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;
import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BaseFragment;
import com.zalrarix.pokegenie.BattleSimulator.Data.DefenderPlaceholderObject;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.PokeGenieSettings;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.GlobalState;
import com.zalrarix.pokegenie.signIn.SignInManager;
import com.zalrarix.pokegenie.widgets.OnSwipeTouchListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Raid screen with a two-page pager; page 1 is used for hosting. It also drives the queue modal,
 * in-app notifications and the damage-verify promo.
 */
public class RaidCordFragment extends BaseFragment implements RaidAdapterCallback, RaidServerAdapterCallback, RaidLobbyCallback, RaidQueueCallback{

    /**
     * SharedPreferences key for the promo state string read in onResume.
     */
    static String DAMAGE_VERIFY_PROMO_KEY = "damage_verify_promo_key";

    RaidSlidePagerAdapter raidPagerAdapter;
    private ArrayList<ServerRaid> fullDataArray;
    private boolean needToSortList = false;
    ArrayList<ServerRaid> hostRewardArray,hostRewardHiddenArray, hostRewardUpcomingArray;
    public HashMap<String, ArrayList<ServerRaid>> splitDamageVerifyRequiremnt;
    private HashMap<String, Integer> minSplitDict;
    ArrayList<String> noRemoteArray;
    private DefenderPlaceholderObject topCounterDefener;


    private boolean needToGotoHost = false;
    private boolean hostRaidDetected = false;
    private boolean needToDetectHostRaid = false;
    private boolean needToDismissInput = false;
    private boolean weatherBoostSectionVisible = false;

    RaidCordRaidSection raidSection = null;
    RaidCordHostSection hostSection = null;
    //Exception Alert Message
    String dismissAlertMessage = null;
    String dismissAlertTitle = null;
    /**
     * -1 means no pending dismiss alert.
     */
    int dismissAlertType = -1;
    boolean needToShowTrainerNameMessage = false;



    String startRaid = null;
    private boolean isActive = false;
    private boolean canShowMessage = false;

    /**
     * Promo state is filled from remote config and prefs in onResume; the timestamp is in seconds.
     */
    int damageVerifyPromoTimestamp = 0;
    int damageVerifyPromoCount = 0;
    String damageVerifyPromoRaidId = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Alerts handed over through passBy are consumed here, then every passBy field is reset so
        // they do not replay on the next view creation.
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


        // A value above 0 requests host navigation. It is reset to 0 after one use.
        if (GlobalState.sharedState().needToGotoHostSection > 0){
            gotoHostSection(GlobalState.sharedState().needToGotoHostSection);
            GlobalState.sharedState().needToGotoHostSection = 0;
        }
        // Flag is saved before the modal so the instructions show only on the first visit.
        if (!DATA_M.getM().raidScreenShown){
            DATA_M.getM().raidScreenShown = true;
            DATA_M.getM().saveRaidScreenShown();
            MainActivity mActivity = MainActivity.getSharedInstance();
            if (mActivity != null){
                mActivity.clearBadge(1);
            }
            ((BaseActivity)getActivity()).showRaidInstructionModal();
        }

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

                // Weather section fades as page 0 scrolls away. For example, width 1000 and offset
                // 250 px give alpha 0.75. Page 1 always forces 0.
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
                // Fully faded means GONE. Otherwise it is shown only if the weather preference
                // section is meant to be visible.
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
                // Reaching the full width or page 1 selects tab 1, and any deferred sort happens
                // here.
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

        raidTablayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();

                // Tab taps drive the pager. The pager callback then keeps the tab strip in sync.
                pager.setCurrentItem(pos, true);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // User-specific setup needs a signed-in Firebase user.
        if (FirebaseAuth.getInstance().getCurrentUser() != null){
            initUser();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(getString(R.string.Raid));
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        mFirebaseAnalytics.logEvent("raid_cord", null);
        // Collections are recreated on every start, dropping anything gathered before.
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


        View topBlocker = getActivity().findViewById(R.id.weather_blocker);
        // An empty listener makes the blocker consume clicks so views underneath don't get them.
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
        // Only an upward swipe closes the notification, and a tap opens it. Other swipes do
        // nothing.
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
        // The button view closes on an upward swipe but ignores taps.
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



    @Override
    public void onResume() {
        super.onResume();


        // Re-registers as queue callback on every resume.
        RaidQueueManager.manager().callback = this;
        isActive = true;
        // canShowMessage starts false each resume and is set true only when no modal took
        // priority.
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
        if (retryRaidID != null){
            retryQueue = true;
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            mFirebaseAnalytics.logEvent("add_to_retry_queue", null);

            // Rebuilds a fresh queue context at position 1 for the retried raid. It is written to
            // file before the modal and listener start.
            SaveRaidContext saveObj = new SaveRaidContext();
            saveObj.timestamp = 0;
            saveObj.state = 0;
            saveObj.dbNum = retrySlot;
            saveObj.queueNum = 1;
            saveObj.raidId = retryRaidID;
            RaidQueueManager.manager().saveRaidContext = saveObj;
            int hidden = 0;

            // Any existing listener is detached before the queue listener is attached.
            detachListener();
            saveRaidContextToFile();
            showQueueModal(retryRaidID, 1, false, hidden);
            RaidQueueManager.manager().attachRaidQueueListener(retryRaidID, true, getContext());
            GlobalState.sharedState().raidInProgress = true;
        }

        // The host blocker is hidden only when no raid is queued.
        if(RaidQueueManager.manager().saveRaidContext == null && hostSection != null ) {
            hostSection.hideRaidBlockerView();
        }

        // Retry keys are cleared on every resume, so a saved retry is replayed at most once.
        // commit() writes synchronously before anything below runs.
        prefEditor = prefs.edit();
        prefEditor.putString("retrySaveRaidId", null);
        prefEditor.putInt("retrySaveDbNum", 0);
        prefEditor.commit();

        if (!retryQueue && needToGotoHost){
            ViewPager2 pager = (ViewPager2) getActivity().findViewById(R.id.pager);

            // Page switch is posted 50 ms later on the main looper rather than done inline.
            final Handler handler = new android.os.Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(1, false);
                }
            }, 50);

            // hostSection may not exist yet; needToDismissInput records the request for later.
            if (hostSection != null) {
                hostSection.setImportSectionVisible(false);
                hostSection.manualInputPressed();
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                mFirebaseAnalytics.logEvent("raid_host_manual", null);
            }else{
                needToDismissInput = true;
            }
            if (hostRaidDetected){
                // Host raid detection needs the raid list. Until it has loaded, the request is
                // flagged and a loader is shown.
                if (GlobalState.sharedState().hasRaidList) {
                    detectHostRaid();
                }else{
                    needToDetectHostRaid = true;
                    addLoader();
                }
            }
        }
        boolean showedPop = false;
        // Cleared whether or not the host branch ran, so a retry cancels a pending host
        // navigation.
        needToGotoHost = false;

        // A pending damage verification hands its object over through passBy and clears the
        // global, so it launches only once. The return skips the alerts, sorting, context restore
        // and promo until the next resume, and dismissAlertType stays set for then.
        if (GlobalState.sharedState().damageVerificationSaveObj != null){
            DATA_M.getM().passBy.damageVerificationSaveObj = GlobalState.sharedState().damageVerificationSaveObj;
            GlobalState.sharedState().damageVerificationSaveObj = null;
            Intent damageIntent =  new Intent(getActivity(), DamageVerificationActivity.class);
            safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(this, damageIntent);
            return;
        }

        if (!retryQueue){
            boolean dotShowTrainerNameMessage = prefs.getBoolean("dotShowTrainerNameMessageKey2", false);

            // -1 means no pending alert. Type 2 and type 1 have dedicated modals; any other
            // non-negative type uses the generic alert.
            if (dismissAlertType >= 0){
                showedPop = true;
                if (dismissAlertType == 2){
                    showTOhModal();
                }else if(dismissAlertType ==1){
                    showTO2Modal();
                }else {
                    showDismissAlert(dismissAlertTitle, dismissAlertMessage, dismissAlertType);
                }
            }else if (!dotShowTrainerNameMessage && needToShowTrainerNameMessage){
                showedPop = true;
                AlertDialog.Builder builder = GFun.getAlertDialog(getString(R.string.raid_failed_message), getContext()).setPositiveButton(R.string.OK, null);
                String negaStr = getString(R.string.dont_show_again);
                // Trailing periods are stripped for the button label, e.g. "Don't show again."
                // becomes "Don't show again".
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

        // Reset even when a retry skipped the alert block, so a pending alert is dropped in that
        // case.
        dismissAlertType = -1;
        needToShowTrainerNameMessage = false;

        if (needToSortList){
            // Sorting needs loaded data. Otherwise needToSortList stays set and the sort runs
            // later from the pager scroll.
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
                    // A trainer level of 0 means unset. The early return also skips battle sim,
                    // message start and the promo.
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
                            prefEditor.remove(keyTeamstr);
                            prefEditor.commit();


                            if (prefs.getInt(keyTeamstr, 0) == 0) {
                                long actionTimeLong = prefs.getLong("NO_TEAM_ACTION_TIME_KEY", (long) 0);
                                long dateMiliSec = (long) (System.currentTimeMillis());

                                // True when the team modal was last shown less than 48 hours
                                // (172,800,000 ms) ago; in that case the modal is skipped.
                                boolean shouldShow = (actionTimeLong > 0 && dateMiliSec - actionTimeLong < 48 * 60 * 60 * 1000);

                                if (!shouldShow) {
                                    int shownCount = prefs.getInt("NO_TEAM_SHOWN_COUNT", 0);
                                    // The team modal appears at most 5 times in total, because the
                                    // counter persists across sessions.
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
            // Battle sim starts only after no other popup took the screen. Clearing the defender
            // makes it start once.
            if (canShowMessage && topCounterDefener != null && GlobalState.sharedState().battleSimNeedToStartOnMyPoke > 0){
                gotoBattleSim(topCounterDefener);
                topCounterDefener = null;
                startedBattleSim = true;
            }
            // Message processing runs only when no popup or battle sim is competing for the
            // screen.
            if (!showedPop && !startedBattleSim){
                processMessageStart();
            }
        }

        if (!restoredContext){
            String fbConfigStr = FirebaseRemoteConfig.getInstance().getString("damage_verify_promo");

            if (GFun.isValidString(fbConfigStr)){
                // Remote config format is
                // "rewardRaidId,NFC,startTimestampSeconds[,minTrainerLevel[,promoRaidId]]". For
                // example, "r1,3,T,25" allows up to 3 shows from time T, for trainer level 25 and
                // above. With fewer than 3 fields the promo is ignored.
                String[] configSettings = fbConfigStr.split(",");
                if (configSettings.length >= 3){
                    String raidId = configSettings[0];
                    if (SignInManager.manager().isSignedIn() && SignInManager.manager().signedInUser != null && SignInManager.manager().signedInUser.dmgVerifiedDict != null){
                        // Users who already have a damage-verified entry for this raid id never
                        // see the promo.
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

                                // Seconds since the epoch, not milliseconds, cast to int so it
                                // compares directly with the config timestamp and the stored pref
                                // values.
                                int dateMiliSec = (int) (new Date().getTime() /1000);
                                boolean shouldshowPromo = false;

                                if (dateMiliSec >= showPromoTimestamp){
                                    shouldshowPromo = true;
                                    String prefString = prefs.getString(DAMAGE_VERIFY_PROMO_KEY, null);
                                    String[] settings = null;
                                    if (prefString != null){
                                        settings = prefString.split(",");
                                    }
                                    // The stored value is
                                    // "count,promoTimestampWhenLastShown,lastPopupTime", all in
                                    // seconds. If it is missing or has fewer than 3 fields, the
                                    // promo shows.
                                    if (settings  != null && settings.length >= 3){
                                        //0 Promo count, 1 time last show for this timestamp, 2 last time popped up
                                        int promoCount = GFun.stringToInt(settings[0]);
                                        int timeLastShowed = GFun.stringToInt(settings[1]);
                                        int lastTimeShowPopup = GFun.stringToInt(settings[2]);
                                        damageVerifyPromoCount = promoCount;
                                        // A stored timestamp older than the configured one means a
                                        // new promo round, so the count starts again at 0 instead
                                        // of blocking.
                                        if (timeLastShowed >= showPromoTimestamp){
                                            if (promoCount >= NFC){ // no more NFC
                                                shouldshowPromo = false;
                                            }
                                            // 86400 s is one day between popups. For example, a
                                            // last popup at t=1000 allows the next one from
                                            // t=87400.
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
     * Moves into the queue state for a raid. When contextSaved is false, an existing save context
     * must already exist, because its fields are updated in place.
     */
    public void placedInRaidQueue(String raidId, ServerRaid raid, boolean contextSaved) {
        detachListener();
        // 2 = hidden raid, 1 = slow moving queue, 0 = normal
        int speedStatus = 0;
        // Speed status is set only for found raids with status 0, and hidden takes precedence over
        // slow. Status -1 marks the entry unverified.
        if (raid.found && raid.status == 0) {
            if (raid.hidden > 0) {
                speedStatus = 2;
            } else if (raid.isSlowMovingQueue()) {
                speedStatus = 1;
            }
        }
        if (!contextSaved) {
            getSaveRaidContext().raidId = raidId;
            getSaveRaidContext().unverified = raid.status == -1;
            getSaveRaidContext().speedStatus = speedStatus;
            saveRaidContextToFile();
        }
        showQueueModal(raidId, getSaveRaidContext().queueNum, raid.status == -1, speedStatus);
        RaidQueueManager.manager().attachRaidQueueListener(raidId, true, getContext());
        GlobalState.sharedState().raidInProgress = true;
        // Current placement is fetched only when queueNum is not 1.
        if (getSaveRaidContext().queueNum != 1) {
            fetchCurrentPlacement();
        }
    }
}
