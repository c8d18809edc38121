package com.zalrarix.pokegenie.raidCord;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BattleSimulator.BattlePartyView;
import com.zalrarix.pokegenie.BattleSimulator.BattleSimulatorManager;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleCalculationResultSummary;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimParams;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimulationAdditionalSettings;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimulationSettings;
import com.zalrarix.pokegenie.BattleSimulator.Data.PokemonID;
import com.zalrarix.pokegenie.BattleSimulator.Data.SimulationSaveData;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.signIn.PGNetworkHandler;
import com.zalrarix.pokegenie.widgets.PlayerTeamAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RaidLobbyActivity extends BaseActivity {

    private String raidId;
    private String pokemonId;
    private int tier;

    private boolean simCalc;
    private ServerLobby lobby;

    private Handler lobbyPlacementHandler = null;

    String generalPasteString = null;

    public boolean resuming = false; // if resuming from interruption

    SaveLobbyContext savedLobbyContext = null;

    /**
     * Leave is on the negative button and Cancel on the neutral one. The event is logged before
     * the view is dismissed.
     */
    void retryLeavePressed() {
        AlertDialog.Builder alertDialog = GFun.getAlertDialog(getString(R.string.leave_lobby_confirm), this);
        alertDialog.setNegativeButton(R.string.Leave, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(RaidLobbyActivity.this);
                mFirebaseAnalytics.logEvent("raid_lobby_retry_leave", null);
                dismissView();
            }
        });
        alertDialog.setNeutralButton(R.string.Cancel, null);
        alertDialog.show();
    }

    ArrayList<BattlePokemonObject> firstTeam = null;
    ArrayList<BattlePokemonObject> secondTeam = null;
    ArrayList<BattlePokemonObject> thirdTeam = null;

    private int currentTeamNum = 0;
    private int maxTeamNum = 0;

    public void rightPressed() {
        // The team index is zero-based. With three teams it moves no further than 2.
        if (currentTeamNum < maxTeamNum - 1) {
            currentTeamNum++;
            updateTeamText();
            updateTeamData();
        }
    }

    View feedbackPage0;

    void scheduleFetchPlacement() {
        if (lobbyPlacementHandler != null)
            lobbyPlacementHandler.removeCallbacksAndMessages(null);
        else
            lobbyPlacementHandler = new Handler(Looper.getMainLooper());

        // Only one placement fetch is ever pending. Earlier callbacks are cleared before posting,
        // and the handler is created once on the main looper, so fetchCurrentPlacement runs on the
        // UI thread 8000 ms later.
        lobbyPlacementHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchCurrentPlacement();
            }
        }, 8000);
    }

    void runBattleSim() {
        // simCalc is set before any work and is never reset, so the simulation runs at most once
        // per activity. An early return for an unknown boss also leaves it true.
        if (simCalc)
            return;
        simCalc = true;

        // Tier 1 shows the lobby views without simulation data, and no general paste string is
        // produced for it.
        if (tier == 1) {
            setupBattleSimViews(null);
            return;
        }

        PokemonID id = GFun.pokeNumFromId(pokemonId);
        PokemonObject pokeObject = DATA_M.getM().pokemonByNumber(id.num, id.form);
        if (pokeObject == null)
            return;

        final BattlePokemonObject battlePoke = new BattlePokemonObject();
        battlePoke.initWithRaidBossNum(pokeObject.pokeNum, pokeObject.form, tier);

        BattleSimParams params = new BattleSimParams();
        BattleSimulationSettings settings = new BattleSimulationSettings();
        BattleSimulationAdditionalSettings battleSettings = DATA_M.getM().battleSettings;
        settings.strategy = GFun.BattleStratgy.BattleStratgy_NoDodge;

        settings.weather = getWeatherString();


        params.battleSettings = settings;
        params.battlePro = true;
        params.myPoke = true;
        params.gym = false;

        params.remoteRaid = true;

        // Team size for the simulation. It is 6 unless the pro version has secondary teams
        // enabled. In that case bosses of raid level 4 or more get 18 (when numTeamsTeir5 is 3) or
        // 12, and lower levels still get 6.
        settings.numPerTeam = (DATA_M.getM().battleProVersion && battleSettings.considerSecondaryTeam)
                ? (battlePoke.raidLevel >= 4
                ? (battleSettings.numTeamsTeir5 == 3 ? 18 : 12)
                : 6)
                : 6;

        settings.friendshipLevel = 0;

        settings.sortType = GFun.BattleSort.BattleSort_DPS;

        DATA_M.getM().battleM.processBattleSettings(battlePoke, params);
        if (tier > 1)
            DATA_M.getM().battleM.startSimulationForDefender(battlePoke, params, true, false, new BattleSimulatorManager.SimHandler() {
                @Override
                public void finished(BattleCalculationResultSummary result, BattleCalculationResultSummary extraInfo,
                                     String generalPasteString, SimulationSaveData saveData) {
                    RaidLobbyActivity.this.generalPasteString = generalPasteString;
                    // savedLobbyContext is dereferenced directly here, so it must be non-null by
                    // the time the simulation finishes. saveLobbyContext() on the next line
                    // tolerates null, but this line does not.
                    RaidLobbyActivity.this.savedLobbyContext.generalPasteString = RaidLobbyActivity.this.generalPasteString;
                    saveLobbyContext();
                    setupBattleSimViews(saveData);
                }
            });
    }

    void runBattleSimIfDataAvaliable() {

        // A fresh lobby runs the simulation. When resuming, the stored battle result is reused
        // only if it belongs to this raidId and the tier is not 1. The paste string comes back
        // from the saved lobby context.
        if (!resuming) { // start new sim if not resuming from interruption
            try {
                runBattleSim();
            } catch (Exception e) {
                // Any failure marks the simulation as done, so later calls don't retry it.
                simCalc = true;
            }
        } else {
            if (!simCalc) {
                // Stays null for tier 1 and when the stored result belongs to a different raid.
                SimulationSaveData saveData = null; // tier1 data is null
                try {

                    if (tier != 1 && DATA_M.getM().battleSaveData != null &&
                            DATA_M.getM().battleSaveData.raidId != null &&
                            DATA_M.getM().battleSaveData.raidId.equals(raidId)) {
                        saveData = DATA_M.getM().battleSaveData;
                    }
                    generalPasteString = savedLobbyContext.generalPasteString;
                    setupBattleSimViews(saveData);
                } catch (Exception e) {
                    simCalc = true;
                }
            }
            // Set after either outcome, so a resumed lobby never starts a new simulation.
            simCalc = true;
        }

    }

    /**
     * Does nothing while no lobby context exists.
     */
    void saveLobbyContext() {
        if (savedLobbyContext != null)
            DATA_M.getM().saveLobbyContextToFile(savedLobbyContext);
    }

    void sendFriendInvite() {
        if (!GFun.hasInternectConnection(this)) {
            GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), getString(R.string.no_internect_connection), this);
            return;
        }

        final Button b = (Button) findViewById(R.id.guest_friend_request_button);
        // The button stays disabled until the request answers and is re-enabled on success and
        // failure alike. On success, status 2 is saved to the lobby context before the ready check
        // runs 2000 ms later.
        b.setEnabled(false);
        changeGuestStatus(2, new PGNetworkHandler() {
            @Override
            public void finished(Exception e, boolean success) {
                b.setEnabled(true);
                if (success) {
                    savedLobbyContext.userStatus = 2;
                    saveLobbyContext();
                    removeGuestView();
                    checkMyReadyStatusAfterDelay(2000);
                } else
                    GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), getString(R.string.something_went_wrong), RaidLobbyActivity.this);
            }
        });
    }

    MenuItem copyTeamItem = null;

    void setButtonClickForParty(BattlePartyView partyObject, int startingIndex) {
        // Slot n of the party view reports index startingIndex + n - 1, so a party starting at 0
        // maps slots 1–6 to indices 0–5.
        final int p1 = startingIndex, p2 = startingIndex + 1, p3 = startingIndex + 2,
                p4 = startingIndex + 3, p5 = startingIndex + 4, p6 = startingIndex + 5;
        partyObject.findViewById(R.id.pokemon1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(p1);
            }
        });

        partyObject.findViewById(R.id.pokemon2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(p2);
            }
        });

        partyObject.findViewById(R.id.pokemon3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(p3);
            }
        });

        partyObject.findViewById(R.id.pokemon4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(p4);
            }
        });

        partyObject.findViewById(R.id.pokemon5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(p5);
            }
        });

        partyObject.findViewById(R.id.pokemon6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(p6);
            }
        });
    }

    /**
     * Disabling the question selects option d before hiding the selector, so a hidden question
     * still carries answer d. The N/A text takes its place.
     */
    void setQ2SwitchEnabled(boolean enabled) {
        SegmentedGroup segment = (SegmentedGroup) (feedbackPage0.findViewById(R.id.q2_segment));
        View q2View = feedbackPage0.findViewById(R.id.q2_na_text);
        RadioButton q2D = (RadioButton) (feedbackPage0.findViewById(R.id.q2_d));
        if (enabled) {
            segment.setVisibility(View.VISIBLE);
            q2View.setVisibility(View.GONE);
        } else {
            q2D.setChecked(true);
            segment.setVisibility(View.GONE);
            q2View.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rule as the second question: when disabled, option d is checked and the N/A text
     * replaces the selector.
     */
    void setQ3SwitchEnabled(boolean enabled) {
        SegmentedGroup segment = (SegmentedGroup) (feedbackPage0.findViewById(R.id.q3_segment));
        View q2View = feedbackPage0.findViewById(R.id.q3_na_text);
        RadioButton q2D = (RadioButton) (feedbackPage0.findViewById(R.id.q3_d));
        if (enabled) {
            segment.setVisibility(View.VISIBLE);
            q2View.setVisibility(View.GONE);
        } else {
            q2D.setChecked(true);
            segment.setVisibility(View.GONE);
            q2View.setVisibility(View.VISIBLE);
        }
    }

    public void setupBattleSimViews(SimulationSaveData saveData) {
        View page = findViewById(R.id.battle_sim_view);
        page.setVisibility(View.VISIBLE);

        Button copyButton = (Button) findViewById(R.id.copy_to_clipboard);

        BattlePartyView partyObject = (BattlePartyView) findViewById(R.id.battle_party);

        View teamSwitchView = findViewById(R.id.switch_team_section);
        // Results are shown only when there are at least six simulated entries, so the first team
        // is always full. Otherwise the result views and copyTeamItem are hidden, so copyTeamItem
        // must already be set when this runs.
        if (saveData != null && saveData.simulatedResult != null && saveData.simulatedResult.size() >= 6) {
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyToClipboardPressed();
                }
            });



            int csize = saveData.simulatedResult.size();
            // Number of six-member teams, rounded up: 13 results give (13-1)/6+1 = 3 teams, 18
            // give 3, 19 give 4. maxTeamNum caps the right button, so the team index stays in
            // 0..maxTeamNum-1.
            int maxumumPlayerCount = (csize - 1) / 6 + 1;
            maxTeamNum = maxumumPlayerCount;
            int maxEffectivePlayerCount = maxumumPlayerCount * 6;
            csize = Math.min(csize, maxEffectivePlayerCount);

            // Slices are copied into new lists: 0–5, 6–11 and 12–17. With 13 results the third
            // team holds just one entry, and with 6 the second and third stay null.
            firstTeam = new ArrayList<>(saveData.simulatedResult.subList(0, Math.min(csize, 6)));
            secondTeam = null;
            thirdTeam = null;
            if (csize > 6) {
                secondTeam = new ArrayList<>(saveData.simulatedResult.subList(6, Math.min(csize, 12)));
            }

            if (csize > 12) {
                thirdTeam = new ArrayList<>(saveData.simulatedResult.subList(12, Math.min(csize, 18)));
            }

            // The team switcher appears only when there is more than one team.
            if (csize > 6) {
                teamSwitchView.setVisibility(View.VISIBLE);
                updateTeamText();
                findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        leftPressed();
                    }
                });

                findViewById(R.id.right_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rightPressed();
                    }
                });
            } else
                teamSwitchView.setVisibility(View.GONE);

            partyObject.updateWithPokemonList(firstTeam);

            setButtonClickForParty(partyObject, 0);

            double dd = saveData.damageDealt;
            String ddString = getString(R.string.damage_dealt);
            // One decimal, e.g. 87.25 becomes "87.3%". Values of 100 or more are shown as "100%",
            // so neither "100.0%" nor anything above 100 appears.
            String ddPercent = String.format("%.1f%%", dd);
            if (dd >= 100)
                ddPercent = "100%";
            String fullDDString = String.format("%s %s", ddString, ddPercent);

            SpannableString spf = new SpannableString(fullDDString);
            // Only the percentage is bolded and darkened. It is found by searching the assembled
            // string for the same formatted text, so both must come from the same format call.
            int i1 = fullDDString.indexOf(ddPercent, 0);
            int i2 = i1 + ddPercent.length();
            spf.setSpan(new StyleSpan(Typeface.BOLD), i1, i2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spf.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), i1, i2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) findViewById(R.id.damage_dealt_text)).setText(spf, TextView.BufferType.SPANNABLE);

            String finalDeathesString = String.format("%d", saveData.deathesUpper);

            // Equal bounds show one number, e.g. "3". Different bounds show a range with an en
            // dash, e.g. lower 2 and upper 4 give "2–4", and both numbers are bolded.
            if (saveData.deathesLower != saveData.deathesUpper)
                finalDeathesString = String.format("%d\u2013%d", saveData.deathesLower, saveData.deathesUpper);

            String singleDeathesString = String.format("%d", saveData.deathesLower);
            String secondDeathesString = null;
            if (saveData.deathesLower != saveData.deathesUpper)
                secondDeathesString = String.format("%d", saveData.deathesUpper);

            SpannableString spf2 = new SpannableString(finalDeathesString);
            int i3 = finalDeathesString.indexOf(singleDeathesString, 0);
            int i4 = i3 + singleDeathesString.length();
            spf2.setSpan(new StyleSpan(Typeface.BOLD), i3, i4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spf2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), i3, i4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (secondDeathesString != null) {
                // The search starts after the first number so a short upper bound isn't found
                // inside the lower one: in "11–1", indexOf("1") from 0 would hit position 0, but
                // from 2 it finds the "1" after the dash.
                int i5 = finalDeathesString.indexOf(secondDeathesString, i4);
                int i6 = i5 + secondDeathesString.length();
                spf2.setSpan(new StyleSpan(Typeface.BOLD), i5, i6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spf2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), i5, i6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            ((TextView) findViewById(R.id.death_text)).setText(spf2, TextView.BufferType.SPANNABLE);

        } else {
            copyButton.setVisibility(View.GONE);
            partyObject.setVisibility(View.GONE);
            findViewById(R.id.result_horz).setVisibility(View.GONE);
            findViewById(R.id.recommended_team).setVisibility(View.GONE);
            teamSwitchView.setVisibility(View.GONE);
            copyTeamItem.setVisible(false);
        }

        setupCatchCPSection();

        // Weather Section
        String weatherString = getWeatherString();

        TextView weatherText = (TextView) findViewById(R.id.weather_text);
        TextView weatherValueText = (TextView) findViewById(R.id.weather_value);
        ImageView weatherIcon = (ImageView) findViewById(R.id.weather_icon);

        String weatherTextString = GFun.capitalizeFully(getString(R.string.WEATHER));
        weatherText.setText(String.format("%s: ", weatherTextString));

        // weatherIndex 0 means no weather was chosen, so no icon is shown.
        if (lobby.weatherIndex == 0) { // none is selected
            weatherIcon.setVisibility(View.GONE);
            weatherValueText.setText(getString(R.string.not_selected));
        } else {
            weatherIcon.setVisibility(View.VISIBLE);
            weatherIcon.setImageResource(GFun.weatherImageIdForWeather(weatherString));
            weatherIcon.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_grey_700, this)));

            weatherValueText.setText(GFun.getStringResourceByName(weatherString, this));
        }

        Button generalSearchButton = (Button) findViewById(R.id.general_counters_button);

        // Tier 1 has no general counters search, so its button and divider are hidden.
        if (tier == 1) {
            generalSearchButton.setVisibility(View.GONE);
            findViewById(R.id.general_counters_divider).setVisibility(View.GONE);
        } else
            generalSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyGeneralSearchToClipboard();
                }
            });

    }

    void setupCatchCPSection() {
        PokemonID id = GFun.pokeNumFromId(pokemonId);
        PokemonObject bossObject = null;

        // Mega forms use the number-only lookup rather than the number-and-form lookup.
        if (DATA_M.getM().isMegaForm(id.form)) {
            bossObject = DATA_M.getM().pokemonByNumber(id.num);
        } else {
            bossObject = DATA_M.getM().pokemonByNumber(id.num, id.form);
        }

        if (bossObject == null)
            return;

        String weatherString = getWeatherString();
        String[] typeBoostForWeather = DATA_M.getM().boostedTypeForWeather(weatherString);
        List<String> types = null;
        
        if (typeBoostForWeather != null)
            types = Arrays.asList(typeBoostForWeather);

        String type1 = bossObject.type1();
        String type2 = bossObject.type2();
        
        boolean weatherBoosted = false;
        String boostedType = null;
        
        // type1 is checked before type2, so boostedType is the first of the boss's types that the
        // weather boosts. It stays null when nothing is boosted.
        if (types != null) {
            weatherBoosted = types.contains(type1);
            if (weatherBoosted) {
                boostedType = bossObject.type1();
            } else {
                if (type2 != null) {
                    weatherBoosted = types.contains(type2);
                    if (weatherBoosted)
                        boostedType = bossObject.type2();
                }
            }
        }

        View weatherBackground = findViewById(R.id.cp_weather_background);
        boolean noWeather = lobby.weatherIndex == 0;

        String description;
        int cpVal;

        // Level 25 range, from IVs 10/10/10 up to 15/15/15. It is filled when weather boosts the
        // boss or when no weather is chosen, and in the latter case both ranges are shown.
        if (weatherBoosted || noWeather) {
            description = String.format("%s: ", getString(R.string.weather_boosted_cp));
            cpVal = DATA_M.getM().cpFromAttackIV(15, 15, 15, DATA_M.getM().cpmForLevel("25.0"), bossObject, null);
            String lowestCP_Text = String.format("%d", DATA_M.getM().cpFromAttackIV(10, 10, 10, DATA_M.getM().cpmForLevel("25.0"), bossObject, null));
            String highestCP_Text = String.format("%d", cpVal);
            String finalDescriptionString = String.format("%s%s", description,
                    String.format("%s\u2013%s", lowestCP_Text, highestCP_Text));

            SpannableString spf2 = new SpannableString(finalDescriptionString);
            int i3 = finalDescriptionString.indexOf(lowestCP_Text, 0);
            int i4 = i3 + lowestCP_Text.length();
            spf2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), i3, i4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spf2.setSpan(new StyleSpan(Typeface.BOLD), i3, i4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int i5 = finalDescriptionString.indexOf(highestCP_Text, i4);
            int i6 = i5 + highestCP_Text.length();
            spf2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), i5, i6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spf2.setSpan(new StyleSpan(Typeface.BOLD), i5, i6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ((TextView) findViewById(R.id.catch_cp_text_25)).setText(spf2, TextView.BufferType.SPANNABLE);

            if (noWeather)
                weatherBackground.setVisibility(View.GONE);
            else {

                ImageView weatherIcon = (ImageView) (findViewById(R.id.cp_weather_icon));

                weatherIcon.setImageResource(GFun.weatherImageIdForWeather(getWeatherString()));
                weatherIcon.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.text_grey, this)));

                int cornerRadius = (int) (cpUtils.dp2px(getResources(), 9));
                int strokeWidth = (int) (cpUtils.dp2px(getResources(), 1));
                int typeColor = DATA_M.getM().colorForType(boostedType);
                // Transparent fill with a 1 dp outline in the boosted type's colour and 9 dp
                // corners. This branch is reached only with weather set and the boss boosted, so
                // boostedType is non-null here.
                Drawable shape = GFun.getBackgroundDrawable(cornerRadius, Color.argb(0, 0, 0, 0), typeColor, strokeWidth);

                weatherBackground.setBackgroundDrawable(shape);
            }
        }

        // Level 20 range, with the same IV bounds as above. It is filled when the boss is not
        // boosted or no weather is chosen.
        if (!weatherBoosted || noWeather) {
            description = String.format("%s: ", getString(R.string.boss_base_catch_cp));
            cpVal = DATA_M.getM().cpFromAttackIV(15, 15, 15, DATA_M.getM().cpmForLevel("20.0"), bossObject, null);
            String lowestCP_Text = String.format("%d", DATA_M.getM().cpFromAttackIV(10, 10, 10, DATA_M.getM().cpmForLevel("20.0"), bossObject, null));
            String highestCP_Text = String.format("%d", cpVal);
            String finalDescriptionString = String.format("%s%s", description,
                    String.format("%s\u2013%s", lowestCP_Text, highestCP_Text));

            SpannableString spf2 = new SpannableString(finalDescriptionString);
            int i3 = finalDescriptionString.indexOf(lowestCP_Text, 0);
            int i4 = i3 + lowestCP_Text.length();
            spf2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), i3, i4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spf2.setSpan(new StyleSpan(Typeface.BOLD), i3, i4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int i5 = finalDescriptionString.indexOf(highestCP_Text, i4);
            int i6 = i5 + highestCP_Text.length();
            spf2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), i5, i6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spf2.setSpan(new StyleSpan(Typeface.BOLD), i5, i6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ((TextView) findViewById(R.id.catch_cp_text_20)).setText(spf2, TextView.BufferType.SPANNABLE);
        }

        View cp20View = findViewById(R.id.catch_cp_20_section);
        View cp25View = findViewById(R.id.catch_cp_25_section);

        // With no weather both catch ranges are visible; otherwise only the one matching the boost
        // state is shown.
        if (noWeather) {
            cp20View.setVisibility(View.VISIBLE);
            cp25View.setVisibility(View.VISIBLE);
        } else {
            if (weatherBoosted) {
                cp20View.setVisibility(View.GONE);
                cp25View.setVisibility(View.VISIBLE);
            } else {
                cp20View.setVisibility(View.VISIBLE);
                cp25View.setVisibility(View.GONE);
            }
        }


        // Gym Section

        int team = lobby.team;
        int teamColor = PlayerTeamAdapter.getTeamColor(team);

        ImageView gymIcon = (ImageView)(findViewById(R.id.gym_color_icon));
        TextView gymText = (TextView)(findViewById(R.id.gym_color_value));
        TextView gymColorTextView = ((TextView)(findViewById(R.id.gym_color_text)));

        gymColorTextView.setText(String.format("%s: ", getString(R.string.gym_color)));

        // Only 1 (Mystic), 2 (Valor) and 3 (Instinct) are shown as a team. Any other value shows
        // "not selected" without an icon.
        if (team <= 0 || team > 3) {
            gymIcon.setVisibility(View.GONE);
            gymText.setTextColor(GFun.getColorC(R.color.dark_black, this));
            gymText.setText(R.string.not_selected);
        } else {
            gymIcon.setVisibility(View.VISIBLE);
            gymIcon.setColorFilter(GFun.colorFilterFromColor(teamColor));

            if (team == 1) {
                gymText.setText(getString(R.string.Mystic));
                gymIcon.setImageResource(R.drawable.teams_blue);
            } else if (team == 2) {
                gymText.setText(getString(R.string.Valor));
                gymIcon.setImageResource(R.drawable.teams_red);
            } else if (team == 3) {
                gymText.setText(getString(R.string.Instinct));
                gymIcon.setImageResource(R.drawable.teams_yellow);
            }

            gymText.setTextColor(teamColor);
        }
    }

}
