/*
 * Builds the row list of the history filter screen once, in the constructor, as header rows
 * followed by filter rows. getView draws a header, a value row whose text comes from the current
 * DATA_M.getM().historyFilterObject through valueFor and the FilterDetailsActivity title helpers,
 * or a switch row. Switch rows write and save the filter themselves when toggled. Value rows are
 * enabled for list clicks, which are handled by whoever owns the list, while header and switch
 * rows are not.
 */
package com.zalrarix.pokegenie.Filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;

import java.util.ArrayList;

/**
 * Rows of the history filter screen: section headers (Filter_Header), rows that open a range modal
 * or a details page and show the current choice, and switch rows written straight into
 * DATA_M.getM().historyFilterObject.
 */
public class FilterHistoryAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * rows and headerTitles are kept index-aligned. headerTitles holds a string resource at header
     * positions and 0 everywhere else, and it is read only for header rows.
     */
    private final ArrayList<GFun.FilterType> rows = new ArrayList<>();
    private final ArrayList<Integer> headerTitles = new ArrayList<>();

    public FilterHistoryAdapter(Context context) {
        mContext = context;

        // The order of these calls is the order shown on screen: values first, then the "only"
        // switches.
        addHeader(R.string.filter_header_values);
        rows.add(GFun.FilterType.Filter_ScanDate);
        rows.add(GFun.FilterType.Filter_CP);
        rows.add(GFun.FilterType.Filter_HP);
        rows.add(GFun.FilterType.Filter_IV);
        rows.add(GFun.FilterType.Filter_Level);
        rows.add(GFun.FilterType.Filter_Type);
        rows.add(GFun.FilterType.Filter_QuickMoveType);
        rows.add(GFun.FilterType.Filter_ChargeMoveType);
        rows.add(GFun.FilterType.Filter_Gender);
        rows.add(GFun.FilterType.Filter_Generation);
        rows.add(GFun.FilterType.Filter_Legendary);
        rows.add(GFun.FilterType.Filter_Favorite);

        addHeader(R.string.filter_header_only);
        rows.add(GFun.FilterType.Filter_Unviewed);
        rows.add(GFun.FilterType.Filter_AppraisalNotSet);
        rows.add(GFun.FilterType.Filter_UserInputRequired);
        rows.add(GFun.FilterType.Filter_MoveNotSet);
        rows.add(GFun.FilterType.Filter_CurrentlyDefendingGym);
        rows.add(GFun.FilterType.Filter_NotFavorite);
        rows.add(GFun.FilterType.Filter_Lucky);
        rows.add(GFun.FilterType.Filter_Shadow);
        rows.add(GFun.FilterType.Filter_Purified);
        rows.add(GFun.FilterType.Filter_FullyEvolved);
        rows.add(GFun.FilterType.Filter_PokemonWithLegacyMove);
        rows.add(GFun.FilterType.Filter_HideLegacyMove);
        rows.add(GFun.FilterType.Filter_PvP_marked);
        // Pads headerTitles for the rows after the last header, so every row position has an
        // entry.
        while (headerTitles.size() < rows.size()) {
            headerTitles.add(0);
        }
    }

    /**
     * Pads with 0 up to the current row count before appending, which keeps the header's title at
     * the same index as its Filter_Header row.
     */
    private void addHeader(int title) {
        while (headerTitles.size() < rows.size()) {
            headerTitles.add(0);
        }
        rows.add(GFun.FilterType.Filter_Header);
        headerTitles.add(title);
    }

    /**
     * Resets every switch row of the filter and redraws.
     */
    public void clearAllSwitchs() {
        // Touches only the boolean switches. Ranges, sets and types stay as they are, and the
        // redraw makes every switch show unchecked.
        DATA_M.getM().historyFilterObject.clearSwitches();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public GFun.FilterType getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Headers and other rows use different layouts. Two view types make the ListView hand back
        // only a matching recycled cell, so a header cell is never reused for a value row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) == GFun.FilterType.Filter_Header ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Switch rows take input through their own Switch, so only value rows report list item
        // clicks.
        return rows.get(position) != GFun.FilterType.Filter_Header && !isSwitchRow(rows.get(position));
    }

    static boolean isSwitchRow(GFun.FilterType type) {
        int t = type.getFilterType();
        // A row counts as a switch row when its numeric getFilterType code falls in one of these
        // three ranges. This test alone decides between a Switch and a value text, and whether the
        // row is enabled.
        return (t >= 9 && t <= 13) || (t >= 16 && t <= 17) || (t >= 19 && t <= 26);
    }

    static int titleFor(GFun.FilterType type) {
        switch (type) {
            case Filter_ScanDate: return R.string.filter_scan_date;
            case Filter_CP: return R.string.CP;
            case Filter_HP: return R.string.HP;
            case Filter_IV: return R.string.IV;
            case Filter_Level: return R.string.filter_level;
            case Filter_Type: return R.string.filter_type;
            case Filter_QuickMoveType: return R.string.block_quick_type;
            case Filter_ChargeMoveType: return R.string.block_charge_type;
            case Filter_Gender: return R.string.Gender;
            case Filter_Generation: return R.string.filter_generation;
            case Filter_Legendary: return R.string.filter_legendary;
            case Filter_Favorite: return R.string.Favorite;
            case Filter_Unviewed: return R.string.filter_unviewed;
            case Filter_AppraisalNotSet: return R.string.filter_not_appraised;
            case Filter_UserInputRequired: return R.string.filter_input_required;
            case Filter_MoveNotSet: return R.string.filter_move_not_set;
            case Filter_CurrentlyDefendingGym: return R.string.filter_defending_gym;
            case Filter_NotFavorite: return R.string.filter_not_favorite;
            case Filter_Lucky: return R.string.filter_lucky;
            case Filter_Shadow: return R.string.filter_shadow;
            case Filter_Purified: return R.string.filter_purified;
            case Filter_FullyEvolved: return R.string.filter_fully_evolved;
            case Filter_PokemonWithLegacyMove: return R.string.filter_has_legacy_move;
            case Filter_HideLegacyMove: return R.string.filter_hide_legacy_move;
            case Filter_PvP_marked: return R.string.filter_pvp_marked;
            // Filter_Header and any type not listed fall back to the generic Filter label.
            default: return R.string.Filter;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GFun.FilterType type = rows.get(position);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (type == GFun.FilterType.Filter_Header) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tools_header_cell, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.tools_header_text)).setText(headerTitles.get(position));
            return convertView;
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tools_list_cell, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tools_cell_title)).setText(titleFor(type));
        TextView valueText = convertView.findViewById(R.id.tools_cell_value);
        Switch sw = convertView.findViewById(R.id.tools_cell_switch);
        final FilterObject filter = DATA_M.getM().historyFilterObject;

        // The listener is removed before setChecked, so that loading a recycled cell's state does
        // not fire the previous row's listener and write a wrong value into the filter.
        sw.setOnCheckedChangeListener(null);
        if (isSwitchRow(type)) {
            valueText.setVisibility(View.GONE);
            sw.setVisibility(View.VISIBLE);
            sw.setChecked(filter.switchValue(type));
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle updates the shared filter and saves it at once, with no separate
                    // confirm step.
                    DATA_M.getM().historyFilterObject.setSwitchValue(type, isChecked);
                    DATA_M.getM().saveHistoryFilter();
                }
            });
        } else {
            sw.setVisibility(View.GONE);
            valueText.setVisibility(View.VISIBLE);
            // The text is rebuilt on every redraw, so it shows changes made on the range modal or
            // details pages once the adapter is notified.
            valueText.setText(valueFor(type, filter));
        }
        return convertView;
    }

    private String valueFor(GFun.FilterType type, FilterObject f) {
        String all = mContext.getString(R.string.filter_all);
        switch (type) {
            case Filter_CP: return rangeText(f.cpMin, f.cpMax, all, false);
            case Filter_HP: return rangeText(f.hpMin, f.hpMax, all, false);
            case Filter_IV: return rangeText(f.ivMin, f.ivMax, all, false);
            case Filter_Level: return rangeText(f.levelMin, f.levelMax, all, true);
            // Scan date, gender, legendary and set rows reuse FilterDetailsActivity's helpers, so
            // this text matches the labels on the details page.
            case Filter_ScanDate: return FilterDetailsActivity.scanDateTitle(mContext, f.scanDateDays);
            case Filter_Type: return f.type == null ? all : DATA_M.getM().localizedType(f.type);
            case Filter_QuickMoveType: return f.quickMoveType == null ? all : DATA_M.getM().localizedType(f.quickMoveType);
            case Filter_ChargeMoveType: return f.chargeMoveType == null ? all : DATA_M.getM().localizedType(f.chargeMoveType);
            case Filter_Gender: return FilterDetailsActivity.genderTitle(mContext, f.gender);
            case Filter_Legendary: return FilterDetailsActivity.legendaryTitle(mContext, f.legendary);
            case Filter_Generation: return FilterDetailsActivity.setText(mContext, f.generationSet, true);
            case Filter_Favorite: return FilterDetailsActivity.setText(mContext, f.favoriteSet, false);
            // Switch and header rows have no value text.
            default: return "";
        }
    }

    /**
     * A negative bound is open. For example, 10 and -1 give "≥ 10", -1 and 50 give "≤ 50", 10 and
     * 50 give "10 - 50", and both negative give "All". When level is true, bounds are level
     * indexes and are shown through indexToLevel.
     */
    private String rangeText(int min, int max, String all, boolean level) {
        if (min < 0 && max < 0) {
            return all;
        }
        // Both texts are computed up front, and an open bound becomes "", which the branches below
        // never print.
        String minText = min < 0 ? "" : (level ? DATA_M.getM().indexToLevel(min) : String.valueOf(min));
        String maxText = max < 0 ? "" : (level ? DATA_M.getM().indexToLevel(max) : String.valueOf(max));
        if (min >= 0 && max < 0) {
            return "\u2265 " + minText;
        }
        if (min < 0) {
            return "\u2264 " + maxText;
        }
        return minText + " - " + maxText;
    }
}
