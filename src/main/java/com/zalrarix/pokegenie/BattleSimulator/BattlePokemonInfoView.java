/*
 * Fills the card for one attacker. updateWithPokemon stores the attacker and loads its image
 * through BattlePartyView.loadPokemonImage. It then builds the styled name line, the optional
 * stats line and the two move chips, and finally calls updateWeather with the weather from
 * DATA_M's battle settings. updateWeather can be called alone later, but it reads the stored
 * attacker to find each move's type. Before updateWithPokemon has run, both badges stay hidden.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.BaseMoveObject;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.IVStatResponce;

import java.util.Arrays;

/**
 * The attacker card: image, name and form, CP, level and IVs (or an IV range), and the moves with
 * their weather-boost badges.
 */
public class BattlePokemonInfoView extends LinearLayout {
    /**
     * Set by updateWithPokemon and read by quickMoveType and chargeMoveType when the weather
     * badges are refreshed.
     */
    BattlePokemonObject pokemon;

    public BattlePokemonInfoView(Context context) {
        super(context);
        init(context);
    }

    public BattlePokemonInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BattlePokemonInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.battle_pokemon_info_layout, this, true);
    }

    /**
     * index is the attacker's place in its team (0 = not shown). ivRange, when set, replaces the
     * attacker's own attack/defense IVs (-1 = unknown). showStats shows the CP / level / IV line.
     */
    public void updateWithPokemon(BattlePokemonObject pokemon, int index, IVStatResponce ivRange, boolean showStats) {
        this.pokemon = pokemon;
        Context context = getContext();

        ImageView image = findViewById(R.id.bpi_image);
        BattlePartyView.loadPokemonImage(image, pokemon);

        // name and form
        String name = pokemon.pokemonName();
        if (name == null) {
            name = "";
        }
        String displayForm = DATA_M.getM().getFormShort(pokemon.form);
        String formText = GFun.isEmptyString(displayForm) ? "" : String.format(" (%s)", displayForm);
        // A prefix only for index above 0. For example, index 2 gives "#2 ", three characters, so
        // the name span starts at offset 3.
        String prefix = index > 0 ? String.format("#%d ", index) : "";
        String shadowText = pokemon.shadow == 1 ? String.format(" %s", context.getString(R.string.battle_party_shadow)) : "";
        String full = String.format("%s%s%s%s", prefix, name, formText, shadowText);
        Spannable nameSpan = new SpannableString(full);
        // Span offsets assume the order prefix, name, form, shadow used in the format above. For
        // example, a 7-letter name after "#2 " is bolded from 3 to 10, and the form text starts at
        // 10; reordering the format breaks every span.
        int start = prefix.length();
        nameSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, context)), start, start + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        nameSpan.setSpan(new StyleSpan(Typeface.BOLD), start, start + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (formText.length() > 0) {
            int formStart = start + name.length();
            // Mega forms are colored MEGA_COLOR and other forms grey; the form text is also shrunk
            // to 80%. The shadow suffix keeps the default style.
            int color = DATA_M.getM().isMegaForm(pokemon.form) ? GFun.getColorC(R.color.MEGA_COLOR, context) : GFun.getColorC(R.color.text_grey, context);
            nameSpan.setSpan(new ForegroundColorSpan(color), formStart, formStart + formText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameSpan.setSpan(new RelativeSizeSpan(0.8f), formStart, formStart + formText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ((TextView)findViewById(R.id.bpi_name)).setText(nameSpan, TextView.BufferType.SPANNABLE);

        // CP, level, IVs
        TextView statsText = findViewById(R.id.bpi_stats);
        if (showStats) {
            statsText.setVisibility(View.VISIBLE);
            String atk;
            String def;
            // The range replaces only attack and defense; stamina always shows the attacker's own
            // IV.
            if (ivRange != null) {
                atk = ivRangeText(ivRange.minAttack, ivRange.maxAttack, pokemon.atkIV);
                def = ivRangeText(ivRange.minDefense, ivRange.maxDefense, pokemon.defIV);
            }
            else {
                atk = String.format("%d", pokemon.atkIV);
                def = String.format("%d", pokemon.defIV);
            }
            String sta = String.format("%d", pokemon.staIV);
            String stats;
            // Raid bosses show tier and CP only, with no level and no IVs.
            if (pokemon.isRaid) {
                stats = String.format("%s %d / %s %d", context.getString(R.string.Tier), pokemon.raidLevel, context.getString(R.string.CP), pokemon.cp());
            }
            else {
                stats = String.format("%s %d / %s %s / IV %s-%s-%s", context.getString(R.string.CP), pokemon.cp(),
                        context.getString(R.string.battle_level_short), DATA_M.getM().indexToLevel(pokemon.pokeLevelIndex), atk, def, sta);
            }
            statsText.setText(stats);
        }
        else {
            statsText.setVisibility(View.GONE);
        }

        // moves
        setMoveChip((TextView)findViewById(R.id.bpi_move_quick), pokemon.quickMove, true);
        setMoveChip((TextView)findViewById(R.id.bpi_move_charge), pokemon.chargeMove, false);

        // No battle settings means a null weather, which hides both badges.
        updateWeather(DATA_M.getM().battleSettings != null ? DATA_M.getM().battleSettings.weather : null);
    }

    /**
     * A range of -1 (not used for the breakpoints) shows the attacker's own IV.
     */
    static String ivRangeText(int min, int max, int own) {
        // For example, min -1 gives the own IV, 10 and 10 give "10", and 10 and 13 give "10–13"
        // with an en dash.
        if (min < 0 || max < 0) {
            return String.format("%d", own);
        }
        if (min == max) {
            return String.format("%d", min);
        }
        return String.format("%d\u2013%d", min, max);
    }

    static void setMoveChip(TextView chip, String move, boolean quick) {
        // An empty move hides its chip entirely.
        if (GFun.isEmptyString(move)) {
            chip.setVisibility(View.GONE);
            return;
        }
        chip.setVisibility(View.VISIBLE);
        chip.setText(DATA_M.getM().localizedMove(move));
        int color = quick ? DATA_M.getM().colorForQuickMove(move) : DATA_M.getM().colorForChargeMove(move);
        // The chip background uses the move's color with 3dp corners.
        int radius = (int)cpUtils.dp2px(chip.getResources(), 3);
        Drawable background = GFun.getBackgroundDrawable(radius, color, color, 0);
        chip.setBackground(background);
    }

    String quickMoveType() {
        if (pokemon == null || pokemon.quickMove == null) {
            return null;
        }
        // Hidden Power, matched ignoring case, takes the attacker's hiddenPowerType when set;
        // otherwise it falls through to the dictionary's type.
        if (pokemon.quickMove.equalsIgnoreCase("Hidden Power") && pokemon.hiddenPowerType != null) {
            return pokemon.hiddenPowerType;
        }
        // A move missing from the dictionary yields null, which hides its badge.
        BaseMoveObject move = DATA_M.getM().quickMoveObjectDict.get(pokemon.quickMove);
        return move != null ? move.type : null;
    }

    String chargeMoveType() {
        if (pokemon == null || pokemon.chargeMove == null) {
            return null;
        }
        BaseMoveObject move = DATA_M.getM().chargedMoveObjectDict.get(pokemon.chargeMove);
        return move != null ? move.type : null;
    }

    /**
     * Shows a weather badge next to each move the weather boosts.
     */
    public void updateWeather(String weather) {
        String[] boosted = weather != null ? DATA_M.getM().boostedTypeForWeather(weather) : null;
        updateBadge((WeatherIconView)findViewById(R.id.bpi_weather_quick), weather, boosted, quickMoveType());
        updateBadge((WeatherIconView)findViewById(R.id.bpi_weather_charge), weather, boosted, chargeMoveType());
    }

    void updateBadge(WeatherIconView badge, String weather, String[] boosted, String moveType) {
        // A badge shows only when the move's type string is one of the types the weather boosts;
        // every other case hides it.
        if (boosted != null && moveType != null && Arrays.asList(boosted).contains(moveType)) {
            badge.setVisibility(View.VISIBLE);
            badge.updateWithWeather(weather, moveType);
        }
        else {
            badge.setVisibility(View.GONE);
        }
    }
}
