package com.zalrarix.pokegenie;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;

import java.util.ArrayList;

/**
 * One row per member of the scanned Pokémon's evolution line on the details screen: its name
 * (with form) and the CP and HP it reaches at max level for the possible IVs.
 */
public class MaxStatsAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<MaxStatsObject> data;

    public MaxStatsAdapter(Context context, ArrayList<MaxStatsObject> data) {
        this.mContext = context;
        this.data = data != null ? data : new ArrayList<MaxStatsObject>();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    static String rangeString(int lower, int upper) {
        if (lower == upper) {
            return String.valueOf(lower);
        }
        return String.format("%d-%d", lower, upper);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = LayoutInflater.from(mContext).inflate(R.layout.max_stats_cell, parent, false);
        }

        MaxStatsObject stats = data.get(position);

        TextView nameView = rowView.findViewById(R.id.max_stats_name);
        TextView cpView = rowView.findViewById(R.id.max_stats_cp);
        TextView hpView = rowView.findViewById(R.id.max_stats_hp);

        String name = stats.pokemonName != null ? stats.pokemonName : "";
        if (!stats.isMega && GFun.isValidString(stats.form)) {
            String formShort = DATA_M.getM().getFormShort(stats.form);
            if (GFun.isValidString(formShort)) {
                name = String.format("%s (%s)", name, formShort);
            }
        }
        nameView.setText(name);
        cpView.setText(String.format("%s %s", mContext.getString(R.string.CP), rangeString(stats.maxCPLower, stats.maxCPUpper)));
        hpView.setText(String.format("%s %s", mContext.getString(R.string.HP), rangeString(stats.maxHPLower, stats.maxHPUpper)));

        return rowView;
    }
}
