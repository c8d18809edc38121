/*
 * Binds each PvPIvComb to one row of the pvp_iv_chart_cell layout; the owner sets rankPercent and
 * maxStatProd before the list draws, and each row is formatted from those two fields.
 */
package com.zalrarix.pokegenie.Pokedex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrarix.pokegenie.PvPIV.PvPIvComb;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;

import java.util.ArrayList;

/**
 * Rows of a species' PvP IV table: rank (number, or percentile when rankPercent), IVs, level, CP
 * and the stat product as a percentage of maxStatProd (the product of rank 1).
 */
public class PvPIvChartAdapter extends ArrayAdapter<PvPIvComb> {

    /**
     * When true the rank column shows a percentile instead of "#rank".
     */
    public boolean rankPercent = false;
    /**
     * Stat product of rank 1, used as the 100% mark; while it is 0 every row shows 0.00%.
     */
    public double maxStatProd = 0;
    private final Context mContext;

    public PvPIvChartAdapter(Context context, ArrayList<PvPIvComb> combs) {
        super(context, R.layout.pvp_iv_chart_cell, combs);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and every field below is set again so no old text
        // remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.pvp_iv_chart_cell, parent, false);
        }
        PvPIvComb comb = getItem(position);

        TextView rankText = convertView.findViewById(R.id.chart_rank);
        if (rankPercent) {
            // Rank 1 gives 100 * 4095 / 4095 = 100.00%, and rank 4096 gives 0.00%.
            rankText.setText(String.format("%.2f%%", 100.0 * (4096 - comb.rank) / 4095.0));
        } else {
            rankText.setText(String.format("#%d", comb.rank));
        }
        ((TextView) convertView.findViewById(R.id.chart_iv)).setText(String.format("%d/%d/%d", comb.attackIV, comb.defenseIV, comb.staminaIV));
        ((TextView) convertView.findViewById(R.id.chart_level)).setText(DATA_M.getM().indexToLevel(comb.level));
        ((TextView) convertView.findViewById(R.id.chart_cp)).setText(String.format("%d", comb.cp));
        // For example, a product of 1800 against a maximum of 2000 shows 90.00%; the guard avoids
        // dividing by zero.
        double prod = maxStatProd > 0 ? 100.0 * comb.statProduct / maxStatProd : 0;
        ((TextView) convertView.findViewById(R.id.chart_prod)).setText(String.format("%.2f%%", prod));
        return convertView;
    }
}
