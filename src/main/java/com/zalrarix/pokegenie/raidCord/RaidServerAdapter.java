/*
 * Builds one list row per ServerRaid. A row view is inflated and given its fixed styling only when
 * no recycled view is supplied, and every call to getView then rebinds each section for the
 * current raid: group size, damage contribution, boss catch CP at levels 20 and 25, weather boost
 * icons, raid status, lobby or queue details, and the action button. The damage contribution text
 * comes from an asynchronous fast battle simulation, and its callback compares the row's tag with
 * the raid id before touching the row. The raid object itself carries state between steps:
 * hasPassed and buttonRaidNow are written during binding and read by updateRaidNowButton, which
 * runs at the end of getView and again when the simulation finishes. Taps are forwarded to an
 * optional RaidServerAdapterCallback.
 */
package com.zalrarix.pokegenie.raidCord;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.zalrarix.pokegenie.BattleSimulator.BattleSimulatorManager;
import com.zalrarix.pokegenie.BattleSimulator.PokemonInfoView;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.signIn.SignInManager;

import java.util.ArrayList;
import java.util.Date;

import static com.zalrarix.pokegenie.pokegenie.GFun.capitalizeFully;
import static com.zalrarix.pokegenie.pokegenie.GFun.getColorC;
import static com.zalrarix.pokegenie.pokegenie.GFun.weatherImageIdForWeather;

/**
 * Raw ArrayAdapter whose items are cast to ServerRaid in getView, so the list passed in must hold
 * only ServerRaid objects.
 */
public class RaidServerAdapter extends ArrayAdapter {
    
    /**
     * Context used for string, color and dimension lookups and for alert dialogs; it is the same
     * context given to the ArrayAdapter constructor.
     */
    private Context mContext = null;
    public GFun.SortType sortType;
    public boolean pvp;
    /**
     * Receiver for row taps. It may be null, and every forwarding path checks for null before
     * calling it, so rows still render without a listener.
     */
    public RaidServerAdapterCallback callback;
    
    /**
     * The raid list becomes the adapter's data, read back through getItem, and every row uses the
     * raid_server_cell layout.
     */
    public RaidServerAdapter(Context context, ArrayList<ServerRaid> raidAdvices, RaidServerAdapterCallback cb){
        super(context, R.layout.raid_server_cell, raidAdvices);
        this.mContext = context;
        this.callback = cb;
    }

    /**
     * Decides whether a raid row shows the damage contribution section. A remote-capable raid
     * qualifies only at tier 5 or higher, with a stored trainer level of at least 20, while a user
     * is signed in. For example, a tier 5 raid with trainer level 19 returns false, and a tier 3
     * raid returns false at any level.
     */
    public static boolean showDamageContribution(final ServerRaid raid) {
        int teir = raid.teir;

        // Raids without remote play have no damage contribution challenge
        if(raid.noRemoteRaid)
            return false;

        // All three conditions must hold; the tier check runs first, so for lower tiers the
        // trainer level and sign-in state are never read.
        return teir >= 5 && DATA_M.getM().trainerLevel >= 20 && SignInManager.manager().isSignedIn();
    }

    /**
     * Returns true when the simulated damage reaches a verification threshold above the user's
     * current verification level, which makes the damage number amber. Traced with thresholds 10,
     * 20 and 30: at level 0, a damage of 12 reaches level 1 and returns true. At level 1, a damage
     * of 25 sets l2 and returns true. At level 2, true needs at least 30. At level 3 or higher,
     * the result is always false.
     */
    public boolean checkNeedsVerification(final ServerRaid raid, final int myVerficationLevel, final double damageDealt) {
        boolean override = false;

        boolean l3 = false;
        // A verification level of 3 or more counts as already holding the top level, so l3 is set
        // without an override and the later checks cannot set one either.
        if(myVerficationLevel >= 3) {
            override = false;
            l3 = true;
        } else if (damageDealt >= raid.damageVerificationLevel3) {
            l3 = true;
            override = true;
        }

        boolean l2 = false;
        // Level 2 users already hold l2, which blocks the level 1 check below. For them only
        // reaching the level 3 threshold can give an override.
        if(myVerficationLevel == 2) {
            l2 = true;
        } else if (!l3 && damageDealt >= raid.damageVerificationLevel2) {
            l2 = true;
            override = true;
        }

        // Level 1 users are excluded here, so for them reaching the level 1 threshold alone never
        // counts as needing verification.
        if(myVerficationLevel != 1 && !(l3 || l2) && damageDealt >= raid.damageVerificationLevel1)
            override = true;

        return override;

    }

    /**
     * Shared handler for the damage contribution section and its info button; it does nothing when
     * no callback is set.
     */
    void damageContributionInfoButtonPressed(final ServerRaid raid) {
        if(callback == null)
            return;

        callback.rcDamageContributionPressed(raid);
    }

    /**
     * Reads the signed-in user's raid pro level, defaulting to 0 when nobody is signed in.
     * Elsewhere in this adapter only the values 1 and 2 change icons, queue counts, colors or
     * dialog text.
     */
    int getRaidProLevel() {
        int raidProLevel = 0;
        if(SignInManager.manager().signedInUser != null) {
            raidProLevel = SignInManager.manager().signedInUser.raidProLevel();
        }
        return raidProLevel;
    }


    /**
     * Every section is reset on each call, because a recycled convertView may still show another
     * raid's visibility, text, listeners, tag and background.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // reuse views
        if (convertView == null) {
            // Inflated with attachToRoot false so the ListView can attach the row itself. Only the
            // setup inside this block is skipped for recycled rows.
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.raid_server_cell, parent, false);

            ImageButton unverifiedInfoButton = rowView.findViewById(R.id.unverified_info);

            LinearLayout boxView = rowView.findViewById(R.id.box_view);

            // Default white box with a same-colored zero-width border. Later branches always
            // replace the box background: remote raids get white or green, and raids without
            // remote play get light blue.
            final int backgroundColor = Color.rgb(255, 255, 255);
            final int borderColor = backgroundColor;
            boxView.setBackground(GFun.getBackgroundDrawable((int) cpUtils.dp2px(mContext.getResources(), 5), backgroundColor, borderColor, 0));

            ImageView weather1 = rowView.findViewById(R.id.weather1);
            ImageView weather2 = rowView.findViewById(R.id.weather2);
            ImageView raidDetailsIcon = rowView.findViewById(R.id.raid_details_icon);
            ImageView numInLobbyIcon = rowView.findViewById(R.id.num_in_lobby_icon);
            ImageView raidDetailsIcon2 = rowView.findViewById(R.id.raid_details_icon_2);

            // Icon tints are applied only once at inflate time. Later binding changes only the
            // image resources and visibility, so the grey tint stays on recycled rows.
            weather1.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.text_grey, mContext)));
            weather2.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.text_grey, mContext)));
            raidDetailsIcon.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.text_grey, mContext)));
            numInLobbyIcon.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.text_grey, mContext)));
            raidDetailsIcon2.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.text_grey, mContext)));
        }

        /*-- Set Values ------------------------------------------------*/
        final ServerRaid raid = (ServerRaid) getItem(position);

        // A positive splitNum means the raid has a battle group size; zero or negative hides that
        // section.
        final boolean hasSplit = raid.splitNum > 0;
        LinearLayout groupSizeSection =  rowView.findViewById(R.id.group_size_section);
        View groupSizeDivider =  rowView.findViewById(R.id.group_size_divider);
        if(hasSplit) {
            // Builds text such as "Battle group size: X", with X taken from
            // displayStringForSplitNum, and styles only the X part.
            String splitDisplayString = ServerRaid.displayStringForSplitNum(raid.splitNum, raid.splitUpper, raid.splitMin);
            String groupSizeDisplayPrefix = String.format("%s: ", mContext.getString(R.string.battle_group_size));
            String groupSizeDisplayString = String.format("%s%s", groupSizeDisplayPrefix, splitDisplayString);

            Spannable groupSizeString = new SpannableString(groupSizeDisplayString);
            // The span covers the first occurrence of the split text. The index is checked against
            // -1 before any span is set.
            int groupSizeStartIndex = groupSizeDisplayString.indexOf(splitDisplayString, 0); // Start of search string
            int groupSizeEndIndex = groupSizeStartIndex + splitDisplayString.length(); // end of search string
            if (groupSizeStartIndex >= 0) {
                groupSizeString.setSpan(new ForegroundColorSpan(getColorC(R.color.dark_black, mContext)), groupSizeStartIndex, groupSizeEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                groupSizeString.setSpan(new StyleSpan(Typeface.BOLD), groupSizeStartIndex, groupSizeEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            TextView groupSizeText = rowView.findViewById(R.id.group_size_label);
            groupSizeText.setText(groupSizeString, TextView.BufferType.SPANNABLE);

            // For split raids the divider visibility is not set here. It is decided further down,
            // depending on whether the raid has open lobbies.
            groupSizeSection.setVisibility(View.VISIBLE);
        } else {
            groupSizeSection.setVisibility(View.GONE);
            groupSizeDivider.setVisibility(View.GONE);
        }

        View damageContributionSection =  rowView.findViewById(R.id.damage_contribution_section);
        View damageContributionDivider =  rowView.findViewById(R.id.damage_contribution_divider);
        ImageButton damageContributionInfo =  rowView.findViewById(R.id.damage_contribution_info);
        ImageView verifiedDamageImage =  rowView.findViewById(R.id.verified_damage_image);

        // Damage contribution branch. It sets up a placeholder state right away and fills in the
        // real figure when the simulation callback returns.
        if(showDamageContribution(raid)) {
            damageContributionSection.setVisibility(View.VISIBLE);
            damageContributionDivider.setVisibility(View.VISIBLE);

            TextView damageContributionText = rowView.findViewById(R.id.damage_contribution_text);
            String damageContributionTextString = String.format("%s:", mContext.getString(R.string.damage_contribution));

            damageContributionText.setText(damageContributionTextString);
            // The info button stays hidden until a simulation returns a non-null result.
            damageContributionInfo.setVisibility(View.GONE); // Hide info button for now

            // The tag is this row's binding token. The async callback compares it with the raid
            // id, and the non-damage branch clears it to null, so a late result for a raid this
            // view no longer shows is dropped.
            rowView.setTag(raid.getRaidId());

            // Verification level is looked up by the simple raid id; it stays 0 when no user is
            // signed in.
            int myVerficationLevel = 0;
            if(SignInManager.manager().signedInUser != null)
                myVerficationLevel = SignInManager.manager().signedInUser.getVerificationLevelForId(raid.getRaidIdSimple());

            // hasPassed is a three-state value read by updateRaidNowButton: 1 means passed (green
            // button), 0 means failed (red info button), and -1 means not known yet (grey button
            // with no text).
            raid.hasPassed = raid.damageDealtRequired <= 0 ? 1 : -1; // Passed when there is no damage requirement, otherwise unknown yet
            // A verified level passes when that level's threshold meets the raid's requirement.
            // For example, at level 2 with a level 2 threshold of 25 and damageDealtRequired of
            // 20, hasPassed becomes 1 before any simulation runs.
            if(myVerficationLevel > 0) {
                int myVerificationDamage = 0;
                if(myVerficationLevel == 1)
                    myVerificationDamage = raid.damageVerificationLevel1;
                else if(myVerficationLevel == 2)
                    myVerificationDamage = raid.damageVerificationLevel2;
                else if(myVerficationLevel >= 3)
                    myVerificationDamage = raid.damageVerificationLevel3;

                if(myVerificationDamage >= raid.damageDealtRequired)
                    raid.hasPassed = 1;
            }

            // Skip when the user is level banned
            if(SignInManager.manager().signedInUser == null || !SignInManager.manager().signedInUser.isLevelBanned(raid)) {
                // Pass based on their trainer level
                if (raid.damageVerificationLevelRequirement > 0 && DATA_M.getM().trainerLevel >= raid.damageVerificationLevelRequirement)
                    raid.hasPassed = 1;
            }

            // Captured now because the callback overwrites raid.hasPassed with the simulation
            // outcome but still needs the pre-simulation pass state.
            final boolean hasPassed = raid.hasPassed == 1;// Cache value for use after the simulation finished
            // Cleared so that no damage figure from an earlier binding is held on the raid while
            // the new simulation runs; the callback stores the fresh value.
            raid.damageDealt = 0;

            // Both the info button and the whole section route to the same handler. The listeners
            // are set on every bind so they refer to the current raid.
            damageContributionInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    damageContributionInfoButtonPressed(raid);
                }
            });

            damageContributionSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    damageContributionInfoButtonPressed(raid);
                }
            });

            // Hidden until the callback knows the result, so a recycled row does not briefly show
            // the previous raid's verification badge.
            verifiedDamageImage.setVisibility(View.GONE);

            // Copied into final locals so the anonymous handler can capture the level and the row
            // view.
            final int damageVerificationLevel = myVerficationLevel;
            final View cellView = rowView;
            // Runs a quick simulation of the raid boss as defender. finished may run after this
            // row has been rebound, which is why the tag check comes first.
            DATA_M.getM().battleM.startSimulationForDefenderFast(raid, new BattleSimulatorManager.SimFastHandler() {
                @Override
                public void finished(RaidEstimateResultObj result) {
                    // The tag is null when the row was rebound to a raid without the damage
                    // section, and differs when it was rebound to another raid; either way the
                    // result is ignored.
                    String raidCheck = (String) cellView.getTag();

                    // Make sure it was not reused. Make sure raidCheck is not null.
                    if(raidCheck == null || !raidCheck.equals(raid.getRaidId()))
                        return;

                    String damageContributionString = String.format("%s: ", mContext.getString(R.string.damage_contribution));
                    String damageDealtString = "?";
                    double damageDealt = 0;
                    if(result != null) {
                        // result.damageDealt is a fraction, so it is scaled to a percentage and
                        // floored to one decimal. For example, 0.12345 becomes 12.345, then
                        // floor(123.45)/10 = 12.3, shown as "12.3%". A result that rounds to 0 is
                        // shown as "——", and a null result leaves "?" with a damage of 0.
                        damageDealt = result.damageDealt * 100;

                        double roundedDamage = Math.floor(damageDealt * 10) / 10.0; // Calculate to one decimal place
                        if(roundedDamage > 0)
                            damageDealtString = String.format("%.1f%%", roundedDamage);
                        else
                            damageDealtString = "——";

                    }

                    // Threshold for the user's own verification level, compared against the
                    // percentage value; it stays 0 for unverified users.
                    int requiredDamage = 0;
                    if(damageVerificationLevel >= 3)
                        requiredDamage = raid.damageVerificationLevel3;
                    else if(damageVerificationLevel == 2)
                        requiredDamage = raid.damageVerificationLevel2;
                    else if(damageVerificationLevel == 1)
                        requiredDamage = raid.damageVerificationLevel1;

                    // Verified level, but damage is below that level's threshold
                    boolean belowMinimumVerificationLevel = false;
                    // A verified user whose simulated damage is below their own level's threshold,
                    // for example level 2 with a threshold of 25 and a damage of 18, gets the
                    // verification label instead of a number.
                    if(damageVerificationLevel > 0 && damageDealt < requiredDamage) {
                        belowMinimumVerificationLevel = true;
                    }

                    boolean isSorted = false;

                    // When the raid requires verification, only the pass state cached before the
                    // simulation counts. Otherwise a simulated damage of 22 against a requirement
                    // of 20 also passes, and a requirement of 0 or less always passes.
                    if(raid.damageVerificationRequired)
                        isSorted = hasPassed; // If damageVerificationRequired only the cached pass counts
                    else
                        isSorted = hasPassed || damageDealt >= raid.damageDealtRequired || raid.damageDealtRequired <= 0;

                    // After the callback hasPassed is always 1 or 0, never -1, so the button
                    // leaves its grey waiting state.
                    raid.hasPassed = isSorted ? 1 : 0;

                    raid.damageDealt = damageDealt;

                    // Concatenated before the styling below, which finds the damage text by
                    // searching this combined string.
                    String fullString = String.format("%s%s", damageContributionString, damageDealtString);

                    // Override text if is below minimum verification
                    if (belowMinimumVerificationLevel) {
                        // Replaces the whole text with the verification level label, so no damage
                        // number is shown and the styling block below is skipped.
                        fullString = String.format("%s: ", mContext.getString(R.string.current_damage_verification_level));
                    }

                    Spannable spannable = new SpannableString(fullString);

                    if (!belowMinimumVerificationLevel) {
                        // Bold whenever there is positive damage or the raid is not passed, so a
                        // failing "?" or "——" is still emphasized.
                        final boolean shouldBold = damageDealt > 0 || !isSorted;// Make damgageDealtString bold

                        // The damage text is searched in the combined string, and the span is
                        // applied only if it is found.
                        int startIndex = fullString.indexOf(damageDealtString, 0); // Start of search string
                        int endIndex = startIndex + damageDealtString.length(); // end of search string
                        if (startIndex >= 0) {
                            int color = getColorC(R.color.text_grey, mContext);
                            // Color priority: amber when a higher verification threshold has been
                            // reached, otherwise dark when passed with bold text, grey when passed
                            // without damage, and red when not passed.
                            if (checkNeedsVerification(raid, damageVerificationLevel, damageDealt))
                                color = getColorC(R.color.md_amber_800, mContext);
                            else if(isSorted)
                                color = shouldBold ? getColorC(R.color.dark_black, mContext) : getColorC(R.color.text_grey, mContext);
                            else
                                color = getColorC(R.color.md_red_600, mContext);

                            spannable.setSpan(new ForegroundColorSpan(color), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (shouldBold) {
                                spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }

                    damageContributionText.setText(spannable, TextView.BufferType.SPANNABLE);

                    // The badge image is shown only for verification levels 1 to 3; any other
                    // level hides it.
                    if(damageVerificationLevel > 0 && damageVerificationLevel <= 3) {
                        verifiedDamageImage.setVisibility(View.VISIBLE);
                        verifiedDamageImage.setImageResource(RaidQueueManager.damageImageForLevel(damageVerificationLevel));
                    } else {
                        verifiedDamageImage.setVisibility(View.GONE);
                    }

                    // hasPassed has just changed, so the button is restyled for this row; the tag
                    // check above ensures the view still belongs to this raid.
                    updateRaidNowButton(cellView, raid);

                    // Show Info button is data exist
                    if (result != null) {
                        damageContributionInfo.setVisibility(View.VISIBLE);
                    }
                }
            });

        } else {
            // With no damage requirement shown the raid counts as passed. The tag is cleared so a
            // pending simulation for this view drops its result, and the click listeners are
            // removed so a recycled row does not open the previous raid's contribution info.
            verifiedDamageImage.setVisibility(View.GONE);
            damageContributionSection.setVisibility(View.GONE);
            damageContributionDivider.setVisibility(View.GONE);
            raid.hasPassed = 1;
            rowView.setTag(null);

            damageContributionInfo.setOnClickListener(null);
            damageContributionSection.setOnClickListener(null);
        }

        View raidNowSection =  rowView.findViewById(R.id.raid_now_section);

        // Final alias captured by every listener below, so each tap reports the raid bound in this
        // call.
        final ServerRaid clickRaid = raid;

        Button raidNowButton = rowView.findViewById(R.id.raid_now);
        // All button listeners are replaced on each bind; a tap does nothing when no callback is
        // set.
        raidNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback == null)
                    return;
                callback.rcRaidNowPressed(clickRaid);
            }
        });

        Button topCountersButton = rowView.findViewById(R.id.top_counters);
        topCountersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback == null)
                    return;

                callback.rcTopCounterPressed(clickRaid);
            }
        });

        // Returning false leaves the long press unconsumed, so the framework can still deliver the
        // normal click when the finger is lifted.
        topCountersButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(callback == null)
                    return false;

                callback.rcTopCounterLongPressed(clickRaid);

                return false;
            }
        });

        // Raid boss CP
        final int cp_20 = DATA_M.getM().battleM.cpForRaidBoss(raid.pokeNum, raid.form, raid.teir);

        // May be null when the number and form are not found; both CP labels then show "?" and the
        // weather icons are hidden.
        PokemonObject pokemonObject = DATA_M.getM().pokemonByNumber(raid.pokeNum, raid.form);

        // Set Image
        PokemonInfoView pokemonInfoView = (PokemonInfoView) rowView.findViewById(R.id.pokemon_info_view);
        // Shows the boss image and CP; tapping it forwards the raid to the callback.
        pokemonInfoView.updateWithPokemonNum(raid.pokeNum, raid.form, cp_20, 0, raid.teir);
        pokemonInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback == null)
                    return;

                callback.rcPokemonInfoPressed(clickRaid);
            }
        });

        // Mega forms are replaced by the base species looked up by number alone, so the catch CP
        // and weather boosts use the base Pokémon.
        if(pokemonObject != null && DATA_M.getM().isMegaForm(pokemonObject.form))
            pokemonObject = DATA_M.getM().pokemonByNumber(pokemonObject.pokeNum); // Use base pokemon for mega forms

        // Set CP
        Spannable spannable;
        if (pokemonObject == null) {
            String fullString = String.format("%s: ?", mContext.getString(R.string.boss_base_catch_cp));
            spannable = new SpannableString(fullString);
        } else {
            // Catch CP range at level 20, from all IVs at 10 up to all IVs at 15. With a minimum
            // of 1800 and a maximum of 1900 the text reads "label: 1800–1900", and equal values
            // collapse to "label: 1800".
            double cpm_20 = DATA_M.getM().cpmForLevel("20");
            int catchCpMin = DATA_M.getM().cpFromAttackIV(10, 10, 10, cpm_20, pokemonObject, null);
            int catchCpMax = DATA_M.getM().cpFromAttackIV(15, 15, 15, cpm_20, pokemonObject, null);

            String cpMin = String.format("%d", catchCpMin);
            String cpMax = String.format("%d", catchCpMax);

            // Format as "CP: 0-0"
            String fullString = String.format("%s: %s–%s", mContext.getString(R.string.boss_base_catch_cp), cpMin, cpMax);

            // If 0 - 0 then format as CP: 0
            if (catchCpMin == catchCpMax)
                fullString = String.format("%s: %s", mContext.getString(R.string.boss_base_catch_cp), cpMin);

            spannable = new SpannableString(fullString);
            // The minimum is searched from the start and the maximum from the end of the minimum,
            // so the search for the maximum cannot land on the minimum's own digits.
            int startIndex = fullString.indexOf(cpMin, 0); // Start of search string
            int endIndex = startIndex + cpMin.length(); // end of search string
            if (startIndex >= 0) {
                spannable.setSpan(new ForegroundColorSpan(getColorC(R.color.dark_black, mContext)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (catchCpMin != catchCpMax) {
                int nextStartIndex = fullString.indexOf(cpMax, endIndex); // Start of search string
                int nextEndIndex = nextStartIndex + cpMax.length(); // end of search string
                if (nextStartIndex >= 0) {
                    spannable.setSpan(new ForegroundColorSpan(getColorC(R.color.dark_black, mContext)), nextStartIndex, nextEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), nextStartIndex, nextEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

        }
        TextView cp20Text = rowView.findViewById(R.id.raid_lvl20_text);
        cp20Text.setText(spannable, BufferType.SPANNABLE);

        if (pokemonObject == null) {
            String fullString = String.format("%s: ?", mContext.getString(R.string.weather_boosted_cp));
            spannable = new SpannableString(fullString);
        } else {
            // Same range computed at level 25 for the weather-boosted label, with the same bold
            // styling for the numbers.
            double cpm_25 = DATA_M.getM().cpmForLevel("25");
            int catchCpMin = DATA_M.getM().cpFromAttackIV(10, 10, 10, cpm_25, pokemonObject, null);
            int catchCpMax = DATA_M.getM().cpFromAttackIV(15, 15, 15, cpm_25, pokemonObject, null);
            String cpMin = String.format("%d", catchCpMin);
            String cpMax = String.format("%d", catchCpMax);

            // Format as "CP: 0-0"
            String fullString = String.format("%s: %s–%s", mContext.getString(R.string.weather_boosted_cp), cpMin, cpMax);

            // If 0 - 0 then format as CP: 0
            if (catchCpMin == catchCpMax)
                fullString = String.format("%s: %s", mContext.getString(R.string.weather_boosted_cp), cpMin);

            spannable = new SpannableString(fullString);
            int startIndex = fullString.indexOf(cpMin, 0); // Start of search string
            int endIndex = startIndex + cpMin.length(); // end of search string
            if (startIndex >= 0) {
                spannable.setSpan(new ForegroundColorSpan(getColorC(R.color.dark_black, mContext)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (catchCpMin != catchCpMax) {
                int nextStartIndex = fullString.indexOf(cpMax, endIndex); // Start of search string
                int nextEndIndex = nextStartIndex + cpMax.length(); // end of search string
                if (nextStartIndex >= 0) {
                    spannable.setSpan(new ForegroundColorSpan(getColorC(R.color.dark_black, mContext)), nextStartIndex, nextEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), nextStartIndex, nextEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        TextView cp25Text = rowView.findViewById(R.id.raid_lvl25_text);
        cp25Text.setText(spannable, BufferType.SPANNABLE);

        // Weather boosts
        if (pokemonObject != null) {
            // At most the first two boosting weathers are shown; each icon is hidden when no entry
            // exists for its position.
            ArrayList<String> weatherBoosts = DATA_M.getM().weatherBoostForPokemon(pokemonObject);

            ImageView weather1 = (ImageView) rowView.findViewById(R.id.weather1);
            ImageView weather2 = (ImageView) rowView.findViewById(R.id.weather2);

            if(weatherBoosts.size() > 0) {
                weather1.setVisibility(View.VISIBLE);
                weather1.setImageResource(weatherImageIdForWeather(weatherBoosts.get(0)));
            } else {
                weather1.setVisibility(View.GONE);
            }

            if(weatherBoosts.size() > 1) {
                weather2.setVisibility(View.VISIBLE);
                weather2.setImageResource(weatherImageIdForWeather(weatherBoosts.get(1)));
            } else {
                weather2.setVisibility(View.GONE); // Hide the second weather icon when there is no second weather
            }
        } else {
            ImageView weather1 = (ImageView) rowView.findViewById(R.id.weather1);
            ImageView weather2 = (ImageView) rowView.findViewById(R.id.weather2);
            weather1.setVisibility(View.GONE);
            weather2.setVisibility(View.GONE);
        }



        // Status chain in priority order; the first match wins. No remote play hides the section,
        // otherwise it shows Removed, Upcoming (with limited availability when hidden),
        // Unverified, Limited availability, or Slow moving queue, and hides the section when none
        // apply.
        LinearLayout unverifiedSection = rowView.findViewById(R.id.raid_status_section);
        TextView unverifiedText = rowView.findViewById(R.id.status_text);
        ImageButton unverifiedInfo = rowView.findViewById(R.id.unverified_info);
        // The info button is hidden by default and only the branches that set a dialog listener
        // show it again.
        unverifiedInfo.setVisibility(View.GONE);

        if (raid.noRemoteRaid) { // No status for raids without remote play
            unverifiedSection.setVisibility(View.GONE);
        } else if (!raid.found) { // Raid no longer found
            unverifiedSection.setVisibility(View.VISIBLE);

            unverifiedText.setText(mContext.getString(R.string.Removed));
            unverifiedText.setTextColor(getColorC(R.color.md_red_400, getContext()));
        } else if (raid.status == 1) { // Status 1 means upcoming
            unverifiedSection.setVisibility(View.VISIBLE);
            if(raid.hidden > 0) {
                String upcomingString = mContext.getString(R.string.Upcoming);
                String limitedAvailabeString = mContext.getString(R.string.limited_availability);

                // Five spaces separate the two labels, and each label gets its own color span.
                String fullString = String.format("%s     %s", upcomingString, limitedAvailabeString);
                Spannable spannable1 = new SpannableString(fullString);

                // endIndex carries over, so the limited availability label is searched only after
                // the upcoming label.
                int endIndex = 0;
                if (upcomingString != null) {
                    int startIndex = fullString.indexOf(upcomingString, 0); // Start of search string
                    endIndex = startIndex + upcomingString.length(); // end of search string
                    if (startIndex >= 0)
                        spannable1.setSpan(new ForegroundColorSpan(getColorC(R.color.md_blue, mContext)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }


                if (limitedAvailabeString != null) {
                    int startIndex = fullString.indexOf(limitedAvailabeString, endIndex); // Start of search string
                    endIndex = startIndex + limitedAvailabeString.length(); // end of search string
                    if (startIndex >= 0)
                        spannable1.setSpan(new ForegroundColorSpan(getColorC(R.color.LIMITED_AVAILABILITY_SUB_COLOR, mContext)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                unverifiedText.setText(spannable1, BufferType.SPANNABLE);

                // Captured once so the dialog text matches the pro level at bind time; levels 1
                // and 2 get the alternative second paragraph.
                final int raidProLevel = getRaidProLevel();
                unverifiedInfo.setVisibility(View.VISIBLE);
                unverifiedInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = mContext.getString(R.string.limited_quantity_raid);
                        String message = String.format("%s\n\n%s", mContext.getString(R.string.limited_quantity_raid_des), mContext.getString(R.string.limited_quantity_raid_des_2));
                        if (raidProLevel == 1 || raidProLevel == 2) { // Pro users get a different message
                            message = String.format("%s\n\n%s", mContext.getString(R.string.limited_quantity_raid_des), mContext.getString(R.string.limited_quantity_raid_des_sub));
                        }

                        GFun.displayAlertDialogWithTitle(title, message, mContext);
                    }
                });
            } else {
                unverifiedText.setText(mContext.getString(R.string.Upcoming));
                unverifiedText.setTextColor(getColorC(R.color.md_blue, getContext()));
            }
        } else if(raid.status == -1) { // Status -1 means unverified
            unverifiedSection.setVisibility(View.VISIBLE);
            unverifiedText.setText(mContext.getString(R.string.Unverified));
            unverifiedText.setTextColor(getColorC(R.color.md_red_400, getContext()));

            unverifiedInfo.setVisibility(View.VISIBLE);
            unverifiedInfo.setOnClickListener(new View.OnClickListener() { // Popup on unverified info click
                @Override
                public void onClick(View v) { // Show a popup

                    String title = mContext.getString(R.string.unverified_raid);
                    String messaage = mContext.getString(R.string.unverified_raid_des);
                    GFun.displayAlertDialogWithTitle(title, messaage, mContext);
                }
            });

        } else if(raid.hidden > 0) { // Limited availability
            unverifiedSection.setVisibility(View.VISIBLE);
            unverifiedText.setText(mContext.getString(R.string.limited_availability));
            final int raidProLevel = getRaidProLevel();
            if (raidProLevel == 1 || raidProLevel == 2) {
                unverifiedText.setTextColor(getColorC(R.color.LIMITED_AVAILABILITY_SUB_COLOR, getContext()));
            } else {
                unverifiedText.setTextColor(getColorC(R.color.md_amber_800, getContext()));
            }
            unverifiedInfo.setVisibility(View.VISIBLE);
            unverifiedInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = mContext.getString(R.string.limited_quantity_raid);

                    String message = String.format("%s\n\n%s", mContext.getString(R.string.limited_quantity_raid_des), mContext.getString(R.string.limited_quantity_raid_des_2));
                    if (raidProLevel == 1 || raidProLevel == 2) { // Pro users get a different message
                        message = String.format("%s\n\n%s", mContext.getString(R.string.limited_quantity_raid_des), mContext.getString(R.string.limited_quantity_raid_des_sub));
                    }

                    GFun.displayAlertDialogWithTitle(title, message, mContext);
                }
            });

        } else if (raid.isSlowMovingQueue()) {
            unverifiedSection.setVisibility(View.VISIBLE);
            unverifiedText.setText(mContext.getString(R.string.slow_moving_queue));
            unverifiedText.setTextColor(getColorC(R.color.FIRST_DAY_COLOR, getContext()));
            unverifiedInfo.setVisibility(View.VISIBLE);
            unverifiedInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = mContext.getString(R.string.slow_moving_queue_title);
                    String message = mContext.getString(R.string.slow_moving_queue_des);
                    GFun.displayAlertDialogWithTitle(title, message, mContext);
                }
            });

        } else {
            unverifiedSection.setVisibility(View.GONE);
        }

        // Lobby count and remote raid views
        ImageView numInLobbyIcon = rowView.findViewById(R.id.num_in_lobby_icon);
        TextView numInLobbyText = rowView.findViewById(R.id.num_in_lobby_txt);
        TextView noRemoteText = rowView.findViewById(R.id.no_remote_text);
        View buttonPaddingLeft = rowView.findViewById(R.id.button_padding_left);
        View buttonPaddingRight = rowView.findViewById(R.id.button_padding_right);
        View divider1 = rowView.findViewById(R.id.divider_1);
        View divider2 = rowView.findViewById(R.id.divider_2);

        // Raids without remote play hide the Raid Now section, show the no-remote text and
        // padding, and use a light blue box with a matching 1dp stroke on the dividers.
        if (raid.noRemoteRaid) {
            noRemoteText.setVisibility(View.VISIBLE);
            raidNowSection.setVisibility(View.GONE);
            buttonPaddingLeft.setVisibility(View.VISIBLE);
            buttonPaddingRight.setVisibility(View.VISIBLE);
            final int strokeColor = Color.rgb(199, 217, 233);
            divider1.setBackgroundColor(strokeColor);
            divider2.setBackgroundColor(strokeColor);
            damageContributionDivider.setBackgroundColor(strokeColor);

            LinearLayout boxView = rowView.findViewById(R.id.box_view);
            final int backgroundColor = Color.rgb(223, 238, 255);
            boxView.setBackground(GFun.getBackgroundDrawable((int) cpUtils.dp2px(mContext.getResources(), 5), backgroundColor, strokeColor, (int) cpUtils.dp2px(mContext.getResources(), 1)));

        } else {
            noRemoteText.setVisibility(View.GONE);
            raidNowSection.setVisibility(View.VISIBLE);
            buttonPaddingLeft.setVisibility(View.GONE);
            buttonPaddingRight.setVisibility(View.GONE);
            // Remote raids reset the dividers to the standard color; their box background is
            // chosen below by lobby state.
            final int strokeColor = getColorC(R.color.md_blue_grey_50, mContext);
            divider1.setBackgroundColor(strokeColor);
            divider2.setBackgroundColor(strokeColor);
            damageContributionDivider.setBackgroundColor(strokeColor);
        }

        // Set when there are open lobbies
        raid.buttonRaidNow = false;

        ImageView raidDetailsIcon2 = rowView.findViewById(R.id.raid_details_icon_2);
        TextView raidDetailsText2 = rowView.findViewById(R.id.raid_details_text_2);
        View raidDetailsSection2 = rowView.findViewById(R.id.raid_details_section_2);
        // The second details row is hidden by default and shown only for express hosts with
        // lobbies or for pro users viewing a raid that is not hidden.
        raidDetailsSection2.setVisibility(View.GONE);

        String detailType = "";
        int detailNum = 0;
        boolean hasPlus = false;
        boolean showNumInLobby = false;
        int raidProLevel = 0;

        boolean isExpressHost = isExpressHost();

        // Upcoming raids show a clock icon. Their detail text is replaced further down by a
        // countdown, so the lobby and queue counts are skipped.
        if (raid.status == 1) { // Status 1 means upcoming
            ImageView raidDetailsIcon = rowView.findViewById(R.id.raid_details_icon);
            raidDetailsIcon.setImageResource(R.drawable.ic_time);
        } else {
            // Open lobbies: the main row shows the lobby count and enables the lobby styling and
            // "Raid now" label.
            if (raid.numLobbies > 0) {
                detailType = mContext.getString(R.string.num_lobbies);
                ImageView raidDetailsIcon = rowView.findViewById(R.id.raid_details_icon);
                raidDetailsIcon.setImageResource(R.drawable.open_lobby);
                detailNum = raid.numLobbies;

                // Express hosts get a second row with the express lobby count, and the main label
                // changes to open lobbies; the per-lobby player count is hidden for them further
                // down.
                if (isExpressHost) {
                    raidDetailsSection2.setVisibility(View.VISIBLE);
                    raidDetailsIcon2.setImageResource(R.drawable.ic_express_host);

                    detailType = mContext.getString(R.string.open_lobbies);
                    String statusTypeString = String.format("%s: ", mContext.getString(R.string.express_lobbies));
                    String statusNumString = GFun.formatNumber(raid.numExpressLobbies);
                    String fullString = String.format("%s%s", statusTypeString, statusNumString);
                    Spannable spannable1 = new SpannableString(fullString);

                    if (statusNumString != null) {
                        int startIndex = fullString.indexOf(statusNumString, 0); // Start of search string
                        int endIndex = startIndex + statusNumString.length(); // end of search string
                        if (startIndex >= 0) {
                            spannable1.setSpan(new ForegroundColorSpan(getColorC(R.color.dark_black, mContext)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable1.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    raidDetailsText2.setText(spannable1, BufferType.SPANNABLE);
                }

                showNumInLobby = true;
                raid.buttonRaidNow = true;

            } else {
                // Without lobbies the main row shows the queue size, and hasPlus may add a "+"
                // after the number.
                detailType = mContext.getString(R.string.num_raid);
                ImageView raidDetailsIcon = rowView.findViewById(R.id.raid_details_icon);
                raidDetailsIcon.setImageResource(R.drawable.baseline_people_alt);

                detailNum = raid.numRaider;

                // Pro users see their own queue
                raidProLevel = getRaidProLevel();
                // Pro users see their own tier's queue in the main row: level 2 uses the ultra
                // count and icon, and level 1 uses the master count and icon.
                if (raidProLevel == 2 || raidProLevel == 1) {// Ultra or Master
                    if (raidProLevel == 2){
                        detailType = mContext.getString(R.string.ultra_queue);
                        detailNum = raid.numRaiderUltra;
                        raidDetailsIcon.setImageResource(R.drawable.ic_raid_ultra);
                    } else {
                        detailType = mContext.getString(R.string.master_queue); // "Master Queue"
                        detailNum = raid.numRaiderMaster;
                        raidDetailsIcon.setImageResource(R.drawable.ic_raid_master);
                    }

                    // Show the standard queue count unless the raid is hidden
                    if (raid.hidden <= 0) {
                        raidDetailsSection2.setVisibility(View.VISIBLE);

                        String statusTypeString = mContext.getString(R.string.standard_queue); // Standard Queue
                        statusTypeString = String.format("%s: ", statusTypeString);
                        String statusNumString = GFun.formatNumber(raid.numRaider);

                        raidDetailsIcon2.setImageResource(R.drawable.baseline_people_alt);

                        String fullString = String.format("%s%s", statusTypeString, statusNumString);
                        Spannable spannable1 = new SpannableString(fullString);

                        if (statusNumString != null) {
                            int startIndex = fullString.indexOf(statusNumString, 0); // Start of search string
                            int endIndex = startIndex + statusNumString.length(); // end of search string
                            if (startIndex >= 0) {
                                spannable1.setSpan(new ForegroundColorSpan(getColorC(R.color.dark_black, mContext)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spannable1.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }

                        raidDetailsText2.setText(spannable1, BufferType.SPANNABLE);
                    }
                }

                // hasMore equal to 1 makes the queue number display with a trailing "+".
                hasPlus = raid.hasMore == 1 ? true : false;
            }
        }

        String detailNumString = "";
        int startIndex = 0;
        int
                endIndex = 0;
        Spannable spannable1;
        String fullString = "";

        // Not shown for raids without remote play
        boolean showMoreInfo = false;
        // Lobby and split styling below applies only to raids with remote play; the no-remote
        // styling was already applied above.
        if (!raid.noRemoteRaid)
            showMoreInfo = true;

        // Open lobbies: green box and lobby count
        if (showMoreInfo && showNumInLobby) {
            // Hide group size divider
            View lobbyDivider = rowView.findViewById(R.id.group_size_divider);
            lobbyDivider.setVisibility(View.GONE);

            LinearLayout boxView = rowView.findViewById(R.id.box_view);
            final int backgroundColor = Color.rgb(239, 249, 240);
            final int strokeColor = getColorC(R.color.md_green_100, mContext);
            boxView.setBackground(GFun.getBackgroundDrawable((int) cpUtils.dp2px(mContext.getResources(), 5), backgroundColor, strokeColor, (int) cpUtils.dp2px(mContext.getResources(), 1)));
            if (hasSplit) {
                int borderGroupColor = getColorC(R.color.md_green_100, mContext);
                // masks a whole layout in round rect
                int backgroundColorSplit = getColorC(R.color.md_green_200, mContext);
                int roundRadius = (int) cpUtils.dp2px(mContext.getResources(), 5);
                int strokeWidth = (int) cpUtils.dp2px(mContext.getResources(), 1);

                // The eight radii are x/y pairs for the top-left, top-right, bottom-right and
                // bottom-left corners, so only the top corners are rounded. The fill is green 100
                // and the stroke is green 200.
                GradientDrawable gDrawable = new GradientDrawable();
                gDrawable.setShape(GradientDrawable.RECTANGLE);
                gDrawable.setCornerRadii(new float[]{roundRadius, roundRadius, roundRadius, roundRadius, 0, 0, 0, 0});// Make top half round
                gDrawable.setColor(borderGroupColor);// fill color
                gDrawable.setStroke(strokeWidth, backgroundColorSplit);

                groupSizeSection.setBackground(gDrawable);
            }

            if (isExpressHost) { // Express Host
                numInLobbyIcon.setVisibility(View.GONE);
                numInLobbyText.setVisibility(View.GONE);
            } else {
                // Displays numInLobby plus one out of six. For example, numInLobby 3 shows "4/6",
                // with "4" bold and dark and "/6" drawn at 86% size.
                String numInLobbyString = String.format("%d", raid.numInLobby + 1);
                String numInLobbyStringFull = String.format("%s%s", numInLobbyString, "/6");
                Spannable numInLobbySpanned = new SpannableString(numInLobbyStringFull);
                // Make search number bold
                startIndex = numInLobbyStringFull.indexOf(numInLobbyString, 0); // Start of search string
                endIndex = startIndex + numInLobbyString.length(); // end of search string
                if (startIndex >= 0) {
                    numInLobbySpanned.setSpan(new ForegroundColorSpan(getColorC(R.color.dark_black, mContext)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    numInLobbySpanned.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Make max number smaller
                startIndex = numInLobbyStringFull.indexOf("/6", endIndex); // Start of search string
                endIndex = startIndex + "/6".length(); // end of search string
                if (startIndex >= 0) {
                    numInLobbySpanned.setSpan(new RelativeSizeSpan(0.86f), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                numInLobbyText.setText(numInLobbySpanned, BufferType.SPANNABLE);

                numInLobbyIcon.setVisibility(View.VISIBLE);
                numInLobbyText.setVisibility(View.VISIBLE);
            }
        } else if(showMoreInfo) {
            // Remote raid with no open lobbies: plain white box without a stroke, and the lobby
            // count is hidden.
            LinearLayout boxView = (LinearLayout) rowView.findViewById(R.id.box_view);
            final int backgroundColor = Color.rgb(255, 255, 255);
            final int borderColor = backgroundColor;
            boxView.setBackground(GFun.getBackgroundDrawable((int) cpUtils.dp2px(mContext.getResources(), 5), backgroundColor, borderColor, 0));

            // Split raids without lobbies get a blue-grey header with a white 2dp stroke and the
            // group size divider shown, unlike the lobby case.
            if (hasSplit) {
                // masks a whole layout in round rect
                int backgroundColorSplit = getColorC(R.color.md_blue_grey_50, mContext);
                int borderColorSplit = getColorC(R.color.md_white, mContext);
                int roundRadius = (int) cpUtils.dp2px(mContext.getResources(), 5);
                int strokeWidth = (int) cpUtils.dp2px(mContext.getResources(), 2);

                GradientDrawable gDrawable = new GradientDrawable();
                gDrawable.setShape(GradientDrawable.RECTANGLE);
                gDrawable.setCornerRadii(new float[]{roundRadius, roundRadius, roundRadius, roundRadius, 0, 0, 0, 0});// Get top half round
                gDrawable.setColor(backgroundColorSplit);// fill color
                gDrawable.setStroke(strokeWidth, borderColorSplit);

                groupSizeSection.setBackground(gDrawable);

                View lobbyDivider = rowView.findViewById(R.id.group_size_divider);
                lobbyDivider.setVisibility(View.VISIBLE);
            }


            numInLobbyIcon.setVisibility(View.GONE);
            numInLobbyText.setVisibility(View.GONE);

        }

        // Countdown to an upcoming raid. upcomingDate is compared in seconds with the current
        // time. For example, 93780 seconds splits into 1 day (86400), 2 hours (7200) and 3 minutes
        // (180), giving "starts in 1 day 2 hours 3 minutes".
        if (raid.status == 1) {// Upcomming

            long currentTime = new Date().getTime() / 1000;
            int timeUntil = (int)(raid.upcomingDate - currentTime);

            int days = timeUntil / (24 * 3600);
            timeUntil = timeUntil - (days * 24 * 3600);

            int hours = timeUntil / (3600);
            timeUntil = timeUntil - (hours * 3600);

            int minutes = timeUntil / 60;

            String day = mContext.getString(R.string.tl_days);
            // Singular unit labels are used only when the count is exactly 1; the minute label is
            // the same for every count.
            if(days == 1)
                day = mContext.getString(R.string.tl_day);

            String hour = mContext.getString(R.string.tl_hours);
            if(hours == 1)
                hour = mContext.getString(R.string.tl_hour);
            String minute = mContext.getString(R.string.tl_minute);

            ArrayList<String> values = new ArrayList<>();
            // Days and hours are shown only when positive, while minutes are always shown, so a
            // raid 40 minutes away reads "40" plus the minute label.
            if (days > 0) {
                values.add(String.format("%d %s", days, day));
            }

            if(hours > 0)
                values.add(String.format("%d %s", hours, hour));

            values.add(String.format("%d %s", minutes, minute));

            String timeString = TextUtils.join(" ", values);

            // With no number to style, the countdown text gets no bold span.
            detailNumString = null;
            fullString = String.format("%s %s", mContext.getString(R.string.starts_in), timeString);

        }
        else {
            // Text such as "label: 40", with "+" appended when hasPlus is set, for example "label:
            // 40+"; only "40" is bolded below.
            detailType = String.format("%s: ", detailType);

            detailNumString = GFun.formatNumber(detailNum);

            fullString = String.format("%s%s", detailType, detailNumString);

            if (hasPlus)
                fullString = String.format("%s+", fullString);
        }

        LinearLayout descriptionSection = rowView.findViewById(R.id.raid_details_section);

        // The description row is hidden for removed raids and for raids without remote play, but
        // its text is still updated below.
        if (!raid.found || raid.noRemoteRaid) {
            descriptionSection.setVisibility(View.GONE);
        } else {
            descriptionSection.setVisibility(View.VISIBLE);
        }

        if (fullString != null) {
            // Main description
            spannable1 = new SpannableString(fullString);

            // Make number bold
            if (detailNumString != null) {
                // Bolds the first occurrence of the number in the description text.
                startIndex = fullString.indexOf(detailNumString, 0); // Start of search string
                endIndex = startIndex + detailNumString.length(); // end of search string
                if (startIndex >= 0) {
                    spannable1.setSpan(new ForegroundColorSpan(getColorC(R.color.dark_black, mContext)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable1.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            TextView detailsText = (TextView) rowView.findViewById(R.id.raid_details_text);
            detailsText.setText(spannable1, BufferType.SPANNABLE);
        }

        // Update raid button
        updateRaidNowButton(rowView, raid);

        return rowView;
    }

    /**
     * False when nobody is signed in; otherwise the signed-in user's express host flag decides.
     */
    boolean isExpressHost() {
        if(SignInManager.manager().signedInUser != null) {
            return SignInManager.manager().signedInUser.isExpressHost();
        }

        return false;
    }


    /**
     * Styles the action button from state stored on the raid: hasPassed, buttonRaidNow, status and
     * tier, plus the raid currently saved in RaidQueueManager. It is called from getView and from
     * the simulation callback, so it must rely only on that state and this view.
     */
    void updateRaidNowButton(View view, final ServerRaid raid) {

        Button raidNowButton = view.findViewById(R.id.raid_now);
        TextView buttonText = view.findViewById(R.id.raid_button_text);
        ImageView buttonIcon = view.findViewById(R.id.raid_button_icon);

        // The pro badge on the button depends only on the pro level; a failed or undecided raid
        // hides it again further down.
        int raidProLevel = getRaidProLevel();
        if(raidProLevel == 2) { // Ultra
            buttonIcon.setImageResource(R.drawable.ic_raid_ultra);
            buttonIcon.setVisibility(View.VISIBLE);
        } else if (raidProLevel == 1) {
            buttonIcon.setImageResource(R.drawable.ic_raid_master);
            buttonIcon.setVisibility(View.VISIBLE);
        } else {
            buttonIcon.setVisibility(View.GONE);
        }

        if(raidNowButton != null) {
            int trainerLevel = DATA_M.getM().trainerLevel;

            // Tier 5+ raids need trainer level 20
            if(SignInManager.manager().isSignedIn() && raid.teir >= 5 && trainerLevel < 20 && trainerLevel > 0) {
                buttonText.setText(mContext.getString(R.string.Join));
                raidNowButton.setBackgroundTintList(ColorStateList.valueOf(getColorC(R.color.md_grey_400, mContext)));
                return;
            }

            // Green "Raid now" when open lobbies exist, otherwise green "Join".
            if (raid.hasPassed == 1) {
                if (raid.buttonRaidNow) {
                    buttonText.setText(mContext.getString(R.string.raid_now));
                } else {
                    buttonText.setText(mContext.getString(R.string.Join));
                }
                raidNowButton.setBackgroundTintList(ColorStateList.valueOf(getColorC(R.color.md_green, mContext)));
            }  else if (raid.hasPassed == 0) {
                buttonText.setText(capitalizeFully(mContext.getString(R.string.INFO)));
                buttonIcon.setVisibility(View.GONE);
                raidNowButton.setBackgroundTintList(ColorStateList.valueOf(getColorC(R.color.md_red_400, mContext)));
            } else {
                buttonText.setText("");
                buttonIcon.setVisibility(View.GONE);
                raidNowButton.setBackgroundTintList(ColorStateList.valueOf(getColorC(R.color.md_grey_300, mContext)));
            }

            // Failed rows keep their red styling. Any other row is greyed when the raid is
            // upcoming, or when RaidQueueManager holds a saved raid with a different id; for
            // example, with raid A saved, a passing row for raid B turns grey.
            if (raid.hasPassed != 0) {

                if (raid.status == 1) { // Upcoming raid: grey out the button
                    raidNowButton.setBackgroundTintList(ColorStateList.valueOf(getColorC(R.color.md_grey_400, mContext)));
                } else if (RaidQueueManager.manager().saveRaidContext != null && !raid.getRaidId().equals(RaidQueueManager.manager().saveRaidContext.raidId)) { // Another raid is saved: grey out the button
                    raidNowButton.setBackgroundTintList(ColorStateList.valueOf(getColorC(R.color.md_grey_400, mContext)));
                }
            }
        }
    }
}
