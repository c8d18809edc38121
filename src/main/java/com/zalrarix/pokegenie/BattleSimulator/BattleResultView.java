/*
 * A compound view that inflates one result layout and fills it from one of three kinds of battle
 * outcome: a math-model result given as fractions, a multi-run simulation result with
 * lower/average/upper ranges, or a single run. Each update method sets the visibility of the
 * sections it uses: the verdict line, a remaining-HP bar with caption, a vertical or horizontal
 * statistics block, and the relobby, DPS and allowed-time rows. It then writes their text. The key
 * number in each vertical row is colored dark and bolded through spans, and indexOf finds where
 * that number sits in the formatted string. Views that a method does not touch keep whatever state
 * an earlier call gave them, so calling different update methods on the same instance can leave
 * sections visible from the previous call.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrarix.pokegenie.BattleSimulator.Data.BattleCalculationMultiSimResult;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleCalculationSingleResult;
import com.zalrarix.pokegenie.BattleSimulator.MathModel.MathModelSimResult;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.GFun;

/**
 * Every lookup uses findViewById on children inflated in the constructor, so the update methods
 * work only after construction has attached the layout.
 */
public class BattleResultView extends FrameLayout {

	/**
	 * Kept from the constructor and used by every update method to resolve strings and colors.
	 */
	Context mContext;
	
	/**
	 * Inflates the layout and tints its icons once; none of the update methods change icon tints
	 * afterwards.
	 */
	public BattleResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		// Inflate
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot set to true, the layout's children become children of this
		// FrameLayout, which is what lets the plain findViewById calls below and in the update
		// methods find them.
		inflater.inflate(R.layout.battle_result_view, this, true);

        ImageView icon_1 = (ImageView)findViewById(R.id.damage_dealt_image);
        ImageView icon_2 = (ImageView)findViewById(R.id.time_image);
        ImageView icon_3 = (ImageView)findViewById(R.id.dps_image);
        ImageView icon_4 = (ImageView)findViewById(R.id.death_image);

        ImageView vert_icon_1 = (ImageView)findViewById(R.id.damage_dealt_image_vert);
        ImageView vert_icon_2 = (ImageView)findViewById(R.id.time_image_vert);
        ImageView vert_icon_3 = (ImageView)findViewById(R.id.dps_image_vert);
        ImageView vert_icon_4 = (ImageView)findViewById(R.id.death_image_vert);
        ImageView vert_icon_5 = (ImageView)findViewById(R.id.time_allowed_image_vert);
        ImageView vert_icon_6 = (ImageView)findViewById(R.id.relobby_image_vert);

        // The four horizontal-block icons and the six vertical-block icons all get the same
        // grey_700 filter, built fresh for each icon through the GFun helpers.
        icon_1.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_grey_700,context)));
        icon_2.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_grey_700,context)));
        icon_3.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_grey_700,context)));
        icon_4.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_grey_700,context)));

        vert_icon_1.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_grey_700,context)));
        vert_icon_2.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_grey_700,context)));
        vert_icon_3.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_grey_700,context)));
        vert_icon_4.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_grey_700,context)));
        vert_icon_5.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_grey_700,context)));
        vert_icon_6.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_grey_700,context)));

        ImageView chevron = (ImageView)findViewById(R.id.chevron);
        // The chevron gets a lighter grey. It is hidden by the math-model and single-result
        // methods, and by updateWithResult only when fullDetail is true.
        chevron.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_grey_400,context)));

	}


    /**
     * Here damageDealt and its bounds are fractions of the boss HP, where 1 or more means
     * defeated, and allowed_hp turns them into HP. This path always uses the vertical block and
     * shows every row, including DPS and allowed time. timeLeft and allowed_time are printed as
     * seconds without conversion.
     */
    public void updateWithMathModelResult(MathModelSimResult result, int allowed_hp, int allowed_time, boolean showRelobby) {

        // Icon
        ImageView chevron = (ImageView)findViewById(R.id.chevron);
        chevron.setVisibility(View.GONE);

        // ====================================
        // Text Result
        // ====================================
        TextView result_text = (TextView)findViewById(R.id.result_text);
        result_text.setVisibility(View.VISIBLE);

        // Any fraction at or above 1 counts as a solo win, so a value like 1.3 still reads as able
        // to solo.
        if (result.damageDealt >= 1) {
            result_text.setTextColor(GFun.getColorC(R.color.md_green,mContext));
            result_text.setText(mContext.getString(R.string.able_to_solo));
        }
        else {
            result_text.setTextColor(GFun.getColorC(R.color.md_red,mContext));
            result_text.setText(mContext.getString(R.string.unable_to_solo));
        }

        View padding_top = findViewById(R.id.padding_top);
        // The top padding is always hidden in this path, because the verdict line is always shown.
        padding_top.setVisibility(View.GONE);

        // ====================================
        // Progress View
        // ====================================
        ProgressViewWithRange progress_view = (ProgressViewWithRange) findViewById(R.id.progress_view);
        TextView raid_hp_text = (TextView) findViewById(R.id.raid_hp_text);

        if (result.damageDealt < 1) {
            progress_view.setVisibility(View.VISIBLE);
            raid_hp_text.setVisibility(View.VISIBLE);

            // Progress
            int remaining_hp = (int)((1.0 - result.damageDealt) * (double)allowed_hp);
            int remaining_hp_min = (int)((1.0 - result.damageDealtUpper) * (double)allowed_hp);
            int remaining_hp_max = (int)((1.0 - result.damageDealtLower) * (double)allowed_hp);

            // A bound above 1 would give negative HP, for example damageDealtUpper 1.05 gives
            // -1000 with 20000 HP. Clamping to 0 keeps the bar fractions and the caption
            // non-negative.
            if (remaining_hp < 0) {
                remaining_hp = 0;
            }
            if (remaining_hp_min < 0) {
                remaining_hp_min = 0;
            }
            if (remaining_hp_max < 0) {
                remaining_hp_max = 0;
            }

            // The bar takes the average, min and max as fractions of allowed_hp, in that order,
            // for example 0.25, 0.2 and 0.3 for the numbers above.
            progress_view.setProgress( (double)remaining_hp / (double)allowed_hp, (double)remaining_hp_min / (double)allowed_hp, (double)remaining_hp_max / (double)allowed_hp);

            // Text
            String remaining_hp_str = String.format("%d", remaining_hp);
            // Produces text like "label: 5000 (4000–6000)", joining the range with an en dash.
            // Only the central value gets spans, so the range stays in the default color.
            String str = String.format("%s: %s (%d\u2013%d)", mContext.getString(R.string.raid_boss_remaning_hp), remaining_hp_str, remaining_hp_min, remaining_hp_max);

            Spannable sb = new SpannableString(str);
            // The span runs from the first occurrence of the central value, which sits right after
            // the label.
            int start = str.indexOf(remaining_hp_str);
            sb.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start, start + remaining_hp_str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new StyleSpan(Typeface.BOLD), start, start + remaining_hp_str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            raid_hp_text.setText(sb, TextView.BufferType.SPANNABLE);

        }
        else {
            progress_view.setVisibility(View.GONE);
            raid_hp_text.setVisibility(View.GONE);
        }


        // ====================================
        // Vert Value
        // ====================================
        View statistics_view_horz = findViewById(R.id.result_horz);
        View statistics_view_vert = findViewById(R.id.result_vert);

        statistics_view_horz.setVisibility(View.GONE);
        // This path has no horizontal form, so the horizontal block is hidden and the vertical one
        // is shown.
        statistics_view_vert.setVisibility(View.VISIBLE);

        View vert_dmg = findViewById(R.id.result_vert_dmg);
        View vert_time = findViewById(R.id.result_vert_time);


        vert_dmg.setVisibility(View.VISIBLE);
        // Both the damage row and the time row are shown, unlike the non-full-detail multi-result
        // path, which shows only one of them.
        vert_time.setVisibility(View.VISIBLE);

        // *** Time ***
        String str_sec = mContext.getString(R.string.sec);
        // timeLeft is printed as given, in seconds, with no range. str_time_range stays empty, so
        // the format only appends nothing.
        String str_time = String.format("%d %s", result.timeLeft, str_sec);
        String str_time_range = "";

        String detail_time_text = String.format("%s: %s%s", mContext.getString(R.string.time_remaining), str_time, str_time_range);
        Spannable span_time_text = new SpannableString(detail_time_text);
        int start_time_text = detail_time_text.indexOf(str_time);
        span_time_text.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start_time_text, start_time_text + str_time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span_time_text.setSpan(new StyleSpan(Typeface.BOLD), start_time_text, start_time_text + str_time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView)findViewById(R.id.time_text_vert)).setText(span_time_text, TextView.BufferType.SPANNABLE);

        // *** Damage Dealt ***
        String str_damage = "";
        String str_dmg_range = "";

        // On a win the damage reads a flat "100%" with no range. Otherwise the fraction is scaled
        // to a percent with one decimal, for example 0.8127 becomes "81.3%".
        if (result.damageDealt >= 1) {
            str_damage = "100%";
            str_dmg_range = "";
        }
        else {
            str_damage = String.format("%.1f%%", result.damageDealt * 100);
            double lower = result.damageDealtLower * 100;
            double upper = result.damageDealtUpper * 100;

            // If Upper Damage and Lower Damage has at least 0.1% difference
            if ((int) (10 * lower) != (int) (10 * upper)) {
                str_dmg_range = String.format(" (%.1f%%\u2013%.1f%%)", lower, upper);
            } else {
                str_dmg_range = "";
            }
        }

        String detail_damage_text = String.format("%s: %s%s", mContext.getString(R.string.damage_dealt), str_damage, str_dmg_range);
        Spannable span_damage_text = new SpannableString(detail_damage_text);
        // Only the main percentage is bolded and darkened; the bracketed range keeps the default
        // style.
        int start_damage_text = detail_damage_text.indexOf(str_damage);
        span_damage_text.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start_damage_text, start_damage_text + str_damage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span_damage_text.setSpan(new StyleSpan(Typeface.BOLD), start_damage_text, start_damage_text + str_damage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView)findViewById(R.id.damage_dealt_text_vert)).setText(span_damage_text, TextView.BufferType.SPANNABLE);

        // *** Deathes ***
        String str_deathes = "";
        String str_deathes_single = null;
        String str_deathes_min = null;
        String str_deathes_max = null;

        // numDeathes serves as the upper bound here. When the two bounds differ the text is
        // "lower–upper" and both numbers are emphasised; otherwise a single number is.
        if (result.numDeathes != result.numDeathesLower) {
            str_deathes = String.format("%d\u2013%d", result.numDeathesLower, result.numDeathes);
            str_deathes_min = String.format("%d", result.numDeathesLower);
            str_deathes_max = String.format("%d", result.numDeathes);
        }
        else {
            str_deathes = String.format("%d", result.numDeathesLower);
            str_deathes_single = str_deathes;
        }

        String detail_deathes_text = String.format("%s: %s", mContext.getString(R.string.Deathes), str_deathes);

        Spannable span_death_text = new SpannableString(detail_deathes_text);
        // This cursor moves past each emphasised number, so the next search starts after it. The
        // max search therefore cannot land on digits already covered by the min. For example, with
        // "2–12" the search for "12" starts after the "2".
        int start_death_text = 0;

        if (str_deathes_single != null) {
            start_death_text = detail_deathes_text.indexOf(str_deathes_single, start_death_text);
            span_death_text.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start_death_text, start_death_text + str_deathes_single.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span_death_text.setSpan(new StyleSpan(Typeface.BOLD), start_death_text, start_death_text + str_deathes_single.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            start_death_text += str_deathes_single.length();
        }

        if (str_deathes_min != null) {
            start_death_text = detail_deathes_text.indexOf(str_deathes_min, start_death_text);
            span_death_text.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start_death_text, start_death_text + str_deathes_min.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span_death_text.setSpan(new StyleSpan(Typeface.BOLD), start_death_text, start_death_text + str_deathes_min.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            start_death_text += str_deathes_min.length();
        }

        if (str_deathes_max != null) {
            start_death_text = detail_deathes_text.indexOf(str_deathes_max, start_death_text);
            span_death_text.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start_death_text, start_death_text + str_deathes_max.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span_death_text.setSpan(new StyleSpan(Typeface.BOLD), start_death_text, start_death_text + str_deathes_max.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            start_death_text += str_deathes_max.length();
        }


        ((TextView)findViewById(R.id.death_text_vert)).setText(span_death_text, TextView.BufferType.SPANNABLE);


        // =========================================================
        // Determine Relobby Visibility
        // =========================================================
        int max_relobby_count = 0;
        // Java integer division truncates toward zero, so 0 to 6 deaths give 0, 7 to 12 give 1,
        // and 13 give 2. The relobby row therefore appears only when the caller allows it and the
        // upper death count is at least 7.
        max_relobby_count = (result.numDeathes - 1) / 6;

        boolean show_relobby = false;
        if (showRelobby == false) {
            show_relobby = false;
        }
        else {
            if (max_relobby_count > 0) {
                show_relobby = true;
            }
            else {
                show_relobby = false;
            }
        }

        // --------------------------------
        // Relobby
        // --------------------------------
        View vert_relobby = findViewById(R.id.relobby_section);

        // When shown, the row reads "prefix: count (suffix)" with the count or its range
        // emphasised. When hidden, the text view is left untouched.
        if (show_relobby == true) {
            vert_relobby.setVisibility(View.VISIBLE);

            max_relobby_count = max_relobby_count < 0 ? 0 : max_relobby_count;

            String relobby_prefix = String.format("%s: ", mContext.getString(R.string.relobby_count) );
            String relobby_suffix = String.format(" (%s)", mContext.getString(R.string.max_revive) );

            // The minimum comes from the lower death bound with the same division and is clamped
            // at 0. For example, lower 5 and upper 14 give 0 and 2, shown as "0–2".
            int relobby_count_min = (result.numDeathesLower - 1) / 6;
            relobby_count_min = relobby_count_min < 0 ? 0 : relobby_count_min;

            String str_relobby_count = "";
            String str_min_relobby_count = null;
            String str_max_relobby_count = null;

            // Equal bounds leave only str_min_relobby_count set, so a single span is applied.
            // Different bounds set both the min and max strings, which are emphasised separately
            // below.
            if (relobby_count_min == max_relobby_count) {
                str_relobby_count = String.format("%d", max_relobby_count);
                str_min_relobby_count = str_relobby_count;
            }
            else {
                str_relobby_count = String.format("%d\u2013%d", relobby_count_min, max_relobby_count);
                str_min_relobby_count = String.format("%d", relobby_count_min);
                str_max_relobby_count = String.format("%d", max_relobby_count);
            }

            String str_relobby = String.format("%s%s%s", relobby_prefix, str_relobby_count, relobby_suffix);

            Spannable span_relobby = new SpannableString(str_relobby);
            int start_relobby = 0;

            // Divide and conquer single/multi cases
            if (str_min_relobby_count != null) {
                // The min is searched from the start of the text, and the cursor then advances
                // past it so the max search begins after the min's digits.
                start_relobby = str_relobby.indexOf(str_min_relobby_count, 0);
                span_relobby.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start_relobby, start_relobby + str_min_relobby_count.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span_relobby.setSpan(new StyleSpan(Typeface.BOLD), start_relobby, start_relobby + str_min_relobby_count.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                start_relobby += str_min_relobby_count.length();
            }

            if (str_max_relobby_count != null) {
                start_relobby = str_relobby.indexOf(str_max_relobby_count, start_relobby);
                span_relobby.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start_relobby, start_relobby + str_max_relobby_count.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span_relobby.setSpan(new StyleSpan(Typeface.BOLD), start_relobby, start_relobby + str_max_relobby_count.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            ((TextView)findViewById(R.id.relobby_text_vert)).setText(span_relobby, TextView.BufferType.SPANNABLE);


        }
        else {
            vert_relobby.setVisibility(View.GONE);
        }

        // ====================================
        // dps & time section
        // ====================================

        View vert_dps_section = findViewById(R.id.dps_section_vert);
        View vert_time_section = findViewById(R.id.battle_time_section_vert);

        vert_dps_section.setVisibility(View.VISIBLE);
        // In this path the DPS and allowed-time rows are always made visible. The multi-result
        // method does this only with fullDetail.
        vert_time_section.setVisibility(View.VISIBLE);


        // *** Allowed Battle Time ***
        str_sec = mContext.getString(R.string.sec);
        // allowed_time is shown as given, in seconds, and the whole "N sec" string is emphasised.
        String str_allowed_battle_time = String.format("%d %s", allowed_time, str_sec);

        String detail_allowed_battle_time_text = String.format("%s: %s", mContext.getString(R.string.allowed_battle_time), str_allowed_battle_time);

        Spannable span_battle_time_text = new SpannableString(detail_allowed_battle_time_text);
        int start_allowed_battle_text = detail_allowed_battle_time_text.indexOf(str_allowed_battle_time);
        span_battle_time_text.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start_allowed_battle_text, start_allowed_battle_text + str_allowed_battle_time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span_battle_time_text.setSpan(new StyleSpan(Typeface.BOLD), start_allowed_battle_text, start_allowed_battle_text + str_allowed_battle_time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView)findViewById(R.id.time_allowed_text_vert)).setText(span_battle_time_text, TextView.BufferType.SPANNABLE);


        // *** DPS ***
        String str_dps = String.format("%.1f", result.dpsEff);
        String str_dps_range = "";
        double lower_dps = result.dpsLower;
        double upper_dps = result.dpsUpper;

        if ( (int)(10 * lower_dps) != (int)(10 * upper_dps) ) {
            str_dps_range = String.format(" (%.1f\u2013%.1f)", lower_dps, upper_dps);
        }
        else {
            str_dps_range = "";
        }

        String detail_dps_text = String.format("%s: %s%s", mContext.getString(R.string.DPS), str_dps, str_dps_range);
        Spannable span_dps_text = new SpannableString(detail_dps_text);
        int start_dps_text = detail_dps_text.indexOf(str_dps);
        span_dps_text.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start_dps_text, start_dps_text + str_dps.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span_dps_text.setSpan(new StyleSpan(Typeface.BOLD), start_dps_text, start_dps_text + str_dps.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView)findViewById(R.id.dps_text_vert)).setText(span_dps_text, TextView.BufferType.SPANNABLE);

    }

    /**
     * A shorthand for the horizontal layout: no full detail and no relobby row.
     */
    public void updateWithResult(BattleCalculationMultiSimResult result, boolean hide_result_text) {

        updateWithResult(result, hide_result_text, false, false, false);

    }

	/**
	 * winRate is the fraction of simulated runs that were won. inVertMode picks the vertical or
	 * horizontal block, fullDetail adds both the time and damage rows plus DPS and allowed time,
	 * and showRelobby allows the relobby row. Without fullDetail the chevron's visibility is left
	 * as it was.
	 */
	public void updateWithResult(BattleCalculationMultiSimResult result, boolean hide_result_text, boolean inVertMode, boolean fullDetail, boolean showRelobby) {
		
		// Icon
		if (fullDetail == true) {
			ImageView chevron = (ImageView)findViewById(R.id.chevron);
			chevron.setVisibility(View.GONE);
		}
		
		// Text Result
		TextView result_text = (TextView)findViewById(R.id.result_text);
		
		if (hide_result_text) {
			result_text.setVisibility(View.GONE);
		}
		else {
			result_text.setVisibility(View.VISIBLE);
			// Exact equality is used: only a winRate of exactly 1 or exactly 0 gives the colored
			// verdict. Any other value shows a dark win-rate percentage.
			if (result.winRate == 1) {
				result_text.setTextColor(GFun.getColorC(R.color.md_green,mContext));
				result_text.setText(mContext.getString(R.string.able_to_solo));
			}
			else if (result.winRate == 0) {
				result_text.setTextColor(GFun.getColorC(R.color.md_red,mContext));
				result_text.setText(mContext.getString(R.string.unable_to_solo));
			}
			else {
				result_text.setTextColor(GFun.getColorC(R.color.dark_black,mContext));
				double win_rate_percent = result.winRate * 100;
				
				// Near the ends one decimal is kept, so 0.995 shows as 99.5% instead of rounding
				// to 100%, and 0.004 shows as 0.4%. Between 1% and 99% the value is rounded half
				// up, so 0.456 becomes 45.6 + 0.5, truncated to 46%.
				if (win_rate_percent > 99 || win_rate_percent < 1) {
					result_text.setText( String.format("%s %.1f%%", mContext.getString(R.string.win_rate), win_rate_percent));
				}
				else {
					result_text.setText( String.format("%s %d%%", mContext.getString(R.string.win_rate), (int)(win_rate_percent + 0.5) ));
				}
			}
		}

		// padding
		View padding_top = findViewById(R.id.padding_top);
		

		// The top padding is shown only when the vertical block is used and the verdict line is
		// hidden.
		if (inVertMode == true && hide_result_text == true) {
			padding_top.setVisibility(View.VISIBLE);
		}
		else {
			padding_top.setVisibility(View.GONE);
		}
		
		// Progress View
		ProgressViewWithRange progress_view = (ProgressViewWithRange) findViewById(R.id.progress_view);
		TextView raid_hp_text = (TextView) findViewById(R.id.raid_hp_text);
		
		// The bar is hidden only when every run was won. It shows the defender's final remaining
		// HP as average, lower and upper fractions of defender.hp.
		if (result.winRate != 1) {
			progress_view.setVisibility(View.VISIBLE);
			raid_hp_text.setVisibility(View.VISIBLE);
			
			// Progress
			progress_view.setProgress( (double)result.defenderRemainingHPFinal().avg / (double)result.defender.hp,
									   (double)result.defenderRemainingHPFinal().lower / (double)result.defender.hp,
									   (double)result.defenderRemainingHPFinal().upper / (double)result.defender.hp);
			
			// Text
			int hp_remaining = (int) (result.defenderRemainingHPFinal().avg + 0.5);
			int hp_remaining_min = result.defenderRemainingHPFinal().lower;
			int hp_remaining_max = result.defenderRemainingHPFinal().upper;
			
			String remaining_hp_str = String.format("%d", hp_remaining);
			String str = String.format("%s: %s (%d\u2013%d)", mContext.getString(R.string.raid_boss_remaning_hp), remaining_hp_str, hp_remaining_min, hp_remaining_max);
			
			Spannable sb = new SpannableString(str);
			int start = str.indexOf(remaining_hp_str);
			sb.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start, start + remaining_hp_str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new StyleSpan(Typeface.BOLD), start, start + remaining_hp_str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			raid_hp_text.setText(sb, TextView.BufferType.SPANNABLE);
		}
		else {
			progress_view.setVisibility(View.GONE);
			raid_hp_text.setVisibility(View.GONE);
		}
		
		// The vertical block lays out one labelled row per statistic. The horizontal branch below
		// fills compact value-only fields.
		if (inVertMode) {
			// Results
			View statistics_view_horz = findViewById(R.id.result_horz);
			View statistics_view_vert = findViewById(R.id.result_vert);

			statistics_view_horz.setVisibility(View.GONE);
			statistics_view_vert.setVisibility(View.VISIBLE);
			
			View vert_dmg = findViewById(R.id.result_vert_dmg);
			View vert_time = findViewById(R.id.result_vert_time);
			
			// *** Time ***
			if (fullDetail == true || result.winRate >= 1) {
				vert_dmg.setVisibility(View.GONE);
				vert_time.setVisibility(View.VISIBLE);
				
				String str_sec = mContext.getString(R.string.sec);
				// timeRemaining is in milliseconds. The average is rounded to the nearest second,
				// so 45600 ms shows as 46 sec, while the bounds are truncated, so 45999 ms gives
				// 45. The range is appended only when the truncated seconds differ.
				String str_time = String.format("%d %s", (int)(result.timeRemaining.avg / 1000.0 + 0.5), str_sec);
				
				int time_max = result.timeRemaining.upper / 1000;
				int time_min = result.timeRemaining.lower / 1000;
				
				String str_time_range = "";
				
				if (time_min != time_max) {
					str_time_range = String.format(" (%d\u2013%d %s)", time_min, time_max, str_sec);
				}
				else {
					str_time_range = "";
				}
				
				String detail_time_text = String.format("%s: %s%s", mContext.getString(R.string.time_remaining), str_time, str_time_range);
				Spannable span_time_text = new SpannableString(detail_time_text);
				int start_time_text = detail_time_text.indexOf(str_time);
				span_time_text.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start_time_text, start_time_text + str_time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span_time_text.setSpan(new StyleSpan(Typeface.BOLD), start_time_text, start_time_text + str_time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				if (fullDetail == false) {
					// Without fullDetail the single visible row's main number is also enlarged to
					// 1.2 times its size.
					span_time_text.setSpan(new RelativeSizeSpan(1.2f), start_time_text, start_time_text + str_time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				((TextView)findViewById(R.id.time_text_vert)).setText(span_time_text, TextView.BufferType.SPANNABLE);
			}
			
			
			// *** Damage Dealt ***
			if (fullDetail == true || result.winRate < 1) {
				
				// With fullDetail both rows end up visible. Otherwise only the damage row is,
				// which overrides the hiding done in the time branch above.
				if (fullDetail == true) {
					
					vert_dmg.setVisibility(View.VISIBLE);
					vert_time.setVisibility(View.VISIBLE);
					
				}
				else {
					
					vert_dmg.setVisibility(View.VISIBLE);
					vert_time.setVisibility(View.GONE);
					
				}
				
				String str_damage = "";
				String str_dmg_range = "";

				// Within this branch a winRate of 1 is reachable only with fullDetail.
				// damageDealtAvg and its bounds are used directly as percent values, with no
				// scaling by 100 as in the math-model path.
				if (result.winRate == 1) {
					str_damage = "100%";
					str_dmg_range = "";
				}
				else {
					str_damage = String.format("%.1f%%", result.damageDealtAvg());
					double lower = result.damageDealtLower();
					double upper = result.damageDealtUpper();
					
					// If Upper Damage and Lower Damage has at least 0.1% difference
					if ((int)(10 * lower) != (int)(10 * upper)) {
						str_dmg_range = String.format(" (%.1f%%\u2013%.1f%%)", lower, upper);
					}
					else {
						str_dmg_range = "";
					}
				}
				
				String detail_damage_text = String.format("%s: %s%s", mContext.getString(R.string.damage_dealt), str_damage, str_dmg_range);
				Spannable span_damage_text = new SpannableString(detail_damage_text);
				int start_damage_text = detail_damage_text.indexOf(str_damage);
				span_damage_text.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start_damage_text, start_damage_text + str_damage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span_damage_text.setSpan(new StyleSpan(Typeface.BOLD), start_damage_text, start_damage_text + str_damage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				if (fullDetail == false) {
					span_damage_text.setSpan(new RelativeSizeSpan(1.2f), start_damage_text, start_damage_text + str_damage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				((TextView)findViewById(R.id.damage_dealt_text_vert)).setText(span_damage_text, TextView.BufferType.SPANNABLE);
			}
			
			// *** Deathes ***
			String str_deathes = "";
			String str_deathes_single = null;
			String str_deathes_min = null;
			String str_deathes_max = null;
			
			// This is the same death-count formatting as the math-model path, but it takes both
			// bounds from numberOfDeathes.
			if (result.numberOfDeathes.lower != result.numberOfDeathes.upper) {
				str_deathes = String.format("%d\u2013%d", result.numberOfDeathes.lower, result.numberOfDeathes.upper);
				
				str_deathes_min = String.format("%d", result.numberOfDeathes.lower);
				str_deathes_max = String.format("%d", result.numberOfDeathes.upper);
			}
			else {
				str_deathes = String.format("%d", result.numberOfDeathes.lower);
				
				str_deathes_single = str_deathes;
			}
			
			String detail_deathes_text = String.format("%s: %s", mContext.getString(R.string.Deathes), str_deathes);

			Spannable span_death_text = new SpannableString(detail_deathes_text);
			// This cursor keeps each emphasised number's search after the previous match.
			int start_death_text = 0;
			
			if (str_deathes_single != null) {
				start_death_text = detail_deathes_text.indexOf(str_deathes_single, start_death_text);
				span_death_text.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start_death_text, start_death_text + str_deathes_single.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span_death_text.setSpan(new StyleSpan(Typeface.BOLD), start_death_text, start_death_text + str_deathes_single.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				start_death_text += str_deathes_single.length();
			}
			
			if (str_deathes_min != null) {
				start_death_text = detail_deathes_text.indexOf(str_deathes_min, start_death_text);
				span_death_text.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start_death_text, start_death_text + str_deathes_min.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span_death_text.setSpan(new StyleSpan(Typeface.BOLD), start_death_text, start_death_text + str_deathes_min.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				start_death_text += str_deathes_min.length();
			}
			
			if (str_deathes_max != null) {
				start_death_text = detail_deathes_text.indexOf(str_deathes_max, start_death_text);
				span_death_text.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start_death_text, start_death_text + str_deathes_max.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span_death_text.setSpan(new StyleSpan(Typeface.BOLD), start_death_text, start_death_text + str_deathes_max.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				start_death_text += str_deathes_max.length();
			}
			
			
			((TextView)findViewById(R.id.death_text_vert)).setText(span_death_text, TextView.BufferType.SPANNABLE);

			// =========================================================
			// Determine Relobby Visibility
			// =========================================================
			int max_relobby_count = 0;
			// The relobby row is decided from the upper death bound: it appears only when
			// showRelobby is set and at least 7 deaths are possible.
			max_relobby_count = (result.numberOfDeathes.upper - 1) / 6;
			
			boolean show_relobby = false;
			if (showRelobby == false) {
				show_relobby = false;
			}
			else {
				if (max_relobby_count > 0) {
					show_relobby = true;
				}
				else {
					show_relobby = false;
				}
			}

			
			// --------------------------------
			// Relobby
			// --------------------------------
			View vert_relobby = findViewById(R.id.relobby_section);
			
			if (show_relobby == true) {
				vert_relobby.setVisibility(View.VISIBLE);
				
				max_relobby_count = max_relobby_count < 0 ? 0 : max_relobby_count;
				
				String relobby_prefix = String.format("%s: ", mContext.getString(R.string.relobby_count) );
				String relobby_suffix = String.format(" (%s)", mContext.getString(R.string.max_revive) );
				
				// The lower relobby count comes from the lower death bound and is clamped at 0.
				// When it equals the upper count, a single number is shown.
				int relobby_count_min = (result.numberOfDeathes.lower - 1) / 6;
				relobby_count_min = relobby_count_min < 0 ? 0 : relobby_count_min;
				
				String str_relobby_count = "";
				String str_min_relobby_count = null;
				String str_max_relobby_count = null;
				
				if (relobby_count_min == max_relobby_count) {
					str_relobby_count = String.format("%d", max_relobby_count);
					str_min_relobby_count = str_relobby_count;
				}
				else {
					str_relobby_count = String.format("%d\u2013%d", relobby_count_min, max_relobby_count);
					str_min_relobby_count = String.format("%d", relobby_count_min);
					str_max_relobby_count = String.format("%d", max_relobby_count);
				}
				
				String str_relobby = String.format("%s%s%s", relobby_prefix, str_relobby_count, relobby_suffix);
				
				Spannable span_relobby = new SpannableString(str_relobby);
				int start_relobby = 0;
				
				// Divide and conquer single/multi cases
				if (str_min_relobby_count != null) {
					// The search for the min starts at 0 and then advances past it, so the max
					// search cannot match the min's digits.
					start_relobby = str_relobby.indexOf(str_min_relobby_count, 0);
					span_relobby.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start_relobby, start_relobby + str_min_relobby_count.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					span_relobby.setSpan(new StyleSpan(Typeface.BOLD), start_relobby, start_relobby + str_min_relobby_count.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					start_relobby += str_min_relobby_count.length();
				}
				
				if (str_max_relobby_count != null) {
					start_relobby = str_relobby.indexOf(str_max_relobby_count, start_relobby);
					span_relobby.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start_relobby, start_relobby + str_max_relobby_count.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					span_relobby.setSpan(new StyleSpan(Typeface.BOLD), start_relobby, start_relobby + str_max_relobby_count.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				((TextView)findViewById(R.id.relobby_text_vert)).setText(span_relobby, TextView.BufferType.SPANNABLE);
				
				
			}
			else {
				vert_relobby.setVisibility(View.GONE);
			}
			
			// ====================================
			// dps & time section
			// ====================================
			
			if (fullDetail == true) {
				
				// These rows are updated and shown only with fullDetail. Without it their
				// visibility is left as earlier calls set it.
				View vert_dps_section = findViewById(R.id.dps_section_vert);
				View vert_time_section = findViewById(R.id.battle_time_section_vert);
				
				vert_dps_section.setVisibility(View.VISIBLE);
				vert_time_section.setVisibility(View.VISIBLE);
				
				// *** Allowed Battle Time ***
				String str_sec = mContext.getString(R.string.sec);
				
		        // summary.totalTime is in milliseconds and is truncated to whole seconds, so
		        // 179900 ms shows as 179 sec.
		        String str_allowed_battle_time = String.format("%d %s", result.summary.totalTime / 1000, str_sec);
				
				String detail_allowed_battle_time_text = String.format("%s: %s", mContext.getString(R.string.allowed_battle_time), str_allowed_battle_time);
				
				Spannable span_battle_time_text = new SpannableString(detail_allowed_battle_time_text);
				int start_allowed_battle_text = detail_allowed_battle_time_text.indexOf(str_allowed_battle_time);
				span_battle_time_text.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start_allowed_battle_text, start_allowed_battle_text + str_allowed_battle_time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span_battle_time_text.setSpan(new StyleSpan(Typeface.BOLD), start_allowed_battle_text, start_allowed_battle_text + str_allowed_battle_time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				((TextView)findViewById(R.id.time_allowed_text_vert)).setText(span_battle_time_text, TextView.BufferType.SPANNABLE);

				
				// *** DPS ***
				String str_dps = String.format("%.1f", result.averageDPS());
				String str_dps_range = "";
				double lower_dps = result.lowerDPS;
				double upper_dps = result.upperDPS;
				
				if ( (int)(10 * lower_dps) != (int)(10 * upper_dps) ) {
					str_dps_range = String.format(" (%.1f\u2013%.1f)", lower_dps, upper_dps);
				}
				else {
					str_dps_range = "";
				}
				
				String detail_dps_text = String.format("%s: %s%s", mContext.getString(R.string.DPS), str_dps, str_dps_range);
				Spannable span_dps_text = new SpannableString(detail_dps_text);
				int start_dps_text = detail_dps_text.indexOf(str_dps);
				span_dps_text.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start_dps_text, start_dps_text + str_dps.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span_dps_text.setSpan(new StyleSpan(Typeface.BOLD), start_dps_text, start_dps_text + str_dps.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				((TextView)findViewById(R.id.dps_text_vert)).setText(span_dps_text, TextView.BufferType.SPANNABLE);

				
			}
			
			
		}
		else {

            // -----------------------------------------------
            // Horizontal Mode
            // -----------------------------------------------

			TextView damage_dealt_text = (TextView) findViewById(R.id.damage_dealt_text);
			// The horizontal fields take plain strings without spans. The deaths field is the only
			// one that can show a range.
			if (result.winRate == 1) {
				damage_dealt_text.setText(String.format("100%%"));
			}
			else {
				damage_dealt_text.setText(String.format("%.1f%%", result.damageDealtAvg()));
			}
			
			// Remaining time is in milliseconds and is rounded to the nearest second, so 30499 ms
			// gives 30 and 30500 ms gives 31.
			int time_left = (int)(result.timeRemaining.avg/1000.0 + 0.5);
			((TextView) findViewById(R.id.time_text)).setText(String.format("%d", time_left));

			((TextView) findViewById(R.id.dps_text)).setText(String.format("%.1f", result.averageDPS()));
			
			TextView death_text = (TextView) findViewById(R.id.death_text);
			// The deaths field shows "lower–upper" when the bounds differ and a single number
			// otherwise.
			if (result.numberOfDeathes.lower != result.numberOfDeathes.upper) {
				death_text.setText(String.format("%d\u2013%d", result.numberOfDeathes.lower, result.numberOfDeathes.upper));
			}
			else {
				death_text.setText(String.format("%d", result.numberOfDeathes.lower));
			}
			
		}
		

	}

    /**
     * A single run gives no ranges. result.result equal to 1 is treated as a win. Only the
     * horizontal text fields are written, and the visibility of the horizontal and vertical blocks
     * and of the top padding is left as it was.
     */
    public void updateWithSingleResult(BattleCalculationSingleResult result, boolean hide_result_text) {

        // Icon
        ImageView chevron = (ImageView)findViewById(R.id.chevron);
        chevron.setVisibility(View.GONE);

        // Text Result
        TextView result_text = (TextView)findViewById(R.id.result_text);

        if (hide_result_text) {
            result_text.setVisibility(View.GONE);
        }
        else {
            result_text.setVisibility(View.VISIBLE);
            // Any value other than 1 counts as a failure. There is no win-rate middle case here.
            if (result.result == 1) {
                result_text.setTextColor(GFun.getColorC(R.color.md_green,mContext));
                result_text.setText(mContext.getString(R.string.able_to_solo));
            }
            else {
                result_text.setTextColor(GFun.getColorC(R.color.md_red,mContext));
                result_text.setText(mContext.getString(R.string.unable_to_solo));
            }
        }

        // Progress View
        ProgressViewWithRange progress_view = (ProgressViewWithRange) findViewById(R.id.progress_view);
        TextView raid_hp_text = (TextView) findViewById(R.id.raid_hp_text);

        if (result.result != 1) {
            progress_view.setVisibility(View.VISIBLE);
            raid_hp_text.setVisibility(View.VISIBLE);

            // Progress
            int defender_remaining_hp = result.hpRemainingOtherInt();
            if (defender_remaining_hp < 0) {
                defender_remaining_hp = 0;
            }
            // With a single run there is no spread, so the same fraction is passed as average, min
            // and max.
            progress_view.setProgress( (double)defender_remaining_hp / (double)result.defender.hp, (double)defender_remaining_hp / (double)result.defender.hp, (double)defender_remaining_hp / (double)result.defender.hp);

            // Text
            String defender_remaining_hp_str = String.format("%d", defender_remaining_hp);
            String defender_hp_str = String.format("%d", result.defender.hp);

            // Gives "label: remaining/total", and both numbers are emphasised.
            String str = String.format("%s: %s/%s", mContext.getString(R.string.raid_boss_remaning_hp), defender_remaining_hp_str, defender_hp_str);

            Spannable sb = new SpannableString(str);

            int start = str.indexOf(defender_remaining_hp_str);
            sb.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start, start + defender_remaining_hp_str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new StyleSpan(Typeface.BOLD), start, start + defender_remaining_hp_str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The second search starts after the first number. With 1200 of 1200 HP left, this
            // bolds the total instead of bolding the first "1200" a second time.
            start = str.indexOf(defender_hp_str, start + defender_remaining_hp_str.length());
            sb.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black,mContext)), start, start + defender_hp_str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new StyleSpan(Typeface.BOLD), start, start + defender_hp_str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            raid_hp_text.setText(sb, TextView.BufferType.SPANNABLE);

        }
        else {
            progress_view.setVisibility(View.GONE);
            raid_hp_text.setVisibility(View.GONE);
        }

        TextView damage_dealt_text = (TextView) findViewById(R.id.damage_dealt_text);
        if (result.result == 1) {
            damage_dealt_text.setText(String.format("100%%"));
        }
        else {
            // damageDealt() is formatted directly as a percent with one decimal, with no scaling.
            damage_dealt_text.setText(String.format("%.1f%%", result.damageDealt()));
        }

        // timeRemaining is in milliseconds and is rounded half up to whole seconds.
        int time_left = (int)(result.timeRemaining/1000.0 + 0.5);
        ((TextView) findViewById(R.id.time_text)).setText(String.format("%d", time_left));

        ((TextView) findViewById(R.id.dps_text)).setText(String.format("%.1f", result.DPS()));

        TextView death_text = (TextView) findViewById(R.id.death_text);
        // A single run has one death count, so no range is shown.
        death_text.setText(String.format("%d", result.numberOfDeathes));

    }
		
}
