/*
 * Shows a raid defender's best counters in two tabs: a ranked list and team built from the user's
 * own attackers, and a ranked list over all attackers. onCreate takes the defender and simulation
 * parameters handed over through DATA_M.getM().passBy, clears them, and starts two simulations on
 * separate copies of the defender. Each completion callback stores its summaries, sets its loaded
 * flag, builds its views and calls updateSectionVisibility, which switches between the two tabs
 * and a loader. Taps on rows, team slots and menu items write the chosen result and settings back
 * into passBy before starting a detail screen.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleCalculationResultSummary;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleCalculationSinglePokemonResult;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimParams;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimulationSettings;
import com.zalrarix.pokegenie.BattleSimulator.Data.SimulationSaveData;
import com.zalrarix.pokegenie.BattleSimulator.MathModel.MathModelSimResult;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.Pokedex.PokedexDetailsActivity;
import com.zalrarix.pokegenie.Pokefly;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.ScanDetailsActivity;
import com.zalrarix.pokegenie.Upgrade.BattleProManager;
import com.zalrarix.pokegenie.UpgradeManagerCallback;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.GlobalState;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.google.firebase.analytics.FirebaseAnalytics;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;

public class SimulationBestCounterActivity extends BaseActivity implements UpgradeManagerCallback {
    /**
     * Simulation parameters taken from passBy in onCreate; when they are null the activity
     * finishes at once. They are passed on unchanged to every detail screen opened from here.
     */
    BattleSimParams battleParams = null;
    /**
     * Defender taken from passBy; the header, the Pokedex link and both simulations read it, but
     * each simulation runs on its own copy.
     */
    BattlePokemonObject defender = null;
    /**
     * Starts empty and is replaced by the string from the My Poke simulation callback. That value
     * may be null, in which case the copy action does nothing and its menu item is hidden.
     */
    String generalPasteString = "";
    /**
     * Ranked individual results from the My Poke run; null until that run finishes. List rows from
     * index 2 map to its simulationResults.
     */
    BattleCalculationResultSummary topCounterSummary = null;
    /**
     * Team results from the My Poke run; element 0 of simulationResults is the team that fills the
     * party views, the copy actions and the scan links.
     */
    BattleCalculationResultSummary teamSummary = null;
    /**
     * Ranked results from the All Poke run. It stays null when that run returns no summary, and
     * the empty view is shown instead.
     */
    BattleCalculationResultSummary allPokeTopCounterSummary = null;
    /**
     * Assigned in setupViews, so it is null until the My Poke callback has run; the context menu
     * reads it.
     */
    ListView myPokelistView;
    /**
     * Team summary panel; it is toggled against myPokelistView so that only one of the two is
     * visible.
     */
    View summarySection;
    PokemonInfoView pokemonInfoView = null;
    /**
     * Kept so upgradeFinished can lift the result limit on the list that is already showing.
     */
    BattleCountersAdapter listAapter = null;
    BattleSimulationSettings battleSettings = null;
    public BattleProManager battleProManager = null;
    /**
     * Set by the matching simulation callback; until then updateSectionVisibility shows the loader
     * for that tab.
     */
    boolean myPokemonLoaded = false;
    boolean allPokemonLoaded = false;

    RadioButton myPokeButton;
    RadioButton allPokeButton;
    SegmentedGroup pokeSegment;

    @Override
    protected boolean hasAds() {
        return true;
    }

    /**
     * Forwards the result to MainActivity's shared instance when one exists, otherwise to the
     * inherited emptyHomeFragment, then to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MainActivity mainActivity = MainActivity.getSharedInstance();
        if (mainActivity != null) {
            mainActivity.screenCapActiveResult(requestCode, resultCode, data);
        } else {
            emptyHomeFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simulation_best_counter);

        if (DATA_M.getM().disableAds) {
            removeAdViews();
        }

        // The instructions modal appears only on the first visit: a stored 0 (the default) means
        // it was never shown, and the flag is written with commit before the modal opens.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("Poke_Genie_pref", 0);
        int instructionShown = pref.getInt("simulation_details_modal_shown", 0);
        if (instructionShown == 0) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("simulation_details_modal_shown", 1);
            editor.commit();
            showBattleSimInstructionModal(1);
        }

        battleProManager = new BattleProManager(this, this);

        // API 23 and above use the light status bar flag; older versions get a solid grey status
        // bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            Window window = this.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(Color.rgb(120, 120, 120));
        }

        View backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The hand-off values are read once and then cleared from passBy, so the shared holder
        // does not keep this defender and these parameters after this point.
        battleParams = DATA_M.getM().passBy.battleSimParams;
        defender = DATA_M.getM().passBy.simDefender;
        // remove from passBy
        DATA_M.getM().passBy.battleSimParams = null;
        DATA_M.getM().passBy.simDefender = null;

        if (battleParams != null) {
            if (battleParams.myPoke) {
                FirebaseAnalytics.getInstance(this).logEvent("battle_best_counters", null);
            } else {
                FirebaseAnalytics.getInstance(this).logEvent("battle_best_counters_all_poke", null);
            }

            this.battleSettings = battleParams.battleSettings;

            pokemonInfoView = (PokemonInfoView) findViewById(R.id.pokemon_info_view);
            updatePokemonInfo();
            pokemonInfoView.setVisibility(View.VISIBLE);
            // Opens the Pokedex entry for the defender, passing the form only when it is set.
            pokemonInfoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (defender != null) {
                        Intent intent = new Intent(SimulationBestCounterActivity.this, PokedexDetailsActivity.class);
                        intent.putExtra("pokeNum", defender.pokemonNum);
                        if (defender.form != null) {
                            intent.putExtra("form", defender.form);
                        }
                        startActivity(intent);
                    }
                }
            });

            Button editButton = (Button) findViewById(R.id.edit_button);
            // Gives the edit button a transparent fill with a blue 1 dp outline and 5 dp rounded
            // corners.
            int cornerRadius = (int) cpUtils.dp2px(this.getResources(), 5.0f);
            int strokeWidth = (int) cpUtils.dp2px(this.getResources(), 1.0f);
            Drawable buttonDrawable = GFun.getBackgroundDrawable(cornerRadius
                    , Color.argb(0, 0, 0, 0)
                    , GFun.getColorC(R.color.md_blue, this)
                    , strokeWidth
            );
            editButton.setBackground(buttonDrawable);

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editPressed();
                }
            });

            if (defender != null && defender.pokemonNum == 132) {
                // DITTO
                // Not supported
                showGeneralModal(getString(R.string.currently_not_supported), getString(R.string.ditto_not_supported_text));
            }

            myPokeButton = (RadioButton) findViewById(R.id.my_poke);
            allPokeButton = (RadioButton) findViewById(R.id.all_poke);
            pokeSegment = (SegmentedGroup) findViewById(R.id.poke_segment);

            // The tab selected at start follows the mode the parameters were built for. The change
            // listener is attached only after this, so the initial check logs no switch event.
            if (battleParams.myPoke) {
                myPokeButton.setChecked(true);
            } else {
                allPokeButton.setChecked(true);
            }

            pokeSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    FirebaseAnalytics.getInstance(SimulationBestCounterActivity.this).logEvent("battle_best_counters_switch", null);
                    updateSectionVisibility();
                }
            });

            // Shows the loader straight away, because neither run has finished yet.
            updateSectionVisibility();

            setupSettingsSection();

            // Each run gets its own copy of the defender, so neither simulation sees changes the
            // other makes to it.
            BattlePokemonObject defenderC = new BattlePokemonObject();
            BattlePokemonObject allPokeDefenderC = new BattlePokemonObject();
            defenderC.copyFromObject(defender);
            allPokeDefenderC.copyFromObject(defender);

            // Battle settings are applied to the original defender before either run starts.
            DATA_M.getM().battleM.processBattleSettings(defender, battleParams);
            // My Poke run: the third argument is true and the ranking flag comes from DATA_M. Its
            // callback fills the team and counter summaries and builds the list and team views.
            DATA_M.getM().battleM.startSimulationForDefender(
                    defenderC
                    , battleParams
                    , true
                    , DATA_M.getM().rankBattleSimMyPoke
                    , new BattleSimulatorManager.SimHandler() {
                        @Override
                        public void finished(BattleCalculationResultSummary teamSummary, BattleCalculationResultSummary topCounterSummary, String generalPasteString, SimulationSaveData saveData) {
                            SimulationBestCounterActivity.this.teamSummary = teamSummary;
                            SimulationBestCounterActivity.this.topCounterSummary = topCounterSummary;
                            SimulationBestCounterActivity.this.generalPasteString = generalPasteString;
                            myPokemonLoaded = true;

                            setupViews();
                            updateSectionVisibility();
                        }
                    });

            // All Poke run: both flags are false. Only its counter summary is kept; when that is
            // null the no-content view replaces the list.
            DATA_M.getM().battleM.startSimulationForDefender(allPokeDefenderC
                    , battleParams
                    , false
                    , false
                    , new BattleSimulatorManager.SimHandler() {
                        @Override
                        public void finished(BattleCalculationResultSummary teamSummary, BattleCalculationResultSummary topCounterSummary, String generalPasteString, SimulationSaveData saveData) {
                            allPokemonLoaded = true;

                            if (topCounterSummary == null) {
                                findViewById(R.id.all_poke_no_content_view).setVisibility(View.VISIBLE);
                                findViewById(R.id.all_pokemon_listView).setVisibility(View.GONE);
                            } else {
                                SimulationBestCounterActivity.this.allPokeTopCounterSummary = topCounterSummary;
                                setupViewsAllPoke();
                            }

                            updateSectionVisibility();
                        }
                    });
        } else {
            // Without parameters there is nothing to simulate, so the screen closes.
            finish();
        }
    }

    /**
     * Puts generalPasteString on the clipboard under the label text and shows a toast. It does
     * nothing when the string is null.
     */
    void copyGeneralCountersString() {
        if (generalPasteString != null) {
            FirebaseAnalytics.getInstance(this).logEvent("best_counters_general_copy", null);

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(
                    getString(R.string.copy_general_counters_search_string),
                    generalPasteString));

            Toast.makeText(this, getString(R.string.general_counters_search_string_copied), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With ads disabled, gives the main layout a fixed 74 dp bottom padding and clears the
     * settings section's margins.
     */
    void removeAdViews() {
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.counters_main_layout);
        int defaultPadding = GFun.dp2px(getResources(), 74.0f);
        mainLayout.setPadding(0, 0, 0, defaultPadding);

        View settingsSection = findViewById(R.id.simulation_settings);
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) settingsSection.getLayoutParams();
        param.setMargins(0, 0, 0, 0);
        settingsSection.setLayoutParams(param);
    }

    /**
     * Fills the header with the defender's number and form, plus the CP and HP that battleM
     * derives for its raid level. Moves are shown only when at least one of the two is a valid
     * string.
     */
    void updatePokemonInfo() {
        if (defender == null) {
            return;
        }

        int num = defender.pokemonNum;
        String form = defender.form;
        int level = defender.raidLevel;
        int cp = DATA_M.getM().battleM.cpForRaidBoss(num, form, level);
        int hp = DATA_M.getM().battleM.hpForRaidBoss(num, form, level);
        pokemonInfoView.updateWithPokemonNum(num, form, cp, hp);

        if (GFun.isValidString(defender.quickMove) || GFun.isValidString(defender.chargeMove)) {
            pokemonInfoView.updateMoveset(defender.quickMove, defender.chargeMove, defender.hiddenPowerType, DATA_M.getM().battleSettings.weather);
        }
    }

    /**
     * Shows the global weather as an icon and a name. When battleSettings is present, it also
     * shows the friendship level with only the level text in bold dark black.
     */
    void setupSettingsSection() {
        View settingsSection = findViewById(R.id.simulation_settings);
        TextView weatherValue = (TextView) settingsSection.findViewById(R.id.weather_value);
        TextView weatherText = (TextView) settingsSection.findViewById(R.id.weather_text);
        ImageView weatherIcon = (ImageView) settingsSection.findViewById(R.id.weather_icon);
        weatherText.setText(String.format("%s: ", GFun.capitalizeFully(getString(R.string.WEATHER))));
        String weatherString = DATA_M.getM().battleSettings.weather;
        weatherIcon.setImageResource(GFun.weatherImageIdForWeather(weatherString));
        weatherIcon.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_grey_700, this)));
        weatherValue.setText(GFun.getStringResourceByName(weatherString, this));

        if (this.battleSettings != null) {
            String friendshipLevelString = GFun.friendshipText(this.battleSettings.friendshipLevel, this);
            String friendshipString = String.format("%s: %s", getString(R.string.friendship_level), friendshipLevelString);
            Spannable span = new SpannableString(friendshipString);
            int colonLocation = friendshipString.indexOf(":");
            // The search for the level text starts at the colon, so a match inside the label
            // before the colon is skipped.
            int startIndex = friendshipString.indexOf(friendshipLevelString, colonLocation);
            int endIndex = startIndex + friendshipLevelString.length();
            span.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView friendlevel = findViewById(R.id.friend_text);
            friendlevel.setText(span, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Returns without change until both segment buttons have been looked up. If neither button is
     * checked, no visibility changes.
     */
    void updateSectionVisibility() {
        if (this.allPokeButton == null || this.myPokeButton == null) {
            return;
        }

        View allPokeSection = this.findViewById(R.id.all_pokemon_content);
        View myPokeSection = this.findViewById(R.id.my_pokemon_content);
        View loaderSection = this.findViewById(R.id.loader_content);

        // For each tab, the content shows only once its run is loaded; before that, both contents
        // are hidden and the loader is shown.
        if (allPokeSection != null) {
            if (myPokeButton.isChecked()) {
                if (myPokemonLoaded) {
                    allPokeSection.setVisibility(View.GONE);
                    myPokeSection.setVisibility(View.VISIBLE);
                    loaderSection.setVisibility(View.GONE);
                } else {
                    allPokeSection.setVisibility(View.GONE);
                    myPokeSection.setVisibility(View.GONE);
                    loaderSection.setVisibility(View.VISIBLE);
                }
            } else if (allPokeButton.isChecked()) {
                if (allPokemonLoaded) {
                    allPokeSection.setVisibility(View.VISIBLE);
                    myPokeSection.setVisibility(View.GONE);
                    loaderSection.setVisibility(View.GONE);
                } else {
                    allPokeSection.setVisibility(View.GONE);
                    myPokeSection.setVisibility(View.GONE);
                    loaderSection.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Runs from the My Poke callback. It builds the individual counters list, then either the team
     * summary, which is shown first, or the no-content view. It also wires the context button and
     * shows the tip footer when it is needed.
     */
    void setupViews() {
        final ListView listView = (ListView) this.findViewById(R.id.battle_listView);
        myPokelistView = listView;
        summarySection = findViewById(R.id.battle_team_section);

        // listView
        if (topCounterSummary != null && topCounterSummary.numResults() > 0) {
            // Without the pro version the adapter limits the rows; upgradeFinished removes the
            // limit later.
            boolean shouldLimitResult = !DATA_M.getM().battleProVersion;
            ArrayList<MathModelSimResult> array = topCounterSummary.getMathModelArray();
            // Numbers the results in place from 1 before the adapter receives them.
            addRankToArray(array);
            BattleCountersAdapter result = new BattleCountersAdapter(
                    this,
                    array,
                    true,
                    true,
                    shouldLimitResult,
                    DATA_M.getM().battleSettings.weather, true,
                    "", "");


            listView.setAdapter(result);
            listAapter = result;

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // view type 3 is the "show more" row of a limited result
                    if (listAapter.getItemViewType(i) == 3) {
                        DATA_M.getM().battlePurchaseFrom = "Show more";
                        battleProManager.showBattleProModal();
                    } else {
                        // Row 0 returns to the team summary and row 1 does nothing. Rows from 2
                        // map to simulationResults[i - 2]; for example, row 5 opens result 3.
                        if (i == 0) {
                            // Move to top best team
                            listView.setVisibility(View.GONE);
                            summarySection.setVisibility(View.VISIBLE);
                        } else if (i > 1) {
                            MathModelSimResult mathModelResult = listAapter.getItem(i);
                            BattleCalculationSinglePokemonResult simResult = null;
                            int targetIndex = i - 2;
                            if (topCounterSummary.simulationResults != null) {
                                // When the index is past the end of the results, the adapter's
                                // math model item is handed over instead of a full simulation
                                // result.
                                if (targetIndex < topCounterSummary.simulationResults.size()) {
                                    // found the corresponding sim result
                                    simResult = topCounterSummary.simulationResults.get(targetIndex);
                                }
                            }

                            if (simResult != null) {
                                DATA_M.getM().passBy.battleSimResult = simResult;
                            } else {
                                DATA_M.getM().passBy.mathModelResult = mathModelResult;
                            }

                            BattleSimulationSettings s = new BattleSimulationSettings();
                            s.copyFromSettings(battleSettings);
                            // simType 2 marks a detail screen opened from an individual My Poke
                            // row; the team path uses 1 and the All Poke path uses 0.
                            s.simType = 2;
                            DATA_M.getM().passBy.battleSettings = s;
                            DATA_M.getM().passBy.battleSimParams = battleParams;
                            DATA_M.getM().passBy.simDefender = defender;
                            DATA_M.getM().passBy.teamSummary = teamSummary;
                            Intent intent = new Intent(SimulationBestCounterActivity.this, SimulationDetailsActivity.class);
                            intent.putExtra("fromTeam", false);
                            intent.putExtra("allPokemon", false);
                            startActivity(intent);
                        }
                    }
                }
            });
        }

        // team section
        if (teamSummary != null && teamSummary.numResults() != 0) {
            listView.setVisibility(View.GONE);
            summarySection.setVisibility(View.VISIBLE);

            // top team result
            BattleCalculationSinglePokemonResult bestTeamResult = teamSummary.simulationResults.get(0);
            BattleResultView bestTeamView = summarySection.findViewById(R.id.team_result_section);
            // The first two flags come from the defender's raid level being at least 5 and from
            // the run having at most one original team.
            bestTeamView.updateWithResult(bestTeamResult, defender.raidLevel >= 5, true, false, teamSummary.originalNumTeams <= 1);
            bestTeamView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click copies the settings with simType 1 and always opens the detail
                    // screen for team result 0.
                    if (teamSummary != null) {
                        BattleSimulationSettings s = new BattleSimulationSettings();
                        s.copyFromSettings(battleSettings);
                        s.simType = 1;
                        DATA_M.getM().passBy.battleSimResult = teamSummary.simulationResults.get(0);
                        DATA_M.getM().passBy.battleSettings = s;
                        DATA_M.getM().passBy.battleSimParams = battleParams;
                        DATA_M.getM().passBy.simDefender = defender;
                        DATA_M.getM().passBy.teamSummary = teamSummary;
                        Intent intent = new Intent(SimulationBestCounterActivity.this, SimulationDetailsActivity.class);
                        intent.putExtra("fromTeam", true);
                        intent.putExtra("allPokemon", false);
                        startActivity(intent);
                    }
                }
            });

            // party section
            int numPokemonInTeam = bestTeamResult.attackerTeam.size();
            ArrayList<BattlePokemonObject> leftTeam = new ArrayList<BattlePokemonObject>(bestTeamResult.attackerTeam.subList(0, Math.min(numPokemonInTeam, 6)));
            int numOfPokemonUsed = Math.min(teamSummary.originalNumTeams * 6, numPokemonInTeam);

            ArrayList<BattlePokemonObject> middleTeam = null;
            if (numOfPokemonUsed > 6) {
                middleTeam = new ArrayList<BattlePokemonObject>(bestTeamResult.attackerTeam.subList(6, Math.min(numOfPokemonUsed, 12)));
            }

            ArrayList<BattlePokemonObject> rightTeam = null;
            if (numOfPokemonUsed > 12) {
                rightTeam = new ArrayList<BattlePokemonObject>(bestTeamResult.attackerTeam.subList(12, Math.min(numOfPokemonUsed, 18)));
            }

            BattlePartyView partyView = (BattlePartyView) summarySection.findViewById(R.id.battle_party);
            partyView.updateWithPokemonList(leftTeam);
            setButtonClickForParty(partyView, 0);

            BattlePartyView partyView2 = (BattlePartyView) summarySection.findViewById(R.id.battle_party2);
            View divider = summarySection.findViewById(R.id.second_team_divider);
            if (middleTeam != null) {
                // The offset makes a slot tap resolve to its index in the whole attacker list, so
                // slot 1 of the second party is index 6.
                setButtonClickForParty(partyView2, 6);
                partyView2.updateWithPokemonList(middleTeam);
                partyView2.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            } else {
                partyView2.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }

            BattlePartyView partyView3 = (BattlePartyView) summarySection.findViewById(R.id.battle_party3);
            View divider3 = summarySection.findViewById(R.id.third_team_divider);
            if (rightTeam != null) {
                setButtonClickForParty(partyView3, 12);
                partyView3.updateWithPokemonList(rightTeam);
                partyView3.setVisibility(View.VISIBLE);
                divider3.setVisibility(View.VISIBLE);
            } else {
                partyView3.setVisibility(View.GONE);
                divider3.setVisibility(View.GONE);
            }

            Button indivdual_counters = (Button) summarySection.findViewById(R.id.indivdual_counters);
            indivdual_counters.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FirebaseAnalytics.getInstance(SimulationBestCounterActivity.this).logEvent("Battle_individual_counters", null);
                    // Switches from the team summary back to the individual list.
                    listView.setVisibility(View.VISIBLE);
                    summarySection.setVisibility(View.GONE);
                }
            });

            Button find_in_pogo_button = (Button) summarySection.findViewById(R.id.find_in_pogo);
            find_in_pogo_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    findInPogo();
                }
            });
        } else {
            // no content
            listView.setVisibility(View.GONE);
            summarySection.setVisibility(View.GONE);

            View noContentView = findViewById(R.id.no_content_view);
            noContentView.setVisibility(View.VISIBLE);

            Button generalCountersButton = (Button) findViewById(R.id.nc_general_counters_button);
            generalCountersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    copyGeneralCountersString();
                }
            });
        }

        // The context button gets its listener only here, after the My Poke run has finished, so
        // myPokelistView and summarySection are already assigned whenever the menu is built.
        View context_button = findViewById(R.id.context_button);
        context_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contextButtonPressed(v);
            }
        });

        // footer
        if (needToShowInfoFooter()) {
            String tip = getString(R.string.SimulatorSetMoveText);
            String noteText = String.format("%s: ", getString(R.string.Note));

            Spannable span = new SpannableString(tip);
            // The grey bold style covers only the "Note: " prefix, and only when that prefix is
            // found in the tip text.
            int infoStartIndex = tip.indexOf(noteText);
            if (infoStartIndex >= 0) {
                // found Note:
                int endIndex = infoStartIndex + noteText.length();
                span.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.text_grey, this)), infoStartIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new StyleSpan(Typeface.BOLD), infoStartIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            TextView infoFooter = (TextView) findViewById(R.id.tip_box);
            infoFooter.setText(span, TextView.BufferType.SPANNABLE);

            int cornerRadius = (int) cpUtils.dp2px(this.getResources(), 5.0f);
            int strokeWidth = (int) cpUtils.dp2px(this.getResources(), 1.0f);
            // Gives the tip box a light grey fill with a darker grey 1 dp border.
            Drawable buttonDrawable = GFun.getBackgroundDrawable(cornerRadius
                    , Color.rgb(247, 247, 247)
                    , Color.rgb(205, 205, 205)
                    , strokeWidth
            );
            infoFooter.setBackground(buttonDrawable);

            findViewById(R.id.tip_section).setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when showSetMoveTip is true.
     */
    boolean needToShowInfoFooter() {
        if (showSetMoveTip()) {
            return true;
        }

        return false;
    }

    /**
     * The tip shows when the global flag is set, or when the best team has fewer than 6 attackers,
     * for example a team of 4.
     */
    boolean showSetMoveTip() {
        if (DATA_M.getM().showBattleSimMovesetTip) {
            return true;
        }

        if (teamSummary != null) {
            if (teamSummary.simulationResults != null) {
                if (teamSummary.simulationResults.size() >= 1) {
                    if (teamSummary.simulationResults.get(0).attackerTeam.size() < 6) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Runs from the All Poke callback. It builds the ranked list with the attacker IV and level
     * labels from the parameters; when the summary is empty, it does nothing.
     */
    void setupViewsAllPoke() {
        if (allPokeTopCounterSummary != null && allPokeTopCounterSummary.numResults() > 0) {
            ListView listView = (ListView) findViewById(R.id.all_pokemon_listView);

            ArrayList<MathModelSimResult> array = allPokeTopCounterSummary.getMathModelArray();
            addRankToArray(array);

            // Builds a label such as " (15-15-15)" from attack, defense and stamina IVs of 15, 15
            // and 15.
            String ivAppend = String.format(" (%d-%d-%d)", battleParams.attackerAtkIV, battleParams.attackerDefIV, battleParams.attackerStaIV);
            String levelText = DATA_M.getM().indexToLevel(battleParams.attackerPokemonLvlIndex);

            BattleCountersAdapter result = new BattleCountersAdapter(
                    this,
                    array,
                    true,
                    false,
                    false,
                    DATA_M.getM().battleSettings.weather, true,
                    ivAppend, levelText);

            listView.setAdapter(result);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Row 0 copies the general counters string and row 1 does nothing. Rows from 2
                    // map to simulationResults[i - 2], falling back to the adapter's math model
                    // item when the index is out of range.
                    if (i == 0) {
                        // Copy to clipboard for general counters
                        copyGeneralCountersString();
                    } else if (i > 1) {
                        BattleCalculationSinglePokemonResult simResult = null;
                        int targetIndex = i - 2;
                        if (allPokeTopCounterSummary.simulationResults != null) {
                            if (targetIndex < allPokeTopCounterSummary.simulationResults.size()) {
                                // found the corresponding sim result
                                simResult = allPokeTopCounterSummary.simulationResults.get(targetIndex);
                            }
                        }

                        if (simResult != null) {
                            DATA_M.getM().passBy.battleSimResult = simResult;
                        } else {
                            MathModelSimResult mathModelResult = result.getItem(i);
                            DATA_M.getM().passBy.mathModelResult = mathModelResult;
                        }

                        BattleSimulationSettings s = new BattleSimulationSettings();
                        s.copyFromSettings(battleSettings);
                        s.simType = 0;
                        DATA_M.getM().passBy.battleSettings = s;
                        DATA_M.getM().passBy.battleSimParams = battleParams;
                        DATA_M.getM().passBy.simDefender = defender;
                        // The All Poke summary is handed over in the teamSummary slot, and
                        // allPokemon is set to true.
                        DATA_M.getM().passBy.teamSummary = allPokeTopCounterSummary;
                        Intent intent = new Intent(SimulationBestCounterActivity.this, SimulationDetailsActivity.class);
                        intent.putExtra("fromTeam", false);
                        intent.putExtra("allPokemon", true);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Logs the event and calls startPogoForce. When the overlay service is running, the battle
     * overlay is shown now with the team count; otherwise a passBy flag is set for it to be shown
     * later.
     */
    void findInPogo() {
        Bundle bundle = new Bundle();
        bundle.putString("from", "counters");
        FirebaseAnalytics.getInstance(this).logEvent("Battle_find_in_pogo", bundle);
        startPogoForce();

        if (Pokefly.isRunning()) {
            Pokefly.getInstance().showBattleOverlay(DATA_M.getM().battleSaveData, true, teamSummary.originalNumTeams);
        } else {
            DATA_M.getM().passBy.needToShowBattleOverlay = true;
        }
    }

    /**
     * Attaches a listener to each of the six slots in one party. Each listener passes its slot
     * number plus the party's offset.
     */
    void setButtonClickForParty(BattlePartyView partyView, int offset) {
        partyView.findViewById(R.id.pokemon1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                teamPokemonPressedAtIndex(0 + offset);
            }
        });

        partyView.findViewById(R.id.pokemon2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                teamPokemonPressedAtIndex(1 + offset);
            }
        });


        partyView.findViewById(R.id.pokemon3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                teamPokemonPressedAtIndex(2 + offset);
            }
        });


        partyView.findViewById(R.id.pokemon4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                teamPokemonPressedAtIndex(3 + offset);
            }
        });


        partyView.findViewById(R.id.pokemon5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                teamPokemonPressedAtIndex(4 + offset);
            }
        });


        partyView.findViewById(R.id.pokemon6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                teamPokemonPressedAtIndex(5 + offset);
            }
        });
    }

    /**
     * Opens scan details only for an attacker in the best team that has a linked scan. Indices
     * past the team size are ignored.
     */
    void teamPokemonPressedAtIndex(int index) {
        if (teamSummary != null) {
            BattleCalculationSinglePokemonResult teamResult = teamSummary.simulationResults.get(0);
            if (index < teamResult.attackerTeam.size()) {
                BattlePokemonObject p = teamResult.attackerTeam.get(index);
                if (p.linkedScan != null) {
                    // has linked scan
                    int indexOff = -1;
                    int count = 0;
                    ArrayList<ScanResultObject> scanGroupData = new ArrayList<>();
                    // Collects the linked scans of the whole team and records the tapped one's
                    // position among them, matched by reference. Example: scans on slots 0 and 2
                    // only; tapping slot 2 gives a list of two and an index of 1.
                    for (BattlePokemonObject param : teamResult.attackerTeam) {
                        if (param.linkedScan != null) {
                            scanGroupData.add(param.linkedScan);
                            if (param.linkedScan == p.linkedScan) {
                                indexOff = count;
                            }
                            count++;
                        }
                    }

                    DATA_M.getM().passBy.scanGroupData = scanGroupData;
                    DATA_M.getM().passBy.scanGroupIndex = indexOff;

                    Intent intent = new Intent(SimulationBestCounterActivity.this, ScanDetailsActivity.class);
                    intent.putExtra("ScanResultId", p.linkedScan.id);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Overwrites rankNum in list order, so the first item gets 1, the second 2, and so on.
     */
    public void addRankToArray(ArrayList<MathModelSimResult> array) {
        int rank = 1;
        for (MathModelSimResult item :
                array) {
            item.rankNum = rank++;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the active activity before checking whether to show the overlay
        // quit alert.
        DATA_M.getM().activeActivity = this;
        checkAndDisplayOvlerayQuitAlert();
    }

    /**
     * Builds the popup menu from the layout, then hides or wires each item according to the
     * selected tab, the load state, the visible panel and the team count.
     */
    void contextButtonPressed(View view) {
        MenuBuilder menuBuilder = new MenuBuilder(SimulationBestCounterActivity.this);
        MenuInflater moveInflater = new MenuInflater(SimulationBestCounterActivity.this);
        moveInflater.inflate(R.menu.battle_counters_layout, menuBuilder);

        boolean showMyPoke = myPokeButton.isChecked();

        // Copy items need nonempty counter results, the My Poke tab selected, that run loaded and
        // a team summary present.
        boolean useCopy = false;
        if (topCounterSummary != null && topCounterSummary.numResults() != 0) {
            // have simulation results
            if (showMyPoke && myPokemonLoaded && teamSummary != null) {
                useCopy = true;
            }
        }

        MenuItem findInPogoItem = menuBuilder.findItem(R.id.find_in_pogo);
        if (showMyPoke && myPokemonLoaded && teamSummary != null) {
            findInPogoItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    findInPogo();
                    return false;
                }
            });
        } else {
            findInPogoItem.setVisible(false);
        }

        MenuItem individualCountersItem = menuBuilder.findItem(R.id.individual_counters);
        // "View individual" is offered only while the team summary is visible, and "view team"
        // only while the list is visible, so at most one of the two appears.
        boolean showIndividualCounters = showMyPoke && summarySection.getVisibility() == View.VISIBLE && myPokemonLoaded;
        if (showIndividualCounters) {
            individualCountersItem.setTitle(GFun.capitalizeFully(getString(R.string.view_individual_top_counters)));
            individualCountersItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    myPokelistView.setVisibility(View.VISIBLE);
                    summarySection.setVisibility(View.GONE);
                    return false;
                }
            });
        } else {
            individualCountersItem.setVisible(false);
        }

        MenuItem teamResultItem = menuBuilder.findItem(R.id.team_result);
        boolean showTeamResult = showMyPoke && myPokelistView.getVisibility() == View.VISIBLE && myPokemonLoaded;
        if (showTeamResult) {
            teamResultItem.setTitle(GFun.capitalizeFully(getString(R.string.view_team_result)));
            teamResultItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    myPokelistView.setVisibility(View.GONE);
                    summarySection.setVisibility(View.VISIBLE);
                    return false;
                }
            });
        } else {
            teamResultItem.setVisible(false);
        }

        MenuItem instructionsItem = menuBuilder.findItem(R.id.instructions);
        instructionsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                showBattleSimInstructionModal(1);
                return false;
            }
        });

        int numOfTeams = 0;
        if (teamSummary != null) {
            numOfTeams = teamSummary.originalNumTeams;
        }

        MenuItem copyToClipboard1Item = menuBuilder.findItem(R.id.copy_to_clipboard);
        // The number suffix is added only when there are several teams. For example, 2 teams give
        // "1" and "2" entries, and the third entry stays hidden.
        if (useCopy) {
            if (numOfTeams > 1) {
                copyToClipboard1Item.setTitle(String.format("%s 1", getString(R.string.copy_to_clipboard)));
            }

            copyToClipboard1Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    copyToClipboard(1);
                    return false;
                }
            });
        } else {
            copyToClipboard1Item.setVisible(false);
        }

        MenuItem copyToClipboard2Item = menuBuilder.findItem(R.id.copy_to_clipboard_2);
        if (useCopy && numOfTeams >= 2) {
            copyToClipboard2Item.setTitle(String.format("%s 2", getString(R.string.copy_to_clipboard)));
            copyToClipboard2Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    copyToClipboard(2);
                    return false;
                }
            });
        } else {
            copyToClipboard2Item.setVisible(false);
        }

        MenuItem copyToClipboard3Item = menuBuilder.findItem(R.id.copy_to_clipboard_3);
        if (useCopy && numOfTeams >= 3) {
            copyToClipboard3Item.setTitle(String.format("%s 3", getString(R.string.copy_to_clipboard)));
            copyToClipboard3Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    copyToClipboard(3);
                    return false;
                }
            });
        } else {
            copyToClipboard3Item.setVisible(false);
        }

        MenuItem generalCountersItem = menuBuilder.findItem(R.id.general_counters);
        if (generalPasteString != null) {
            generalCountersItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    copyGeneralCountersString();
                    return false;
                }
            });
        } else {
            generalCountersItem.setVisible(false);
        }

        MenuPopupHelper menuHelper = new MenuPopupHelper(SimulationBestCounterActivity.this, menuBuilder, view);
        menuHelper.show();
    }

    /**
     * Copies a search string for one party of the best team. Team 1 is the first 6 attackers;
     * teams 2 and 3 take indices 6 to 11 and 12 to 17, clipped to the team size.
     */
    void copyToClipboard(int teamNum) {

        ArrayList<BattlePokemonObject> selectedTeam = new ArrayList<>();
        BattleCalculationSinglePokemonResult teamResult = teamSummary.simulationResults.get(0);
        if (teamNum == 1) {
            // team1
            int count = 0;
            for (BattlePokemonObject pokemon : teamResult.attackerTeam) {
                selectedTeam.add(pokemon);
                count++;
                if (count >= 6) {
                    break;
                }
            }
        } else if (teamNum == 2) {
            // team2
            for (int i = 6; i < Math.min(12, teamResult.attackerTeam.size()); i++) {
                selectedTeam.add(teamResult.attackerTeam.get(i));
            }
        } else if (teamNum == 3) {
            // team3
            for (int i = 12; i < Math.min(18, teamResult.attackerTeam.size()); i++) {
                selectedTeam.add(teamResult.attackerTeam.get(i));
            }
        }

        FirebaseAnalytics.getInstance(this).logEvent("best_counters_copy", null);
        String pasteString = DATA_M.getM().generateRaidTeamSearchStringScan(selectedTeam, true);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("team search string", pasteString));

        Toast.makeText(this, getString(R.string.team_copy_text), Toast.LENGTH_SHORT).show();
    }

    /**
     * Records which tab was active, 1 for My Poke and 2 otherwise, in the global state, then
     * closes the screen.
     */
    void editPressed() {
        if (myPokeButton.isChecked()) {
            // my poke
            GlobalState.sharedState().battleSimNeedToStartOnMyPoke = 1;
        } else {
            GlobalState.sharedState().battleSimNeedToStartOnMyPoke = 2;
        }
        finish();
    }

    /**
     * True for defenders whose raid level is below 4.
     */
    boolean showCellSummary() {
        return this.defender.raidLevel < 4;
    }

    /**
     * Called through UpgradeManagerCallback; it removes the row limit on the list already shown
     * and refreshes it.
     */
    @Override
    public void upgradeFinished(int upgradeId) {
        // the list exists only once the My Pokemon run has returned results
        if (listAapter != null) {
            listAapter.disableLimitResult();
            listAapter.notifyDataSetChanged();
        }
    }
}
