/*
 * Renders one PvP IV result as a rounded bubble. The constructor inflates the bubble layout into
 * this LinearLayout, and setupView fills it from a PvPCalcResult: league icon, buddy or level-40
 * marker, shadow or purified icon, a border coloured by tier, and a styled name-and-percentage
 * line. setupView reads Pokémon data and preferences from the DATA_M singleton. It writes the
 * chosen tier into the public ivTeir field, so ivTeir is meaningful only after setupView has run.
 */
package com.zalrarix.pokegenie.PvPIV;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;

public class PvPIVBubbleView extends LinearLayout {
    protected Context mContext;
    /**
     * Tier from 1 to 6, recomputed on every setupView call. 1 to 3 need status 1 or 3 and rankAvg
     * of at least 0.90, 5 and 6 come from rankAvg at or below 0.75, and 4 is everything else.
     */
    public int ivTeir;

    public PvPIVBubbleView(Context context) {
        super(context); mContext = context;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the layout's children findable by id, which every lookup in
        // setupView relies on.
        inflater.inflate(R.layout.pvp_bubble_view, this, true);
    }

    /**
     * Compact mode follows rankAvg <= 0.5 unless compactMode forces it: 1 always turns it
     * off, 2 always turns it on.
     */
    public void setupView(PvPCalcResult result, int compactMode, boolean selected) {
        // The default threshold matches the tier-6 cutoff below, so faded low-rank bubbles are
        // also drawn smaller unless compactMode overrides it.
        boolean compact = result.rankAvg <= 0.5;
        if (compactMode == 1)
            compact = false;
        else if (compactMode == 2)
            compact = true;

        // League
        ImageView leagueImage = findViewById(R.id.pvp_bubble_league);
        if (result.league == PvPIvCalculator.LEAGUE_GREAT) {
            leagueImage.setImageResource(R.drawable.great_league);
        } else if (result.league == PvPIvCalculator.LEAGUE_ULTRA) {
            leagueImage.setImageResource(R.drawable.ultra_league);
        } else if (result.league == PvPIvCalculator.LEAGUE_LITTLE) {
            leagueImage.setImageResource(R.drawable.little_cup);
        }
        // Only compact mode resizes the icon, to 27dp square; otherwise the layout's size stands.
        if (compact) {
            int imgSize = GFun.dp2px(getResources(), 27);
            GFun.setViewSize(leagueImage, imgSize, imgSize);
        }

        // Buddy as Lvl 40
        ImageView buddyImage = findViewById(R.id.pvp_bubble_buddy);
        boolean calcLvl40Legacy = DATA_M.getM().pvpIvPreferences.calcLvl40Legacy;
        boolean level40Will = false;
        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(result.pokeNum, result.form);
        if (calcLvl40Legacy) {
            boolean size1 = true;
            // The level-40 check runs only when the legacy preference is on, so level40Will stays
            // false otherwise.
            level40Will = DATA_M.getM().pokePvPIvWillChange(pokemon, result.league, size1);
        }
        // levelUpper above 98 wins over level40Will, showing the happy face even when both hold.
        // With neither, the icon is removed from layout.
        if (result.levelUpper > 98 || level40Will) {
            if (result.levelUpper > 98) {
                buddyImage.setImageResource(R.drawable.happy_face);
            } else if (level40Will) {
                buddyImage.setImageResource(R.drawable.ic_level40);
            }
            buddyImage.setVisibility(View.VISIBLE);
        } else {
            buddyImage.setVisibility(View.GONE);
        }

        // Shadow
        ImageView shadowImage = findViewById(R.id.pvp_bubble_shadow);
        // Shadow value 1 shows the tinted shadow icon and 2 the tinted purified icon. Any other
        // value hides the icon.
        if (result.shadow == 1 || result.shadow == 2) {
            shadowImage.setVisibility(View.VISIBLE);
            if (compact) {
                int imgSize = GFun.dp2px(getResources(), 18);
                GFun.setViewSize(shadowImage, imgSize, imgSize);
            }
            if (result.shadow == 1) {
                shadowImage.setImageResource(R.drawable.ic_shadow);
                shadowImage.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.SHADOW_IMAGE_UICOLOR, mContext)));
            } else if (result.shadow == 2) {
                shadowImage.setImageResource(R.drawable.ic_purified);
                shadowImage.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.PURIFIED_IMAGE_UICOLOR, mContext)));
            }
        } else {
            shadowImage.setVisibility(View.GONE);
        }

        // IV Color
        int ivPctColor = GFun.getColorC(R.color.dark_black, mContext);
        // Defaults are tier 4, black text and a 1dp border with no emphasis. For example, status 1
        // with rankAvg 0.95 becomes tier 3 with PVP_IV_COLOR1, emphasis and a 2dp border.
        ivTeir = 4;
        boolean ivPctEmphasis = false;
        float ivPctLineWidthBase = 1;

        if (result.status == 1 || result.status == 3)
        {
            if (result.rankAvg >= 1.0) {
                ivTeir = 1;
                ivPctColor = GFun.getColorC(R.color.PVP_IV_COLOR3, mContext);
                ivPctEmphasis = true;
                ivPctLineWidthBase = 3;
            } else if (result.rankAvg >= 0.98) {
                ivTeir = 2;
                ivPctColor = GFun.getColorC(R.color.PVP_IV_COLOR2, mContext);
                ivPctEmphasis = true;
                ivPctLineWidthBase = (float) 2.5;
            } else if (result.rankAvg >= 0.90) {
                ivTeir = 3;
                ivPctColor = GFun.getColorC(R.color.PVP_IV_COLOR1, mContext);
                ivPctEmphasis = true;
                ivPctLineWidthBase = (float) 2.0;
            }
        }

        boolean le75Bubble = false;

        double backgroundAlphaLevel = 1.0;
        // This block runs after the status block and may overwrite its choices. At or below 0.5 it
        // also turns the colour grey and the border to 0.5dp. Between 0.5 and 0.75 it changes only
        // the tier, the bold flag and the alpha. Ranks of 0.90 and above reach the else branch, so
        // tiers 1 to 3 survive.
        if (result.rankAvg <= 0.5) {
            ivTeir = 6;
            le75Bubble = true;
            backgroundAlphaLevel = 0.8;
            ivPctLineWidthBase = (float) 0.5;
            ivPctColor = Color.rgb(128, 128, 128);
        } else if (result.rankAvg <= 0.75) {
            ivTeir = 5;
            le75Bubble = true;
            backgroundAlphaLevel = 0.9;
        } else {
            le75Bubble = false;
        }
        // Alpha applies to the whole bubble, icons included, not just the background.
        this.setAlpha((float) backgroundAlphaLevel);

        // Border
        int lineWidth = (int) cpUtils.dp2px(mContext.getResources(), ivPctLineWidthBase);
        int cornerRadius = (int) cpUtils.dp2px(mContext.getResources(), 6);

        LinearLayout backgroundLayout = findViewById(R.id.pvp_bubble_background);
        int backgroundColor = Color.rgb(255, 255, 255);
        // Selection changes only the fill. The border keeps the tier colour.
        if (selected) backgroundColor = Color.parseColor("#f5f5f5");
        Drawable backgroundDrawable = GFun.getBackgroundDrawable(cornerRadius,backgroundColor,ivPctColor,lineWidth);
        backgroundLayout.setBackground(backgroundDrawable);

        // Text
        String ivText = null;
        String ivTextTail = null;
        String ivTextFull = null;
        // Bounds are compared in thousandths after truncation. 0.9512 and 0.9519 both give 951, so
        // one value is shown. 0.95 and 0.97 give a range whose percent sign sits only on the upper
        // part.
        if ((int)(result.rankLower * 1000) == (int)(result.rankUpper * 1000)) {
            ivTextFull = String.format("%.1f%%", GFun.pvpIv1Digit(result.rankUpper));
            ivText = ivTextFull;
        } else {
            ivText = String.format("%.1f", GFun.pvpIv1Digit(result.rankLower));
            ivTextTail = String.format("%.1f%%", GFun.pvpIv1Digit(result.rankUpper));
            ivTextFull = String.format("%s-%s", ivText, ivTextTail);
        }

        PokemonObject dp = DATA_M.getM().pokemonByNumber(result.pokeNum,result.form);
        String pokemonName = dp == null ? "" : dp.localizedName();
        String formOrSuffix = "";
        String pUniqueId = dp == null ? "" : GFun.uniquePokeId(dp.pokeNum, dp.form);
        boolean isMegaPoke = dp != null && dp.isMegaPokemon();
        boolean isEventEvolutionPoke = DATA_M.getM().eventEvolutionPokeList.contains(pUniqueId);
        // Dex number 745 is treated like a listed event-evolution Pokémon, so it also gets its
        // short form name.
        boolean isMallowPoke = dp != null && dp.pokeNum == 745;
        isEventEvolutionPoke = isEventEvolutionPoke || isMallowPoke;
        if (isMegaPoke || isEventEvolutionPoke) {
            formOrSuffix = DATA_M.getM().getFormShort(dp.form);
        }
        if (!GFun.isEmptyString(formOrSuffix)) {
            formOrSuffix = String.format(" (%s)", formOrSuffix);
        }
        String text = String.format("%s%s %s", pokemonName, formOrSuffix, ivTextFull);
        if (result.status == 2) {
            // Status 2 appends the localized max-CP label and the result's maxCP after the
            // percentage.
            text = String.format("%s, %s %d", text, mContext.getString(R.string.block_max_cp), result.maxCP);
        }

        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(ivPctColor), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // formOrSuffix is initialised to an empty string, so this block always runs. With no
        // suffix, indexOf returns 0 and both spans cover zero characters.
        if (formOrSuffix != null) {
            int from = text.indexOf(formOrSuffix);
            int to = from + formOrSuffix.length();
            int fColor = ivPctColor;
            // Mega forms get the fixed mega colour. Other suffixes get a lighter shade of the tier
            // colour. The size span of 1 keeps the suffix at normal size.
            if (isMegaPoke) fColor = GFun.getColorC(R.color.MEGA_COLOR, mContext);
            else fColor = GFun.lightenColor3(fColor);
            spannable.setSpan(new ForegroundColorSpan(fColor), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan((float) 1), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (ivText != null) {
            // For a single value ivText is the whole percentage. For a range it is the lower
            // bound, and the hyphen keeps only the base colour span. Bold applies only when
            // rankAvg exceeds 0.75, and the 1.13x size only to tiers 1 to 3.
            int from = text.indexOf(ivText);
            int to = from + ivText.length();

            spannable.setSpan(new ForegroundColorSpan(ivPctColor), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!le75Bubble)
                spannable.setSpan(new StyleSpan(Typeface.BOLD), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (ivPctEmphasis)
                spannable.setSpan(new RelativeSizeSpan((float) 1.13), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (ivTextTail != null) {
            // The upper bound is located separately so it gets the same bold and size styling as
            // the lower bound.
            int from = text.indexOf(ivTextTail);
            int to = from + ivTextTail.length();

            spannable.setSpan(new ForegroundColorSpan(ivPctColor), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!le75Bubble)
                spannable.setSpan(new StyleSpan(Typeface.BOLD), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (ivPctEmphasis)
                spannable.setSpan(new RelativeSizeSpan((float) 1.13), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView bubbleText = findViewById(R.id.pvp_bubble_text);
        // Only compact mode sets the size, to 12dip. Otherwise the layout's text size is used.
        if (compact) {
            bubbleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }
        bubbleText.setText(spannable, TextView.BufferType.SPANNABLE);
    }
}
