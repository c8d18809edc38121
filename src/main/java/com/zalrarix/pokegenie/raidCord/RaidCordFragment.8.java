package com.zalrarix.pokegenie.raidCord;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zalrarix.pokegenie.BaseFragment;
import com.zalrarix.pokegenie.BattleSimulator.BattleSimulatorManager;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.DefenderPlaceholderObject;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.signIn.SignInManager;

import info.hoang8f.android.segmented.SegmentedGroup;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hosts the raid list and the damage-contribution modal. It opens the modal after a fast battle
 * estimate of the player's share of raid damage.
 */
public class RaidCordFragment extends BaseFragment implements RaidAdapterCallback, RaidServerAdapterCallback, RaidLobbyCallback, RaidQueueCallback {
    public String generalSearchPasteString = null;
    RaidCordHostSection hostSection = null;
    public ArrayList<DefenderPlaceholderObject> pokemonAllRaidArray = null;

    /**
     * Keyed by the raid's simple id. Only the first two entries of each list are read, as the two
     * group-size variants of a split raid.
     */
    public HashMap<String, ArrayList<ServerRaid>> splitDamageVerifyRequiremnt;

    protected Dialog dcDialog = null;
    protected View dcLayout = null;
    private ServerRaid savedRaidDmg = null;
    private ServerRaid savedRaidDmgOther = null;
    private RaidEstimateResultObj savedResult = null;

    public void showDamageContributionModal(ServerRaid raid, RaidEstimateResultObj result, final boolean fromHost) {
        if (null == SignInManager.manager().signedInUser) {
            return;
        }

        // Later code calls size() on this list unconditionally, so null is replaced with an empty
        // list.
        if (null == raid.hostJoinRequirement) {
            raid.hostJoinRequirement = new ArrayList<ServerRaidHostRequirement>();
        }

        // Turns the fraction into a percentage so it can be compared with the integer percent
        // thresholds, e.g. 0.1237 becomes 12.37.
        double damageDealt = result.damageDealt * 100;
        // Checked against the raid as passed in, before any split swap below replaces it with the
        // first split entry.
        boolean verified = checkPass(raid, damageDealt, null);

        // Split raids: show the first entry, preselect the group size that matches the given raid
        final ServerRaid raidFinal = raid;
        ServerRaid raidOtherLocal = null;
        int savedRaidIndex = 0;
        // For split raids the modal always shows the first entry of the stored pair.
        // savedRaidIndex preselects the second group-size segment when the caller's raid has the
        // other splitNum. When splitNum > 0 the group-size block below reads raidOtherLocal, so
        // the map must hold at least two entries for this raid.
        if (raid.splitNum > 0) {
            ArrayList<ServerRaid> arr = splitDamageVerifyRequiremnt.get(raid.getRaidIdSimple());
            if (null != arr && arr.size() >= 2) {
                raidOtherLocal = arr.get(1);
                raid = arr.get(0);
                if (raid.splitNum != raidFinal.splitNum) {
                    savedRaidIndex = 1;
                }
            }
        }

        // Kept on the fragment for the segment listeners while the modal is open. The dismiss
        // listener clears them.
        savedRaidDmg = raid;
        savedRaidDmgOther = raidOtherLocal;
        savedResult = result;

        // Modal width is the screen width less a 10dp margin. It is applied after show() below.
        int screenWidth = (int)(GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 10));

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.damage_contribution_modal, null);
        Dialog d = new Dialog(getContext());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dcDialog = d;
        dcLayout = rl;

        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dlg) {
                dcLayout = null;
                dcDialog = null;
                savedRaidDmg = null;
                savedRaidDmgOther = null;
                savedResult = null;
            }
        });

        ImageButton ib = rl.findViewById(R.id.close_button);
        ib.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // dismiss() also triggers the dismiss listener, which clears the rest of the modal
                // state.
                if (null != dcDialog) {
                    dcDialog.dismiss();
                    dcDialog = null;
                }
            }
        });

        TextView textView = (TextView) rl.findViewById(R.id.poke_name_text);
        String pokeName;
        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(raid.pokeNum, raid.form);
        if (null == pokemon) {
            pokeName = DATA_M.getM().getPokemonNameBackup(raid.pokeNum, raid.form);
        } else {
            pokeName = pokemon.localizedName();
        }

        String formSuffix = "";
        if (!GFun.isNormalForm(raid.form)) {
            formSuffix = String.format(" (%s)", GFun.localizedForm(raid.form, getContext()));
        }
        String catString = String.format("%s%s", pokeName, formSuffix);
        Spannable spanRichText = new SpannableString(catString);

        // catString starts with pokeName, so this is always 0.
        int temIndex = catString.indexOf(pokeName, 0);
        int temEndIndex = temIndex + pokeName.length();

        spanRichText.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanRichText.setSpan(new StyleSpan(Typeface.BOLD), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!GFun.isEmptyString(formSuffix)) {
            boolean isMega = DATA_M.getM().isMegaForm(raid.form);
            // Searching from the end of the name keeps a name that contains the suffix text from
            // matching first.
            temIndex = catString.indexOf(formSuffix, temEndIndex);
            temEndIndex = temIndex + formSuffix.length();
            if (temIndex >= 0) {
                int color = GFun.getColorC(R.color.text_grey, getContext());
                if (isMega) {
                    color = GFun.getColorC(R.color.MEGA_COLOR, getContext());
                }
                spanRichText.setSpan(new ForegroundColorSpan(color), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanRichText.setSpan(new RelativeSizeSpan(0.8421f), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(spanRichText, TextView.BufferType.SPANNABLE);

        String s = "";
        boolean scanButton = false;
        if (raid.damageDealtRequired > 0 && !verified) {
            scanButton = true;
            s = "";
            s += getString(R.string.dc_message_t5_1);
            s += " ";
        }

        if (scanButton) {
            s += getString(R.string.dc_message_t5_2);
        }

        textView = (TextView)rl.findViewById(R.id.top_text);
        if (s.length() > 0) {
            textView.setText(s);
            textView.setVisibility(View.VISIBLE);
        }
        else {
            textView.setVisibility(View.GONE);
        }

        textView = (TextView) rl.findViewById(R.id.verification_bonus_text);
        // The bonus note is hidden when the scan prompt is shown for a split raid or one with host
        // requirements.
        if (scanButton && (raid.splitNum > 0 || raid.hostJoinRequirement.size() > 0)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }

        textView = (TextView) rl.findViewById(R.id.dv_bonus_label_text);
        textView.setText(getString(R.string.damage_verification_bonus) + ":");
        textView.setMaxWidth(GFun.getScreenWidth() - GFun.dp2px(getResources(), 160));
        textView = (TextView) rl.findViewById(R.id.dv_bonus_text);
        textView.setText(String.format("%d", raid.damageVerificationBonus));

        View v = rl.findViewById(R.id.join_requirement_section);
        if (raid.damageDealtRequired > 0) {
            v.setVisibility(View.VISIBLE);

            textView = (TextView) rl.findViewById(R.id.join_requirement_title_text);
            SegmentedGroup segmentedHost = (SegmentedGroup) rl.findViewById(R.id.join_host_segment);
            if (raid.hostJoinRequirement.size() > 0) {
                textView.setText(getString(R.string.requirements_to_participate));
                segmentedHost.setVisibility(View.VISIBLE);

                // Segment 1 is preselected when opened from the host side, segment 0 otherwise.
                if (fromHost) {
                    View buttonView = segmentedHost.getChildAt(1);
                    RadioButton rButton = (RadioButton) buttonView;
                    rButton.setChecked(true);
                }
                else {
                    View buttonView = segmentedHost.getChildAt(0);
                    RadioButton rButton = (RadioButton) buttonView;
                    rButton.setChecked(true);
                }
                // The listener is attached only after the initial check, so preselecting a segment
                // does not fire it. The matching update runs once, explicitly, near the end of
                // this method.
                segmentedHost.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        dvHostJoinSwitched();
                    }
                });
            } else {
                textView.setText(getString(R.string.requirements_to_join));
                segmentedHost.setVisibility(View.GONE);
            }

            View groupSizeHeader = rl.findViewById(R.id.groud_size_header);
            segmentedHost = (SegmentedGroup) rl.findViewById(R.id.group_size_segment);
            if (raid.splitNum > 0) {
                groupSizeHeader.setVisibility(View.VISIBLE);
                segmentedHost.setVisibility(View.VISIBLE);

                String s11 = ServerRaid.displayStringForSplitNum(raid.splitNum, raid.splitUpper, raid.splitMin);
                ServerRaid splitRestriction2 = raidOtherLocal;
                String s12 = ServerRaid.displayStringForSplitNum(splitRestriction2.splitNum, splitRestriction2.splitUpper, splitRestriction2.splitMin);

                RadioButton rButton = (RadioButton) rl.findViewById(R.id.seg_size_lower);
                rButton.setText(s11);

                rButton = (RadioButton) rl.findViewById(R.id.seg_size_upper);
                rButton.setText(s12);

                View buttonView = segmentedHost.getChildAt(savedRaidIndex);
                RadioButton rButton11 = (RadioButton) buttonView;
                rButton11.setChecked(true);

                segmentedHost.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        updateDamageParticipateRequirements();
                    }
                });
            }
            else {
                groupSizeHeader.setVisibility(View.GONE);
                segmentedHost.setVisibility(View.GONE);
            }

            if (raid.hostJoinRequirement.size() > 0) {
                ArrayList<String> showArray = new ArrayList<String>();

                int count = 0;
                ServerRaidHostRequirement hostReq;
                ServerRaidHostRequirement hostReqNext;
                String display;
                // Builds one label per host requirement and expects ascending addtionalTrainers. A
                // gap to the next entry becomes a range ending one below it; the last entry is
                // open-ended. For counts 0, 1, 3, 6 the labels are "0", "1—2", "3—5" and "≥ 6".
                while (count < raid.hostJoinRequirement.size()) {
                    hostReq = raid.hostJoinRequirement.get(count);
                    display = String.format("%d", hostReq.addtionalTrainers);
                    count++;
                    if (count < raid.hostJoinRequirement.size()) {
                        hostReqNext = raid.hostJoinRequirement.get(count);
                        if (hostReqNext.addtionalTrainers - 1 > hostReq.addtionalTrainers) {
                            display = String.format("%d—%d", hostReq.addtionalTrainers, hostReqNext.addtionalTrainers - 1);
                        }
                    }
                    else {
                        display = String.format("≥ %d", hostReq.addtionalTrainers);
                    }

                    showArray.add(display);
                }

                segmentedHost = (SegmentedGroup) rl.findViewById(R.id.additional_traienrs_segment);
                for (String item : showArray) {
                    RadioButton rdbtn = (RadioButton) inflater.inflate(R.layout.segment_radio_button, segmentedHost, false);
                    rdbtn.setText(item);
                    segmentedHost.addView(rdbtn);
                }
                // Called once, after all buttons are added, so the segment styling reflects the
                // final number of segments.
                segmentedHost.updateBackground();

                int indexToCheck = 0;
                // The host-side selection mirrors the trainer count already chosen in the host
                // section, when one exists.
                if (fromHost && null != hostSection) {
                    indexToCheck = raid.getHostRequirementIndex(hostSection.getNumAdditionalTrainersIndex());
                }
                View buttonView = segmentedHost.getChildAt(indexToCheck);
                RadioButton rButton = (RadioButton) buttonView;
                rButton.setChecked(true);
                segmentedHost.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        updateDamageParticipateRequirements();
                    }
                });
            }

            textView = (TextView) rl.findViewById(R.id.requirement_damage_contribution);
            String valueString = String.format("%d%%", raid.damageDealtRequired);
            String totalString = String.format("%s: %s", getString(R.string.damage_contribution), valueString);
            Spannable spanRichText11 = new SpannableString(totalString);

            temIndex = totalString.indexOf(valueString);
            temEndIndex = temIndex + valueString.length();

            if (temIndex >= 0) {
                spanRichText11.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanRichText11.setSpan(new StyleSpan(Typeface.BOLD), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(spanRichText11, TextView.BufferType.SPANNABLE);

            View requirementOr = rl.findViewById(R.id.or_header);

            textView = (TextView) rl.findViewById(R.id.requirement_trainer_level);
            boolean ignoreLevel = false;
            if (null != SignInManager.manager().signedInUser) {
                ignoreLevel = SignInManager.manager().signedInUser.isLevelBanned(raid);
                if (!ignoreLevel && null != raidOtherLocal) {
                    ignoreLevel = SignInManager.manager().signedInUser.isLevelBanned(raidOtherLocal);
                }
            }
            // The level alternative appears only for a requirement from 1 to 50. It is dimmed when
            // the user is level-banned for either split entry.
            if (raid.damageVerificationLevelRequirement <= 0 || raid.damageVerificationLevelRequirement > 50) {
                requirementOr.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
            }
            else {
                requirementOr.setVisibility(View.VISIBLE);
                textView.setVisibility(View.VISIBLE);
                if (ignoreLevel) {
                    requirementOr.setAlpha(0.4f);
                    textView.setAlpha(0.4f);
                }
                valueString = String.format("≥ %d", raid.damageVerificationLevelRequirement);
                totalString = String.format("%s: %s", getString(R.string.trainer_level), valueString);
                spanRichText = new SpannableString(totalString);

                temIndex = totalString.indexOf(valueString);
                temEndIndex = temIndex + valueString.length();

                if (temIndex >= 0) {
                    spanRichText.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanRichText.setSpan(new StyleSpan(Typeface.BOLD), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                textView.setText(spanRichText, TextView.BufferType.SPANNABLE);
            }
        }
        else {
            v.setVisibility(View.GONE);
        }

        // Runs the update the segment listeners would run, now that every segment has its initial
        // selection.
        if (raid.hostJoinRequirement.size() > 0) {
            dvHostJoinSwitched();
        } else {
            updateDamageParticipateRequirements();
        }

        // Relies on the early return at the top for a non-null signed-in user.
        int verificationLevel = SignInManager.manager().signedInUser.getVerificationLevelForId(raid.getRaidIdSimple());

        int mdAmber700 = GFun.getColorC(R.color.md_amber_700, getContext());
        int green = GFun.getColorC(R.color.md_green, getContext());
        int mdGrey400 = GFun.getColorC(R.color.md_grey_400, getContext());
        int blackColor = GFun.getColorC(R.color.dark_black, getContext());

        // 3
        ImageView imageView = (ImageView) rl.findViewById(R.id.damage_3_image);
        textView = (TextView) rl.findViewById(R.id.damage_3_text);
        textView.setText(String.format("%d%%", raid.damageVerificationLevel3));
        int color = mdGrey400;
        boolean level3Achieved = false;
        boolean man3 = false;
        if (verificationLevel >= 3) {
            level3Achieved = true;
            color = green;
        } else {
            if (damageDealt >= raid.damageVerificationLevel3) {
                man3 = true;
                level3Achieved = true;
                color = mdAmber700;
            }
        }
        textView.setTextColor(color);
        imageView.setColorFilter(GFun.colorFilterFromColor(color));

        // 2
        boolean level2Achieved = false;
        imageView = (ImageView) rl.findViewById(R.id.damage_2_image);
        textView = (TextView) rl.findViewById(R.id.damage_2_text);
        textView.setText(String.format("%d%%", raid.damageVerificationLevel2));
        color = mdGrey400;
        // Exactly 2, not at least 2: a verification level of 3 sets level3Achieved above, so this
        // tier shows black rather than green.
        if (verificationLevel == 2) {
            level2Achieved = true;
            color = green;
        } else {
            if (level3Achieved) {
                color = blackColor;
            } else if (damageDealt >= raid.damageVerificationLevel2) {
                level2Achieved = true;
                man3 = true;
                color = mdAmber700;
            }
        }
        textView.setTextColor(color);
        imageView.setColorFilter(GFun.colorFilterFromColor(color));

        // 1
        imageView = (ImageView) rl.findViewById(R.id.damage_1_image);
        textView = (TextView) rl.findViewById(R.id.damage_1_text);
        textView.setText(String.format("%d%%", raid.damageVerificationLevel1));
        color = mdGrey400;
        if (verificationLevel == 1) {
            color = green;
        } else {
            if (level3Achieved || level2Achieved) {
                color = blackColor;
            } else if (damageDealt >= raid.damageVerificationLevel1) {
                man3 = true;
                color = mdAmber700;
            }
        }
        textView.setTextColor(color);
        imageView.setColorFilter(GFun.colorFilterFromColor(color));

        textView = (TextView) rl.findViewById(R.id.damage_dealt_text);
        if (damageDealt > 0) {
            textView.setVisibility(View.VISIBLE);

            // Floors to one decimal so the shown figure never rounds up past the real damage, e.g.
            // 12.37 shows as "12.3%".
            String dealtString = String.format("%.1f%%", Math.floor(damageDealt * 10.0) / 10.0);
            String dealtTotalString = String.format("%s: %s", getString(R.string.damage_contribution_based_on_scan_entry), dealtString);
            Spannable dealtSpan = new SpannableString(dealtTotalString);

            temIndex = dealtTotalString.indexOf(dealtString);
            temEndIndex = temIndex + dealtString.length();

            if (temIndex >= 0) {
                dealtSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                dealtSpan.setSpan(new StyleSpan(Typeface.BOLD), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                dealtSpan.setSpan(new RelativeSizeSpan(1.133f), temIndex, temEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(dealtSpan, TextView.BufferType.SPANNABLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        textView = (TextView) rl.findViewById(R.id.verification_final_step_text);
        // Shown only when the scanned damage meets a tier that is not yet verified.
        if (man3) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        Button clButton = (Button) rl.findViewById(R.id.verify_now_button);
        if (verificationLevel >= 3) {
            clButton.setText(getString(R.string.view_damage_contribution));
            clButton.setBackgroundTintList(ColorStateList.valueOf(GFun.getColorC(R.color.md_blue, getContext())));
        } else {
            // Offers "improve" only when no tier was met by the scan and there is either a scanned
            // damage or an existing verification. With nothing scanned and nothing verified, or
            // with a tier newly met, it offers "verify now".
            if (!man3 && !(damageDealt <= 0 && verificationLevel == 0)) {
                clButton.setText(getString(R.string.improve_damage_contribution));
                clButton.setBackgroundTintList(ColorStateList.valueOf(GFun.getColorC(R.color.md_blue, getContext())));
            } else {
                clButton.setText(getString(R.string.verify_now));
                clButton.setBackgroundTintList(ColorStateList.valueOf(GFun.getColorC(R.color.md_green, getContext())));
            }
        }

        final ServerRaid raidFinal11 = raid;
        final boolean man3Fnal = man3;
        clButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (null != dcDialog) {
                    dcDialog.dismiss();
                    dcDialog = null;
                }

                DamageVerificationSaveObj obj = new DamageVerificationSaveObj();
                obj.raid = raidFinal11;
                obj.result = result;
                obj.generalSearchPasteString = generalSearchPasteString;
                obj.pokemonAllRaidArray = pokemonAllRaidArray;
                obj.startOnVerified = man3Fnal;
                // The raid passed on is the first split entry, which may differ from the raid the
                // caller gave.
                DATA_M.getM().passBy.damageVerificationSaveObj = obj;
                Intent intent = new Intent(getActivity(), DamageVerificationActivity.class);
                safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(RaidCordFragment.this, intent);
            }
        });

        d.setContentView(rl);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(d.getWindow().getAttributes());
        layoutParams.width = screenWidth;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Attributes are set after show() so the shown window takes the computed width.
        d.show();
        d.getWindow().setAttributes(layoutParams);
    }

    void showDamageContributionModal(final ServerRaid raid, final boolean fromHost) {
        // Cleared first so a string generated for an earlier raid is not handed on with this one.
        generalSearchPasteString = null;
        BattlePokemonObject battleRaidBoss = new BattlePokemonObject();
        battleRaidBoss.initWithRaidBossNum(raid.pokeNum, raid.form, raid.teir);
        DATA_M.getM().battleM.generateGeneralTopCountersSearchString(battleRaidBoss, 30, null,
                new BattleSimulatorManager.PasteHandler() {
                    @Override
                    public void finished(String pasteString) {
                        generalSearchPasteString = pasteString;
                    }
                });

        DATA_M.getM().battleM.startSimulationForDefenderFast(raid, new BattleSimulatorManager.SimFastHandler() {
            @Override
            public void finished(final RaidEstimateResultObj results) {
                // A null estimate leaves the modal unopened.
                if (null != results) {
                    showDamageContributionModal(raid, results, fromHost);
                }
            }
        });
    }
}
