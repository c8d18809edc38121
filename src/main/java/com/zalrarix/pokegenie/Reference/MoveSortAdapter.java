/*
 * Builds the fixed list of move-sort options and shows it as an adapter-backed list. A null entry
 * at index 0 stands for the title row, and every other entry is a GFun.SortType. Which options
 * appear is settled once, by the two constructor flags. getView draws the title with the header
 * layout and each option with its label, adding a check mark when it equals the sort saved in
 * DATA_M. Callers read a tapped row's sort back through ItemSortType.
 */
package com.zalrarix.pokegenie.Reference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;

import java.util.ArrayList;

/**
 * Sort choices of the move list: a title row, then name, damage, cooldown, energy and DPS, plus
 * DPE (charged moves), EPS (fast moves) and DPSxDPE (charged moves, PvE). The current sort is
 * checked.
 */
public class MoveSortAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Index 0 is always null (the title); the rest are sort options in display order, never
     * changed after the constructor.
     */
    private final ArrayList<GFun.SortType> sorts = new ArrayList<>();

    public MoveSortAdapter(Context context, boolean chargeMove, boolean pvp) {
        mContext = context;
        // The title row.
        sorts.add(null);
        sorts.add(GFun.SortType.Sort_Name);
        sorts.add(GFun.SortType.SortType_Damage);
        sorts.add(GFun.SortType.SortType_Cooldown);
        sorts.add(GFun.SortType.SortType_Energy);
        sorts.add(GFun.SortType.SortType_DPS);
        // Row counts: a charged move outside PvP gets 8 rows (title, the five common options, DPE,
        // DPSxDPE), and one in PvP gets 7. A fast move also gets 7, ending with EPS.
        if (chargeMove) {
            sorts.add(GFun.SortType.SortType_DPE);
            if (!pvp) {
                sorts.add(GFun.SortType.SortType_DPSxDPE);
            }
        } else {
            sorts.add(GFun.SortType.SortType_EPS);
        }
    }

    public boolean IsTitle(int position) {
        return sorts.get(position) == null;
    }

    /**
     * The title row maps to Sort_UNKNOWN rather than null, so callers can switch on the result
     * without a null check.
     */
    public GFun.SortType ItemSortType(int position) {
        GFun.SortType sort = sorts.get(position);
        return sort == null ? GFun.SortType.Sort_UNKNOWN : sort;
    }

    private int titleFor(GFun.SortType sort) {
        switch (sort) {
            case Sort_Name: return R.string.Name;
            case SortType_Damage: return R.string.Damage;
            case SortType_Cooldown: return R.string.Cooldown;
            case SortType_Energy: return R.string.move_sort_energy;
            case SortType_DPS: return R.string.DPS;
            case SortType_DPE: return R.string.DPE;
            case SortType_EPS: return R.string.EPS;
            case SortType_DPSxDPE: return R.string.DPSxDPE;
            // Reached only by Sort_UNKNOWN or a value the constructor never adds; it falls back to
            // the title text.
            default: return R.string.sort_by;
        }
    }

    @Override
    public int getCount() {
        return sorts.size();
    }

    @Override
    public Object getItem(int position) {
        return sorts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must agree with getItemViewType: type 0 is the title and type 1 an option, so the list
        // only hands back a convertView inflated from the matching layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return IsTitle(position) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (IsTitle(position)) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tools_header_cell, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.tools_header_text)).setText(R.string.sort_by);
            return convertView;
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tools_list_cell, parent, false);
        }
        GFun.SortType sort = sorts.get(position);
        ((TextView) convertView.findViewById(R.id.tools_cell_title)).setText(titleFor(sort));
        ((TextView) convertView.findViewById(R.id.tools_cell_value)).setText(sort == DATA_M.getM().savedMoveListSort ? "\u2713" : "");
        return convertView;
    }
}
