/*
 * Feeds a ListView of battle counters from a list of simulation results, using four row kinds.
 * getCount, getItem and getItemViewType all derive from isLimited and shownResults, so row counts,
 * item lookup and row kinds stay consistent with one another. getView picks a layout for each row
 * kind and, for result rows, bindResult fills in the rank, image, styled name, detail, both moves
 * and the outcome figures. disableLimitResult switches to the full list once and refreshes the
 * list.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.MathModel.MathModelSimResult;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.BaseMoveObject;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;

import java.util.ArrayList;

/**
 * The top counters list. Row 0 is an action row ("view team result" for my Pokemon, "copy general
 * counters" for all Pokemon), row 1 the column header, then one row per counter (row i shows
 * result i - 2). A limited list shows the first results and a "show more" row (view type 3).
 */
public class BattleCountersAdapter extends BaseAdapter {
    /**
     * Every position-to-index mapping here subtracts this constant, so changing the number of
     * leading rows also means changing the fixed position checks in getItemViewType.
     */
    static final int LEADING_ROWS = 2;
    /**
     * Counters shown before the "show more" row when the list is limited.
     */
    static final int LIMITED_RESULT_COUNT = 6;

    /**
     * The values 0 to 3 must stay below getViewTypeCount (4), because ListView uses them as
     * indices of its recycling buckets.
     */
    static final int TYPE_ACTION = 0;
    static final int TYPE_HEADER = 1;
    static final int TYPE_RESULT = 2;
    static final int TYPE_SHOW_MORE = 3;

    final Context context;
    final ArrayList<MathModelSimResult> results;
    final boolean showRank;
    final boolean myPokemon;
    /**
     * Not final: disableLimitResult turns it off, and nothing here turns it back on.
     */
    boolean limitResults;
    final String weather;
    final boolean showWeather;
    final String ivSuffix;
    final String levelText;

    public BattleCountersAdapter(Context context, ArrayList<MathModelSimResult> results, boolean showRank, boolean myPokemon, boolean limitResults, String weather, boolean showWeather, String ivSuffix, String levelText) {
        this.context = context;
        // A null list becomes an empty one, so the list shows only the action and header rows.
        this.results = results != null ? results : new ArrayList<MathModelSimResult>();
        this.showRank = showRank;
        this.myPokemon = myPokemon;
        this.limitResults = limitResults;
        this.weather = weather;
        this.showWeather = showWeather;
        this.ivSuffix = ivSuffix != null ? ivSuffix : "";
        this.levelText = levelText != null ? levelText : "";
    }

    /**
     * Limiting applies only when there are more results than the cut. With 6 or fewer results, no
     * show-more row appears even when limitResults is true.
     */
    boolean isLimited() {
        return limitResults && results.size() > LIMITED_RESULT_COUNT;
    }

    int shownResults() {
        return isLimited() ? LIMITED_RESULT_COUNT : results.size();
    }

    /**
     * Calls notifyDataSetChanged only on an actual change, so repeated calls do nothing.
     */
    public void disableLimitResult() {
        if (limitResults) {
            limitResults = false;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // Example: 10 results when limited give 2 + 6 + 1 = 9 rows; unlimited they give 2 + 10 =
        // 12.
        return LEADING_ROWS + shownResults() + (isLimited() ? 1 : 0);
    }

    @Override
    public MathModelSimResult getItem(int position) {
        // Action, header and show-more positions fall outside 0 to shownResults - 1 and return
        // null; position 2 returns results[0].
        int index = position - LEADING_ROWS;
        if (index >= 0 && index < shownResults()) {
            return results.get(index);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_ACTION;
        }
        if (position == 1) {
            return TYPE_HEADER;
        }
        // Reached only for positions 2 and up. With 10 limited results, position 8 has index 6,
        // which equals shownResults, so it is the show-more row.
        if (position - LEADING_ROWS >= shownResults()) {
            return TYPE_SHOW_MORE;
        }
        return TYPE_RESULT;
    }

    @Override
    public boolean isEnabled(int position) {
        // The header row cannot be clicked or selected; action, show-more and result rows can.
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        LayoutInflater inflater = LayoutInflater.from(context);

        // Both kinds share one layout but remain separate view types, so a recycled view comes
        // back only to a row of its own kind.
        if (type == TYPE_ACTION || type == TYPE_SHOW_MORE) {
            View view = convertView != null ? convertView : inflater.inflate(R.layout.battle_counters_action_row, parent, false);
            TextView text = view.findViewById(R.id.counters_action_text);
            if (type == TYPE_SHOW_MORE) {
                text.setText(context.getString(R.string.battle_counters_show_more));
            }
            else if (myPokemon) {
                text.setText(context.getString(R.string.view_team_result));
            }
            else {
                text.setText(context.getString(R.string.copy_general_counters_search_string));
            }
            return view;
        }

        if (type == TYPE_HEADER) {
            View view = convertView != null ? convertView : inflater.inflate(R.layout.battle_counters_header_row, parent, false);
            TextView text = view.findViewById(R.id.counters_header_text);
            if (myPokemon) {
                text.setText(context.getString(R.string.battle_counters_header_my));
            }
            else {
                // The all-Pokemon header format takes the assumed level and then the IV suffix;
                // the constructor has already turned a null in either into an empty string.
                text.setText(String.format(context.getString(R.string.battle_counters_header_all), levelText, ivSuffix));
            }
            return view;
        }

        View view = convertView != null ? convertView : inflater.inflate(R.layout.battle_counters_row, parent, false);
        // getItem is non-null here, because only TYPE_RESULT positions reach this line.
        bindResult(view, getItem(position), position - LEADING_ROWS);
        return view;
    }

    void bindResult(View view, MathModelSimResult result, int index) {
        BattlePokemonObject pokemon = result.battlePokemon;

        TextView rankText = view.findViewById(R.id.counter_rank);
        if (showRank) {
            rankText.setVisibility(View.VISIBLE);
            // A positive rankNum from the result wins; otherwise the rank is the row's place, so
            // index 0 shows #1.
            int rank = result.rankNum > 0 ? result.rankNum : index + 1;
            rankText.setText(String.format("#%d", rank));
        }
        else {
            rankText.setVisibility(View.GONE);
        }

        ImageView image = view.findViewById(R.id.counter_image);
        if (pokemon != null) {
            BattlePartyView.loadPokemonImage(image, pokemon);
        }
        else {
            image.setImageDrawable(null);
        }

        // name, form and shadow mark
        String name = pokemon != null ? pokemon.pokemonName() : "";
        // A null name is treated as empty so that the span ranges below start and end at 0.
        if (name == null) {
            name = "";
        }
        String form = pokemon != null ? DATA_M.getM().getFormShort(pokemon.form) : null;
        // Example: a short form X gives " (X)"; an empty or null form adds nothing.
        String formText = GFun.isEmptyString(form) ? "" : String.format(" (%s)", form);
        String shadow = (pokemon != null && pokemon.shadow == 1) ? String.format(" %s", context.getString(R.string.battle_party_shadow)) : "";
        String full = name + formText + shadow;
        Spannable nameSpan = new SpannableString(full);
        // Bold and the dark colour cover only characters 0 to name.length(); with an empty name
        // these spans are zero-length.
        nameSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        nameSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, context)), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The suffix (form, then shadow mark) is drawn at 80% size, in the mega colour when the
        // form counts as mega and in grey otherwise. It is skipped when both parts are empty.
        if (full.length() > name.length()) {
            nameSpan.setSpan(new RelativeSizeSpan(0.8f), name.length(), full.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int color = (pokemon != null && DATA_M.getM().isMegaForm(pokemon.form)) ? GFun.getColorC(R.color.MEGA_COLOR, context) : GFun.getColorC(R.color.text_grey, context);
            nameSpan.setSpan(new ForegroundColorSpan(color), name.length(), full.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ((TextView)view.findViewById(R.id.counter_name)).setText(nameSpan, TextView.BufferType.SPANNABLE);

        // CP (my Pokemon) or the assumed level and IVs (all Pokemon)
        TextView detailText = view.findViewById(R.id.counter_detail);
        if (pokemon != null) {
            if (myPokemon) {
                detailText.setText(String.format("%s %d", context.getString(R.string.CP), pokemon.cp()));
            }
            else {
                detailText.setText(String.format("%s %s%s", context.getString(R.string.battle_level_short), levelText, ivSuffix));
            }
        }

        // moves
        setMove((TextView)view.findViewById(R.id.counter_move_quick), (WeatherIconView)view.findViewById(R.id.counter_weather_quick), pokemon, true);
        setMove((TextView)view.findViewById(R.id.counter_move_charge), (WeatherIconView)view.findViewById(R.id.counter_weather_charge), pokemon, false);

        // figures
        ((TextView)view.findViewById(R.id.counter_dps)).setText(String.format("%.1f", result.dpsEff));
        TextView resultText = view.findViewById(R.id.counter_result);
        // Deaths show as a range when the lower and upper counts differ: lower 2 and upper 4 give
        // "2–4", while equal counts give a single number.
        String deaths = result.numDeathes != result.numDeathesLower ? String.format("%d\u2013%d", result.numDeathesLower, result.numDeathes) : String.format("%d", result.numDeathes);
        // A damageDealt of 1 or more counts as a win and shows the time left in green. Below 1,
        // the format gets damageDealt * 100 (0.75 becomes 75) in grey.
        if (result.damageDealt >= 1) {
            resultText.setText(String.format(context.getString(R.string.battle_counters_win_line), result.timeLeft, deaths));
            resultText.setTextColor(GFun.getColorC(R.color.md_green_600, context));
        }
        else {
            resultText.setText(String.format(context.getString(R.string.battle_counters_damage_line), result.damageDealt * 100, deaths));
            resultText.setTextColor(GFun.getColorC(R.color.md_grey_700, context));
        }
    }

    void setMove(TextView chip, WeatherIconView badge, BattlePokemonObject pokemon, boolean quick) {
        // Picks the quick or the charged move. A null Pokemon or an empty move leaves type null,
        // and it is passed on as is.
        String move = pokemon == null ? null : (quick ? pokemon.quickMove : pokemon.chargeMove);
        String type = null;
        if (!GFun.isEmptyString(move)) {
            // For a quick move named Hidden Power (any letter case), the Pokemon's own
            // hiddenPowerType is used when set. Otherwise the type comes from the quick or charged
            // move table, or is null if the move is not listed there.
            if (quick && move.equalsIgnoreCase("Hidden Power") && pokemon.hiddenPowerType != null) {
                type = pokemon.hiddenPowerType;
            }
            else {
                BaseMoveObject moveObject = quick ? DATA_M.getM().quickMoveObjectDict.get(move) : DATA_M.getM().chargedMoveObjectDict.get(move);
                type = moveObject != null ? moveObject.type : null;
            }
        }
        // Boosted types are looked up only when weather is shown and known; otherwise null is
        // passed along with the weather.
        String[] boosted = (showWeather && weather != null) ? DATA_M.getM().boostedTypeForWeather(weather) : null;
        RaidBossMovesetResultView.setMove(chip, badge, move, type, quick, weather, boosted);
    }
}
