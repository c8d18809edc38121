/*
 * Shows one boss moveset's outcome from a BattleCalculationMultiSimResult. init inflates the row
 * layout into this vertical LinearLayout. Each updateWithResult call then fills the two move
 * chips, their weather-boost badges, and the win rate, damage and DPS/deaths lines. Move types
 * come from DATA_M's move dictionaries, and setMove decides for each move whether the badge for
 * the given weather is shown.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrarix.pokegenie.BattleSimulator.Data.BattleCalculationMultiSimResult;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.BaseMoveObject;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;

import java.util.Arrays;

/**
 * One boss moveset of a result split by moveset: the boss's moves and how the battles against it
 * went (win rate, damage dealt with its spread, DPS).
 */
public class RaidBossMovesetResultView extends LinearLayout {

    public RaidBossMovesetResultView(Context context) {
        super(context);
        init(context);
    }

    public RaidBossMovesetResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors end here. Inflating with attachToRoot true makes the layout's views
     * children of this view, and updateWithResult then finds them by id.
     */
    void init(Context context) {
        setOrientation(VERTICAL);
        setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.raid_boss_moveset_result_view, this, true);
    }

    public void updateWithResult(BattleCalculationMultiSimResult result, boolean hideSpread, String weather) {
        Context context = getContext();
        // Stays null when there is no weather, and setMove then hides both badges.
        String[] boosted = weather != null ? DATA_M.getM().boostedTypeForWeather(weather) : null;

        String quickType = null;
        if (result.defenderQuickMove != null) {
            // A Hidden Power quick move takes its type from defenderHiddenPowerType when the
            // result has one. Otherwise, and for every other move, the type comes from the
            // dictionary; an unknown move leaves the type null, so no badge is shown.
            if (result.defenderQuickMove.equalsIgnoreCase("Hidden Power") && result.defenderHiddenPowerType != null) {
                quickType = result.defenderHiddenPowerType;
            }
            else {
                BaseMoveObject move = DATA_M.getM().quickMoveObjectDict.get(result.defenderQuickMove);
                quickType = move != null ? move.type : null;
            }
        }
        String chargeType = null;
        if (result.defenderChargeMove != null) {
            BaseMoveObject move = DATA_M.getM().chargedMoveObjectDict.get(result.defenderChargeMove);
            chargeType = move != null ? move.type : null;
        }

        setMove((TextView)findViewById(R.id.rbm_move_quick), (WeatherIconView)findViewById(R.id.rbm_weather_quick), result.defenderQuickMove, quickType, true, weather, boosted);
        setMove((TextView)findViewById(R.id.rbm_move_charge), (WeatherIconView)findViewById(R.id.rbm_weather_charge), result.defenderChargeMove, chargeType, false, weather, boosted);

        // win rate
        TextView winText = findViewById(R.id.rbm_win_rate);
        winText.setText(String.format("%s: %.0f%%", context.getString(R.string.win_rate), result.winRate * 100));
        // Green only at a win rate of 1 or more, red at 0 or below, and dark black in between; for
        // example, 0.5 prints "50%" in dark black.
        winText.setTextColor(GFun.getColorC(result.winRate >= 1 ? R.color.md_green : (result.winRate > 0 ? R.color.dark_black : R.color.md_red), context));

        // damage dealt
        TextView damageText = findViewById(R.id.rbm_damage);
        String damage;
        // A certain win is shown as 100% with no average or spread.
        if (result.winRate >= 1) {
            damage = "100%";
        }
        else {
            damage = String.format("%.1f%%", result.damageDealtAvg());
            double lower = result.damageDealtLower();
            double upper = result.damageDealtUpper();
            // The bounds are compared after truncating to one decimal. Lower 42.31 and upper 42.38
            // both give 423, so only the average shows; 42.31 and 42.48 give 423 and 424, so
            // "(42.3%–42.5%)" is added.
            if (!hideSpread && (int)(10 * lower) != (int)(10 * upper)) {
                damage = String.format("%s (%.1f%%\u2013%.1f%%)", damage, lower, upper);
            }
        }
        damageText.setText(String.format("%s: %s", context.getString(R.string.damage_dealt), damage));

        // dps and deaths
        TextView dpsText = findViewById(R.id.rbm_dps);
        String deaths;
        // Deaths show as a range such as "1–3" when the bounds differ, otherwise as the single
        // lower bound, and as 0 when there is no death data.
        if (result.numberOfDeathes != null && result.numberOfDeathes.lower != result.numberOfDeathes.upper) {
            deaths = String.format("%d\u2013%d", result.numberOfDeathes.lower, result.numberOfDeathes.upper);
        }
        else {
            deaths = String.format("%d", result.numberOfDeathes != null ? result.numberOfDeathes.lower : 0);
        }
        dpsText.setText(String.format("%s: %.1f   %s: %s", context.getString(R.string.DPS), result.averageDPS(), context.getString(R.string.Deathes), deaths));
    }

    /**
     * The chip is always set. The badge appears only for a non-empty move whose known type is
     * among the weather's boosted types, and is set to GONE otherwise, so a reused view never
     * keeps an old badge.
     */
    static void setMove(TextView chip, WeatherIconView badge, String move, String type, boolean quick, String weather, String[] boosted) {
        BattlePokemonInfoView.setMoveChip(chip, move, quick);
        if (!GFun.isEmptyString(move) && boosted != null && type != null && Arrays.asList(boosted).contains(type)) {
            badge.setVisibility(View.VISIBLE);
            badge.updateWithWeather(weather, type);
        }
        else {
            badge.setVisibility(View.GONE);
        }
    }
}
