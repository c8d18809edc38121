/*
 * Shows the outcome of one raid-style battle against a single defender, either a full simulation
 * result or, when none was passed in, an estimate from a math model. onCreate takes its inputs
 * from the shared DATA_M.passBy slots, clears those slots, and then builds every section through
 * setupViews, setupSettingsSection and setupCatchCPSection. runFullSim and rerunButtonPressed run
 * new simulations on a background thread and post the result back to the main looper. The new
 * result either refills this screen or opens a fresh instance of this activity. Tapping a party
 * member, moveset row or the defender header opens scan, breakpoint or Pokedex screens, again
 * passing objects through passBy.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleCalculationMultiSimResult;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleCalculationResultSummary;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleCalculationSinglePokemonResult;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimParams;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimulationSettings;
import com.zalrarix.pokegenie.BattleSimulator.Data.IntRange;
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
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the UpgradeManagerCallback handed to BattleProManager, so the purchase modal can report
 * back to this screen.
 */
public class SimulationDetailsActivity extends BaseActivity implements UpgradeManagerCallback {

    /**
     * Defender header view. It is filled by updatePokemonInfo and opens the Pokedex entry only
     * when a simulation result exists.
     */
    PokemonInfoView pokemonInfoView = null;
    /**
     * Team-level summary taken over from passBy. Its originalNumTeams caps how many attackers are
     * shown, and its totalTime feeds the estimator view.
     */
    public BattleCalculationResultSummary summary;
    /**
     * Simulation result being shown. Null means the screen is in estimator mode and every section
     * reads mathModalResult instead. It becomes non-null after runFullSim completes.
     */
    BattleCalculationMultiSimResult result = null;

    /**
     * Math model estimate used whenever result is null. Its battlePokemon stands in for the whole
     * attacker team.
     */
    public MathModelSimResult mathModalResult;

    /**
     * True when result holds several per-moveset sub-results to list separately. It is recomputed
     * in setupViews and also gates singlePokemonResult().
     */
    boolean splitByMoveset = false;
    /**
     * Taken from the "fromTeam" extra. It decides whether breakpoints need a party picker and
     * whether the single-attacker header and the find-in-game menu item appear.
     */
    boolean isTeamResult = false;
    /**
     * Moveset actually shown for the defender. When a split result has exactly one sub-result,
     * these come from that sub-result rather than from the defender object. Copied into every
     * defender sent to a new simulation.
     */
    String defenderQuickMove = null, defenderChargeMove = null, defenderHiddenPowerType = null;
    /**
     * Settings the shown simulation ran with. simType 1 selects the raid party layout and
     * friendshipLevel is forwarded to breakpoints.
     */
    BattleSimulationSettings battleSimSettings = null;

    /**
     * Parameters passed back through passBy on reruns. runFullSim uses their battleSettings field.
     */
    BattleSimParams battleParams;
    /**
     * Marks a screen opened by a rerun. It hides the rerun menu item and switches the summary
     * section to its alternate text views.
     */
    boolean isRerun = false;
    /**
     * Taken from the "allPokemon" extra. It unlocks breakpoint and rerun without the pro version
     * and sends party taps to the Pokedex instead of scans.
     */
    boolean allPokemon = false;

    /**
     * Raid boss being fought. runFullSim, rerun and moveset taps only read it through
     * copyFromObject copies.
     */
    public BattlePokemonObject defender;


    /**
     * Created in onCreate with this activity as both context and callback. It shows the purchase
     * modal for locked features.
     */
    public BattleProManager battleProManager = null;


    /**
     * Breakpoint picker dialog currently open. The close button dismisses it and resets this to
     * null.
     */
    private Dialog saveDialog = null;


    /**
     * Breakpoints are free with the pro version or in allPokemon mode. A team result first lets
     * the user pick a party member, while a single-attacker result goes straight to index 0.
     * Otherwise the source tag "Breakpoint" is recorded before the purchase modal opens.
     */
    void breakpointButtonPressed() {
        if (DATA_M.getM().battleProVersion || allPokemon) {
            if (isTeamResult) {
                showBreakpointModal();
            } else {
                teamPokemonPressedAtIndex(0, true);
            }
        } else {
            DATA_M.getM().battlePurchaseFrom = "Breakpoint";
            battleProManager.showBattleProModal();
        }
    }

    /**
     * Builds the overflow popup from the battle_details_layout menu each time it is opened. Each
     * item's visibility is set from the current state before it is shown.
     */
    void contextButtonPressed(View v) {
        SimulationDetailsActivity thisActivity = this;


        MenuBuilder menuBuilder = new MenuBuilder(thisActivity);
        MenuInflater inflater = new MenuInflater(thisActivity);
        inflater.inflate(R.menu.battle_details_layout, menuBuilder);
        MenuPopupHelper optionsMenu = new MenuPopupHelper(thisActivity, menuBuilder, v);

        MenuItem findInPogoItem = menuBuilder.findItem(R.id.find_in_pogo);
        // Finding the team in game only makes sense for a team result, so the item is hidden
        // otherwise.
        if (!isTeamResult) {
            findInPogoItem.setVisible(false);
        }

        MenuItem runSimForSingle = menuBuilder.findItem(R.id.run_full_sim_button);
        // A full simulation is only offered while the screen is still showing an estimate.
        if (result != null) {
            runSimForSingle.setVisible(false);
        } else {
            runSimForSingle.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    fullSimPressed();
                    return false;
                }
            });
        }

        // The Firebase event records that the request came from the details screen, and then the
        // game is brought forward.
        findInPogoItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Bundle bundle = new Bundle();
                bundle.putString("from", "details");
                FirebaseAnalytics.getInstance(SimulationDetailsActivity.this).logEvent("Battle_find_in_pogo", bundle);

                startPogoForce();

                // When the Pokefly overlay service is already running, the battle overlay is shown
                // at once. Otherwise the passBy flag asks for it to be shown once the overlay
                // starts.
                if (Pokefly.isRunning()) {
                    Pokefly.getInstance().showBattleOverlayWithData(true);
                } else {
                    DATA_M.getM().passBy.needToShowBattleOverlay = true;
                }
                return false;
            }
        });

        MenuItem breakpointItem = menuBuilder.findItem(R.id.breakpoint);
        breakpointItem.setTitle(GFun.capitalizeFully(getString(R.string.damage_and_breakpoint_info)));
        breakpointItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                breakpointButtonPressed();
                return false;
            }
        });

        MenuItem rerunItem = menuBuilder.findItem(R.id.rerun);
        // A rerun screen cannot be rerun again from the menu.
        if (isRerun) {
            rerunItem.setVisible(false);
        }
        rerunItem.setTitle(GFun.capitalizeFully(getString(R.string.run_this_simulation_again)));
        rerunItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                rerunButtonPressed();
                return false;
            }
        });


        optionsMenu.show();
    }

    /**
     * A quick full simulation of 50 runs per moveset. An estimator-mode rerun asks for 500.
     */
    void fullSimPressed() {
        runFullSim(50);
    }

    /**
     * Attacker and defender objects travel through the passBy singleton, while the defender's
     * chosen moves and the friendship level go as intent extras. The moves are taken from the
     * fields, not from the defender object, so a moveset picked from a one-entry split is
     * honoured.
     */
    void gotoBreakpointActivity(BattlePokemonObject selectedPokemon) {
        BattlePokemonObject attacker = selectedPokemon;
        BattlePokemonObject defender = this.defender;

        DATA_M.getM().passBy.attacker = attacker;
        DATA_M.getM().passBy.defender = defender;

        Intent intent = new Intent(SimulationDetailsActivity.this, BreakpointActivity.class);
        intent.putExtra("quickMove", defenderQuickMove);
        intent.putExtra("chargeMove", defenderChargeMove);
        intent.putExtra("hpType", defenderHiddenPowerType);
        intent.putExtra("friendship", battleSimSettings.friendshipLevel);

        startActivity(intent);
    }

    /**
     * Tells BaseActivity this screen shows ads. The 50dp bottom padding in updateBottomPadding
     * leaves room for them.
     */
    @Override
    protected boolean hasAds() {
        return true;
    }

    /**
     * Screen-capture permission results are routed to the live MainActivity when one exists.
     * Otherwise they go to the emptyHomeFragment field, and super still receives the result
     * afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MainActivity activeMain = MainActivity.getSharedInstance();
        if (activeMain != null) {
            activeMain.screenCapActiveResult(requestCode, resultCode, data);
        } else {
            emptyHomeFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The passBy slots must be read here, before setupViews runs, because every section builds
     * from the fields filled below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simulation_details_activity);

        FirebaseAnalytics.getInstance(this).logEvent("Battle_details", null);

        battleProManager = new BattleProManager(this, this);

        // Without ads the layout padding is dropped. updateBottomPadding recalculates it later in
        // setupViews.
        if (DATA_M.getM().disableAds) {
            LinearLayout mainView = findViewById(R.id.sim_details_main_layout);
            mainView.setPadding(0, 0, 0, 0);
        }

        // From API 23 the status bar is given dark icons for a light background. Older versions
        // get a fixed grey status bar instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            Window window = SimulationDetailsActivity.this.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(Color.rgb(120,120,120));
        }

        // getExtras() is not null-checked, so every launch must put at least one extra on the
        // intent.
        Bundle data = getIntent().getExtras();
        isTeamResult = data.getBoolean("fromTeam");
        isRerun = data.getBoolean("isRerun", false);
        allPokemon = data.getBoolean("allPokemon", false);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        findViewById(R.id.context_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contextButtonPressed(v);
            }
        });



        // Each passBy slot is cleared right after it is read, so a later screen cannot pick up
        // stale objects. Only battleSimResult and battleSettings are cleared immediately. The
        // other four are cleared after all have been copied.
        result = DATA_M.getM().passBy.battleSimResult;
        DATA_M.getM().passBy.battleSimResult = null;
        battleSimSettings = DATA_M.getM().passBy.battleSettings;
        DATA_M.getM().passBy.battleSettings = null;
        battleParams = DATA_M.getM().passBy.battleSimParams;
        defender = DATA_M.getM().passBy.simDefender;
        summary = DATA_M.getM().passBy.teamSummary;
        mathModalResult = DATA_M.getM().passBy.mathModelResult;
        DATA_M.getM().passBy.battleSimParams = null;
        DATA_M.getM().passBy.simDefender = null;
        DATA_M.getM().passBy.teamSummary = null;
        DATA_M.getM().passBy.mathModelResult = null;

        // Team Pokemon info
        if (!isTeamResult) {
            // Without a team result, a single attacker header is shown above the results. It uses
            // the first attacker of the result, or the math model pokemon in estimator mode.
            BattlePokemonInfoView teamInfo = findViewById(R.id.battle_info_view);
            teamInfo.setVisibility(View.VISIBLE);
            teamInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    teamPokemonPressedAtIndex(0, false);
                }
            });
            findViewById(R.id.battle_info_divider).setVisibility(View.VISIBLE);

            BattlePokemonObject pokeobj = this.result != null ? this.result.attackerTeam.get(0) : mathModalResult.battlePokemon;
            teamInfo.updateWithPokemon(pokeobj, 0, null, true);
            teamInfo.updateWeather(DATA_M.getM().battleSettings.weather);
        }

        TextView runFullSimButton = findViewById(R.id.run_full_sim_button);
        // Only estimator mode offers the inline full-simulation button. updateBottomPadding later
        // adds room for it while it stays visible.
        if (result == null) {
            runFullSimButton.setVisibility(View.VISIBLE);
            runFullSimButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fullSimPressed();
                }
            });
        }

        // The defender header opens its Pokedex entry, including the form when one is set. This
        // only happens once a simulation result exists.
        pokemonInfoView = findViewById(R.id.pokemon_info_view);
        pokemonInfoView.setVisibility(View.VISIBLE);
        pokemonInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SimulationDetailsActivity.this.result != null && SimulationDetailsActivity.this.defender != null) {
                    Intent i = new Intent(SimulationDetailsActivity.this, PokedexDetailsActivity.class);
                    i.putExtra("pokeNum", SimulationDetailsActivity.this.defender.pokemonNum);
                    if (SimulationDetailsActivity.this.defender.form != null) {
                        i.putExtra("form", SimulationDetailsActivity.this.defender.form);
                    }
                    startActivity(i);
                }
            }
        });

        findViewById(R.id.breakpoint_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                breakpointButtonPressed();
            }
        });

        // setupViews must run before the other two, because it fills the defender move fields that
        // the rest of the screen reads.
        setupViews();
        setupSettingsSection();
        setupCatchCPSection();
    }

    /**
     * Registers this activity as the active one in DATA_M on every resume, then lets BaseActivity
     * check whether to show its overlay-quit alert.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DATA_M.getM().activeActivity = this;
        checkAndDisplayOvlerayQuitAlert();
    }

    /**
     * Same gate as breakpoints. In estimator mode a 500-run full simulation replaces the estimate
     * on this screen and marks it as a rerun. With a result, a new 500-run simulation opens in a
     * new instance of this activity.
     */
    void rerunButtonPressed() {
        if (allPokemon || DATA_M.getM().battleProVersion) {
            if (result == null) {
                isRerun = true;
                runFullSim(500);
            } else {

                // A non-cancelable spinner blocks input until the background run posts back and
                // dismisses it.
                final ProgressDialog progress = new ProgressDialog(this, 5);
                progress.setTitle(getString(R.string.Calculating));
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setCancelable(false);
                progress.show();

                // The defender is copied and given the shown moveset, so the background thread
                // never touches this.defender.
                final BattlePokemonObject defender = new BattlePokemonObject();
                defender.copyFromObject(this.defender);
                defender.quickMove = defenderQuickMove;
                defender.chargeMove = defenderChargeMove;
                defender.hiddenPowerType = defenderHiddenPowerType;

                // Runs on AsyncTask's shared executor. Everything it touches on the UI is posted
                // back through a main-looper Handler.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        BattleCalculationResultSummary runSummary = DATA_M.getM().battleM.simulateSingleBattleForDefender(defender, SimulationDetailsActivity.this.result.attackerTeam, battleSimSettings, 500);
                        // The new summary inherits the current team count, so the new screen caps
                        // its parties the same way.
                        runSummary.originalNumTeams = SimulationDetailsActivity.this.summary.originalNumTeams;

                        // Only the first simulation result of the new summary is shown, since this
                        // run uses a single defender moveset.
                        final BattleCalculationMultiSimResult sampleResult = runSummary.simulationResults.get(0);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                // A second copy of the defender, made on the main thread, is what
                                // the new screen receives as simDefender.
                                BattlePokemonObject savedDefender = new BattlePokemonObject();
                                savedDefender.copyFromObject(defender);
                                savedDefender.quickMove = defenderQuickMove;
                                savedDefender.chargeMove = defenderChargeMove;
                                savedDefender.hiddenPowerType = defenderHiddenPowerType;

                                // Fills the same passBy slots that onCreate reads and clears, then
                                // opens a new screen with isRerun set to true.
                                DATA_M.getM().passBy.battleSimResult = sampleResult;
                                DATA_M.getM().passBy.battleSettings = battleSimSettings;
                                DATA_M.getM().passBy.battleSimParams = battleParams;
                                DATA_M.getM().passBy.simDefender = savedDefender;
                                DATA_M.getM().passBy.teamSummary = runSummary;
                                Intent intent = new Intent(SimulationDetailsActivity.this, SimulationDetailsActivity.class);
                                intent.putExtra("fromTeam", isTeamResult);
                                intent.putExtra("isRerun", true);
                                intent.putExtra("allPokemon", allPokemon);
                                startActivity(intent);
                            }
                        });
                    }
                });
            }
        } else {
            // Locked: records "Rerun" as the purchase source before showing the pro modal.
            DATA_M.getM().battlePurchaseFrom = "Rerun";
            battleProManager.showBattleProModal();
        }
    }

    /**
     * Simulates the math model's attacker against the current defender and moveset, numSimulations
     * times. The outcome is shown on this same screen through
     * setupViews(BattleCalculationSinglePokemonResult).
     */
    public void runFullSim(int numSimulations) {
        FirebaseAnalytics.getInstance(this).logEvent("battle_run_full_sim", null);

        final ProgressDialog progress = new ProgressDialog(this, 5);
        progress.setTitle(getString(R.string.Calculating));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.show();

        // Copies the defender and applies the shown moveset, so this.defender stays unchanged
        // while the background run uses it.
        final BattlePokemonObject defender = new BattlePokemonObject();
        defender.copyFromObject(this.defender);
        defender.quickMove = defenderQuickMove;
        defender.chargeMove = defenderChargeMove;
        defender.hiddenPowerType = defenderHiddenPowerType;
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                // A further copy is taken on the worker thread, which both the summary and the
                // simulation receive.
                BattlePokemonObject defenderCopy = new BattlePokemonObject();
                defenderCopy.copyFromObject(defender);

                BattleCalculationResultSummary brs = new BattleCalculationResultSummary();
                brs.initWithDefender(defenderCopy);
                ArrayList<BattlePokemonObject> pokemonObjects = new ArrayList<BattlePokemonObject>();
                // The attacker list holds 36 references to the same math model pokemon. For
                // example, a one-pokemon estimate becomes a six-party lineup repeated six times.
                for (int pokeIndex = 0; pokeIndex < 36; pokeIndex += 1) {
                    pokemonObjects.add(mathModalResult.battlePokemon);
                }
                final BattleCalculationSinglePokemonResult singlePokemonResult = new BattleCalculationSinglePokemonResult();
                // Fills singlePokemonResult in place, using the run count, the summary built from
                // the defender, the attacker list and brs.totalTime.
                DATA_M.getM().battleM.simulateSinglePokemonResultsForSimExtrapolate(singlePokemonResult, numSimulations, brs, battleParams.battleSettings, defenderCopy, pokemonObjects, brs.totalTime, false);
                // Only the main thread may touch views, so dismissing the spinner and rebuilding
                // the screen are posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        setupViews(singlePokemonResult);
                    }
                });
            }
        });
    }

    /**
     * Wires the six slots of one party view to attacker indices baseIndex to baseIndex+5. Callers
     * pass 0, 6 and 12 for the three parties, so the second party's first slot maps to attacker 6.
     */
    void setButtonClickForParty(BattlePartyView parent, int baseIndex, final boolean isBreakPoint) {
        // Copied into a final local so the anonymous listeners can capture it.
        final int fin = baseIndex;
        parent.findViewById(R.id.pokemon1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(fin+0, isBreakPoint);
            }
        });
        parent.findViewById(R.id.pokemon2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(fin+1, isBreakPoint);
            }
        });
        parent.findViewById(R.id.pokemon3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(fin+2, isBreakPoint);
            }
        });
        parent.findViewById(R.id.pokemon4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(fin+3, isBreakPoint);
            }
        });
        parent.findViewById(R.id.pokemon5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(fin+4, isBreakPoint);
            }
        });
        parent.findViewById(R.id.pokemon6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(fin+5, isBreakPoint);
            }
        });
    }

    /**
     * Needs a non-null result. It fills the simulation counts, the rerun link and the median, best
     * and worst result cards.
     */
    void setupBattleSummarySection() {
        View battleSummarySection = findViewById(R.id.battle_summary_section);
        battleSummarySection.setVisibility(View.VISIBLE);
        TextView summaryText1, summaryText2;
        // A rerun screen writes into the alternate _2 text views. The original ones and the rerun
        // link are hidden further down.
        if (isRerun) {
            summaryText1 = findViewById(R.id.num_sim_moveset_text_2);
            summaryText2 = findViewById(R.id.total_sim_text_2);
            summaryText1.setVisibility(View.VISIBLE);
            summaryText2.setVisibility(View.VISIBLE);
        } else {
            summaryText1 = findViewById(R.id.num_sim_moveset_text);
            summaryText2 = findViewById(R.id.total_sim_text);
        }

        boolean showSpread;

        // The per-moveset count line is shown only when results are split by defender moveset.
        if (splitByMoveset) {
            summaryText1.setVisibility(View.VISIBLE);

            String displayString = "%d";
            String numSimString = String.format(displayString, result.numSimuations);

            displayString = "%s: %s";
            String numberOfSimStringDisplay = String.format(displayString, getString(R.string.number_of_simulations_per_defender_moveset), numSimString);

            Spannable simulationString = new SpannableString(numberOfSimStringDisplay);
            // The number is located inside the formatted sentence so only that span is coloured
            // dark and bolded.
            int startIndex = numberOfSimStringDisplay.indexOf(numSimString);
            int endIndex = startIndex + numSimString.length();
            simulationString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            simulationString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            summaryText1.setText(simulationString, TextView.BufferType.SPANNABLE);
        } else {
            summaryText1.setVisibility(View.GONE);
        }

        String totalSimString = "%d";
        int numSimTotal = result.numSimuations;
        // With a split, the total is the per-moveset count times the number of movesets. For
        // example, 500 runs across 4 movesets shows 2000.
        if (splitByMoveset) {
            numSimTotal *= singlePokemonResult().simResults.size();
        }
        String totalSimStringDisplay = String.format(totalSimString, numSimTotal);
        String displayString = "%s: %s";
        String totalSimString2 = String.format(displayString, getString(R.string.total_number_of_simulations), totalSimStringDisplay);
        Spannable simulationString2 = new SpannableString(totalSimString2);

        int startIndex = totalSimString2.indexOf(totalSimStringDisplay);
        int endIndex = startIndex + totalSimStringDisplay.length();
        simulationString2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        simulationString2.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        summaryText2.setText(simulationString2, TextView.BufferType.SPANNABLE);

        View rerunSimView = findViewById(R.id.rerun_sim);
        // The rerun link is wired only on the first screen. A rerun screen hides the original
        // count lines and the link, and shows header_7 instead.
        if (!isRerun) {
            rerunSimView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rerunButtonPressed();
                }
            });
        } else {
            summaryText1 = findViewById(R.id.num_sim_moveset_text);
            summaryText2 = findViewById(R.id.total_sim_text);
            summaryText1.setVisibility(View.GONE);
            summaryText2.setVisibility(View.GONE);
            rerunSimView.setVisibility(View.GONE);
            View header = findViewById(R.id.header_7);
            header.setVisibility(View.VISIBLE);
        }


        // A spread is only meaningful when some runs were won and some lost. A win rate of exactly
        // 0 or 1 makes the three cards hide it.
        showSpread = (result.winRate != 1 && result.winRate != 0);

        final BattleSummaryResultView midView = findViewById(R.id.summary_median);
        midView.updateWithResult(result.midResult, GFun.capitalizeFully(getString(R.string.median_result)), !showSpread);

        final BattleSummaryResultView fastestView = findViewById(R.id.summary_best);
        fastestView.updateWithResult(result.bestResult, GFun.capitalizeFully(getString(R.string.best_result)), !showSpread);

        final BattleSummaryResultView slowestView = findViewById(R.id.summary_worst);
        slowestView.updateWithResult(result.worstResult, GFun.capitalizeFully(getString(R.string.worst_result)), !showSpread);
    }

    /**
     * Shows the defender's catch CP range. When current weather boosts either of its types, the
     * range uses level 25 and a weather-coloured box. Otherwise it uses level 20 and the box is
     * hidden.
     */
    void setupCatchCPSection() {
        String weather = DATA_M.getM().battleSettings.weather;
        // A null type list means the weather boosts nothing, so hasTypeBoost stays false.
        String[] types = DATA_M.getM().boostedTypeForWeather(weather);
        List typesArray = null;
        if (types != null) {
            typesArray = Arrays.asList(types);
        }
        // The species record supplies the types here and the base stats for cpFromAttackIV.
        PokemonObject pokemonObject = DATA_M.getM().pokemonByNumber(this.defender.pokemonNum, this.defender.form);
        boolean hasTypeBoost = false;
        String boostedType = null;
        // type1 is checked first. type2 is only checked when type1 is not boosted and type2
        // exists, and boostedType records the match that decides the border colour.
        if (typesArray != null) {
            hasTypeBoost = typesArray.contains(pokemonObject.type1());
            if (hasTypeBoost) {
                boostedType = pokemonObject.type1();
            } else if (pokemonObject.type2() != null) {
                hasTypeBoost = typesArray.contains(pokemonObject.type2());
                if (hasTypeBoost) {
                    boostedType = pokemonObject.type2();
                }
            }
        }

        View cpWeatherRoot = findViewById(R.id.cp_weather_background);
        if (hasTypeBoost) {
            String cpWeatherString = "%s: ";
            String weatherBoostCp = String.format(cpWeatherString, getString(R.string.weather_boosted_cp));

            // The range runs from all IVs at 10 up to all IVs at 15, both at the level-25 CP
            // multiplier.
            int minCp = DATA_M.getM().cpFromAttackIV(10, 10, 10, DATA_M.getM().cpmForLevel("25.0"), pokemonObject, null);
            int maxCp = DATA_M.getM().cpFromAttackIV(15, 15, 15, DATA_M.getM().cpmForLevel("25.0"), pokemonObject, null);

            String cpString = "%d";
            String minCpString = String.format(cpString, minCp);
            String maxCpString = String.format(cpString, maxCp);

            String cpRangeString = "%s" + "–" + "%s";

            cpRangeString = String.format(cpRangeString, minCpString, maxCpString);

            cpWeatherString = "%s%s";
            String finalString = String.format(cpWeatherString, weatherBoostCp, cpRangeString);

            Spannable priceString = new SpannableString(finalString);
            int fStart = finalString.indexOf(minCpString);
            int fEnd = fStart + minCpString.length();
            priceString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            priceString.setSpan(new StyleSpan(Typeface.BOLD), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The max value is searched from the end of the min value. Even if both numbers are
            // the same, for example "1800–1800", the second span lands on the second number.
            fStart = finalString.indexOf(maxCpString, fEnd);
            fEnd = fStart + maxCpString.length();
            priceString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            priceString.setSpan(new StyleSpan(Typeface.BOLD), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView catchCPText = findViewById(R.id.catch_cp_text);
            catchCPText.setText(priceString, TextView.BufferType.SPANNABLE);

            ImageView weatherIcon = findViewById(R.id.cp_weather_icon);
            weatherIcon.setImageResource(GFun.weatherImageIdForWeather(DATA_M.getM().battleSettings.weather));
            weatherIcon.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.text_grey, SimulationDetailsActivity.this)));

            // The rounded outline uses a 9dp radius, a 1dp stroke in the boosted type's colour,
            // and a transparent fill.
            int borderRadius = (int)cpUtils.dp2px(getResources(), 9);
            int strokeWidth = (int)cpUtils.dp2px(getResources(), 1);
            int borderColor = DATA_M.getM().colorForType(boostedType);

            cpWeatherRoot.setBackgroundDrawable(GFun.getBackgroundDrawable(borderRadius, Color.argb(0, 0, 0, 0), borderColor, strokeWidth));
        } else {
            // Without a weather boost, the weather box is hidden and the level-20 base catch CP
            // range is shown instead.
            cpWeatherRoot.setVisibility(View.GONE);
            String raidCPString = "%s: ";
            String raidCPText = getString(R.string.boss_base_catch_cp);
            String raidCPString2 = String.format(raidCPString, raidCPText);

            int minCp = DATA_M.getM().cpFromAttackIV(10, 10, 10, DATA_M.getM().cpmForLevel("20.0"), pokemonObject, null);
            int maxCp = DATA_M.getM().cpFromAttackIV(15, 15, 15, DATA_M.getM().cpmForLevel("20.0"), pokemonObject, null);

            String cpString = "%d";
            String minCpString = String.format(cpString, minCp);
            String maxCpString = String.format(cpString, maxCp);

            String cpRangeString = "%s" + "–" + "%s";

            cpRangeString = String.format(cpRangeString, minCpString, maxCpString);

            String finalString = "%s%s";
            finalString = String.format(finalString, raidCPString2, cpRangeString);

            Spannable priceString = new SpannableString(finalString);
            int fStart = finalString.indexOf(minCpString);
            int fEnd = fStart + minCpString.length();
            priceString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            priceString.setSpan(new StyleSpan(Typeface.BOLD), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            fStart = finalString.indexOf(maxCpString, fEnd);
            fEnd = fStart + maxCpString.length();
            priceString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            priceString.setSpan(new StyleSpan(Typeface.BOLD), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView catchCPText = findViewById(R.id.catch_cp_text);
            catchCPText.setText(priceString, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Lists one clickable row per defender moveset when the result is split. Each row opens its
     * own details screen for that moveset's sub-result.
     */
    void setupMovesetSection() {
        final View raidSection = findViewById(R.id.raid_moveset_section);
        if (splitByMoveset) {
            raidSection.setVisibility(View.VISIBLE);
            LinearLayout movesetSection = findViewById(R.id.moveset_section);
            // Uses the overall result's win rate, so every row shows or hides the spread
            // consistently.
            boolean showSpread = (result.winRate != 1 && result.winRate != 0);
            // Iterates from the last sub-result to the first, so rows appear in reverse list
            // order.
            for (int i = singlePokemonResult().simResults.size() - 1; i >= 0; i -= 1) {
                final BattleCalculationMultiSimResult subResult = singlePokemonResult().simResults.get(i);
                RaidBossMovesetResultView movesetView = new RaidBossMovesetResultView(this);
                movesetView.updateWithResult(subResult, !showSpread, DATA_M.getM().battleSettings.weather);
                movesetSection.addView(movesetView);
                // The click captures this row's sub-result, so each row opens its own moveset.
                movesetView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The defender copy carries the row's moves. The new screen reads them
                        // back through defender.quickMove and its siblings.
                        BattlePokemonObject pokemon = new BattlePokemonObject();
                        pokemon.copyFromObject(defender);
                        pokemon.setQuickMoveChargeMove(subResult.defenderQuickMove, subResult.defenderChargeMove, subResult.defenderHiddenPowerType);

                        // Fills the passBy slots that onCreate consumes. The current summary and
                        // rerun state are forwarded unchanged.
                        DATA_M.getM().passBy.battleSimResult = subResult;
                        DATA_M.getM().passBy.battleSettings = battleSimSettings;
                        DATA_M.getM().passBy.battleSimParams = battleParams;
                        DATA_M.getM().passBy.simDefender = pokemon;
                        DATA_M.getM().passBy.teamSummary = summary;
                        Intent intent = new Intent(SimulationDetailsActivity.this, SimulationDetailsActivity.class);
                        intent.putExtra("fromTeam", isTeamResult);
                        intent.putExtra("isRerun", isRerun);
                        intent.putExtra("allPokemon", allPokemon);
                        startActivity(intent);
                    }
                });
            }

        } else {
            raidSection.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the settings block with weather, dodge strategy, friendship level and raid tier. Each
     * value is bolded inside its caption.
     */
    void setupSettingsSection() {
        View simSection = findViewById(R.id.simulation_settings);

        TextView weatherText = simSection.findViewById(R.id.weather_text);
        TextView weatherValue = simSection.findViewById(R.id.weather_value);
        ImageView weatherIcon = simSection.findViewById(R.id.weather_icon);

        String showStringText = "%s: ";
        weatherText.setText(String.format(showStringText, GFun.capitalizeFully(getString(R.string.WEATHER))));
        String weather = DATA_M.getM().battleSettings.weather;
        weatherIcon.setImageResource(GFun.weatherImageIdForWeather(weather));
        weatherIcon.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_grey_700, SimulationDetailsActivity.this)));
        weatherValue.setText(GFun.getStringResourceByName(weather, SimulationDetailsActivity.this));

        String combinedText = "%s: %s";

        // descriptionString() returns at least two strings. Element 0 is placed in the sentence
        // and element 1 is the part searched for and emphasised.
        String[] battleSettingDescriptions = battleSimSettings.descriptionString();
        String strategyTitle = getString(R.string.dodge_strategy);
        combinedText = String.format(combinedText, strategyTitle, battleSettingDescriptions[0]);
        String insertedValue = battleSettingDescriptions[1];

        Spannable priceString = new SpannableString(combinedText);
        // If element 1 did not occur in the sentence, indexOf returns -1 and setSpan would throw.
        int fStart = combinedText.indexOf(insertedValue);
        int fEnd = fStart + insertedValue.length();
        priceString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceString.setSpan(new StyleSpan(Typeface.BOLD), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView strategyText = findViewById(R.id.strategy_text);
        strategyText.setText(priceString, TextView.BufferType.SPANNABLE);

        // Friendship level
        combinedText = "%s: %s";

        String friendLevel = GFun.friendshipText(battleSimSettings.friendshipLevel, this);
        combinedText = String.format(combinedText, getString(R.string.friendship_level), friendLevel);

        priceString = new SpannableString(combinedText);
        // The search starts at the first colon, so a friendship word that also appears in the
        // caption is not matched there.
        fStart = combinedText.indexOf(friendLevel, combinedText.indexOf(":"));
        fEnd = fStart + friendLevel.length();
        priceString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceString.setSpan(new StyleSpan(Typeface.BOLD), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView friendText = findViewById(R.id.friend_text);
        friendText.setText(priceString, TextView.BufferType.SPANNABLE);

        // Raid boss tier
        String bossLevelString = "%d";
        // The tier is the defender's raidLevel, shown as a plain integer.
        String bossLevel = String.format(bossLevelString, this.defender.raidLevel);

        combinedText = "%s: %s";
        combinedText = String.format(combinedText, getString(R.string.raid_boss_tier), bossLevel);
        priceString = new SpannableString(combinedText);
        fStart = combinedText.indexOf(bossLevel);
        fEnd = fStart + bossLevel.length();
        priceString.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceString.setSpan(new StyleSpan(Typeface.BOLD), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView raidBossTier = findViewById(R.id.teir_text);
        raidBossTier.setText(priceString, TextView.BufferType.SPANNABLE);
    }

    /**
     * Rebuilds every result-dependent section from the current fields. It runs once from onCreate
     * and again after a full simulation completes.
     */
    void setupViews() {
        // Padding is recalculated first, so it reflects whether the full-simulation button is
        // still visible.
        updateBottomPadding();
        // A split is only possible when result is a BattleCalculationSinglePokemonResult. An
        // estimate or a plain multi-sim result never splits.
        splitByMoveset = (this.result != null && this.result instanceof BattleCalculationSinglePokemonResult);


        if (splitByMoveset) {
            // A split with a single sub-result is shown unsplit, using that sub-result's defender
            // moveset.
            if (singlePokemonResult().simResults.size() <= 1) {
                BattleCalculationMultiSimResult subResult = singlePokemonResult().simResults.get(0);
                defenderQuickMove = subResult.defenderQuickMove;
                defenderChargeMove = subResult.defenderChargeMove;
                defenderHiddenPowerType = subResult.defenderHiddenPowerType;
                splitByMoveset = false;
            } else {
                // With several movesets, or no split at all, the defender object's own moves are
                // shown.
                defenderQuickMove = this.defender.quickMove;
                defenderChargeMove = this.defender.chargeMove;
                defenderHiddenPowerType = this.defender.hiddenPowerType;
            }
        } else {
            defenderQuickMove = this.defender.quickMove;
            defenderChargeMove = this.defender.chargeMove;
            defenderHiddenPowerType = this.defender.hiddenPowerType;
        }

        updatePokemonInfo();

        // The header wording tells estimates apart from simulation results.
        TextView simResultHeader = findViewById(R.id.sim_result_header_text);

        if (this.result == null) {
            simResultHeader.setText(getString(R.string.estimator_results));
        } else {
            simResultHeader.setText(getString(R.string.battle_simulation_results));
        }

        // Team result
        final BattleResultView teamView = findViewById(R.id.team_result_section);
        // A simulation result drives the team card directly. The estimator card instead needs the
        // defender HP and the summary time converted from milliseconds to seconds.
        if (this.result != null) {
            teamView.updateWithResult(this.result, false, true, true, !isTeamResult);
        } else {
            teamView.updateWithMathModelResult(mathModalResult, this.defender.hp, summary.totalTime / 1000, !isTeamResult);
        }

        // The raid party layout needs both a simulation result and settings with simType 1.
        // Anything else hides all parties.
        boolean isRaid = (this.result != null && battleSimSettings.simType == 1);
        if (isRaid) {
            // Attackers are capped at six per original team. For example, 18 attackers with
            // originalNumTeams 2 give 12, so attackers 6–11 form the second party and no third
            // party is shown.
            int teamCount = Math.min(this.result.attackerTeam.size(), this.summary.originalNumTeams * 6);
            // Raid
            ArrayList<BattlePokemonObject> team2 = null, team3 = null;
            ArrayList<IntRange> hp2 = null, hp3 = null;
            // Each extra party is a copy of one six-wide slice of the attackers, paired with the
            // same slice of remaining-HP ranges.
            if (teamCount > 6) {
                team2 = new ArrayList<BattlePokemonObject>(this.result.attackerTeam.subList(6, Math.min(teamCount, 12)));
                hp2 = new ArrayList<IntRange>(this.result.attackerRemainingHP.subList(6, Math.min(teamCount, 12)));
            }
            if (teamCount > 12) {
                team3 = new ArrayList<BattlePokemonObject>(this.result.attackerTeam.subList(12, Math.min(teamCount, 18)));
                hp3 = new ArrayList<IntRange>(this.result.attackerRemainingHP.subList(12, Math.min(teamCount, 18)));
            }

            TextView rejoinCountText = findViewById(R.id.rejoin_count_text);
            View rejoinSection = findViewById(R.id.rejoin_section);
            rejoinSection.setVisibility(View.GONE);
            View teamDivider = findViewById(R.id.team_num_divider);
            teamDivider.setVisibility(View.GONE);
            // Party one is built differently for one original team, which may have relobbied, than
            // for several teams.
            ArrayList<BattlePokemonObject> team1 = null;
            ArrayList<IntRange> hp1 = null;
            // Controls the remaining-HP overlay on all three parties. It turns false when the HP
            // list runs short or the summary was extrapolated.
            boolean showEX = true;
            // With one team, the worst case in deaths decides how many times that team relobbied.
            // Its six HP ranges come from the last lobby.
            if (summary.originalNumTeams <= 1) {
                team1 = new ArrayList<BattlePokemonObject>();
                hp1 = new ArrayList<IntRange>();
                // Every six deaths past the first need one more lobby. For example,
                // numberOfDeathes.upper 13 gives (12)/6 = 2 relobbies and HP indices 12–17. An
                // upper of 6 gives 0.
                int maxRelobbies = Math.max((this.result.numberOfDeathes.upper - 1) / 6, 0);
                // Show the team members
                int deadBoundary = maxRelobbies * 6;
                // If fewer than six HP ranges exist from the boundary on, the loop stops early and
                // hides the HP overlay.
                for (int i = deadBoundary; i < deadBoundary + 6; i += 1) {
                    if (i < this.result.attackerRemainingHP.size()) {
                        IntRange apHp = this.result.attackerRemainingHP.get(i);
                        hp1.add(apHp);
                    } else {
                        showEX = false;
                        break;
                    }
                }
                // The party pictures always show the first six attackers, whichever lobby the HP
                // came from.
                for (int itemIndex = 0; itemIndex < Math.min(6, this.result.attackerTeam.size()); itemIndex += 1) {
                    BattlePokemonObject obj = this.result.attackerTeam.get(itemIndex);
                    team1.add(obj);
                }
                // Relobbies
                if (maxRelobbies > 0) {
                    String relobbyString = "%s: ";
                    String relobbyCaption = getString(R.string.relobby_count);

                    String maxCaption = "%s";
                    maxCaption = String.format(maxCaption, " (" + getString(R.string.max_revive) + ")");

                    int maxValueInt = maxRelobbies;
                    // The best case uses the same formula on numberOfDeathes.lower. Equal min and
                    // max collapse to one number, otherwise a "min–max" range is shown.
                    int minValueInt = Math.max((this.result.numberOfDeathes.lower - 1) / 6, 0);
                    String maxValue;
                    String minValue;
                    String combinedString;
                    // When min equals max, maxValue is set to null, so the second highlight below
                    // is skipped.
                    if (minValueInt == maxValueInt) {
                        maxValue = "%d";
                        maxValue = String.format(maxValue, maxValueInt);
                        minValue = maxValue;
                        maxValue = null;
                        combinedString = "%s%s";
                        relobbyString = String.format(relobbyString, relobbyCaption);
                        combinedString = String.format(combinedString, relobbyString, minValue);
                    } else {
                        maxValue = "%d";
                        maxValue = String.format(maxValue, maxValueInt);
                        minValue = "%d";
                        minValue = String.format(minValue, minValueInt);
                        combinedString = "%s%s–%s";
                        relobbyString = String.format(relobbyString, relobbyCaption);
                        combinedString = String.format(combinedString, relobbyString, minValue, maxValue);
                    }

                    // The max revive caption is appended after the number or range.
                    combinedString += maxCaption;
                    Spannable simulationString2 = new SpannableString(combinedString);
                    // The min value is searched from the start of the whole string, caption
                    // included. The max value is then searched only after it.
                    int fStart = combinedString.indexOf(minValue, 0);
                    int fEnd = fStart + minValue.length();
                    int endIndex = fEnd;
                    simulationString2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    simulationString2.setSpan(new StyleSpan(Typeface.BOLD), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    if (maxValue != null) {
                        fStart = combinedString.indexOf(maxValue, endIndex);
                        fEnd = fStart + maxValue.length();
                        simulationString2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        simulationString2.setSpan(new StyleSpan(Typeface.BOLD), fStart, fEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    rejoinCountText.setText(simulationString2, TextView.BufferType.SPANNABLE);
                    rejoinSection.setVisibility(View.VISIBLE);

                    // The team number shown is the relobby count plus one. For example, 2
                    // relobbies gives team 3.
                    String ts = String.format(getString(R.string.team_num), maxRelobbies + 1);
                    teamDivider.setVisibility(View.VISIBLE);
                    TextView teamNumText = findViewById(R.id.team_num_text);
                    teamNumText.setText(ts.toUpperCase());
                }
            } else {
                // With several original teams, party one is simply the first six attackers and
                // their HP ranges.
                team1 = new ArrayList<BattlePokemonObject>(this.result.attackerTeam.subList(0, Math.min(teamCount, 6)));
                hp1 = new ArrayList<IntRange>(this.result.attackerRemainingHP.subList(0, Math.min(teamCount, 6)));
            }

            // Extrapolated summaries never show the HP overlay.
            if (summary.extrapolated) {
                showEX = false;
            }

            // Each party gets its base index (0, 6 or 12) twice: once for the view's HP display
            // and once for its click mapping.
            BattlePartyView partyView1 = findViewById(R.id.battle_party);
            partyView1.updateWithPokemonList(team1, showEX, !isTeamResult, hp1, 0);
            setButtonClickForParty(partyView1, 0, false);
            partyView1.setVisibility(View.VISIBLE);

            BattlePartyView partyView2 = findViewById(R.id.battle_party2);
            View team2Divider = findViewById(R.id.second_team_divider);
            if (team2 != null) {
                // Slots in the second party map to attacker indices 6–11.
                setButtonClickForParty(partyView2, 6, false);
                partyView2.updateWithPokemonList(team2, showEX, !isTeamResult, hp2, 6);
                partyView2.setVisibility(View.VISIBLE);
                team2Divider.setVisibility(View.VISIBLE);
            } else {
                partyView2.setVisibility(View.GONE);
                team2Divider.setVisibility(View.GONE);
            }

            BattlePartyView partyView3 = findViewById(R.id.battle_party3);
            View team3Divider = findViewById(R.id.third_team_divider);
            if (team3 != null) {
                setButtonClickForParty(partyView3, 12, false);
                partyView3.updateWithPokemonList(team3, showEX, !isTeamResult, hp3, 12);
                partyView3.setVisibility(View.VISIBLE);
                team3Divider.setVisibility(View.VISIBLE);
            } else {
                partyView3.setVisibility(View.GONE);
                team3Divider.setVisibility(View.GONE);
            }
        } else {
            // Outside raid mode, the relobby line, team label and all three parties with their
            // dividers are hidden.
            findViewById(R.id.rejoin_section).setVisibility(View.GONE);
            findViewById(R.id.team_num_divider).setVisibility(View.GONE);
            ((BattlePartyView) findViewById(R.id.battle_party)).setVisibility(View.GONE);
            ((BattlePartyView) findViewById(R.id.battle_party2)).setVisibility(View.GONE);
            findViewById(R.id.second_team_divider).setVisibility(View.GONE);
            ((BattlePartyView) findViewById(R.id.battle_party3)).setVisibility(View.GONE);
            findViewById(R.id.third_team_divider).setVisibility(View.GONE);
        }



        // The moveset and summary sections read result fields directly, so estimator mode hides
        // both.
        if (this.result != null) {
            setupMovesetSection();
            setupBattleSummarySection();
        } else {
            findViewById(R.id.raid_moveset_section).setVisibility(View.GONE);
            findViewById(R.id.battle_summary_section).setVisibility(View.GONE);
        }
    }

    /**
     * Installs the result produced by runFullSim, links it to the current summary and hides the
     * full-simulation button. It then rebuilds the screen, so the padding loses the button's 44dp.
     */
    void setupViews(BattleCalculationSinglePokemonResult result) {
        this.result = result;
        this.result.summary = this.summary;
        ((TextView)findViewById(R.id.run_full_sim_button)).setVisibility(View.GONE);
        setupViews();
    }

    /**
     * Builds a modal that lets the user pick one party member for breakpoint details. Taps go
     * through setButtonClickForParty with isBreakPoint true. Needs a non-null result and summary.
     */
    public void showBreakpointModal() {
        View modal;

        // The modal width is the screen width minus 30dp.
        int modalWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));

        // Inflate the layout for the modal
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        modal = inflater.inflate(R.layout.breakpoint_selection_modal, null);

        // Created without a title bar. The field saveDialog is only set at the end, once it is
        // showing.
        final Dialog saveModalDialog = new Dialog(this);
        saveModalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageButton closeButton = modal.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses whichever breakpoint modal is stored in the field and clears the
                // field.
                if (saveDialog != null) {
                    saveDialog.dismiss();
                    saveDialog = null;
                }
            }
        });

        saveModalDialog.setContentView(modal);

        // Uses the same six-per-team cap and slicing as the raid parties in setupViews.
        int teamCount = Math.min(this.result.attackerTeam.size(), this.summary.originalNumTeams * 6);
        // Battle parties
        ArrayList<BattlePokemonObject> team1 = new ArrayList<BattlePokemonObject>(this.result.attackerTeam.subList(0, Math.min(teamCount, 6)));

        ArrayList<BattlePokemonObject> team2 = null, team3 = null;
        if (teamCount > 6) {
            team2 = new ArrayList<BattlePokemonObject>(this.result.attackerTeam.subList(6, Math.min(teamCount, 12)));
        }

        if (teamCount > 12) {
            team3 = new ArrayList<BattlePokemonObject>(this.result.attackerTeam.subList(12, Math.min(teamCount, 18)));
        }

        BattlePartyView partyView1 = modal.findViewById(R.id.battle_party);
        // These party views are filled without HP ranges or overlay flags.
        partyView1.updateWithPokemonList(team1);
        setButtonClickForParty(partyView1, 0, true);

        BattlePartyView partyView2 = modal.findViewById(R.id.battle_party2);
        View team2Divider = modal.findViewById(R.id.second_team_divider);
        if (team2 != null) {
            setButtonClickForParty(partyView2, 6, true);
            partyView2.updateWithPokemonList(team2);
            partyView2.setVisibility(View.VISIBLE);
            team2Divider.setVisibility(View.VISIBLE);
        } else {
            partyView2.setVisibility(View.GONE);
            team2Divider.setVisibility(View.GONE);
        }

        BattlePartyView partyView3 = modal.findViewById(R.id.battle_party3);
        View team3Divider = modal.findViewById(R.id.third_team_divider);
        if (team3 != null) {
            setButtonClickForParty(partyView3, 12, true);
            partyView3.updateWithPokemonList(team3);
            partyView3.setVisibility(View.VISIBLE);
            team3Divider.setVisibility(View.VISIBLE);
        } else {
            partyView3.setVisibility(View.GONE);
            team3Divider.setVisibility(View.GONE);
        }

        // Construct the layout params
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        // Starts from the dialog window's current attributes and changes only the width.
        wmlp.copyFrom(saveModalDialog.getWindow().getAttributes());
        wmlp.width = modalWidth;

        // The width attributes are applied right after show().
        saveModalDialog.show();
        saveModalDialog.getWindow().setAttributes(wmlp);

        // Kept in a field so the close button and later code can reach the open modal.
        saveDialog = saveModalDialog;
    }

    /**
     * Returns the result as a per-moveset result only while splitByMoveset is true. Otherwise it
     * returns null, so callers must check the flag first.
     */
    BattleCalculationSinglePokemonResult singlePokemonResult() {
        if (splitByMoveset) {
            return (BattleCalculationSinglePokemonResult)this.result;
        } else {
            return null;
        }
    }

    /**
     * Handles a tap on attacker index. Breakpoint taps always open BreakpointActivity. Other taps
     * open the linked scan outside allPokemon mode, or the Pokedex in allPokemon mode. A tap on an
     * attacker with no linked scan outside allPokemon mode does nothing.
     */
    void teamPokemonPressedAtIndex(int index, boolean isBreakPoint) {
        // In estimator mode the index is ignored and the math model pokemon is used.
        BattlePokemonObject pObj = this.result != null ? this.result.attackerTeam.get(index) : mathModalResult.battlePokemon;

        if (isBreakPoint) {
            gotoBreakpointActivity(pObj);
            return;
        }

        // The scan screen receives every linked scan of the team as a group, with the tapped one
        // preselected.
        if (pObj.linkedScan != null && !allPokemon) {

            List<BattlePokemonObject> team;
            int defaultIndex = -1;
            ArrayList<ScanResultObject> scanResults = new ArrayList<ScanResultObject>();
            if (this.result != null) {
                team = this.result.attackerTeam;
                // curIndex counts only attackers that have a scan, so defaultIndex is a position
                // in scanResults. For example, for team [A with scan, B without, C with scan],
                // tapping C gives [A, C] and index 1.
                int curIndex = 0;
                for (BattlePokemonObject teamObj : team) {
                    if (teamObj.linkedScan != null) {
                        scanResults.add(teamObj.linkedScan);
                        // Scans are compared by reference. If several attackers share a scan
                        // object, the last one wins.
                        if (teamObj.linkedScan == pObj.linkedScan) {
                            defaultIndex = curIndex;
                        }
                        curIndex += 1;
                    }
                }
            } else {
                // In estimator mode the group holds only the math model pokemon's scan.
                scanResults.add(pObj.linkedScan);
                defaultIndex = 0;
            }

            // The group and index go through passBy, while the tapped scan's id goes as an intent
            // extra.
            DATA_M.getM().passBy.scanGroupData = scanResults;
            DATA_M.getM().passBy.scanGroupIndex = defaultIndex;
            Intent intent = new Intent(SimulationDetailsActivity.this, ScanDetailsActivity.class);
            intent.putExtra("ScanResultId", pObj.linkedScan.id);
            startActivity(intent);
        } else if (allPokemon) {
            Intent i = new Intent(SimulationDetailsActivity.this, PokedexDetailsActivity.class);
            i.putExtra("pokeNum", pObj.pokemonNum);
            if (pObj.form != null) {
                i.putExtra("form", pObj.form);
            }
            startActivity(i);
        }
    }

    /**
     * Sets the bottom space of the main layout and of the full-simulation button.
     */
    public void updateBottomPadding() {
        LinearLayout mainView = findViewById(R.id.sim_details_main_layout);
        // 50dp is reserved for the ad area, or 0 when ads are disabled.
        int bottomPadding = GFun.dp2px(getResources(), 50);
        if (DATA_M.getM().disableAds) {
            bottomPadding = 0;
        }
        // The button's bottom margin keeps it above the ad area.
        TextView runFullSimButton = findViewById(R.id.run_full_sim_button);
        GFun.setMargins(runFullSimButton, 0, 0, 0, bottomPadding);
        // A visible button adds its 44dp to the content padding. For example, with ads and the
        // button visible the padding is 94dp.
        if (runFullSimButton.getVisibility() == View.VISIBLE) {
            bottomPadding +=GFun.dp2px(getResources(), 44);
        }

        mainView.setPadding(0, 0, 0, bottomPadding);
    }

    /**
     * Fills the defender header. Nothing happens when the defender is null.
     */
    void updatePokemonInfo() {

        if (this.defender != null) {
            int pokeNum = this.defender.pokemonNum;
            String defForme = this.defender.form;
            int raidLevel = this.defender.raidLevel;

            // CP and HP are the raid boss values for the defender's species, form and raid tier.
            int cp = DATA_M.getM().battleM.cpForRaidBoss(pokeNum, defForme, raidLevel);
            int hp = DATA_M.getM().battleM.hpForRaidBoss(pokeNum, defForme, raidLevel);

            pokemonInfoView.updateWithPokemonNum(pokeNum, defForme, cp, hp);

            // The moveset line is only updated when at least one move is a valid string.
            if (GFun.isValidString(defenderChargeMove) || GFun.isValidString(defenderQuickMove)) {
                pokemonInfoView.updateMoveset(defenderQuickMove, defenderChargeMove, defenderHiddenPowerType, DATA_M.getM().battleSettings.weather);
            }
        }
    }

    /**
     * No action is taken here when the upgrade flow reports back.
     */
    @Override
    public void upgradeFinished(int result) {

    }
}
