/*
 * Drives the raid battle-simulator setup screen. The user picks a raid boss from the current raid
 * list or from a custom list of every Pokemon, then sets its tier, moves, weather, friendship and
 * dodge strategy, and chooses between simulating their own Pokemon or all Pokemon with set IVs and
 * level. Choices live in the fragment's fields and in the shared battleSettings and
 * battleFilterObject held by DATA_M; saveFields writes the widgets back and persists them on stop
 * and before each run. Objects for other screens travel through DATA_M's passBy holder, and
 * onResume redraws the move, dodge and filter labels from them on return. onViewCreated builds the
 * raid lists and adapters before wiring the raid spinner, and most update methods assume
 * selectedDefender and the view already exist.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.applovin.mediation.ads.MaxAdView;
import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BaseFragment;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleFilterObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimParams;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimulationAdditionalSettings;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimulationSettings;
import com.zalrarix.pokegenie.BattleSimulator.Data.DefenderPlaceholderObject;
import com.zalrarix.pokegenie.Filter.FilterBattleSimActivity;
import com.zalrarix.pokegenie.MovesetActivity;
import com.zalrarix.pokegenie.Pokedex.PokedexDetailsActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.GlobalState;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.zalrarix.pokegenie.searchablespinnerlibrary.SearchableSpinner;
import com.google.firebase.analytics.FirebaseAnalytics;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Settings fragment for the battle simulator; it casts its host to BaseActivity for modals and to
 * SimulationSettingActivity for the pro purchase modal.
 */
public class SimulationSettingsFragment extends BaseFragment {

    ImageButton leftButton, rightButton;
    /**
     * Current/custom raid segment buttons; the custom one is compared against in the segment
     * listener.
     */
    RadioButton currentButton = null;
    RadioButton customButton = null;
    /**
     * My/all Pokemon segment buttons; several methods read myPokemonBottom to choose the Pokemon
     * pool and the no-dodge override.
     */
    RadioButton allPokemonBottom = null;
    RadioButton myPokemonBottom = null;
    /**
     * Local dodge/strategy settings, seeded from the shared battleSettings in onViewCreated,
     * handed by reference to the dodge editor and copied back into battleSettings by saveFields.
     */
    BattleSimulationSettings battleSimSettings = null;

    /**
     * currentRaidList holds raid bosses with tiers; customRaidList holds every Pokemon and form
     * with a moveset. Both are filled by populateRaidList.
     */
    ArrayList<DefenderPlaceholderObject> currentRaidList = null;
    ArrayList<DefenderPlaceholderObject> customRaidList = null;
    SearchableSpinner raidSpinner = null;
    Spinner tierSpinner = null;

    RaidSelectorAdapter allRaidAdapter = null;
    /**
     * The raid spinner is switched between these two adapters in raidSemgmentPressed, so a spinner
     * position always indexes selectedRaidList.
     */
    RaidSelectorAdapter currentRaidAdapter = null;
    RaidSelectorAdapter customRaidAdapter = null;
    /**
     * Defender the simulation runs against; spinner picks store a copy of the list entry so tier
     * changes do not alter the list.
     */
    DefenderPlaceholderObject selectedDefender = null;
    /**
     * Tier applied to custom-list defenders, kept in step with the tier spinner.
     */
    int selectedTier = 5;

    /**
     * 0 means current raids and 2 means the custom list; isCustom tests for 2.
     */
    int selectedRaidIndex = 0;
    /**
     * Points at currentRaidList or customRaidList, whichever the raid spinner is showing.
     */
    ArrayList<DefenderPlaceholderObject> selectedRaidList = null;
    /**
     * Carries the defender's chosen quick and charge moves and hidden power type between this
     * screen, the moveset screen and findTopCounter.
     */
    ScanResultObject placeholderScan = null;
    PokemonInfoView pokemonInfoView = null;
    Switch multipleTeamSwtich = null;
    Switch legacySwitch = null;
    /**
     * Weather keys in spinner order; saveFields stores the key at the spinner's selected position.
     */
    ArrayList<String> weatherArray = null;

    /**
     * Team-size adapters listing 6, 6/12 or 6/12/18 Pokemon, built in setupAllPokemonSection.
     */
    RaidSelectorCenteredAdapter threeTeamPokemonAdapter = null;
    RaidSelectorCenteredAdapter twoTeamPokemonAdapter = null;
    RaidSelectorCenteredAdapter singleTeamPokemonAdapter = null;

    @Override
    public void onStart() {
        super.onStart();

        // Sets the activity title, logs the settings-screen analytics event with no parameters,
        // and hides and clears the toolbar's own title text view.
        this.getActivity().setTitle(getString(R.string.battle_simulator));

        Bundle params = null;
        FirebaseAnalytics.getInstance(getContext()).logEvent("Battle_Settings", params);

        View findTopCounterButton = getActivity().findViewById(R.id.toolbar);
        if (findTopCounterButton != null) {
            TextView toolTitleText = findTopCounterButton.findViewById(R.id.toolbar_title);
            if (toolTitleText != null) {
                toolTitleText.setVisibility(View.GONE);
                toolTitleText.setText("");
            }
        }
        
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The intro modal is shown once: the flag is set and saved before the modal opens, so
        // later visits skip it.
        if (DATA_M.getM().battleIntroShown == false) {
            DATA_M.getM().battleIntroShown = true;
            DATA_M.getM().saveBattleIntroShown();
            ((BaseActivity)this.getActivity()).showBattleSimInstructionModal();
        }

        // With ads disabled, the layout is adjusted to drop the space kept for the ad.
        if (DATA_M.getM().disableAds == true) {
            this.removeAdViews();
        }

        // A fresh placeholder scan on each view creation, so moves picked on an earlier visit are
        // not carried over.
        placeholderScan = new ScanResultObject();
        BattleSimulationAdditionalSettings additionalSettings = DATA_M.getM().battleSettings;
        // The shared strategy is reset to no-dodge before it is copied, so each visit starts the
        // local battleSimSettings without dodging; saveFields later writes the edited settings
        // back.
        additionalSettings.strategy = GFun.BattleStratgy.BattleStratgy_NoDodge;

        battleSimSettings = new BattleSimulationSettings();
        battleSimSettings.updateFromAdditionalSettings(additionalSettings);

        view.findViewById(R.id.set_additional_filters_button).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Opens the filter screen; onResume's updateFilterText shows the new
                        // filter count on return.
                        Intent intent = new Intent(getActivity(), FilterBattleSimActivity.class);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
        );

        ImageView moveIcon = (ImageView) view.findViewById(R.id.edit_move);
        int greyColor = GFun.getColorC(R.color.md_grey, getContext());
        moveIcon.setColorFilter(GFun.colorFilterFromColor(greyColor));

        ImageView dodgeIcon = (ImageView) view.findViewById(R.id.edit_strategy);
        dodgeIcon.setColorFilter(GFun.colorFilterFromColor(greyColor));

        LinearLayout dodgeSection = (LinearLayout) view.findViewById(R.id.dodge_section);
        dodgeSection.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        editDodgePressed();
                    }
                });
        // This runs before myPokemonBottom is assigned, so updateDodgeText treats the pool as my
        // Pokemon here.
        this.updateDodgeText();

        LinearLayout moveSection = (LinearLayout) view.findViewById(R.id.move_section);
        moveSection.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        movesetPressed();
                    }
                });

        ImageButton friendshipInfoButton = view.findViewById(R.id.friendship_info);
        friendshipInfoButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        friendshipInfoPressed();
                    }
                });

        ImageButton multipleTeamsInfoButton = view.findViewById(R.id.multiple_teams_info);
        multipleTeamsInfoButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        multipleTeamInfoPressed();
                    }
                });

        final LinearLayout numberOfTeamSection = (LinearLayout) view.findViewById(R.id.number_team_section);
        final Switch recommendMultipleTeamsButton = (Switch)view.findViewById(R.id.multiple_teams_switch);
        // Kept in a field so updateNumPokemonSwitch can check, uncheck or disable the switch when
        // the tier changes.
        multipleTeamSwtich = recommendMultipleTeamsButton;
        boolean considerSecTeam = additionalSettings.considerSecondaryTeam;
        recommendMultipleTeamsButton.setChecked(additionalSettings.considerSecondaryTeam);
        // INVISIBLE rather than GONE, so the row keeps its space when the switch is off.
        numberOfTeamSection.setVisibility(considerSecTeam ? View.VISIBLE : View.INVISIBLE);
        recommendMultipleTeamsButton.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Pro users toggle the team-count row and save the flag straight into the
                        // shared settings. For other users the row stays hidden; turning the
                        // switch on records the purchase source, opens the pro modal and flips the
                        // switch off, which re-enters this listener with false and then stops
                        // because the switch is no longer checked.
                        boolean battleProVersion = DATA_M.getM().battleProVersion;
                        if (battleProVersion) {
                            numberOfTeamSection.setVisibility(!isChecked ? View.INVISIBLE : View.VISIBLE);
                            additionalSettings.considerSecondaryTeam = isChecked;
                        }
                        else {
                            numberOfTeamSection.setVisibility(View.INVISIBLE);
                            if (recommendMultipleTeamsButton.isChecked()) {
                                DATA_M.getM().battlePurchaseFrom = "Multi team";
                                ((SimulationSettingActivity) getActivity()).battleProManager.showBattleProModal();
                                recommendMultipleTeamsButton.setChecked(false);
                            }
                        }
                    }
                });

        final RadioButton twoTeamButton = view.findViewById(R.id.two_team);
        final RadioButton threeTeamButton = view.findViewById(R.id.three_team);
        // Any stored team count other than 2 selects the three-team button.
        if (additionalSettings.numTeamsTeir5 == 2) {
            twoTeamButton.setChecked(true);
        }
        else {
            threeTeamButton.setChecked(true);
        }
        SegmentedGroup numTeamSegment = view.findViewById(R.id.num_team_segment);
        numTeamSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                // The choice is stored only while the defender is tier 4 or higher; for lower
                // tiers the buttons still toggle but numTeamsTeir5 keeps its previous value.
                if (selectedDefender != null && selectedDefender.teirLevel >= 4) {
                    if (radioButton == twoTeamButton) {
                        additionalSettings.numTeamsTeir5 = 2;
                    }
                    else if (radioButton == threeTeamButton) {
                        additionalSettings.numTeamsTeir5 = 3;
                    }
                }
            }
        });

        // Uses getView(), which is already set while onViewCreated runs.
        setupAllPokemonSection();

        final Spinner friendshipSpinner = (Spinner)view.findViewById(R.id.friend_spinner);
        ArrayList<String> friendshipArray = new ArrayList<String>();
        friendshipArray.add(getString(R.string.None));
        friendshipArray.add(getString(R.string.good_friend));
        friendshipArray.add(getString(R.string.great_friend));
        friendshipArray.add(getString(R.string.ultra_friend));
        friendshipArray.add(getString(R.string.best_friend));
        RaidSelectorBoldAdapter friendshipUnderlineAdapter = new RaidSelectorBoldAdapter(getContext(), friendshipArray);
        friendshipSpinner.setAdapter(friendshipUnderlineAdapter);
        // The list is built in level order, so the saved friendship level is also its position,
        // and saveFields stores the position back.
        friendshipSpinner.setSelection(additionalSettings.friendshipLevel);

        Spinner weatherSpinner = (Spinner)view.findViewById(R.id.weather_spinner);
        weatherArray = new ArrayList<String>();
        weatherArray.add("Weather_Extreme");
        weatherArray.add("Weather_Sunny");
        weatherArray.add("Weather_Rainy");
        weatherArray.add("Weather_partly_cloudy");
        weatherArray.add("Weather_Cloudy");
        weatherArray.add("Weather_Windy");
        weatherArray.add("Weather_Snow");
        weatherArray.add("Weather_Fog");
        WeatherAdapter weatherAdapter = new WeatherAdapter(getContext(), weatherArray, false);
        weatherSpinner.setAdapter(weatherAdapter);

        // Falls back to the first entry when the saved weather key matches nothing in the list,
        // including null.
        int defaultWeatherIndex = 0;
        for (int i = 0; i < weatherArray.size(); ++i) {
            String weatherName = weatherArray.get(i);
            if (weatherName.equals(additionalSettings.weather)) {
                defaultWeatherIndex = i;
                break;
            }
        }

        weatherSpinner.setSelection(defaultWeatherIndex);

        ///////////////////////////////////////////////////////
        //get raid list
        populateRaidList();

        ///////////////////////////////////////////////////////
        //select default
        selectedRaidList = currentRaidList;
        // Starts in current-raid mode, matching the current button checked further down.
        selectedRaidIndex = 0;

        boolean shouldSelectDefedner = false;
        // A defender passed in from a search screen is consumed and the holder cleared, so it
        // applies to one visit only. When present it is used as given, and the spinner is
        // positioned on it below; otherwise the first current raid is copied.
        DefenderPlaceholderObject startDefenderFromSearch = DATA_M.getM().passBy.battleSimStartDefener;
        DATA_M.getM().passBy.battleSimStartDefener = null;
        if (startDefenderFromSearch != null) {
            selectedDefender = startDefenderFromSearch;
            shouldSelectDefedner = true;
        }
        else if (currentRaidList.size() > 0) {
            selectedDefender = new DefenderPlaceholderObject(currentRaidList.get(0));
        }

        ///////////////////////////////////////////////////////////
        //defender
        this.leftButton = (ImageButton) view.findViewById(R.id.raid_left);
        this.rightButton = (ImageButton) view.findViewById(R.id.raid_right);
        // The arrows step through the current raid list; raidSemgmentPressed hides them in custom
        // mode.
        this.leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                raidChangePressed(false);
            }
        });
        this.rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                raidChangePressed(true);
            }
        });

        ArrayList<String> tierArray = new ArrayList<String>();
        // Builds labels for tiers 6, 5, 4, 3 and 1 with tier 2 skipped, so positions 0 to 4
        // convert through indexToTeir and back through teirToIndex.
        for (int i = 6; i >= 1; --i) {
            if (i == 2) {
                continue;
            }
            String tierString = String.format("%s %d", getString(R.string.Tier), i);
            tierArray.add(tierString);
        }
        this.tierSpinner = (Spinner) view.findViewById(R.id.raid_boss_teir_spinner);
        RaidSelectorBoldAdapter tierUnderlineAdapter = new RaidSelectorBoldAdapter(getContext(), tierArray);
        this.tierSpinner.setAdapter(tierUnderlineAdapter);
        this.tierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A tier pick writes the tier into the selected defender and refreshes the boss
                // CP/HP and the team-count controls, which depend on tier 4 and above.
                selectedTier = indexToTeir(position);
                if (selectedDefender != null) {
                    selectedDefender.teirLevel = selectedTier;
                }
                updatePokemonInfo();
                updateNumPokemonSwitch();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        SearchableSpinner raidSpinner = (SearchableSpinner) view.findViewById(R.id.raid_boss_spinner);
        ArrayList<String> pokemonArray = new ArrayList<String>();

        for (int i = 1; i <= DATA_M.getM().totalNumPokemon(); ++i) {
            PokemonObject pokemon = DATA_M.getM().pokemonByNumberIndex(i);
            if (pokemon != null) {
                String name = pokemon.localizedName();
                pokemonArray.add(name);
            }
        }

        this.raidSpinner = raidSpinner;
        // Starts on the current-raid adapter because selectedRaidList was set to currentRaidList
        // above.
        this.raidSpinner.setAdapter(currentRaidAdapter);
        this.raidSpinner.setTitle(getString(R.string.select_raid_boss));
        this.raidSpinner.setTitle(null);
        this.raidSpinner.setPositiveButton(getString(R.string.OK));

        // Positions the spinner on the searched defender only when number, form and tier all match
        // a current raid; with no match selectedDefender keeps the searched value while the
        // spinner stays where it is.
        if (selectedDefender != null && shouldSelectDefedner) {
            for (int i = 0; i < this.selectedRaidList.size(); ++i) {
                DefenderPlaceholderObject defender = this.selectedRaidList.get(i);
                if (defenderIsSame(defender, selectedDefender)) {
                    if (defender.teirLevel == selectedDefender.teirLevel) {
                        this.raidSpinner.setSelection(i);
                        this.raidSpinner.defaultIndex = i;
                        break;
                    }
                }
            }
        }

        raidSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Each pick copies the list entry and records the position as the
                        // spinner's default. In custom mode it applies the chosen tier. It then
                        // refreshes the boss info and team controls, drops moves that belonged to
                        // another Pokemon, redraws the move labels and closes the keyboard.
                        selectedDefender = new DefenderPlaceholderObject(selectedRaidList.get(position));
                        raidSpinner.defaultIndex = position;
                        if (isCustom()) {
                            selectedDefender.teirLevel = selectedTier;
                        }
                        updatePokemonInfo();
                        updateNumPokemonSwitch();
                        checkMoveChange();
                        updateMovesetView();

                        hideSoftKeyBoard();
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing.
                    }
                });

        SegmentedGroup raidSegment = view.findViewById(R.id.raid_segment);
        RadioButton currentButton = view.findViewById(R.id.raid_current);
        this.currentButton = currentButton;
        this.currentButton.setChecked(true);
        RadioButton customButton = view.findViewById(R.id.raid_custom);
        this.customButton = customButton;
        // Index 0 means current raids and 2 means the custom list; isCustom relies on these
        // values.
        raidSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                if (radioButton == currentButton) {
                    raidSemgmentPressed(0);
                }
                else if (radioButton == customButton) {
                    raidSemgmentPressed(2);
                }
            }
        });

        SegmentedGroup topCounterSegment = view.findViewById(R.id.topcounter_segment);
        RadioButton allPokemonBottom = view.findViewById(R.id.all_pokemon);
        this.allPokemonBottom = allPokemonBottom;
        RadioButton myPokemonBottom = view.findViewById(R.id.my_pokemon);
        this.myPokemonBottom = myPokemonBottom;
        // My Pokemon is the default pool; setupAllPokemonSection already hid the all-Pokemon
        // section to match.
        this.myPokemonBottom.setChecked(true);
        // 0 shows the my-Pokemon section and 1 the all-Pokemon section. The dodge label is redrawn
        // because its no-dodge override depends on this choice for non-pro users.
        topCounterSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                if (radioButton == myPokemonBottom) {
                    topCounterSemgmentPressed(0);
                }
                else if (radioButton == allPokemonBottom) {
                    topCounterSemgmentPressed(1);
                }

                updateDodgeText();
            }
        });

        PokemonInfoView pokemonInfoView = view.findViewById(R.id.pokemon_info_view);
        this.pokemonInfoView = pokemonInfoView;
        // The field must be set first, because updatePokemonInfo writes the boss number, CP and HP
        // into this view.
        this.updatePokemonInfo();

        pokemonInfoView.setVisibility(View.VISIBLE);
        pokemonInfoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the details screen only for a defender with a positive number that DATA_M
                // finds for its form; the form extra is added only when non-null.
                if (selectedDefender == null) {
                    return;
                }
                else {
                    int pokemnNum = selectedDefender.getPokemonNum();
                    String form = selectedDefender.form;
                    if (pokemnNum > 0) {
                        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(selectedDefender.getPokemonNum(), selectedDefender.form);
                        if (pokemon == null) {
                            return;
                        }

                        Intent intent = new Intent(getActivity(), PokedexDetailsActivity.class);
                        intent.putExtra("pokeNum", pokemnNum);
                        if (form != null) {
                            intent.putExtra("form", form);
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }

            }
        });

        TextView findTopCounterButton = view.findViewById(R.id.find_top_counter_button);
        findTopCounterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findTopCounterPressed();
            }
        });

    }

    @Override
    public void onStop() {
        // Writes every widget value into the shared settings each time the screen stops, before
        // the view goes away.
        saveFields();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A positive flag set elsewhere asks to start on a pool: 1 selects my Pokemon (index 0)
        // and any other positive value selects all Pokemon (index 1). The button is checked, the
        // sections are switched directly, the scroll view jumps to the bottom, and the flag is
        // reset to 0 so it acts once.
        if (GlobalState.sharedState().battleSimNeedToStartOnMyPoke > 0) {
            int value;
            if (GlobalState.sharedState().battleSimNeedToStartOnMyPoke == 1) {
                value = 0;
            }
            else {
                value = 1;
            }

            View view = this.getView();
            if (myPokemonBottom != null &&
                    allPokemonBottom != null) {
                if (value == 0) {
                    myPokemonBottom.setChecked(true);
                }
                else {
                    allPokemonBottom.setChecked(true);
                }
                topCounterSemgmentPressed(value);
            }

            if (view != null) {
                ScrollView scrollView = view.findViewById(R.id.main_scrollView);
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
            GlobalState.sharedState().battleSimNeedToStartOnMyPoke = 0;
        }

        // Other screens may have changed the shared placeholder scan, dodge settings or filters,
        // so all three labels are redrawn on every resume.
        updateMovesetView();
        updateDodgeText();
        updateFilterText();
    }

    /**
     * Builds a raid-boss simulation for defenderPlaceholder and opens the best-counter screen,
     * using only its arguments and DATA_M, so no fragment instance is needed. An unknown species
     * and form shows an error alert and stops. IVs, attacker level index, filters, weather and
     * friendship always come from the shared battleSettings and battleFilterObject, so callers
     * persist widget values first, as findTopCounterPressed does with saveFields.
     */
    public static void findTopCounter(Context context, DefenderPlaceholderObject defenderPlaceholder, ScanResultObject placeholderScan, boolean myPokemon, boolean forceNoDodge, Activity currentActivity) {
        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(defenderPlaceholder.getPokemonNum(), defenderPlaceholder.form);
        if (pokemon == null) {
            GFun.displayAlertDialog(context.getString(R.string.something_went_wrong), context);
            return;
        }

        BattlePokemonObject defender = new BattlePokemonObject();
        defender.initWithRaidBossNum(defenderPlaceholder.getPokemonNum(), defenderPlaceholder.form, defenderPlaceholder.teirLevel);

        // Placeholder moves replace the boss's moves only when at least one is non-empty;
        // otherwise the boss keeps the moves from initWithRaidBossNum.
        if (placeholderScan != null) {
            if (!GFun.isEmptyString(placeholderScan.quickMove) || !GFun.isEmptyString(placeholderScan.chargeMove)) {
                defender.setQuickMoveChargeMove(placeholderScan.quickMove, placeholderScan.chargeMove, placeholderScan.hiddenPowerType);
            }
        }

        BattleSimParams battleSimParams = new BattleSimParams();
        BattleSimulationSettings settings = new BattleSimulationSettings();
        boolean battleProVersion = DATA_M.getM().battleProVersion;

        BattleSimulationAdditionalSettings battleAdditionalSettings = DATA_M.getM().battleSettings;

        // Non-pro users simulating their own Pokemon, and any caller passing forceNoDodge, get a
        // fresh settings object with only the no-dodge strategy set; everyone else gets all fields
        // copied from the shared settings.
        if (forceNoDodge || (myPokemon && battleProVersion == false) ) {
            settings.strategy = GFun.BattleStratgy.BattleStratgy_NoDodge;
        }
        else {
            settings.updateFromAdditionalSettings(battleAdditionalSettings);
        }

        // The params hold a reference to settings, so the team size, weather and friendship set
        // below still reach them.
        battleSimParams.battleSettings = settings;
        battleSimParams.attackerAtkIV = battleAdditionalSettings.attackerAtkIV;
        battleSimParams.attackerDefIV = battleAdditionalSettings.attackerDefIV;
        battleSimParams.attackerStaIV = battleAdditionalSettings.attackerStaIV;
        battleSimParams.attackerPokemonLvlIndex = battleAdditionalSettings.attackerPokemonLevel;
        battleSimParams.battlePro = battleProVersion;
        battleSimParams.myPoke = myPokemon;
        battleSimParams.gym = false;
        battleSimParams.battleFilterObj = DATA_M.getM().battleFilterObject;
        // 12 or 18 attackers need pro, the multi-team flag and a tier 4+ boss. For example, pro
        // with the flag on and a tier 5 boss gives 12 when numTeamsTeir5 is 2 and 18 when it is 3;
        // a tier 3 boss gives 6 whatever the flag.
        settings.numPerTeam = (battleProVersion && battleAdditionalSettings.considerSecondaryTeam && defender.raidLevel >= 4) ? (battleAdditionalSettings.numTeamsTeir5 == 3 ? 18 : 12) : 6;
        settings.weather = battleAdditionalSettings.weather;
        settings.friendshipLevel = battleAdditionalSettings.friendshipLevel;

        settings.sortType = GFun.BattleSort.BattleSort_DPS;

        Intent nextActiviy = new Intent(currentActivity, SimulationBestCounterActivity.class);

        // The params and defender are handed over through passBy before the activity starts.
        DATA_M.getM().passBy.battleSimParams = battleSimParams;
        DATA_M.getM().passBy.simDefender = defender;

        if (nextActiviy != null) {
            currentActivity.startActivity(nextActiviy);
        }
    }

    void findTopCounterPressed() {
        // Saves first so findTopCounter reads the values just set in the widgets.
        saveFields();

        findTopCounter(getContext(), selectedDefender, placeholderScan, myPokemonBottom.isChecked(), false, getActivity());
    }

    void editDodgePressed() {
        // Non-pro users in my-Pokemon mode get the pro modal instead of the editor. Otherwise the
        // editor receives this fragment's battleSimSettings object itself, and onResume redraws
        // the dodge label from it.
        boolean myPokemon = myPokemonBottom.isChecked();
        boolean battleProVersion = DATA_M.getM().battleProVersion;
        if (battleProVersion == false && myPokemon) {
            DATA_M.getM().battlePurchaseFrom = "Dodge";
            ((SimulationSettingActivity)getActivity()).battleProManager.showBattleProModal();
        }
        else {
            Intent intent = new Intent(getActivity(), EditDodgeActivity.class);
            DATA_M.getM().passBy.battleSimSettings = this.battleSimSettings;
            if (intent != null) {
                startActivity(intent);
            }
        }

    }

    /**
     * Fills the all-Pokemon section: three IV spinners, a level spinner, the team-size adapters
     * and the filter switches, each preset from the shared settings. The section starts hidden
     * because my Pokemon is the default pool.
     */
    void setupAllPokemonSection() {
        BattleSimulationAdditionalSettings settings = DATA_M.getM().battleSettings;
        LinearLayout allPokemonSection = (LinearLayout)getView().findViewById(R.id.all_pokemon_section);
        allPokemonSection.setVisibility(View.GONE);
        TextView atkIvTextView = (TextView)getView().findViewById(R.id.iv_atk_text);
        TextView defIvTextView = (TextView)getView().findViewById(R.id.iv_def_text);
        TextView staIvTextView = (TextView)getView().findViewById(R.id.iv_sta_text);
        atkIvTextView.setText(String.format("%s IV", GFun.capitalizeFully(getString(R.string.iv_ATK))));
        defIvTextView.setText(String.format("%s IV", GFun.capitalizeFully(getString(R.string.iv_DEF))));
        staIvTextView.setText(String.format("%s IV", GFun.capitalizeFully(getString(R.string.iv_STA))));

        Spinner atkIVSpinner = (Spinner)getView().findViewById(R.id.atk_iv_spinner);
        ArrayList<String> ivArray = new ArrayList<String>();
        // Position i holds the text of i, so setSelection(IV) and getSelectedItemPosition
        // round-trip the IV value from 0 to 15.
        for (int i = 0; i <= 15; ++i) {
            String tierString = String.format("%d", i);
            ivArray.add(tierString);
        }
        RaidSelectorBoldAdapter atkUnderlineAdapter = new RaidSelectorBoldAdapter(getContext(), ivArray);
        atkIVSpinner.setAdapter(atkUnderlineAdapter);
        atkIVSpinner.setSelection(settings.attackerAtkIV);

        Spinner defIVSpinner = (Spinner)getView().findViewById(R.id.def_iv_spinner);
        ivArray = new ArrayList<String>();
        for (int i = 0; i <= 15; ++i) {
            String tierString = String.format("%d", i);
            ivArray.add(tierString);
        }
        RaidSelectorBoldAdapter defUnderlineAdapter = new RaidSelectorBoldAdapter(getContext(), ivArray);
        defIVSpinner.setAdapter(defUnderlineAdapter);
        defIVSpinner.setSelection(settings.attackerDefIV);

        Spinner staIVSpinner = (Spinner)getView().findViewById(R.id.sta_iv_spinner);
        ivArray = new ArrayList<String>();
        for (int i = 0; i <= 15; ++i) {
            String tierString = String.format("%d", i);
            ivArray.add(tierString);
        }
        RaidSelectorBoldAdapter staUnderlineAdapter = new RaidSelectorBoldAdapter(getContext(), ivArray);
        staIVSpinner.setAdapter(staUnderlineAdapter);
        staIVSpinner.setSelection(settings.attackerStaIV);

        Spinner pokemonLevelSpinner = (Spinner)getView().findViewById(R.id.pokemon_level_spinner);
        ivArray = new ArrayList<String>();
        // 101 labels from indexToLevel; the position is the level index stored as
        // attackerPokemonLevel.
        for (int i = 0; i <= 100; ++i) {
            String tierString = DATA_M.getM().indexToLevel(i);
            ivArray.add(tierString);
        }
        RaidSelectorBoldAdapter pokemonLvUnderlineAdapter = new RaidSelectorBoldAdapter(getContext(), ivArray);
        pokemonLevelSpinner.setAdapter(pokemonLvUnderlineAdapter);
        pokemonLevelSpinner.setSelection(settings.attackerPokemonLevel);

        ArrayList<SpannableString> threePokemonArray = new ArrayList<SpannableString>();
        ArrayList<SpannableString> twoPokemonArray = new ArrayList<SpannableString>();
        ArrayList<SpannableString> onePokemonArray = new ArrayList<SpannableString>();

        // One "6" span object is the first row of all three lists.
        SpannableString sixSpan = new SpannableString("6");
        int textColor = GFun.getColorC(R.color.dark_black, getContext());
        sixSpan.setSpan(new ForegroundColorSpan(textColor), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sixSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        threePokemonArray.add(sixSpan);
        onePokemonArray.add(sixSpan);
        twoPokemonArray.add(sixSpan);

        {
            // The row reads "12" plus a two-team suffix. The first two characters are bold black,
            // and the suffix, found by indexOf, is grey, normal weight and 85% size. The next
            // block builds "18" the same way and adds it only to the three-team list, so the lists
            // have 1, 2 and 3 rows.
            String suffixString = String.format("  (%s)", String.format(getString(R.string.numTeams), 2));
            String pokemonTeamName = String.format("12%s", suffixString);

            textColor = GFun.getColorC(R.color.md_grey_600, getContext());
            SpannableString spannable = new SpannableString(pokemonTeamName);
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int start = pokemonTeamName.indexOf(suffixString);
            int end = pokemonTeamName.length();
            spannable.setSpan(new ForegroundColorSpan(textColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.NORMAL), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(0.85f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            threePokemonArray.add(spannable);
            twoPokemonArray.add(spannable);
        }
        {
            String suffixString = String.format("  (%s)", String.format(getString(R.string.numTeams), 3));
            String pokemonTeamName = String.format("18%s", suffixString);

            textColor = GFun.getColorC(R.color.md_grey_600, getContext());
            SpannableString spannable = new SpannableString(pokemonTeamName);
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int start = pokemonTeamName.indexOf(suffixString);
            int end = pokemonTeamName.length();
            spannable.setSpan(new ForegroundColorSpan(textColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.NORMAL), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(0.85f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            threePokemonArray.add(spannable);
        }

        this.threeTeamPokemonAdapter = new RaidSelectorCenteredAdapter(getContext(), threePokemonArray);
        this.twoTeamPokemonAdapter = new RaidSelectorCenteredAdapter(getContext(), twoPokemonArray);
        this.singleTeamPokemonAdapter = new RaidSelectorCenteredAdapter(getContext(), onePokemonArray);

        // Switches are preset from the shared filter object, and saveFields writes them back.
        BattleFilterObject filterObject = DATA_M.getM().battleFilterObject;
        Switch hideLegacySwitch = (Switch)getView().findViewById(R.id.hide_legacy_switch);
        hideLegacySwitch.setChecked(filterObject.hideLegacyMoves);

        Switch hideMegaSwitch = (Switch)getView().findViewById(R.id.hide_mega_switch);
        hideMegaSwitch.setChecked(filterObject.hideMega);

        Switch excludeLegendarySwith = (Switch)getView().findViewById(R.id.exclude_legendary_switch);
        excludeLegendarySwith.setChecked(filterObject.excludeLegendary);

        Switch shodowPokemonSwitch = (Switch)getView().findViewById(R.id.shadow_pokemon_switch);
        shodowPokemonSwitch.setChecked(filterObject.excludeShadow);
    }

    void multipleTeamInfoPressed() {
        ((BaseActivity)this.getActivity()).showGeneralModal(getString(R.string.recommend_multiple_teams), getString(R.string.MultipleTeamsDescription));
    }

    void friendshipInfoPressed() {
        ((BaseActivity)this.getActivity()).showGeneralModal(getString(R.string.friendship_level), getString(R.string.friendship_level_description));
    }

    /**
     * Copies the local dodge settings and every widget into the shared battleSettings and
     * battleFilterObject, then persists both. The view must exist, since each widget is looked up
     * through getView(). Weather is stored as the key at the spinner's position, and DPS sorting
     * is always set on.
     */
    void saveFields() {
        BattleSimulationAdditionalSettings additionalSettings = DATA_M.getM().battleSettings;
        additionalSettings.updateFromSettings(battleSimSettings);

        Spinner weatherSpinner = (Spinner)getView().findViewById(R.id.weather_spinner);
        additionalSettings.weather = weatherArray.get(weatherSpinner.getSelectedItemPosition());
        additionalSettings.raidSortByDPS = true;

        Spinner friendshipSpinner = (Spinner)getView().findViewById(R.id.friend_spinner);
        additionalSettings.friendshipLevel = friendshipSpinner.getSelectedItemPosition();

        Spinner atkIvSpinner = (Spinner)getView().findViewById(R.id.atk_iv_spinner);
        additionalSettings.attackerAtkIV = atkIvSpinner.getSelectedItemPosition();

        Spinner defIvSpinner = (Spinner)getView().findViewById(R.id.def_iv_spinner);
        additionalSettings.attackerDefIV = defIvSpinner.getSelectedItemPosition();

        Spinner staIvSpinner = (Spinner)getView().findViewById(R.id.sta_iv_spinner);
        additionalSettings.attackerStaIV = staIvSpinner.getSelectedItemPosition();

        Spinner pokemonLevelSpinner = (Spinner)getView().findViewById(R.id.pokemon_level_spinner);
        additionalSettings.attackerPokemonLevel = pokemonLevelSpinner.getSelectedItemPosition();

        BattleFilterObject filterObject = DATA_M.getM().battleFilterObject;
        Switch hideLegacySwitch = (Switch)getView().findViewById(R.id.hide_legacy_switch);
        filterObject.hideLegacyMoves = hideLegacySwitch.isChecked();

        Switch hideMegaSwitch = (Switch)getView().findViewById(R.id.hide_mega_switch);
        filterObject.hideMega = hideMegaSwitch.isChecked();

        Switch excludeLegendarySwith = (Switch)getView().findViewById(R.id.exclude_legendary_switch);
        filterObject.excludeLegendary = excludeLegendarySwith.isChecked();

        Switch shodowPokemonSwitch = (Switch)getView().findViewById(R.id.shadow_pokemon_switch);
        filterObject.excludeShadow = shodowPokemonSwitch.isChecked();

        DATA_M.getM().saveBattleFilter();
        DATA_M.getM().saveBattlePref();

    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simulation_settings_fragment, container, false);

        // Needed for onCreateOptionsMenu to be called, so the battle sim menu is added.
        setHasOptionsMenu(true);

        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.battle_sim_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item opens the battle sim settings screen, the instructions item shows the
        // intro modal again, and other items go to the superclass.
        int id = item.getItemId();

        switch (id) {
            case R.id.settings: {
                Intent intent = new Intent(getActivity(), BattleSimSettingsActivity.class);
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            }
            case R.id.instructions: {
                ((BaseActivity)(this.getActivity())).showBattleSimInstructionModal();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean hasAds() {
        // Tells BaseFragment that this screen shows ads.
        return true;
    }

    /**
     * Layout for the no-ad state: 50 dp of bottom padding on the main layout and no margins on the
     * find button. Requires the view to exist.
     */
    void removeAdViews() {
        View view = this.getView();
        LinearLayout mainlayout = (LinearLayout)view.findViewById(R.id.settings_main_layout);
        mainlayout.setPadding(0, 0, 0, GFun.dp2px(this.getResources(), 50f));

        View buttonView = this.getView().findViewById(R.id.find_top_counter_button);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) buttonView.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        buttonView.setLayoutParams(params);
    }

    public void removeAds() {
        // Does nothing once the view is gone. Otherwise it destroys and hides the shared ad view,
        // clears DATA_M's references to it and its background, hides the activity's ad background
        // and applies the no-ad layout.
        if (getView() == null)
            return;

        MaxAdView adView = DATA_M.getM().maxAdView;
        if (adView != null) {
            adView.destroy();
            adView.setVisibility(View.GONE);
        }

        DATA_M.getM().maxAdView = null;
        DATA_M.getM().maxBackgroundView = null;
        Activity activity = getActivity();
        LinearLayout adbackground = (LinearLayout)activity.findViewById(R.id.adbackground);
        adbackground.setVisibility(View.GONE);

        this.removeAdViews();
    }

    void sortSemgmentPressed(int index) {
    }

    void updateFilterText() {
        View view = this.getView();
        if (view !=null) {
            TextView textView = view.findViewById(R.id.additional_filters_text);

            // No filters clears the label, one or two show their descriptions, and three or more
            // show a count message; for example, 4 filters gives the filterAppiled string
            // formatted with 4.
            int count = DATA_M.getM().battleFilterObject.numBattleFilters(true);
            if (count == 0) {
                textView.setText("");
            }
            else if (count <= 2) {
                textView.setText(DATA_M.getM().battleFilterObject.battleFiltersDescription(true, getContext()));
            }
            else if (count > 2) {
                textView.setText(String.format(getString(R.string.filterAppiled), count));
            }

        }

    }

    void updateDodgeText() {
        View view = this.getView();
        TextView textView = view.findViewById(R.id.dodge_label);

        // descriptionString gives the full label in [0] and the part to highlight in [1]; the
        // highlight is found by indexOf in the full text and made bold black.
        String[] descString = battleSimSettings.descriptionString();
        String string1 = descString[0];
        String string2 = descString[1];

        // Before the segment button exists the pool is taken as my Pokemon.
        boolean isMy = true;
        if (myPokemonBottom != null) {
            isMy = myPokemonBottom.isChecked();
        }

        boolean battleProVersion = DATA_M.getM().battleProVersion;
        // For non-pro users in my-Pokemon mode both strings become the no-dodge text, so the whole
        // label is bold.
        if (battleProVersion == false && isMy) {
            string1 = DATA_M.getM().getContext().getString(R.string.no_dodge);
            string2 = DATA_M.getM().getContext().getString(R.string.no_dodge);
        }

        Spannable spannableString = new SpannableString(string1);
        int start = string1.indexOf(string2);
        int end = start + string2.length();
        spannableString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    void movesetPressed() {
        Intent intent = new Intent(getActivity(), MovesetActivity.class);
        // Legacy moves are hidden except in custom mode.
        intent.putExtra("hideLegacy", !isCustom());
        // Drops moves for a different boss, stamps the placeholder with the defender's number and
        // form, and shares it through passBy; onResume's updateMovesetView shows whatever it holds
        // on return.
        checkMoveChange();
        placeholderScan.setPokemonNumber(selectedDefender.getPokemonNum());
        placeholderScan.form = selectedDefender.form;
        DATA_M.getM().passBy.passByScan = placeholderScan;
        if (intent != null) {
            startActivity(intent);
        }
    }

    void updateMovesetView() {
        TextView quickMoveLabel = (TextView)this.getView().findViewById(R.id.move_quick);
        TextView chargeMoveLabel = (TextView)this.getView().findViewById(R.id.move_charge);
        ScanResultObject scan = this.placeholderScan;

        int cornerRadius = (int) cpUtils.dp2px(this.getContext().getResources(), 5);

        // With neither move set, one grey label reads simulate-all and the charge label is hidden.
        // Otherwise each set move gets its own label colored by its type, and an unset move's
        // label is hidden.
        if ((GFun.isValidString(scan.quickMove) || GFun.isValidString(scan.chargeMove)) == false) {
            quickMoveLabel.setVisibility(View.VISIBLE);
            chargeMoveLabel.setVisibility(View.GONE);

            int color = Color.rgb(140, 140, 140);
            quickMoveLabel.setBackgroundDrawable(GFun.getBackgroundDrawable(cornerRadius, color, color, 0));
            quickMoveLabel.setText(getString(R.string.simulate_all));
        }
        else {
            if (GFun.isValidString(scan.quickMove)) {
                int color = 0;
                // Hidden Power with a known type takes that type's color instead of the quick
                // move's color.
                if (scan.quickMove!=null && scan.quickMove.equalsIgnoreCase("Hidden Power") && scan.hiddenPowerType != null) {
                    color = DATA_M.getM().colorForType(scan.hiddenPowerType);
                }
                else {
                    color = DATA_M.getM().colorForQuickMove(scan.quickMove);
                }

                quickMoveLabel.setBackgroundDrawable(GFun.getBackgroundDrawable(cornerRadius, color, color, 0));
                quickMoveLabel.setText(scan.localizedQuickMove());

                quickMoveLabel.setVisibility(View.VISIBLE);
            }
            else {
                quickMoveLabel.setVisibility(View.GONE);
            }

            if (GFun.isValidString(scan.chargeMove)) {
                int color = DATA_M.getM().colorForChargeMove(scan.chargeMove);
                chargeMoveLabel.setBackgroundDrawable(GFun.getBackgroundDrawable(cornerRadius, color, color, 0));
                chargeMoveLabel.setText(scan.localizedChargedMove());

                chargeMoveLabel.setVisibility(View.VISIBLE);
            }
            else {
                chargeMoveLabel.setVisibility(View.GONE);
            }
        }
    }
    void raidChangePressed(boolean forward) {
        // Works only in current mode. Steps one entry and wraps: with 10 raids, forward from 9
        // gives 10, which wraps to 0, and back from 0 gives -1, which wraps to 9.
        if (isCustom() == false) {
            int currentIndex = this.raidSpinner.getSelectedItemPosition();
            if (forward) {
                currentIndex += 1;
            }
            else {
                currentIndex -= 1;
            }

            if (currentIndex >= this.selectedRaidList.size()) {
                currentIndex = 0;
            }
            if (currentIndex < 0) {
                currentIndex = this.selectedRaidList.size() - 1;
            }
            // Stores the list entry itself rather than a copy, unlike the spinner listener, before
            // refreshing the views.
            this.selectedDefender = this.selectedRaidList.get(currentIndex);
            this.raidSpinner.setSelection(currentIndex);

            this.updatePokemonInfo();
            this.updateNumPokemonSwitch();
            this.checkMoveChange();
            this.updateMovesetView();
        }

    }

    /**
     * Switches between current (0) and custom (2) mode by swapping the list and adapter. Arrows
     * show only for current raids and the tier spinner only for custom.
     */
    void raidSemgmentPressed(int index) {
        this.selectedRaidIndex = index;

        boolean custom = false;
        if (index == 0) {
            this.selectedRaidList = this.currentRaidList;
            this.raidSpinner.setAdapter(this.currentRaidAdapter);
        }
        else if (index == 2) {
            this.selectedRaidList = this.customRaidList;
            this.raidSpinner.setAdapter(this.customRaidAdapter);
            custom = true;
        }

        if (custom) {
            this.leftButton.setVisibility(View.GONE);
            this.rightButton.setVisibility(View.GONE);
        }
        else {
            this.leftButton.setVisibility(View.VISIBLE);
            this.rightButton.setVisibility(View.VISIBLE);
        }

        tierSpinner.setVisibility(custom ? View.VISIBLE : View.GONE);

        // Keeps the same boss across the switch where possible: custom entries match on number and
        // form alone, while current entries must also have the same tier.
        boolean found = false;
        for (int i = 0; i < this.selectedRaidList.size(); ++i) {
            DefenderPlaceholderObject defender = this.selectedRaidList.get(i);
            if (defenderIsSame(defender, selectedDefender)) {
                if (custom) {
                    this.raidSpinner.setSelection(i);
                    this.raidSpinner.defaultIndex = i;
                    found = true;
                    break;
                }
                if (defender.teirLevel == selectedDefender.teirLevel) {
                    this.raidSpinner.setSelection(i);
                    this.raidSpinner.defaultIndex = i;
                    found = true;
                    break;
                }
            }
        }

        // Without a match, the spinner goes to position 0 and selectedDefender becomes a copy of
        // the first current raid in either mode. In custom mode it takes the chosen tier. Moves
        // from the previous boss are cleared.
        if (!found) {
            this.raidSpinner.setSelection(0);
            if (this.currentRaidList.size() > 0) {
                selectedDefender = new DefenderPlaceholderObject(this.currentRaidList.get(0));
            }
            this.updatePokemonInfo();
            this.updateNumPokemonSwitch();

            this.raidSpinner.defaultIndex = 0;

            if (custom) {
                selectedDefender.teirLevel = this.selectedTier;
            }

            this.placeholderScan.quickMove = null;
            this.placeholderScan.chargeMove = null;
            this.placeholderScan.hiddenPowerType = null;
            this.updateMovesetView();
        }

        // In custom mode a positive defender tier becomes the chosen tier, and the tier spinner
        // moves to its position; for example, tier 4 gives position 2.
        if (custom) {
            if (selectedDefender.teirLevel > 0) {
                this.selectedTier = selectedDefender.teirLevel;
            }

            int index1 = this.teirToIndex(selectedTier);
            if (index1 >= 0) {
                this.tierSpinner.setSelection(index1);
            }
        }
    }

    void checkMoveChange() {
        // Moves picked for one Pokemon are dropped once the placeholder's number or form no longer
        // matches the selected defender.
        boolean moveChanged = placeholderScan.getPokemonNumber() != selectedDefender.getPokemonNum() || !GFun.formIsSame(placeholderScan.form, selectedDefender.form);
        if (moveChanged) {
            this.placeholderScan.quickMove = null;
            this.placeholderScan.chargeMove = null;
        }
    }

    void updatePokemonInfo() {
        int pokemonNum = this.selectedDefender.getPokemonNum();
        String form = this.selectedDefender.form;
        int teir = this.selectedDefender.teirLevel;
        // In custom mode the tier spinner's value overrides the defender's own tier; boss CP and
        // HP come from battleM for that number, form and tier.
        if (this.isCustom()) {
            teir = this.selectedTier;
        }
        int cpForBoss = DATA_M.getM().battleM.cpForRaidBoss(pokemonNum, form, teir);
        int hpForBoss = DATA_M.getM().battleM.hpForRaidBoss(pokemonNum, form, teir);
        pokemonInfoView.updateWithPokemonNum(pokemonNum, form, cpForBoss, hpForBoss);
    }

    void updateNumPokemonSwitch() {
        BattleSimulationAdditionalSettings settings = DATA_M.getM().battleSettings;
        TextView numTeamsTextView = (TextView)getView().findViewById(R.id.multiple_teams_text);
        RadioButton twoTeamButton = (RadioButton)getView().findViewById(R.id.two_team);
        RadioButton threeTeamButton = (RadioButton)getView().findViewById(R.id.three_team);
        // Team controls apply only from tier 4. There the switch is enabled, shows the saved flag
        // for pro users and stays off for others, and the radio matching numTeamsTeir5 is checked.
        if (selectedDefender.teirLevel >= 4) {
            if (DATA_M.getM().battleProVersion == false) {
                multipleTeamSwtich.setChecked(false);
            }
            else {
                multipleTeamSwtich.setChecked(settings.considerSecondaryTeam);
            }

            multipleTeamSwtich.setEnabled(true);
            numTeamsTextView.setTextColor(GFun.getColorC(R.color.md_grey_700, getContext()));
            if (settings.numTeamsTeir5 == 2) {
                twoTeamButton.setChecked(true);
            }
            else if (settings.numTeamsTeir5 == 3) {
                threeTeamButton.setChecked(true);
            }
        }
        else {
            // Unchecking fires the switch listener, which for pro users would store false. The
            // flag is saved first and restored, so the preference survives a visit to a lower
            // tier.
            boolean savedSettings = settings.considerSecondaryTeam;
            multipleTeamSwtich.setChecked(false);
            multipleTeamSwtich.setEnabled(false);
            settings.considerSecondaryTeam = savedSettings;
            numTeamsTextView.setTextColor(GFun.getColorC(R.color.md_grey_400, getContext()));
        }
    }

    boolean isCustom() {
        return this.selectedRaidIndex == 2;
    }

    /**
     * Maps a tier to its spinner position in the 6, 5, 4, 3, 1 list; any tier below 3 gives
     * position 4. For example, tier 2 gives 4, which indexToTeir turns into tier 1.
     */
    public int teirToIndex(int teir) {
        if (teir >= 6) {
            return 0;
        }
        else if (teir == 5) {
            return 1;
        }
        else if (teir == 4) {
            return 2;
        }
        else if (teir >= 3) {
            return 3;
        }
        else {
            return 4;
        }
    }

    /**
     * Inverse of teirToIndex; any position above 3 gives tier 1.
     */
    public int indexToTeir(int index) {
        if (index == 0) {
            return 6;
        }
        else if (index == 1) {
            return 5;
        }
        else if (index == 2) {
            return 4;
        }
        else if (index == 3) {
            return 3;
        }
        else {
            return 1;
        }
    }


    /**
     * Same species and form, with tier not compared; a null on either side gives false.
     */
    boolean defenderIsSame(DefenderPlaceholderObject n1, DefenderPlaceholderObject n2) {
        if (n1 == null || n2 == null) {
            return false;
        }
        if (n1.getPokemonNum() != n2.getPokemonNum()) {
            return false;
        }
        return GFun.formIsSame(n1.form, n2.form);
    }

    private void hideSoftKeyBoard() {
        // Hides the keyboard through the root view's window token, and skips when the service or
        // token is unavailable.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(imm != null) {
            View view = getView().getRootView();
            if (view != null) {
                IBinder iBinder = view.getWindowToken();
                if (iBinder != null) {
                    imm.hideSoftInputFromWindow(iBinder, 0);
                }
            }

        }
    }

    void populateRaidList() {
        // Custom list: each Pokemon whose base moveset exists gets an untiered entry.
        this.customRaidList = new ArrayList<DefenderPlaceholderObject>();
        for (int i = 1; i <= DATA_M.getM().totalNumPokemon(); ++i) {
            PokemonObject pokemon = DATA_M.getM().pokemonByNumberIndex(i);
            if (pokemon != null) {
                int num = pokemon.pokeNum;
                if (DATA_M.getM().showMoveSet(num, null)) {
                    DefenderPlaceholderObject defender = new DefenderPlaceholderObject();
                    defender.setPokeNum(num, null);
                    this.customRaidList.add(defender);

                    // When a Pokemon has other forms, the base entry, already in the list by
                    // reference, takes the Pokemon's own form, and each other form with a moveset
                    // gets its own entry.
                    if (pokemon.otherForms != null) {
                        defender.form = pokemon.form;

                        for (PokemonObject form : pokemon.otherForms) {
                            if (DATA_M.getM().showMoveSet(num, form.form)) {
                                DefenderPlaceholderObject secForm = new DefenderPlaceholderObject();
                                secForm.setPokeNum(num, form.form);
                                this.customRaidList.add(secForm);
                            }
                        }
                    }
                }
            }
        }

        // Sorted by nameCompare so the searchable spinner lists names in that order.
        Collections.sort(this.customRaidList, new Comparator<DefenderPlaceholderObject>() {
            public int compare(DefenderPlaceholderObject n1, DefenderPlaceholderObject n2) {
                return n1.nameCompare(n2);
            }
        });

        ArrayList<DefenderPlaceholderObject> newRaidList = new ArrayList<DefenderPlaceholderObject>();
        boolean includeLegacy = false;
        boolean includeEvent = false;
        // Current list: tiers 5 down to 1 from battleM, without legacy or event bosses, so higher
        // tiers come first.
        for (int i = 5; i >= 1; --i) {
            ArrayList<DefenderPlaceholderObject> tier = DATA_M.getM().battleM.raidBossObjectListForLevel(i, includeLegacy, includeEvent);
            newRaidList.addAll(tier);
        }

        this.currentRaidList = newRaidList;
        // A non-empty raid list passed in through passBy replaces the built list and is cleared
        // after this one use.
        if (DATA_M.getM().passBy.raidList != null && DATA_M.getM().passBy.raidList.size() > 0) {
            this.currentRaidList = DATA_M.getM().passBy.raidList;
        }
        DATA_M.getM().passBy.raidList = null;
        if (this.currentRaidList == null) {
            this.currentRaidList = new ArrayList<DefenderPlaceholderObject>();
        }

        // Fallbacks keep the list non-empty: first the global raid list, then a single tier 5
        // entry with number 3 and form "Mega", so position 0 always exists.
        if (this.currentRaidList.size() == 0) {
            this.currentRaidList.addAll(GlobalState.sharedState().raidList);
        }

        if (this.currentRaidList.size() == 0) {
            DefenderPlaceholderObject defender = new DefenderPlaceholderObject();
            defender.setPokeNum(3, "Mega");
            defender.teirLevel = 5;
            this.currentRaidList.add(defender);
        }

        // Custom entries get plain name labels; current entries get labels with tier and tags.
        ArrayList<SpannableString> alllRaidNames = convertRaidSpannable(this.customRaidList, true);
        ArrayList<SpannableString> curentRaidNames = convertRaidSpannable(this.currentRaidList, false);

        this.customRaidAdapter = new RaidSelectorAdapter(getContext(), alllRaidNames);
        this.currentRaidAdapter = new RaidSelectorAdapter(getContext(), curentRaidNames);
    }

    /**
     * Returns one label per defender in list order, so label positions match list positions. A
     * valid form adds " - " and its localized name.
     */
    ArrayList<SpannableString> convertRaidSpannable(ArrayList<DefenderPlaceholderObject> defenderOjectList, boolean simple) {
        ArrayList<SpannableString> spannableArray = new ArrayList<SpannableString>();

        for (DefenderPlaceholderObject defender : defenderOjectList) {

            String pokemonName = defender.localizedName;
            String form = defender.form;

            if (GFun.isValidString(form)) {
                pokemonName = String.format("%s - %s", pokemonName, GFun.getStringResourceByName(form, getContext()));
            }

            // Simple labels have the base name in bold black and the form suffix in grey, normal
            // weight and 80% size.
            if (simple) {
                SpannableString spannable = new SpannableString(pokemonName);

                int nameLen = defender.localizedName.length();
                spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), 0, nameLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, nameLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                nameLen = pokemonName.length();
                spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.text_grey, getContext())), defender.localizedName.length(), nameLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.NORMAL), defender.localizedName.length(), nameLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new RelativeSizeSpan(0.80f), defender.localizedName.length(), nameLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                spannableArray.add(spannable);
                continue;
            }

            // Gives labels such as "Name  —  Tier 5  (Legacy)". There is at most one tag: upcoming
            // first, then legacy (shown as unreleased when battleM lists the number as not yet
            // released), then event, each with its own color.
            String tierName = String.format("%s  —  %s %d", pokemonName, getString(R.string.Tier), defender.teirLevel);

            String extraString = null;
            int extraStringColor = 0;
            if (defender.isUpcoming) {
                extraString = String.format("(%s)", getString(R.string.Upcoming_short));
                extraStringColor = GFun.getColorC(R.color.md_green_600, getContext());
                tierName = String.format("%s  %s", tierName, extraString);
            }
            else if (defender.isLegacy) {
                if (DATA_M.getM().battleM.notYetReleasedPokemon().contains(defender.getPokemonNum())) {
                    extraString = String.format("(%s)", getString(R.string.Unreleased));
                }
                else {
                    extraString = String.format("(%s)", getString(R.string.Legacy));
                }
                extraStringColor = GFun.getColorC(R.color.md_red_600, getContext());
                tierName = String.format("%s  %s", tierName, extraString);
            }
            else if (defender.isEvent) {
                extraString = String.format("(%s)", getString(R.string.Event));
                extraStringColor = GFun.getColorC(R.color.md_blue_600, getContext());
                tierName = String.format("%s  %s", tierName, extraString);
            }


            SpannableString spannable = new SpannableString(tierName);

            // The name is bold black. The tag, searched from the end of the name, is colored,
            // normal weight and 60% size. The text between name and tag (form and tier) is grey at
            // 80%; with no tag, extraStart is the text length, so that span runs to the end.
            int nameStart = tierName.indexOf(defender.localizedName);
            int nameEnd = nameStart + defender.localizedName.length();
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), nameStart, nameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), nameStart, nameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int extraStart = tierName.length();
            if (extraString != null) {
                extraStart = tierName.indexOf(extraString, nameEnd);
                int extraEnd = tierName.length();
                spannable.setSpan(new ForegroundColorSpan(extraStringColor), extraStart, extraEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.NORMAL), extraStart, extraEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new RelativeSizeSpan(0.60f), extraStart, extraEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.text_grey, getContext())), nameEnd, extraStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.NORMAL), nameEnd, extraStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(0.80f), nameEnd, extraStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableArray.add(spannable);
        }

        return spannableArray;
    }

    /**
     * Index 0 shows the my-Pokemon section and any other index shows the all-Pokemon section; the
     * radio buttons are left to the callers.
     */
    void topCounterSemgmentPressed(int index) {
        LinearLayout mySection= (LinearLayout)this.getView().findViewById(R.id.my_pokemon_section);
        LinearLayout allSection= (LinearLayout)this.getView().findViewById(R.id.all_pokemon_section);
        if (index == 0) {
            mySection.setVisibility(View.VISIBLE);
            allSection.setVisibility(View.GONE);
        }
        else {
            mySection.setVisibility(View.GONE);
            allSection.setVisibility(View.VISIBLE);
        }
    }

}
