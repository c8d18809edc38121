/*
 * Shows one Pokémon as a card: image, name with a form suffix, a tier or CP/HP line, type badges,
 * and up to two move badges with weather-boost icons. The view inflates its own layout and is
 * filled by calls from outside. updateWithPokemonNum draws the identity and stats. updateMoveset
 * draws the move badges, stores its inputs, and then calls updateWeather. The one-argument
 * updateWeather later redraws only the weather icons, using those stored moves. All names,
 * colours, types and boosts come from the DATA_M singleton.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrarix.pokegenie.PokemonImageView;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.BaseMoveObject;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;

import java.util.Arrays;

public class PokemonInfoView extends FrameLayout {

    /**
     * These hold the last moves and Hidden Power type given to updateMoveset, so a later
     * weather-only update can reuse them. They stay empty strings until updateMoveset runs.
     */
    String  savedQuickMove = "";
    String  savedChargeMove = "";
    String  savedHPType = "";

    /**
     * The layout is inflated with attachToRoot set to true, so every child view used below can be
     * found by id on this view.
     */
    public PokemonInfoView(Context mContext, AttributeSet attrs) {
        super(mContext, attrs);
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater    li = (LayoutInflater) mContext.getSystemService(infService);
        li.inflate(R.layout.pokemon_info_layout, this, true);
    }

    /**
     * Each move badge is drawn only for a non-empty move name, coloured and labelled through
     * DATA_M. The inputs are then saved and the weather icons refreshed.
     */
    public void updateMoveset(String quickMove, String chargeMove, String hpType, String weather) {
        LinearLayout moveSection = (LinearLayout)findViewById(R.id.pi_move_section);
        View padding = findViewById(R.id.pi_padding);

        TextView quickMoveView = (TextView)findViewById(R.id.pi_move_quick);
        TextView chargeMoveView = (TextView)findViewById(R.id.pi_move_charge);

        // --- hide && show moves
        if (!GFun.isEmptyString(quickMove) || !GFun.isEmptyString(chargeMove)) {
            // This branch runs only when at least one move is given. When both are empty, the move
            // section is hidden and the padding is shown instead.
            padding.setVisibility(View.GONE);
            moveSection.setVisibility(View.VISIBLE);
            if (!GFun.isEmptyString(quickMove)) {
                // Badges have 3 dp rounded corners, and the fill and edge use the same colour.
                int radius = (int)cpUtils.dp2px(getContext().getResources(), 3);
                int color;
                // Hidden Power is matched ignoring case and takes the colour of its hpType instead
                // of a move colour. If hpType is null, it falls back to the usual quick-move
                // colour.
                if (quickMove != null && quickMove.equalsIgnoreCase("Hidden Power") && hpType != null) {
                    color = DATA_M.getM().colorForType(hpType);
                } else {
                    color = DATA_M.getM().colorForQuickMove(quickMove);
                }
                Drawable background = GFun.getBackgroundDrawable(radius, color, color, 0);
                quickMoveView.setBackground(background);
                quickMoveView.setText(DATA_M.getM().localizedMove(quickMove));
                quickMoveView.setVisibility(View.VISIBLE);
            } else {
                quickMoveView.setVisibility(View.GONE);
            }

            if (!GFun.isEmptyString(chargeMove)) {
                int radius = (int)cpUtils.dp2px(getContext().getResources(), 3);
                int color = DATA_M.getM().colorForChargeMove(chargeMove);
                Drawable background = GFun.getBackgroundDrawable(radius, color, color, 0);
                chargeMoveView.setBackground(background);
                chargeMoveView.setText(DATA_M.getM().localizedMove(chargeMove));
                chargeMoveView.setVisibility(View.VISIBLE);
            } else {
                chargeMoveView.setVisibility(View.GONE);
            }
        } else {
            padding.setVisibility(View.VISIBLE);
            moveSection.setVisibility(View.GONE);
        }

        // The values are saved even when both moves are empty, so a later weather-only update
        // works on the same inputs.
        savedQuickMove = quickMove;
        savedChargeMove = chargeMove;
        savedHPType = hpType;
        updateWeather(quickMove, chargeMove, hpType, weather);
    }

    /**
     * Redraws only the weather icons for a new weather, using the moves from the last
     * updateMoveset call.
     */
    public void updateWeather(String weather) {
        updateWeather(savedQuickMove, savedChargeMove, savedHPType, weather);
    }

    /**
     * For each move, this finds its type and shows that move's weather icon and spacer only when
     * the weather boosts the type. Each badge is reset first, so a boost shown earlier does not
     * stay visible.
     */
    public void updateWeather(String quickMove, String chargeMove, String hpType, String weather) {
        String quickMoveType = null;
        View quickPadding = findViewById(R.id.move_padding_1);
        View chargePadding = findViewById(R.id.move_padding_2);

        // Hidden Power takes its type from hpType. Any other move is looked up in
        // quickMoveObjectDict, and an unknown or empty name leaves the type null, so no icon is
        // shown.
        if (quickMove != null && quickMove.equalsIgnoreCase("Hidden Power") && hpType != null) {
            quickMoveType = hpType;
        } else {
            BaseMoveObject quickMoveObject = DATA_M.getM().quickMoveObjectDict.get(quickMove);
            if (quickMoveObject != null) {
                quickMoveType = quickMoveObject.type;
            }
        }

        WeatherIconView weatherView = (WeatherIconView)findViewById(R.id.weather_badge_1);
        // The icon is set to INVISIBLE, which keeps its space, while the spacer next to it is
        // removed with GONE. Both come back only on a match below.
        weatherView.setVisibility(View.INVISIBLE);
        quickPadding.setVisibility(View.GONE);

        if (quickMoveType != null)
        {
            String[] weatherTypeArray = DATA_M.getM().boostedTypeForWeather(weather);
            // A null boost list counts as no boost. Otherwise the icon shows when the list
            // contains the move's type exactly as stored.
            if (weatherTypeArray != null && Arrays.asList(weatherTypeArray).contains(quickMoveType))
            {
                weatherView.setVisibility(View.VISIBLE);
                weatherView.updateWithWeather(weather, quickMoveType);
                quickPadding.setVisibility(View.VISIBLE);
            }
        }

        String chargeMoveType = null;
        // Charge moves have no Hidden Power case, so their type comes only from
        // chargedMoveObjectDict.
        BaseMoveObject chargeMoveObject = DATA_M.getM().chargedMoveObjectDict.get(chargeMove);
        if (chargeMoveObject != null) {
            chargeMoveType = chargeMoveObject.type;
        }

        weatherView = (WeatherIconView)findViewById(R.id.weather_badge_2);
        weatherView.setVisibility(View.INVISIBLE);
        chargePadding.setVisibility(View.GONE);

        if (chargeMoveType != null)
        {
            String[] weatherTypeArray = DATA_M.getM().boostedTypeForWeather(weather);
            if (weatherTypeArray != null && Arrays.asList(weatherTypeArray).contains(chargeMoveType))
            {
                weatherView.setVisibility(View.VISIBLE);
                weatherView.updateWithWeather(weather, chargeMoveType);
                chargePadding.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A tier of 0 means the stats line shows CP and HP instead of a tier.
     */
    public void updateWithPokemonNum(int pokemonNum, String form, int cp, int hp) {
        updateWithPokemonNum(pokemonNum, form, cp, hp, 0);
    }
    /**
     * The image loads asynchronously, and the name, stats and types are set right away. The types
     * are shown only when pokemonByNumber finds the Pokémon.
     */
    public void updateWithPokemonNum(int pokemonNum, String form, int cp, int hp, int tier) {
        PokemonObject pokemonObject = DATA_M.getM().pokemonByNumber(pokemonNum, form);

        PokemonImageView imageView = (PokemonImageView)findViewById(R.id.pi_image_view);
        imageView.updateWithPokemonAsync(pokemonNum, form);

        // --- update name ---
        TextView nameText = (TextView)findViewById(R.id.pi_name);
        // A non-empty short form becomes a bracketed suffix. For example, Alola gives " (Alola)".
        String displayForm = DATA_M.getM().getFormShort(form);
        if (!GFun.isEmptyString(displayForm)) {
            displayForm = String.format(" (%s)", displayForm);
        }
        String localizedName = null;
        if (pokemonObject == null) {
            // If the Pokémon is not found, a backup name is used, and the type badges are hidden
            // further down.
            localizedName = DATA_M.getM().getPokemonNameBackup(pokemonNum, form);
        } else {
            localizedName = pokemonObject.localizedName();
        }
        String name = String.format("%s%s", localizedName, displayForm);
        Spannable spannable = new SpannableString(name);
        // The name always begins the string, so this range is 0 to the length of the localized
        // name, and it is made dark and bold.
        int baseNameStart = name.indexOf(localizedName, 0);
        int baseNameEnd = baseNameStart + localizedName.length();
        spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), baseNameStart, baseNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), baseNameStart, baseNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!GFun.isEmptyString(displayForm))
        {
            boolean isMegaForm = DATA_M.getM().isMegaForm(form);
            // The search starts after the base name, so the suffix is never matched inside it. For
            // "Meowth (Alola)", the base is 0 to 6 and the suffix is 6 to 14.
            int dispFormRangeStart = name.indexOf(displayForm, baseNameEnd);
            int dispFormRangeEnd = dispFormRangeStart + displayForm.length();

            if (dispFormRangeStart >= 0)
            {
                int color;
                // Mega suffixes use the mega colour and others use grey. Both are drawn at 0.8
                // times the text size.
                if (isMegaForm) {
                    color = GFun.getColorC(R.color.MEGA_COLOR, getContext());
                } else {
                    color = GFun.getColorC(R.color.text_grey, getContext());
                }
                spannable.setSpan(new ForegroundColorSpan(color), dispFormRangeStart, dispFormRangeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new RelativeSizeSpan(0.8f), dispFormRangeStart, dispFormRangeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        nameText.setText(spannable, TextView.BufferType.SPANNABLE);

        // --- update tier, cp & hp ---
        TextView statsText = (TextView)findViewById(R.id.pi_stats);
        String cpText = getContext().getString(R.string.CP);
        String hpText = getContext().getString(R.string.HP);

        String statsString;
        String megaTier = null;

        boolean hpVisible = false;
        String tierStringNumber = null;

        // The numbers are formatted on their own so they can be found again inside statsString for
        // bolding.
        String hpNumString = String.format("%d", hp);
        String cpNumString = String.format("%d", cp);

        // There are three cases. A tier above 0 shows a tier label, or the Mega label for a mega
        // form at tier 5 or higher, adds CP only when it is not zero, and never shows HP.
        // Otherwise a positive CP gives "CP x / HP y". Anything else gives an empty line.
        if (tier > 0) {
            boolean isMegaForm = DATA_M.getM().isMegaForm(form);
            if (tier >= 5 && isMegaForm) {
                statsString = getContext().getString(R.string.Mega);
                megaTier = statsString;
            } else {
                // The leading space is part of the searched number, so tier 3 gives " 3" and the
                // label "Tier 3", using the Tier string.
                tierStringNumber = String.format(" %d", tier);
                statsString = String.format("%s%s", getContext().getString(R.string.Tier), tierStringNumber);
            }
            if (cp != 0) {
                statsString = String.format("%s / %s %d", statsString, cpText, cp);
            }
            hpVisible = false;
        } else if (cp > 0) {
            statsString = String.format("%s %s / %s %s", cpText, cpNumString, hpText, hpNumString);
            hpVisible = true;
        } else {
            statsString = "";
        }

        // bold the tier number, mega label, cp and hp values
        Spannable statsSpan = new SpannableString(statsString);
        // Each bolded range moves the search start past itself, so a later number cannot match
        // digits already used. For example, with CP 150 and HP 15, the search for "15" starts
        // after "150" and finds the HP value.
        int searchRangeStart = 0;
        int rangeStart, rangeEnd;

        if (tierStringNumber != null) {
            rangeStart = statsString.indexOf(tierStringNumber, searchRangeStart);
            rangeEnd = rangeStart + tierStringNumber.length();
            if (rangeStart >= 0) {
                statsSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), rangeStart, rangeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                statsSpan.setSpan(new StyleSpan(Typeface.BOLD), rangeStart, rangeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                searchRangeStart = rangeEnd;
            }
        }

        if (megaTier != null) {
            rangeStart = statsString.indexOf(megaTier, searchRangeStart);
            rangeEnd = rangeStart + megaTier.length();
            if (rangeStart >= 0) {
                statsSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), rangeStart, rangeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                statsSpan.setSpan(new StyleSpan(Typeface.BOLD), rangeStart, rangeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                searchRangeStart = rangeEnd;
            }
        }

        // CP bolding is always tried. When the number is not in the string, as with an empty line,
        // indexOf returns -1 and nothing is styled.
        rangeStart = statsString.indexOf(cpNumString, searchRangeStart);
        rangeEnd = rangeStart + cpNumString.length();
        if (rangeStart >= 0) {
            statsSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), rangeStart, rangeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            statsSpan.setSpan(new StyleSpan(Typeface.BOLD), rangeStart, rangeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            searchRangeStart = rangeEnd;
        }

        // HP appears only in the plain CP/HP case, so only that case bolds it.
        if (hpVisible)
        {
            rangeStart = statsString.indexOf(hpNumString, searchRangeStart);
            rangeEnd = rangeStart + hpNumString.length();

            if (rangeStart >= 0)
            {
                statsSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), rangeStart, rangeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                statsSpan.setSpan(new StyleSpan(Typeface.BOLD), rangeStart, rangeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        statsText.setText(statsSpan, TextView.BufferType.SPANNABLE);

        // --- update types ---
        TextView type1View = (TextView)findViewById(R.id.pi_type1);
        TextView type2View = (TextView)findViewById(R.id.pi_type2);
        if (pokemonObject != null) {
            type1View.setVisibility(View.VISIBLE);
            type2View.setVisibility(View.VISIBLE);

            String type1 = pokemonObject.type1();
            String type2 = pokemonObject.type2();

            int radius = (int)cpUtils.dp2px(getContext().getResources(), 3);

            int color = DATA_M.getM().colorForType(type1);
            Drawable background = GFun.getBackgroundDrawable(radius, color, color, 0);
            type1View.setBackground(background);
            type1View.setText(DATA_M.getM().localizedType(type1));

            // A single-type Pokémon has a null second type, and its second badge is removed.
            if (type2 != null) {
                color = DATA_M.getM().colorForType(type2);
                background = GFun.getBackgroundDrawable(radius, color, color, 0);
                type2View.setBackground(background);
                type2View.setText(DATA_M.getM().localizedType(type2));
                type2View.setVisibility(View.VISIBLE);
            } else {
                type2View.setVisibility(View.GONE);
            }
        } else {
            type1View.setVisibility(View.GONE);
            type2View.setVisibility(View.GONE);
        }
    }
}
