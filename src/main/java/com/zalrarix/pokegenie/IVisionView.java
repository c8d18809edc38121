/*
 * Shows a floating overlay, added to a WindowManager, that summarizes one scan result: name, form,
 * gender and shadow state, IV range, CP and level, and Great, Ultra and optional Little league PvP
 * rank bubbles. The constructor inflates and styles the layout, binds its views and wires clicks
 * and outside touches to the hosting context's callback. attachView must run before removeView has
 * anything to undo, and update refreshes the content. update fills the synchronous text on the
 * calling thread, then runs the PvP calculation on a background task. It posts the results back to
 * the main looper, where the PvP bubbles are filled and optionally faded in.
 */
package com.zalrarix.pokegenie;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrarix.pokegenie.PvPIV.PvPCalcFullResult;
import com.zalrarix.pokegenie.PvPIV.PvPCalcResult;
import com.zalrarix.pokegenie.PvPIV.PvPIvCalculator;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.data.ProcessScanResult;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.IVComb;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import java.util.ArrayList;
import java.util.Date;

import static android.view.MotionEvent.ACTION_OUTSIDE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
import static android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
import static android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
import static android.view.WindowManager.LayoutParams.TYPE_PHONE;
import static android.view.WindowManager.LayoutParams.WRAP_CONTENT;

public class IVisionView {
    Context mContext;

    @BindView(R.id.move_view) ImageView moveView;

    @BindView(R.id.background_layout) LinearLayout backgroundLayout;
    @BindView(R.id.title_background_layout) LinearLayout titlebackgroundLayout;
    @BindView(R.id.status_section) LinearLayout statusSection;
    @BindView(R.id.title_section) LinearLayout titleSection;
    @BindView(R.id.status_text) TextView statusText;
    @BindView(R.id.progress_spinner) ProgressBar progressBar;

    @BindView(R.id.iv_poke_name) TextView nameText;
    @BindView(R.id.iv_details_shadow) ImageView shadowImageView;
    @BindView(R.id.iv_section) LinearLayout ivSection;
    @BindView(R.id.iv_layout) LinearLayout ivLayoutBackground;
    @BindView(R.id.iv_iv_p) TextView ivText;

    @BindView(R.id.cp_level_section) LinearLayout cpLevelSection;
    @BindView(R.id.cp_level_text) TextView cpLevelText;
    public ScanResultObject scanResult;

    @BindView(R.id.pvp_iv_view_little) LinearLayout littleSection;
    @BindView(R.id.pvp_bubble_text_l) TextView littleText;
    @BindView(R.id.pvp_bubble_shadow_l) ImageView littleShadow;

    @BindView(R.id.pvp_iv_view_great) LinearLayout greatSection;
    @BindView(R.id.pvp_bubble_text_g) TextView greatText;
    @BindView(R.id.pvp_bubble_shadow_g) ImageView greatShadow;

    @BindView(R.id.pvp_iv_view_ultra) LinearLayout ultraSection;
    @BindView(R.id.pvp_bubble_text_u) TextView ultraText;
    @BindView(R.id.pvp_bubble_shadow_u) ImageView ultraShadow;

    /**
     * Guards the add/remove pair so the same layout is never added twice or removed while not
     * added.
     */
    boolean attached = false;
    public boolean screenTapped = false;
    /**
     * Built once in the constructor and passed unchanged to addView; window type, touch flags,
     * gravity and offset are all set there.
     */
    final public WindowManager.LayoutParams layoutParams;
    public RelativeLayout layout;
    /**
     * Obtained by casting the constructor's Context, so that context must implement
     * IVisionCallback or construction throws ClassCastException.
     */
    IVisionCallback callback;

    /**
     * Holds the processed result for the last non-first-time update; click handlers pass it with
     * scanResult, so a first-time update leaves the previous value in place.
     */
    ProcessScanResult processedResult;

    /**
     * Set only by attachView, so removeView cannot detach a layout that was never attached through
     * it.
     */
    WindowManager windowManager;
    public IVisionView(Context context) {
        int type,flags;
        // TYPE_APPLICATION_OVERLAY is required for overlays from Android O on; earlier versions
        // use the older phone window type.
        type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE;
        // From Android 10 on, touches pass through the overlay and outside touches are reported
        boolean blockingTouches = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        int PASS_THROUGH_TOUCH = FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL;
        // Before Android 10 the window is only non-focusable, so it never takes key input, and the
        // outside-touch listener below is not installed.
        flags = blockingTouches ? PASS_THROUGH_TOUCH | FLAG_WATCH_OUTSIDE_TOUCH : FLAG_NOT_FOCUSABLE;
        layoutParams = new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, type, flags, PixelFormat.TRANSPARENT);
        mContext = context;
        callback = (IVisionCallback)mContext;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the root becomes its own window through addView; views
        // are bound from this layout next.
        layout = (RelativeLayout) inflater.inflate(R.layout.ivision_overlay, null);

        // Must run before any bound field such as backgroundLayout or moveView is used below, or
        // those fields are still null.
        ButterKnife.bind(this, layout);

        layoutParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
        // With LEFT|CENTER_VERTICAL gravity, y is an offset from the vertical center, so -110dp
        // places the overlay that far above the middle of the screen at the left edge.
        layoutParams.y = (int)cpUtils.dp2px(mContext.getResources(), -110.0f);

        int backgroundColor,cornerRadius,strokeSize,strokeColor;
        backgroundColor = Color.argb(240,255,255,255);
        strokeSize = (int)cpUtils.dp2px(mContext.getResources(), 1);
        strokeColor = GFun.getColorC(R.color.colorPrimaryLight1, mContext);
        cornerRadius = (int)cpUtils.dp2px(mContext.getResources(), 15);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // GradientDrawable radii come in x/y pairs for top-left, top-right, bottom-right,
        // bottom-left; this rounds only the two right corners, so the panel looks attached to the
        // left edge.
        float[] cornerRadii = {0,0,cornerRadius,cornerRadius,cornerRadius,cornerRadius,0,0};
        gradientDrawable.setCornerRadii(cornerRadii);
        gradientDrawable.setColor(backgroundColor);
        gradientDrawable.setStroke(strokeSize, strokeColor);
        backgroundLayout.setBackground(gradientDrawable);

        // The status panel gets the same shape and nearly opaque white fill as the main panel,
        // differing only in its grey stroke colour.
        backgroundColor = Color.argb(240,255,255,255);
        strokeSize = (int)cpUtils.dp2px(mContext.getResources(), 1);
        strokeColor = GFun.getColorC(R.color.md_grey_400, mContext);
        cornerRadius = (int)cpUtils.dp2px(mContext.getResources(), 15);
        gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        cornerRadii = new float[]{0,0,cornerRadius,cornerRadius,cornerRadius,cornerRadius,0,0};
        gradientDrawable.setCornerRadii(cornerRadii);
        gradientDrawable.setColor(backgroundColor);
        gradientDrawable.setStroke(strokeSize, strokeColor);
        statusSection.setBackground(gradientDrawable);

        backgroundColor = GFun.getColorC(R.color.md_blue_grey_50, mContext);
        cornerRadius = (int)cpUtils.dp2px(mContext.getResources(), 15);
        gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // Only the top-right corner is rounded here, so the title strip matches the main panel's
        // rounded top edge.
        cornerRadii = new float[]{0,0,cornerRadius,cornerRadius,0,0,0,0};
        gradientDrawable.setCornerRadii(cornerRadii);
        gradientDrawable.setColor(backgroundColor);
        strokeColor = GFun.getColorC(R.color.md_blue_grey_50, mContext);
        // A zero-width stroke leaves the title strip without a visible border.
        gradientDrawable.setStroke(0, strokeColor);
        titlebackgroundLayout.setBackground(gradientDrawable);

        // The moveset icon is tinted through a colour filter; update decides whether it is shown.
        int moveViewIconColor = GFun.getColorC(R.color.md_light_blue_700, mContext);
        moveView.setColorFilter(GFun.colorFilterFromColor(moveViewIconColor));
        moveView.setBackgroundResource(R.drawable.corner_radius_lime_small);
        moveView.setImageResource(R.drawable.moveset_icon);

        // Tapping the main panel hands the current scan and its processed result to the callback;
        // both may still hold values from an earlier update.
        backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback != null) {
                    callback.IVisionOverlayPressed(scanResult,processedResult);
                }
            }
        });

        // The status panel, shown instead of the main panel when processing failed, reports the
        // same tap so the user can edit the scan.
        statusSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback != null) {
                    callback.IVisionOverlayPressed(scanResult,processedResult);
                }
            }
        });

        if(blockingTouches) {
            layout.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    int action = event.getActionMasked();
                    // ACTION_OUTSIDE arrives only because FLAG_WATCH_OUTSIDE_TOUCH is set on these
                    // versions; returning false leaves the event unconsumed.
                    if(action == ACTION_OUTSIDE){
                        Log.v("test","touch outside");
                        touchDetected();
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Runs on the background thread started by update, for the scan passed to that update call. It
     * updates that scan's PvP results and writes it to file before returning them.
     */
    private ArrayList<PvPCalcResult> calcPvPIv(ScanResultObject scan) {
            PvPCalcFullResult result = PvPIvCalculator.sharedInstance().calcResultForScan(scan);
            scan.updatePvPFullResult(result);
            DATA_M.getM().saveScanResultToFile(scan);
        return scan.pvpResults();
    }

    /**
     * Great and Ultra bubbles are filled on every call; the Little bubble is filled and shown only
     * when showLittleCup allows it, otherwise it is removed from layout with GONE.
     */
    private void updatePvPIvBubble() {
        setupPvPView(scanResult.pvpGreatResult, greatText, greatShadow);
        setupPvPView(scanResult.pvpUltraResult, ultraText, ultraShadow);

        if(showLittleCup()) {
            littleSection.setVisibility(View.VISIBLE);
            setupPvPView(scanResult.pvpLittleResult, littleText, littleShadow);
        }
        else {
            littleSection.setVisibility(View.GONE);
        }
    }

    /**
     * Adding is skipped when already attached, and the manager is kept so removeView can later use
     * it.
     */
    public void attachView(WindowManager wm) {
        if(!attached) {
            wm.addView(layout, layoutParams);
            this.windowManager = wm;
            attached = true;
        }
    }

    /**
     * A mega form takes precedence over the species' evolution stage; stages 1 to 4 each map to
     * one circled marker, and any other stage gives an empty string, leaving only a trailing space
     * in the bubble text.
     */
    String getEvolStageString(PvPCalcResult result) {
        PokemonObject pokemonObject = DATA_M.getM().pokemonByNumber(result.pokeNum);
        if(DATA_M.getM().isMegaPokemon(result.pokeNum,result.form)) {
            return "Ⓜ";
        }
        else if(pokemonObject.evolutionStage == 1) {
            return "Ⓑ";
        }
        else if(pokemonObject.evolutionStage == 2) {
            return "⓪";
        }
        else if(pokemonObject.evolutionStage == 3) {
            return "①";
        }
        else if(pokemonObject.evolutionStage == 4) {
            return "②";
        }

        return "";
    }

    /**
     * No-op when not attached; the attached flag is cleared only after an actual removeView call
     * on the stored manager.
     */
    public void removeView() {
        if(!attached) {
            return;
        }
        if(windowManager != null) {
            windowManager.removeView(layout);
            attached = false;
        }
    }

    /**
     * Resets alpha as well as visibility, so a view left faded out by an animation becomes fully
     * visible again.
     */
    public void setVisibleInScreen() {
        layout.setVisibility(View.VISIBLE);
        layout.setAlpha(1.0f);
    }

    /**
     * Fills one league bubble: a rank percentage or range coloured by quality, followed by an
     * evolution-stage marker, with a shadow or purified icon next to it.
     */
    public void setupPvPView(PvPCalcResult pvpResult, TextView textView, ImageView shadowImageView) {
        // A null result or status 0 shows a placeholder dash pair and hides the icon; the early
        // return keeps the code below from reading a null result.
        if(pvpResult == null || pvpResult.status == 0) {
            textView.setText("--");
            shadowImageView.setVisibility(View.GONE);
            return;
        } else {
            // Shadow value 1 shows the shadow icon and 2 the purified icon, each with its own
            // tint; any other value hides the icon.
            if(pvpResult.shadow == 1 || pvpResult.shadow == 2) {
                shadowImageView.setVisibility(View.VISIBLE);

                if(pvpResult.shadow == 1) {
                    shadowImageView.setImageResource(R.drawable.ic_shadow);
                    shadowImageView.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.SHADOW_IMAGE_UICOLOR, mContext)));
                }
                else if(pvpResult.shadow == 2) {
                    shadowImageView.setImageResource(R.drawable.ic_purified);
                    shadowImageView.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.PURIFIED_IMAGE_UICOLOR, mContext)));
                }
            }
            else {
                shadowImageView.setVisibility(View.GONE);
            }
        }

        int textColor = GFun.getColorC(R.color.dark_black, mContext);
        boolean lessEmphasis = false;

        // Colour tiers apply only to statuses 1 and 3; for example rankAvg 0.985 is at least 0.98
        // but below 1.0, so it gets the second colour, while 0.85 keeps the default dark colour.
        if(pvpResult.status == 1 || pvpResult.status == 3) {
            if(pvpResult.rankAvg >= 1.0) {
                textColor = GFun.getColorC(R.color.PVP_IV_COLOR3, mContext);
            }
            else if(pvpResult.rankAvg >= 0.98) {
                textColor = GFun.getColorC(R.color.PVP_IV_COLOR2, mContext);
            }
            else if(pvpResult.rankAvg >= 0.90) {
                textColor = GFun.getColorC(R.color.PVP_IV_COLOR1, mContext);
            }
        }

        // Applied after the tiers so a low average overrides them; 0.75 itself counts as low and
        // turns grey without bold.
        if(pvpResult.rankAvg <= 0.75) {
            textColor = GFun.getColorC(R.color.text_grey, mContext);
            lessEmphasis = true;
        }

        // Status 2 overrides everything above with a mid grey and no bold.
        if(pvpResult.status == 2) {
            textColor = GFun.getColorC(R.color.md_grey_500, mContext);
            lessEmphasis = true;
        }

        String rankPercentageString;
        String rankLowString = null;
        String rankUpString = null;

        // Bounds are compared after truncating to thousandths, so 0.9734 and 0.9738 both give 973
        // and only one percentage, taken from the upper bound, is shown; otherwise the text
        // becomes low-upper with the percent sign only after the upper value.
        if((int)(pvpResult.rankLower * 1000.0) == (int)(pvpResult.rankUpper * 1000.0)) {
            rankUpString = String.format("%.1f%%",GFun.pvpIv1Digit(pvpResult.rankUpper));
            rankPercentageString = rankUpString;
        } else {
            rankLowString = String.format("%.1f",GFun.pvpIv1Digit(pvpResult.rankLower));
            rankUpString = String.format("%.1f%%", GFun.pvpIv1Digit(pvpResult.rankUpper));
            rankPercentageString = String.format("%s-%s",rankLowString,rankUpString);
        }

        String toDisplay = String.format("%s %s", rankPercentageString, getEvolStageString(pvpResult));
        Spannable spannable = new SpannableString(toDisplay);
        int startIndex,endIndex;

        // The whole text, including the stage marker, first gets the grey colour; the rank parts
        // below are then recoloured over it.
        int baseTextLength = toDisplay.length();
        if (baseTextLength > 0) {
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.text_grey, mContext)), 0, baseTextLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        startIndex = 0;

        // Only present for a range; the lower number and the dash take the rank colour, but only
        // the number is bolded, and startIndex moves past the dash.
        if(rankLowString != null) {
            startIndex = toDisplay.indexOf(rankLowString,startIndex);
            endIndex = startIndex+rankLowString.length();
            spannable.setSpan(new ForegroundColorSpan(textColor),startIndex,endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if(!lessEmphasis) {
                spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            startIndex = endIndex;

            startIndex = toDisplay.indexOf("-",startIndex);
            endIndex = startIndex+1;
            spannable.setSpan(new ForegroundColorSpan(textColor), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            startIndex = endIndex;
        }

        if(rankUpString != null) {
            // Searching from after the dash keeps this span on the upper number even if its digits
            // also appear in the lower number.
            startIndex = toDisplay.indexOf(rankUpString, startIndex);
            endIndex = startIndex + rankUpString.length();
            spannable.setSpan(new ForegroundColorSpan(textColor), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!lessEmphasis) {
                spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        textView.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    /**
     * Little league is hidden unless PvP is selected with status 4 or the preference to lower
     * Little Cup priority is off; when allowed, it shows if a Little result with nonzero status
     * exists or the scan's CP is at most 500.
     */
    boolean showLittleCup() {
        // Example: with the lower-priority preference on and PvP not selected, this returns false
        // even for a CP 300 scan.
        if(!((scanResult.pvpSelected && (scanResult.pvpStatus == 4)) || (!DATA_M.getM().pvpIvPreferences.littleCupLowerPriority))) {
            return false;
        }
        else if(scanResult.pvpLittleResult != null && scanResult.pvpLittleResult.status != 0) {
            return true;
        }
        else if(scanResult.getCP() <= 500) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Only forwards the event; whatever the outside tap should do is decided by the callback.
     */
    public void touchDetected() {
        if(callback != null) {
            callback.IVisionTouchOutside();
        }
    }

    /**
     * Refreshes the overlay for a new scan; a null scan is stored and ends the update with no view
     * changes.
     */
    public void update(ScanResultObject newScanResult, ProcessScanResult processedResult, boolean firstTime) {
        ScanResultObject oldScanResult = this.scanResult;
        this.scanResult = newScanResult;

        if(this.scanResult == null) {
            return;
        }

        // The moveset icon is shown only when the scan has a moveset, and it fades in over 250ms
        // only on the first-time update.
        if(this.scanResult.hasMoveset()) {
            if(firstTime) {
                moveView.setAlpha(0.0f);
                ArrayList<Animator> animatorList = new ArrayList<>();

                ObjectAnimator fadeView = ObjectAnimator.ofFloat(moveView, "alpha",0f, 1f);
                animatorList.add(fadeView);

                ObjectAnimator[] animatorArray = animatorList.toArray(new ObjectAnimator[animatorList.size()]);

                final AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(animatorArray);
                animatorSet.setDuration(250);
                animatorSet.start();
            }
            moveView.setVisibility(View.VISIBLE);
        }
        else {
            moveView.setVisibility(View.GONE);
        }

        // A first-time update only sets the moveset icon and reports the scan as finished, without
        // storing processedResult, filling text or starting the PvP calculation.
        if(firstTime) {
            if(callback != null) {
                callback.IVisionPvPFinished(newScanResult);
            }
            return;
        }

        this.processedResult = processedResult;

        // Whether the new scan counts as the same as the previous one decides whether the PvP
        // bubbles are hidden now and faded in later.
        boolean sameScan = false;
        if(this.scanResult != null && oldScanResult != null) {
            sameScan = this.scanResult.iVisionCheckSameScan2(oldScanResult);
        }

        // INVISIBLE keeps the bubbles' space while the new PvP values are computed; the Little
        // bubble is touched only when visible, so a GONE one stays out of the layout.
        if(!sameScan) {
            greatSection.setVisibility(View.INVISIBLE);
            ultraSection.setVisibility(View.INVISIBLE);
            if(littleSection.getVisibility() == View.VISIBLE) {
                littleSection.setVisibility(View.INVISIBLE);
            }
        }


        // A response of 0 shows the normal result panel; any other value shows the status panel
        // and returns before name, IV, CP and PvP are filled, so no PvP calculation starts.
        if(this.processedResult.responce == 0) {
            statusSection.setVisibility(View.GONE);
            backgroundLayout.setVisibility(View.VISIBLE);
        }
        else {
            statusSection.setVisibility(View.VISIBLE);
            backgroundLayout.setVisibility(View.GONE);

            progressBar.setVisibility(View.VISIBLE);
            // An ended trial hides the spinner and shows two messages separated by a blank line; a
            // CP or arc retry keeps the spinner running next to its message.
            if (this.processedResult.trialEnded) {
                progressBar.setVisibility(View.GONE);
                statusText.setText(String.format("%s\n\n%s", mContext.getString(R.string.ivisionEndedTitle), mContext.getString(R.string.ivisionEnded)));
            } else if (this.processedResult.retryCP) {
                statusText.setText(mContext.getString(R.string.retry_cp));
            } else if (this.processedResult.retryArc) {
                statusText.setText(mContext.getString(R.string.retry_arc));
            } else {
                progressBar.setVisibility(View.GONE);
                if (GFun.isValidString(this.processedResult.errorMessageString)) {
                    statusText.setText(this.processedResult.errorMessageString);
                } else {
                    statusText.setText(String.format("%s\n%s", mContext.getString(R.string.user_input_required), mContext.getString(R.string.tap_to_edit)));
                }
            }

            return;
        }

        // Pokemon number 493 and 773 show no form suffix
        String formString = "";
        if (scanResult.getPokemonNumber() == 493 || scanResult.getPokemonNumber() == 773) {
            formString = "";
        } else {
            formString = DATA_M.getM().getFormShort(scanResult.form);
        }

        // A non-empty short form name is wrapped in parentheses with a leading space, for example
        // " (X)" from "X".
        if (formString.length() > 0) {
            formString = String.format(" (%s)", formString);
        }

        int textColor;

        int startIndex;
        int endIndex;

        String pokemonName = scanResult.localizedName();
        String genderString = "";

        // A gender symbol is appended only for gendered species whose localized name does not
        // already end with one, so the symbol is never shown twice.
        if (!scanResult.isGenderless() && (!pokemonName.endsWith("♂") && !pokemonName.endsWith("♀"))) {
            if (scanResult.isMale())
                genderString = " ♂";
            else if (scanResult.isFemale())
                genderString = " ♀";
        }

        String nameDisplay = String.format("%s%s%s", pokemonName, formString, genderString);
        Spannable spannable = new SpannableString(nameDisplay);
        startIndex = 0;
        endIndex = pokemonName.length();
        // The part after the name, form and gender, is set to normal style so only the name itself
        // is bolded below.
        spannable.setSpan(new StyleSpan(Typeface.NORMAL), endIndex, nameDisplay.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Found with indexOf from the start; the name begins the display string, so this gives 0
        // to the name's length.
        startIndex = nameDisplay.indexOf(pokemonName);
        endIndex = startIndex + pokemonName.length();
        spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textColor = GFun.getColorC(R.color.text_grey, mContext);
        // The form suffix is drawn slightly smaller and grey, or in the mega colour for mega
        // forms.
        if (!GFun.isEmptyString(formString)) {
            startIndex = nameDisplay.indexOf(formString);
            endIndex = startIndex + formString.length();
            if (scanResult.isMegaPokemon()) {
                textColor = GFun.getColorC(R.color.MEGA_COLOR, mContext);
            }
            spannable.setSpan(new ForegroundColorSpan(textColor), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(0.9f), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        nameText.setText(spannable, TextView.BufferType.SPANNABLE);

        // Same value-to-icon mapping as the PvP bubbles: 1 shadow, 2 purified, anything else hides
        // the icon.
        if (scanResult.shadowPokemon == 1) {
            shadowImageView.setVisibility(View.VISIBLE);
            shadowImageView.setImageResource(R.drawable.ic_shadow);
            shadowImageView.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.SHADOW_IMAGE_UICOLOR, mContext)));
        } else if (scanResult.shadowPokemon == 2) {
            shadowImageView.setVisibility(View.VISIBLE);
            shadowImageView.setImageResource(R.drawable.ic_purified);
            shadowImageView.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.PURIFIED_IMAGE_UICOLOR, mContext)));
        } else {
            shadowImageView.setVisibility(View.GONE);
        }

        String IVFullString = null;
        String ivNumberString = null;
        String ivLowString = null;
        String ivGradeString = null;
        boolean lessEmphasis = false;
        int ivNumberColor = 0;

        // A spread of more than 0.15 between the IV bounds, for example 0.70 to 0.90, marks the
        // estimate as uncertain: mid grey and no bold, whatever the percentage.
        if ((scanResult.ivUpper - scanResult.ivLower) > 0.15f) {
            lessEmphasis = true;
            ivNumberColor = GFun.getColorC(R.color.md_grey_500, mContext);
        } else {
            // For a narrow range, 0.8 and above use a colour from progressColor on percentage
            // scale, 0.6 up to 0.8 is dark black, and below 0.6 is grey without bold.
            if (scanResult.ivPercentage >= 0.8f) {
                ivNumberColor = DATA_M.getM().progressColor(scanResult.ivPercentage * 100, scanResult.ivLower * 100, scanResult.ivUpper * 100,mContext);
            } else if (scanResult.ivPercentage >= 0.60f) {
                ivNumberColor = GFun.getColorC(R.color.dark_black, mContext);
            } else {
                ivNumberColor = GFun.getColorC(R.color.text_grey, mContext);
            }

            if (scanResult.ivPercentage < 0.60f) {
                lessEmphasis = true;
            }
        }

        // A single valid combination shows its rounded percentage plus the three IVs, for example
        // 0.867 gives (int)(86.7 + 0.5) = 87 and "87% (15-13-11)".
        if (scanResult.singleIVComb) {
            IVComb validComb = scanResult.singleValidIvComb;
            ivNumberString = String.format("%d%%", (int) ((scanResult.ivPercentage * 100.0) + 0.5));
            ivGradeString = String.format("(%d-%d-%d)", validComb.attackIV, validComb.defenseIV, validComb.staminaIV);
            IVFullString = String.format("%s %s", ivNumberString, ivGradeString);
        } else {
            // Bounds are rounded to whole percents; for example 0.824 and 0.911 give "82-91%",
            // while bounds that round to the same value show a single percentage.
            int lowIV = (int) ((scanResult.ivLower * 100.0) + 0.5);
            int upperIV = (int) ((scanResult.ivUpper * 100.0) + 0.5);
            if (lowIV == upperIV) {
                ivNumberString = String.format("%d%%", upperIV);
                IVFullString = ivNumberString;
            } else {
                ivLowString = String.format("%d", lowIV);
                ivNumberString = String.format("%d%%", upperIV);
                IVFullString = String.format("%s-%s", ivLowString, ivNumberString);
            }
        }

        // Same layering as the PvP bubbles: grey across the whole string, then the IV numbers
        // recoloured and bolded unless lessEmphasis is set.
        spannable = new SpannableString(IVFullString);

        int baseIV = IVFullString.length();
        if (baseIV > 0) {
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.text_grey, mContext)), 0, baseIV, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        startIndex = 0;

        if (ivLowString != null) {
            startIndex = IVFullString.indexOf(ivLowString, startIndex);
            endIndex = startIndex + ivLowString.length();
            spannable.setSpan(new ForegroundColorSpan(ivNumberColor), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!lessEmphasis) {
                spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            startIndex = endIndex;

            startIndex = IVFullString.indexOf("-", startIndex);
            endIndex = startIndex + 1;
            spannable.setSpan(new ForegroundColorSpan(ivNumberColor), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            startIndex = endIndex;
        }

        if (ivNumberString != null) {
            // Searching from after the dash keeps the span on the upper value even when its digits
            // match the lower value.
            startIndex = IVFullString.indexOf(ivNumberString, startIndex);
            endIndex = startIndex + ivNumberString.length();
            spannable.setSpan(new ForegroundColorSpan(ivNumberColor), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!lessEmphasis) {
                spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            startIndex = endIndex;
        }

        // The three-number combination keeps the base grey and is only shrunk; searching from
        // after the percentage skips the digits already matched.
        if (ivGradeString != null) {
            startIndex = IVFullString.indexOf(ivGradeString, startIndex);
            endIndex = startIndex + ivGradeString.length();
            spannable.setSpan(new RelativeSizeSpan(0.87f), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        ivText.setText(spannable, TextView.BufferType.SPANNABLE);

        String cpString = String.format("%d", scanResult.getCP());
        String levelString = null;
        // A single level is shown as is; several levels are shown as first-last; with buddy boost
        // each shown level is mapped through buddyBoostLevel first.
        String[] levelList = scanResult.pokemonLevelsString();

        if (levelList.length == 1) {
            String level = levelList[0];
            if (scanResult.buddyBoost) {
                level = DATA_M.getM().buddyBoostLevel(level);
            }
            levelString = level;
        } else if (levelList.length > 1) {
            String levelLow = levelList[0];
            String levelUp = levelList[levelList.length - 1];
            if (scanResult.buddyBoost) {
                levelLow = DATA_M.getM().buddyBoostLevel(levelLow);
                levelUp = DATA_M.getM().buddyBoostLevel(levelUp);
            }
            levelString = String.format("%s-%s", levelLow, levelUp);
        }

        // The level label is lower-cased while the CP label keeps its case, giving text of the
        // form "<CP label> 1234, <level label> 20-21".
        String toDisplay = String.format("%s %s, %s %s", mContext.getString(R.string.CP), cpString, mContext.getString(R.string.LVL).toLowerCase(), levelString);
        spannable = new SpannableString(toDisplay);
        startIndex = 0;
        endIndex = 0;

        int baseTextLength = toDisplay.length();
        if (baseTextLength > 0) {
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.text_grey, mContext)), 0, baseTextLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The CP value and the level string are bolded in dark black; the level search starts
        // after the CP value so a level equal to part of the CP digits is not matched there.
        startIndex = toDisplay.indexOf(cpString, endIndex);
        endIndex = startIndex + cpString.length();
        spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // With no levels, levelString stays null and no level span is added.
        if (levelString != null) {
            startIndex = toDisplay.indexOf(levelString, endIndex);
            endIndex = startIndex + levelString.length();
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        cpLevelText.setText(spannable, TextView.BufferType.SPANNABLE);

        // A final copy is needed because the anonymous Runnable can capture only effectively final
        // locals.
        boolean finalSameScan = sameScan;
        // The PvP calculation and file write run off the main thread; curTime is taken before it
        // so the main-thread part can measure how long it took.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Date date = new Date();
                long curTime = System.currentTimeMillis();
                ArrayList<PvPCalcResult> pvpResults = calcPvPIv(newScanResult);
                // Views may only be changed on the main thread, so the results are applied through
                // a handler bound to the main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.IVisionPvPFinished(newScanResult);
                        }
                        // Computed once so the fade and the visibility step below agree on whether
                        // the Little bubble is shown.
                        boolean showLittle = showLittleCup();
                        // Fade the PvP bubbles in only for a new scan whose calculation took noticeable time
                        if (!finalSameScan) {
                            // A calculation finished within 100ms skips the fade, so a quick
                            // result appears at once instead of flashing from transparent.
                            if (System.currentTimeMillis() - curTime > 100) {
                                greatSection.setAlpha(0.0f);
                                ultraSection.setAlpha(0.0f);

                                ArrayList<Animator> animatorList = new ArrayList<>();

                                ObjectAnimator animatorG = ObjectAnimator.ofFloat(greatSection, "alpha", 0f, 1f);
                                ObjectAnimator animatorU = ObjectAnimator.ofFloat(ultraSection, "alpha", 0f, 1f);
                                animatorList.add(animatorG);
                                animatorList.add(animatorU);

                                if (showLittle) {
                                    littleSection.setAlpha(0.0f);
                                    ObjectAnimator animatorL = ObjectAnimator.ofFloat(littleSection, "alpha", 0f, 1f);
                                    animatorList.add(animatorL);
                                }

                                ObjectAnimator[] array = animatorList.toArray(new ObjectAnimator[animatorList.size()]);

                                final AnimatorSet animatorSet = new AnimatorSet();
                                animatorSet.playTogether(array);
                                animatorSet.setDuration(250);
                                animatorSet.start();
                            }
                        }
                        // Bubbles are filled from the current scanResult, then made visible again
                        // after having been set INVISIBLE above for a new scan.
                        updatePvPIvBubble();
                        greatSection.setVisibility(View.VISIBLE);
                        ultraSection.setVisibility(View.VISIBLE);
                        if (showLittle) {
                            littleSection.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });

    }
}
