package com.zalrarix.pokegenie.raidCord;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BattleSimulator.BattleSimulatorManager;
import com.zalrarix.pokegenie.BattleSimulator.Data.DefenderPlaceholderObject;
import com.zalrarix.pokegenie.BattleSimulator.PokemonInfoView;
import com.zalrarix.pokegenie.BattleSimulator.RaidSelectorAdapter;
import com.zalrarix.pokegenie.BattleSimulator.WeatherAdapter;
import com.zalrarix.pokegenie.Pokedex.PokedexDetailsActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.GlobalState;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.searchablespinnerlibrary.SearchableSpinner;
import com.zalrarix.pokegenie.signIn.PokeGenieUser;
import com.zalrarix.pokegenie.signIn.SignInManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class RaidCordHostSection extends Fragment {
    /**
     * Receives host, cancel, overlay and bug-report actions and supplies the server raid arrays.
     * Most methods here do nothing, or fall back to other data, while it is null.
     */
    public RaidAdapterCallback callback = null;
    int selectedRaidIndex = 0;
    SearchableSpinner raidSpinner = null;
    /**
     * Entries the boss spinner shows. Every path that fills it adds a placeholder with Pokemon
     * number 0 at index 0 first, and raidChangePressed and the spinner listener rely on that slot.
     */
    public ArrayList<DefenderPlaceholderObject> currentRaidList;
    RaidSelectorAdapter currentRaidAdapter = null;
    /**
     * Same list object the RaidSelectorAdapter was given, so refreshes clear and refill it in
     * place and then call notifyDataSetChanged rather than creating a new adapter.
     */
    ArrayList<SpannableString> currentRaidSpannable = null;
    /**
     * Boss the host button and reward sections act on; null means nothing chosen.
     */
    public DefenderPlaceholderObject selectedDefender = null;
    /**
     * Pending import-section visibility while the view does not exist: 0 none, 1 show, 2 hide, as
     * set by setImportSectionVisible.
     */
    int needSetImportVisible = 0;
    /**
     * Set when manualInputPressed runs before the view exists, so onViewCreated can replay it.
     */
    boolean needSetManualInput = false;
    /**
     * With savedDefender and savedPossibleDefender, holds a setHostRaidPokemon call that arrived
     * before the view existed.
     */
    private boolean needToHostRaid = false;
    DefenderPlaceholderObject savedDefender = null;
    private ArrayList<DefenderPlaceholderObject> savedPossibleDefender = null;
    /**
     * Reward lists are kept even without a view so onViewCreated can render them through
     * updateRewardsView.
     */
    ArrayList<ServerRaid> hostRewardArray;
    ArrayList<ServerRaid> hostRewardUpcomingArray;
    /**
     * Maps a raid's full id to the duration label built for it, letting updateRewardTimer refresh
     * labels without rebuilding rows.
     */
    private HashMap<String, TextView> rewardTimerViews;

    /**
     * Team waiting to be applied by selectGymTeam once the view exists; -1 means none pending.
     */
    int savedTeam = -1;
    /**
     * Last team passed to selectGymTeam once a view existed: 1 blue, 2 red, 3 yellow, any other
     * value leaves the segment for the user.
     */
    int selectedTeam = 0;
    /**
     * Import outcome set by setHostRaidPokemon: 0 manual or none, 1 one boss identified, 2 several
     * candidates.
     */
    public int raidVerified = 0;

    ImageButton leftButton;
    ImageButton rightButton;

    ArrayList<String> weatherArray = null;
    Spinner weatherSpinner = null;

    /**
     * Open host-reward dialog, kept so its close button can dismiss it and clear the reference.
     */
    protected Dialog hostRewardDialog = null;

    private SegmentedGroup gymColorSegment;
    private SegmentedGroup numExtraPlayerSegment;

    private RadioButton numExtra0Button;

    private void hideSoftKeyBoard() { // hide the soft keyboard
        // Each lookup is null-checked, so nothing happens when the input service, root view or
        // window token is missing.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            View rootView = getView().getRootView();
            if (rootView != null) {
                IBinder windowToken = rootView.getWindowToken();
                if (windowToken != null) {
                    imm.hideSoftInputFromWindow(windowToken, 0);
                }
            }
        }
    }

    /**
     * Casts the host activity to BaseActivity, so this fragment must live inside one.
     */
    public void addLoader() {
        ((BaseActivity) getActivity()).addFullScreenLoaderView();
    }

    public void dismissLoader() {
        ((BaseActivity) getActivity()).removeFullScreenLoaderView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.raid_cord_host_section, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The spinner and currentRaidList must exist before the replays below, since manual input
        // and setHostRaidPokemon both use raidSpinner and the raid list.
        setupRaidListSpinner();
        View scrollLayout = getView().findViewById(R.id.import_scroll_layout);
        // Only a pending hide needs applying here; the pending flag is then cleared whatever its
        // value.
        if (needSetImportVisible == 2) {
            scrollLayout.setVisibility(View.GONE);
        }
        needSetImportVisible = 0;
        // Replays a manual-input request; now that the view exists it calls
        // setHostRaidPokemon(null, null) to show the full list.
        if (needSetManualInput) {
            manualInputPressed();
        }
        // Created before updateRewardsView below, which clears and refills this map while building
        // reward rows.
        rewardTimerViews = new HashMap<>();
        needSetManualInput = false;
        // Replays an import result that came in before the view existed.
        if (needToHostRaid) {
            setHostRaidPokemon(savedDefender, savedPossibleDefender);
        }
        if (savedTeam >= 0) {
            selectGymTeam(savedTeam);
            savedTeam = -1;
        }
        // Renders reward lists stored earlier; updateRewardsView returns early if either list is
        // still null.
        updateRewardsView(hostRewardArray, hostRewardUpcomingArray);
        View hostRewardButton = getView().findViewById(R.id.host_reward_info);
        hostRewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHostRewardModal();
            }
        });

        numExtraPlayerSegment = getView().findViewById(R.id.addtional_trainers_segment);
        // The extra-trainer count selects a different host requirement, so any change re-runs the
        // host-button check.
        numExtraPlayerSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateHostButton();
            }
        });
        gymColorSegment = getView().findViewById(R.id.gym_color_segment);
        RadioButton at0 = getView().findViewById(R.id.at_0);
        // Starts with the first extra-trainer option so getNumAdditionalTrainersIndex returns 0 by
        // default.
        at0.setChecked(true);
        numExtra0Button = at0;
        String disableExtraPlayerMsg = FirebaseRemoteConfig.getInstance().getString("disable_remote_additional_player_msg");
        // A non-empty remote-config message means extra players are disabled, and the info dialog
        // then omits its third paragraph.
        boolean disabled = GFun.isValidString(disableExtraPlayerMsg);

        View extraPlayerInfoView = getView().findViewById(R.id.additional_trainers_info);
        extraPlayerInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = String.format("%s\n\n%s", getString(R.string.num_extra_players_joining_des), getString(R.string.num_extra_players_joining_des_2));
                if (!disabled) {
                    message = String.format("%s %s", message, getString(R.string.num_extra_players_joining_des_3));
                }
                GFun.displayAlertDialogWithTitle(getString(R.string.num_extra_players_joining), message, getContext());
            }
        });
        // Pending replay state is cleared after use so a later view recreation does not apply it
        // again.
        needToHostRaid = false;
        savedDefender = null;
        savedTeam = -1;
        savedPossibleDefender = null;
        // The blocker covers the host form while RaidQueueManager holds a saved raid context.
        if (RaidQueueManager.manager().saveRaidContext == null) {
            hideRaidBlockerView();
        } else {
            showRaidBlockerView();
        }
        Button startBtn = view.findViewById(R.id.start);
        // Eight dp corner radius, reused below for the single-boss text background.
        int cornerRadius = (int) cpUtils.dp2px(getResources(), 8);
        GFun.getColorC(R.color.md_green, getContext());

        Spinner weatherspinner = view.findViewById(R.id.weather_spinner);
        // The order of these keys defines the index weatherIndex returns, so reordering changes
        // what callers receive.
        String[] weathers = new String[]{
                "Weather_Extreme",
                "Weather_Sunny",
                "Weather_Rainy",
                "Weather_partly_cloudy",
                "Weather_Cloudy",
                "Weather_Windy",
                "Weather_Snow",
                "Weather_Fog"
        };
        ArrayList<String> ww = new ArrayList<>(Arrays.asList(weathers));
        weatherArray = ww;
        WeatherAdapter adapter = new WeatherAdapter(getContext(), ww, true);
        weatherspinner.setAdapter(adapter);
        weatherSpinner = weatherspinner;
        weatherspinner.setSelection(0);
        ImageButton weatherinfo = view.findViewById(R.id.weather_info);
        weatherinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = String.format("%s\n\n%s", getString(R.string.raid_weather_info_1), getString(R.string.raid_weather_info_2));
                GFun.displayAlertDialogWithTitle(GFun.capitalizeFully(getString(R.string.WEATHER)), message, getContext());
            }
        });

        TextView singleHostText = getView().findViewById(R.id.host_selection_signle_text);
        int grey = GFun.getColorC(R.color.md_grey_400, getContext());
        int greyBorderWidth = (int) cpUtils.dp2px(getResources(), 1);
        // Transparent fill with a 1 dp grey border around the single-boss text.
        Drawable whiteBackground = GFun.getBackgroundDrawable(cornerRadius, Color.argb(0, 0, 0, 0), grey, greyBorderWidth);
        singleHostText.setBackground(whiteBackground);

        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.startOverlayPressed();
                }
            }
        });

        leftButton = view.findViewById(R.id.raid_left);
        rightButton = view.findViewById(R.id.raid_right);

        // Left and right arrows step through the raid list with wrap-around, skipping the
        // placeholder.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                raidChangePressed(false);
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                raidChangePressed(true);
            }
        });

        PokemonInfoView pokeInfo = view.findViewById(R.id.pokemon_info_view);
        pokeInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The placeholder (number 0), or a number with no Pokedex entry for its form,
                // opens no detail screen.
                if (selectedDefender != null) {
                    if (selectedDefender.getPokemonNum() == 0) {
                        return;
                    }
                    PokemonObject targetPokemon = DATA_M.getM().pokemonByNumber(selectedDefender.getPokemonNum(), selectedDefender.form);
                    if (targetPokemon == null) {
                        return;
                    }
                    Intent intent = new Intent(getActivity(), PokedexDetailsActivity.class);
                    intent.putExtra("pokeNum", selectedDefender.getPokemonNum());
                    if (selectedDefender.form != null) {
                        intent.putExtra("form", selectedDefender.form);
                    }
                    startActivity(intent);
                }
            }
        });

        View hostRaidButton = view.findViewById(R.id.host_raid_button);
        hostRaidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hostRaid();
            }
        });

        Button cancelHostButton = view.findViewById(R.id.cancel_host);
        cancelHostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelHostPressed();
            }
        });

        Button manualInputButton = view.findViewById(R.id.manual_input);
        manualInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manualInputPressed();
            }
        });
        View rewardInfoView = view.findViewById(R.id.reward_host_section);
        rewardInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHostRewardModal();
            }
        });

        View bonudInfoView = view.findViewById(R.id.bonus_host_section);
        bonudInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Host bonus comes from the signed-in user's host level; the dialog shows the
                // second description first, then the formatted bonus text.
                int hostBonus = RaidQueueManager.manager().hostBonusForLevel(SignInManager.manager().signedInUser.hostLevel);
                String msg = String.format(getString(R.string.host_bonus_des), hostBonus);

                msg = String.format("%s\n\n%s", getString(R.string.host_bonus_des_2), msg);
                ((BaseActivity) getActivity()).showGeneralModal(getString(R.string.host_bonus), msg);
            }
        });
    }

    /**
     * Position in the weather order set in onViewCreated; needs that method to have run so
     * weatherSpinner is set.
     */
    public int weatherIndex() {
        return weatherSpinner.getSelectedItemPosition();
    }

    /**
     * Appends the global raid list after whatever is already there, normally just the placeholder;
     * with no callback the list is left unchanged.
     */
    void populateRaidList() {
        if (currentRaidList == null || callback == null) return;
        currentRaidList.addAll(GlobalState.sharedState().raidList);
    }

    /**
     * Hands over selectedDefender as it is, which may be null when nothing is chosen.
     */
    void hostRaid() {
        if (callback != null) {
            callback.rcHostRaid(selectedDefender);
        }
    }

    /**
     * Builds one styled label per input entry, in the same order, so positions line up with
     * currentRaidList. Placeholders become a grey "not selected"; short mode gives a bold name
     * plus a smaller grey form; full mode adds the tier and an upcoming, legacy, unreleased or
     * event tag.
     */
    ArrayList<SpannableString> convertRaidSpannable(ArrayList<DefenderPlaceholderObject> input, boolean showShortText) {
        ArrayList<SpannableString> output = new ArrayList<>();
        for (DefenderPlaceholderObject raid : input) {
            if (raid.getPokemonNum() == 0) {
                String str = getString(R.string.not_selected);
                SpannableString ss = new SpannableString(str);
                ss.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.text_grey, getContext())), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new StyleSpan(Typeface.NORMAL), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                output.add(ss);
                continue;
            }
            String pokemonName = raid.localizedName;
            String displayName = pokemonName;
            // With a form, the text becomes "Name - TranslatedForm"; without one it is just the
            // localized name.
            if (GFun.isValidString(raid.form)) {
                String translatedFormName = GFun.getStringResourceByName(raid.form, getContext());
                displayName = String.format("%s - %s", pokemonName, translatedFormName);
            }

            // Short mode styles the name bold black and everything after it grey at 80% size.
            if (showShortText) {
                String shortText = displayName;
                SpannableString ss = new SpannableString(shortText);

                ss.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), 0, pokemonName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, pokemonName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                ss.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.text_grey, getContext())), pokemonName.length(), shortText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new StyleSpan(Typeface.NORMAL), pokemonName.length(), shortText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new RelativeSizeSpan(0.8f), pokemonName.length(), shortText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                output.add(ss);
                continue;
            }

            // Full text is e.g. "Name - Form  —  Tier 5", with the Tier resource between the dash
            // and the level.
            String tierText = String.format("%s  —  %s %d", displayName, getString(R.string.Tier), raid.teirLevel);

            String typeStr = null;
            int typeColor = 0;
            // Only the first true flag among upcoming, legacy and event adds a tag, checked in
            // that order.
            if (raid.isUpcoming) {
                typeStr = String.format("(%s)", getString(R.string.Upcoming_short));
                typeColor = GFun.getColorC(R.color.md_green_600, getContext());
                tierText = String.format("%s  %s", tierText, typeStr);
            } else if (raid.isLegacy) {
                // A legacy boss that is in the not-yet-released list is tagged Unreleased instead,
                // still in red.
                if (DATA_M.getM().battleM.notYetReleasedPokemon().contains(raid.getPokemonNum())) {
                    typeStr = String.format("(%s)", getString(R.string.Unreleased));
                } else {
                    typeStr = String.format("(%s)", getString(R.string.Legacy));
                }
                typeColor = GFun.getColorC(R.color.md_red_600, getContext());
                tierText = String.format("%s  %s", tierText, typeStr);
            } else if (raid.isEvent) {
                typeStr = String.format("(%s)", getString(R.string.Event));
                typeColor = GFun.getColorC(R.color.md_blue_600, getContext());
                tierText = String.format("%s  %s", tierText, typeStr);
            }

            SpannableString ss = new SpannableString(tierText);

            // The text starts with displayName, which starts with pokemonName, so the name span
            // begins at the first character.
            int pokemonNameBegin = tierText.indexOf(pokemonName);
            int pokemonNameEnd = pokemonNameBegin + pokemonName.length();
            ss.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), pokemonNameBegin, pokemonNameEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new StyleSpan(Typeface.BOLD), pokemonNameBegin, pokemonNameEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Without a tag typeBegin equals the text length, so the grey 80% span below covers
            // everything after the name.
            int typeEnd = tierText.length();
            int typeBegin = typeEnd;
            if (typeStr != null) {
                // The tag is searched after the name so a tag string that also appears inside the
                // name cannot be matched there.
                typeBegin = tierText.indexOf(typeStr, pokemonNameEnd);
                ss.setSpan(new ForegroundColorSpan(typeColor), typeBegin, typeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new StyleSpan(Typeface.NORMAL), typeBegin, typeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new RelativeSizeSpan(0.6f), typeBegin, typeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            ss.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.text_grey, getContext())), pokemonNameEnd, typeBegin, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new StyleSpan(Typeface.NORMAL), pokemonNameEnd, typeBegin, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new RelativeSizeSpan(0.8f), pokemonNameEnd, typeBegin, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // final string
            output.add(ss);
        }
        return output;
    }

    /**
     * Returns the checked button's child position, for example 2 for the third option, and 0
     * before the view exists or when nothing is checked.
     */
    public int getNumAdditionalTrainersIndex() {
        if (numExtraPlayerSegment == null) return 0;
        View selectedRadioButton = numExtraPlayerSegment.findViewById(numExtraPlayerSegment.getCheckedRadioButtonId());
        int index = 0;
        if (selectedRadioButton != null) {
            index = numExtraPlayerSegment.indexOfChild(selectedRadioButton);
        }
        return index;
    }

    /**
     * Returns 0 before the segment exists but -1 when it exists with no team checked, so callers
     * see two different "no team" values.
     */
    public int getSelectedTeamIndex() {
        if (gymColorSegment == null) return 0;
        View selectedRadioButton = gymColorSegment.findViewById(gymColorSegment.getCheckedRadioButtonId());
        int index = -1;
        if (selectedRadioButton != null) {
            index = gymColorSegment.indexOfChild(selectedRadioButton);
        }
        return index;
    }

    /**
     * Cycles through indices 1..size-1 only. With size 4, pressing right at 3 gives 4, which wraps
     * to 1; pressing left at 1 gives 0, which wraps to 3; from the placeholder, left goes to 3 and
     * right to 1.
     */
    void raidChangePressed(boolean right) {
        if (currentRaidList.size() <= 1) return;
        int curr = raidSpinner.getSelectedItemPosition();
        if (right) curr++;
        else curr--;

        if (curr >= currentRaidList.size()) curr = 1;
        if (curr < 1) curr = currentRaidList.size() - 1;

        // Stores the list entry itself, while the spinner listener builds a new object from the
        // entry.
        selectedDefender = currentRaidList.get(curr);
        raidSpinner.setSelection(curr);
        updatePokemonInfo();
    }

    void sendBugReportPressed() {
        if (callback != null) {
            callback.sendBugReportPressed();
        }
    }

    /**
     * Clears verification, then shows the full list now or defers it until the view exists.
     */
    public void manualInputPressed() {
        raidVerified = 0;
        if (getView() == null) {
            needSetManualInput = true;
        } else {
            setHostRaidPokemon(null, null);
        }
        // Runs after setHostRaidPokemon has enabled the manual-input button, so the button ends up
        // disabled.
        updateManualInputVisible(false);
    }

    void cancelHostPressed() {
        // The import section is shown again before the callback is told, returning the form to its
        // pre-import state.
        setImportSectionVisible(true);
        if (callback != null) {
            callback.cancelHostPressed();
        }
    }

    /**
     * Before the view exists the team is only remembered, and onViewCreated calls this again.
     */
    public void selectGymTeam(int team) {
        if (getView() == null) {
            savedTeam = team;
            return;
        }
        RadioButton teamAny = getView().findViewById(R.id.gc_0);
        RadioButton teamBlue = getView().findViewById(R.id.gc_1);
        RadioButton teamRed = getView().findViewById(R.id.gc_2);
        RadioButton teamYellow = getView().findViewById(R.id.gc_3);
        // Teams 1 to 3 check their button; any other value unchecks all four so the user must
        // choose.
        if (team == 1) {
            teamBlue.setChecked(true);
        } else if (team == 2) {
            teamRed.setChecked(true);
        } else if (team == 3) {
            teamYellow.setChecked(true);
        } else {
            teamAny.setChecked(false);
            teamBlue.setChecked(false);
            teamRed.setChecked(false);
            teamYellow.setChecked(false);
        }

        View selectSec = getView().findViewById(R.id.gym_color_text_section);
        View segmentSec = getView().findViewById(R.id.gym_color_segment_section);

        // A known team replaces the segment with a fixed icon and name tinted in the team colour;
        // otherwise the segment is shown for selection.
        if (team >= 1 && team <= 3) {
            ImageView icon = getView().findViewById(R.id.gym_color_icon);
            TextView text = getView().findViewById(R.id.gym_color_text);

            if (team == 1) {
                icon.setImageResource(R.drawable.teams_blue);
                int blue = GFun.getColorC(R.color.TEAM_BLUE, getContext());
                icon.setColorFilter(GFun.colorFilterFromColor(blue));
                text.setText(getString(R.string.Mystic));
                text.setTextColor(blue);
            } else if (team == 2) {
                icon.setImageResource(R.drawable.teams_red);
                int red = GFun.getColorC(R.color.TEAM_RED, getContext());
                icon.setColorFilter(GFun.colorFilterFromColor(red));
                text.setText(getString(R.string.Valor));
                text.setTextColor(red);
            } else if (team == 3) {
                icon.setImageResource(R.drawable.teams_yellow);
                int yellow = GFun.getColorC(R.color.TEAM_YELLOW, getContext());
                icon.setColorFilter(GFun.colorFilterFromColor(yellow));
                text.setText(getString(R.string.Instinct));
                text.setTextColor(yellow);
            }
            segmentSec.setVisibility(View.GONE);
            selectSec.setVisibility(View.VISIBLE);
        } else {
            segmentSec.setVisibility(View.VISIBLE);
            selectSec.setVisibility(View.GONE);
        }
        selectedTeam = team;
    }

    /**
     * Only tier 5 and above can carry host requirements; other bosses get the plain green button
     * immediately.
     */
    public void updateHostButton() {
        if (getView() == null) return;
        boolean hasState = false;
        if (selectedDefender != null && selectedDefender.teirLevel >= 5) {
            // A key object built from the selected boss so its simple raid id can be compared with
            // the server entries.
            ServerRaid r = new ServerRaid();
            r.pokeNum = selectedDefender.getPokemonNum();
            r.form = selectedDefender.form;
            r.teir = selectedDefender.teirLevel;

            ArrayList<ServerRaid> array = callback.getFullDataArray();
            // Without server data the button keeps whatever state it already had.
            if (array == null) return;
            ServerRaid hostRaid = null;
            // The last matching entry that is not split, or is the upper half of a split, is the
            // one checked.
            for (ServerRaid raid : array) {
                if (raid.getRaidIdSimple().equals(r.getRaidIdSimple())) {
                    if (raid.splitNum <= 0 || raid.splitUpper) hostRaid = raid;
                }
            }
            // When requirements exist the result arrives asynchronously from a fast battle
            // simulation, so hasState stops the immediate green update below.
            if (hostRaid != null && hostRaid.hostJoinRequirement != null && hostRaid.hostJoinRequirement.size() > 0) {
                hasState = true;
                ServerRaid finalHostRaid = hostRaid;
                DATA_M.getM().battleM.startSimulationForDefenderFast(r, new BattleSimulatorManager.SimFastHandler() {
                    @Override
                    public void finished(RaidEstimateResultObj result) {
                        double damagePercent = 0;
                        // damageDealt is treated as a fraction, for example 0.45 becomes 45.0
                        // percent; a null result counts as 0.
                        if (result != null) damagePercent = result.damageDealt * 100;
                        // The requirement depends on the extra-trainer option selected at the
                        // moment the simulation finishes.
                        ServerRaidHostRequirement requirement = finalHostRaid.getHostRequirement(getNumAdditionalTrainersIndex());
                        // -1: extra trainers not supported, 1: host allowed, 0: damage check failed
                        if (requirement.status == -1) {
                            updateHostButton(-1);
                        } else {
                            boolean check = callback.checkPass(finalHostRaid, damagePercent, requirement);
                            updateHostButton(check ? 1 : 0);
                        }
                    }
                });
            }
        }
        if (!hasState) {
            updateHostButton(1);
        }
    }

    /**
     * State 1 shows a green host or express-host button; -1 shows the extra-trainers message and
     * any other value the damage-verification message, both on red.
     */
    public void updateHostButton(int state) {
        View root = getView();
        if (root == null) return;
        TextView hostText = root.findViewById(R.id.host_raid_text);
        View hostButton = root.findViewById(R.id.host_raid_button);
        ImageView expressImage = root.findViewById(R.id.host_raid_image);
        // The express image is hidden first and only re-shown for an express host in state 1.
        expressImage.setVisibility(View.GONE);
        if (state == 1) {
            hostButton.setBackgroundColor(GFun.getColorC(R.color.md_green_400, getContext()));
            if (isExpressHost()) {
                hostText.setText(getString(R.string.express_host));
                expressImage.setVisibility(View.VISIBLE);
            } else {
                hostText.setText(getString(R.string.host_raid));
            }
        } else {
            if (state == -1) {
                hostText.setText(getString(R.string.additional_trainers_required));
            } else {
                hostText.setText(getString(R.string.damage_verification_required));
            }
            hostButton.setBackgroundColor(GFun.getColorC(R.color.md_red_400, getContext()));
        }
    }

    /**
     * Does nothing before the view exists; onViewCreated re-applies the blocker state from
     * RaidQueueManager.
     */
    public void hideRaidBlockerView() {
        if (getView() == null) return;
        getView().findViewById(R.id.host_blocker_view).setVisibility(View.GONE);
    }

    public void showRaidBlockerView() {
        if (getView() == null) return;
        getView().findViewById(R.id.host_blocker_view).setVisibility(View.VISIBLE);
    }

    /**
     * While the import section is visible no boss has been set up, so the host-button check is
     * skipped until an import or manual input hides it.
     */
    public void updateHostButtonIfVisible() {
        View root = getView();
        if (root == null) return;
        if (root.findViewById(R.id.import_scroll_layout).getVisibility() == View.VISIBLE) return;
        updateHostButton();
    }

    /**
     * Host reward is looked up first in the callback's full data, or the cached global array if
     * that is null, then in the hidden host-reward array when still 0. The host bonus comes from
     * the user's host level, and the bonus block is hidden entirely when both are 0.
     */
    public void updateHostRewards() {
        View root = getView();
        if (root == null) return;
        RaidAdapterCallback adapter = callback;
        if (adapter == null) return;
        ArrayList<ServerRaid> raidArray = adapter.getFullDataArray();
        if (raidArray == null) raidArray = GlobalState.sharedState().cachedRaidDataArray;
        PokeGenieUser user = SignInManager.manager().signedInUser;
        int hostBonus = 0;
        if (user != null) hostBonus = RaidQueueManager.manager().hostBonusForLevel(user.hostLevel);

        int hostReward = 0;
        if (selectedDefender != null && raidArray != null) {
            String raidId = selectedDefender.raidId();
            for (ServerRaid raid : raidArray) {
                // For a split raid only the upper half supplies the reward; a lower-half match
                // leaves the value unchanged.
                if (raid.getRaidIdSimple().equals(raidId)) {
                    if (raid.splitNum > 0) {
                        if (raid.splitUpper) hostReward = raid.hostReward;
                    } else hostReward = raid.hostReward;
                }
            }
            if (hostReward == 0) {
                ArrayList<ServerRaid> hostArray = callback.getHostRewardHiddenArray();
                if (hostArray != null) {
                    for (ServerRaid raid : hostArray) {
                        if (raid.getRaidIdSimple().equals(raidId)) {
                            if (raid.splitNum > 0) {
                                if (raid.splitUpper) hostReward = raid.hostReward;
                            } else hostReward = raid.hostReward;
                        }
                    }
                }
            }
        }
        View bonusHeaderSection = root.findViewById(R.id.bonus_header);
        View bonusListSection = root.findViewById(R.id.bonus_section);
        if (hostReward == 0 && hostBonus == 0) {
            bonusHeaderSection.setVisibility(View.GONE);
            bonusListSection.setVisibility(View.GONE);
            return;
        } else {
            bonusHeaderSection.setVisibility(View.VISIBLE);
            bonusListSection.setVisibility(View.VISIBLE);
        }
        View hostRewardSection = root.findViewById(R.id.reward_host_section);
        View hostBonusSection = root.findViewById(R.id.bonus_host_section);
        View separatorSection = root.findViewById(R.id.bonus_sep);
        hostRewardSection.setVisibility(View.GONE);
        hostBonusSection.setVisibility(View.GONE);
        // The separator appears only when both the reward and the bonus are shown.
        if (hostReward > 0 && hostBonus > 0) separatorSection.setVisibility(View.VISIBLE);
        else separatorSection.setVisibility(View.GONE);

        if (hostReward > 0) {
            hostRewardSection.setVisibility(View.VISIBLE);
            TextView hostRewardLabel = root.findViewById(R.id.reward_host_text);
            hostRewardLabel.setText(String.format("%d", hostReward));
        }
        if (hostBonus > 0) {
            hostBonusSection.setVisibility(View.VISIBLE);
            TextView hostBonusLabel = root.findViewById(R.id.bonus_host_text);
            // Bonus is shown with an "s" suffix, e.g. a bonus of 30 reads "30s"; with reward 0 and
            // bonus 30 only this row is visible.
            hostBonusLabel.setText(String.format("%ds", hostBonus));
        }
    }

    /**
     * Same visibility gate as updateHostButtonIfVisible: skipped while the import section is
     * showing.
     */
    public void updateHostRewardsIfVisible() {
        View root = getView();
        if (root == null) return;
        if (root.findViewById(R.id.import_scroll_layout).getVisibility() == View.VISIBLE) return;
        updateHostRewards();
    }

    /**
     * Refreshes rewards and host-button state before boss details so all three reflect the current
     * selectedDefender.
     */
    void updatePokemonInfo() {
        updateHostRewards();
        updateHostButton();
        View extraPlayerSection = getView().findViewById(R.id.additional_trainers_section);
        View extraPlayerSeg = getView().findViewById(R.id.addtional_trainers_segment);
        PokemonInfoView infoView = (PokemonInfoView) getView().findViewById(R.id.pokemon_info_view);
        if (selectedDefender != null && selectedDefender.getPokemonNum() != 0) {
            infoView.setVisibility(View.VISIBLE);
            int num = selectedDefender.getPokemonNum();
            String form = selectedDefender.form;
            int tier = selectedDefender.teirLevel;
            int boss_cp = DATA_M.getM().battleM.cpForRaidBoss(num, form, tier);
            int boss_hp = DATA_M.getM().battleM.hpForRaidBoss(num, form, tier);
            infoView.updateWithPokemonNum(num, form, boss_cp, boss_hp);
            // Extra-trainer controls appear for tier 5 and above, the same threshold
            // updateHostButton uses for requirements.
            if (tier >= 5) {
                if (extraPlayerSection != null) extraPlayerSection.setVisibility(View.VISIBLE);
                if (extraPlayerSeg != null) extraPlayerSeg.setVisibility(View.VISIBLE);
            } else {
                if (extraPlayerSection != null) extraPlayerSection.setVisibility(View.GONE);
                if (extraPlayerSeg != null) extraPlayerSeg.setVisibility(View.GONE);
            }
        } else {
            // INVISIBLE keeps the info view's space so the layout does not jump when a boss is
            // chosen later.
            infoView.setVisibility(View.INVISIBLE);
            if (extraPlayerSection != null) extraPlayerSection.setVisibility(View.GONE);
            if (extraPlayerSeg != null) extraPlayerSeg.setVisibility(View.GONE);
        }
    }

    /**
     * Must run once the view exists; it sets raidSpinner, currentRaidList, currentRaidSpannable
     * and currentRaidAdapter, which later refreshes reuse.
     */
    public void setupRaidListSpinner() {
        currentRaidList = new ArrayList<>();
        currentRaidList.add(new DefenderPlaceholderObject()); // "not selected" entry
        populateRaidList();

        SearchableSpinner spinner = getView().findViewById(R.id.raid_boss_spinner);
        raidSpinner = spinner;
        currentRaidSpannable = convertRaidSpannable(currentRaidList, false);
        currentRaidAdapter = new RaidSelectorAdapter(getContext(), currentRaidSpannable);
        spinner.setAdapter(currentRaidAdapter);
        spinner.setTitle(getString(R.string.select_raid_boss));
        spinner.setSelected(false);
        spinner.setPositiveButton(getString(R.string.OK));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DefenderPlaceholderObject d = currentRaidList.get(position);
                if (d.getPokemonNum() == 0) {
                    // A verified single boss is kept when the placeholder is selected.
                    if (raidVerified != 1) selectedDefender = null;
                } else {
                    // Selecting a real boss stores a new object built from the list entry.
                    selectedDefender = new DefenderPlaceholderObject(d);
                }
                // Records the selected position on the searchable spinner.
                raidSpinner.defaultIndex = position;
                updatePokemonInfo();
                hideSoftKeyBoard();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Initial refresh so the info view and extra-trainer controls match the empty selection.
        updatePokemonInfo();
    }

    public void showHostRewardModal() {
        // Dialog width is the screen width minus 30 dp; height wraps the content.
        int modalWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout modal = (RelativeLayout) inflater.inflate(R.layout.host_reward_modal, null);
        TextView perfectText = modal.findViewById(R.id.perfect_raid_text_2);
        perfectText.setText(String.format(getContext().getString(R.string.perfect_raid_2), getContext().getString(R.string.raid_join_fail_1), getContext().getString(R.string.raid_join_fail_3)));

        // The title bar must be removed before setContentView, which is why the feature request
        // comes first.
        final Dialog dialogBuilder = new Dialog(getActivity());
        dialogBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageButton closeButton = modal.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hostRewardDialog != null) {
                    hostRewardDialog.dismiss();
                    hostRewardDialog = null;
                }
            }
        });

        dialogBuilder.setContentView(modal);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialogBuilder.getWindow().getAttributes());
        layoutParams.width = modalWidth;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The width and height are applied to the window after show().
        dialogBuilder.show();
        dialogBuilder.getWindow().setAttributes(layoutParams);
        hostRewardDialog = dialogBuilder;
    }

    public DefenderPlaceholderObject getDefenderObject() {
        return selectedDefender;
    }

    /**
     * Lists are stored before the view check so a call made with no view is rendered later by
     * onViewCreated.
     */
    public void updateRewardsView(ArrayList<ServerRaid> hostRewards, ArrayList<ServerRaid> upcomingHostRewards) {
        hostRewardArray = hostRewards;
        hostRewardUpcomingArray = upcomingHostRewards;
        View root = getView();
        if (root == null) return;
        // Both lists must be present; either one being null leaves the views as they are.
        if (hostRewards == null || upcomingHostRewards == null) return;

        View rewardTitle = root.findViewById(R.id.host_reward_title);
        LinearLayout rewardContent = root.findViewById(R.id.host_reward_content);
        View upcomingRewardTitle = root.findViewById(R.id.host_reward_title_upcoming);
        LinearLayout upcomingRewardContent = root.findViewById(R.id.host_reward_content_upcoming);
        if (hostRewards.size() == 0 && upcomingHostRewards.size() == 0) {
            rewardTitle.setVisibility(View.GONE);
            rewardContent.setVisibility(View.GONE);
            upcomingRewardTitle.setVisibility(View.GONE);
            upcomingRewardContent.setVisibility(View.GONE);
        } else {
            // The timer map is cleared because the rows are rebuilt and each new row registers its
            // own label.
            rewardTimerViews.clear();
            rewardTitle.setVisibility(View.VISIBLE);
            // The main reward title stays visible even when only upcoming rewards exist.
            if (hostRewards.size() > 0) {
                rewardContent.setVisibility(View.VISIBLE);
                rewardContent.removeAllViews();
                for (ServerRaid raid : hostRewards) {
                    View rewardView = createRewardsViewFromObj(raid);
                    rewardContent.addView(rewardView);
                }
            } else {
                rewardContent.setVisibility(View.GONE);
            }

            if (upcomingHostRewards.size() > 0) {
                upcomingRewardTitle.setVisibility(View.VISIBLE);
                upcomingRewardContent.setVisibility(View.VISIBLE);
                upcomingRewardContent.removeAllViews();
                for (ServerRaid raid : upcomingHostRewards) {
                    View upcomingView = createRewardsViewFromObj(raid);
                    upcomingRewardContent.addView(upcomingView);
                }
            } else {
                upcomingRewardTitle.setVisibility(View.GONE);
                upcomingRewardContent.setVisibility(View.GONE);
            }
            // Fills the newly created duration labels right away instead of leaving them blank.
            updateRewardTimer();
        }
    }

    /**
     * Inflates one reward row, registers its duration label under the raid's full id, and fills
     * the name and host-point texts.
     */
    View createRewardsViewFromObj(ServerRaid raid) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View newView = inflater.inflate(R.layout.host_reward_layout, null);
        TextView rewardLabel = newView.findViewById(R.id.reward_poke_text);
        TextView hostText = newView.findViewById(R.id.reward_host_point_text);
        TextView timerText = newView.findViewById(R.id.reward_duration_text);
        rewardTimerViews.put(raid.getRaidId(), timerText);
        PokemonObject p = DATA_M.getM().pokemonByNumber(raid.pokeNum, raid.form);
        int pokeNum = raid.pokeNum;
        String form = raid.form;
        // A non-empty short form becomes " (Short)" appended to the name.
        String shortForm = DATA_M.getM().getFormShort(form);
        if (!GFun.isEmptyString(shortForm)) shortForm = String.format(" (%s)", shortForm);
        String rewardText = "";
        if (p != null) {
            // A localized name is used when the Pokedex has the Pokemon; otherwise the backup name
            // lookup supplies it.
            rewardText = p.localizedName();
        } else {
            // get the name from backup
            rewardText = DATA_M.getM().getPokemonNameBackup(pokeNum, form);
        }
        final String rewardTextWithForm = String.format("%s%s", rewardText, shortForm);
        Spannable spannable = new SpannableString(rewardTextWithForm);

        int nameBegin = rewardTextWithForm.indexOf(rewardText);
        int nameEnd = nameBegin + rewardText.length();
        if (nameBegin >= 0) {
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), nameBegin, nameEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), nameBegin, nameEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        int formBegin = rewardTextWithForm.indexOf(shortForm);
        int formEnd = formBegin + shortForm.length();
        if (formBegin >= 0) {
            // Mega forms get a dedicated colour; other forms use the same dark colour as the name.
            int shortFormColor = DATA_M.getM().isMegaForm(form) ? R.color.MEGA_COLOR : R.color.dark_black;
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(shortFormColor, getContext())), formBegin, formEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        rewardLabel.setText(spannable, TextView.BufferType.SPANNABLE);
        // Host points are shown as a plain integer.
        String rewardHostText = String.format("%d", raid.hostReward);
        hostText.setText(rewardHostText);

        p = DATA_M.getM().pokemonByNumber(raid.pokeNum, raid.form);
        pokeNum = raid.pokeNum;
        form = raid.form;
        shortForm = DATA_M.getM().getFormShort(form);
        if (!GFun.isEmptyString(shortForm)) shortForm = String.format(" (%s)", shortForm);
        rewardText = "";
        if (p != null) {
            rewardText = p.localizedName();
        } else {
            // get the name from backup
            rewardText = DATA_M.getM().getPokemonNameBackup(pokeNum, form);
        }
        final String rewardRaidAttackerWithForm = String.format("%s%s", rewardText, shortForm);
        spannable = new SpannableString(rewardRaidAttackerWithForm);

        nameBegin = rewardRaidAttackerWithForm.indexOf(rewardText);
        nameEnd = nameBegin + rewardText.length();
        if (nameBegin >= 0) {
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), nameBegin, nameEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), nameBegin, nameEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        formBegin = rewardRaidAttackerWithForm.indexOf(shortForm);
        formEnd = formBegin + shortForm.length();
        if (formBegin >= 0) {
            int shortFormColor = DATA_M.getM().isMegaForm(form) ? R.color.MEGA_COLOR : R.color.dark_black;
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(shortFormColor, getContext())), formBegin, formEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        rewardLabel.setText(spannable, TextView.BufferType.SPANNABLE);
        return newView;
    }

    /**
     * Refreshes every registered duration label from both reward lists; needs both lists non-null,
     * which updateRewardsView has checked before calling it.
     */
    public void updateRewardTimer() {
        for (ServerRaid raid : hostRewardArray) {
            TextView v = rewardTimerViews.get(raid.getRaidId());
            if (v != null) {
                updateTimerLabel(v, raid);
            }
        }
        for (ServerRaid raid : hostRewardUpcomingArray) {
            TextView v = rewardTimerViews.get(raid.getRaidId());
            if (v != null) {
                updateTimerLabel(v, raid);
            }
        }
    }

    /**
     * Times are Unix seconds, with now taken as milliseconds divided by 1000. A positive
     * rewardEndDate gives a countdown; 0 or less shows the maximum-duration text.
     */
    public void updateTimerLabel(TextView timerLabel, ServerRaid raid) {
        String timerText;
        String labelText;
        if (raid.rewardEndDate > 0) {
            long beginDate;
            // status 1: upcoming raid, the reward period starts at its start date
            if (raid.status == 1) {
                beginDate = raid.upcomingDate;
            } else {
                beginDate = (long)(new Date().getTime() / 1000);
            }
            int duration = (int) (raid.rewardEndDate - beginDate);
            if (duration < 0) duration = 0;
            // For 90061 s this gives 1 day with 3661 s left, then 1 hour with 61 s left, then 1
            // minute.
            int day = duration / 86400;
            duration -= day * 86400;

            int h = duration / 3600;
            duration -= h*3600;

            int m = duration/60;

            String day_str = getString(R.string.tl_days);
            // Singular unit words are used only when the count is exactly 1.
            if (day == 1) day_str = getString(R.string.tl_day);

            String h_str = getString(R.string.tl_hours);
            if (h == 1) h_str = getString(R.string.tl_hour);

            String m_str = getString(R.string.tl_minutes);
            if (m == 1) m_str = getString(R.string.tl_minute);

            ArrayList<String> timeBlocks = new ArrayList<>();
            // Days appear when above 0, hours when above 0, and minutes only when there are no
            // days, so 90061 s reads "1 day 1 hour" and 3540 s reads "59 minutes".
            if (day > 0) timeBlocks.add(String.format("%d %s", day, day_str));
            if (h > 0) timeBlocks.add(String.format("%d %s", h, h_str));
            if (day == 0) timeBlocks.add(String.format("%d %s", m, m_str));

            timerText = TextUtils.join(" ", timeBlocks);
            // The prefix reads "duration" for upcoming rewards and "ends in" for current ones.
            if (raid.status == 1) labelText = getString(R.string.duration);
            else labelText = getString(R.string.ends_in);
        } else {
            timerText = getString(R.string.duration_max);
            labelText = getString(R.string.duration);
        }
        String finalString = String.format("%s %s", labelText, timerText);
        Spannable spannable = new SpannableString(finalString);
        // Only the time part is recoloured dark; the prefix keeps the label's own colour.
        int timeBegin = finalString.indexOf(timerText);
        int timeEnd = timeBegin + timerText.length();
        if (timeBegin >= 0) {
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), timeBegin, timeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        timerLabel.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    /**
     * Before the view exists the arguments are stored and replayed by onViewCreated.
     */
    public void setHostRaidPokemon(DefenderPlaceholderObject boss, ArrayList<DefenderPlaceholderObject> potential) {
        if (getView() == null) {
            needToHostRaid = true;
            savedDefender = boss;
            savedPossibleDefender = potential;
            return;
        }
        // An import result always hides the import section and resets the spinner to the
        // placeholder before one of three outcomes is applied.
        setImportSectionVisible(false);
        View multiHostLayout = getView().findViewById(R.id.host_selection_layout);
        TextView singleHostText = getView().findViewById(R.id.host_selection_signle_text);
        TextView multiHostLabel = getView().findViewById(R.id.multi_raid_text);
        selectedDefender = null;
        raidSpinner.setSelection(0);
        // One identified boss: it is shown as fixed text and the spinner is hidden; raidVerified 1
        // makes the spinner listener keep this boss when the placeholder is selected.
        if (boss != null) {
            raidVerified = 1;
            // host raid: import success
            FirebaseAnalytics.getInstance(getContext()).logEvent("host_import_sucess", null);
            multiHostLabel.setVisibility(View.GONE);
            selectedDefender = boss;
            ArrayList<DefenderPlaceholderObject> arrayForm = new ArrayList<>();
            arrayForm.add(boss);
            ArrayList<SpannableString> localizedForm = convertRaidSpannable(arrayForm, false);
            SpannableString ss = localizedForm.get(0);
            singleHostText.setText(ss, TextView.BufferType.SPANNABLE);
            multiHostLayout.setVisibility(View.GONE);
            singleHostText.setVisibility(View.VISIBLE);
            updateManualInputVisible(true);
            updateSendBugReportVisible(true);
        } else if (potential != null && potential.size() > 1) {
            raidVerified = 2;
            // host raid: multiple possible raid
            FirebaseAnalytics.getInstance(getContext()).logEvent("host_import_multi", null);
            multiHostLabel.setVisibility(View.VISIBLE);
            multiHostLayout.setVisibility(View.VISIBLE);
            singleHostText.setVisibility(View.GONE);
            raidSpinner.setSelection(0);
            currentRaidList.clear();
            // "not selected" entry
            currentRaidList.add(new DefenderPlaceholderObject());
            currentRaidList.addAll(potential);
            currentRaidSpannable.clear();
            ArrayList<SpannableString> spans = convertRaidSpannable(currentRaidList, false);
            currentRaidSpannable.addAll(spans);
            currentRaidAdapter.notifyDataSetChanged();
            updateManualInputVisible(true);
            updateSendBugReportVisible(true);
        } else {
            raidVerified = 0;
            // no usable import: pick from the full raid list
            multiHostLabel.setVisibility(View.GONE);
            multiHostLayout.setVisibility(View.VISIBLE);
            singleHostText.setVisibility(View.GONE);
            updateRaidList();
            // Both arguments null is the manual-input path, which also shows the gym team segment
            // so the team can be picked by hand.
            if (boss == null && potential == null) {
                View gymColorTextSection = getView().findViewById(R.id.gym_color_text_section);
                View gymColorSegmentSection = getView().findViewById(R.id.gym_color_segment_section);
                gymColorSegmentSection.setVisibility(View.VISIBLE);
                gymColorTextSection.setVisibility(View.GONE);
                updateSendBugReportVisible(false);
            } else {
                updateSendBugReportVisible(true);
            }
            updateManualInputVisible(true);
        }
        // Final refresh reflects whichever selection the chosen branch left.
        updatePokemonInfo();
    }

    void updateSendBugReportVisible(boolean visible) {
    }

    /**
     * Visible means blue and enabled; otherwise grey and disabled. Nothing happens before the view
     * exists.
     */
    void updateManualInputVisible(boolean visible) {
        View root = getView();
        if (root == null) return;
        Button miButton = root.findViewById(R.id.manual_input);
        getView().findViewById(R.id.manual_input_divider);
        if (visible) {
            miButton.setTextColor(GFun.getColorC(R.color.md_blue_400, getContext()));
            miButton.setEnabled(true);
        } else {
            miButton.setTextColor(GFun.getColorC(R.color.md_grey_400, getContext()));
            miButton.setEnabled(false);
        }
    }

    /**
     * Always reloads from the global raid list.
     */
    public void updateRaidList() {
        updateRaidList(true);
    }

    /**
     * Without forcing, the list reloads only when it holds just the placeholder, for example when
     * raids had not been loaded the first time. Nothing happens before setupRaidListSpinner has
     * created the list.
     */
    public void updateRaidList(boolean forceReloadList) {
        if (currentRaidList == null) return;
        boolean needUpdateRaid = false;
        int listSize = currentRaidList.size();
        if (forceReloadList) {
            needUpdateRaid = true;
        } else if (listSize <= 1) {
            needUpdateRaid = true;
        }
        if (needUpdateRaid) {
            currentRaidList.clear();
            // "not selected" entry
            currentRaidList.add(new DefenderPlaceholderObject());
            populateRaidList();
            // Refilled in place because the adapter holds this same list.
            currentRaidSpannable.clear();
            ArrayList<SpannableString> spans = convertRaidSpannable(currentRaidList, false);
            currentRaidSpannable.addAll(spans);
            currentRaidAdapter.notifyDataSetChanged();
            updatePokemonInfo();
        }
    }

    /**
     * With no view the request is recorded as 1 (show) or 2 (hide) for onViewCreated.
     */
    public void setImportSectionVisible(boolean visible) {
        View scrollLayout = null;
        if (getView() != null) scrollLayout = getView().findViewById(R.id.import_scroll_layout);
        if (scrollLayout != null) {
            if (visible) {
                scrollLayout.setVisibility(View.VISIBLE);
            } else {
                scrollLayout.setVisibility(View.GONE);
            }
        } else {
            if (visible) {
                needSetImportVisible = 1;
            } else {
                needSetImportVisible = 2;
            }
        }
    }

    /**
     * Returns false when no user is signed in.
     */
    boolean isExpressHost() {
        if (SignInManager.manager().signedInUser != null) {
            // check express host status
            return SignInManager.manager().signedInUser.isExpressHost();
        }
        return false;
    }
}
