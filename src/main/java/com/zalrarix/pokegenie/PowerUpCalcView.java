/*
 * Shows a floating power-up calculator over other apps for one scanned Pokémon: it estimates CP,
 * HP, level, candy and stardust after a chosen number of power-ups, and can target a different
 * member of the evolution line. update() must run first. It builds one or two PowerupManager
 * instances from the scan's possible IVs (a second, purified one for shadow Pokémon), sets up the
 * seekbar, spinner and refine picker, and fills every label. After that, the seekbar, the
 * increment and decrement buttons, the "below CP" rows and the spinner all drive
 * populateAdvancedInformation(), which reads the active manager at the seekbar's power-up count.
 * attachView() and removeView() add and remove the inflated layout through a WindowManager and
 * share the global ad overlay view with other screens.
 */
package com.zalrarix.pokegenie;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalrarix.pokegenie.PvPIV.PvPIvCalculator;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.IVComb;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.PowerupManager;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObjectFilterOptions;
import com.zalrarix.pokegenie.widgets.DustTextAdapter;
import com.zalrarix.pokegenie.widgets.PokemonSpinnerAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class PowerUpCalcView {

    /**
     * Guards attachView, removeView and setHidden so that the layout is added to and removed from
     * the window manager at most once per cycle.
     */
    boolean attached = false;

    /**
     * Spinner created in code rather than bound, so that its dropdown mode is fixed at
     * construction; it is placed inside evolutionSpinnerContentView.
     */
    Spinner extendedEvolutionSpinner;
    private PokemonSpinnerAdapter extendedEvolutionSpinnerAdapter;

    @BindView(R.id.adview_layout) public ViewGroup adViewFrame;
    @BindView(R.id.below_2500_divider) TextView below2500Divider;
    @BindView(R.id.below_2500_divider_section) LinearLayout below2500DividerSection;
    @BindView(R.id.below_2500_text) TextView below2500Text;
    @BindView(R.id.below_1500_divider) TextView below1500Divider;
    @BindView(R.id.below_1500_divider_section) LinearLayout below1500DividerSection;
    @BindView(R.id.below_1500_text) TextView below1500Text;
    @BindView(R.id.powerup_shadow) RadioButton shadowRadio;
    @BindView(R.id.powerup_purifed) RadioButton purifiedRadio;
    @BindView(R.id.powerup_calc) RadioButton calcRadio;
    @BindView(R.id.powerup_continue) Button continueButton;
    @BindView(R.id.powerup_hide) Button hideButton;
    @BindView(R.id.powerup_refine) RadioButton refineRadio;
    @BindView(R.id.powerup_cp_picker) ThemedNumberPicker cpPicker;
    @BindView(R.id.powerup_refine_text) TextView refineText;
    @BindView(R.id.powerup_unable) TextView unableText;
    @BindView(R.id.powerup_refine_button) Button refineIVButton;
    @BindView(R.id.powerup_refine_content) LinearLayout refineContent;
    @BindView(R.id.powerup_segment) SegmentedGroup segment;
    @BindView(R.id.powerup_segment_sha) SegmentedGroup segmentSha;
    @BindView(R.id.calc_cp_perfection) TextView cpPerectionText;
    @BindView(R.id.calc_cp0_value) TextView cp0Text;
    @BindView(R.id.calc_cp100_value) TextView cp100Text;
    @BindView(R.id.calc_ivPerfectGroup) LinearLayout ivPerfectionGroup;
    @BindView(R.id.calc_iv_section) LinearLayout ivSection;
    @BindView(R.id.calc_iv) TextView ivTextView;
    @BindView(R.id.expandedLevelSeekbar) SeekBar expandedLevelSeekbar;
    @BindView(R.id.exResultCP) TextView exResultCP;
    @BindView(R.id.exResultHP) TextView exResultHP;
    @BindView(R.id.exResLevel) TextView exResLevel;
    @BindView(R.id.exResStardust) TextView exResStardust;
    @BindView(R.id.exResCandy) TextView exResCandy;
    @BindView(R.id.progress_red_background) View progressRedBackground;
    @BindView(R.id.progress_red_left) View progressRedLeft;
    @BindView(R.id.progress_red_right) View progressRedRight;
    @BindView(R.id.button_padding_left) View paddingLeft;
    @BindView(R.id.button_padding_right) View paddingRight;

    @BindView(R.id.powerup_refine_section) LinearLayout refineSection;
    @BindView(R.id.powerup_calc_section) LinearLayout calcSection;

    @BindView(R.id.extendedEvolutionView) RelativeLayout evolutionSpinnerContentView;

    public LinearLayout layout;
    WindowManager windowManager;
    /**
     * Overlay window parameters: full width, content height, an application overlay on Android O
     * and later or a phone window before that. FLAG_NOT_FOCUSABLE keeps key input going to the app
     * underneath. The gravity is set later, in the constructor.
     */
    public final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSPARENT);

    public Context mContext;
    /**
     * The manager that every label reads. For shadow Pokémon it points at either
     * powerupManagerShadow or powerupManagerPurified, depending on the radio group.
     */
    PowerupManager powerupManager;
    /**
     * Alias of the initial powerupManager for shadow Pokémon. It is set only when
     * scanResult.shadowPokemon == 1.
     */
    PowerupManager powerupManagerShadow;
    /**
     * Built from purified IV combinations with shadow state 2, and only for shadow Pokémon.
     */
    PowerupManager powerupManagerPurified;
    public ScanResultObject scanResult;
    /**
     * The host context, cast in the constructor; it receives continue, hide, refine and
     * spinner-tap events.
     */
    private PowerupCalcCallback callback;

    /**
     * True once setPopupStyle() has run; it then stops the spinner touch interception on Android R
     * and later.
     */
    boolean isInApp = false;

    // Expanded
    int evolutionCost = 0;
    /**
     * Power-ups needed to end at or below CP 2500, or -1 when not computed or not reachable; the
     * divider click ignores negative values.
     */
    private int powerupBelow2500count = -1;
    /**
     * Same as powerupBelow2500count, for the CP 1500 limit.
     */
    private int powerupBelow1500count = -1;
    /**
     * Fixed at 1, so getSeekbarOffset() returns 2 and seekbar progress p maps to level (p + 2) /
     * 2.
     */
    private double estimatedPokemonLevel = 1;
    /**
     * Next-CP value chosen in the refine picker; 0 means nothing selected.
     */
    private int selectedNextCP = 0;

    /**
     * The context must implement PowerupCalcCallback, or the cast below throws ClassCastException.
     * removeAds hides the ad frame right away; attachView can also hide it later, based on the
     * global settings.
     */
    public PowerUpCalcView(Context context, boolean removeAds) {
        mContext = context;
        callback = (PowerupCalcCallback)mContext;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root because the layout becomes a top-level window view with its
        // own layoutParams.
        layout =  (LinearLayout) inflater.inflate(R.layout.expanded_results_box, null);
        TextView levelText = layout.findViewById(R.id.level_textView);
        if (levelText != null) {
            levelText.setText(GFun.capitalizeFully(mContext.getString(R.string.level)));
        }

        layoutParams.gravity = Gravity.TOP | Gravity.CENTER;
        // Binding must come before any @BindView field is touched; evolutionSpinnerContentView and
        // adViewFrame are used just below.
        ButterKnife.bind(this, layout);

        extendedEvolutionSpinner = new Spinner(mContext, Spinner.MODE_DROPDOWN);
        evolutionSpinnerContentView.addView(extendedEvolutionSpinner);

        if (removeAds) {
            adViewFrame.setVisibility(View.GONE);
        }

        // Registers listeners only. The spinner adapter starts empty and gets data from
        // initPokemonSpinnerIfNeeded during update().
        createExtendedResultEvolutionSpinner();
        createExtendedResultLevelSeekbar();
        segment.setVisibility(View.GONE);

        // Tapping a "below CP" row jumps the seekbar to the power-up count computed in
        // updateBelowCpLabels, so the main readout shows that target.
        below2500DividerSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (powerupBelow2500count >= 0) {
                    changePowerupAmount(powerupBelow2500count);
                }
            }
        });

        below1500DividerSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (powerupBelow1500count >= 0) {
                    changePowerupAmount(powerupBelow1500count);
                }
            }
        });
    }

    /**
     * Loads a drawable by resource id, using Context.getDrawable on Lollipop and later and the
     * older Resources call before that.
     */
    private Drawable getDrawableC(int resIdColor) {
        Drawable wd;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wd = mContext.getDrawable(resIdColor);
        } else {
            wd = mContext.getResources().getDrawable(resIdColor);
        }
        return(wd);
    }

    /**
     * Resets the seekbar to zero power-ups and scales it to the current manager. The max is 100
     * minus the lower level index, floored at 0. The red bar marks how far the trainer's level
     * allows powering up. Example: trainer level 40 and lower index 40 give progress 80 - 40 + 18
     * = 58 and max 60, so the red part takes about 0.97 of the width.
     */
    private void adjustSeekbarsThumbs() {
        int minLevel = powerupManager.levelLower();
        expandedLevelSeekbar.setProgress(0);
        int max = Math.max(100 - minLevel, 0);
        int progress = DATA_M.getM().trainerLevel * 2 - minLevel + 20 - 2;
        expandedLevelSeekbar.setMax(max);
        progress = Math.max(0, progress);
        Log.v("pgTest", String.format("m t level %d", progress));
        // The red background shows only when 50 - trainerLevel - 10 > 0, that is for trainer
        // levels below 40; at level 30 the result is 10, so it is visible.
        boolean trainerWeak = 50 - DATA_M.getM().trainerLevel - 10 > 0;
        progressRedBackground.setVisibility(trainerWeak ? View.VISIBLE : View.INVISIBLE);
        updateRedPogress((float)progress / (float)max);
    }

    /**
     * Rescales the seekbar and red bar around yellowLevel, used when switching between shadow and
     * purified. Unlike the no-argument version, it leaves the seekbar progress and the red
     * background visibility unchanged.
     */
    private void adjustSeekbarsThumbs(int yellowLevel, int levelOffset) {
        int max = Math.max(100 - yellowLevel, 0);
        int progress = DATA_M.getM().trainerLevel * 2 - yellowLevel + 20 - 2;
        expandedLevelSeekbar.setMax(max);
        progress = Math.max(0, progress);
        Log.v("pgTest", String.format("m t level %d", progress));
        updateRedPogress((float)progress / (float)max);
    }

    /**
     * Does nothing if already attached. Otherwise it logs an analytics event, adds the layout as
     * an overlay window and keeps the window manager for removeView.
     */
    public void attachView(WindowManager windowManager) {
        if (attached) {
            return;
        }
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        mFirebaseAnalytics.logEvent("Powerup_Calc", null);

        windowManager.addView(layout, layoutParams);
        this.windowManager = windowManager;

        if (DATA_M.getM().disableAds == false) {
            if (DATA_M.getM().maxBackgroundViewOverlay != null && DATA_M.getM().maxAdViewOverlay != null) {
                // The ad view is shared through DATA_M, so it is detached from its current parent
                // first; Android throws if a view with a parent is added to another group.
                ViewGroup parentViewGroup = (ViewGroup) DATA_M.getM().maxBackgroundViewOverlay.getParent();
                if (parentViewGroup != null) {
                    parentViewGroup.removeView(DATA_M.getM().maxBackgroundViewOverlay);
                }
                adViewFrame.addView(DATA_M.getM().maxBackgroundViewOverlay);
            }
        } else {
            adViewFrame.setVisibility(View.GONE);
        }
        attached = true;
    }

    public void clearup() {}

    /**
     * Hands the current scan result back to the host; in popup style this button is labelled
     * Close.
     */
    @OnClick(R.id.powerup_continue)
    public void continuePressed() {
        callback.powerupCalcContinueButtonPressed(scanResult);
    }

    @OnClick(R.id.powerup_hide)
    public void hidePressed() {
        callback.powerupCalcHidePressed();
    }

    /**
     * Writes the picked next CP into the scan result, recalculates max CP and IV stats, and saves
     * it before notifying the host, so the callback receives the refined result.
     */
    @OnClick(R.id.powerup_refine_button)
    public void refinePressed() {
        scanResult.cpNext = selectedNextCP;
        scanResult.calculateMaxCP();
        scanResult.updateIVStats();
        DATA_M.getM().saveScanResultToFile(scanResult);

        callback.powerupCalcRefineIvPressed(scanResult);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        mFirebaseAnalytics.logEvent("Powerup_refine_IV", null);
    }

    // Expanded
    @OnClick(R.id.button_decrement_expand)
    public void decrementLevelExpanded()  {
        // SeekBar clamps out-of-range progress, so decrementing at 0 leaves it at 0.
        // populateAdvancedInformation is called directly because the seekbar listener refreshes
        // only on user changes, not on programmatic setProgress.
        expandedLevelSeekbar.setProgress(expandedLevelSeekbar.getProgress() - 1);
        populateAdvancedInformation();
    }

    /**
     * Mirror of decrement; at the seekbar max the progress stays put but the labels still refresh.
     */
    @OnClick(R.id.button_increment_expand)
    public void incrementLevelExpanded()  {
        expandedLevelSeekbar.setProgress(expandedLevelSeekbar.getProgress() + 1);
        populateAdvancedInformation();
    }

    /**
     * Sets the seekbar to an absolute power-up count and refreshes. Used by the "below CP" rows
     * and the shadow and purified switch, where the listener would not fire because the change is
     * programmatic.
     */
    private void changePowerupAmount(int points) {
        expandedLevelSeekbar.setProgress(points);
        populateAdvancedInformation();
    }

    /**
     * Wires the evolution spinner with an initially empty adapter. Selecting another species or
     * form retargets the managers, stores the evolution candy cost and refreshes the labels.
     */
    private void createExtendedResultEvolutionSpinner() {
        extendedEvolutionSpinnerAdapter = new PokemonSpinnerAdapter(mContext, new ArrayList<>());

        extendedEvolutionSpinner.setAdapter(extendedEvolutionSpinnerAdapter);
        // isInApp is still false while the constructor runs. The check inside onTouch is what lets
        // setPopupStyle() restore the normal popup later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isInApp == false) {
            extendedEvolutionSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (isInApp) {
                        return false;
                    }
                    // the overlay shows its own picker instead of the spinner's popup
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                        if (callback != null) {
                            callback.overlaySpinnerPressed(extendedEvolutionSpinnerAdapter, extendedEvolutionSpinner, mContext.getString(R.string.pokemon_name));
                        }
                    }
                    // Returning true consumes every touch, including ACTION_DOWN, so the spinner's
                    // own popup never opens while this listener is active.
                    return true;
                }
            });
        }
        extendedEvolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                PokemonObject selectedPokemon = (PokemonObject) extendedEvolutionSpinnerAdapter.getItem(position);
                // Only reacts when the species number or form differs from the active manager's
                // Pokémon, so reselecting the current one does not reset the evolution cost.
                if (powerupManager.pokemon.pokeNum != selectedPokemon.pokeNum || !GFun.formIsSame(powerupManager.pokemon.form, selectedPokemon.form)) {
                    // For shadow Pokémon the inactive manager is retargeted here and the active
                    // one on the next line. When purified is checked, powerupManager is the
                    // purified manager, so the shadow one is updated here and both stay on the
                    // same evolution.
                    if (scanResult.shadowPokemon == 1) {
                        if (purifiedRadio.isChecked()) {
                            powerupManagerShadow.evolveInTo(selectedPokemon.pokeNum, selectedPokemon.form);
                        } else {
                            powerupManagerPurified.evolveInTo(selectedPokemon.pokeNum, selectedPokemon.form);
                        }
                    }
                    powerupManager.evolveInTo(selectedPokemon.pokeNum, selectedPokemon.form);
                    // Candy to evolve from the scanned Pokémon to the selection. A result of 0
                    // makes setEstimateCostTextboxes show no evolution part.
                    evolutionCost = DATA_M.getM().candyCostFrom(scanResult.getPokemonObject(), selectedPokemon);
                    populateAdvancedInformation();

                    // The CP limit rows depend on the target species' stats, so they are
                    // recomputed after the evolution changes.
                    updateBelowCpLabels();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                populateAdvancedInformation();
            }
        });
    }

    /**
     * Refreshes only when the user drags the bar (fromUser true); code paths that call setProgress
     * refresh on their own.
     */
    private void createExtendedResultLevelSeekbar() {
        expandedLevelSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b) {
                    populateAdvancedInformation();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    /**
     * Converts estimatedPokemonLevel to half-level units; with the fixed value of 1 this is 2.
     */
    private int getSeekbarOffset() {
        return (int)(estimatedPokemonLevel * 2);
    }

    /**
     * Loads the scan's evolution line into the spinner adapter and selects the first entry.
     */
    private void initPokemonSpinnerIfNeeded(int pokeNo) {
        boolean isAlolaForm = isAlola();
        ArrayList<PokemonObject> evolutionList = DATA_M.getM().getAllPokemonInEvolutionLineScan(scanResult, true);
        extendedEvolutionSpinnerAdapter.updatePokemonList(evolutionList);
        extendedEvolutionSpinner.setSelection(0);
    }

    /**
     * Safe with a null scan result or a null form; true only for the exact form string "Alola".
     */
    private boolean isAlola() {
        if (scanResult != null) {
            if (scanResult.form != null) {
                return scanResult.form.equals("Alola");
            }
        }
        return false;
    }

    /**
     * Inverse of seekbarProgressToLevel: level 6.0 gives 12 - 2 = 10.
     */
    private int levelToSeekbarProgress(double level) {
        return (int)(level * 2 - getSeekbarOffset());
    }

    /**
     * Recomputes every calculator label for the power-up count in the seekbar. The manager must be
     * moved to that count first, because the CP, HP, perfection and cost helpers all read its
     * current state.
     */
    private void populateAdvancedInformation() {
        double estimatedPokeLevel = seekbarProgressToLevel(expandedLevelSeekbar.getProgress());
        powerupManager.updatePowerupTimes(expandedLevelSeekbar.getProgress());
        setEstimateCpTextBox();
        setEstimateHPTextBox();
        setPokemonPerfectionPercentageText();
        setEstimateCostTextboxes();
        int lowLevel = powerupManager.levelLower();
        int highLevel = powerupManager.levelUpper();
        String levelString;
        String buddyLevelString = "";
        // When the level is known exactly, the buddy case adds a suffix that shows the level one
        // step lower plus one power-up. The index drops by 2 for each buddy level.
        if (lowLevel == highLevel) {
            levelString = DATA_M.getM().indexToLevel(highLevel);
            if (scanResult.buddyBoost) {
                int buddyPowerup = 1;
                int buddyLevel = DATA_M.getM().levelToIndex(levelString) - 2 * buddyPowerup;
                String buddyLevelText = DATA_M.getM().indexToLevel(buddyLevel);
                buddyLevelString = String.format(" (%s+%d)", buddyLevelText, buddyPowerup);
            }
        } else {
            String lowLevelStr = DATA_M.getM().indexToLevel(lowLevel);
            String highLevelStr = DATA_M.getM().indexToLevel(highLevel);
            levelString = String.format("%s-%s", lowLevelStr, highLevelStr);
            if (scanResult.buddyBoost) {
                DATA_M.getM().buddyBoostLevel(lowLevelStr);
                DATA_M.getM().buddyBoostLevel(highLevelStr);
            }
        }
        String levelText2 = String.format("%s%s", levelString, buddyLevelString);
        Spannable wordtoSpan = new SpannableString(levelText2);
        // levelString is the start of levelText2, so start is 0 and only the level part, not the
        // buddy suffix, is styled.
        int start = levelText2.indexOf(levelString);
        int end = start + levelString.length();
        int levelColor = scanResult.buddyBoost ? GFun.getColorC(R.color.BUDDY_COLOR, mContext) : GFun.getColorC(R.color.dark_black, mContext);
        int maximumPowerupLevel = 98;
        // Levels past index 98 are shown in the buddy color even without a buddy boost.
        if (highLevel > maximumPowerupLevel) {
            levelColor = GFun.getColorC(R.color.BUDDY_COLOR, mContext);
        }
        wordtoSpan.setSpan(new ForegroundColorSpan(levelColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        exResLevel.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
    }

    /**
     * Seekbar progress to level with the offset of 2: progress 10 gives (10 + 2) / 2 = 6.0.
     */
    private double seekbarProgressToLevel(int progress) {
        return (double)(progress + getSeekbarOffset()) / 2.0d;
    }

    /**
     * Fills the candy and stardust labels from the active manager. The shadow state is 2 when
     * purified is checked, otherwise the scan's value, and it selects the text colors.
     */
    private void setEstimateCostTextboxes() {
        int shadowPokemon = purifiedRadio.isChecked() ? 2 : scanResult.shadowPokemon;
        int lowCandy = powerupManager.candyLower();
        int upperCandy = powerupManager.candyUpper();

        int lowXLCandy = powerupManager.xlCandyLower();
        int upperXLCandy = powerupManager.xlCandyUpper();

        String candyString;
        String xlCandyString = null;
        if (lowCandy == upperCandy) {
            candyString = String.valueOf(lowCandy);
        } else {
            candyString = String.format("%d-%d", lowCandy, upperCandy);
        }

        // XL candy is shown only when both bounds are positive; otherwise xlCandyString stays null
        // and no " / XL" part is added.
        if (lowXLCandy > 0 && upperXLCandy > 0) {
            if (lowXLCandy == upperXLCandy) {
                xlCandyString = String.valueOf(lowXLCandy);
            } else {
                xlCandyString = String.format("%d-%d", lowXLCandy, upperXLCandy);
            }
        }

        int updateCost = evolutionCost;
        // Evolution candy is converted to its effective displayed amount; the purified case passes
        // state 2 explicitly so the scan's shadow state is not used.
        int updateCostEffective = purifiedRadio.isChecked() ? scanResult.effectiveDisplayCandy(updateCost, true, 2) : scanResult.effectiveDisplayCandy(updateCost, true);
        boolean noCandy = lowCandy == 0 && upperCandy == 0;
        boolean cantEvolve = evolutionCost == 0;

        String additionalCandyForEvolutionString = "";
        // Three cases: no evolution (candy only); evolution with no power-up candy (only the
        // evolution amount); otherwise "low-high + E (T)". T is the truncated midpoint plus E:
        // 20-30 with E = 50 gives "20-30 + 50 (75)".
        if (cantEvolve) {
            // no evolution cost to add
        } else if (noCandy) {
            additionalCandyForEvolutionString = String.valueOf(updateCostEffective);
            candyString = additionalCandyForEvolutionString;
        } else if (noCandy && cantEvolve == true) {
            candyString = "0";
        } else {
            int candyTotal = (lowCandy + upperCandy) / 2 + updateCostEffective;
            additionalCandyForEvolutionString = String.format(" + %d ", updateCostEffective);
            candyString = String.format("%s%s(%d)", candyString, additionalCandyForEvolutionString, candyTotal);
        }
        String candyText2 = candyString;
        if (xlCandyString != null) {
            candyText2 = String.format("%s / %s", candyText2, xlCandyString);
        }

        Spannable wordtoSpan = new SpannableString(candyText2);

        // candyString is the prefix of candyText2, so this span starts at 0 and covers the
        // power-up candy and any total.
        int start = candyText2.indexOf(candyString);
        int end = start + candyString.length();
        int color = DustTextAdapter.dustTextColor(false, shadowPokemon);
        wordtoSpan.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (GFun.isValidString(additionalCandyForEvolutionString)) {
            start = candyText2.indexOf(additionalCandyForEvolutionString);
            end = start + additionalCandyForEvolutionString.length();
            // The evolution part of a shadow Pokémon (state 1) is colored as if it were not
            // shadow, so only the power-up candy carries the shadow color.
            color = DustTextAdapter.dustTextColor(false, shadowPokemon == 1 ? 0 : shadowPokemon);
            wordtoSpan.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (xlCandyString != null) {
            String slash = "/";
            start = candyText2.indexOf(slash);
            end = start + slash.length();
            wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_grey_400, mContext)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The search for the XL number starts after the slash, so a matching digit string in
            // the regular candy part is skipped.
            start = candyText2.indexOf(xlCandyString, start + slash.length());
            end = start + xlCandyString.length();
            wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_blue, mContext)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        exResCandy.setText(wordtoSpan, TextView.BufferType.SPANNABLE);

        int lowStarst = powerupManager.dustLower();
        int highStarst = powerupManager.dustUpper();

        // The purified option adds the Pokémon's purification dust cost to both bounds.
        if (purifiedRadio.isChecked()) {
            PokemonObject pokemon = scanResult.getPokemonObject();
            lowStarst += pokemon.purifyDustCost;
            highStarst += pokemon.purifyDustCost;
        }

        if (lowStarst == highStarst) {
            exResStardust.setText(GFun.formatNumber(lowStarst));
        } else {
            String formatLow = GFun.formatNumber(lowStarst);
            String formatHigh = GFun.formatNumber(highStarst);
            exResStardust.setText(String.format("%s-%s", formatLow, formatHigh));
        }

        // Plain color unless the Pokémon is lucky or in any shadow state (shadow or purified),
        // which get the dust color from DustTextAdapter.
        boolean _powerupStardust = scanResult.isLuckyPokemon || shadowPokemon != 0;
        if (!_powerupStardust) {
            exResStardust.setTextColor(GFun.getColorC(R.color.importantText2, mContext));
        } else {
            exResStardust.setTextColor(DustTextAdapter.dustTextColor(scanResult.isLuckyPokemon, shadowPokemon));
        }
    }

    /**
     * Shows the CP after the chosen power-ups and the gain over scanResult.boostCP(). A range uses
     * the truncated midpoint: 1200-1260 against 1100 gives "1200-1260 (+130)". The mega color
     * takes priority over the buddy color.
     */
    private void setEstimateCpTextBox() {
        int estimateCpLower = powerupManager.cpLower;
        int estimateCpHigher = powerupManager.cpUpper;
        String cpDiffString;
        String cpCombinedString;
        if (estimateCpLower == estimateCpHigher) {
            int diff = estimateCpLower - scanResult.boostCP();
            cpDiffString = String.format(" (+%d)", diff);
            cpCombinedString = String.format("%d", estimateCpLower);
        } else {
            int diff = (estimateCpHigher + estimateCpLower) / 2 - scanResult.boostCP();
            cpDiffString = String.format(" (+%d)", diff);
            cpCombinedString = String.format("%d-%d", estimateCpLower, estimateCpHigher);
        }

        String cpText2 = String.format("%s%s", cpCombinedString, cpDiffString);
        Spannable wordtoSpan = new SpannableString(cpText2);

        int start = cpText2.indexOf(cpCombinedString);
        int end = start + cpCombinedString.length();
        int color = GFun.getColorC(R.color.dark_black, mContext);
        if (powerupManager.pokemon.isMegaPokemon()) {
            color = GFun.getColorC(R.color.MEGA_COLOR, mContext);
        } else if (scanResult.buddyBoost) {
            color = GFun.getColorC(R.color.BUDDY_COLOR, mContext);
        }

        wordtoSpan.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        exResultCP.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
    }

    /**
     * Same layout as the CP label, for HP against scanResult.boostHP(): 90-96 against 80 gives
     * "90-96 (+13)".
     */
    private void setEstimateHPTextBox() {
        int estimateHPLower = powerupManager.hpLower;
        int estimateHPUpper = powerupManager.hpUpper;

        String hpDiffString;
        String hpCombinedString;

        if (estimateHPLower == estimateHPUpper) {
            int diff = estimateHPLower - scanResult.boostHP();
            hpDiffString = String.format(" (+%d)", diff);
            hpCombinedString = String.format("%d", estimateHPLower);
        } else {
            int diff = (estimateHPUpper + estimateHPLower) / 2 - scanResult.boostHP();
            hpDiffString = String.format(" (+%d)", diff);
            hpCombinedString = String.format("%d-%d", estimateHPLower, estimateHPUpper);
        }

        String hpText2 = String.format("%s%s", hpCombinedString, hpDiffString);
        Spannable wordtoSpan = new SpannableString(hpText2);

        int start = hpText2.indexOf(hpCombinedString);
        int end = start + hpCombinedString.length();
        int color = GFun.getColorC(R.color.dark_black, mContext);
        if (powerupManager.pokemon.isMegaPokemon()) {
            color = GFun.getColorC(R.color.MEGA_COLOR, mContext);
        } else if (scanResult.buddyBoost) {
            color = GFun.getColorC(R.color.BUDDY_COLOR, mContext);
        }

        wordtoSpan.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        exResultHP.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
    }

    /**
     * Shown only when both the manager's level and the scan's level list resolve to one value. The
     * CP range is placed between the CP for 0/0/0 IVs and the CP for 15/15/15 IVs at that level.
     */
    private void setPokemonPerfectionPercentageText() {
        int lowLevel = powerupManager.levelLower();
        int highLevel = powerupManager.levelUpper();
        String[] calculatedLevels = scanResult.pokemonLevelsString();
        if (lowLevel != highLevel || calculatedLevels.length != 1) {
            ivPerfectionGroup.setVisibility(View.GONE);
            return ;
        }
        ivPerfectionGroup.setVisibility(View.VISIBLE);
        PokemonObject pokemon = powerupManager.pokemon;
        int atkIV = 15;
        int defIV = 15;
        int staIV = 15;
        int maxCp = DATA_M.getM().cpFromAttackIV(atkIV, defIV, staIV, DATA_M.getM().cpmForInd(lowLevel), pokemon, null);
        atkIV = 0;
        defIV = 0;
        staIV = 0;
        int minCp = DATA_M.getM().cpFromAttackIV(atkIV, defIV, staIV, DATA_M.getM().cpmForInd(lowLevel), pokemon, null);
        cp0Text.setText(String.valueOf(minCp));
        cp100Text.setText(String.valueOf(maxCp));

        float range = (float)(maxCp - minCp);
        int high = powerupManager.cpUpper - minCp;
        int low = powerupManager.cpLower - minCp;

        // position of the CP between the 0% and 100% IV CP, in tenths of a percent
        int highRatio = (int)((float)high / range * 1000);
        int lowRatio = (int)((float)low / range * 1000);

        // Ratios are clamped to 0-1000. Example: min 1000, max 1200, CP 1150-1180 gives 750 and
        // 900, shown as "75.0%-90.0%". Equal or crossed ratios show one value.
        highRatio = Math.min(Math.max(highRatio, 0), 1000);
        lowRatio = Math.min(Math.max(lowRatio, 0), 1000);
        if (lowRatio >= highRatio) {
            cpPerectionText.setText(String.format("%.1f%%", highRatio / 10.0f));
        } else {
            cpPerectionText.setText(String.format("%.1f%%-%.1f%%", lowRatio / 10.0f, highRatio / 10.0f));
        }
    }

    /**
     * Finds how many power-ups keep the CP upper bound at or below 2500 or 1500 and writes "CP at
     * level after N power-ups". The manager is moved temporarily and restored to its initial count
     * before returning, so the main readout is unaffected.
     */
    private void updateBelowCpLabels(boolean below2500) {
        int belowCP = below2500 ? 2500 : 1500;
        TextView testTextView = below2500 ? below2500Text : below1500Text;
        if (testTextView == null) {
            return;
        }
        int initialPowerups = powerupManager.powerupTimes;
        powerupManager.updatePowerupTimes(0);
        if (below2500) {
            powerupBelow2500count = -1;
        } else {
            powerupBelow1500count = -1;
        }
        // Already above the limit with zero power-ups: the count stays -1, so tapping the row does
        // nothing.
        if (powerupManager.cpUpper > belowCP) {
            testTextView.setText(mContext.getString(R.string.Not_Possible));
            powerupManager.updatePowerupTimes(initialPowerups);
            return;
        }
        int powerupCount;

        int highCp = powerupManager.cpUpper;
        int lowCp = powerupManager.cpLower;
        int lowLevel = powerupManager.levelLower();
        int highLevel = powerupManager.levelUpper();
        int startLevel = powerupManager.levelLower();
        // Level cap in index units: 100 with a buddy boost, otherwise 98.
        int maximumPowerupLevel = scanResult.buddyBoost ? 100 : 98;
        int i = 0;
        int previousCount = 0;
        // power up step by step until the CP would pass the limit or the level cap is reached
        while (true) {
            // Each pass first records the state at i power-ups, then tries i + 1. When i + 1
            // passes the limit, i and the recorded CP and level describe the last state within it.
            // At the cap, i falls back to i - 1, matching the last recorded state: start 60 with
            // cap 98 stops at i = 39 and reports 38.
            if (startLevel + i > maximumPowerupLevel) {
                i = previousCount;
                break;
            }
            highCp = powerupManager.cpUpper;
            lowCp = powerupManager.cpLower;
            lowLevel = powerupManager.levelLower();
            highLevel = powerupManager.levelUpper();
            powerupManager.updatePowerupTimes(i + 1);
            if (powerupManager.cpUpper > belowCP) {
                break;
            }
            previousCount = i;
            i += 1;
        }
        powerupCount = i;
        if (below2500) {
            powerupBelow2500count = powerupCount;
        } else {
            powerupBelow1500count = powerupCount;
        }
        powerupManager.updatePowerupTimes(initialPowerups);

        String cpString = highCp == lowCp ? String.format("%d", highCp) : String.format("%d-%d", lowCp, highCp);
        String levelString;
        if (lowLevel == highLevel) {
            levelString = DATA_M.getM().indexToLevel(highLevel);
        } else {
            String lowLevelString = DATA_M.getM().indexToLevel(lowLevel);
            String highLevelString = DATA_M.getM().indexToLevel(highLevel);
            levelString = String.format("%s-%s", lowLevelString, highLevelString);
        }

        String levelText2 = String.format(mContext.getString(R.string.CP_at_level_powerup), cpString, levelString, powerupCount);
        Spannable wordtoSpan = new SpannableString(levelText2);

        int start = levelText2.indexOf(cpString);
        int end = start + cpString.length();
        wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The level search starts after the CP text, so a level string made of the same digits
        // does not hit the CP span again.
        start = levelText2.indexOf(levelString, start + cpString.length());
        end = start + levelString.length();
        int levelColor = scanResult.buddyBoost ? GFun.getColorC(R.color.BUDDY_COLOR, mContext) : GFun.getColorC(R.color.dark_black, mContext);
        wordtoSpan.setSpan(new ForegroundColorSpan(levelColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        testTextView.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
    }

    /**
     * Recomputes both limit rows; each call restores the manager's power-up count on its own.
     */
    private void updateBelowCpLabels() {
        updateBelowCpLabels(true);
        updateBelowCpLabels(false);
    }

    /**
     * Does nothing before attachView; GONE collapses the overlay instead of leaving an empty area.
     */
    public void setHidden(boolean hidden) {
        if (!attached) {
            return;
        }
        layout.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Empties the ad frame first so the shared ad view loses this parent and can be attached
     * elsewhere, then removes the overlay window.
     */
    public void removeView() {
        if (!attached) {
            return;
        }
        adViewFrame.removeAllViews();
        if (windowManager != null) {
            windowManager.removeView(layout);
        }
        attached = false;
    }

    /**
     * Formats "atk-def-sta" with each number bold. Each search starts at the previous end, so
     * 15-15-15 styles three separate parts instead of the first "15" three times.
     */
    private void updateIvLabel(IVComb iv_check) {
        int i_atk = iv_check.attackIV;
        int i_def = iv_check.defenseIV;
        int i_hp = iv_check.staminaIV;

        String atk = String.format("%d", i_atk);
        String def = String.format("%d", i_def);
        String sta = String.format("%d", i_hp);

        String ivText2 = String.format("%s-%s-%s", atk, def, sta);
        Spannable wordtoSpan = new SpannableString(ivText2);

        int start = ivText2.indexOf(atk);
        int end = start + atk.length();
        wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        start = ivText2.indexOf(def, end);
        end = start + def.length();
        wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        start = ivText2.indexOf(sta, end);
        end = start + sta.length();
        wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ivTextView.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
    }

    /**
     * Called after switching between shadow and purified. levelOffset is how many index steps the
     * highest possible level sits below the "25.0" index. Purified levels are raised to at least
     * that index. The seekbar is rescaled, and the power-up count is shifted so the target level
     * carries over: with offset 8, 30 shadow power-ups become 22 purified, and back again.
     */
    private void updatePowerupSliderScale() {
        int originalScannedLevel = DATA_M.getM().levelToIndex(scanResult.pokemonLevelLower);
        int maxPossiblePokemonLevel = DATA_M.getM().levelToIndex(scanResult.pokemonLevelUpperForced());
        int red2Level = DATA_M.getM().levelToIndex("25.0");
        int levelOffset = Math.max(red2Level - maxPossiblePokemonLevel, 0);
        int yellowLevel = originalScannedLevel;
        if (purifiedRadio.isChecked()) {
            yellowLevel = Math.max(red2Level, originalScannedLevel);
            maxPossiblePokemonLevel = Math.max(red2Level, maxPossiblePokemonLevel);
        }
        adjustSeekbarsThumbs(yellowLevel, shadowRadio.isChecked() ? levelOffset : 0);

        if (purifiedRadio.isChecked()) {
            changePowerupAmount(Math.max(0, powerupManagerShadow.powerupTimes - levelOffset));
        } else if (shadowRadio.isChecked()) {
            changePowerupAmount(Math.max(0, powerupManagerPurified.powerupTimes + levelOffset));
        }
    }

    /**
     * Splits the red bar by layout weight: the left part gets the clamped ratio, the right part
     * the rest. Values above 1 show the bar fully red; negatives are not clamped here.
     */
    private void updateRedPogress(float progress) {
        progress = Math.min(progress, 1.0f);
        LinearLayout.LayoutParams paramsRight = (LinearLayout.LayoutParams)progressRedLeft.getLayoutParams();
        paramsRight.weight = progress;
        progressRedLeft.setLayoutParams(paramsRight);

        LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams)progressRedRight.getLayoutParams();
        paramsLeft.weight = (1.0f - progress);
        progressRedRight.setLayoutParams(paramsLeft);
    }

    /**
     * Builds the refine picker from the CP each possible IV combination would have one level index
     * higher. doNotFilterNextCP keeps an earlier next-CP choice from narrowing its own options.
     * Combinations whose next index would pass 100 are skipped.
     */
    private void updateRefineView() {
        ScanResultObject _result = scanResult;
        HashSet<Integer> _cpSet = new HashSet<>();
        int pokemonNumberScan = _result.getPokemonNumber();
        PokemonObject p_info = DATA_M.getM().pokemonByNumber(pokemonNumberScan, _result.form);
        ArrayList<IVComb> ivList = _result.possibleIVsWithoutFilter();
        ScanResultObjectFilterOptions filterOptions = new ScanResultObjectFilterOptions();
        filterOptions.doNotFilterNextCP = true;
        ArrayList<IVComb> ivs = _result.filterIvs(ivList, filterOptions);
        // CP of each IV combination after one more power-up
        for (IVComb iv_check : ivs) {
            String l_check = iv_check.pokemonLevel;
            int lev_index_check = DATA_M.getM().levelToIndex(l_check);
            if (lev_index_check + 1 <= 100) {
                lev_index_check = lev_index_check + 1;
                _cpSet.add(DATA_M.getM().cpFromAttackIV(iv_check.attackIV, iv_check.defenseIV,
                        iv_check.staminaIV, DATA_M.getM().cpmForInd(lev_index_check), p_info, null));
            }
        }
        // No candidate CP means the refine controls are hidden and the "unable" message is shown
        // instead.
        if (_cpSet.size() == 0) {
            unableText.setVisibility(View.VISIBLE);
            refineContent.setVisibility(View.GONE);
        } else {
            unableText.setVisibility(View.GONE);
            refineContent.setVisibility(View.VISIBLE);
            ArrayList<Integer> sortedList = new ArrayList<>();
            sortedList.addAll(_cpSet);
            // CPs are deduplicated by the set and shown highest first after a "not selected" entry
            // at index 0: {512, 530, 512} gives "not selected", 530, 512.
            Collections.sort(sortedList, Collections.reverseOrder());
            int initialSelection = 0;
            selectedNextCP = 0;
            String[] potentialNextCps = new String[sortedList.size() + 1];
            potentialNextCps[0] = mContext.getString(R.string.not_selected);
            for (int i = 0; i < sortedList.size(); i++) {
                int l = sortedList.get(i);
                potentialNextCps[i + 1] = String.format("%d", l);
                // Preselects the entry matching the scan's saved next CP so reopening keeps the
                // choice; otherwise the picker starts at "not selected" and selectedNextCP is 0.
                if (l == scanResult.cpNext) {
                    selectedNextCP = scanResult.cpNext;
                    initialSelection = i + 1;
                }
            }
            cpPicker.setMinValue(0);
            cpPicker.setMaxValue(sortedList.size());
            cpPicker.setValue(initialSelection);
            cpPicker.setWrapSelectorWheel(false);
            cpPicker.setDisplayedValues(potentialNextCps);
            cpPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Picker index 0 clears the choice; index n maps to sortedList entry n - 1.
                    int selectedCP = newVal;
                    if (selectedCP == 0) {
                        selectedNextCP = 0;
                    } else {
                        selectedNextCP = sortedList.get(selectedCP - 1);
                    }
                }
            });
        }
    }

    /**
     * Switches to in-app popup mode: no ads or hide button, padding around the single Close
     * button, and isInApp set so the evolution spinner opens its own popup.
     */
    public void setPopupStyle() {
        adViewFrame.setVisibility(View.GONE);
        hideButton.setVisibility(View.GONE);
        paddingLeft.setVisibility(View.VISIBLE);
        paddingRight.setVisibility(View.VISIBLE);
        continueButton.setText(mContext.getString(R.string.Close));
        isInApp = true;
    }

    /**
     * Entry point for a new scan; every handler and helper needs the scanResult and powerupManager
     * set here. The order matters: managers first, then the seekbar scale, spinner data and
     * labels, then the refine picker and the CP limit rows.
     */
    public void update(ScanResultObject _result) {
        scanResult = _result;
        ArrayList<IVComb> ivsFiltered = _result.filteredPossibleIVs();
        PokemonObject p_info = DATA_M.getM().pokemonByNumber(_result.getPokemonNumber(), _result.form);
        powerupManager = new PowerupManager(p_info, ivsFiltered, false, scanResult.shadowPokemon, scanResult.buddyBoost, scanResult.isLuckyPokemon);
        ivSection.setVisibility(View.GONE);

        // Shadow Pokémon (state 1) also get a purified manager from purified IVs with the
        // purification candy as its base candy. The shadow radio starts checked, so powerupManager
        // stays the shadow one.
        if (scanResult.shadowPokemon == 1) {
            ArrayList<IVComb> ivsPurified = PvPIvCalculator.purifiedIvComb(ivsFiltered);
            powerupManagerPurified = new PowerupManager(p_info, ivsPurified, false, 2, scanResult.buddyBoost, scanResult.isLuckyPokemon);
            PokemonObject pokemonObject = scanResult.getPokemonObject();
            if (pokemonObject != null) {
                powerupManagerPurified.baseCandy = pokemonObject.purifyCandyCost;
            }
            powerupManagerShadow = powerupManager;

            segmentSha.setVisibility(View.VISIBLE);
            shadowRadio.setChecked(true);
            // The switch listener needs the first combination of both lists for the IV label, so
            // it is registered only when there are filtered IVs; otherwise switching has no
            // effect.
            if (ivsFiltered.size() > 0) {
                IVComb ivPurified = ivsPurified.get(0);
                IVComb ivOrdinary = ivsFiltered.get(0);
                segmentSha.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        RadioButton checkedButton = radioGroup.findViewById(checkedId);
                        if (checkedButton == shadowRadio) {
                            updateIvLabel(ivOrdinary);
                            powerupManager = powerupManagerShadow;
                        } else if (checkedButton == purifiedRadio) {
                            updateIvLabel(ivPurified);
                            powerupManager = powerupManagerPurified;
                        }
                        updatePowerupSliderScale();
                        updateBelowCpLabels();
                    }
                });
            }

            // The IV label is shown only when exactly one combination remains.
            if (ivsFiltered.size() == 1) {
                ivSection.setVisibility(View.VISIBLE);
                updateIvLabel(ivsFiltered.get(0));
            }
        } else {
            segmentSha.setVisibility(View.GONE);
        }

        adjustSeekbarsThumbs();
        initPokemonSpinnerIfNeeded(scanResult.getPokemonNumber());
        populateAdvancedInformation();

        if (!scanResult.isLuckyPokemon && scanResult.shadowPokemon == 0) {
            exResStardust.setTextColor(GFun.getColorC(R.color.importantText2, mContext));
        } else {
            exResStardust.setTextColor(DustTextAdapter.dustTextColor(scanResult.isLuckyPokemon, scanResult.shadowPokemon));
        }

        refineSection.setVisibility(View.GONE);
        calcSection.setVisibility(View.VISIBLE);
        updateRefineView();

        below2500Divider.setText(String.format(mContext.getString(R.string.Below_CP), 2500));
        below1500Divider.setText(String.format(mContext.getString(R.string.Below_CP), 1500));
        // Zero power-ups gives the starting CP upper bound; each "below CP" row is shown only if
        // the Pokémon already fits under that limit.
        powerupManager.updatePowerupTimes(0);
        if (powerupManager.cpUpper <= 2500) {
            below2500DividerSection.setVisibility(View.VISIBLE);
        } else {
            below2500DividerSection.setVisibility(View.GONE);
        }

        if (powerupManager.cpUpper <= 1500) {
            below1500DividerSection.setVisibility(View.VISIBLE);
        } else {
            below1500DividerSection.setVisibility(View.GONE);
        }
        updateBelowCpLabels();
    }
}
