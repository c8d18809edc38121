/*
 * Shows the estimated damage contribution of the user's team against a raid boss and guides the
 * user through verifying it. onCreate reads the hand-off object that the caller left in DATA_M's
 * passBy, then clears it, and builds two side-by-side pages, "improve" and "finish", that tabs,
 * swipes and the bottom button switch between. Every onResume calls dmgModalRefresh, which runs a
 * fast simulation and then a search for attackers without a moveset. When both finish, it stores
 * the new result and calls updateDmgModal, which calls updateViews. updateViews compares the
 * damage percentage with the raid's three thresholds and decides whether verification is required.
 * Verifying stores a save object and copies a search string, built from the top six team members
 * plus a code, to the clipboard.
 */
package com.zalrarix.pokegenie.raidCord;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BattleSimulator.BattlePartyView;
import com.zalrarix.pokegenie.BattleSimulator.BattleSimulatorManager;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.DefenderPlaceholderObject;
import com.zalrarix.pokegenie.BattleSimulator.SimulationSettingActivity;
import com.zalrarix.pokegenie.BattleSimulator.SimulationSettingsFragment;
import com.zalrarix.pokegenie.HistoryActivity;
import com.zalrarix.pokegenie.InstructionsActivity;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.Pokefly;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.ScanDetailsActivity;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.GlobalState;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.zalrarix.pokegenie.signIn.SignInManager;
import com.zalrarix.pokegenie.widgets.HorizontalSwipeTouchListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class DamageVerificationActivity extends BaseActivity {

    /**
     * Request code for the storage permission request. The request goes through MainActivity's
     * shared instance, so the permission result comes back to that activity and not to this one.
     */
    private static final int WRITE_STORAGE_REQ_CODE = 1236;

    /**
     * Latest simulation result. dmgModalRefresh replaces it inside its inner callback, and
     * updateViews and generateValidationString read it, so both always see the newest refresh.
     */
    RaidEstimateResultObj result;
    ServerRaid raid;
    /**
     * Guard against overlapping refreshes, for example onResume and the menu refresh firing close
     * together. Set when a refresh starts and cleared only in the no-moveset callback.
     */
    boolean isRefreshing = false;
    ArrayList<DefenderPlaceholderObject> pokemonAllRaidArray;
    /**
     * Stays null until the asynchronous general-counter handler from onCreate delivers a string,
     * unless the hand-off object already carried one. copyGeneralCountersString does nothing while
     * it is null.
     */
    String generalSearchPasteString;
    /**
     * 0 is the improve page and 1 is the finish page. The start button's action and title both
     * depend on this value.
     */
    int currentSelectedTabIndex = 0;
    /**
     * Highest level, 0 to 3, that the current damage reaches but the user has not verified yet.
     * Recomputed from scratch on each updateViews and sent along in the verification save object.
     */
    int meetVerificationLevel = 0;
    /**
     * Boss handed to the top-counter search. onResume opens the battle simulator with it once
     * GlobalState reports a pending start, then clears it so the simulator opens only once.
     */
    private DefenderPlaceholderObject topCounterDefener;
    /**
     * Level the signed-in user already holds for this raid's simple id, read from SignInManager on
     * every updateViews. 0 means no level has been verified.
     */
    int verificationLevel = 0;
    /**
     * True when the current damage reaches a threshold above the verified level. It switches the
     * finish page to instructions and the start button to "verify".
     */
    boolean requireVerification = false;
    /**
     * Opens the finish page on the first refresh. Set when the hand-off asked for it or reported a
     * missing attacker.
     */
    boolean startOnVerified;
    /**
     * Makes the automatic jump to the finish page, and its scroll, happen only on the first
     * updateViews and not on every later refresh.
     */
    boolean scrollViewScrolled = false;

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_damage_verification);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // set analysistics info
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("damage_verification", null);

        // With ads disabled, the ad area is hidden and the bottom spacing is reset (see
        // removeAdViews).
        if (DATA_M.getM().disableAds) {
            removeAdViews();
        }

        // Without a hand-off object there is no raid or result to show, so the activity closes at
        // once and nothing below runs.
        DamageVerificationSaveObj saveObj = DATA_M.getM().passBy.damageVerificationSaveObj;
        if (saveObj == null) {
            finish();
            return;
        }

        raid = saveObj.raid;
        result = saveObj.result;
        generalSearchPasteString = saveObj.generalSearchPasteString;
        pokemonAllRaidArray = saveObj.pokemonAllRaidArray;
        // A missing-attacker report also forces the finish page, where the missing-attacker
        // guidance is shown.
        startOnVerified = saveObj.startOnVerified || saveObj.missingPokemon;


        // When the boss is not found in local data, the name falls back to getPokemonNameBackup
        // and formStr stays null, so no form suffix is added to the title.
        PokemonObject pokeObj = DATA_M.getM().pokemonByNumber(raid.pokeNum, raid.form);
        String formStr = null;
        String pokeStr;
        if (pokeObj != null) {
            formStr = pokeObj.form;
            pokeStr = pokeObj.localizedName();
        }
        else {
            pokeStr = DATA_M.getM().getPokemonNameBackup(raid.pokeNum, raid.form);
        }

        // A suffix is added only for a valid, non-normal form. For example, a name "Boss" with
        // form "Alt" gives the title "Boss (Alt)". A normal or empty form gives just "Boss".
        if (GFun.isValidString(formStr) && !GFun.isNormalForm(formStr)) {
            formStr = String.format(" (%s)", GFun.localizedForm(formStr, this));
        }
        else {
            formStr = "";
        }

        setTitle(String.format("%s%s", pokeStr, formStr));

        // general counter
        if (generalSearchPasteString == null) {
            // A general top-counter search string is generated here only when the hand-off did not
            // carry one. The result comes through the handler and is stored in
            // generalSearchPasteString.
            BattlePokemonObject defender = new BattlePokemonObject();
            defender.initWithRaidBossNum(raid.pokeNum, raid.form, raid.teir);
            DATA_M.getM().battleM.generateGeneralTopCountersSearchString(defender, 30, null, new BattleSimulatorManager.PasteHandler() {
                @Override
                public void finished(String searchStr) {
                    generalSearchPasteString = searchStr;
                }
            });
        }

        // Server errors that came with the hand-off are shown to the user through ServerHelper.
        if (saveObj.serverData != null) {
            ServerHelper.processError(saveObj.serverData, this);
        }

        // reset save object
        DATA_M.getM().passBy.damageVerificationSaveObj = null;

        // display modal
        int screenWidth = GFun.getScreenWidth();

        // The content is made twice the screen width so that both pages fit side by side. The
        // improve section fills the first screen width and the finish section starts one screen
        // width to the right. On a 1080 px screen the content is 2160 px wide and the finish page
        // sits at x = 1080. switchToTabIndex later shifts both pages by -1080 to bring the finish
        // page into view.
        View dvContent = findViewById(R.id.dv_content);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)dvContent.getLayoutParams();
        linearParams.width = screenWidth * 2;
        dvContent.setLayoutParams(linearParams); //causes layout update

        View view = findViewById(R.id.section_improve);
        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams)view.getLayoutParams();
        frameParams.width = screenWidth;
        view.setLayoutParams(frameParams); //causes layout update

        view = findViewById(R.id.section_finish);
        frameParams = (FrameLayout.LayoutParams)view.getLayoutParams();
        frameParams.leftMargin = screenWidth;
        frameParams.width = screenWidth;
        view.setLayoutParams(frameParams); //causes layout update

        Button startButton = (Button)findViewById(R.id.start);
        final TabLayout tabLayout = (TabLayout)findViewById(R.id.dv_tablayout);

        // The action depends on the page: on page 0 it starts the overlay; on page 1 it verifies
        // when a new level was reached, otherwise it closes this screen.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentSelectedTabIndex == 0) {
                    startOverlayButtonPressed();
                }
                else if (currentSelectedTabIndex == 1) {
                    if (requireVerification) {
                        verifyButtonPressed();
                    }
                    else {
                        finish();
                    }

                }
            }
        });

        Button btn = (Button)findViewById(R.id.dc_verify_now);
        final ScrollView mainLayout = (ScrollView)findViewById(R.id.main_scrollView);

        // Both selects the tab and slides to the finish page, so the tab indicator and the page
        // stay in step.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabLayout.getTabAt(1).select();
                switchToTabIndex(1, true);
            }
        });

        // Shared listener for the general-counter copy button.
        View.OnClickListener copyGeneralSearchCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyGeneralCountersString();
            }
        };

        btn = (Button)findViewById(R.id.general_counters);
        btn.setOnClickListener(copyGeneralSearchCallback);
        btn = (Button)findViewById(R.id.improve_dv);
        // Goes back to the improve page with animation and keeps the tab indicator in step.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabLayout.getTabAt(0).select();
                switchToTabIndex(0, true);
            }
        });
        btn = (Button)findViewById(R.id.top_counters);
        // Runs the full (non-quick) top-counter search. rcTopCounterPressed stores the boss so
        // that onResume can open the simulator afterwards.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAnalytics fba = FirebaseAnalytics.getInstance(DamageVerificationActivity.this);
                fba.logEvent("raid_counter_all_poke_pressed", null);

                rcTopCounterPressed(raid, false);
            }
        });

        btn = (Button)findViewById(R.id.dc_instructions);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DamageVerificationActivity.this, InstructionsActivity.class);
                startActivity(intent);
            }
        });

        btn = (Button)findViewById(R.id.view_all_pokemon_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DamageVerificationActivity.this, HistoryActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout lbtn = (LinearLayout)findViewById(R.id.copy_verification_string_button);
        // Copies the verification search string and shows a toast. This is the manual copy;
        // verifyButtonPressed copies without a toast.
        lbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyVerificationSearchStr(true);
            }
        });

        // Selecting a tab slides to the matching page with animation. Reselecting or unselecting a
        // tab needs no action.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();
                switchToTabIndex(pos, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Swipes move between the pages only while the finish page has something to show. A right
        // swipe goes to page 0 and a left swipe to page 1, and each keeps the tab selection in
        // step.
        HorizontalSwipeTouchListener swipeListener = new HorizontalSwipeTouchListener(this) {
            public void onSwipeRight() {

                if (!disableVerificationSection()) {
                    switchToTabIndex(0, true);
                    tabLayout.getTabAt(0).select();
                }
            }
            public void onSwipeLeft() {

                if (!disableVerificationSection()) {
                    switchToTabIndex(1, true);
                    tabLayout.getTabAt(1).select();
                }
            }
        };

        mainLayout.setOnTouchListener(swipeListener);

        // For a missing attacker, the scroll is posted so it runs after layout, when the scroll
        // view knows its full height, and an explanatory alert is shown. The flag is cleared on
        // the save object, which is no longer referenced from passBy.
        if (saveObj.missingPokemon) {
            // scroll view to buttom
            mainLayout.post(new Runnable() {
                @Override
                public void run() {
                    mainLayout.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });

            GFun.displayAlertDialog(getString(R.string.read_missing_pokemon), this);
            saveObj.missingPokemon = false;
        }

        // set instruction font
        TextView textBlock = (TextView)findViewById(R.id.dv_ins_text_2);

        // Each instruction paragraph gets its first two characters in bold dark text. The string
        // resources must have at least two characters, or setSpan throws
        // IndexOutOfBoundsException.
        Spannable spanBlock = new SpannableString(textBlock.getText());
        spanBlock.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBlock.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textBlock.setText(spanBlock , TextView.BufferType.SPANNABLE);

        textBlock = (TextView)findViewById(R.id.dv_ins_text_3);

        spanBlock = new SpannableString(textBlock.getText());
        spanBlock.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBlock.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textBlock.setText(spanBlock , TextView.BufferType.SPANNABLE);

        textBlock = (TextView)findViewById(R.id.dv_ins_text_4);

        spanBlock = new SpannableString(textBlock.getText());
        spanBlock.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBlock.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textBlock.setText(spanBlock , TextView.BufferType.SPANNABLE);

        textBlock = (TextView)findViewById(R.id.dv_ins_text_5);

        spanBlock = new SpannableString(textBlock.getText());
        spanBlock.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBlock.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textBlock.setText(spanBlock , TextView.BufferType.SPANNABLE);

        textBlock = (TextView)findViewById(R.id.dv_ins_text_6);

        spanBlock = new SpannableString(textBlock.getText());
        spanBlock.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBlock.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textBlock.setText(spanBlock , TextView.BufferType.SPANNABLE);


    }

    /**
     * True when the user has no verified level and the current damage reaches no new one. In that
     * case the finish page would have nothing to show, so the tab and swipes to it are disabled.
     */
    boolean disableVerificationSection() {
        return verificationLevel == 0 && !requireVerification;
    }

    /**
     * Enables or disables the second tab from the current state. Run from updateViews after
     * requireVerification is set.
     */
    void updateTabView() {
        final TabLayout tabLayout = (TabLayout)findViewById(R.id.dv_tablayout);
        boolean disable = disableVerificationSection();


        if (disable) {

            // When disabled, the tab text turns grey and each tab view becomes unclickable. This
            // relies on the TabLayout's first child being the LinearLayout strip that holds the
            // tab views.
            tabLayout.setTabTextColors(GFun.getColorC(R.color.md_grey_300, this)
                    , GFun.getColorC(R.color.md_blue_400, this));
            LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));
            tabStrip.setEnabled(false);
            for(int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setClickable(false);
            }
            // If the finish page is showing when it becomes disabled, the view jumps back to page
            // 0 without animation and the tab follows.
            if (currentSelectedTabIndex == 1) {
                switchToTabIndex(0, false);
                tabLayout.getTabAt(0).select();
            }
        }
        else {
            tabLayout.setTabTextColors(GFun.getColorC(R.color.md_grey_500, this)
                    , GFun.getColorC(R.color.md_blue_400, this));
            LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));
            tabStrip.setEnabled(true);
            for(int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setClickable(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.damage_verification_layout, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow behaves like back. Refresh forces a new simulation by dropping
        // the cached one first.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        else if (id == R.id.action_refresh) {
            dmgModalRefresh(true);
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the result each time the screen comes back, since the user may have scanned
        // or changed attackers in between. isRefreshing stops a duplicate run.
        dmgModalRefresh(false);

        DATA_M.getM().activeActivity = this;
        checkAndDisplayOvlerayQuitAlert();

        GlobalState gs = GlobalState.sharedState();
        // The simulator opens only if a top-counter search was started from here and GlobalState
        // has a positive pending-start value. Clearing the boss afterwards keeps later resumes
        // from reopening it.
        if (topCounterDefener != null && gs.battleSimNeedToStartOnMyPoke > 0) {
            gotoBattleSim(topCounterDefener);
            topCounterDefener = null;
        }
    }

    /**
     * Fills the finish page. While verification is required it shows the instructions. Otherwise
     * it shows the current verified level with its required percentage and, below level 3, the
     * next level.
     */
    void updatePage2VerifiedView() {
        LinearLayout noVerificationSection = (LinearLayout)findViewById(R.id.verification_instruction_section);
        LinearLayout verificationSection = (LinearLayout)findViewById(R.id.verification_finished_section);

        if (requireVerification) {
            noVerificationSection.setVisibility(View.VISIBLE);
            verificationSection.setVisibility(View.GONE);
        }
        else {
            noVerificationSection.setVisibility(View.GONE);
            verificationSection.setVisibility(View.VISIBLE);

            // verifcation level
            TextView textView = (TextView)findViewById(R.id.verified_damage_current);
            textView.setText(getString(R.string.current_damage_verification_level) + ": ");

            ImageView imageView = (ImageView)findViewById(R.id.verified_damage_current_image);
            imageView.setImageResource(RaidQueueManager.damageImageForLevel(verificationLevel));

            textView = (TextView)findViewById(R.id.verified_damage_current_text);
            String curString1 = "";
            int currentRequireDamagePer = 0;
            // Looks up the current level's threshold. Level 0 matches no branch and is shown as
            // "0%". With thresholds 10, 20 and 30 and a verified level 1, it shows "10%".
            if (verificationLevel == 3) {
                currentRequireDamagePer = raid.damageVerificationLevel3;
            }
            else if (verificationLevel == 2) {
                currentRequireDamagePer = raid.damageVerificationLevel2;
            }
            else if (verificationLevel == 1) {
                currentRequireDamagePer = raid.damageVerificationLevel1;
            }

            curString1 = String.format("%d%%", currentRequireDamagePer);
            textView.setText(curString1);

            // next level
            LinearLayout nextVerificationLevelSection = (LinearLayout)findViewById(R.id.next_damage_Verification_level);
            Button improveButton = (Button)findViewById(R.id.improve_dv);

            // Below level 3 there is a next level to aim for. At level 3 the next-level row and
            // the improve button are hidden.
            if (verificationLevel < 3) {
                nextVerificationLevelSection.setVisibility(View.VISIBLE);
                improveButton.setVisibility(View.VISIBLE);

                // Continuing the example with thresholds 10, 20 and 30: a verified level of 1
                // gives a next level of 2, shown with the level-2 image and "20%".
                int nextVerifyLevel = verificationLevel + 1;

                int nextRequireDamagePer = 0;
                if (nextVerifyLevel == 3) {
                    nextRequireDamagePer = raid.damageVerificationLevel3;
                }
                else if (nextVerifyLevel == 2) {
                    nextRequireDamagePer = raid.damageVerificationLevel2;
                }
                else if (nextVerifyLevel == 1) {
                    nextRequireDamagePer = raid.damageVerificationLevel1;
                }

                textView = (TextView)findViewById(R.id.verified_damage_next);
                textView.setText(getString(R.string.next_damage_verification_level) + ": ");

                imageView = (ImageView)findViewById(R.id.verified_damage_next_image);
                imageView.setImageResource(RaidQueueManager.damageImageForLevel(nextVerifyLevel));

                textView = (TextView)findViewById(R.id.verified_damage_next_text);
                String nextString = String.format("%d%%", nextRequireDamagePer);
                textView.setText(nextString);


            }
            else {
                nextVerificationLevelSection.setVisibility(View.GONE);
                improveButton.setVisibility(View.GONE);
            }


        }
    }

    /**
     * The title follows the same rule as the start button's click handler, so what the button says
     * matches what it does.
     */
    void updateButtonTitleFromIndex(int index) {
        Button btn = (Button)findViewById(R.id.start);
        if (index == 0) {
            btn.setText(R.string.start_overlay);
        }
        else {
            if (requireVerification) {
                btn.setText(R.string.verify);
            }
            else {
                btn.setText(R.string.finish);
            }
        }
    }

    /**
     * Recomputes the level badges, the contribution text and requireVerification from result and
     * the user's verified level, then refreshes the tabs, the finish page and the button.
     * noMoveObj is not read here.
     */
    void updateViews(RaidNoMoveObj noMoveObj) {
        // First call only. The tab selection is posted with zero delay so it runs after the
        // current pass. The page switch is immediate and not animated. The scroll, 320 dp down, is
        // posted so it runs after layout.
        if (startOnVerified && !scrollViewScrolled) {
            final TabLayout tabLayout = (TabLayout)findViewById(R.id.dv_tablayout);

            new Handler(Looper.getMainLooper()).postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    tabLayout.getTabAt(1).select();
                }
            }, 0);

            switchToTabIndex(1, false);

            // scroll view to buttom
            final ScrollView scrolView = (ScrollView)findViewById(R.id.main_scrollView);
            scrolView.post(new Runnable() {
                @Override
                public void run() {
                    scrolView.scrollTo(0, GFun.dp2px(getResources(), 320));
                }
            });

            scrollViewScrolled = true;
        }

        // damageDealt is a fraction, so multiplying by 100 gives a percentage. For example, 0.2345
        // becomes 23.45, and this unrounded value is the one compared with the thresholds.
        double per = result.damageDealt * 100;

        SignInManager signInManager = SignInManager.manager();
        // The verified level is looked up by the raid's simple id, the same id used for the
        // simulation cache.
        verificationLevel = signInManager.signedInUser.getVerificationLevelForId(raid.getRaidIdSimple());

        // set tab title
        TabLayout tabLayout = (TabLayout)findViewById(R.id.dv_tablayout);
        // Once level 3 is verified there is nothing left to improve, so the first tab is
        // relabelled as a view-only page.
        if (verificationLevel >= 3) {
            tabLayout.getTabAt(0).setText(getString(R.string.view_damage_contribution));
        }
        else {
            tabLayout.getTabAt(0).setText(getString(R.string.improve_damage_contribution));
        }


        int amberColor = GFun.getColorC(R.color.md_amber_700, this);
        int greenColor = GFun.getColorC(R.color.md_green, this);
        int greyColor = GFun.getColorC(R.color.md_grey_400, this);
        int blackColor = GFun.getColorC(R.color.dark_black, this);

        // A skip flag means a higher level is already verified or reached, so lower levels are
        // drawn black and not evaluated. finalTextSz becomes true when any level is newly reached.
        boolean skiplevel3 = false;
        boolean skiplevel2 = false;
        boolean finalTextSz = false;

        // Reset before the evaluation, because the value is only raised below and would otherwise
        // keep a stale value from an earlier refresh.
        meetVerificationLevel = 0;

        ImageView verifiLevelImage = (ImageView)findViewById(R.id.damage_3_image);
        TextView verifiLevelText = (TextView)findViewById(R.id.damage_3_text);
        verifiLevelText.setText(String.format("%d%%", raid.damageVerificationLevel3));

        // Colours: grey means not reached, green means verified, amber means reached but not yet
        // verified, and black means covered by a higher level. Level 3 is green for any verified
        // level of 3 or more and amber when the percentage reaches its threshold.
        int levelColor = greyColor;
        if (verificationLevel >= 3) {
            skiplevel3 = true;
            levelColor = greenColor;
        }
        else if (per >= raid.damageVerificationLevel3) {
            skiplevel3 = true;
            finalTextSz = true;
            levelColor = amberColor;
            meetVerificationLevel = 3;
        }

        verifiLevelText.setTextColor(levelColor);
        verifiLevelImage.setColorFilter(GFun.colorFilterFromColor(levelColor));

        verifiLevelImage = (ImageView)findViewById(R.id.damage_2_image);
        verifiLevelText = (TextView)findViewById(R.id.damage_2_text);
        verifiLevelText.setText(String.format("%d%%", raid.damageVerificationLevel2));

        levelColor = greyColor;

        // Level 2 is checked for an exact verified match before the skip test. With verified level
        // 2 and 35% against a level-3 threshold of 30, level 3 is amber (meet 3) and level 2 stays
        // green.
        if (verificationLevel == 2) {
            levelColor = greenColor;
            skiplevel2 = true;
        }
        else if (skiplevel3) {
            levelColor = blackColor;
        }
        else if (per >= raid.damageVerificationLevel2) {

            skiplevel2 = true;
            finalTextSz = true;
            levelColor = amberColor;
            meetVerificationLevel = Math.max(meetVerificationLevel, 2);
        }

        verifiLevelText.setTextColor(levelColor);
        verifiLevelImage.setColorFilter(GFun.colorFilterFromColor(levelColor));

        verifiLevelImage = (ImageView)findViewById(R.id.damage_1_image);
        verifiLevelText = (TextView)findViewById(R.id.damage_1_text);
        verifiLevelText.setText(String.format("%d%%", raid.damageVerificationLevel1));

        levelColor = greyColor;

        // Worked example with thresholds 10, 20 and 30, verified level 1 and 23.45%: level 3 is
        // grey, level 2 is amber with meet 2, and level 1 is green. Verification is then required.
        if (verificationLevel == 1) {
            levelColor = greenColor;
        }
        else if (skiplevel3 || skiplevel2) {
            levelColor = blackColor;
        }
        else if (per >= raid.damageVerificationLevel1) {
            levelColor = amberColor;
            finalTextSz = true;
            meetVerificationLevel = Math.max(meetVerificationLevel, 1);
        }

        verifiLevelText.setTextColor(levelColor);
        verifiLevelImage.setColorFilter(GFun.colorFilterFromColor(levelColor));



        verifiLevelText = (TextView)findViewById(R.id.damage_contribution_text);
        // Truncates to one decimal, for example 23.45 becomes 234.5, then 234 after floor, then
        // 23.4. This happens after the threshold checks, so the rounding never changes a level
        // result.
        per = Math.floor(per * 10) / 10;


        String pasteString = String.format("%.1f%%", per);

        // Zero or negative contribution shows a dash placeholder instead of "0.0%".
        if (per <= 0) {
            pasteString = "——";
        }

        String text1 = String.format("%s: %s", getString(R.string.damage_contribution_based_on_scan_entry), pasteString);

        Spannable spanSearchString = new SpannableString(text1);
        // Styles only the number inside the localized label. If the number cannot be found, the
        // text is set without styling.
        int spanStart = text1.indexOf(pasteString);
        int spanEnd = spanStart + pasteString.length();
        if (spanStart >= 0) {
            // set spanned data color
            spanSearchString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanSearchString.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanSearchString.setSpan(new RelativeSizeSpan(1.133f), spanStart, spanEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        verifiLevelText.setText(spanSearchString, TextView.BufferType.SPANNABLE);

        // final text
        verifiLevelText = (TextView)findViewById(R.id.verification_final_step_text);
        Button verifyNowButton = (Button)findViewById(R.id.dc_verify_now);
        // The verification prompt and the verify-now button show only when a level was newly
        // reached. The same condition sets requireVerification, which the calls below depend on.
        if (finalTextSz) {
            verifiLevelText.setVisibility(View.VISIBLE);
            verifyNowButton.setVisibility(View.VISIBLE);
            requireVerification = true;
        }
        else {
            verifiLevelText.setVisibility(View.GONE);
            verifyNowButton.setVisibility(View.GONE);
            requireVerification = false;
        }

        // Order matters: the tab state, the finish page and the button title all read
        // requireVerification, which was just set above.
        updateTabView();
        updatePage2VerifiedView();

        updateButtonTitleFromIndex(currentSelectedTabIndex);
    }

    /**
     * Slides both sections together: a shift of -screenWidth shows the finish page and 0 shows the
     * improve page. Other index values change no position, but they are still recorded and update
     * the title.
     */
    void switchToTabIndex(int index, boolean animate) {

        View view = findViewById(R.id.section_improve);
        View view1 = findViewById(R.id.section_finish);

        currentSelectedTabIndex = index;

        if (index == 1) {
            // swith to finish page
            if (animate) {
                // The animated path uses view property animations. The immediate path sets the
                // same translation for initial or forced switches.
                view.animate().translationX(GFun.getScreenWidth() * -1);
                view1.animate().translationX(GFun.getScreenWidth() * -1);
            }
            else {
                view.setTranslationX(GFun.getScreenWidth() * -1);
                view1.setTranslationX(GFun.getScreenWidth() * -1);
            }
        }
        else if (index == 0) {
            // swith to imporve page
            if (animate) {
                view.animate().translationX(0);
                view1.animate().translationX(0);
            }
            else {
                view.setTranslationX(0);
                view1.setTranslationX(0);
            }
        }

        updateButtonTitleFromIndex(index);
    }

    void startOverlayButtonPressed() {
        startPogoBase();
    }

    void verifyButtonPressed() {
        // Verification needs storage write permission. If it is denied, the request goes through
        // MainActivity's shared instance, or is skipped when there is none, and the method
        // returns. The user has to press again after granting.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
                MainActivity ma = MainActivity.getSharedInstance();
                if (ma != null) {
                    ActivityCompat.requestPermissions(ma,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WRITE_STORAGE_REQ_CODE);
                }

            return;
        }

        // Global flags mark that a raid is being verified and that no raid is being hosted. The
        // save object keeps a snapshot of the raid, the result, the search strings, the validation
        // string and the reached level for the verification flow.
        DATA_M.getM().verifyingRaid = true;
        DamageVerificationSaveObj saveObj = new DamageVerificationSaveObj();
        saveObj.raid = raid;
        saveObj.result = result;
        saveObj.generalSearchPasteString = generalSearchPasteString;
        saveObj.pokemonAllRaidArray = pokemonAllRaidArray;
        saveObj.validationStr = generateValidationString();
        saveObj.meetVerificationLevel = meetVerificationLevel;
        DATA_M.getM().verifySaveObj = saveObj;
        DATA_M.getM().hostingRaid = false;

        // Turns off the floating overlay's IV mode and button image before the switch, if the
        // overlay exists.
        Pokefly pokefly = Pokefly.getInstance();
        if (pokefly != null) {
            pokefly.updateIVButtonImage(false);
            pokefly.setIVisionActive(false);
        }

        // copy
        copyVerificationSearchStr(false);

        startPogoForce();
    }

    /**
     * Does nothing until the asynchronous general-counter string is available. Otherwise it logs,
     * copies the string and confirms with a short toast.
     */
    void copyGeneralCountersString() {
        if (generalSearchPasteString != null) {
            FirebaseAnalytics fba = FirebaseAnalytics.getInstance(this);
            Bundle params = null;

            fba.logEvent("dmg_contri_general_copy", params);

            ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getString(R.string.copy_general_counters_search_string), generalSearchPasteString);
            clipboard.setPrimaryClip(clip);

            Toast.makeText(this, getString(R.string.general_counters_search_string_copied), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds one no-moveset cell: a tap opens the scan, a shadow badge shows for shadow == 1, the
     * name is bold, and the image comes from the cache or a background load.
     */
    void updateNoMoveCell(final BattlePokemonObject poke, final ImageView blockImageView, ImageView label_shadow
            , TextView textBlock, View cell) {

        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoScanDetails(poke);
            }
        });
        if (poke.shadow == 1) {
            label_shadow.setVisibility(View.VISIBLE);
        }
        else {
            label_shadow.setVisibility(View.GONE);
        }

        String nameString = poke.pokemonName();
        Spannable spanBlock = new SpannableString(nameString);
        // The span covers the whole name, from index 0 to its length.
        int startPos = nameString.indexOf(nameString);
        int endPos = startPos + nameString.length();
        spanBlock.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBlock.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textBlock.setText(spanBlock , TextView.BufferType.SPANNABLE);

        final int cornerRadius = (int) cpUtils.dp2px(getResources(), 5);

        // Cache key priority: the linked scan's local image id, then effectiveImageId, then the
        // boss-data image id. The background load below follows the same order for its source.
        final String memCacheKeyFinal;
        if (poke.linkedScan != null) {
            memCacheKeyFinal = poke.linkedScan.effectiveLocalImageId();
        }
        else if (poke.effectiveImageId != null) {
            memCacheKeyFinal = poke.effectiveImageId;
        }
        else {
            memCacheKeyFinal = DATA_M.getM().pokedexImageId(poke.pokemonNum, poke.form);
        }

        Drawable backg = GFun.getBackgroundDrawable(cornerRadius, GFun.getColorC(R.color.md_grey_100, this),
                GFun.getColorC(R.color.md_grey_300, this), (int)cpUtils.dp2px(getResources(), 1));
        blockImageView.setBackground(backg);

        // first try to retrieve the image from mem cache
        RoundedBitmapDrawable roundedBitmapDrawable = null;
        if (memCacheKeyFinal != null) {
            roundedBitmapDrawable = DATA_M.getM().getBitmapFromMemCache(memCacheKeyFinal);
        }

        // The image is dimmed to 40% opacity when there is no mega image, and shown fully opaque
        // otherwise.
        if (poke.linkedScan != null) {
            blockImageView.setAlpha(poke.linkedScan.doesNotHaveMegaImage() ? 0.4f : 1.0f);
        }
        else {
            blockImageView.setAlpha(poke.doesNotHaveMegaImage ? 0.4f : 1.0f);
        }

        if(roundedBitmapDrawable != null) {
            blockImageView.setImageDrawable(roundedBitmapDrawable);
        }
        else {
            // On a cache miss the bitmap is loaded off the main thread. If the scan image cannot
            // be loaded, it falls back to the boss-data image, and a placeholder is used when
            // nothing loads at all.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // load image
                    Bitmap bmpImage = null;

                    if (poke.linkedScan != null) {
                        bmpImage = DATA_M.getM().loadImage(poke.linkedScan.effectiveLocalImageId(), true);
                    }
                    else if (poke.effectiveImageId != null) {
                        bmpImage = DATA_M.getM().loadImage(poke.effectiveImageId, true);
                    }

                    if (bmpImage == null) {
                        // fall back to the pokedex image
                        bmpImage = DATA_M.getM().getPokedexImage(poke.pokemonNum, poke.form, false);
                    }

                    if (bmpImage != null) {
                        // The bitmap is cropped square so that the rounded corners are even on all
                        // sides.
                        bmpImage = GFun.cropImgeToSquare(bmpImage);
                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bmpImage);

                        // apply corner radius
                        float dpViewSize = cpUtils.dp2px(getResources(), 60);
                        // The corner radius is scaled from view pixels to bitmap pixels against a
                        // 60 dp view. At 3x density, 5 dp is 15 px and the view is 180 px, so a
                        // 360 px bitmap gets 15 × 360 / 180 = 30.
                        roundedBitmapDrawable.setCornerRadius(cornerRadius * bmpImage.getWidth()/dpViewSize);

                        // View updates and caching are posted to the main looper, because views
                        // may only be touched on the UI thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                                     @Override
                                                                     public void run() {

                                                                         Log.d( "UI thread", "I am the UI thread");
                                                                         blockImageView.setImageDrawable(roundedBitmapDrawable);

                                                                         if (memCacheKeyFinal != null) {
                                                                             // cache for next load
                                                                             DATA_M.getM().addBitmapToMemoryCache(memCacheKeyFinal, roundedBitmapDrawable);
                                                                         }

                                                                     }
                                                                 }
                        );
                    }
                    else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                                     @Override
                                                                     public void run() {

                                                                         Log.d( "UI thread", "I am the UI thread");
                                                                         blockImageView.setImageResource(R.drawable.placeholder_poke);

                                                                     }
                                                                 }
                        );
                    }
                }
            });



        }

    }

    /**
     * Maps the six party slots to indices 0 to 5. attackers must have at least six entries, which
     * updateDmgModal checks before calling this, or get throws.
     */
    void setButtonClickForParty(BattlePartyView battlePartyView, final ArrayList<BattlePokemonObject> attackers) {
        View slotView = battlePartyView.findViewById(R.id.pokemon1);
        slotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                teamPokemonPressedAtIndex(0, attackers);
            }
        });
        slotView = battlePartyView.findViewById(R.id.pokemon2);
        slotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                teamPokemonPressedAtIndex(1, attackers);
            }
        });
        slotView = battlePartyView.findViewById(R.id.pokemon3);
        slotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                teamPokemonPressedAtIndex(2, attackers);
            }
        });
        slotView = battlePartyView.findViewById(R.id.pokemon4);
        slotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                teamPokemonPressedAtIndex(3, attackers);
            }
        });
        slotView = battlePartyView.findViewById(R.id.pokemon5);
        slotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                teamPokemonPressedAtIndex(4, attackers);
            }
        });
        slotView = battlePartyView.findViewById(R.id.pokemon6);
        slotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                teamPokemonPressedAtIndex(5, attackers);
            }
        });
    }

    /**
     * Only attackers with a linked scan open details. The scan list passed on keeps just those
     * scans, and the index is counted among them. For example, with attackers [A with scan, B
     * without scan, C with scan], tapping C gives the list [A, C] and index 1. Scans are matched
     * by reference.
     */
    void teamPokemonPressedAtIndex(final int index, final ArrayList <BattlePokemonObject> attackers) {
        BattlePokemonObject tmpObj = attackers.get(index);
        if (tmpObj.linkedScan != null) {
            // set the main vc pass by data
            ArrayList <ScanResultObject> regPokemons = new ArrayList<>();
            int i = 0;
            int passByIndex = -1;
            for (BattlePokemonObject obj : attackers) {
                if (obj.linkedScan != null) {
                    regPokemons.add(obj.linkedScan);
                    if (obj.linkedScan == tmpObj.linkedScan) {
                        passByIndex = i;
                    }
                    i++;
                }
            }
            DATA_M.getM().passBy.scanGroupData = regPokemons;
            DATA_M.getM().passBy.scanGroupIndex = passByIndex;

            Intent intent = new Intent(this, ScanDetailsActivity.class);
            intent.putExtra("ScanResultId", tmpObj.linkedScan.id);
            startActivity(intent);
        }
    }

    public void gotoBattleSim(DefenderPlaceholderObject defener) {
        Intent intent = new Intent(this, SimulationSettingActivity.class);

        // The boss list is copied into a new list before it is handed to the simulator through
        // passBy.
        ArrayList <DefenderPlaceholderObject> list = new ArrayList<>();
        list.addAll(pokemonAllRaidArray);

        DATA_M.getM().passBy.raidList = list;
        DATA_M.getM().passBy.battleSimStartDefener = defener;

        startActivity(intent);
    }

    /**
     * Opens one scan as a group of one, with the flag that makes the details screen show its
     * no-moveset prompt. Attackers without a linked scan do nothing.
     */
    void gotoScanDetails(final BattlePokemonObject poke) {
        if (poke.linkedScan != null) {
            // set the main vc pass by data
            ArrayList <ScanResultObject> regPokemons = new ArrayList<>();
            regPokemons.add(poke.linkedScan);

            DATA_M.getM().passBy.scanGroupData = regPokemons;
            DATA_M.getM().passBy.scanGroupIndex = 0;
            DATA_M.getM().passBy.showNoMoveModal = true;

            Intent intent = new Intent(this, ScanDetailsActivity.class);
            intent.putExtra("ScanResultId", poke.linkedScan.id);
            startActivity(intent);
        }
    }

    /**
     * The first event is always logged. Only a non-empty string logs the second event and replaces
     * the clipboard, so an empty result leaves the clipboard as it was.
     */
    void copyVerificationSearchStr(boolean showToast) {
        String validationString = generateValidationString();
        FirebaseAnalytics fba = FirebaseAnalytics.getInstance(this);
        Bundle params = null;

        fba.logEvent("damage_verification_search_str_copy", params);

        if (!GFun.isEmptyString(validationString)) {
            // log event
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.logEvent("verification_search_copy", null);

            ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("verification search string", validationString);
            clipboard.setPrimaryClip(clip);

            if (showToast) {
                Toast.makeText(this, getString(R.string.verification_search_string_copied), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Runs updateViews first, then logs pass or fail against damageDealtRequired and rebuilds the
     * improve page: instructions, party and no-moveset cells.
     */
    void updateDmgModal(ServerRaid raid, RaidEstimateResultObj result, RaidNoMoveObj noMoveObj) {
        updateViews(noMoveObj);

        double per = result.damageDealt * 100;

        // set analysistics info
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = null;

        // Pass or fail is judged on the unrounded percentage. For example, 19.99 against a
        // requirement of 20 logs a fail.
        if (per < raid.damageDealtRequired) {
            params = null;
            mFirebaseAnalytics.logEvent("dmg_contri_fail", params);
        }
        else {
            params = null;
            mFirebaseAnalytics.logEvent("dmg_contri_pass", params);
        }

        raid.getRaidId();

        // display analysis

        TextView footerTextBlock = (TextView)findViewById(R.id.dc_text_7);
        View noMoveBelowDivider = (View)findViewById(R.id.no_poke_divider);
        TextView headerTextBlock2 = (TextView)findViewById(R.id.dc_text_9);
        View noMoveAboveDivider = (View)findViewById(R.id.no_poke_padding);

        TextView step1TextBlock = (TextView)findViewById(R.id.dc_text_2);
        TextView curImageLevelText = (TextView)findViewById(R.id.dc_text_3);
        TextView importTextBlock = (TextView)findViewById(R.id.dc_text_4);
        TextView scriptTextBlock = (TextView)findViewById(R.id.dc_text_5);
        TextView curImageLevelTopText = (TextView)findViewById(R.id.dc_text_6);
        TextView curImageLevelMidText = (TextView)findViewById(R.id.dc_text_8);
        TextView curImageLevelBotText = (TextView)findViewById(R.id.dc_text_8_2);

        step1TextBlock.setVisibility(View.VISIBLE);
        curImageLevelText.setVisibility(View.VISIBLE);
        importTextBlock.setVisibility(View.VISIBLE);
        scriptTextBlock.setVisibility(View.VISIBLE);
        curImageLevelTopText.setVisibility(View.VISIBLE);
        curImageLevelMidText.setVisibility(View.VISIBLE);
        curImageLevelBotText.setVisibility(View.VISIBLE);

        // The footer text shows only when the raid has no host join requirements.
        if (raid.hostJoinRequirement.size() > 0) {
            footerTextBlock.setVisibility(View.GONE);
        }
        else {
            footerTextBlock.setVisibility(View.VISIBLE);
        }

        String turnOffString = getString(R.string.dc_import_1);

        Spannable spanTurnOff = new SpannableString(turnOffString);
        // A null language code is treated as empty, so the default tokens are used.
        String curLangStr = GFun.CURRENT_LOCAL(this);
        if (curLangStr == null) {
            curLangStr = "";
        }

        // Bolds the IV token in dc_import_1. The spaces around it keep it from matching "IV"
        // inside longer words. French drops the leading space, and the CJK codes use no spaces. If
        // the token is not found, no span is added.
        String ivString = " IV ";

        if (curLangStr.equals("fre")) {
            ivString = "IV ";
        }
        else if (curLangStr.equals("jap") || curLangStr.equals("kor") || curLangStr.equals("ch-s") || curLangStr.equals("ch-t")) {
            ivString = "IV";
        }

        int spanStart = turnOffString.indexOf(ivString);
        int spanEnd = spanStart + ivString.length();
        if (spanStart >= 0) {
            spanTurnOff.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanTurnOff.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The second bold token is the moveset label, with spacing or wording that depends on the
        // language so that it matches how the translated sentence writes it.
        ivString = String.format(" %s ", getString(R.string.block_moveset));

        if (curLangStr.equals("ger")) {
            ivString = String.format(" %s", getString(R.string.block_moveset));
        }
        else if (curLangStr.equals("fre")) {
            ivString = String.format(" %s", getString(R.string.block_moveset));
        }
        else if (curLangStr.equals("it")) {
            ivString = String.format(" %s", getString(R.string.block_moveset));
        }
        else if (curLangStr.equals("por_br")) {
            ivString = " Ataques";
        }
        else if (curLangStr.equals("spa")) {
            ivString = " conjunto de movimientos";
        }
        else if (curLangStr.equals("jap") || curLangStr.equals("kor")) {
            ivString = getString(R.string.block_moveset);
        }
        else if (curLangStr.equals("ch-s") || curLangStr.equals("ch-t")) {
            ivString = "技能";
        }

        spanStart = turnOffString.indexOf(ivString);
        spanEnd = spanStart + ivString.length();
        if (spanStart >= 0) {
            spanTurnOff.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanTurnOff.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        curImageLevelMidText.setText(spanTurnOff, TextView.BufferType.SPANNABLE);

        // Bolds the two phrases in the general-counter tip. Each one is styled only if the tip
        // text contains it.
        turnOffString = getString(R.string.general_couner_search_string_tip);
        spanTurnOff = new SpannableString(turnOffString);
        ivString = getString(R.string.general_couner_search_string_tip_bold_1);
        spanStart = turnOffString.indexOf(ivString);
        spanEnd = spanStart + ivString.length();
        if (spanStart >= 0) {
            spanTurnOff.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanTurnOff.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        ivString = getString(R.string.general_couner_search_string_tip_bold_2);
        spanStart = turnOffString.indexOf(ivString);
        spanEnd = spanStart + ivString.length();
        if (spanStart >= 0) {
            spanTurnOff.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanTurnOff.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        importTextBlock.setText(spanTurnOff, TextView.BufferType.SPANNABLE);

        // show guide
        Button button = (Button)findViewById(R.id.dc_instructions);
        button.setVisibility(View.VISIBLE);

        // display team
        boolean hasTeam = false;

        View partyView = findViewById(R.id.battle_party);
        partyView.setVisibility(View.VISIBLE);
        View prediction_header = findViewById(R.id.battle_prediction_header);
        prediction_header.setVisibility(View.VISIBLE);



        BattlePokemonObject defender = new BattlePokemonObject();
        defender.initWithRaidBossNum(raid.pokeNum, raid.form, raid.teir);

        // The party view needs six members. With fewer, the team is treated as absent: the party
        // and its header are hidden and the alternative header text shows.
        if(result.teamArray.size() >= 6) {
            // update team
            hasTeam = true;
        }

        if (hasTeam) {
            BattlePartyView battlePartyView = (BattlePartyView)findViewById(R.id.battle_party);
            battlePartyView.updateWithPokemonList(result.teamArray);

            setButtonClickForParty(battlePartyView, result.teamArray);
        }

        // update no move
        ProgressBar activityIndicator = (ProgressBar)findViewById(R.id.ctrlActivityIndicator);

        View noMoveHeader = (View)findViewById(R.id.no_move_header);
        View noMoveSection = (View)findViewById(R.id.nm_section);

        boolean hasNoMove = noMoveObj.topPokeNoMove.size() > 0;

        if (!hasTeam) {
            headerTextBlock2.setVisibility(View.VISIBLE);
            prediction_header.setVisibility(View.GONE);
            partyView.setVisibility(View.GONE);
        }
        else {
            headerTextBlock2.setVisibility(View.GONE);
            prediction_header.setVisibility(View.VISIBLE);
            partyView.setVisibility(View.VISIBLE);
        }

        // The dividers depend on which sections are shown. The lower divider appears when neither
        // the team nor no-moveset cells exist, and the upper one when only no-moveset cells exist.
        if (!hasTeam && !hasNoMove) {
            noMoveBelowDivider.setVisibility(View.VISIBLE);
        }
        else {
            noMoveBelowDivider.setVisibility(View.GONE);
        }


        if (hasNoMove && !hasTeam) {
            noMoveAboveDivider.setVisibility(View.VISIBLE);
        }
        else {
            noMoveAboveDivider.setVisibility(View.GONE);
        }

        if (!hasNoMove) {
            activityIndicator.setVisibility(View.VISIBLE);
        }
        else {
            activityIndicator.setVisibility(View.INVISIBLE);
        }

        noMoveHeader.setVisibility(View.GONE);
        noMoveSection.setVisibility(View.GONE);

        // In the end the indicator is GONE when results exist and INVISIBLE, which keeps its
        // space, when there are none.
        if (noMoveObj.topPokeNoMove.size() > 0) {
            // update top 3 no move
            activityIndicator.setVisibility(View.GONE);

            View blockView1 = findViewById(R.id.nm_cell_1);
            ImageView block_image1 = (ImageView)findViewById(R.id.nm_poke_image_1);
            ImageView shadow_image1 = (ImageView)findViewById(R.id.nm_icon_shadow_1);
            TextView block_text1 = (TextView)findViewById(R.id.nm_name_text_1);

            View blockView2 = findViewById(R.id.nm_cell_2);
            ImageView block_image2 = (ImageView)findViewById(R.id.nm_poke_image_2);
            ImageView shadow_image2 = (ImageView)findViewById(R.id.nm_icon_shadow_2);
            TextView block_text2 = (TextView)findViewById(R.id.nm_name_text_2);

            View blockView3 = findViewById(R.id.nm_cell_3);
            ImageView block_image3 = (ImageView)findViewById(R.id.nm_poke_image_3);
            ImageView shadow_image3 = (ImageView)findViewById(R.id.nm_icon_shadow_3);
            TextView block_text3 = (TextView)findViewById(R.id.nm_name_text_3);

            // One result goes in the middle cell, with the side cells INVISIBLE so it stays
            // centred. Two results fill the first two cells. Three or more fill all three, and
            // further entries are not shown.
            if (noMoveObj.topPokeNoMove.size() == 1) {

                // skip poke 1
                updateNoMoveCell(noMoveObj.topPokeNoMove.get(0), block_image2, shadow_image2, block_text2, blockView2);

                blockView1.setVisibility(View.INVISIBLE);
                blockView2.setVisibility(View.VISIBLE);
                blockView3.setVisibility(View.INVISIBLE);
            }
            else if (noMoveObj.topPokeNoMove.size() == 2) {

                updateNoMoveCell(noMoveObj.topPokeNoMove.get(0), block_image1, shadow_image1, block_text1, blockView1);
                updateNoMoveCell(noMoveObj.topPokeNoMove.get(1), block_image2, shadow_image2, block_text2, blockView2);

                blockView1.setVisibility(View.VISIBLE);
                blockView2.setVisibility(View.VISIBLE);
                blockView3.setVisibility(View.INVISIBLE);
            }

            if (noMoveObj.topPokeNoMove.size() > 2) {
                updateNoMoveCell(noMoveObj.topPokeNoMove.get(0), block_image1, shadow_image1, block_text1, blockView1);
                updateNoMoveCell(noMoveObj.topPokeNoMove.get(1), block_image2, shadow_image2, block_text2, blockView2);
                updateNoMoveCell(noMoveObj.topPokeNoMove.get(2), block_image3, shadow_image3, block_text3, blockView3);

                blockView1.setVisibility(View.VISIBLE);
                blockView2.setVisibility(View.VISIBLE);
                blockView3.setVisibility(View.VISIBLE);
            }

            noMoveHeader.setVisibility(View.VISIBLE);
            noMoveSection.setVisibility(View.VISIBLE);
        }
        else {
            activityIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the content behind a progress bar and runs two asynchronous stages, a fast simulation
     * and then the no-moveset search. No new refresh can start until the inner handler runs.
     */
    void dmgModalRefresh(boolean force) {
        if (isRefreshing) {
            return;
        }

        isRefreshing = true;

        final View scrollView = findViewById(R.id.main_scrollView);
        final View buttonView = findViewById(R.id.button_view);
        final View progressBar = findViewById(R.id.main_progress_bar);

        scrollView.setVisibility(View.GONE);
        buttonView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // A forced refresh drops the cached simulation for this raid, split or not, so that a new
        // one is computed instead of the cached result being returned.
        if (force) {
            if (raid.splitNum > 0) {
                DATA_M.getM().battleM.removeIdSplitFromRaidCache(raid.getRaidIdSimple());
            }
            else {
                DATA_M.getM().battleM.removeIdFromRaidCache(raid.getRaidIdSimple());
            }
        }

        DATA_M.getM().battleM.startSimulationForDefenderFast(raid, new BattleSimulatorManager.SimFastHandler() {
            @Override
            public void finished(final RaidEstimateResultObj result) {
                // The least DPS comes from the new result of this refresh. The field is
                // replaced with the new result only inside the inner callback, just before the
                // views are updated.
                DATA_M.getM().battleM.searchForTopNoMovesetPoke(result.leastDPS
                        , raid, new BattleSimulatorManager.SimNoMoveHandler() {
                    @Override
                    public void finished(RaidNoMoveObj noMoveObj) {
                        // Content is shown and the guard is cleared before the views are filled
                        // from the new result.
                        isRefreshing = false;

                        scrollView.setVisibility(View.VISIBLE);
                        buttonView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);

                        DamageVerificationActivity.this.result = result;
                        updateDmgModal(raid, DamageVerificationActivity.this.result, noMoveObj);
                    }
                });
            }
        });
    }

    /**
     * Builds a team search string from the first six team members at most, then appends a comma
     * and the verification code. With team string S and code 42 the result is "S,42". A null team
     * gives an empty string, which copyVerificationSearchStr skips.
     */
    String generateValidationString() {
        String pasteString = null;

        if (result.teamArray != null) {
            int counter = 0;
            ArrayList<BattlePokemonObject> poke_temp_list = new ArrayList<BattlePokemonObject>();
            for (BattlePokemonObject poke : result.teamArray) {
                poke_temp_list.add(poke);
                counter++;

                if (counter >= 6) {
                    break;
                }
            }

            pasteString = DATA_M.getM().generateRaidTeamSearchStringScan(poke_temp_list, false);
            pasteString = String.format("%s,%d", pasteString, DATA_M.getM().verificationCode);
            return pasteString;

        }

        return "";
    }

    /**
     * Quick-mode entry point. It logs its own event, separate from the full-search button's event.
     */
    public void rcTopCounterPressed(ServerRaid raid) {
        FirebaseAnalytics fba = FirebaseAnalytics.getInstance(this);
        fba.logEvent("raid_counter_pressed", null);

        rcTopCounterPressed(raid, true);
    }

    public void rcTopCounterPressed(ServerRaid raid, boolean quickMode) {
        // Returns silently when the boss is not in local data, so no search starts and no boss is
        // stored.
        if (DATA_M.getM().pokemonByNumber(raid.pokeNum, raid.form) == null) {
            return;
        }

        DefenderPlaceholderObject defener = new DefenderPlaceholderObject();
        defener.setPokeNum(raid.pokeNum, raid.form);
        defener.teirLevel = raid.teir;
        // Stored before the search starts, so that onResume can open the simulator with this boss
        // once the search reports back through GlobalState.
        this.topCounterDefener = defener;

        SimulationSettingsFragment.findTopCounter(this, defener, null, quickMode, true,this);
        Log.v("pgTest", "top counter pressed");
    }

    /**
     * With ads off, the button bar's margins are removed, the ad background is hidden, and the
     * scroll view gets a fixed bottom padding so the last content clears the button bar.
     */
    public void removeAdViews() {
        LinearLayout view = (LinearLayout)findViewById(R.id.button_view);
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        marginParams.setMargins(0, 0, 0, 0);  // No Margin
        view.setLayoutParams(marginParams);

        ScrollView scrollView = (ScrollView)findViewById(R.id.main_scrollView);
        scrollView.setPadding(0, 0, 0, GFun.dp2px(getResources(), 63));

        LinearLayout view2 = (LinearLayout)findViewById(R.id.adbackground);
        view2.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Activity results, such as a screen-capture grant, go to MainActivity when it exists, or
        // otherwise to emptyHomeFragment.
        MainActivity ma = MainActivity.getSharedInstance();

        if (ma != null) {
            ma.screenCapActiveResult(requestCode, resultCode, data);
        }
        else {
            emptyHomeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
