/*
 * Binds each RaidHistoryObject in the adapter's list to a raid_history_cell row. getView inflates
 * a cell and sets its fixed backgrounds only when no recycled view is passed in. On every call it
 * then resets each child view's text and visibility from the item, because a recycled cell still
 * carries the previous row's state. A row is filled top to bottom: point totals, a title chosen by
 * the raid's type string and the host or guest role, a participant feedback block, the user's own
 * feedback block, a status line and the creation time. Taps on the box are passed to the callback
 * with that row's item.
 */
package com.zalrarix.pokegenie.raidCord;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrarix.pokegenie.BattleSimulator.Data.PokemonID;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Map;

/**
 * Extends the raw ArrayAdapter, so getItem returns Object and getView casts it to
 * RaidHistoryObject; the list given to the constructor is the backing data.
 */
public class RaidHistoryAdapter extends ArrayAdapter {
    /**
     * Used for resource strings, colors and dp conversion throughout getView.
     */
    private Context mContext = null;
    /**
     * Receives raidCellTapped with a row's item; it may be null, in which case taps do nothing.
     */
    public RaidHistoryAdapterCallback callback;

    public GFun.SortType sortType;
    public boolean pvp;

    /**
     * The layout id passed to super only satisfies ArrayAdapter's constructor; getView inflates
     * raid_history_cell itself and does not use the default binding.
     */
    public RaidHistoryAdapter(Context context, ArrayList<RaidHistoryObject> raids, RaidHistoryAdapterCallback cb) {
        super(context, R.layout.raid_history_cell, raids);
        mContext = context;
        callback = cb;
    }

    /**
     * Builds or recycles a row and fills it; every optional section sets both its shown and hidden
     * states, so no stale content survives recycling.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell;
        // Only fresh cells get their backgrounds; these are the same for every row, so a recycled
        // convertView already has them.
        if (convertView == null) {
            LayoutInflater li = LayoutInflater.from(getContext());
            // attachToRoot is false because the list attaches the returned row itself.
            cell = li.inflate(R.layout.raid_history_cell, parent, false);

            LinearLayout box = (LinearLayout) cell.findViewById(R.id.box_view);
            // The box gets a white fill and a light grey border, using cpUtils.dp2px values for a
            // 5 dp radius and a 1 dp stroke.
            int pinkBG = Color.rgb(255, 255, 255);
            int redBar = Color.rgb(224, 224, 224);

            float radius = (float) cpUtils.dp2px(mContext.getResources(),5.0f);
            float borderWidth = (float) cpUtils.dp2px(mContext.getResources(),1.0f);
            box.setBackground(GFun.getBackgroundDrawable((int) radius, pinkBG, redBar, (int) borderWidth));

            View pointsView = cell.findViewById(R.id.points_view);

            int bgcolor = Color.rgb(247, 247, 247);
            int bordercolor = Color.rgb(224, 224, 224);

            int radiusPx = (int)cpUtils.dp2px(mContext.getResources(), 5.0f);
            int borderWidthPx = (int)cpUtils.dp2px(mContext.getResources(), 1.0f);

            // The points strip gets its own drawable rather than the shared helper, so that only
            // some of its corners are rounded.
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            // setCornerRadii takes x/y pairs for the top-left, top-right, bottom-right and
            // bottom-left corners, so the four zeros keep the top corners square and only the
            // bottom two are rounded.
            gd.setCornerRadii(new float[] {0,0,0,0,radiusPx,radiusPx,radiusPx,radiusPx});
            gd.setColor(bgcolor);
            gd.setStroke(borderWidthPx, bordercolor);

            pointsView.setBackground(gd);
        }
        else {
            cell = convertView;
        }

        // Read on every call, since a recycled cell may have shown a different position.
        RaidHistoryObject obj = (RaidHistoryObject)this.getItem(position);

        LinearLayout boxView = cell.findViewById(R.id.box_view);
        // The listener is replaced on each bind and captures this call's obj, so a recycled cell
        // never reports the item it showed before.
        boxView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RaidHistoryAdapter.this.callback != null) {
                    RaidHistoryAdapter.this.callback.raidCellTapped(obj);
                }
            }
        });

        // These stay empty and null when the raid id cannot be resolved; form is set only for
        // non-normal forms and later drives the title's colored span.
        String pokemonName = "";
        String form = null;


        View pointsView = cell.findViewById(R.id.points_view);
        // The points strip is hidden only when neither points map exists; otherwise each remaining
        // combination sets all five child views explicitly.
        if (obj.battlePoints == null && obj.hostPoints == null) {
            pointsView.setVisibility(View.GONE);
        }
        else {
            pointsView.setVisibility(View.VISIBLE);

            ImageView hostPointImage = (ImageView) cell.findViewById(R.id.host_point_image);
            TextView hostPointText = (TextView) cell.findViewById(R.id.host_point_text);

            ImageView battlePointImage = (ImageView) cell.findViewById(R.id.battle_point_image);
            TextView battlePointText = (TextView) cell.findViewById(R.id.battle_point_text);

            View pointsSepView = cell.findViewById(R.id.points_sep_view);

            // When both totals are shown, the separator sits between them; when only one is shown,
            // the other total's views and the separator are hidden.
            if (obj.battlePoints != null && obj.hostPoints != null) {
                pointsSepView.setVisibility(View.VISIBLE);
                hostPointImage.setVisibility(View.VISIBLE);
                hostPointText.setVisibility(View.VISIBLE);
                battlePointImage.setVisibility(View.VISIBLE);
                battlePointText.setVisibility(View.VISIBLE);
            }
            else {
                if (obj.battlePoints != null) {
                    pointsSepView.setVisibility(View.GONE);
                    hostPointImage.setVisibility(View.GONE);
                    hostPointText.setVisibility(View.GONE);
                    battlePointImage.setVisibility(View.VISIBLE);
                    battlePointText.setVisibility(View.VISIBLE);
                }
                else if (obj.hostPoints != null) {
                    pointsSepView.setVisibility(View.GONE);
                    hostPointImage.setVisibility(View.VISIBLE);
                    hostPointText.setVisibility(View.VISIBLE);
                    battlePointImage.setVisibility(View.GONE);
                    battlePointText.setVisibility(View.GONE);
                }
            }

            if (obj.battlePoints != null) {
                // The map's "total" entry goes through ServerHelper.processIntAndDouble and is
                // printed with %d, so the text shows a plain integer.
                int total = ServerHelper.processIntAndDouble(obj.battlePoints.get("total"));
                String totalStr = String.format("%d",total);
                battlePointText.setText(totalStr);
            }
            if (obj.hostPoints != null) {
                int total = ServerHelper.processIntAndDouble(obj.hostPoints.get("total"));
                String totalStr = String.format("%d",total);
                hostPointText.setText(totalStr);
            }
        }





        // Only the part of raidId before the first '-' is used for the lookup. split drops
        // trailing empty strings, so an id of just "-" gives an empty array, and the length check
        // passes null on instead of indexing it.
        if (obj.raidId != null) {
            String ss [] = obj.raidId.split("-");
            PokemonID pid = GFun.pokeNumFromId(ss.length>0?ss[0]:null);
            if (pid != null) {
                // The displayed name is the looked-up entry's localized name. A non-normal form is
                // appended with a leading space in parentheses, and that same form string is kept
                // so the title can be searched for it.
                PokemonObject poke = DATA_M.getM().pokemonByNumber(pid.num,pid.form);
                if (poke != null) {
                    pokemonName = poke.localizedName();
                    if (!GFun.isNormalForm(pid.form)) {
                        form = String.format(" (%s)",GFun.localizedForm(pid.form, mContext));
                        pokemonName = String.format("%s%s",pokemonName,form);

                    }
                }
            }
        }

        // A guest who filed a self-failure reason (failedSelfReason of 0 or more) on a raid not
        // marked Success. Such rows take the failure title even when the type is
        // Non-Participation, and they add a "Me" line to the participant feedback.
        boolean failedGuest = !obj.isHost && obj.failedSelfReason>=0 && !obj.type.equals("Success");

        String title = null;
        // These are the default colors; only a won Success or an Initial Bonus turns the title
        // green, and only a won Success also tints the form part.
        int titleColor = GFun.getColorC(R.color.dark_black,mContext);
        int formColor = GFun.getColorC(R.color.text_grey,mContext);

        // Branch order matters: the Non-Participation check comes first but gives way to
        // failedGuest, and a failedGuest row reaches the failure branch before the Failed Self
        // branch. Host titles take only the name, while guest titles also take hostUsername.
        if (obj.type.equals("Non-Participation") && !failedGuest) {
            if (obj.isHost) {
                title = String.format(mContext.getString(R.string.rh_failed_host_np_title),pokemonName);
            }
            else {
                title = String.format(mContext.getString(R.string.rh_failed_guest_np_title),pokemonName,obj.hostUsername);
            }
        }
        else if (obj.type.equals("Poke Diff") || obj.type.equals("Failed") || obj.type.equals("No Feedback") || failedGuest) {
            if (obj.isHost) {
                title = String.format(mContext.getString(R.string.rh_failed_host_title),pokemonName);
            }
            else {
                title = String.format(mContext.getString(R.string.rh_fail_guest_title),pokemonName,obj.hostUsername);
            }
        }
        else if (obj.type.equals("Success")) {
            // A lost raid keeps the default colors; its status line is set further down.
            if (obj.raidLost) {
                if (obj.isHost) {
                    title = String.format(mContext.getString(R.string.rh_lost_host_title),pokemonName);
                }
                else {
                    title = String.format(mContext.getString(R.string.rh_lost_guest_title),pokemonName,obj.hostUsername);
                }

            }
            else {
                if (obj.isHost) {
                    title = String.format(mContext.getString(R.string.rh_sucess_host_title),pokemonName);
                }
                else {
                    title = String.format(mContext.getString(R.string.rh_sucess_guest_title),pokemonName,obj.hostUsername);
                }
                titleColor = GFun.getColorC(R.color.md_green_700,getContext());
                formColor = GFun.getColorC(R.color.md_green_400,getContext());
            }
        }
        else if (obj.type.equals("Failed Self")) {
            title = String.format(mContext.getString(R.string.rh_fail_guest_title),pokemonName,obj.hostUsername);
        }
        else if (obj.type.equals("Initial Bonus")) {
            // Initial Bonus uses a fixed title that does not include the name.
            title = mContext.getString(R.string.initial_bonus);
            titleColor = GFun.getColorC(R.color.md_green_700,getContext());
        }

        TextView titleText = cell.findViewById(R.id.title_text);


        titleText.setTextColor(titleColor);

        // The title's spans are rebuilt on each bind: the whole title is bold in titleColor except
        // the form text, which gets formColor without bold.
        SpannableString titleString = new SpannableString(title);

        if (form != null) {
            int formIdx = title.indexOf(form);
            int formEndIdx = formIdx + form.length();
            // For example, with title "Mewtwo (Armored) raid" and form " (Armored)", formIdx = 6
            // and formEndIdx = 16. Characters 0–5 are bold in titleColor, 6–15 are in formColor,
            // and characters 16 to the end are bold again.
            if (formIdx >= 0) {
                titleString.setSpan(new ForegroundColorSpan(formColor), formIdx, formEndIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleString.setSpan(new StyleSpan(Typeface.BOLD), 0, formIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleString.setSpan(new ForegroundColorSpan(titleColor), 0, formIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The tail spans are skipped when the form ends the title, since that range would
                // be empty.
                if (formEndIdx < title.length()) {
                    titleString.setSpan(new StyleSpan(Typeface.BOLD), formEndIdx, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    titleString.setSpan(new ForegroundColorSpan(titleColor), formEndIdx, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        else {
            // Without a form, the whole title is bold in titleColor.
            titleString.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleString.setSpan(new ForegroundColorSpan(titleColor), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        titleText.setText(titleString, TextView.BufferType.SPANNABLE);

        //Participant Feedback
        boolean hasGuestSuccessFailed = (obj.type.equals("Failed") || obj.type.equals("Poke Diff") || obj.type.equals("Success") ) && obj.isHost && obj.guestResponse != null && obj.guestResponse.size()>0;
        // hasGuestSuccessFailed means a host with at least one guest response on a Failed, Poke
        // Diff or Success raid; wasReported means a guest on a Failed raid with a non-empty
        // reportedArray.
        boolean wasReported = obj.type.equals("Failed") && !obj.isHost && obj.reportedArray != null && obj.reportedArray.size()>0 && !hasGuestSuccessFailed;
        // Poke Diff alone opens the participant block for both roles. The other two flags cover a
        // guest marked as non-participating and a host with recorded non-participation.
        boolean hadPokeDiff = obj.type.equals("Poke Diff");
        boolean wasNonParticipator =  obj.type.equals("Non-Participation") && !obj.isHost;
        boolean didHostNonParticipate = obj.isHost && obj.hostNoParticipation != null;

        View userResponseView = cell.findViewById(R.id.user_response_view);

        boolean showUserResponse = false;
        // Any one of these conditions shows the participant block. Each sub-section below appends
        // to one builder, and a newline is added only when something already precedes it.
        if (hasGuestSuccessFailed || wasReported || hadPokeDiff || wasNonParticipator || failedGuest || didHostNonParticipate || obj.levelIncorrect != null || obj.nameMismatch) {
            showUserResponse = true;
        }

        boolean showedParticipantResponse = false;

        if (showUserResponse) {
            userResponseView.setVisibility(View.VISIBLE);

            TextView participantFeedbackText = cell.findViewById(R.id.participant_feedback_text);
            participantFeedbackText.setText(mContext.getString(R.string.participant_feedback));

            TextView participantFeedbackDetails = cell.findViewById(R.id.participant_feedback_details);

            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

            // Adds one line per guest response that is a map with a userName, formatted with
            // rh_guest_failed_reason_base from the name and the reason text. Reason codes 0, 1, 2,
            // 4 and 20 have their own strings, and any other code uses the "none" text.
            if (hasGuestSuccessFailed) {
                ArrayList<String> strArray = new ArrayList<>();
                ArrayList<String> nameArray = new ArrayList<>();
                for (Object obb:obj.guestResponse) {
                    if (obb instanceof Map) {
                        Map aResponse = (Map)obb;
                        String name = ServerHelper.processString(aResponse.get("userName"));
                        if (name != null) {
                            int type = ServerHelper.processInt(aResponse.get("reason"));
                            String typeStr = null;

                            if (type == 0) {
                                typeStr = mContext.getString(R.string.rh_guest_failed_reason_0);
                            }
                            else if (type == 1) {
                                typeStr = mContext.getString(R.string.rh_guest_failed_reason_1);
                            }
                            else if (type == 2) {
                                typeStr = mContext.getString(R.string.rh_guest_failed_reason_2);
                            }
                            else if (type == 4) {
                                typeStr = mContext.getString(R.string.rh_guest_failed_reason_4);
                            }
                            else if (type == 20) {
                                typeStr = mContext.getString(R.string.rh_guest_failed_reason_20);
                            }
                            else {
                                typeStr = mContext.getString(R.string.rh_guest_failed_reason_none);
                            }


                            String str = String.format(mContext.getString(R.string.rh_guest_failed_reason_base),name,typeStr);
                            strArray.add(str);
                            nameArray.add(name);

                        }
                    }
                }

                // The guest lines are joined with newlines; nameArray keeps the same order so the
                // highlight loop below can walk through them.
                String guestFBStrings = TextUtils.join("\n", strArray);

                ArrayList<String> reportNameArray = new ArrayList<>();

                // For a host on a Poke Diff raid, the reported names are added here as one more
                // line joined with " & ", because the separate report section below is skipped
                // when hasGuestSuccessFailed is true.
                if (hadPokeDiff) {
                    for (Object obb:obj.reportedArray) {
                        if (obb instanceof Map) {
                            Map aResponse = (Map)obb;
                            String name = ServerHelper.processString(aResponse.get("userName"));
                            if (name != null) {
                                reportNameArray.add(name);
                            }
                        }
                    }
                    String joinedNames = TextUtils.join(" & ", reportNameArray);
                    String failedTitleStr = String.format(mContext.getString(R.string.rh_failed_status_2),joinedNames);
                    guestFBStrings = String.format("%s\n%s",guestFBStrings,failedTitleStr);
                }

                SpannableString subTextGuest = new SpannableString(guestFBStrings);

                // Names are colored in order, and each search starts just past the previous match,
                // so a repeated name is matched at successive positions. For example, guests "Ann"
                // and "Bo" in a text such as "Ann: x\nBo: y" match at 0 (the next search starts at
                // 3) and then at 7.
                int prevSearchIndex = 0;

                for (String s : nameArray) {
                    int fbIdx = guestFBStrings.indexOf(s,prevSearchIndex);
                    prevSearchIndex = fbIdx + s.length();
                    if (fbIdx >= 0) {
                        subTextGuest.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_blue_700,getContext())), fbIdx, prevSearchIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                // The report names continue from where the guest names ended, because their line
                // was appended after the guest lines.
                if (reportNameArray.size()>0) {
                    for (String s : reportNameArray) {
                        int fbIdx = guestFBStrings.indexOf(s,prevSearchIndex);
                        prevSearchIndex = fbIdx + s.length();
                        if (fbIdx >= 0) {
                            subTextGuest.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_blue_700,getContext())), fbIdx, prevSearchIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }



                // This guard appears before every append, so newlines only ever separate sections
                // and never lead the text.
                if (spannableStringBuilder.length()>0) {
                    spannableStringBuilder.append(newLineSpan());
                }
                spannableStringBuilder.append(subTextGuest);
            }

            // Runs for a reported guest, or for a Poke Diff raid that had no host guest-response
            // section above, so the reported names are never shown twice.
            if (wasReported || (hadPokeDiff && !hasGuestSuccessFailed)) {
                ArrayList<String> reportNameArray = new ArrayList<>();
                for (Object obb:obj.reportedArray) {
                    if (obb instanceof Map) {
                        Map aResponse = (Map)obb;
                        String name = ServerHelper.processString(aResponse.get("userName"));
                        if (name != null) {
                            reportNameArray.add(name);
                        }
                    }
                }

                String joinedNames = TextUtils.join(" & ", reportNameArray);

                // Both strings take the joined names as their only argument: Poke Diff uses the
                // status_2 text, and any other case uses the guest failure description.
                String failedTitleStr = mContext.getString(R.string.rh_fail_guest_description);
                if (hadPokeDiff) {
                    failedTitleStr = mContext.getString(R.string.rh_failed_status_2);
                }
                String subTitleStr = String.format(failedTitleStr,joinedNames);
                SpannableString subText = new SpannableString(subTitleStr);

                int prevSearchIndex = 0;

                for (String s : reportNameArray) {
                    int fbIdx = subTitleStr.indexOf(s,prevSearchIndex);
                    prevSearchIndex = fbIdx + s.length();
                    if (fbIdx >= 0) {
                        subText.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_blue_700,getContext())), fbIdx, prevSearchIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                if (spannableStringBuilder.length()>0) {
                    spannableStringBuilder.append(newLineSpan());
                }
                spannableStringBuilder.append(subText);
            }
            else if (wasNonParticipator) {
                // This is reached only when the report section did not run. Conditions 1, 2 and 4
                // map to their own descriptions, and values outside 1 to 4 add nothing.
                int reason = obj.nonParticipationCondition;
                if (reason > 0 && reason < 5) {
                    String hostName = obj.hostUsername;
                    String reasonDetails = null;
                    if (reason == 1) {
                        reasonDetails = mContext.getString(R.string.rh_fail_np_description_1);
                    }
                    else if (reason == 2) {
                        reasonDetails = mContext.getString(R.string.rh_fail_np_description_2);
                    }
                    else if (reason == 4) {
                        reasonDetails = mContext.getString(R.string.rh_fail_np_description_4);
                    }
                    // The line reads as the host name, a colon and the description, with the host
                    // name colored blue when it is present.
                    String mainStr = String.format("%s: %s",hostName,reasonDetails);
                    SpannableString hostNpNote = new SpannableString(mainStr);
                    if (hostName != null) {
                        int fbIdx = mainStr.indexOf(hostName,0);
                        int fbEndIdx = fbIdx + hostName.length();
                        if (fbIdx >= 0) {
                            hostNpNote.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_blue_700,getContext())), fbIdx, fbEndIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    if (spannableStringBuilder.length()>0) {
                        spannableStringBuilder.append(newLineSpan());
                    }
                    spannableStringBuilder.append(hostNpNote);
                }
            }
            // A name mismatch is attributed to hostUsername; the one-element list reuses the same
            // highlight loop as the other sections.
            if (obj.nameMismatch) {
                ArrayList<String> nameArray = new ArrayList<>();
                String name = obj.hostUsername;
                nameArray.add(obj.hostUsername);

                String mainStr = String.format("%s: %s",name,mContext.getString(R.string.trainer_name_does_not_match));
                SpannableString nameMismatchNote = new SpannableString(mainStr);
                int prevSearchIndex = 0;
                for (String s : nameArray) {
                    int fbIdx = mainStr.indexOf(s,prevSearchIndex);
                    prevSearchIndex = fbIdx + s.length();
                    if (fbIdx >= 0) {
                        nameMismatchNote.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_blue_700,getContext())), fbIdx, prevSearchIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                if (spannableStringBuilder.length()>0) {
                    spannableStringBuilder.append(newLineSpan());
                }
                spannableStringBuilder.append(nameMismatchNote);
            }
            // levelIncorrect holds plain strings and skips any other entries. All names share one
            // line, e.g. ["Ann", "Bo"] gives "Ann & Bo: " followed by the level-mismatch text.
            if (obj.levelIncorrect != null) {
                ArrayList<String> nameArray = new ArrayList<>();
                for (Object obb:obj.levelIncorrect) {
                    if (obb instanceof String) {
                        nameArray.add((String)obb);
                    }
                }

                String joinedNames = TextUtils.join(" & ",nameArray);

                String failedTitleStr = mContext.getString(R.string.trainer_level_does_not_match);
                String subTitleStr = String.format("%s: %s",joinedNames,failedTitleStr);
                SpannableString subText = new SpannableString(subTitleStr);

                int prevSearchIndex = 0;

                for (String s : nameArray) {
                    int fbIdx = subTitleStr.indexOf(s,prevSearchIndex);
                    prevSearchIndex = fbIdx + s.length();
                    if (fbIdx >= 0) {
                        subText.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_blue_700,getContext())), fbIdx, prevSearchIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                if (spannableStringBuilder.length()>0) {
                    spannableStringBuilder.append(newLineSpan());
                }
                spannableStringBuilder.append(subText);
            }

            // Host non-participation entries are maps; each userName is collected, and all of them
            // share one line placed before the host_did_not_participate text.
            if (didHostNonParticipate) {
                ArrayList<String> nameArray = new ArrayList<>();
                for (Object obb:obj.hostNoParticipation) {
                    if (obb instanceof Map) {
                        Map aResponse = (Map)obb;
                        String name = ServerHelper.processString(aResponse.get("userName"));
                        if (name != null) {
                            nameArray.add(name);
                        }
                    }
                }

                String joinedNames = TextUtils.join(" & ",nameArray);

                String failedTitleStr = mContext.getString(R.string.host_did_not_participate);
                String subTitleStr = String.format("%s: %s",joinedNames,failedTitleStr);
                SpannableString subText = new SpannableString(subTitleStr);

                int prevSearchIndex = 0;

                for (String s : nameArray) {
                    int fbIdx = subTitleStr.indexOf(s,prevSearchIndex);
                    prevSearchIndex = fbIdx + s.length();
                    if (fbIdx >= 0) {
                        subText.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_blue_700,getContext())), fbIdx, prevSearchIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                if (spannableStringBuilder.length()>0) {
                    spannableStringBuilder.append(newLineSpan());
                }
                spannableStringBuilder.append(subText);
            }

            // The user's own failure reason uses the same code table as the guest responses above.
            // It is labelled with the localized "Me" string in cyan, whereas other names in this
            // block are blue.
            if (failedGuest) {
                int reason = obj.failedSelfReason;
                String reasonDetails = null;
                if (reason == 0) {
                    reasonDetails = mContext.getString(R.string.rh_guest_failed_reason_0);
                }
                else if (reason == 1) {
                    reasonDetails = mContext.getString(R.string.rh_guest_failed_reason_1);
                }
                else if (reason == 2) {
                    reasonDetails = mContext.getString(R.string.rh_guest_failed_reason_2);
                }
                else if (reason == 4) {
                    reasonDetails = mContext.getString(R.string.rh_guest_failed_reason_4);
                }
                else if (reason == 20) {
                    reasonDetails = mContext.getString(R.string.rh_guest_failed_reason_20);
                }
                else {
                    reasonDetails = mContext.getString(R.string.rh_guest_failed_reason_none);
                }
                String me = mContext.getString(R.string.Me);
                String mainStr = String.format("%s: %s",me,reasonDetails);
                SpannableString meStr = new SpannableString(mainStr);
                int fbIdx = mainStr.indexOf(me,0);
                int fbEndIdx = fbIdx + me.length();
                if (fbIdx >= 0) {
                    meStr.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_cyan_700,getContext())), fbIdx, fbEndIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (spannableStringBuilder.length()>0) {
                    spannableStringBuilder.append(newLineSpan());
                }
                spannableStringBuilder.append(meStr);
            }

            // Marks the block as shown, so the my-feedback top divider below is hidden.
            participantFeedbackDetails.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
            showedParticipantResponse = true;
        }
        else {
            userResponseView.setVisibility(View.GONE);
        }

        //My Feedback
        View myFeedbackTopDivider = cell.findViewById(R.id.my_feedback_divider_top);
        View myFeedbackBottomDivider = cell.findViewById(R.id.my_feedback_divider_bottom);
        TextView myFeedbackText = cell.findViewById(R.id.my_feedback_text);
        TextView myFeedbackDetails = cell.findViewById(R.id.my_feedback_details);

        // A new builder for the user's own feedback, separate from the participant builder, which
        // belongs to its own block.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        // hostHasFeedback decides whether the user's own feedback block appears. Its top divider
        // is shown only when the participant block above was not.
        if (obj.hostHasFeedback()) {

            if (showedParticipantResponse) {
                myFeedbackTopDivider.setVisibility(View.GONE);
            }
            else {
                myFeedbackTopDivider.setVisibility(View.VISIBLE);
            }
            myFeedbackBottomDivider.setVisibility(View.VISIBLE);
            myFeedbackText.setVisibility(View.VISIBLE);
            myFeedbackDetails.setVisibility(View.VISIBLE);


            // Non-participation reports are read for codes 1, 2 and 4 in that fixed order, each as
            // "reason (names)"; for example, code 2 with ["Ann", "Bo"] gives the reason-2 text
            // followed by " (Ann & Bo)". Codes with no entry are skipped.
            if (obj.myResponse != null && obj.myResponse.size() > 0) {
                int[] nps = {1, 2, 4};
                for (int np : nps) {
                    if (obj.myResponse.get(np) != null) {
                        ArrayList<String> nameArray = obj.myResponse.get(np);
                        String str = TextUtils.join(" & ", nameArray);
                        String titleStr = null;
                        if (np == 1) {
                            titleStr = mContext.getString(R.string.non_participation_reason_1);
                        } else if (np == 2) {
                            titleStr = mContext.getString(R.string.non_participation_reason_2);
                        } else if (np == 4) {
                            titleStr = mContext.getString(R.string.non_participation_reason_4);
                        }

                        String mainStr = String.format("%s (%s)", titleStr, str);
                        SpannableString npName = new SpannableString(mainStr);

                        int prevSearchIndex = 0;
                        for (String s:nameArray) {
                            int fbIdx = mainStr.indexOf(s,prevSearchIndex);
                            prevSearchIndex = fbIdx + s.length();
                            if (fbIdx >= 0) {
                                npName.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_blue_700, getContext())), fbIdx, prevSearchIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                        if (spannableStringBuilder.length()>0) {
                            spannableStringBuilder.append(newLineSpan());
                        }
                        spannableStringBuilder.append(npName);
                    }
                }
            }

            // Name-mismatch reports are a list of maps; each userName is collected, and the names
            // appear in parentheses after the trainer_name_does_not_match_2 text.
            if (obj.myResponseName != null&& obj.myResponseName.size() > 0) {

                ArrayList<String> theName = new ArrayList<>();
                for (Object obb:obj.myResponseName) {
                    if (obb instanceof Map) {
                        Map um = (Map)obb;
                        String name = ServerHelper.processString(um.get("userName"));
                        if (name != null) {
                            theName.add(name);
                        }
                    }
                }
                String str = TextUtils.join(" & ", theName);

                String mainStr = String.format("%s (%s)", mContext.getString(R.string.trainer_name_does_not_match_2), str);

                SpannableString npName = new SpannableString(mainStr);

                int prevSearchIndex = 0;
                for (String s:theName) {
                    int fbIdx = mainStr.indexOf(s,prevSearchIndex);
                    prevSearchIndex = fbIdx + s.length();
                    if (fbIdx >= 0) {
                        npName.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_blue_700, getContext())), fbIdx, prevSearchIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                if (spannableStringBuilder.length()>0) {
                    spannableStringBuilder.append(newLineSpan());
                }
                spannableStringBuilder.append(npName);
            }
            
            // Level-mismatch reports follow the same pattern, placing the names after the
            // trainer_level_does_not_match_2 text.
            if (obj.myResponseLevel != null&& obj.myResponseLevel.size() > 0) {

                ArrayList<String> theName = new ArrayList<>();
                for (Object obb:obj.myResponseLevel) {
                    if (obb instanceof Map) {
                        Map um = (Map)obb;
                        String name = ServerHelper.processString(um.get("userName"));
                        if (name != null) {
                            theName.add(name);
                        }
                    }
                }
                String str = TextUtils.join(" & ", theName);

                String mainStr = String.format("%s (%s)", mContext.getString(R.string.trainer_level_does_not_match_2), str);

                SpannableString npName = new SpannableString(mainStr);

                int prevSearchIndex = 0;
                for (String s:theName) {
                    int fbIdx = mainStr.indexOf(s,prevSearchIndex);
                    prevSearchIndex = fbIdx + s.length();
                    if (fbIdx >= 0) {
                        npName.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_blue_700, getContext())), fbIdx, prevSearchIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                if (spannableStringBuilder.length()>0) {
                    spannableStringBuilder.append(newLineSpan());
                }
                spannableStringBuilder.append(npName);
            }

            // The text is set even when every list was empty, which clears any feedback left on a
            // recycled cell.
            myFeedbackDetails.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);

        }
        else {
            // Without feedback, the whole block, including both dividers, is hidden.
            myFeedbackTopDivider.setVisibility(View.GONE);
            myFeedbackBottomDivider.setVisibility(View.GONE);
            myFeedbackText.setVisibility(View.GONE);
            myFeedbackDetails.setVisibility(View.GONE);
        }

        TextView statusText = cell.findViewById(R.id.status_text);
        // A lost raid takes priority: its status reads rh_failed_status_lost even when the type is
        // No Feedback.
        if (obj.type.equals("No Feedback") || obj.raidLost) {
            statusText.setVisibility(View.VISIBLE);
            if (obj.raidLost) {
                statusText.setText(mContext.getString(R.string.rh_failed_status_lost));
            }
            else {
                statusText.setText(mContext.getString(R.string.rh_failed_status_1));
            }
        }
        else {
            statusText.setVisibility(View.GONE);
        }

        TextView timeText = cell.findViewById(R.id.time_text);
        // Uses a medium date with a short time in the default locale, and the formatter is rebuilt
        // on each bind.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        timeText.setText(dateFormat.format(obj.created));

        return cell;
    }
    /**
     * The separator placed between feedback sections in both builders.
     */
    String newLineSpan() {
        return "\n";
    }
}
