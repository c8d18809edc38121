/*
 * Builds and drives a group of floating system-overlay windows that show one scan's appraisal.
 * These are a bottom panel with IV values, level, CP/HP, moves and a circular rating, plus square
 * buttons pinned to the two top corners. Every button action goes to the host's IVStatsCallBack
 * together with the cached scanResult. update() must run before attachView(): update stores the
 * scan and lazily creates the buttons, and attachView adds those buttons to the WindowManager
 * while showAllViews reads the scan. The panel renders in plain IV mode or in PvP mode, chosen by
 * whether pvpResult is non-null, and tapping a league bubble or the PvP close control rewrites
 * that field and re-renders.
 */
package com.zalrarix.pokegenie;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalrarix.pokegenie.PvPIV.PvPCalcFullResult;
import com.zalrarix.pokegenie.PvPIV.PvPCalcResult;
import com.zalrarix.pokegenie.PvPIV.PvPIVBubbleView;
import com.zalrarix.pokegenie.PvPIV.PvPIVDetailsCell;
import com.zalrarix.pokegenie.PvPIV.PvPIvCalculator;
import com.zalrarix.pokegenie.circularProgress.DonutProgress;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds three kinds of state. The first is the ButterKnife-bound children of the inflated panel.
 * The second is the separately added button windows with their layout params. The third is the
 * flags (attached, inAppStyle, shortLayoutStyle, favButtonOpen) and PvP results that each update
 * call reads and rewrites.
 */
public class IVStatsView {
    /**
     * The fields in this block are filled by ButterKnife.bind at the end of the constructor, from
     * the panel inflated out of ivinfo_layout. They can therefore be used from any method after
     * construction, unlike the floating buttons, which stay null until the first update.
     */
    @BindView(R.id.single_iv_group) public LinearLayout singleIVSection;
    @BindView(R.id.iv_info_section) public LinearLayout infoSection;
    @BindView(R.id.view_poke_genie) public Button viewInPokeGenieButton;
    @BindView(R.id.delete_scan) public Button deleteScanButton;
    @BindView(R.id.iv_atk_value) public TextView atkValue;
    @BindView(R.id.iv_def_value) public TextView defValue;
    @BindView(R.id.iv_sta_value) public TextView staValue;
    @BindView(R.id.iv_atk_textView) public TextView atkText;
    @BindView(R.id.iv_def_textView) public TextView defText;
    @BindView(R.id.iv_sta_textView) public TextView staText;
    @BindView(R.id.iv_rate_textView) public TextView rateText;
    @BindView(R.id.iv_text_short) public TextView ivTextShort;

    @BindView(R.id.iv_move_section) public LinearLayout moveSection;
    @BindView(R.id.iv_move_quick) public TextView moveQuick;
    @BindView(R.id.iv_move_charge) public TextView moveCharge;
    @BindView(R.id.iv_move_charge2) public TextView moveCharge2;
    @BindView(R.id.legacy_stats_section) public LinearLayout legacyStatsSection;
    @BindView(R.id.legacy_stats_text) public TextView legacyStatsText;
    @BindView(R.id.iv_move_divider) public View moveDivider;

    @BindView(R.id.iv_move_off) public LinearLayout moveRateOffSection;
    @BindView(R.id.iv_move_rate_off) public TextView moveRateOffText;
    @BindView(R.id.iv_move_def) public LinearLayout moveRateDefSection;
    @BindView(R.id.iv_move_rate_def) public TextView moveRateDefText;

    @BindView(R.id.iv_shield) public ImageView shieldImage;
    @BindView(R.id.iv_sword) public ImageView swordImage;

    @BindView(R.id.iv_poke_name) public TextView pokeName;
    @BindView(R.id.iv_poke_CP) public TextView pokeCP;
    @BindView(R.id.iv_poke_hp) public TextView pokeHP;
    @BindView(R.id.iv_details_shadow) public ImageView detailsShadow;
    @BindView(R.id.iv_details_padding) public View detailsPadding;
    @BindView(R.id.iv_poke_level) public TextView pokeLevel;
    @BindView(R.id.iv_poke_level_text) public TextView pokeLevelText;
    @BindView(R.id.iv_cp_text) public TextView cpConstantLabel;
    @BindView(R.id.iv_hp_text) public TextView hpConstantLabel;
    @BindView(R.id.iv_stats_background) public View ivStatsBackground;

    // appraisal
    @BindView(R.id.iv_set_appraisal) public Button setAppraisalButton;
    /**
     * Wraps the circular rating and is only re-margined in the short layout. The donut itself
     * receives the percentages computed in update.
     */
    @BindView(R.id.iv_rating_section) public View ivRatingSection;
    @BindView(R.id.iv_progress_background) public FrameLayout progressBackground;
    @BindView(R.id.iv_donut_progress) public DonutProgress progress;

    @BindView(R.id.iv_padding_1) public View padding1;
    @BindView(R.id.iv_padding_2) public View padding2;
    @BindView(R.id.iv_padding_4) public View padding4;
    @BindView(R.id.iv_padding_5) public View padding5;
    @BindView(R.id.iv_padding_6) public View padding6;

    @BindView(R.id.iv_divider) public View divider;
    @BindView(R.id.all_comb_button) public Button allCombButton;

    // pvp iv
    @BindView(R.id.pvp_iv_view) public LinearLayout pvpIvView;
    @BindView(R.id.pvp_iv_close) public FrameLayout pvpIvClose;
    @BindView(R.id.pvp_iv_divider) public LinearLayout pvpIvDivider;
    @BindView(R.id.pvp_iv_divider_top) public View pvpIvDividerTop;
    @BindView(R.id.pvp_iv_divider_bottom) public View pvpIvDividerBottom;
    @BindView(R.id.pvp_iv_pin) public FrameLayout pvpIvPin;
    @BindView(R.id.pvp_iv_pin_image) public ImageView pvpIvPinImage;
    @BindView(R.id.pvp_iv_details) public FrameLayout pvpIvDetails;
    @BindView(R.id.pvp_iv_details_layout) public LinearLayout pvpIvDetailsBackground;
    @BindView(R.id.pvp_iv_title) public LinearLayout pvpIvTitle;
    @BindView(R.id.pvp_iv_title_text) public TextView pvpIvTitleText;
    @BindView(R.id.pvp_iv_title_buddy) public ImageView pvpIvTitleBuddy;
    @BindView(R.id.pvp_iv_title_shadow) public ImageView pvpIvTitleShadow;

    @BindView(R.id.iv_edit_stats) public ImageButton editButton;

    /**
     * Guards attachView and removeView so that each of the eight windows is added once and removed
     * once. It becomes true at the end of attachView and false at the end of removeView.
     */
    boolean attached = false;
    public LinearLayout layout;
    /**
     * Also the object cast to the callback in the constructor, so the context and the callback are
     * the same instance.
     */
    Context mContext;
    /**
     * Stays null until the first attachView. The fav-button resize and removeView both go through
     * it, so those paths need the views to be attached first.
     */
    WindowManager windowManager;
    /**
     * Panel window parameters: full screen width, content height, anchored bottom-centre. They are
     * built once in the constructor and reused on every attach.
     */
    public final WindowManager.LayoutParams layoutParams;

    /**
     * Holds the shared overlay ad container while attached. attachView moves the container in and
     * removeView empties the frame again.
     */
    @BindView(R.id.overlay_adview_layout) public ViewGroup adViewFrame;

    /**
     * Receives every user action. It is set by casting the context, so it can never be null after
     * construction.
     */
    private IVStatsCallBack callback;

    // buttons
    public final int buttonSize = 44;
    /**
     * Together with buttonSize (44dp) this gives a 52dp pitch. That pitch matches the hard-coded y
     * offsets 15, 67, 119 and 171dp used for the right-hand button column.
     */
    public final int buttonSeperation = 8;
    /**
     * Inflated lazily from fav_button_layout on the first update. Its width is toggled between
     * 44dp and 224dp as the favourite picker collapses and expands.
     */
    public LinearLayout favLayout;
    private LinearLayout favBackgroundLayout;

    /**
     * Each button's params are built once, when its button is created in update, and are then
     * handed to addView by attachView.
     */
    public WindowManager.LayoutParams arcLayoutParams;
    public ImageButton arcButton;
    public WindowManager.LayoutParams moveLayoutParams;
    public ImageButton moveButton;
    public WindowManager.LayoutParams calculatorLayoutParams;
    public ImageButton calculatorButton;
    public WindowManager.LayoutParams pvpLayoutParams;
    public Button pvpButton;
    /**
     * Final because it is created in the constructor, where its window flags are chosen from the
     * dismiss-on-touch setting. Creating the close button in update only sets its position and
     * size.
     */
    public final WindowManager.LayoutParams closeButtonLayoutParams;
    public ImageButton closeButton;
    public WindowManager.LayoutParams pokedexLayoutParams;
    public ImageButton pokedexButton;
    public WindowManager.LayoutParams appraisalLayoutParams;
    public WindowManager.LayoutParams favButtonLayoutParams;
    /**
     * Filled in index order 0 to 5. A button's list index is exactly the value written to
     * scanResult.favSelection when it is picked.
     */
    public ArrayList<ImageButton> favButtons;
    /**
     * Set only by setIsInAppStyle. When true, update skips the short layout and hides the info
     * section. updatePvPIV moves the PvP calculation to a background thread, and the move button
     * always uses its highlighted style.
     */
    private boolean inAppStyle = false;

    // PvP data
    private boolean curPvP = false;
    /**
     * When non-null the panel renders in PvP mode for this league result. Bubble taps set it; the
     * PvP close control and mega scans clear it.
     */
    public PvPCalcResult pvpResult = null;
    /**
     * Full multi-league result. It is computed on demand and cached so that gotoPvPIV and later
     * updates can reuse it.
     */
    public PvPCalcFullResult pvpFullResult = null;

    // cached scan
    public ScanResultObject scanResult;

    /**
     * Recomputed by every update from the screen height, and read afterwards by updatePvPIvBubble
     * to choose the compact bubble style.
     */
    private boolean shortLayoutStyle = false;

    /**
     * Whether the favourite picker is expanded. update resets it to false, and favButtonPressed
     * flips it at the end of each tap.
     */
    private boolean favButtonOpen = false;

    public void clearup() {
    }

    /**
     * Throws ClassCastException if the context does not implement IVStatsCallBack. The panel is
     * inflated with a null root, so the root's XML layout_ attributes are ignored and the window
     * parameters alone decide its size.
     */
    public IVStatsView(Context c) {
        mContext = c;
        callback = (IVStatsCallBack) c;
        LayoutInflater layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = (LinearLayout) layoutInflater.inflate(R.layout.ivinfo_layout, null);
        int LAYOUT_FLAG;
        // TYPE_SYSTEM_ALERT is deprecated from Android O on, and apps targeting O or later must
        // use TYPE_APPLICATION_OVERLAY. The same choice is repeated in buttonLayout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // FLAG_NOT_FOCUSABLE keeps the overlay from taking key or input-method focus, so the app
        // underneath keeps receiving keys. It also implies FLAG_NOT_TOUCH_MODAL, so touches
        // outside the window reach the windows below.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                flags,
                PixelFormat.TRANSLUCENT);

        // The dismiss-on-touch setting is only consulted on Android Q and newer. Older versions,
        // or a null settings instance, leave it false.
        boolean dismissOnTouch = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PokeGenieSettings sharedSettings  = PokeGenieSettings.getInstance();
            if (sharedSettings != null) dismissOnTouch = sharedSettings.shouldDismissOverlayOnTouch();
        }
        int flags2 = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // FLAG_WATCH_OUTSIDE_TOUCH makes the close button's window receive ACTION_OUTSIDE for
        // touches anywhere else. FLAG_NOT_TOUCH_MODAL still lets those touches reach what is
        // underneath. Only this one window gets the flag, so a single outside touch produces at
        // most one close callback.
        if (dismissOnTouch) flags2 = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        closeButtonLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                flags2,
                PixelFormat.TRANSLUCENT
        );

        // Only the panel gets bottom gravity here. Each button sets its own top-corner gravity
        // when it is created in update.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // Binding runs last because it needs the inflated layout. It also wires the @OnClick
        // methods below to their buttons.
        ButterKnife.bind(this, layout);
    }

    @OnClick(R.id.view_poke_genie)
    public void viewInPokeGenie() {
        callback.viewInPokeGenie(scanResult);
    }

    @OnClick(R.id.delete_scan)
    public void deleteScan() {
        callback.deleteScan(scanResult);
    }

    @OnClick(R.id.iv_set_appraisal)
    public void setAppraisal() {
        callback.appraisalPressed(scanResult);
    }

    @OnClick(R.id.iv_edit_stats)
    public void editStats() {
        callback.editStatsPressed(scanResult);
    }

    @OnClick(R.id.all_comb_button)
    public void allCombPressed() {
        callback.ShowAllIVPressed(scanResult);
    }

    /**
     * The two PvP divider halves report 0 for the top and 1 for the bottom, so the callback can
     * tell which was tapped.
     */
    @OnClick(R.id.pvp_iv_divider_top)
    public void pvpIvInfoPressed() {
        callback.pvpIvInfoPressed(0);
    }

    @OnClick(R.id.pvp_iv_divider_bottom)
    public void pvpIvInfoPressed2() {
        callback.pvpIvInfoPressed(1);
    }

    /**
     * Precondition: update has already run, so that the floating buttons exist and scanResult is
     * set. A repeat call while attached skips addView, since adding a view twice throws. It still
     * re-shows everything, logs the analytics event again and re-parents the ad container.
     */
    public void attachView(WindowManager wm) {
        // Runs before the attached check, so a panel hidden by hideAllViews becomes visible again
        // even when its windows are already attached.
        showAllViews();
        FirebaseAnalytics.getInstance(mContext).logEvent("IV_Stats_Shown", null);
        if (!attached) {
            // The same eight views are removed by removeView. The close button uses the
            // constructor-built params; all the other buttons use params created in update.
            wm.addView(closeButton, closeButtonLayoutParams);
            wm.addView(layout, layoutParams);
            wm.addView(arcButton, arcLayoutParams);
            wm.addView(moveButton, moveLayoutParams);
            wm.addView(calculatorButton, calculatorLayoutParams);
            wm.addView(pvpButton, pvpLayoutParams);
            wm.addView(pokedexButton, pokedexLayoutParams);
            wm.addView(favLayout, favButtonLayoutParams);
        }
        // Clears any focus held by the close button and asks the panel root for it, whether or not
        // the windows were just added.
        closeButton.setFocusable(false);
        closeButton.clearFocus();
        layout.clearFocus();
        layout.requestFocus();


        // Stored only after the windows are added, because the fav-button resize and removeView
        // both use it later.
        windowManager = wm;
        // Make adView visible
        if (!DATA_M.getM().disableAds) {
            // add AdView to view
            if (DATA_M.getM().maxBackgroundViewOverlay != null && DATA_M.getM().maxAdViewOverlay != null) {
                // adding adView
                ViewGroup parentView = (ViewGroup) DATA_M.getM().maxBackgroundViewOverlay.getParent();
                // A View can have only one parent, and addView throws IllegalStateException for a
                // child that already has one. The shared ad container is therefore detached from
                // wherever it currently sits before it is moved into adViewFrame.
                if (parentView != null) parentView.removeView(DATA_M.getM().maxBackgroundViewOverlay);
                adViewFrame.addView(DATA_M.getM().maxBackgroundViewOverlay);
            }
            // Overlay ads are resumed even when no ad container was available to insert.
            DATA_M.getM().resumeOverlayAds();
        } else {
            // hide
            adViewFrame.setVisibility(View.GONE);
        }
        attached = true;
    }

    /**
     * Does nothing unless attachView has run. Emptying adViewFrame first frees the shared ad
     * container so it can be given to another parent later. If windowManager is null only the flag
     * is reset.
     */
    public void removeView() {
        if (!attached) return;
        adViewFrame.removeAllViews();
        if (windowManager != null) {

            windowManager.removeView(layout);
            windowManager.removeView(closeButton);
            windowManager.removeView(calculatorButton);
            windowManager.removeView(pokedexButton);
            windowManager.removeView(pvpButton);
            windowManager.removeView(moveButton);
            windowManager.removeView(arcButton);
            windowManager.removeView(favLayout);
        }
        attached = false;
    }

    /**
     * Hides without detaching the windows, so a later showAllViews or attachView can bring them
     * back without calling addView again.
     */
    public void hideAllViews() {
        layout.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        calculatorButton.setVisibility(View.GONE);
        pvpButton.setVisibility(View.GONE);
        pokedexButton.setVisibility(View.GONE);
        moveButton.setVisibility(View.GONE);
        arcButton.setVisibility(View.GONE);
        favLayout.setVisibility(View.GONE);
    }

    /**
     * Needs scanResult to be non-null because of the arc-button check below, so update must have
     * run.
     */
    public void showAllViews() {
        layout.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        calculatorButton.setVisibility(View.VISIBLE);
        pvpButton.setVisibility(View.VISIBLE);
        pokedexButton.setVisibility(View.VISIBLE);
        moveButton.setVisibility(View.VISIBLE);
        // The arc button stays hidden whenever the scan reports newIVSystemStrict; every other
        // view is made visible.
        if(scanResult.newIVSystemStrict()){
            arcButton.setVisibility(View.GONE);
        }else{
            arcButton.setVisibility(View.VISIBLE);
        }
        favLayout.setVisibility(View.VISIBLE);

        // Restores full opacity on every window, so an earlier alpha change on any of them is
        // undone when they are shown again.
        layout.setAlpha(1.0f);
        closeButton.setAlpha(1.0f);
        calculatorButton.setAlpha(1.0f);
        pvpButton.setAlpha(1.0f);
        pokedexButton.setAlpha(1.0f);
        moveButton.setAlpha(1.0f);
        arcButton.setAlpha(1.0f);
        favLayout.setAlpha(1.0f);
    }


    /**
     * Drops the references to the panel root and to the six floating buttons. favLayout and the
     * bound child views are kept. update creates each button only when its field is null, so a
     * later update would build fresh buttons.
     */
    public void clear() {
        layout = null;
        closeButton = null;
        calculatorButton = null;
        pvpButton = null;
        pokedexButton = null;
        moveButton = null;
        arcButton = null;
    }

    /**
     * Performs the same callback as the move button. It is the handler attached to the moves
     * section in update.
     */
    void showMoveScreen() {
        callback.movesetPressed(scanResult);
    }

    /**
     * Returns a new params object on every call, so each button window owns its own instance.
     * Example: 44dp at a density of 3.0 gives a 132 by 132 px window.
     */
    public WindowManager.LayoutParams buttonLayout() {
        int LAYOUT_FLAG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        WindowManager.LayoutParams btnLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                flags,
                PixelFormat.TRANSLUCENT
        );

        btnLayoutParams.width = (int) cpUtils.dp2px(mContext.getResources(), buttonSize);
        btnLayoutParams.height = (int) cpUtils.dp2px(mContext.getResources(), buttonSize);

        return btnLayoutParams;
    }


    // purified stats gain 2 points each, capped at 15
    int purifyStats(int val, boolean purified) {
        // Raises a purified stat by 2 and caps it at 15; other values pass through unchanged.
        // Examples: 14 gives 16, capped to 15; 9 gives 11; 9 with purified false stays 9.
        int finalVal = val;
        if (purified) {
            finalVal += 2;
            finalVal = Math.min(finalVal, 15);
        }
        return finalVal;
    }

    /**
     * Must be called before update, which reads inAppStyle. shortLayoutStyle is cleared here, and
     * update keeps it false afterwards because its height check is skipped in-app. padding6 is
     * made visible only here.
     */
    public void setIsInAppStyle() {
        infoSection.setVisibility(View.GONE);
        adViewFrame.setVisibility(View.GONE);

        viewInPokeGenieButton.setVisibility(View.GONE);
        deleteScanButton.setVisibility(View.GONE);
        setAppraisalButton.setVisibility(View.GONE);

        padding1.setVisibility(View.GONE);
        padding2.setVisibility(View.GONE);
        padding4.setVisibility(View.GONE);
        padding5.setVisibility(View.GONE);
        padding6.setVisibility(View.VISIBLE);

        shortLayoutStyle = false;
        inAppStyle = true;
    }

    /**
     * Convenience overload that renders without the background fade-in.
     */
    public void update(ScanResultObject sr, boolean recalcPvP) {
        update(sr, recalcPvP, false);
    }

    /**
     * Re-renders every view from sr, and the order of steps matters. scanResult is stored first
     * because the listeners and the helper update methods read the field. The PvP result is
     * refreshed before isPvP is derived. Each button is created before updateButtons and
     * updateFavButtonBorder touch its params or views.
     */
    public void update(ScanResultObject sr, boolean recalcPvP, boolean animated) {
        scanResult = sr;

        // Mega scans always render in plain IV mode, whatever league was selected before.
        if (sr.isMegaPokemon()) pvpResult = null;

        // Recalculates only while already in PvP mode. pvpResult is then reloaded from the scan's
        // stored selection; if the scan stores none, it becomes null and the panel falls back to
        // IV mode.
        if (pvpResult != null && recalcPvP) {
            pvpFullResult = PvPIvCalculator.sharedInstance().calcResultForScan(scanResult);
            scanResult.updatePvPFullResult(pvpFullResult);
            pvpResult = scanResult.pvpResult();
        }
        boolean isPvP = pvpResult != null;

        // mark as read
        if (sr.unread) {
            // Clears the unread flag once and persists it, so later updates of the same scan skip
            // the file write.
            sr.unread = false;
            DATA_M.getM().saveScanResultToFile(sr);
        }

        // Editing is offered for every scan except buddy-boosted ones.
        editButton.setVisibility(View.VISIBLE);
        if (scanResult.buddyBoost) {
            editButton.setVisibility(View.GONE);
        }

        // Listeners are reassigned on every update. Their bodies read the fields at tap time, not
        // the values that were current when update ran.
        pvpIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pvpClosePressed();
            }
        });

        pvpIvPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A result whose form is "Unknown" cannot be pinned, so the tap is ignored and
                // nothing is saved.
                if (pvpResult != null && pvpResult.form != null && pvpResult.form.equals("Unknown")) {
                    return;
                }
                // Toggles the pin. On pinning, if the scan stores no PvP result yet, the one on
                // screen is stored and the PvP button's colour is refreshed. Unpinning leaves any
                // stored result in place.
                scanResult.pvpPinned = !scanResult.pvpPinned;
                if (scanResult.pvpPinned && scanResult.pvpResult() == null) {
                    scanResult.updatePvPResult(pvpResult);
                    updatePvPButton();
                }
                DATA_M.getM().saveScanResultToFile(scanResult);
                updatePinView();
            }
        });

        // Cleared on every update so at most one details cell exists, and none in IV mode.
        pvpIvDetails.removeAllViews();

        if (isPvP) {
            PvPIVDetailsCell cell = new PvPIVDetailsCell(mContext);
            cell.setCompactStyle();

            // The event flag is true when the scan's species-and-form id appears in the event
            // evolution list. The cell receives it to adjust its display.
            String pid = GFun.uniquePokeId(scanResult.getPokemonNumber(), scanResult.form);
            boolean event = DATA_M.getM().eventEvolutionPokeList.contains(pid);
            cell.updateCellWithResult(pvpResult, false, event);

            cell.updateCheck(scanResult.pvpSelected);

            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the league of whatever result is shown at tap time, or -1 if pvpResult
                    // has been cleared since.
                    int league = pvpResult != null ? pvpResult.league : -1;
                    gotoPvPIV(league);
                }
            });

            pvpIvDetails.addView(cell);

            // The level-40 check is made only when the matching PvP preference is on; otherwise
            // ivLvl40Change stays false.
            boolean includeLvl40IvChange = DATA_M.getM().pvpIvPreferences.calcLvl40Legacy;
            PokemonObject pobj = DATA_M.getM().pokemonByNumber(pvpResult.pokeNum, pvpResult.form);
            boolean ivLvl40Change = false;
            if (includeLvl40IvChange) {
                ivLvl40Change = DATA_M.getM().pokePvPIvWillChange(pobj, pvpResult.league, true);
            }
            // Only one badge is shown, and levelUpper above 98 takes precedence. Example:
            // levelUpper 99 with a level-40 change shows the happy face, while levelUpper 50 with
            // a change shows the level-40 icon.
            if (pvpResult.levelUpper > 98 || ivLvl40Change) {
                if (pvpResult.levelUpper > 98) {
                    pvpIvTitleBuddy.setImageResource(R.drawable.happy_face);
                } else if (ivLvl40Change) {
                    pvpIvTitleBuddy.setImageResource(R.drawable.ic_level40);
                }
                pvpIvTitleBuddy.setVisibility(View.VISIBLE);
            } else {
                pvpIvTitleBuddy.setVisibility(View.GONE);
            }
            // Only shadow values 1 and 2 show a badge: 1 gets the shadow icon, 2 gets the purified
            // icon. Any other value hides it.
            boolean isShadow = pvpResult.shadow == 1 || pvpResult.shadow == 2;
            if (isShadow) {
                pvpIvTitleShadow.setVisibility(View.VISIBLE);
                if (pvpResult.shadow == 1) {
                    pvpIvTitleShadow.setImageResource(R.drawable.ic_shadow);
                    pvpIvTitleShadow.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.SHADOW_IMAGE_UICOLOR, mContext)));
                } else if (pvpResult.shadow == 2) {
                    pvpIvTitleShadow.setImageResource(R.drawable.ic_purified);
                    pvpIvTitleShadow.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.PURIFIED_IMAGE_UICOLOR, mContext)));
                }
            } else {
                pvpIvTitleShadow.setVisibility(View.GONE);
            }

            // In PvP mode the title and details background replace the plain divider; the else
            // branch below reverses all three.
            pvpIvTitle.setVisibility(View.VISIBLE);
            pvpIvDetailsBackground.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);

            // The title text and pin colour are refreshed only when the species is found. If the
            // lookup returns null, both keep what the previous update set.
            PokemonObject pobj2 = DATA_M.getM().pokemonByNumber(pvpResult.pokeNum, pvpResult.form);
            if (pobj2 != null) {
                String titleStr = String.format(mContext.getString(R.string.pvp_iv_for), pobj2.localizedName());
                String blockCpStr = "";
                // Only results with status 2 get a " (label maxCP)" suffix.
                if (pvpResult.status == 2) {
                    blockCpStr = String.format(" (%s %d)", mContext.getString(R.string.block_max_cp), pvpResult.maxCP);
                }
                String formString = "";
                // The form suffix is added only for mega species, and is wrapped as " (form)" only
                // when the short form is non-empty.
                if (pobj2.isMegaPokemon()) {
                    formString = DATA_M.getM().getFormShort(pobj2.form);
                }
                if (!GFun.isEmptyString(formString)) {
                    formString = String.format(" (%s)", formString);
                }
                String fullTitle = String.format("%s%s%s", titleStr, formString, blockCpStr);

                Spannable wordtoSpan = new SpannableString(fullTitle);
                // Spans are placed by indexOf, so each styles the first occurrence of its part
                // within the composed title.
                if (GFun.isValidString(titleStr)) {
                    int st1 = fullTitle.indexOf(titleStr);
                    int en1 = st1 + titleStr.length();
                    wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), st1, en1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), st1, en1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (GFun.isValidString(formString)) {
                    int st2 = fullTitle.indexOf(formString);
                    int en2 = st2 + formString.length();
                    wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.MEGA_COLOR, mContext)), st2, en2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }


                pvpIvTitleText.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
                updatePinView();
            }
        } else {
            pvpIvTitle.setVisibility(View.GONE);
            divider.setVisibility(View.VISIBLE);
            pvpIvDetailsBackground.setVisibility(View.GONE);
        }

        // The background starts fully transparent and animates to opaque over 300 ms. Only this
        // one view is animated.
        if (animated) {
            ivStatsBackground.setAlpha(0);

            List<Animator> animatorList = new ArrayList<Animator>();
            animatorList.add(ObjectAnimator.ofFloat(ivStatsBackground, "alpha", 0, 1));

            ObjectAnimator[] animatorSet = animatorList.toArray(new ObjectAnimator[animatorList.size()]);
            AnimatorSet as = new AnimatorSet();
            as.playTogether(animatorSet);
            as.setDuration(300);
            as.start();
        }


        curPvP = isPvP;


        // Example: 1080 px at density 3.0 gives 360dp wide; 2340 px gives 780dp high.
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        float screenWidthDp = screenWidth / mContext.getResources().getDisplayMetrics().density;
        float screenHeightPixels = mContext.getResources().getDisplayMetrics().heightPixels;
        float screenHeightDp = screenHeightPixels / mContext.getResources().getDisplayMetrics().density;

        favButtonOpen = false;
        // When a second charged move exists, all three move labels drop one size step to fit three
        // chips in a row.
        boolean hasCharge2 = GFun.isValidString(scanResult.chargeMove2);
        int dynamicTextSizeOffset = 0;
        // Width buckets: 345dp or less is small (offset -5), 400dp or less is medium (offset -3),
        // anything wider keeps the layout's sizes. Example: 360dp is medium; 411dp falls into the
        // last branch, which sets only the move label sizes.
        if (screenWidthDp <= 345) {
            atkText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            defText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            staText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            staValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
            defValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
            atkValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
            moveQuick.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 - (hasCharge2 ? 1 : 0));
            moveCharge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 - (hasCharge2 ? 1 : 0));
            moveCharge2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 - (hasCharge2 ? 1 : 0));
            pokeName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            pokeCP.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            pokeHP.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            pokeLevel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            pokeLevelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            cpConstantLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            hpConstantLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            viewInPokeGenieButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            deleteScanButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

            // The offset is used later only for the rating text sizes of 20 and 26.
            dynamicTextSizeOffset = -5;
        } else if (screenWidthDp <= 400) {

            atkText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            defText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            staText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            staValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            defValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            atkValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            moveQuick.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13 - (hasCharge2 ? 1 : 0));
            moveCharge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13 - (hasCharge2 ? 1 : 0));
            moveCharge2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13 - (hasCharge2 ? 1 : 0));
            pokeName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            pokeCP.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            pokeHP.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            pokeLevel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            pokeLevelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            cpConstantLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            hpConstantLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            viewInPokeGenieButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            deleteScanButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            setAppraisalButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

            dynamicTextSizeOffset = -3;
        } else {
            moveQuick.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 - (hasCharge2 ? 1 : 0));
            moveCharge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 - (hasCharge2 ? 1 : 0));
            moveCharge2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 - (hasCharge2 ? 1 : 0));
        }

        // Example: 780dp high in overlay mode is short. The offset then becomes at least -3
        // smaller: a wide screen goes from 0 to -3, and a small screen keeps its -5.
        if (screenHeightDp < 800 && !inAppStyle) {
            shortLayoutStyle = true;
            dynamicTextSizeOffset = Math.min(-3, dynamicTextSizeOffset);
        } else {
            shortLayoutStyle = false;
        }

        // Each floating button is built once and reused on later updates. The arc button sits 15dp
        // from the right edge and 171dp from the top.
        if (arcButton == null) {
            arcButton = new ImageButton(mContext);
            arcButton.setScaleType(ImageView.ScaleType.FIT_XY);
            arcButton.setImageResource(R.drawable.arc_icon_thick_small);

            TypedValue outValue = new TypedValue();
            // Uses the theme's actionBarItemBackground as a touch foreground. View.setForeground
            // exists only from Android M, so older versions get no foreground.
            mContext.getTheme().resolveAttribute(android.R.attr.actionBarItemBackground, outValue, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                arcButton.setForeground(mContext.getDrawable(outValue.resourceId));
            }

            WindowManager.LayoutParams params = buttonLayout();
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.x = (int) cpUtils.dp2px(mContext.getResources(), 12 + 3);
            params.y = (int) cpUtils.dp2px(mContext.getResources(), 12 + 159);

            arcLayoutParams = params;

            arcButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.alignArcPressed(scanResult);

                }
            });
        }

        // Runs on every update because the arc button's colour depends on the current scan's level
        // data.
        updateArcButton();

        // The move button sits 67dp from the top in the right-hand column; its colours are set by
        // updateMoveButton.
        if (moveButton == null) {
            moveButton = new ImageButton(mContext);
            moveButton.setScaleType(ImageView.ScaleType.FIT_XY);

            TypedValue outValue = new TypedValue();
            mContext.getTheme().resolveAttribute(android.R.attr.actionBarItemBackground, outValue, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                moveButton.setForeground(mContext.getDrawable(outValue.resourceId));
            }

            WindowManager.LayoutParams params = buttonLayout();
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.x = (int) cpUtils.dp2px(mContext.getResources(), 12 + 3);
            params.y = (int) cpUtils.dp2px(mContext.getResources(), 12 + 55);
            moveLayoutParams = params;

            moveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.movesetPressed(scanResult);

                }
            });
        }

        updateMoveButton();

        // The calculator button's colours are fixed at creation, and it sits 119dp from the top in
        // the right-hand column.
        if (calculatorButton == null) {
            calculatorButton = new ImageButton(mContext);
            calculatorButton.setScaleType(ImageView.ScaleType.FIT_XY);

            int color = GFun.getColorC(R.color.md_green_600, mContext);
            calculatorButton.setColorFilter(GFun.colorFilterFromColor(color));
            calculatorButton.setBackgroundResource(R.drawable.corner_radius_green);
            calculatorButton.setImageResource(R.drawable.calculator_icon);

            TypedValue outValue = new TypedValue();
            mContext.getTheme().resolveAttribute(android.R.attr.actionBarItemBackground, outValue, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                calculatorButton.setForeground(mContext.getDrawable(outValue.resourceId));
            }

            WindowManager.LayoutParams params = buttonLayout();
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.x = (int) cpUtils.dp2px(mContext.getResources(), 12 + 3);
            params.y = (int) cpUtils.dp2px(mContext.getResources(), 12 + 107);
            calculatorLayoutParams = params;

            calculatorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.calculatorPressed(scanResult);
                }
            });
        }

        // The PvP button sits at the top of the right-hand column. A tap opens the PvP screen with
        // league -1.
        if (pvpButton == null) {
            pvpButton = new Button(mContext);
            pvpButton.setText("PvP");
            pvpButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            pvpButton.setTypeface(null, Typeface.BOLD);
            pvpButton.setAllCaps(false);

            TypedValue outValue = new TypedValue();
            mContext.getTheme().resolveAttribute(android.R.attr.actionBarItemBackground, outValue, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pvpButton.setForeground(mContext.getDrawable(outValue.resourceId));
            }

            WindowManager.LayoutParams params = buttonLayout();
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.x = (int) cpUtils.dp2px(mContext.getResources(), 12 + 3);
            params.y = (int) cpUtils.dp2px(mContext.getResources(), 12 + 3);
            pvpLayoutParams = params;

            pvpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoPvPIV(-1);
                }
            });
        }

        // Recolours the PvP button for the current scan's pvpSelected flag on every update.
        updatePvPButton();

        // The close button reuses the params built in the constructor. It sits 11dp from the
        // top-left corner and measures 50dp, which is larger than the 44dp of the other buttons.
        if (closeButton == null) {
            closeButton = new ImageButton(mContext);
            closeButton.setImageResource(R.drawable.ic_close_white_36dp);

            TypedValue outValue = new TypedValue();
            mContext.getTheme().resolveAttribute(android.R.attr.actionBarItemBackground, outValue, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                closeButton.setForeground(mContext.getDrawable(outValue.resourceId));
            }

            int color = GFun.getColorC(R.color.md_blue_grey_700, mContext);
            closeButton.setColorFilter(GFun.colorFilterFromColor(color));
            closeButton.setBackgroundResource(R.drawable.corner_radius_grey);

            closeButtonLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            closeButtonLayoutParams.x = (int) cpUtils.dp2px(mContext.getResources(), 12 - 1);
            closeButtonLayoutParams.y = (int) cpUtils.dp2px(mContext.getResources(), 12 - 1);
            closeButtonLayoutParams.width = (int) cpUtils.dp2px(mContext.getResources(), 44 + 6);
            closeButtonLayoutParams.height = (int) cpUtils.dp2px(mContext.getResources(), 44 + 6);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.IVStatsClosed(scanResult);
                }
            });

            // ACTION_OUTSIDE only reaches this listener when the window has
            // FLAG_WATCH_OUTSIDE_TOUCH, which the constructor sets under the same condition.
            boolean dismissOnTouch = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                PokeGenieSettings sharedSettings  = PokeGenieSettings.getInstance();
                if (sharedSettings != null) {
                    dismissOnTouch = sharedSettings.shouldDismissOverlayOnTouch();
                }
            }
            if (dismissOnTouch) {
                closeButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Returning false leaves the event unconsumed, so ordinary click handling
                        // on the close button still works.
                        if(MotionEvent.ACTION_OUTSIDE == motionEvent.getActionMasked())
                            callback.IVStatsClosed(scanResult);
                        return false;
                    }
                });
            }
        }

        // Runs after all buttons exist, because it writes to moveLayoutParams and
        // calculatorLayoutParams.
        updateButtons();

        // The favourite picker starts collapsed to a 44dp square at 15dp from the left and 67dp
        // from the top, directly under the close button.
        if (favLayout == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            favLayout = (LinearLayout) layoutInflater.inflate(R.layout.fav_button_layout, null);
            favBackgroundLayout = favLayout.findViewById(R.id.fav_backgroundView);

            TypedValue outValue = new TypedValue();
            mContext.getTheme().resolveAttribute(android.R.attr.actionBarItemBackground, outValue, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                favBackgroundLayout.setForeground(mContext.getDrawable(outValue.resourceId));
            }

            WindowManager.LayoutParams params = buttonLayout();
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = (int) cpUtils.dp2px(mContext.getResources(), 12 + 3);
            params.y = (int) cpUtils.dp2px(mContext.getResources(), 12 + 55);
            params.width = (int) cpUtils.dp2px(mContext.getResources(), 44);
            params.height = (int) cpUtils.dp2px(mContext.getResources(), 44);
            favButtonLayoutParams = params;


            // Buttons are added in index order 0 to 5, and each listener passes its own index to
            // favButtonPressed.
            favButtons = new ArrayList<ImageButton>();
            ImageButton buttonTemp = favLayout.findViewById(R.id.fav_button_0);
            buttonTemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    favButtonPressed(0);
                }
            });
            favButtons.add(buttonTemp);
            buttonTemp = favLayout.findViewById(R.id.fav_button_1);
            buttonTemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    favButtonPressed(1);
                }
            });
            favButtons.add(buttonTemp);
            buttonTemp = favLayout.findViewById(R.id.fav_button_2);
            buttonTemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    favButtonPressed(2);
                }
            });
            favButtons.add(buttonTemp);
            buttonTemp = favLayout.findViewById(R.id.fav_button_3);
            buttonTemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    favButtonPressed(3);
                }
            });
            favButtons.add(buttonTemp);
            buttonTemp = favLayout.findViewById(R.id.fav_button_4);
            buttonTemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    favButtonPressed(4);
                }
            });
            favButtons.add(buttonTemp);

            buttonTemp = favLayout.findViewById(R.id.fav_button_5);
            buttonTemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    favButtonPressed(5);
                }
            });
            favButtons.add(buttonTemp);
        }


        // Sets the picker's border colour and the first button's star from favSelection on every
        // update.
        updateFavButtonBorder();


        // The pokedex button sits 119dp from the top in the left-hand column, with 10dp padding so
        // its icon is inset within the 44dp square.
        if (pokedexButton == null) {
            pokedexButton = new ImageButton(mContext);

            TypedValue outValue = new TypedValue();
            mContext.getTheme().resolveAttribute(android.R.attr.actionBarItemBackground, outValue, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pokedexButton.setForeground(mContext.getDrawable(outValue.resourceId));
            }

            int color = GFun.getColorC(R.color.md_red_400, mContext);
            pokedexButton.setColorFilter(GFun.colorFilterFromColor(color));
            pokedexButton.setBackgroundResource(R.drawable.corner_radius_red);
            pokedexButton.setImageResource(R.drawable.ic_pokedex300);
            pokedexButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int pp = (int) cpUtils.dp2px(mContext.getResources(), 10);
            pokedexButton.setPadding(pp, pp, pp, pp);

            WindowManager.LayoutParams params = buttonLayout();
            params.gravity = Gravity.TOP | Gravity.LEFT;

            params.x = (int) cpUtils.dp2px(mContext.getResources(), 12 + 3);
            params.y = (int) cpUtils.dp2px(mContext.getResources(), 12 + 107);

            pokedexLayoutParams = params;

            pokedexButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.pokedexPressed(scanResult);

                }
            });
        }

        // The legacy section is shown only when the scan carries a legacy time of scan.
        boolean haveLegacyStats = scanResult.legacyTimeOfScan != null;

        legacyStatsSection.setVisibility(haveLegacyStats ? View.VISIBLE : View.GONE);

        if (haveLegacyStats) {
            Date date = scanResult.legacyTimeOfScan;
            PokemonObject po = DATA_M.getM().pokemonByNumber(scanResult.getPokemonNumber(), scanResult.form);
            // Shows the species' base attack, defence and stamina as they stood on that date,
            // formatted as "(a-d-s)".
            legacyStatsText.setText(String.format("(%d-%d-%d)", po.baseAtk(date), po.baseDef(date),  po.baseSta(date)));
        }

        // pokemon name
        String pokeNameStr = scanResult.localizedName();

        String formNameShort = "";

        // A gender symbol is appended only for gendered scans whose localized name does not
        // already end with one.
        String genderSymbol = "";
        if (!scanResult.isGenderless() && !pokeNameStr.endsWith("♂") && !pokeNameStr.endsWith("♀")) {
            if (scanResult.isMale()) {
                genderSymbol = " ♂";
            } else if (scanResult.isFemale()) {
                genderSymbol = " ♀";
            }
        }

        // For the two species numbers tested here the form suffix is always left out; all others
        // look up the short form name.
        if (scanResult.getPokemonNumber() == 493 || scanResult.getPokemonNumber() == 773) {
            formNameShort = "";
        } else {
            formNameShort = DATA_M.getM().getFormShort(scanResult.form);
        }
        // A non-empty short form is wrapped as " (form)" and placed between the name and the
        // gender symbol.
        if (formNameShort.length() > 0) {
            formNameShort = String.format(" (%s)", formNameShort);
        }
        String fullName = String.format("%s%s%s", pokeNameStr, formNameShort, genderSymbol);
        Spannable wordtoSpan = new SpannableString( fullName );
        // Everything after the name gets a normal style; the name itself is then made bold and
        // dark.
        wordtoSpan.setSpan(new StyleSpan(Typeface.NORMAL), pokeNameStr.length(), fullName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int pokeNameStart = fullName.indexOf(pokeNameStr);
        wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), pokeNameStart, pokeNameStart + pokeNameStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), pokeNameStart, pokeNameStart + pokeNameStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The form part is shown slightly smaller, at 0.9 size, in grey, or in the mega colour for
        // mega scans.
        if (!GFun.isEmptyString(formNameShort)) {
            int formNameStart = fullName.indexOf(formNameShort);
            int color = GFun.getColorC(R.color.text_grey, mContext);
            if (scanResult.isMegaPokemon()) {
                color = GFun.getColorC(R.color.MEGA_COLOR, mContext);
            }
            wordtoSpan.setSpan(new ForegroundColorSpan(color), formNameStart, formNameStart + formNameShort.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new RelativeSizeSpan(0.9f), formNameStart, formNameStart + formNameShort.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        pokeName.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
        // shadowPokemon 1 shows the shadow icon and 2 the purified icon. Any other value hides the
        // badge and shows the padding view instead.
        if (scanResult.shadowPokemon == 1) {
            detailsShadow.setVisibility(View.VISIBLE);
            detailsPadding.setVisibility(View.GONE);
            detailsShadow.setImageResource(R.drawable.ic_shadow);
            detailsShadow.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.SHADOW_IMAGE_UICOLOR, mContext)));
        } else if (scanResult.shadowPokemon == 2) {
            detailsShadow.setVisibility(View.VISIBLE);
            detailsPadding.setVisibility(View.GONE);
            detailsShadow.setImageResource(R.drawable.ic_purified);
            detailsShadow.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.PURIFIED_IMAGE_UICOLOR, mContext)));
        } else {
            detailsShadow.setVisibility(View.GONE);
            detailsPadding.setVisibility(View.VISIBLE);
        }



        // The header shows the boosted CP and HP values from the scan.
        int boostedCP = scanResult.boostCP();
        int boostedHP = scanResult.boostHP();


        pokeCP.setText(String.valueOf(boostedCP));
        pokeHP.setText(String.valueOf(boostedHP));

        // Colour priority is mega first, then buddy boost, then default dark.
        if(scanResult.isMegaPokemon()) {
            pokeCP.setTextColor(GFun.getColorC(R.color.MEGA_COLOR, mContext));
            pokeHP.setTextColor(GFun.getColorC(R.color.MEGA_COLOR, mContext));
        } else if(scanResult.buddyBoost) {
            pokeCP.setTextColor(GFun.getColorC(R.color.BUDDY_COLOR, mContext));
            pokeHP.setTextColor(GFun.getColorC(R.color.BUDDY_COLOR, mContext));
        } else {
            pokeCP.setTextColor(GFun.getColorC(R.color.dark_black, mContext));
            pokeHP.setTextColor(GFun.getColorC(R.color.dark_black, mContext));
        }

        // One level shows "Level N"; several show "Levels lo-hi" using the first and last entries.
        // An empty array leaves both texts as they were.
        String[] levelArr = scanResult.pokemonLevelsString();

        if (levelArr.length == 1) {
            String levelStr = levelArr[0];
            if (scanResult.buddyBoost) {
                levelStr = DATA_M.getM().buddyBoostLevel(levelStr);
            }
            pokeLevelText.setText(GFun.capitalize(mContext.getString(R.string.level)));
            pokeLevel.setText(levelStr);
        } else if (levelArr.length > 1) {
            pokeLevelText.setText(GFun.capitalize(mContext.getString(R.string.levels)));

            String lowerLevel = levelArr[0];
            String upperLevel = levelArr[levelArr.length - 1];
            if (scanResult.buddyBoost) {
                lowerLevel = DATA_M.getM().buddyBoostLevel(lowerLevel);
                upperLevel = DATA_M.getM().buddyBoostLevel(upperLevel);
            }

            String levelStr = String.format("%s-%s", lowerLevel, upperLevel);
            pokeLevel.setText(levelStr);
        }

        if (scanResult.buddyBoost) {
            pokeLevel.setTextColor(GFun.getColorC(R.color.BUDDY_COLOR, mContext));
        } else {
            pokeLevel.setTextColor(GFun.getColorC(R.color.dark_black, mContext));
        }

        // The short layout shrinks the rating circle to 80% and tightens its margins.
        if (shortLayoutStyle) {
            progressBackground.setScaleX(0.8f);
            progressBackground.setScaleY(0.8f);
            GFun.setMargins(ivRatingSection, 0, GFun.dp2px(mContext.getResources(), 2), 0, GFun.dp2px(mContext.getResources(), -5));
            GFun.setMargins(progressBackground, GFun.dp2px(mContext.getResources(), 8), 0, GFun.dp2px(mContext.getResources(), 5), 0);
        }

        // All three values end up as percentages from 0 to 100. Example PvP: rankAvg 0.976 gives
        // progress 97.6. In IV mode the lower and upper bounds come from ivLower and ivUpper
        // multiplied by 100.
        float progressUpper;
        float progressLower;
        float progress;
        if (isPvP) {
            progressUpper = (float) pvpResult.rankUpper * 100;
            progressLower = (float) pvpResult.rankLower * 100;
            progress = (float) pvpResult.rankAvg;
        } else {
            progressUpper = scanResult.ivUpper * 100;
            progressLower = scanResult.ivLower * 100;
            progress = scanResult.ivPercentage;
        }
        progress *= 100;

        this.progress.isPvP = isPvP;
        this.progress.setProgress(progress);
        this.progress.setProgressUpper(progressUpper);
        this.progress.setProgressLower(progressLower);


        // A spread of more than 15 points switches the rating text to a range, and more than 30
        // also replaces the number with "?". Example: 62 to 80 (18) shows the range plus the
        // number; 55 to 90 (35) shows "?".
        float ivRangeDiff = progressUpper - progressLower;
        boolean tooMuchRangeForComfortableNumbers = ivRangeDiff > 15;

        TextView progressText = progressBackground.findViewById(R.id.iv_progress_text);
        TextView progressTextPvP = progressBackground.findViewById(R.id.iv_progress_text_pvp);
        TextView progressTextPercent = progressBackground.findViewById(R.id.iv_progress_percent);

        ImageView progressTextLeague = progressBackground.findViewById(R.id.iv_progress_league);
        TextView progressTextRank = progressBackground.findViewById(R.id.iv_progress_rank);
        LinearLayout progressTextRankBackground = progressBackground.findViewById(R.id.iv_progress_rank_background);
        View progressTextRankPadding = progressBackground.findViewById(R.id.iv_progress_rank_padding);

        // The rank padding is hidden by default and reappears below only for a single-digit rank
        // badge.
        progressTextRankPadding.setVisibility(View.GONE);
        if (isPvP) {
            progressText.setVisibility(View.GONE);
            progressTextPvP.setVisibility(View.VISIBLE);
            progressTextLeague.setVisibility(View.VISIBLE);

            // Great, ultra and little leagues each set an icon. Any other league value leaves the
            // previously shown icon in place.
            if (pvpResult.league == PvPIvCalculator.LEAGUE_GREAT) {
                progressTextLeague.setImageResource(R.drawable.great_league);
            } else if (pvpResult.league == PvPIvCalculator.LEAGUE_ULTRA) {
                progressTextLeague.setImageResource(R.drawable.ultra_league);
            } else if (pvpResult.league == PvPIvCalculator.LEAGUE_LITTLE) {
                progressTextLeague.setImageResource(R.drawable.little_cup);
            }

            // The rank badge appears only when both bounds map to the same rank number and that
            // number is 99 or lower.
            int rankLowerB = PvPIvCalculator.rankPercentileToNumer(pvpResult.rankLower);
            int rankUpperB = PvPIvCalculator.rankPercentileToNumer(pvpResult.rankUpper);

            if (rankLowerB == rankUpperB && rankUpperB <= 99) {
                progressTextRankBackground.setVisibility(View.VISIBLE);
                boolean twoDigits = rankUpperB >= 10;
                int topN = 0;
                // Rank 1 uses COLOR3 and other ranks COLOR2. COLOR1 then overrides both whenever
                // rankUpper is below 0.98.
                if (rankUpperB == 1) {
                    topN = GFun.getColorC(R.color.PVP_IV_COLOR3, mContext);
                } else {
                    topN = GFun.getColorC(R.color.PVP_IV_COLOR2, mContext);
                }

                if (!twoDigits) {
                    progressTextRankPadding.setVisibility(View.VISIBLE);
                }

                // Example: rank 1 with rankUpper 0.97 still ends up with COLOR1.
                if (pvpResult.rankUpper < 0.98)
                    topN = GFun.getColorC(R.color.PVP_IV_COLOR1, mContext);


                // The badge background is an 11dp-rounded near-white fill with a 2dp border in the
                // rank colour.
                int cornerRadius = (int) cpUtils.dp2px(mContext.getResources(), 11);
                int borderThickness = (int) cpUtils.dp2px(mContext.getResources(), 2);
                Drawable background = GFun.getBackgroundDrawable(cornerRadius, Color.rgb(250, 250, 250), topN, borderThickness);

                progressTextRankBackground.setBackgroundDrawable(background);

                progressTextRank.setTextColor(topN);


                // Example: rank 7 becomes "#7", with the hash at 0.67 size and a full-size bold 7
                // plus padding. Rank 12 renders its digits at 0.8 size.
                String val = String.format("%d", rankUpperB);
                String fullTxt = String.format("#%s", val);

                Spannable rankSpan = new SpannableString( fullTxt );
                rankSpan.setSpan(new ForegroundColorSpan(topN), 0, fullTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                String hashSign = "#";
                int hashPos = fullTxt.indexOf(hashSign);
                rankSpan.setSpan(new ForegroundColorSpan(topN), hashPos, hashPos + hashSign.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                rankSpan.setSpan(new RelativeSizeSpan(0.67f), hashPos, hashPos + hashSign.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The number is searched for after the hash, so the hash itself is never matched.
                int spanStart = fullTxt.indexOf(val, hashPos + 1);
                rankSpan.setSpan(new ForegroundColorSpan(topN), spanStart, spanStart + val.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                rankSpan.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanStart + val.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                rankSpan.setSpan(new RelativeSizeSpan(twoDigits ? 0.8f : 1f), spanStart, spanStart + val.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                progressTextRank.setText(rankSpan, TextView.BufferType.SPANNABLE);
            } else {
                progressTextRankBackground.setVisibility(View.GONE);
            }
        } else {
            progressText.setVisibility(View.VISIBLE);
            progressTextPvP.setVisibility(View.GONE);
            progressTextLeague.setVisibility(View.GONE);
            progressTextRankBackground.setVisibility(View.GONE);
        }


        String progressStr = "";

        boolean hideRangePercentage = ivRangeDiff > 30;
        // IV mode rounds half up: 82.6 gives 83 and 82.4 gives 82.
        int percentageToDisplay = (int) (progress + 0.5f);

        if (hideRangePercentage) {
            progressStr = "?";
            progressTextPercent.setVisibility(View.GONE);
        } else {
            if (isPvP) {
                // PvP mode truncates instead: 97.6 gives 97, and values of 100 or more show "100".
                percentageToDisplay = (int) progress;
                if (progress >= 100) {
                    progressStr = "100";
                } else {
                    double val = progress;
                    val /= 100.0f;
                    val = GFun.pvpIv1Digit(val);

                    progressStr = String.format("%.1f", val);
                }
            } else {
                progressStr = String.format("%d", percentageToDisplay);
            }
            progressTextPercent.setVisibility(View.VISIBLE);
        }

        // In PvP mode a hidden range shows a bold "?" at 1.64 size in the PvP text view.
        if (isPvP) {
            Spannable progressSpan = new SpannableString(progressStr);
            if (hideRangePercentage) {
                progressSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, progressStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                progressSpan.setSpan(new RelativeSizeSpan(1.64f), 0, progressStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                progressTextPvP.setText(progressSpan, TextView.BufferType.SPANNABLE);
            } else {
                String val = String.format("%d", percentageToDisplay);

                // Bolds and enlarges the truncated integer wherever indexOf finds it in the
                // formatted string. The span is applied and both texts are set only when it is
                // found.
                int spanStart = progressStr.indexOf(val);
                if (spanStart >= 0) {
                    progressSpan.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanStart + val.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    progressSpan.setSpan(new RelativeSizeSpan(1.64f), spanStart, spanStart + val.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    progressText.setText(progressSpan, TextView.BufferType.SPANNABLE);

                    progressTextPvP.setText(progressSpan, TextView.BufferType.SPANNABLE);
                }
            }
        } else {
            // IV mode shows the plain rounded integer with no spans.
            progressText.setText(progressStr);
        }


        setAppraisalButton.setVisibility(View.GONE);


        // Ranges show in smaller grey text with the offset applied. PvP bounds go through
        // pvpIv1Digit and are shown with one decimal; IV bounds are shown as whole percentages.
        if (tooMuchRangeForComfortableNumbers) {
            rateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 + dynamicTextSizeOffset);
            rateText.setTextColor(GFun.getColorC(R.color.md_grey_500, mContext));

            if (isPvP) {
                double low = GFun.pvpIv1Digit(pvpResult.rankLower);
                double high = GFun.pvpIv1Digit(pvpResult.rankUpper);

                String txt = String.format("%s %.1f%% - %.1f%%", mContext.getString(R.string.pvp_iv_range), low, high);
                rateText.setText(txt);
            } else {
                rateText.setText(String.format("%s %.0f%% - %.0f%%", mContext.getString(R.string.iv_range), scanResult.ivLower * 100, scanResult.ivUpper * 100));
            }

        } else {
            // Example: with an offset of -3 the rating word is 23dp, coloured by the matching PvP
            // or IV progress colour.
            rateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26 + dynamicTextSizeOffset);

            String rateStr = isPvP ? DATA_M.getM().ivRatingForPvPPercentage(pvpResult.rankAvg) : DATA_M.getM().ivRatingForPercentage(scanResult.ivPercentage);
            rateText.setText(rateStr);
            if (isPvP) {
                rateText.setTextColor(DATA_M.getM().pvpProgressColor((float) pvpResult.rankAvg * 100, (float) pvpResult.rankLower * 100, (float) pvpResult.rankUpper * 100, mContext));
            } else {
                rateText.setTextColor(DATA_M.getM().progressColor(scanResult.ivPercentage * 100, scanResult.ivLower * 100, scanResult.ivUpper * 100, mContext));
            }
        }

        // The all-combinations button is hidden when exactly one IV combination remains or in the
        // short layout.
        if (scanResult.filteredPossibleIVs().size() == 1 || shortLayoutStyle) {
            allCombButton.setVisibility(View.GONE);
        } else {
            allCombButton.setVisibility(View.VISIBLE);
        }

        // Purified display applies only in PvP mode, when the scan is shadow (1) and the selected
        // result is the purified variant (2). IVs are then shown after purifyStats.
        boolean purified = isPvP && scanResult.shadowPokemon == 1 && pvpResult.shadow == 2;

        allCombButton.setText(String.format(mContext.getString(R.string.show_all_IV_comb), scanResult.filteredPossibleIVs().size()));

        // The short one-line IV text opens the all-combinations screen, unless the scan is marked
        // as having a single combination.
        ivTextShort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (scanResult.singleIVComb) return;
                allCombPressed();
            }
        });
        // The short layout replaces the three stat rows with one spannable line.
        if (shortLayoutStyle) {
            singleIVSection.setVisibility(View.GONE);
            ivTextShort.setVisibility(View.VISIBLE);

            String atkStr = GFun.capitalizeFully(mContext.getString(R.string.iv_ATK));
            String defStr = GFun.capitalizeFully(mContext.getString(R.string.iv_DEF));
            String staStr = GFun.capitalizeFully(mContext.getString(R.string.iv_STA));

            String firstAtkStr;
            String firstDefStr;
            String firstStaStr;
            String secondAtkStr = null;
            String secondDefStr = null;
            String secondStaStr = null;


            String staVal;
            // Equal bounds produce one number; otherwise "min-max", where the second number is
            // kept separately so it can be highlighted too.
            if (scanResult.minStaminaIV == scanResult.maxStaminaIV) {
                staVal = String.format("%d", purifyStats(scanResult.maxStaminaIV, purified));
                firstStaStr = staVal;
            } else {
                firstStaStr = String.format("%d", purifyStats(scanResult.minStaminaIV, purified));
                secondStaStr = String.format("%d", purifyStats(scanResult.maxStaminaIV, purified));
                staVal = String.format("%s-%s", firstStaStr, secondStaStr);
            }

            String atkVal;
            if (scanResult.minAttackIV == scanResult.maxAttackIV) {
                atkVal = String.format("%d", purifyStats(scanResult.maxAttackIV, purified));
                firstAtkStr = atkVal;
            } else {
                firstAtkStr = String.format("%d", purifyStats(scanResult.minAttackIV, purified));
                secondAtkStr = String.format("%d", purifyStats(scanResult.maxAttackIV, purified));
                atkVal = String.format("%s-%s", firstAtkStr, secondAtkStr);
            }

            String defVal;
            if (scanResult.minDefenseIV == scanResult.maxDefenseIV) {
                defVal = String.format("%d", purifyStats(scanResult.maxDefenseIV, purified));
                firstDefStr = defVal;
            } else {
                firstDefStr = String.format("%d", purifyStats(scanResult.minDefenseIV, purified));
                secondDefStr = String.format("%d", purifyStats(scanResult.maxDefenseIV, purified));
                defVal = String.format("%s-%s", firstDefStr, secondDefStr);
            }

            // Example: "Atk 15  /  Def 12-14  /  Sta 15", where each number is then highlighted by
            // position.
            String fullTxt = String.format("%s %s  /  %s %s  /  %s %s", atkStr, atkVal, defStr, defVal, staStr, staVal);

            Spannable ivSpan = new SpannableString( fullTxt );

            int color = GFun.getColorC(R.color.dark_black, mContext);
            if (purified) color = GFun.getColorC(R.color.PURIFIED_DARK_IMAGE_UICOLOR, mContext);

            // highlight each number, searching forward so equal values are matched in order
            int spanStart = fullTxt.indexOf(firstAtkStr, 0);
            // Example: with attack 15 and defence 15, the defence search starts after the first
            // slash, so it highlights the second 15 rather than the first.
            int spanEnd = spanStart + firstAtkStr.length();
            ivSpan.setSpan(new ForegroundColorSpan(color), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ivSpan.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ivSpan.setSpan(new RelativeSizeSpan(1.125f), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (GFun.isValidString(secondAtkStr)) {
                spanStart = fullTxt.indexOf(secondAtkStr, spanEnd);
                spanEnd = spanStart + secondAtkStr.length();
                ivSpan.setSpan(new ForegroundColorSpan(color), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ivSpan.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ivSpan.setSpan(new RelativeSizeSpan(1.125f), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Slashes are styled light grey, bold and at 0.8 size; each slash search starts right
            // after the previous number.
            spanStart = fullTxt.indexOf("/", spanEnd);
            ivSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_grey_300, mContext)), spanStart, spanStart + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ivSpan.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanStart + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ivSpan.setSpan(new RelativeSizeSpan(0.80f), spanStart, spanStart + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spanStart = fullTxt.indexOf(firstDefStr, spanStart + 1);
            spanEnd = spanStart + firstDefStr.length();
            ivSpan.setSpan(new ForegroundColorSpan(color), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ivSpan.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ivSpan.setSpan(new RelativeSizeSpan(1.125f), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (GFun.isValidString(secondDefStr)) {
                spanStart = fullTxt.indexOf(secondDefStr, spanEnd);
                spanEnd = spanStart + secondDefStr.length();
                ivSpan.setSpan(new ForegroundColorSpan(color), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ivSpan.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ivSpan.setSpan(new RelativeSizeSpan(1.125f), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            spanStart = fullTxt.indexOf("/", spanEnd);
            ivSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_grey_300, mContext)), spanStart, spanStart + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ivSpan.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanStart + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ivSpan.setSpan(new RelativeSizeSpan(0.80f), spanStart, spanStart + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spanStart = fullTxt.indexOf(firstStaStr, spanStart + 1);
            spanEnd = spanStart + firstStaStr.length();
            ivSpan.setSpan(new ForegroundColorSpan(color), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ivSpan.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ivSpan.setSpan(new RelativeSizeSpan(1.125f), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (GFun.isValidString(secondStaStr)) {
                spanStart = fullTxt.indexOf(secondStaStr, spanEnd);
                spanEnd = spanStart + secondStaStr.length();
                ivSpan.setSpan(new ForegroundColorSpan(color), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ivSpan.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ivSpan.setSpan(new RelativeSizeSpan(1.125f), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }


            // Highlighted numbers use the purified colour when purified applies, otherwise dark
            // black.
            ivTextShort.setText(ivSpan, TextView.BufferType.SPANNABLE);
        } else {
            // The long layout fills the three separate value views and their labels instead.
            singleIVSection.setVisibility(View.VISIBLE);
            ivTextShort.setVisibility(View.GONE);

            if (scanResult.minStaminaIV == scanResult.maxStaminaIV) {
                staValue.setText(String.format("%d", purifyStats(scanResult.maxStaminaIV, purified)));
            } else {
                staValue.setText(String.format("%d-%d", purifyStats(scanResult.minStaminaIV, purified), purifyStats(scanResult.maxStaminaIV, purified)));
            }
            if (scanResult.minAttackIV == scanResult.maxAttackIV) {
                atkValue.setText(String.format("%d", purifyStats(scanResult.maxAttackIV, purified)));
            } else {
                atkValue.setText(String.format("%d-%d", purifyStats(scanResult.minAttackIV, purified), purifyStats(scanResult.maxAttackIV, purified)));
            }
            if (scanResult.minDefenseIV == scanResult.maxDefenseIV) {
                defValue.setText(String.format("%d", purifyStats(scanResult.maxDefenseIV, purified)));
            } else {
                defValue.setText(String.format("%d-%d", purifyStats(scanResult.minDefenseIV, purified), purifyStats(scanResult.maxDefenseIV, purified)));
            }
            if (purified) {
                staValue.setTextColor(GFun.getColorC(R.color.PURIFIED_DARK_IMAGE_UICOLOR, mContext));
                atkValue.setTextColor(GFun.getColorC(R.color.PURIFIED_DARK_IMAGE_UICOLOR, mContext));
                defValue.setTextColor(GFun.getColorC(R.color.PURIFIED_DARK_IMAGE_UICOLOR, mContext));
            } else {
                staValue.setTextColor(GFun.getColorC(R.color.dark_black, mContext));
                atkValue.setTextColor(GFun.getColorC(R.color.dark_black, mContext));
                defValue.setTextColor(GFun.getColorC(R.color.dark_black, mContext));
            }

            // Labels are the capitalized localized stat names with " IV" appended.
            atkText.setText(GFun.capitalizeFully(mContext.getString(R.string.iv_ATK)) + " IV");
            defText.setText(GFun.capitalizeFully(mContext.getString(R.string.iv_DEF)) + " IV");
            staText.setText(GFun.capitalizeFully(mContext.getString(R.string.iv_STA)) + " IV");
        }

        // Tapping anywhere in the moves section opens the moveset screen.
        moveSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoveScreen();
            }
        });

        // max width of each move label
        int paddingAmt;
        // Maximum chip width. Example at 1080 px and density 3.0: (1080 - 210) / 3 = 290 px with
        // three moves, or (1080 - 378) / 2 = 351 px with two.
        if (hasCharge2) {
            paddingAmt = (screenWidth - (int) cpUtils.dp2px(mContext.getResources(), 70)) / 3;
        } else {
            paddingAmt = (screenWidth - (int) cpUtils.dp2px(mContext.getResources(), 126)) / 2;
        }

        moveQuick.setMaxWidth(paddingAmt);
        moveCharge.setMaxWidth(paddingAmt);
        moveCharge2.setMaxWidth(paddingAmt);

        // Hidden by default and shown only when the scan has a moveset.
        moveSection.setVisibility(View.GONE);
        if (scanResult.hasMoveset()) {
            moveSection.setVisibility(View.VISIBLE);
            if (hasCharge2) {
                moveDivider.setVisibility(View.VISIBLE);
            } else {
                moveDivider.setVisibility(View.GONE);
            }

            int radius = (int) cpUtils.dp2px(mContext.getResources(), 5);
            int moveColor;
            // Hidden Power is coloured by its hidden type when that type is known; other quick
            // moves use the quick-move colour.
            if (scanResult.quickMove != null && scanResult.quickMove.equalsIgnoreCase("Hidden Power") && scanResult.hiddenPowerType != null) {
                moveColor = DATA_M.getM().colorForType(scanResult.hiddenPowerType);
            } else {
                moveColor = DATA_M.getM().colorForQuickMove(scanResult.quickMove);
            }
            // The chips are rounded 5dp rectangles whose fill and border share the move colour,
            // with zero border width.
            Drawable sd = GFun.getBackgroundDrawable(radius, moveColor, moveColor, 0);
            moveQuick.setBackgroundDrawable(sd);
            moveQuick.setText(scanResult.localizedQuickMove());
            moveColor = DATA_M.getM().colorForChargeMove(scanResult.chargeMove);
            sd = GFun.getBackgroundDrawable(radius, moveColor, moveColor, 0);
            moveCharge.setBackgroundDrawable(sd);
            moveCharge.setText(scanResult.localizedChargedMove());
            if (hasCharge2) {
                moveCharge2.setVisibility(View.VISIBLE);
                moveColor = DATA_M.getM().colorForChargeMove(scanResult.chargeMove2);
                sd = GFun.getBackgroundDrawable(radius, moveColor, moveColor, 0);
                moveCharge2.setBackgroundDrawable(sd);
                moveCharge2.setText(scanResult.localizedChargedMove2());
            } else {
                moveCharge2.setVisibility(View.GONE);
            }


            // Move ratings come back as an array of offence first, then defence.
            String rank[] = DATA_M.getM().rankForMoveset(scanResult.quickMove, scanResult.chargeMove, scanResult.getPokemonObject(), scanResult.hpStab());

            // Rating badges appear only with a single charged move, in IV mode, and when at least
            // two ratings are returned.
            if (!hasCharge2 && !isPvP && rank != null && rank.length >= 2) {
                moveRateOffSection.setVisibility(View.VISIBLE);
                moveRateDefSection.setVisibility(View.VISIBLE);
                String rateOff = rank[0];
                int color = DATA_M.getM().colorForMoveRank(rateOff, mContext);
                int borderThickness = (int) cpUtils.dp2px(mContext.getResources(), 2);
                // Each badge is a transparent, rounded box with a 2dp border in the rating colour,
                // which also tints its icon and text.
                Drawable background = GFun.getBackgroundDrawable(radius, Color.argb(0, 0, 0, 0), color, borderThickness);

                moveRateOffSection.setBackground(background);
                moveRateOffText.setText(rateOff);
                moveRateOffText.setTextColor(color);
                swordImage.setColorFilter(GFun.colorFilterFromColor(color));

                // The defence badge is hidden for species that cannot defend gyms.
                if (!DATA_M.getM().cannotDefendGym(scanResult.getPokemonNumber(), scanResult.form)) {
                    moveRateDefSection.setVisibility(View.VISIBLE);
                    String rateDef = rank[1];
                    color = DATA_M.getM().colorForMoveRank(rateDef, mContext);
                    borderThickness = (int) cpUtils.dp2px(mContext.getResources(), 2);
                    background = GFun.getBackgroundDrawable(radius, Color.argb(0, 0, 0, 0), color, borderThickness);

                    moveRateDefSection.setBackground(background);
                    moveRateDefText.setText(rateDef);
                    moveRateDefText.setTextColor(color);
                    shieldImage.setColorFilter(GFun.colorFilterFromColor(color));
                } else {
                    moveRateDefSection.setVisibility(View.GONE);
                }

            } else {
                moveRateOffSection.setVisibility(View.GONE);
                moveRateDefSection.setVisibility(View.GONE);
            }
            // Refreshes the move button now that the scan is known to have a moveset.
            updateMoveButton();
        }

        // update the PvP Iv View
        if (isPvP) {
            // PvP mode hides the league bubbles and the info section; the else branch rebuilds the
            // bubbles from the scan.
            pvpIvDivider.setVisibility(View.GONE);
            pvpIvView.setVisibility(View.GONE);
            infoSection.setVisibility(View.GONE);
        } else {
            // Passing recalcPvP through decides whether the bubble results are recomputed or taken
            // from the scan's stored results.
            updatePvPIV(recalcPvP);

            if (!inAppStyle) {
                infoSection.setVisibility(View.VISIBLE);
            } else {
                infoSection.setVisibility(View.GONE);
            }
        }
    }

    public void updateAppraisalButton() {

    }

    /**
     * Uses blue on lime when a moveset exists or in-app, otherwise grey. Both branches hide the
     * same four padding views.
     */
    public void updateMoveButton() {
        int color;
        if (scanResult.hasMoveset() || inAppStyle) {
            color = GFun.getColorC(R.color.md_light_blue_700, mContext);
            moveButton.setColorFilter(GFun.colorFilterFromColor(color));
            moveButton.setBackgroundResource(R.drawable.corner_radius_lime);
            moveButton.setImageResource(R.drawable.moveset_icon);

            padding1.setVisibility(View.GONE);
            padding2.setVisibility(View.GONE);
            padding4.setVisibility(View.GONE);
            padding5.setVisibility(View.GONE);
        } else {
            color = GFun.getColorC(R.color.md_blue_grey_700, mContext);
            moveButton.setColorFilter(GFun.colorFilterFromColor(color));
            moveButton.setBackgroundResource(R.drawable.corner_radius_grey);
            moveButton.setImageResource(R.drawable.moveset_icon);

            padding1.setVisibility(View.GONE);
            padding2.setVisibility(View.GONE);
            padding4.setVisibility(View.GONE);
            padding5.setVisibility(View.GONE);
        }
    }

    /**
     * Purple with PvP text colour while the scan has a PvP selection, otherwise grey.
     */
    public void updatePvPButton() {
        if (scanResult.pvpSelected) {
            pvpButton.setBackgroundResource(R.drawable.corner_radius_purple);
            pvpButton.setTextColor(GFun.getColorC(R.color.PVP_IV_COLOR1, mContext));

        } else {
            pvpButton.setBackgroundResource(R.drawable.corner_radius_grey);
            pvpButton.setTextColor(GFun.getColorC(R.color.md_blue_grey_700, mContext));
        }
    }

    /**
     * Orange when the level is resolved to one value or set to maxLevelWeatherBoostCode, otherwise
     * grey.
     */
    public void updateArcButton() {
        if (scanResult.pokemonLevelsString().length == 1 || scanResult.setPokemonLevel == ScanResultObject.maxLevelWeatherBoostCode) {
            int color = GFun.getColorC(R.color.md_orange_800, mContext);
            arcButton.setColorFilter(GFun.colorFilterFromColor(color));
            arcButton.setBackgroundResource(R.drawable.corner_radius_orange);
        } else {
            int color = GFun.getColorC(R.color.md_blue_grey_700, mContext);
            arcButton.setColorFilter(GFun.colorFilterFromColor(color));
            arcButton.setBackgroundResource(R.drawable.corner_radius_grey);
        }

    }

    /**
     * Works as a two-tap picker. While collapsed, any tap only expands the picker and highlights
     * the current choice. While expanded, a tap stores its index, refreshes the border, clears the
     * highlights, logs the choice and saves the scan, then collapses.
     */
    private void favButtonPressed(int index) {
        if (favButtonOpen) {
            scanResult.favSelection = index;
            updateFavButtonBorder();
            clearFavButtonSelection();
            Bundle bundle = new Bundle();
            bundle.putString("type", GFun.processAnaltyicsString(String.format("%d", index)));
            FirebaseAnalytics.getInstance(mContext).logEvent("Set_Favorite", bundle);

            DATA_M.getM().saveScanResultToFile(scanResult);
        } else {
            onFavButtonOpen();
        }

        // The target width is chosen before the toggle below: an expanded picker collapses to 44dp
        // and a collapsed one expands to 224dp.
        int newWidth = 44;
        if (!favButtonOpen) newWidth = 224;
        newWidth = (int) cpUtils.dp2px(mContext.getResources(), newWidth);

        // The window is widened before the expand animation starts, so the growing background is
        // not clipped by a 44dp window.
        if (!favButtonOpen) {
            favButtonLayoutParams.width = (int) cpUtils.dp2px(mContext.getResources(), 224);
            windowManager.updateViewLayout(favLayout, favButtonLayoutParams);
        }


        // The background animates to the target width over 250 ms.
        ResizeWidthAnimation anim = new ResizeWidthAnimation(favBackgroundLayout, newWidth);
        anim.setDuration(250);
        // Captures whether this tap collapses the picker, because favButtonOpen is flipped before
        // the animation ends.
        boolean copllaseView = favButtonOpen;
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // shrink the window only after the collapse animation finished
                if (copllaseView) {
                    // The window shrinks to 44dp only after the collapse animation, plus a 10 ms
                    // delay, so the shrinking background stays visible. Handler() binds to the
                    // calling thread's looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            favButtonLayoutParams.width = (int) cpUtils.dp2px(mContext.getResources(), 44);
                            windowManager.updateViewLayout(favLayout, favButtonLayoutParams);
                        }
                    }, 10);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        favBackgroundLayout.startAnimation(anim);

        // The flip happens last, so the checks above all see the state from before the tap.
        favButtonOpen = !favButtonOpen;
    }

    /**
     * Resets button 0 to an outlined star in its default colour. Buttons 1 to size-2 get a grey
     * highlight if selected. The last button gets a shape with right-side corners rounded at 20dp,
     * matching the picker's end.
     */
    private void onFavButtonOpen() {
        int triStarColorIndex = 0;
        ImageButton tempButton = favButtons.get(triStarColorIndex);
        int defaultColor = GFun.favButtonColors[triStarColorIndex];
        Drawable drawable = mContext.getDrawable(R.drawable.ic_star_border);
        tempButton.setColorFilter(GFun.colorFilterFromColor(defaultColor));
        tempButton.setImageDrawable(drawable);

        int highlightColor = Color.argb(150, 190, 190, 190);
        // normal buttons
        for (int i = 1; i < favButtons.size() - 1; i++) {
            tempButton = favButtons.get(i);
            if (scanResult.favSelection == i) {
                tempButton.setBackgroundColor(highlightColor);
            } else {
                tempButton.setBackgroundColor(Color.argb(0, 255, 255, 255));
            }
        }
        // last button
        tempButton = favButtons.get(favButtons.size() - 1);
        // The radii pairs run top-left, top-right, bottom-right, bottom-left, so only the two
        // right corners are rounded.
        if (scanResult.favSelection == favButtons.size() - 1) {
            int cornerRadius = (int) cpUtils.dp2px(mContext.getResources(), 20);
            GradientDrawable drawable2 = new GradientDrawable();
            drawable2.setShape(GradientDrawable.RECTANGLE);
            drawable2.setCornerRadii(new float[] { 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0});
            drawable2.setColor(highlightColor);
            tempButton.setBackground(drawable2);
        } else {
            tempButton.setBackground(null);
        }
    }

    /**
     * Removes the highlight from buttons 1 to 5 and leaves button 0 unchanged.
     */
    private void clearFavButtonSelection() {
        ImageButton tempButton;
        for (int i = 1; i < favButtons.size() - 1; i++) {
            tempButton = favButtons.get(i);
            tempButton.setBackgroundColor(Color.argb(0, 255, 255, 255));
        }
        tempButton = favButtons.get(favButtons.size() - 1);
        tempButton.setBackground(null);
    }


    /**
     * Computes and caches the full PvP result on first use. league -1 comes from the PvP button,
     * and a bubble's own league comes from the details cell.
     */
    private void gotoPvPIV(int league) {
        if (pvpFullResult == null) {
            pvpFullResult = PvPIvCalculator.sharedInstance().calcResultForScan(scanResult);
            scanResult.updatePvPFullResult(pvpFullResult);
        }
        callback.pvpIvPressed(scanResult, pvpFullResult, league);

    }

    /**
     * Switches to PvP mode for the tapped league and re-renders with a fade, without
     * recalculating.
     */
    private void pvpBubbleTapped(PvPCalcResult result) {
        FirebaseAnalytics.getInstance(mContext).logEvent("Pvp_bubble_tap", null);
        pvpResult = result;
        update(scanResult, false, true);
    }

    /**
     * Leaves PvP mode and re-renders with a fade; the non-PvP path then rebuilds the bubbles.
     */
    private void pvpClosePressed() {
        pvpResult = null;
        update(scanResult, false, true);
    }

    /**
     * The pin icon is blue when pinned and grey otherwise.
     */
    private void updatePinView() {
        if (scanResult.pvpPinned) {
            pvpIvPinImage.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_blue, mContext)));
        } else {
            pvpIvPinImage.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_grey, mContext)));
        }
    }

    /**
     * Resets the move and calculator params to their fixed column slots. The values take effect
     * when attachView adds those windows.
     */
    private void updateButtons() {
        moveLayoutParams.x = (int) cpUtils.dp2px(mContext.getResources(), 12 + 3);
        moveLayoutParams.y = (int) cpUtils.dp2px(mContext.getResources(), 12 + 55);
        calculatorLayoutParams.x = (int) cpUtils.dp2px(mContext.getResources(), 12 + 3);
        calculatorLayoutParams.y = (int) cpUtils.dp2px(mContext.getResources(), 12 + 107);
    }

    /**
     * An out-of-range favSelection falls back to index 0. The border colour is picked from
     * favButtonColors, and button 0 shows a filled star for any choice other than 0.
     */
    private void updateFavButtonBorder() {
        int backButtonBorderIndex = 0;
        if (scanResult.favSelection < GFun.favButtonColors.length) backButtonBorderIndex = (int) scanResult.favSelection;
        int borderColor = GFun.favButtonColors[backButtonBorderIndex];
        int borderWidth = (int) cpUtils.dp2px(mContext.getResources(), 2);
        GradientDrawable back = GFun.getBackgroundDrawable((int) cpUtils.dp2px(mContext.getResources(), 22), Color.argb(238, 255, 255 ,255), borderColor, borderWidth);
        favBackgroundLayout.setBackground(back);
        ImageButton firstFavButton = favButtons.get(0);
        if (backButtonBorderIndex == 0) {
            Drawable drawable = mContext.getDrawable(R.drawable.ic_star_border);
            firstFavButton.setColorFilter(GFun.colorFilterFromColor(borderColor));
            firstFavButton.setImageDrawable(drawable);
        } else {
            Drawable drawable = mContext.getDrawable(R.drawable.ic_star);
            firstFavButton.setColorFilter(GFun.colorFilterFromColor(borderColor));
            firstFavButton.setImageDrawable(drawable);
        }
    }

    /*
        PvP IV related section
     */

    private void updatePvPIV(boolean calc) {
        // Scans that are not eligible hide the bubbles. If pvpStatus is not 1, their stored PvP
        // result is also cleared and saved.
        boolean showPvP = DATA_M.getM().eligibleForPvP(scanResult);
        if (!showPvP) {
            pvpIvDivider.setVisibility(View.GONE);
            pvpIvView.setVisibility(View.GONE);
            // Only a scan with pvpStatus 1 keeps its stored result while ineligible.
            if (scanResult.pvpStatus != 1) {
                scanResult.updatePvPFullResult(null);
                DATA_M.getM().saveScanResultToFile(scanResult);
            }
        } else {
            pvpIvDivider.setVisibility(View.VISIBLE);
            pvpIvView.setVisibility(View.VISIBLE);

            // Stored results are reused unless a recalculation is requested, no full result is
            // cached, or the scan has none.
            ArrayList<PvPCalcResult> results = scanResult.pvpResults();
            if (calc || pvpFullResult == null || results == null) {
                // another IV rank calc
                if (!inAppStyle) {
                    // in overlay mode show as soon as possible
                    results = calcPvPIv(scanResult);
                    // Overlay mode computes on the calling thread and fills the bubbles
                    // immediately.
                    updatePvPIvBubble(results);
                } else {
                    // In-app mode empties both bubble rows first, so stale bubbles are not shown
                    // while the background calculation runs.
                    LinearLayout lv1 = (LinearLayout) pvpIvView.findViewById(R.id.pvp_iv_bubble_layout_1);
                    LinearLayout lv2 = (LinearLayout) pvpIvView.findViewById(R.id.pvp_iv_bubble_layout_2);
                    lv1.removeAllViews();
                    lv2.removeAllViews();

                    // Captures the scan being rendered, so the calculation and save apply to it
                    // even if scanResult changes meanwhile.
                    final ScanResultObject scan = scanResult;
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            Date d = new Date();
                            long curTime = System.currentTimeMillis();
                            final ArrayList<PvPCalcResult> results = calcPvPIv(scan);

                            // Views may only be touched on the main thread, so the bubble update
                            // is posted to the main looper.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    long newTime = System.currentTimeMillis();
                                    long diffTime = newTime - curTime;
                                    // fade in only when the calculation took noticeable time
                                    if (diffTime > 100) {
                                        // A calculation slower than 100 ms fades the bubbles in
                                        // over 250 ms; faster ones appear without animation.
                                        pvpIvView.setAlpha(0);
                                        List<Animator> animatorList = new ArrayList<Animator>();
                                        animatorList.add(ObjectAnimator.ofFloat(pvpIvView, "alpha", 0f, 1f));
                                        ObjectAnimator[] animatorSet = animatorList.toArray(new ObjectAnimator[animatorList.size()]);
                                        AnimatorSet as = new AnimatorSet();
                                        as.playTogether(animatorSet);
                                        as.setDuration(250);
                                        as.start();
                                    }

                                    updatePvPIvBubble(results);
                                }
                            });
                        }
                    });

                }


            } else {
                // update UI by results
                updatePvPIvBubble(results);
            }
        }
    }

    /**
     * A null list clears both bubble rows and returns.
     */
    private void updatePvPIvBubble(ArrayList<PvPCalcResult> results) {
        if (results == null) {
            LinearLayout lv1 = (LinearLayout) pvpIvView.findViewById(R.id.pvp_iv_bubble_layout_1);
            LinearLayout lv2 = (LinearLayout) pvpIvView.findViewById(R.id.pvp_iv_bubble_layout_2);
            lv1.removeAllViews();
            lv2.removeAllViews();

            return;
        }

        int color = 0;
        // Style 2 is used in the short layout; otherwise style 1 for two or more results and style
        // 0 for a single result.
        int bubbleStyle = 2;
        if (!shortLayoutStyle) {
            bubbleStyle = results.size() >= 2 ? 1 : 0;
        }

        if (results.size() > 0) {
            LinearLayout lv1 = (LinearLayout) pvpIvView.findViewById(R.id.pvp_iv_bubble_layout_1);
            PvPIVBubbleView b1 = new PvPIVBubbleView(mContext);
            b1.setupView(results.get(0), bubbleStyle, scanResult.pvpSelected);
            // The flag stays 1 only if the first bubble's ivTeir is 6 or higher and, when present,
            // the second's is too. In that case the divider is dimmed to half opacity.
            color = b1.ivTeir >= 6 ? 1 : 0;
            lv1.removeAllViews();
            lv1.addView(b1);
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pvpBubbleTapped(results.get(0));
                }
            });

            LinearLayout lv2 = (LinearLayout) pvpIvView.findViewById(R.id.pvp_iv_bubble_layout_2);

            if (results.size() > 1) {
                // Two bubbles are pushed towards each other around the centre; a single bubble is
                // centred and the second row is hidden.
                lv1.setGravity(Gravity.RIGHT);
                lv2.setGravity(Gravity.LEFT);
                lv2.setVisibility(View.VISIBLE);
                PvPIVBubbleView b2 = new PvPIVBubbleView(mContext);
                // Only the first bubble receives the scan's pvpSelected flag; the second always
                // gets false.
                b2.setupView(results.get(1), bubbleStyle, false);
                if (b2.ivTeir < 6) color = 0;
                lv2.removeAllViews();
                lv2.addView(b2);

                b2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pvpBubbleTapped(results.get(1));
                    }
                });
            } else {
                lv1.setGravity(Gravity.CENTER);
                lv2.setVisibility(View.GONE);
            }

            pvpIvDivider.setAlpha(color != 0 ? 0.5f : 1);
        }


    }

    /**
     * Computes the full result, stores it on the scan and saves it, then returns the scan's
     * per-league list. In-app this runs on a background thread, not the main one, and keeps the
     * full result only while the scan it ran for is still shown.
     */
    private ArrayList<PvPCalcResult> calcPvPIv(ScanResultObject scan) {
        PvPCalcFullResult fullResult = PvPIvCalculator.sharedInstance().calcResultForScan(scan);
        if (scan == scanResult) {
            pvpFullResult = fullResult;
        }
        scan.updatePvPFullResult(fullResult);

        DATA_M.getM().saveScanResultToFile(scan);

        // The caller passes this list to updatePvPIvBubble, which clears both rows when it is
        // null.
        return scan.pvpResults();
    }
}
