/*
 * A list row that inflates a fixed layout into itself and renders one PvP IV result: a name line
 * with buddy, shadow, league and event icons, then text lines for CP, level, rank, stat product,
 * dust cost and candy cost. updateCellWithResult is the main entry point. It stores the active
 * flag, repaints the background through updateBackgroundColor, then fills each section from the
 * result's fields; status 0 hides the value lines and turns the rank line into a red not-eligible
 * message. Every text line is first built as a plain string, and its spans are then placed by
 * searching that string for each formatted piece. setCompactStyle and updateCheck change
 * visibility on their own and rely on the layout that both constructors inflate.
 */
package com.zalrarix.pokegenie.PvPIV;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;

public class PvPIVDetailsCell extends LinearLayout {
	
	//Level indices above this are shown with the buddy marker
	private static final int MAX_LEVEL_INDEX = 98;
	
	/**
	 * Written only by updateCellWithResult and read by updateBackgroundColor, so the background
	 * reflects the most recent result call.
	 */
	private boolean isActive;
	protected Context mContext;

	/**
	 * Inflates with attachToRoot true, so the layout's views become children of this cell; every
	 * later findViewById on this depends on that.
	 */
	public PvPIVDetailsCell(Context context) {
		super(context);

		mContext = context;

		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.pvp_iv_details_cell, this, true);
	}
	/**
	 * The constructor used when the cell is created from XML; it inflates the same layout as the
	 * code-only constructor so both paths expose the same view ids.
	 */
	public PvPIVDetailsCell(Context context,  AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.pvp_iv_details_cell, this, true);
	}
	
	/**
	 * The name section and the three paddings stay hidden once set, because updateCellWithResult
	 * never resets their visibility; the name text is still filled in, just not shown.
	 */
	public void setCompactStyle() {
		this.findViewById(R.id.pvp_cell_name_section).setVisibility(View.GONE);
		this.findViewById(R.id.padding1).setVisibility(View.GONE);
		this.findViewById(R.id.padding2).setVisibility(View.GONE);
		this.findViewById(R.id.padding3).setVisibility(View.GONE);
	}

	void updateBackgroundColor() {
		if (isActive)
			setBackgroundColor(GFun.getColorC(R.color.md_blue_grey_50, mContext));
		else
			setBackgroundColor(GFun.getColorC(R.color.md_white, mContext));
	}
	
	/**
	 * Each section reads only the result plus shared data from DATA_M. Sections that
	 * updateCellWithResult hides for status 0 are made visible again on the next call with a
	 * nonzero status, so a reused cell switches cleanly between eligible and ineligible results.
	 */
	public void updateCellWithResult(PvPCalcResult result, boolean isActive, boolean disableEventIcon) {
	    this.isActive = isActive;
	    updateBackgroundColor();
		
		//Name
		{
			// The looked-up Pokemon is used three ways: for its localized name, for the mega check
			// that colours the form, and for the level-40 buddy test.
			PokemonObject m = DATA_M.getM().pokemonByNumber(result.pokeNum, result.form);
			String localizedName = m.localizedName();
			String formStr = "";
			// With no form, formStr stays empty and the text is just the name, e.g. "Pikachu";
			// with a form it becomes "Pikachu (Alola)"-style text.
			if (result.form != null) {
                String localizedForm = GFun.localizedForm(result.form, mContext);
                formStr = String.format(" (%s)", localizedForm);
            }
			String text = String.format("%s%s", localizedName, formStr);
			Spannable spannable = new SpannableString(text);
			
			//Mega
			if (m.isMegaPokemon()) {
				// For a mega with no form, formStr is empty, so indexOf returns 0 and the colour
				// span has zero length.
				int startIdx = text.indexOf(formStr);
				int endIdx = startIdx + formStr.length();
				spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.MEGA_COLOR, mContext)), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			// The text starts with the name, so this finds index 0; for "Pikachu (Alola)" the span
			// covers characters 0 to 7 and makes them bold, dark and 1.125 times larger.
			int startIdx = text.indexOf(localizedName);
			int endIdx = startIdx + localizedName.length();
			spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new StyleSpan(Typeface.BOLD), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new RelativeSizeSpan(1.125f), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			//Pokemon Name
			TextView nameField = (TextView)this.findViewById(R.id.pvp_cell_name);
			nameField.setText(spannable, TextView.BufferType.SPANNABLE);
			
			//Buddy flag
			boolean significantCandyLevel40 = false;
			// The level-40 check runs only when the calcLvl40Legacy preference is on; otherwise
			// the flag stays false.
			if (DATA_M.getM().pvpIvPreferences.calcLvl40Legacy) {
				significantCandyLevel40 = DATA_M.getM().pokePvPIvWillChange(m, result.league, true);
			}
			
			ImageView buddyMark = (ImageView)this.findViewById(R.id.pvp_cell_buddy);
			// When the upper level index is past MAX_LEVEL_INDEX and the level-40 flag is also
			// set, the happy-face image takes priority over the level-40 icon.
			if (result.levelUpper > MAX_LEVEL_INDEX || significantCandyLevel40) {
				if (result.levelUpper > MAX_LEVEL_INDEX)
					buddyMark.setImageResource(R.drawable.happy_face);
                else if (significantCandyLevel40)
                    buddyMark.setImageResource(R.drawable.ic_level40);

				buddyMark.setVisibility(View.VISIBLE);
			}
			else
				buddyMark.setVisibility(View.GONE);
			
			//Shadow
			ImageView shadowMark = (ImageView)this.findViewById(R.id.pvp_cell_shadow);
			// Code 1 selects the shadow icon and code 2 the purified icon, each tinted with its
			// own colour filter; any other code hides the mark.
			if (result.shadow == 1 || result.shadow == 2) {
				shadowMark.setVisibility(View.VISIBLE);
				if (result.shadow == 1) {
					shadowMark.setImageResource(R.drawable.ic_shadow);
					shadowMark.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.SHADOW_IMAGE_UICOLOR, mContext)));
				}
				else if (result.shadow == 2) {
					shadowMark.setImageResource(R.drawable.ic_purified);
					shadowMark.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.PURIFIED_IMAGE_UICOLOR, mContext)));
				}
			}
			else
				shadowMark.setVisibility(View.GONE);
			
			//League
			ImageView leagueImage = (ImageView)this.findViewById(R.id.pvp_cell_league);
			// A league value that matches none of the three leaves whatever image the view already
			// shows.
			if (result.league == PvPIvCalculator.LEAGUE_GREAT)
				leagueImage.setImageResource(R.drawable.great_league);
			else if (result.league == PvPIvCalculator.LEAGUE_ULTRA)
				leagueImage.setImageResource(R.drawable.ultra_league);
			else if (result.league == PvPIvCalculator.LEAGUE_LITTLE)
				leagueImage.setImageResource(R.drawable.little_cup);
			
			//Event Icon
			ImageView eventIcon = (ImageView)this.findViewById(R.id.pvp_cell_event);
			// The event icon appears only when the result is an event and the caller has not
			// disabled it.
			if (result.isEvent() && disableEventIcon == false) {
				eventIcon.setVisibility(View.VISIBLE);
			}
			else
				eventIcon.setVisibility(View.GONE);
		}

		//Status 0: not eligible
		TextView cpField = (TextView)this.findViewById(R.id.pvp_cell_cp);
		// Status 0 hides the CP line. Status 2 appends a "(Max)" suffix and leaves the CP number
		// unbolded.
		if (result.status == 0) {
			cpField.setVisibility(View.GONE);
		}
		else {
			cpField.setVisibility(View.VISIBLE);
			
			String cpPrefixStr = mContext.getString(R.string.CP);
			// For example, status 1 with maxCP 1498 gives "CP 1498" with 1498 bold. Status 2 with
			// 1500 gives "CP 1500 (Max)" with only the suffix shrunk.
			String cpStr = String.format("%d", result.maxCP);
			String maxStr = "";
			if (result.status == 2) {
				maxStr = String.format(" (%s)", mContext.getString(R.string.Max));
			}
			String text = String.format("%s %s%s", cpPrefixStr, cpStr, maxStr);
			Spannable spannable = new SpannableString(text);

			//CP
			int cpEndIdx = 0;
			// For status 2, cpEndIdx stays 0, so the Max search below starts from the beginning of
			// the text.
			if (result.status != 2) {
				int startIdx = text.indexOf(cpStr);
				int endIdx = startIdx + cpStr.length();
				cpEndIdx = endIdx;
				spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new StyleSpan(Typeface.BOLD), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			//Max
			if (GFun.isValidString(maxStr)) {
				// The search starts after the CP number, so the suffix span lands on the trailing
				// " (Max)".
				int startIdx = text.indexOf(maxStr, cpEndIdx);
				int endIdx = startIdx + maxStr.length();
				spannable.setSpan(new RelativeSizeSpan(0.875f), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			cpField.setText(spannable, TextView.BufferType.SPANNABLE);
		}
		
		//Max Level
		{
			TextView maxLvlText = (TextView)this.findViewById(R.id.pvp_cell_lvl);
			if (result.status == 0)
				maxLvlText.setVisibility(View.GONE);
			else {
				maxLvlText.setVisibility(View.VISIBLE);
				
				String text;
				String levelStr = null;
				String levelPlusStr = "";
				String levelLowerStr = null;
				String levelUpperStr = null;
				
				String levelPrefixStr = GFun.capitalize(mContext.getString(R.string.level));

				// When both bounds share an index, a single level is shown. If that index is past
				// MAX_LEVEL_INDEX, " (L+1)" is added, where L is the level two indices lower; for
				// index 99 the suffix shows the level of index 97 plus 1.
				if (result.levelLower == result.levelUpper) {
					levelStr = levelLowerStr = DATA_M.getM().indexToLevel(result.levelLower);
					if (result.levelUpper > MAX_LEVEL_INDEX)
						levelPlusStr = String.format(" (%s+%d)", DATA_M.getM().indexToLevel(result.levelLower - 2), 1);
				}
				else {
					levelLowerStr = DATA_M.getM().indexToLevel(result.levelLower);
					levelUpperStr = DATA_M.getM().indexToLevel(result.levelUpper);
					levelStr = String.format("%s-%s", levelLowerStr, levelUpperStr);
				}
				
				text = String.format("%s %s%s", levelPrefixStr, levelStr, levelPlusStr);
				Spannable spannable = new SpannableString(text);

				int lowerEndIdx = 0;
				if (levelLowerStr != null) {
					int startIdx = text.indexOf(levelLowerStr);
					int endIdx = startIdx + levelLowerStr.length();
					lowerEndIdx = endIdx;
					int color = GFun.getColorC(R.color.dark_black, mContext);
					// Each bound is coloured separately, so in a range only the end past
					// MAX_LEVEL_INDEX gets the buddy colour.
					if (result.levelLower > MAX_LEVEL_INDEX)
						color = GFun.getColorC(R.color.BUDDY_COLOR, mContext);

					spannable.setSpan(new ForegroundColorSpan(color), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new StyleSpan(Typeface.BOLD), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				if (levelUpperStr != null) {
					// Searching from the end of the lower piece keeps the upper span from landing
					// on an earlier match of the same characters inside the lower value.
					int startIdx = text.indexOf(levelUpperStr, lowerEndIdx);
					int endIdx = startIdx + levelUpperStr.length();
					int color = GFun.getColorC(R.color.dark_black, mContext);
					if (result.levelUpper > MAX_LEVEL_INDEX)
						color = GFun.getColorC(R.color.BUDDY_COLOR, mContext);
					
					spannable.setSpan(new ForegroundColorSpan(color), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new StyleSpan(Typeface.BOLD), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				maxLvlText.setText(spannable, TextView.BufferType.SPANNABLE);
			}
		}
		
		//Rank
		{
			TextView rankField = (TextView)this.findViewById(R.id.pvp_cell_rank);
			// The rank field is never hidden; for status 0 it carries the whole not-eligible
			// message in bold red, while the other value lines are gone.
			if (result.status == 0) {
				String errStr = mContext.getString(R.string.not_eligible);
				Spannable spannable = new SpannableString(errStr);
				int endIdx = errStr.length();
				spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_red, mContext)), 0, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				rankField.setText(spannable, TextView.BufferType.SPANNABLE);
			}
			else {
				String text;
				String rankStr = null;
				String rankNumerStr = null;
				String rankLowerStr = null;
				String rankUpperStr = null;
				boolean rangeIsValue = false;
				
				String prefixStr = mContext.getString(R.string.Rank);
				// Both percentile bounds are converted to rank numbers and truncated to int. A
				// single value is shown only when the two truncated numbers are equal, even if the
				// percentiles differ.
				int numerLower = (int)PvPIvCalculator.rankPercentileToNumer(result.rankLower);
				int numerUpper = (int)PvPIvCalculator.rankPercentileToNumer(result.rankUpper);
				if (numerLower == numerUpper) {
					// In the single case the displayed percentile is rankUpper; for example,
					// 0.9876 prints as "98.76%", followed by "(#n)".
					rankLowerStr = String.format("%.2f%%", result.rankUpper*100.0);
					rankUpperStr = null;
					rankStr = rankLowerStr;
					rankNumerStr = String.format("(#%d)", numerUpper);
				}
				else {
					// Only the upper bound carries the percent sign, so 0.95 to 0.97 reads
					// "95.00-97.00%"; the rank numbers are built here but are left out of the text
					// for ranges.
					rankLowerStr = String.format("%.2f", result.rankLower*100.0);
					rankUpperStr = String.format("%.2f%%", result.rankUpper*100.0);
					rankStr = String.format("%s-%s", rankLowerStr, rankUpperStr);
					rankNumerStr = String.format("(#%d-%d)", numerLower, numerUpper);
					rangeIsValue = true;
				}
				
				int rankUIColor = GFun.getColorC(R.color.dark_black, mContext);
				// Only statuses 1 and 3 get a highlight from rankAvg. At 1.0 or above the colour
				// is COLOR3, from 0.98 it is COLOR2, and from 0.9 it is COLOR1; below that, and
				// for status 2, the text stays dark black. For example, 0.985 gives COLOR2.
				if (result.status == 1 || result.status == 3) {
					double averageRank = result.rankAvg;
					if (averageRank >= 1.0)
						rankUIColor = GFun.getColorC(R.color.PVP_IV_COLOR3, mContext);
					else if (averageRank >= 0.98)
						rankUIColor = GFun.getColorC(R.color.PVP_IV_COLOR2, mContext);
					else if (averageRank >= 0.9)
						rankUIColor = GFun.getColorC(R.color.PVP_IV_COLOR1, mContext);
				}
					
				//Ranges show no rank numbers
				if (rangeIsValue)
					text = String.format("%s %s", prefixStr, rankStr);
				else
					text = String.format("%s %s %s", prefixStr, rankStr, rankNumerStr);

				Spannable spannable = new SpannableString(text);

				int lowerEndIdx = 0;
				if (rankLowerStr != null) {
					// In the single case rankLowerStr is the whole percentile, so only that piece
					// is coloured and bold, not the "(#n)" part.
					int startIdx = text.indexOf(rankLowerStr);
					int endIdx = startIdx + rankLowerStr.length();
					lowerEndIdx = endIdx;
					spannable.setSpan(new ForegroundColorSpan(rankUIColor), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new StyleSpan(Typeface.BOLD), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				if (rankUpperStr != null) {
					int startIdx = text.indexOf(rankUpperStr, lowerEndIdx);
					int endIdx = startIdx + rankUpperStr.length();
					spannable.setSpan(new ForegroundColorSpan(rankUIColor), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new StyleSpan(Typeface.BOLD), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				rankField.setText(spannable, TextView.BufferType.SPANNABLE);
			}
		}
		
		{
			TextView prodField = (TextView)this.findViewById(R.id.pvp_cell_stat_prod);
			if (result.status == 0)
				prodField.setVisibility(View.GONE);
			else {
				prodField.setVisibility(View.VISIBLE);
				
				String text;
				String prodStr = null;
				String prodLowerStr = null;
				String prodUpperStr = null;
				
				String prefixStr = GFun.capitalize(mContext.getString(R.string.stat_product));
				// Product values are divided by 100 before printing, so 9876 shows as "98.76%"; as
				// with rank, only the upper end of a range carries the percent sign.
				if (result.prodLower == result.prodUpper) {
					prodStr = prodLowerStr = String.format("%.2f%%", result.prodUpper / 100.0);
				}
				else {
					prodLowerStr = String.format("%.2f", result.prodLower / 100.0);
					prodUpperStr = String.format("%.2f%%", result.prodUpper / 100.0);
					prodStr = String.format("%s-%s", prodLowerStr, prodUpperStr);
				}
				
				text = String.format("%s %s", prefixStr, prodStr);
				Spannable spannable = new SpannableString(text);
				
				int lowerEndIdx = 0;
				if (prodLowerStr != null) {
					int startIdx = text.indexOf(prodLowerStr);
					int endIdx = startIdx + prodLowerStr.length();
					lowerEndIdx = endIdx;
					spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new StyleSpan(Typeface.BOLD), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				if (prodUpperStr != null) {
					int startIdx = text.indexOf(prodUpperStr, lowerEndIdx);
					int endIdx = startIdx + prodUpperStr.length();
					spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new StyleSpan(Typeface.BOLD), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				prodField.setText(spannable, TextView.BufferType.SPANNABLE);
			}
		}
		
		{
			TextView dustField = (TextView)this.findViewById(R.id.pvp_cell_dust);
			if (result.status == 0)
				dustField.setVisibility(View.GONE);
			else {
				dustField.setVisibility(View.VISIBLE);
				
				String text;
				String dustStr = null;
				String dustLowerStr = null;
				String dustUpperStr = null;
				
				String prefixStr = GFun.capitalize(mContext.getString(R.string.dust_cost));
				// Equal dust bounds collapse to one formatted number; otherwise the line shows
				// "lower-upper" with both ends bold.
				if (result.dustCostLower == result.dustCostUpper) {
					dustStr = dustLowerStr = String.format("%s", GFun.formatNumber(result.dustCostUpper));
				}
				else {
					dustLowerStr = String.format("%s", GFun.formatNumber(result.dustCostLower));
					dustUpperStr = String.format("%s", GFun.formatNumber(result.dustCostUpper));
					dustStr = String.format("%s-%s", dustLowerStr, dustUpperStr);
				}
				
				text = String.format("%s %s", prefixStr, dustStr);
				Spannable spannable = new SpannableString(text);
				
				int lowerEndIdx = 0;
				if (dustLowerStr != null) {
					int startIdx = text.indexOf(dustLowerStr);
					int endIdx = startIdx + dustLowerStr.length();
					lowerEndIdx = endIdx;
					spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new StyleSpan(Typeface.BOLD), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				if (dustUpperStr != null) {
					int startIdx = text.indexOf(dustUpperStr, lowerEndIdx);
					int endIdx = startIdx + dustUpperStr.length();
					spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new StyleSpan(Typeface.BOLD), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				dustField.setText(spannable, TextView.BufferType.SPANNABLE);
			}
		}
		
		{
			TextView candyField = (TextView)this.findViewById(R.id.pvp_cell_candy);
			if (result.status == 0)
				candyField.setVisibility(View.GONE);
			else {
				candyField.setVisibility(View.VISIBLE);
				
				String text;
				String candyStr = null;
				String candyLowerStr = null;
				String candyUpperStr = null;
				
				String xlCandyStr = null;
				
				String prefixStr = GFun.capitalize(mContext.getString(R.string.candy_cost));
				// XL candy counts as present when either bound is nonzero, but only the upper XL
				// cost is displayed.
				if (result.xlCandyCostLower != 0 || result.xlCandyCostUpper != 0)
					xlCandyStr = String.format("%s", GFun.formatNumber(result.xlCandyCostUpper));
				
				// When XL candy is present, the regular candy shows only its upper cost even if
				// the bounds differ, so the line reads "<prefix> A / B" with no range.
				if (result.candyCostLower == result.candyCostUpper || xlCandyStr != null) {
					candyStr = candyLowerStr = String.format("%s", GFun.formatNumber(result.candyCostUpper));
				}
				else {
					candyLowerStr = String.format("%s", GFun.formatNumber(result.candyCostLower));
					candyUpperStr = String.format("%s", GFun.formatNumber(result.candyCostUpper));
					candyStr = String.format("%s-%s", candyLowerStr, candyUpperStr);
				}
				
				text = String.format("%s %s", prefixStr, candyStr);
				if (xlCandyStr != null)
					text = String.format("%s / %s", text, xlCandyStr);

				Spannable spannable = new SpannableString(text);
				
				int lowerEndIdx = 0;
				if (candyLowerStr != null) {
					int startIdx = text.indexOf(candyLowerStr);
					int endIdx = startIdx + candyLowerStr.length();
					lowerEndIdx = endIdx;
					spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new StyleSpan(Typeface.BOLD), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				if (candyUpperStr != null) {
					int startIdx = text.indexOf(candyUpperStr, lowerEndIdx);
					int endIdx = startIdx + candyUpperStr.length();
					spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new StyleSpan(Typeface.BOLD), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
					
				//XL candy
				if (GFun.isValidString(xlCandyStr)) {
					// The first slash in the text is the separator added above; it is greyed, and
					// the XL number is then searched for after it so the blue bold span falls on
					// the trailing value.
					int startIdx = text.indexOf("/");
					int endIdx = startIdx + "/".length();
					spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_grey_400, mContext)), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					startIdx = text.indexOf(xlCandyStr, endIdx);
					endIdx = startIdx + xlCandyStr.length();
					spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_blue, mContext)), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new StyleSpan(Typeface.BOLD), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
					
				candyField.setText(spannable, TextView.BufferType.SPANNABLE);
			}
		}
	}
	
	/**
	 * The check mark is independent of the result data, so callers can toggle it without
	 * rebuilding the cell's text.
	 */
	public void updateCheck(boolean isChecked) {
		ImageView checkImage = (ImageView)this.findViewById(R.id.pvp_cell_check);
		if (isChecked)
			checkImage.setVisibility(View.VISIBLE);
		else
			checkImage.setVisibility(View.GONE);
	}
	
}
