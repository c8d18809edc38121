/*
 * Shows the breakpoints the battle manager finds for one attacker against one raid defender, and
 * what powering the attacker up to a chosen level costs and gains. onCreate takes both objects
 * from DATA_M's passBy slots and clears the slots. It builds two working copies that carry the IVs
 * chosen in the spinners: curAttacker keeps the starting level, and attackerWithLevelChange
 * follows the level slider. IV, weather and friendship changes rebuild the breakpoint list from
 * curAttacker and refresh the move labels. Slider, plus/minus and breakpoint taps only move
 * attackerWithLevelChange, then refresh the level text and labels.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.BreakpointObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.SimDamageInfo;
import com.zalrarix.pokegenie.Pokedex.PokedexDetailsActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.ScanDetailsActivity;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.IVStatResponce;
import com.zalrarix.pokegenie.pokegenie.PowerupManager;
import com.zalrarix.pokegenie.widgets.DustTextAdapter;

import java.util.ArrayList;

/**
 * Expects the launching code to fill DATA_M's passBy attacker and defender and to pass the extras
 * chargeMove, quickMove, hpType and an optional friendship. Both passBy slots are set to null once
 * they are read.
 */
public class BreakpointActivity extends BaseActivity {

    /**
     * Resets the slider to the starting level, then sizes the slider and the red band. The maximum
     * is 100 minus startLevel, floored at 0. The band's left part gets weight redWidth / max.
     * Example: trainerLevel 30 and startLevel 60 give max 40 and redWidth 60 - 60 + 20 - 2 = 18,
     * so a fraction of 0.45. The background stays visible there because 50 - 30 - 10 = 10 is above
     * 0. From trainerLevel 40 upward the background is hidden.
     */
    private void adjustSeekbarsThumbs() {
        expandedLevelSeekbar.setProgress(0);

        int trainerLevelDiff = Math.max(100 - startLevel, 0);

        int redWidth = DATA_M.getM().trainerLevel * 2 - startLevel + 20 - 2;

        expandedLevelSeekbar.setMax(trainerLevelDiff);

        redWidth = Math.max(0, redWidth);
        boolean britishLeague = (50 - DATA_M.getM().trainerLevel - 10) <= 0;
        if (britishLeague) {
            progressRedBackground.setVisibility(View.INVISIBLE);
        } else {
            progressRedBackground.setVisibility(View.VISIBLE);
        }

        float leftFraction = ((float) redWidth) / ((float) trainerLevelDiff);
        updateRedPogress(leftFraction);
    }

    /**
     * Spinner items as decimal strings. A position maps back to an IV through GFun.stringToInt, so
     * the list order is the spinner order.
     */
    ArrayList<String> atkIVRange;
    ArrayList<String> defIVRange;
    /**
     * The attacker's level index on entry, which is the slider's zero point.
     */
    int startLevel;
    /**
     * Power-up steps above startLevel, kept equal to the slider progress. The shown level index is
     * startLevel + savedLevel, and the power-up count label shows this value.
     */
    int savedLevel;
    /**
     * One of the weather keys in weatherArray, first read from the battle settings. Every damage
     * and breakpoint query receives it.
     */
    String selectedWeather;
    PokemonInfoView pokemonInfoView = null;
    SeekBar expandedLevelSeekbar;

    /**
     * This screen's own copy of the passed defender, with the moveset from the extras applied.
     */
    BattlePokemonObject defender = null;
    /**
     * The object handed over in passBy, used for display, the linked scan and the starting level.
     * No code here writes to its fields; IV and level edits go to the two copies.
     */
    BattlePokemonObject attacker = null;
    String defenderChargeMove = null;
    String defenderQuickMove = null;
    String defenderHiddenPowerType = null;


    BattlePokemonInfoView attackerInfo;
    /**
     * The attacker at its starting level with the chosen IVs. Breakpoints and the baseline damage
     * come from it.
     */
    BattlePokemonObject curAttacker;
    /**
     * Has the same IVs as curAttacker but sits at level index startLevel + savedLevel. The damage
     * difference between the two copies gives the (+n) and (-n) gains.
     */
    BattlePokemonObject attackerWithLevelChange;
    /**
     * The currently chosen IVs, written by the spinners and copied into both attacker copies.
     */
    int attackerAtkIV;
    int attackerDefIV;

    // Weather related vars
    ArrayList<String> weatherArray = null;
    /**
     * Position in the friendship spinner, from 0 for none up to 4 for best friend, passed straight
     * to the battle manager.
     */
    int friendshipLevel = 0;

    /**
     * Weighted children of a LinearLayout that split the red band between them.
     * progressRedBackground is the band itself, shown or hidden as a whole.
     */
    View progressRedLeft;
    View progressRedRight;
    View progressRedBackground;

    /**
     * Activity.getDrawable exists from Lollipop on. Earlier versions fall back to the deprecated
     * Resources.getDrawable.
     */
    private Drawable getDrawableC(int drawable) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return getDrawable(drawable);
        } else {
            return getResources().getDrawable(drawable);
        }
    }

    /**
     * Splits the band by layout weight: the fraction goes to the left view and the rest to the
     * right, so 0.45 gives weights 0.45 and 0.55. Fractions above 1 are cut to 1 so the right
     * weight never goes negative. setLayoutParams is called again so the layout picks up the new
     * weights.
     */
    private void updateRedPogress(float fraction) {
        fraction = Math.min(fraction, 1.0f);
        LinearLayout.LayoutParams leftParam = (LinearLayout.LayoutParams)progressRedLeft.getLayoutParams();
        leftParam.weight = fraction;
        progressRedLeft.setLayoutParams(leftParam);

        LinearLayout.LayoutParams rightParam = (LinearLayout.LayoutParams)progressRedRight.getLayoutParams();
        rightParam.weight = 1.0f - fraction;
        progressRedRight.setLayoutParams(rightParam);
    }

    /**
     * Jumps the slider to a tapped breakpoint. A breakpoint at index 52 with startLevel 40 gives
     * 12 steps; one below the start gives 0. A programmatic setProgress is not fromTouch, so the
     * seekbar listener ignores it and updateSlider is called here instead.
     */
    void breakpointButtonPressed(BreakpointObject breakpoint) {
        savedLevel = Math.max(0, breakpoint.pokemonLevel - startLevel);
        expandedLevelSeekbar.setProgress(savedLevel);
        updateSlider();
    }

    /**
     * True only when both defender moves are valid strings. With either one missing, defense IVs
     * and incoming damage rows are left out.
     */
    boolean defenderHasMoveset() {
        return GFun.isValidString(defenderQuickMove) && GFun.isValidString(defenderChargeMove);
    }

    void friendshipInfoPressed() {
        showGeneralModal(getString(R.string.friendship_level), getString(R.string.friendship_level_description));
    }

    @Override
    protected boolean hasAds() { return true; }

    /**
     * Setup depends on order. The attacker copies must exist and selectedWeather must be read
     * before the views are built, because the views and their listeners read that shared state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breakpoint);

        // API 23 and later get the light status bar flag for dark icons. Below that, the bar is
        // painted a solid grey instead.
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.rgb(120, 120, 120));
        }

        findViewById(R.id.back_button).setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // With ads off, the padding reserved around the main layout is removed.
        if (DATA_M.getM().disableAds) {
            LinearLayout layout = (LinearLayout)findViewById(R.id.breakpoint_main_layout);
            layout.setPadding(0, 0, 0, 0);
        }

        // Reads the defender moveset and the friendship level from the extras; friendship defaults
        // to 0 when absent.
        Bundle bundle = getIntent().getExtras();
        defenderChargeMove = bundle.getString("chargeMove");
        defenderQuickMove = bundle.getString("quickMove");
        defenderHiddenPowerType = bundle.getString("hpType");
        friendshipLevel = bundle.getInt("friendship", 0);
        // The defender is copied out of the shared passBy slot and given the moveset from the
        // extras, then the slot is cleared.
        this.defender = new BattlePokemonObject();
        this.defender.copyFromObject(DATA_M.getM().passBy.defender);
        this.defender.setQuickMoveChargeMove(defenderQuickMove, defenderChargeMove, defenderHiddenPowerType);
        DATA_M.getM().passBy.defender = null;

        // The attacker is kept by reference, and its slot is cleared as well.
        this.attacker = DATA_M.getM().passBy.attacker;
        DATA_M.getM().passBy.attacker = null;

        curAttacker = new BattlePokemonObject();
        curAttacker.copyFromObject(this.attacker);

        // Starts as a copy of curAttacker; setupAttackerInfo gives both copies the chosen IVs.
        attackerWithLevelChange = new BattlePokemonObject();
        attackerWithLevelChange.copyFromObject(curAttacker);

        // Read before updatePokemonInfo and the weather spinner setup, which both use it.
        this.selectedWeather = DATA_M.getM().battleSettings.weather;

        pokemonInfoView = (PokemonInfoView)findViewById(R.id.pokemon_info_view);
        updatePokemonInfo();
        // Tapping the defender opens its dex entry, passing the form only when one is set.
        pokemonInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (defender != null) {
                    Intent intent = new Intent(BreakpointActivity.this, PokedexDetailsActivity.class);
                    intent.putExtra("pokeNum", defender.pokemonNum);
                    if (defender.form != null) {
                        intent.putExtra("form", defender.form);
                    }
                    startActivity(intent);
                }
            }
        });

        // setupAttackerInfo sets the IVs and recomputes both copies before any damage query runs,
        // and setupSlider sets startLevel. onCreate itself never calls updateMoveLabels; the
        // spinner selection callbacks fill those labels.
        setupAttackerInfo();
        setupWeatherFriendship();
        setupDamageSection();
        setupSlider();

        // Update everything to start
        updateBreakspoints();
    }

    /**
     * Builds the IV choices and the ivStats range shown by the attacker view. With a linked scan,
     * the lists span the scan's possible IVs: attack 13 to 15 gives 13, 14, 15, and the starting
     * IVs are the lowest ones. Without a scan, the lists span 0 to 15 and ivStats is pinned to the
     * attacker's exact IVs. A defense minimum of -1 marks a defender with no known moveset, which
     * later hides the defense spinner.
     */
    void setupAttackerInfo() {
        attackerInfo = (BattlePokemonInfoView)findViewById(R.id.attacker_info);
        boolean hideIvSelection = false;
        View iv_selection = findViewById(R.id.select_iv_header);
        View iv_section = findViewById(R.id.iv_selection_section);
        View def_iv_section = findViewById(R.id.def_iv_section);

        this.atkIVRange = new ArrayList<String>();
        this.defIVRange = new ArrayList<String>();

        IVStatResponce ivStats = new IVStatResponce();
        if (attacker.linkedScan != null) {
            // Starts at the lowest defense IV. That is position 0 of defIVRange, matching the
            // spinner's default selection.
            this.attackerDefIV = attacker.linkedScan.minDefenseIV;

            ivStats.maxAttack = attacker.linkedScan.maxAttackIV;
            ivStats.minAttack = attacker.linkedScan.minAttackIV;
            for (int atkIV = ivStats.minAttack; atkIV <= ivStats.maxAttack; ++atkIV) {
                atkIVRange.add(String.format("%d", atkIV));
            }

            // Def IVs only matter when the defender's moveset is known
            if (defenderHasMoveset()) {
                ivStats.maxDefense = attacker.linkedScan.maxDefenseIV;
                ivStats.minDefense = attacker.linkedScan.minDefenseIV;

                for (int defIV = ivStats.minDefense; defIV <= ivStats.maxDefense; ++defIV) {
                    defIVRange.add(String.format("%d", defIV));
                }
            }
            else {
                def_iv_section.setVisibility(View.GONE);
                ivStats.maxDefense = -1;
                ivStats.minDefense = -1;
            }
            // Selection is hidden when attack has one value and defense has one value or is -1 on
            // both ends. Example: a scan with attack 15 to 15 and no defender moveset.
            if (ivStats.maxAttack == ivStats.minAttack && ivStats.maxDefense == ivStats.minDefense) {
                // Hide IV selection if nothing to select
                iv_selection.setVisibility(View.GONE);
                iv_section.setVisibility(View.GONE);
                hideIvSelection = true;
            }
        }
        else {
            // Without a scan, the list index equals the IV. This lets setupSelectIvSection select
            // the attacker's IV by position.
            this.attackerDefIV = attacker.defIV;
            for (int atkIV = 0; atkIV <= 15; ++atkIV) {
                atkIVRange.add(String.format("%d", atkIV));
            }

            ivStats.maxAttack = attacker.atkIV;
            ivStats.minAttack = attacker.atkIV;

            // Def IVs only matter when the defender's moveset is known
            if (defenderHasMoveset()) {
                ivStats.maxDefense = attacker.defIV;
                ivStats.minDefense = attacker.defIV;

                for (int defIV = 0; defIV <= 15; ++defIV) {
                    defIVRange.add(String.format("%d", defIV));
                }
            }
            else {
                ivStats.maxDefense = -1;
                ivStats.minDefense = -1;
            }
        }

        // With a scan this is the minimum attack IV; without one, min and max are both the
        // attacker's own attack IV.
        this.attackerAtkIV = ivStats.minAttack;

        // Both copies must carry the IVs before the info view and any damage query read them.
        updateCurAttacker();
        updateAttackerWithLevelChange();

        attackerInfo.updateWithPokemon(attacker, 0, ivStats, true);
        attackerInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attacker.linkedScan != null) {
                    Intent intent = new Intent(BreakpointActivity.this, ScanDetailsActivity.class);
                    intent.putExtra("ScanResultId", attacker.linkedScan.id);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(BreakpointActivity.this, PokedexDetailsActivity.class);
                    intent.putExtra("pokeNum", attacker.pokemonNum);
                    if (attacker.form != null) {
                        intent.putExtra("form", attacker.form);
                    }
                    startActivity(intent);
                }
            }
        });

        if (!hideIvSelection) {
            // Def IV selection is hidden when there are no def IVs to choose
            setupSelectIvSection(ivStats.minDefense < 0);
        }
    }

    /**
     * Labels the incoming damage section with the defender's upper-cased name. It removes that
     * section's rows when the moveset is incomplete, and updateMoveLabels writes those rows only
     * under the same defenderHasMoveset check.
     */
    void setupDamageSection() {
        TextView dmgTakenText = (TextView)findViewById(R.id.damage_taken_from_text);
        dmgTakenText.setText(String.format(getString(R.string.damage_taken_from), defender.pokemonName().toUpperCase()));

        if (!defenderHasMoveset()) {
            TextView chargeText = (TextView)findViewById(R.id.defender_charge_move_text);
            TextView quickText = (TextView)findViewById(R.id.defender_quick_move_text);
            chargeText.setVisibility(View.GONE);
            quickText.setVisibility(View.GONE);
            View dmg_taken_from_header = findViewById(R.id.dmg_taken_from_header);
            dmg_taken_from_header.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the IV spinners. Each selection writes the IV, recomputes both attacker copies, then
     * rebuilds breakpoints and labels. The copies must be updated first because both later steps
     * read them.
     */
    void setupSelectIvSection(boolean hideDefIVSelection) {
        TextView atkIvText = (TextView)findViewById(R.id.iv_atk_text);
        TextView defIvText = (TextView)findViewById(R.id.iv_def_text);

        atkIvText.setText(String.format("%s IV", GFun.capitalizeFully(getString(R.string.iv_ATK))));
        defIvText.setText(String.format("%s IV", GFun.capitalizeFully(getString(R.string.iv_DEF))));

        Spinner atkIvSpinner = (Spinner)findViewById(R.id.atk_iv_spinner);
        atkIvSpinner.setAdapter(new RaidSelectorBoldAdapter(this, atkIVRange));
        // Only without a scan does position equal IV, since that list runs 0 to 15. With a scan,
        // the default position 0 already holds the minimum IV chosen in setupAttackerInfo.
        if (attacker.linkedScan == null) {
            atkIvSpinner.setSelection(attackerAtkIV);
        }
        atkIvSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position < atkIVRange.size()) {
                    attackerAtkIV = GFun.stringToInt(atkIVRange.get(position));
                    updateCurAttacker();
                    updateAttackerWithLevelChange();
                    updateBreakspoints();
                    updateMoveLabels();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // hideDefIVSelection is true when the defense minimum was -1, that is, when the defender
        // has no complete moveset.
        if (!hideDefIVSelection) {
            Spinner def_iv_spinner = (Spinner) findViewById(R.id.def_iv_spinner);
            def_iv_spinner.setAdapter(new RaidSelectorBoldAdapter(this, defIVRange));
            if (attacker.linkedScan == null) {
                def_iv_spinner.setSelection(attackerDefIV);
            }
            def_iv_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    attackerDefIV = GFun.stringToInt(defIVRange.get(position));
                    updateCurAttacker();
                    updateAttackerWithLevelChange();
                    updateBreakspoints();
                    updateMoveLabels();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        else {
            View def_iv_section = findViewById(R.id.def_iv_section);
            def_iv_section.setVisibility(View.GONE);
        }
    }

    /**
     * startLevel is taken from the attacker before the level text is drawn and before
     * adjustSeekbarsThumbs sizes the seekbar. The red band views are looked up first because
     * adjustSeekbarsThumbs writes their weights.
     */
    void setupSlider() {
        startLevel = attacker.pokeLevelIndex;
        savedLevel = 0;
        updateLevelText();
        
        progressRedLeft = findViewById(R.id.progress_red_left);
        progressRedRight = findViewById(R.id.progress_red_right);
        progressRedBackground = findViewById(R.id.progress_red_background);

        expandedLevelSeekbar = (SeekBar)findViewById(R.id.expandedLevelSeekbar);
        final Button levelUpBtn = (Button)findViewById(R.id.btnIncrementLevelExpanded);
        final Button levelDownBtn = (Button)findViewById(R.id.btnDecrementLevelExpanded);

        // Only touch changes are handled here. Code that moves the seekbar itself calls
        // updateSlider directly, so each change produces exactly one update.
        expandedLevelSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int seekBarProgress, boolean fromTouch) {
                if (fromTouch) {
                    BreakpointActivity.this.savedLevel = expandedLevelSeekbar.getProgress();
                    updateSlider();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        levelDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SeekBar clamps setProgress to its range, so the value is read back rather than
                // computed. At progress 0, a minus press leaves savedLevel at 0.
                expandedLevelSeekbar.setProgress(expandedLevelSeekbar.getProgress() - 1);
                BreakpointActivity.this.savedLevel = expandedLevelSeekbar.getProgress();
                updateSlider();
            }
        });
        levelUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandedLevelSeekbar.setProgress(expandedLevelSeekbar.getProgress() + 1);
                BreakpointActivity.this.savedLevel = expandedLevelSeekbar.getProgress();
                updateSlider();
            }
        });

        // Sets the maximum and resets progress to 0, matching savedLevel 0.
        adjustSeekbarsThumbs();
    }

    void setupWeatherFriendship() {
        // Friendship spinner
        Spinner friendSpinner = (Spinner)findViewById(R.id.friend_spinner);
        // Positions map directly to friendshipLevel, so the order from none to best friend must
        // stay fixed.
        ArrayList<String> friendArray = new ArrayList<>();
        friendArray.add(getString(R.string.None));
        friendArray.add(getString(R.string.good_friend));
        friendArray.add(getString(R.string.great_friend));
        friendArray.add(getString(R.string.ultra_friend));
        friendArray.add(getString(R.string.best_friend));
        friendSpinner.setAdapter(new RaidSelectorBoldAdapter(this, friendArray));
        friendSpinner.setSelection(friendshipLevel);
        friendSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                friendshipLevel = position;
                updateBreakspoints();
                updateMoveLabels();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final ImageButton friendshipInfoButton = (ImageButton) findViewById(R.id.friendship_info);
        friendshipInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                friendshipInfoPressed();
            }
        });

        // Weather spinner
        Spinner weatherSpinner = (Spinner)findViewById(R.id.weather_spinner);

        // These are keys, not display text: WeatherAdapter renders them and selectedWeather holds
        // the chosen key. The local list is also stored in the field.
        final ArrayList<String> weatherArray = new ArrayList<String>();
        weatherArray.add("Weather_Extreme");
        weatherArray.add("Weather_Sunny");
        weatherArray.add("Weather_Rainy");
        weatherArray.add("Weather_partly_cloudy");
        weatherArray.add("Weather_Cloudy");
        weatherArray.add("Weather_Windy");
        weatherArray.add("Weather_Snow");
        weatherArray.add("Weather_Fog");
        this.weatherArray = weatherArray;

        WeatherAdapter weatherAdapter = new WeatherAdapter(this, weatherArray, false);
        weatherSpinner.setAdapter(weatherAdapter);

        // A saved weather that is not in the list falls back to position 0.
        int selectedIndex = 0;
        for (int k = 0; k < weatherArray.size(); ++k) {
            if (weatherArray.get(k).equals(selectedWeather)) {
                selectedIndex = k;
                break;
            }
        }

        weatherSpinner.setSelection(selectedIndex);
        weatherSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A weather change affects the damage figures and also the weather shown on both
                // info views.
                selectedWeather = weatherArray.get(position);
                updateBreakspoints();
                updateMoveLabels();

                attackerInfo.updateWeather(selectedWeather);
                pokemonInfoView.updateWeather(selectedWeather);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Copies only the IVs; updateStats sets the level index, so the slider level survives an IV
     * change. calcBaseStats must follow any IV or level change.
     */
    void updateAttackerWithLevelChange() {
        attackerWithLevelChange.atkIV = this.attackerAtkIV;
        attackerWithLevelChange.defIV = this.attackerDefIV;
        attackerWithLevelChange.calcBaseStats();
    }

    /**
     * Rebuilds the breakpoint list from scratch on each call. Breakpoints come from curAttacker at
     * its starting level, so moving the slider does not change them; only IV, weather and
     * friendship changes call this method.
     */
    void updateBreakspoints() {

        ViewGroup breakpointSection = (ViewGroup)findViewById(R.id.breakpoint_section);
        breakpointSection.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ArrayList<BreakpointObject> breakPoints = DATA_M.getM().battleM.findBreakpointsForDefender(defender, curAttacker, null, selectedWeather, friendshipLevel);
        // An empty result shows a single placeholder row.
        if (breakPoints.size() == 0) {
            View noBreakpoint = inflater.inflate(R.layout.breakpoint_none, null);
            breakpointSection.addView(noBreakpoint);
        }
        else {
            boolean oor_found = false;
            for (BreakpointObject breakPoint : breakPoints) {
                // A breakpoint counts as out of reach when its level exceeds trainerLevel + 10,
                // with 0.05 of slack. At trainerLevel 30, a level of 40.0 stays in reach and 40.5
                // does not. The index is capped at 98 before conversion, so breakpoints above that
                // are compared at the cap.
                double curTrainerLevel = DATA_M.getM().trainerLevel + 10 + 0.05;
                int levelIndex = Math.min(breakPoint.pokemonLevel, 98);
                double breakLevel = DATA_M.getM().indexToLevelFloat(levelIndex);

                if (breakLevel > curTrainerLevel) {
                    // The header is added once, before the first out-of-reach row. Since oor_found
                    // never resets, every row after it is also dimmed to 0.75 alpha.
                    if (!oor_found) {
                        View oorHeader = inflater.inflate(R.layout.breakpoint_unreachable_header, null);
                        breakpointSection.addView(oorHeader);
                    }

                    oor_found = true;
                }

                // The displayed level uses the uncapped index.
                String breakLevelString = DATA_M.getM().indexToLevel(breakPoint.pokemonLevel);
                String dmgString = String.format("%d", breakPoint.moveDamage);
                String breakpointDesc = String.format(getString(R.string.breakpointText), breakLevelString, DATA_M.getM().localizedMove(curAttacker.quickMove), dmgString);
                SpannableString spannableString = new SpannableString(breakpointDesc);

                // Spans are placed by searching the formatted sentence for the level text and the
                // damage text. The damage search starts after the level, so a damage of 5 cannot
                // match inside a level of 25.
                int startIndex = breakpointDesc.indexOf(breakLevelString);
                int endIndex = startIndex + breakLevelString.length();
                spannableString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                startIndex = breakpointDesc.indexOf(dmgString, endIndex);
                endIndex = startIndex + dmgString.length();
                spannableString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                View breakpointView = inflater.inflate(R.layout.breakpoint_text, null);
                TextView breakpointTextView = (TextView)breakpointView.findViewById(R.id.breakpoint_text);
                breakpointTextView.setText(spannableString, TextView.BufferType.SPANNABLE);
                // Each row keeps its own breakpoint for its tap handler.
                final BreakpointObject bp = breakPoint;
                breakpointTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        breakpointButtonPressed(bp);
                    }
                });

                breakpointTextView.setAlpha(oor_found ? 0.75f : 1.0f);
                breakpointSection.addView(breakpointView);
            }
        }
    }

    /**
     * Only the IVs change on curAttacker; its level stays the starting level it was copied with.
     */
    void updateCurAttacker() {
        curAttacker.atkIV = this.attackerAtkIV;
        curAttacker.defIV = this.attackerDefIV;
        curAttacker.calcBaseStats();
    }

    /**
     * Shows the level for index startLevel + savedLevel, and switches to BUDDY_COLOR above index
     * 98.
     */
    void updateLevelText() {
        TextView currentLevelText = (TextView) findViewById(R.id.pokemon_level_text);
        int levelIndex = startLevel + savedLevel;
        currentLevelText.setText(String.format("%s %s", getString(R.string.pokemon_level), DATA_M.getM().indexToLevel(levelIndex)));
        if (levelIndex > 98) {
            currentLevelText.setTextColor(GFun.getColorC(R.color.BUDDY_COLOR, this));
        }
        else {
            currentLevelText.setTextColor(GFun.getColorC(R.color.dark_black, this));
        }
    }

    /**
     * Compares attackerWithLevelChange with curAttacker under the same defender, weather and
     * friendship. Each label shows the damage at the slider level in bold. When the damage differs
     * from the start in the helpful direction, a green gain follows it.
     */
    void updateMoveLabels() {
        // These local names shadow the fields: attacker here is the leveled copy, so later reads
        // of attacker.linkedScan go through it.
        BattlePokemonObject attacker = attackerWithLevelChange;
        BattlePokemonObject defender = this.defender;
        SimDamageInfo curDamageInfo = DATA_M.getM().battleM.createDamageInfoFromDefender(defender, attacker, selectedWeather, friendshipLevel, false);
        SimDamageInfo startDamageInfo = DATA_M.getM().battleM.createDamageInfoFromDefender(defender, curAttacker, selectedWeather, friendshipLevel, false);

        // Quick move info
        String moveDesc = String.format("%s: ", String.format(getString(R.string.move_damage), DATA_M.getM().localizedMove(attacker.quickMove)));
        // Only a positive gain is shown. Start 12 and now 14 gives (+2); an equal or lower value
        // adds nothing.
        int increaseDmg = curDamageInfo.fastDmg - startDamageInfo.fastDmg;
        String increaseDmgString = "";
        if (increaseDmg > 0) {
            increaseDmgString = String.format(" (+%d)", increaseDmg);
        }

        String dmgString = String.format("%d", curDamageInfo.fastDmg);
        String dmgLabel = String.format("%s %s%s", moveDesc, dmgString, increaseDmgString);
        SpannableString spannableString = new SpannableString(dmgLabel);
        // indexOf finds the first occurrence of the number, and the gain text is searched from the
        // end of that match.
        int startIndex = dmgLabel.indexOf(dmgString);
        int endIndex = startIndex + dmgString.length();
        spannableString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (increaseDmgString.length() > 0) {
            startIndex = dmgLabel.indexOf(increaseDmgString, endIndex);
            endIndex = startIndex + increaseDmgString.length();
            spannableString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_green, this)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView quick_move_text = (TextView)findViewById(R.id.quick_move_text);
        quick_move_text.setText(spannableString, TextView.BufferType.SPANNABLE);

        // Charge move info
        moveDesc = String.format("%s: ", String.format(getString(R.string.move_damage), DATA_M.getM().localizedMove(attacker.chargeMove)));
        increaseDmg = curDamageInfo.chargeDmg - startDamageInfo.chargeDmg;
        increaseDmgString = "";
        if (increaseDmg > 0) {
            increaseDmgString = String.format(" (+%d)", increaseDmg);
        }

        dmgString = String.format("%d", curDamageInfo.chargeDmg);
        dmgLabel = String.format("%s %s%s", moveDesc, dmgString, increaseDmgString);
        spannableString = new SpannableString(dmgLabel);
        startIndex = dmgLabel.indexOf(dmgString);
        endIndex = startIndex + dmgString.length();
        spannableString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (increaseDmgString.length() > 0) {
            startIndex = dmgLabel.indexOf(increaseDmgString, endIndex);
            endIndex = startIndex + increaseDmgString.length();
            spannableString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_green, this)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView charge_move_text = (TextView)findViewById(R.id.charge_move_text);
        charge_move_text.setText(spannableString, TextView.BufferType.SPANNABLE);

        if (defenderHasMoveset()) {
            // Incoming Quick move info
            moveDesc = String.format("%s: ", String.format(getString(R.string.move_damage), DATA_M.getM().localizedMove(defender.quickMove)));
            // Lower incoming damage is better, so the difference is negated. Start 30 and now 28
            // gives 2, shown as (-2); a rise adds nothing.
            increaseDmg = (curDamageInfo.incomingFastDmg - startDamageInfo.incomingFastDmg) * -1;
            increaseDmgString = "";
            if (increaseDmg > 0) {
                increaseDmgString = String.format(" (-%d)", increaseDmg);
            }

            dmgString = String.format("%d", curDamageInfo.incomingFastDmg);
            dmgLabel = String.format("%s %s%s", moveDesc, dmgString, increaseDmgString);
            spannableString = new SpannableString(dmgLabel);
            startIndex = dmgLabel.indexOf(dmgString);
            endIndex = startIndex + dmgString.length();
            spannableString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (increaseDmgString.length() > 0) {
                startIndex = dmgLabel.indexOf(increaseDmgString, endIndex);
                endIndex = startIndex + increaseDmgString.length();
                spannableString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_green, this)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            TextView incoming_quick_move_text = (TextView)findViewById(R.id.defender_quick_move_text);
            incoming_quick_move_text.setText(spannableString, TextView.BufferType.SPANNABLE);

            // Incoming Charge move info
            moveDesc = String.format("%s: ", String.format(getString(R.string.move_damage), DATA_M.getM().localizedMove(defender.chargeMove)));
            increaseDmg = (curDamageInfo.incomingChargeDmg - startDamageInfo.incomingChargeDmg) * -1;
            increaseDmgString = "";
            if (increaseDmg > 0) {
                increaseDmgString = String.format(" (-%d)", increaseDmg);
            }

            dmgString = String.format("%d", curDamageInfo.incomingChargeDmg);
            dmgLabel = String.format("%s %s%s", moveDesc, dmgString, increaseDmgString);
            spannableString = new SpannableString(dmgLabel);
            startIndex = dmgLabel.indexOf(dmgString);
            endIndex = startIndex + dmgString.length();
            spannableString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (increaseDmgString.length() > 0) {
                startIndex = dmgLabel.indexOf(increaseDmgString, endIndex);
                endIndex = startIndex + increaseDmgString.length();
                spannableString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_green, this)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            TextView incoming_charge_move_text = (TextView)findViewById(R.id.defender_charge_move_text);
            incoming_charge_move_text.setText(spannableString, TextView.BufferType.SPANNABLE);
        }

        // Dust info
        String dustDesc = String.format("%s: ", getString(R.string.dust_cost));

        // Dust is the cost of powering up from startLevel to the slider index; with savedLevel 0
        // both points are the same.
        int startingPoint = startLevel;
        int curPoint = startingPoint + savedLevel;
        int dustCost = PowerupManager.dustCostFromLevel(startingPoint, curPoint);

        int dustColor = GFun.getColorC(R.color.dark_black, this);

        // Lucky or shadow scans pass the cost through effectiveDisplayDust and take their colour
        // from DustTextAdapter. Every other case keeps dark_black and the raw cost.
        if (attacker.linkedScan != null && (attacker.linkedScan.isLuckyPokemon || attacker.linkedScan.shadowPokemon != 0)) {
            boolean isLucky = attacker.linkedScan.isLuckyPokemon;
            int shadowPercentage = attacker.linkedScan.shadowPokemon;
            dustCost = attacker.linkedScan.effectiveDisplayDust(dustCost);
            dustColor = DustTextAdapter.dustTextColor(isLucky, shadowPercentage);
        }

        String dustString = String.format("%d", dustCost);
        String dustLabelString = String.format("%s %s", dustDesc, dustString);
        spannableString = new SpannableString(dustLabelString);
        startIndex = dustLabelString.indexOf(dustString);
        endIndex = startIndex + dustString.length();

        spannableString.setSpan(new ForegroundColorSpan(dustColor), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView dust_text = (TextView)findViewById(R.id.dust_text);
        dust_text.setText(spannableString, TextView.BufferType.SPANNABLE);

        // Candy Info
        String candyDesc = String.format("%s: ", getString(R.string.candy_cost));

        // Shadow percentage is 0 without a scan, and it feeds both candy costs.
        int shadowPercentage = (attacker.linkedScan != null) ? attacker.linkedScan.shadowPokemon : 0;
        int candyCost = PowerupManager.candyCostFromLevel(startingPoint, curPoint, shadowPercentage);
        int xlCandyCost = PowerupManager.xlCandyCostFromLevel(startingPoint, curPoint, shadowPercentage);

        String xlCandyString = null;
        // XL candy is added only when above 0. Candy 20 with XL 0 shows 20; with XL 10 it shows 20
        // / 10, with the slash grey and the 10 blue.
        if (xlCandyCost > 0) {
            xlCandyString = String.format("%d", xlCandyCost);
        }

        String candyString = String.format("%d", candyCost);
        String candyLabelString = String.format("%s %s", candyDesc, candyString);

        if (xlCandyString != null) {
            candyLabelString = String.format("%s / %s", candyLabelString, xlCandyString);
        }

        spannableString = new SpannableString(candyLabelString);
        int candyColor = GFun.getColorC(R.color.dark_black, this);
        if (attacker.linkedScan != null && attacker.linkedScan.shadowPokemon != 0) {
            candyColor = DustTextAdapter.dustTextColor(false, attacker.linkedScan.shadowPokemon);
        }

        startIndex = candyLabelString.indexOf(candyString);
        endIndex = startIndex + candyString.length();

        spannableString.setSpan(new ForegroundColorSpan(candyColor), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (xlCandyString != null) {
            // This finds the first slash in the label, and the XL number is searched after it.
            int divisionIndex = candyLabelString.indexOf("/");
            endIndex = divisionIndex + 1;

            spannableString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_grey_400, this)), divisionIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            startIndex = candyLabelString.indexOf(xlCandyString, endIndex);
            endIndex = startIndex + xlCandyString.length();
            spannableString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_blue, this)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }


        TextView candy_text = (TextView)findViewById(R.id.candy_text);
        candy_text.setText(spannableString, TextView.BufferType.SPANNABLE);

        // Power up Counts info
        String powerUpDesc = String.format("%s: ", getString(R.string.power_up_count));
        // The power-up count is the slider step count itself.
        String powerUpString = String.format("%d", savedLevel);
        String powerUpLabelString = String.format("%s %s", powerUpDesc, powerUpString);
        spannableString = new SpannableString(powerUpLabelString);
        startIndex = powerUpLabelString.indexOf(powerUpString);
        endIndex = startIndex + powerUpString.length();

        spannableString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView powerup_text = (TextView)findViewById(R.id.power_up_text);
        powerup_text.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    /**
     * Shows the defender with CP and HP computed for its raid level. The moveset row appears when
     * either move is known, which is a looser test than defenderHasMoveset.
     */
    void updatePokemonInfo() {
        if (this.defender != null) {
            int pokeNum = this.defender.pokemonNum;
            String form = this.defender.form;
            int raidlevel = this.defender.raidLevel;
            int cp = DATA_M.getM().battleM.cpForRaidBoss(pokeNum, form, raidlevel);
            int hp = DATA_M.getM().battleM.hpForRaidBoss(pokeNum, form, raidlevel);

            pokemonInfoView.updateWithPokemonNum(pokeNum, form, cp, hp);

            if (GFun.isValidString(defenderChargeMove) || GFun.isValidString(defenderQuickMove)) {
                pokemonInfoView.updateMoveset(defenderQuickMove, defenderChargeMove, defenderHiddenPowerType, selectedWeather);
            }
        }
    }

    /**
     * Handles level moves only: the level text and leveled stats change, but the breakpoints do
     * not.
     */
    void updateSlider() {
        updateLevelText();
        updateStats();
    }

    void updateStats() {
        // Sets the leveled copy's index and recomputes its stats before the labels read them.
        attackerWithLevelChange.pokeLevelIndex = startLevel + savedLevel;
        attackerWithLevelChange.calcBaseStats();

        updateMoveLabels();
    }
}
