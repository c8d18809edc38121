/*
 * Renders each BaseMoveObject as a move_cell row with its name, a type label coloured through
 * DATA_M, and a one-line details string. In that string the numbers are bold dark black and the
 * '/' separators are light grey. The caller sets the public sortType and pvp fields, and getView
 * reads them to choose between derived rates (DPS, EPS, DPE, DPS×DPE) and raw values (damage,
 * cooldown, energy), with separate PvP and non-PvP figures. Each highlight range is found by
 * searching the built string for the formatted value, starting just past the previous separator,
 * so the labels can be localized strings of any length.
 */
package com.zalrarix.pokegenie.Reference;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.BaseMoveObject;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;

import java.util.ArrayList;

public class MoveListAdapter extends ArrayAdapter  {
    /**
     * Read on every getView call; rows already on screen keep their old text until they are drawn
     * again.
     */
    public GFun.SortType sortType;
    /**
     * Selects the PvP figures (pvpDPS, pvpDamage, pvpEnergy and so on) instead of the regular
     * ones; like sortType, it only affects rows drawn after it is changed.
     */
    public boolean pvp;
    /**
     * Used to resolve the label strings and the dark_black colour while building each details
     * line.
     */
    private Context mContext = null;

    public MoveListAdapter(Context context, ArrayList<BaseMoveObject> arrLayer) {
        // getView below inflates move_cell itself and never calls super.getView, so the layout id
        // given here is not what binds the rows.
        super(context, R.layout.move_cell, arrLayer);
        this.mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A non-null convertView is a recycled row still showing another move, so every field set
        // below must be overwritten for each position.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.move_cell, parent, false);
        }


        BaseMoveObject move = (BaseMoveObject) getItem(position);

        // true when the current sort type is shown as derived stats (DPS/EPS/DPE) instead of raw values
        boolean valid = false;
        // PvP charge moves always fall through to the raw-values branch, whatever the sort type.
        // Otherwise, DPS shows rates for every move, EPS only for fast moves, DPE only for charge
        // moves, and DPS×DPE only for non-PvP charge moves. For example, sorting a fast move by
        // DPE leaves valid false, so the row shows damage, cooldown and energy instead.
        if (pvp && move.chargeMove) {
            valid = false;
        } else {
            if (sortType == GFun.SortType.SortType_DPSxDPE && !pvp && move.chargeMove) {
                valid = true;
            }
            if (sortType == GFun.SortType.SortType_DPS) {
                valid = true;
            }
            if (sortType == GFun.SortType.SortType_DPE && move.chargeMove) {
                valid = true;
            }
            if (sortType == GFun.SortType.SortType_EPS && !move.chargeMove) {
                valid = true;
            }
        }

        TextView moveName = (TextView) convertView.findViewById(R.id.moveset_name);
        moveName.setText(move.displayName());


        TextView quickMoveType = (TextView) convertView.findViewById(R.id.move_type);
        String movekey = move.type;
        quickMoveType.setText(DATA_M.getM().localizedType(movekey));
        // 3dp is converted to pixels for the current screen density and passed, together with the
        // type colour, to GFun.getBackgroundDrawable.
        int _dp = (int)cpUtils.dp2px(getContext().getResources(), 3f);
        int backgroundColor = DATA_M.getM().colorForType(movekey);
        quickMoveType.setBackground(GFun.getBackgroundDrawable(_dp, backgroundColor, backgroundColor, 0));

        // Every reachable branch below replaces this view's text, which keeps a recycled row from
        // showing the previous move's details.
        TextView moveDetails = (TextView) convertView.findViewById(R.id.moveset_details);
        // Light grey, applied only to the one-character '/' separators.
        int shadowColor = Color.rgb(217,217,217);
        if (valid) {
            // Only PvP fast moves reach this point, because valid is false for PvP charge moves;
            // the row reads like "DPS 12.00 / EPS 8.00".
            if (pvp) {
                if (!move.chargeMove) {
                    String DPSString = String.format("%.2f", move.pvpDPS());
                    String EPSString = String.format("%.2f", move.pvpEPS());
                    String DPSText = mContext.getString(R.string.DPS);
                    String EPSText = mContext.getString(R.string.EPS);
                    String moveDetailText = String.format("%s %s / %s %s", DPSText, DPSString, EPSText, EPSString);
                    Spannable span = new SpannableString(moveDetailText);
                    // Values are found by searching the assembled text instead of computing
                    // offsets. The EPS search starts one past the slash, so in "DPS 5.00 / EPS
                    // 5.00" it lands on the second 5.00 rather than finding the first one again.
                    int start = moveDetailText.indexOf(DPSString);
                    int end = start + DPSString.length();
                    span.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The slash is searched for from the end of the previous value, so it is the
                    // separator that follows that value.
                    int index = moveDetailText.indexOf("/", end);
                    span.setSpan(new ForegroundColorSpan(shadowColor), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    start = moveDetailText.indexOf(EPSString, index + 1);
                    end = start + EPSString.length();
                    span.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    moveDetails.setText(span, TextView.BufferType.SPANNABLE);
                }
            } else {
                double dpedbl = 0;
                // Non-PvP rates: charge moves get DPS, DPE and their product, and fast moves get
                // DPS and EPS.
                double dpsdbl = move.DPS();
                String DPSString = String.format("%.2f", dpsdbl);
                String DPEString = null;
                String DPSxDPEString = null;
                String EPSString = null;
                String DPSText = mContext.getString(R.string.DPS);
                String DPSxDPEText = mContext.getString(R.string.DPSxDPE);
                String EPSText = mContext.getString(R.string.EPS);
                String DPEText = mContext.getString(R.string.DPE);
                String moveDetailText = null;
                if (move.chargeMove) {
                    dpedbl = move.DPE();
                    DPEString = String.format("%.2f", dpedbl);
                    // The product uses the unrounded doubles, so it can differ from the product of
                    // the two shown values: DPS 10.004 and DPE 1.504 display as 10.00 and 1.50 but
                    // give 15.05, not 15.00.
                    DPSxDPEString = String.format("%.2f", dpsdbl * dpedbl);
                    moveDetailText = String.format("%s %s / %s %s / %s %s", DPSText, DPSString, DPEText, DPEString, DPSxDPEText, DPSxDPEString);
                } else {
                    EPSString = String.format("%.2f", move.EPS());
                    moveDetailText = String.format("%s %s / %s %s", DPSText, DPSString, EPSText, EPSString);
                }
                Spannable span = new SpannableString(moveDetailText);
                // This span pass covers three values for charge moves and two for fast moves, and
                // each later search starts after the slash before it.
                int start = moveDetailText.indexOf(DPSString, 0);
                int end = start + DPSString.length();
                span.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = moveDetailText.indexOf("/", end);
                span.setSpan(new ForegroundColorSpan(shadowColor), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (move.chargeMove) {
                    start = moveDetailText.indexOf(DPEString, index + 1);
                    end = start + DPEString.length();
                    span.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = moveDetailText.indexOf("/", end);
                    span.setSpan(new ForegroundColorSpan(shadowColor), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    start = moveDetailText.indexOf(DPSxDPEString, index + 1);
                    end = start + DPSxDPEString.length();
                    span.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    start = moveDetailText.indexOf(EPSString, index + 1);
                    end = start + EPSString.length();
                    span.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                moveDetails.setText(span, TextView.BufferType.SPANNABLE);
            }
        } else {
            // Raw values are shown whenever valid is false, which includes every PvP charge move
            // and any sort type that does not match the move kind.
            String moveDetailText = null;
            if (pvp) {
                String damageText = mContext.getString(R.string.Dmg);
                // PvP damage and energy are printed as whole numbers with %d.
                String damageValue = String.format("%d", move.pvpDamage);
                String cdText = null;
                String cdValue = null;
                String energyText = null;
                String energyValue = null;
                String dpeValue = null;
                if (move.chargeMove) {
                    energyText = mContext.getString(R.string.energy_cost);
                    energyValue = String.format("%d", move.pvpEnergy);
                    String dpeText = mContext.getString(R.string.DPE);
                    // PvP charge moves show damage, energy cost and the DPE from pvpDPE(); no
                    // cooldown is shown for them.
                    double dpe = move.pvpDPE();
                    dpeValue = String.format("%.2f", dpe);
                    moveDetailText = String.format("%s %s / %s %s / %s %s", damageText, damageValue, energyText, energyValue, dpeText, dpeValue);
                } else {
                    cdText = mContext.getString(R.string.CD);
                    // pvpCoolDown() is formatted directly as seconds, whereas the non-PvP branch
                    // divides coolDown by 1000.0.
                    cdValue = String.format("%.2fs", move.pvpCoolDown());
                    energyText = mContext.getString(R.string.energy_gain);
                    energyValue = String.format("%d", move.pvpEnergy);
                    moveDetailText = String.format("%s %s / %s %s / %s %s", damageText, damageValue, cdText, cdValue, energyText, energyValue);
                }
                Spannable span = new SpannableString(moveDetailText);
                // Three values are highlighted in order; the second and third are either energy
                // and DPE (charge) or cooldown and energy gain (fast).
                int start = moveDetailText.indexOf(damageValue, 0);
                int end = start + damageValue.length();
                span.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = moveDetailText.indexOf("/", end);
                span.setSpan(new ForegroundColorSpan(shadowColor), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (move.chargeMove) {
                    start = moveDetailText.indexOf(energyValue, index + 1);
                    end = start + energyValue.length();
                    span.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = moveDetailText.indexOf("/", end);
                    span.setSpan(new ForegroundColorSpan(shadowColor), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    start = moveDetailText.indexOf(dpeValue, index + 1);
                    end = start + dpeValue.length();
                    span.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    start = moveDetailText.indexOf(cdValue, index + 1);
                    end = start + cdValue.length();
                    span.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = moveDetailText.indexOf("/", end);
                    span.setSpan(new ForegroundColorSpan(shadowColor), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    start = moveDetailText.indexOf(energyValue, index + 1);
                    end = start + energyValue.length();
                    span.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                moveDetails.setText(span, TextView.BufferType.SPANNABLE);
            } else {
                String damageText = mContext.getString(R.string.Dmg);
                // Non-PvP raw rows always show damage, cooldown and energy, for both move kinds.
                String damageValue = String.format("%d", move.damage);
                String cdText = mContext.getString(R.string.CD);
                // coolDown is divided by 1000.0 and shown with an "s" suffix, so 500 becomes
                // "0.50s".
                String cdValue = String.format("%.2fs", move.coolDown / 1000.0);
                String energyText = null;
                String energyValue = String.format("%d", move.energy);
                // Both branches build the same layout; only the energy label differs, energy_cost
                // for charge moves and energy_gain for fast moves.
                if (move.chargeMove) {
                    energyText = mContext.getString(R.string.energy_cost);
                    moveDetailText = String.format("%s %s / %s %s / %s %s", damageText, damageValue, cdText, cdValue, energyText, energyValue);
                } else {
                    energyText = mContext.getString(R.string.energy_gain);
                    moveDetailText = String.format("%s %s / %s %s / %s %s", damageText, damageValue, cdText, cdValue, energyText, energyValue);
                }
                Spannable span = new SpannableString(moveDetailText);
                // Each search begins after the previous slash, so equal numbers such as damage 5
                // and energy 5 are each highlighted at their own position.
                int start = moveDetailText.indexOf(damageValue, 0);
                int end = start + damageValue.length();
                span.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = moveDetailText.indexOf("/", end);
                span.setSpan(new ForegroundColorSpan(shadowColor), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = moveDetailText.indexOf(cdValue, index + 1);
                end = start + cdValue.length();
                span.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = moveDetailText.indexOf("/", end);
                span.setSpan(new ForegroundColorSpan(shadowColor), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = moveDetailText.indexOf(energyValue, index + 1);
                end = start + energyValue.length();
                span.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                moveDetails.setText(span, TextView.BufferType.SPANNABLE);
            }


        }

        // Returns the same view it filled in, whether newly inflated or recycled.
        return convertView;
    }
}
