package com.zalrarix.pokegenie.raidCord;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BaseFragment;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.DefenderPlaceholderObject;
import com.zalrarix.pokegenie.PokeGenieSettings;
import com.zalrarix.pokegenie.Pokefly;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.ScanDetailsActivity;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.zalrarix.pokegenie.signIn.SignInManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import info.hoang8f.android.segmented.SegmentedGroup;
import java.util.ArrayList;

public class RaidCordFragment extends BaseFragment implements RaidAdapterCallback, RaidServerAdapterCallback, RaidLobbyCallback, RaidQueueCallback {


    private boolean weatherBoostSectionVisible = false;

    private DefenderPlaceholderObject lastHostedRaid = null;


    Dialog teamSelectionDialog = null;
    RaidCordRaidSection raidSection = null;

    @Override
    public void startOverlayPressed() {
        // Users who are not signed in get the sign-in prompt and the overlay does not start.
        if (!SignInManager.manager().isSignedIn()) {
            showSignIn();
        } else {
            // Switches to hosting mode and clears any pending verification before the overlay
            // starts.
            DATA_M.getM().hostingRaid = true;
            DATA_M.getM().verifyingRaid = false;
            DATA_M.getM().verifySaveObj = null;
            Bundle bundle = null;
            FirebaseAnalytics.getInstance(getContext()).logEvent("raid_start_overlay", bundle);

            Pokefly fly = Pokefly.getInstance();
            // The overlay instance may not exist yet. When it does, its IV button is turned off so
            // it does not run during hosting.
            if (fly != null) {
                fly.updateIVButtonImage(false);
                fly.setIVisionActive(false);
            }

            ((BaseActivity)getActivity()).startPogoForce();
        }
    }

    void teamPokemonPressedAtIndex(int index, ArrayList<BattlePokemonObject> teams) {
        BattlePokemonObject obj = teams.get(index);
        if (obj.linkedScan != null) {
            int currentIndex = 0;
            int selectedIndex = -1;
            ArrayList<ScanResultObject> scanLinks = new ArrayList<>();
            for (BattlePokemonObject pokemon : teams) {
                if (pokemon.linkedScan != null) {
                    scanLinks.add(pokemon.linkedScan);
                    // Compared by reference, so the match is the exact scan object of the pressed
                    // entry. selectedIndex counts only entries that have a linked scan, so it
                    // indexes scanLinks, not teams. For teams [A (no scan), B, C] with index 2,
                    // scanLinks is [B, C] and selectedIndex is 1.
                    if (pokemon.linkedScan == obj.linkedScan) {
                        selectedIndex = currentIndex;
                    }
                    currentIndex += 1;
                }
            }
            // The scan group and position go through the shared passBy holder, so they must be set
            // before the details screen starts.
            DATA_M.getM().passBy.scanGroupData = scanLinks;
            DATA_M.getM().passBy.scanGroupIndex = selectedIndex;

            Intent i = new Intent(getActivity(), ScanDetailsActivity.class);
            i.putExtra("ScanResultId", obj.linkedScan.id);
            safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(this, i);
        }
    }


    protected View dcLayout = null;
    protected Dialog toDialog = null;
    /**
     * Builds the time_out_modal with the guest instruction image and keeps it in toDialog. Both
     * buttons dismiss it and clear the field.
     */
    public void showTO2Modal() {
        int screenWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout layout = (RelativeLayout)layoutInflater.inflate(R.layout.time_out_modal,null);
        final Dialog r = new Dialog(getContext());
        r.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageView imgView = layout.findViewById(R.id.whats_new_image);
        imgView.setImageResource(R.drawable.raid_instruction_guest);
        // Strips a leading step marker in ASCII "4) " or full-width "4）" form so the text stands
        // alone, e.g. "4) Tap ..." becomes "Tap ...". replace removes every occurrence, not only
        // the first.
        String trimmedStr = getString(R.string.friend_invite_ins_5).replace("4) ", "").replace("4）", "");
        TextView detailsTxt = layout.findViewById(R.id.whats_new_details);
        detailsTxt.setText(trimmedStr);
        TextView instruction = layout.findViewById(R.id.instructions_text);
        instruction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reference is cleared before the instruction modal opens, so a later close
                // press does not dismiss a dialog that is already gone.
                if (toDialog != null) {
                    toDialog.dismiss();
                    toDialog = null;
                }
                ((BaseActivity)getActivity()).showRaidInstructionModal();
            }
        });

        ImageButton closeButton = layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (toDialog != null) {
                    toDialog.dismiss();
                    toDialog = null;
                }
            }
        });

        r.setContentView(layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(r.getWindow().getAttributes());
        lp.width = screenWidth;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The size is applied after show(), taking the window's current attributes, so the dialog
        // is the screen width less 30dp. On a 1080px screen at density 3 that is 1080 - 90 = 990px
        // wide.
        r.show();
        r.getWindow().setAttributes(lp);
        toDialog = r;
    }

    /**
     * Same modal without the image override, built from the host instruction text. Its instruction
     * link opens the instruction modal with argument 1.
     */
    public void showTOhModal() {
        int screenWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout layout = (RelativeLayout)layoutInflater.inflate(R.layout.time_out_modal,null);
        final Dialog r = new Dialog(getContext());
        r.requestWindowFeature(Window.FEATURE_NO_TITLE);
        String trimmedStr = getString(R.string.host_raid_ins_5).replace("4) ", "").replace("4）", "");
        TextView detailsTxt = layout.findViewById(R.id.whats_new_details);
        detailsTxt.setText(trimmedStr);
        TextView instruction = layout.findViewById(R.id.instructions_text);
        instruction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (toDialog != null) {
                    toDialog.dismiss();
                    toDialog = null;
                }
                ((BaseActivity)getActivity()).showRaidInstructionModal(1);
            }
        });

        ImageButton closeButton = layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (toDialog != null) {
                    toDialog.dismiss();
                    toDialog = null;
                }
            }
        });

        r.setContentView(layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(r.getWindow().getAttributes());
        lp.width = screenWidth;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        r.show();
        r.getWindow().setAttributes(lp);
        toDialog = r;
    }


    // ==========================================================================
    //                            MODALS
    // ==========================================================================

    public void showTeamSelectionModal() {
        int screenWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout layout = (RelativeLayout)layoutInflater.inflate(R.layout.select_team_modal,null);
        final Dialog r = new Dialog(getContext());
        r.requestWindowFeature(Window.FEATURE_NO_TITLE);

        PokeGenieSettings settings = PokeGenieSettings.getInstance(getContext());
        layout.findViewById(R.id.mystic_section).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Team values written here are 0, 1 and 2 for the three sections and -1 for no
                // team.
                settings.setPlayerTeam(0);
                if (teamSelectionDialog != null) {
                    teamSelectionDialog.dismiss();
                    teamSelectionDialog = null;
                }
            }
        });

        layout.findViewById(R.id.valor_section).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.setPlayerTeam(1);
                if (teamSelectionDialog != null) {
                    teamSelectionDialog.dismiss();
                    teamSelectionDialog = null;
                }
            }
        });
        layout.findViewById(R.id.instinct_section).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.setPlayerTeam(2);
                if (teamSelectionDialog != null) {
                    teamSelectionDialog.dismiss();
                    teamSelectionDialog = null;
                }
            }
        });
        layout.findViewById(R.id.no_team_section).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.setPlayerTeam(-1);
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    // This local settings hides the PokeGenieSettings captured above for the rest
                    // of the block. The flag is keyed per account as NO_TEAM_<uid> and is written
                    // only when a user is signed in. commit writes synchronously.
                    SharedPreferences settings = getContext().getSharedPreferences("Poke_Genie_pref", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    String key = String.format("NO_TEAM_%s", user.getUid());
                    editor.putInt(key, 1);
                    editor.commit();
                }
                if (teamSelectionDialog != null) {
                    teamSelectionDialog.dismiss();
                    teamSelectionDialog = null;
                }
            }
        });

        ImageButton closeButton = layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (teamSelectionDialog != null) {
                    teamSelectionDialog.dismiss();
                    teamSelectionDialog = null;
                }
            }
        });

        r.setContentView(layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(r.getWindow().getAttributes());
        lp.width = screenWidth;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        r.show();
        r.getWindow().setAttributes(lp);
        teamSelectionDialog = r;
    }

    void startHost(DefenderPlaceholderObject obj) {
        addLoader();
        // The raid is recorded and the loader added before the host request is sent.
        lastHostedRaid = obj;
        hostRaidServer(obj, getAllRaidsList());

    }


    public void updateContentBottom() {
        // Returns when the fragment is detached, because getResources and getActivity below need a
        // context.
        if (getContext() == null) {
            return;
        }

        int leagueBackgroundHeight = 0;
        // 50dp of bottom margin keeps content above the ad banner. With ads disabled the margin
        // stays 0 and the banner is hidden.
        if (!DATA_M.getM().disableAds) {
            leagueBackgroundHeight = GFun.dp2px(getResources(), 50);
        } else {
            LinearLayout ad = getActivity().findViewById(R.id.adbackground);
            ad.setVisibility(View.GONE);
        }
        View v = getView();

        LinearLayout weatherLayout = v.findViewById(R.id.weather_boost_preference_section);
        ViewGroup.MarginLayoutParams weatherLp = (ViewGroup.MarginLayoutParams) weatherLayout.getLayoutParams();
        weatherLp.setMargins(weatherLp.leftMargin, weatherLp.topMargin, weatherLp.rightMargin, leagueBackgroundHeight);
        weatherLayout.setLayoutParams(weatherLp);

        int pokemonListBottomPadding = 0;
        // The weather section is kept only for signed-in VIP members. The 90dp list padding keeps
        // the last rows clear of it. The else branch only hides it and never makes it visible
        // again.
        if (isRaidVIPMember() && SignInManager.manager().isSignedIn()) {
            weatherBoostSectionVisible = true;
            pokemonListBottomPadding = GFun.dp2px(getResources(), 90);
        } else {
            weatherLayout.setVisibility(View.GONE);
            weatherBoostSectionVisible = false;
        }
        if (raidSection != null && raidSection.listView != null) {
            raidSection.listView.setPadding(0, 0, 0, pokemonListBottomPadding);
        }

        LinearLayout containerView = v.findViewById(R.id.pager_contentView);
        ViewGroup.MarginLayoutParams containerLp = (ViewGroup.MarginLayoutParams) containerView.getLayoutParams();
        containerLp.setMargins(containerLp.leftMargin, containerLp.topMargin, containerLp.rightMargin, leagueBackgroundHeight);
        containerView.setLayoutParams(containerLp);
    }


    private ServerRaid savedRaidDmg = null;
    private ServerRaid savedRaidDmgOther = null;
    void updateDamageParticipateRequirements() {
        // Nothing is updated until both the dialog layout and a saved raid exist.
        if (dcLayout != null && savedRaidDmg != null) {
            SegmentedGroup segmentGroup = dcLayout.findViewById(R.id.join_host_segment);
            View checkedView = segmentGroup.findViewById(segmentGroup.getCheckedRadioButtonId());
            int checkedIndex = 0;
            if (checkedView != null) {
                // The join/host segment is read only when the raid has host join requirements.
                // Otherwise checkedIndex stays 0 and the damage path is always used.
                if (savedRaidDmg.hostJoinRequirement.size() > 0) {
                    checkedIndex = segmentGroup.indexOfChild(checkedView);
                }
            }

            SegmentedGroup groupSize = dcLayout.findViewById(R.id.group_size_segment);
            View groupSizeCheckedView = groupSize.findViewById(groupSize.getCheckedRadioButtonId());
            int groupSizeCheckedIndex = 0;
            if (groupSizeCheckedView != null) {
                groupSizeCheckedIndex = groupSize.indexOfChild(groupSizeCheckedView);
            }

            SegmentedGroup joinTrainers = dcLayout.findViewById(R.id.additional_traienrs_segment);
            View joinTrainersView = joinTrainers.findViewById(joinTrainers.getCheckedRadioButtonId());
            int joinTrainersCheckedIndex = 0;
            if (joinTrainersView != null) {
                joinTrainersCheckedIndex = joinTrainers.indexOfChild(joinTrainersView);
            }

            TextView dmgTextView = dcLayout.findViewById(R.id.requirement_damage_contribution);
            TextView lvlTextView = dcLayout.findViewById(R.id.requirement_trainer_level);

            boolean hostRequirementShow = false;
            boolean noRequirement = false;
            if (checkedIndex == 0) {
                ServerRaid raid = savedRaidDmg;
                // Group size index 1 switches to savedRaidDmgOther. Every other index uses
                // savedRaidDmg.
                if (groupSizeCheckedIndex == 1) {
                    raid = savedRaidDmgOther;
                }

                // The level line is shown only for values from 1 to 50. Values of 0, below 0 or
                // above 50 count as having no level requirement.
                if (raid.damageVerificationLevelRequirement > 0 && raid.damageVerificationLevelRequirement <= 50) {
                    hostRequirementShow = true;
                }

                // At zero or below, only the damage line changes and noRequirement hides the level
                // row. The level text keeps whatever it held before.
                if (raid.damageDealtRequired <= 0) {
                    String damageStr = getString(R.string.no_requirements);
                    dmgTextView.setText(new SpannableString(damageStr), TextView.BufferType.SPANNABLE);
                    noRequirement = true;
                } else {
                    // For 25 this gives "25%" and a line like "Damage contribution: 25%", with
                    // only "25%" bolded.
                    String dmgString = String.format("%d%%", raid.damageDealtRequired);
                    String damageStr = String.format("%s: %s", getString(R.string.damage_contribution), dmgString);
                    Spannable damageText = new SpannableString(damageStr);
                    // indexOf finds the first match. If the localized label already contains the
                    // same text, the bold span lands there. A start below 0 leaves the text
                    // unstyled.
                    int start = damageStr.indexOf(dmgString);
                    int end = start + dmgString.length();
                    if (start >= 0) {
                        damageText.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        damageText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    dmgTextView.setText(damageText, TextView.BufferType.SPANNABLE);

                    if (hostRequirementShow) {
                        // For a level of 40 this reads "≥ 40".
                        String lvlString = String.format("≥ %d", raid.damageVerificationLevelRequirement);
                        String lvlStr = String.format("%s: %s", getString(R.string.trainer_level), lvlString);
                        Spannable levelText = new SpannableString(lvlStr);
                        start = lvlStr.indexOf(lvlString);
                        end = start + lvlString.length();
                        if (start >= 0) {
                            levelText.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            levelText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        lvlTextView.setText(levelText, TextView.BufferType.SPANNABLE);
                    }
                }
            } else {
                // joinTrainersCheckedIndex indexes hostJoinRequirement. It is 0 when nothing is
                // checked, so that list needs at least one entry on this path.
                if (checkedIndex == 1 && joinTrainersCheckedIndex >= 0) {
                    ServerRaidHostRequirement requirement = savedRaidDmg.hostJoinRequirement.get(joinTrainersCheckedIndex);

                    if (requirement.requireLevel > 0 && requirement.requireLevel <= 50) {
                        hostRequirementShow = true;
                    }
                    // the trainer level line is only shown for status 0
                    noRequirement = requirement.status != 0;
                    // Status 1 shows no requirements and -1 shows that additional trainers are
                    // required. Any other value shows the damage share and, if it applies, the
                    // level.
                    if (requirement.status == 1) {
                        String damageStr = getString(R.string.no_requirements);
                        dmgTextView.setText(new SpannableString(damageStr), TextView.BufferType.SPANNABLE);
                    } else if (requirement.status == -1) {
                        String damageStr = getString(R.string.additional_trainers_required);
                        dmgTextView.setText(new SpannableString(damageStr), TextView.BufferType.SPANNABLE);
                    } else {
                        String dmgString = String.format("%d%%", requirement.requireJoin);
                        String damageStr = String.format("%s: %s", getString(R.string.damage_contribution), dmgString);
                        Spannable damageText = new SpannableString(damageStr);
                        int start = damageStr.indexOf(dmgString);
                        int end = start + dmgString.length();
                        if (start >= 0) {
                            damageText.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            damageText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        dmgTextView.setText(damageText, TextView.BufferType.SPANNABLE);

                        if (hostRequirementShow) {
                            String lvlString = String.format("≥ %d", requirement.requireLevel);
                            String lvlStr = String.format("%s: %s", getString(R.string.trainer_level), lvlString);
                            Spannable levelText = new SpannableString(lvlStr);
                            start = lvlStr.indexOf(lvlString);
                            end = start + lvlString.length();
                            if (start >= 0) {
                                levelText.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                levelText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            lvlTextView.setText(levelText, TextView.BufferType.SPANNABLE);
                        }
                    }

                }
            }


            View orHeader = dcLayout.findViewById(R.id.or_header);
            View paddingView = dcLayout.findViewById(R.id.damage_section_padding);

            // savedRaidDmg is already non-null here because of the outer check. The section counts
            // as in use if the raid splits or has host join requirements.
            boolean requirementDamageVisible = (savedRaidDmg != null && (savedRaidDmg.splitNum > 0 || savedRaidDmg.hostJoinRequirement.size() > 0));

            // The level row and the "or" header appear only together, and only when a level
            // applies and a damage requirement exists. Otherwise the header becomes INVISIBLE, not
            // GONE, while the damage section is in use, and the padding view takes the freed
            // space.
            if (hostRequirementShow && !noRequirement) {
                orHeader.setVisibility(View.VISIBLE);
                lvlTextView.setVisibility(View.VISIBLE);
                paddingView.setVisibility(View.GONE);
            } else {
                lvlTextView.setVisibility(View.GONE);
                if (requirementDamageVisible) {
                    orHeader.setVisibility(View.INVISIBLE);
                    paddingView.setVisibility(View.VISIBLE);
                } else {
                    paddingView.setVisibility(View.GONE);
                    orHeader.setVisibility(View.GONE);
                }
            }
        }
    }
}
