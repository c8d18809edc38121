/*
 * Supplies the thirteen rows of the PvP IV settings list: two section headers, ten switch rows and
 * one value row for the IV cutoff. Each row's title, value and setter are chosen by switching on
 * its position constant, and getView reads the current preference each time a row is drawn.
 * Toggling a switch writes straight into the shared preferences object.
 */
package com.zalrarix.pokegenie.PvPIV;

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

/**
 * Rows of the PvP IV settings. Switch rows edit DATA_M.getM().pvpIvPreferences in place; row 10 is
 * the IV cutoff, which PvpIvSettingsActivity opens in a modal.
 */
public class PvPIVSettingsAdapter extends BaseAdapter {

    /**
     * Positions double as row ids. isHeader, titleFor, valueFor and setValue all switch on them,
     * so adding or moving a row means updating each of those and keeping ROW_COUNT one past the
     * last position.
     */
    static final int ROW_HEADER_CALC = 0;
    static final int ROW_LVL40 = 1;
    static final int ROW_BUDDY = 2;
    static final int ROW_MEGA = 3;
    static final int ROW_HEADER_PRIORITY = 4;
    static final int ROW_SHADOW = 5;
    static final int ROW_PURIFIED = 6;
    static final int ROW_LOWEST_EVO = 7;
    static final int ROW_PRIORITY_LVL40 = 8;
    static final int ROW_EVENT = 9;
    static final int ROW_CUTOFF = 10;
    static final int ROW_SHOW_ON_LIST = 11;
    static final int ROW_LITTLE_LOWER = 12;
    static final int ROW_COUNT = 13;

    private final Context mContext;

    public PvPIVSettingsAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return ROW_COUNT;
    }

    @Override
    public Object getItem(int position) {
        // Items carry no data of their own; the position is returned boxed, and the content comes
        // from the preferences at draw time.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Headers use type 0 and every other row uses type 1. The list therefore hands getView
        // only a recycled view inflated from the matching layout, so the findViewById calls below
        // find their ids.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? 0 : 1;
    }

    private boolean isHeader(int position) {
        return position == ROW_HEADER_CALC || position == ROW_HEADER_PRIORITY;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the cutoff row produces list item clicks. Switch rows change through their own
        // switch.
        return position == ROW_CUTOFF;
    }

    private int titleFor(int position) {
        switch (position) {
            case ROW_HEADER_CALC: return R.string.pvp_settings_calculation;
            case ROW_LVL40: return R.string.pvp_settings_lvl40_legacy;
            case ROW_BUDDY: return R.string.pvp_settings_buddy_boost;
            case ROW_MEGA: return R.string.pvp_settings_mega;
            case ROW_HEADER_PRIORITY: return R.string.pvp_settings_priority;
            case ROW_SHADOW: return R.string.pvp_settings_prioritize_shadow;
            case ROW_PURIFIED: return R.string.pvp_settings_prioritize_purified;
            case ROW_LOWEST_EVO: return R.string.pvp_settings_lowest_evolution;
            case ROW_PRIORITY_LVL40: return R.string.pvp_settings_prioritize_lvl40;
            case ROW_EVENT: return R.string.pvp_settings_event_lower;
            case ROW_CUTOFF: return R.string.pvp_iv_cutoff;
            case ROW_SHOW_ON_LIST: return R.string.pvp_settings_show_on_list;
            case ROW_LITTLE_LOWER: return R.string.pvp_settings_little_lower;
        }
        return R.string.pvp_iv_settings;
    }

    private boolean valueFor(int position) {
        PvPIvSettingsObj s = DATA_M.getM().pvpIvPreferences;
        switch (position) {
            case ROW_LVL40: return s.calcLvl40Legacy;
            case ROW_BUDDY: return s.calcBuddyBoost;
            case ROW_MEGA: return s.considerMegaEvolution;
            case ROW_SHADOW: return s.prioritizeShadow;
            case ROW_PURIFIED: return s.prioritizePurified;
            case ROW_LOWEST_EVO: return s.lowestEvolutionHigherPriority;
            case ROW_PRIORITY_LVL40: return s.prioritizeLvl40;
            case ROW_EVENT: return s.eventEvolutionLowerPriority;
            case ROW_SHOW_ON_LIST: return s.showOnList;
            case ROW_LITTLE_LOWER: return s.littleCupLowerPriority;
        }
        // Headers and the cutoff row have no boolean and fall through to here, but getView never
        // calls this method for them.
        return false;
    }

    /**
     * This only mutates the shared preferences object; nothing here saves it.
     */
    private void setValue(int position, boolean value) {
        PvPIvSettingsObj s = DATA_M.getM().pvpIvPreferences;
        switch (position) {
            case ROW_LVL40: s.calcLvl40Legacy = value; break;
            case ROW_BUDDY: s.calcBuddyBoost = value; break;
            case ROW_MEGA: s.considerMegaEvolution = value; break;
            case ROW_SHADOW: s.prioritizeShadow = value; break;
            case ROW_PURIFIED: s.prioritizePurified = value; break;
            case ROW_LOWEST_EVO: s.lowestEvolutionHigherPriority = value; break;
            case ROW_PRIORITY_LVL40: s.prioritizeLvl40 = value; break;
            case ROW_EVENT: s.eventEvolutionLowerPriority = value; break;
            case ROW_SHOW_ON_LIST: s.showOnList = value; break;
            case ROW_LITTLE_LOWER: s.littleCupLowerPriority = value; break;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (isHeader(position)) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tools_header_cell, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.tools_header_text)).setText(titleFor(position));
            return convertView;
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tools_list_cell, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tools_cell_title)).setText(titleFor(position));
        TextView valueText = convertView.findViewById(R.id.tools_cell_value);
        Switch sw = convertView.findViewById(R.id.tools_cell_switch);

        if (position == ROW_CUTOFF) {
            // A recycled cell may still carry the listener of the switch row it last showed.
            // Clearing that listener before hiding the switch keeps it from writing a stale row's
            // value.
            sw.setOnCheckedChangeListener(null);
            sw.setVisibility(View.GONE);
            valueText.setVisibility(View.VISIBLE);
            // Shows two decimals and a literal percent sign in the default locale, so 97.5 shows
            // as 97.50% (or 97,50% where the comma is the decimal mark).
            valueText.setText(String.format("%.2f%%", DATA_M.getM().pvpIvPreferences.ivCutOff));
            return convertView;
        }

        valueText.setVisibility(View.GONE);
        sw.setVisibility(View.VISIBLE);
        // setSwitch clears the old listener before setting the state, and only then is the new
        // listener attached. For example, a cell last used for ROW_BUDDY (on) and reused for
        // ROW_MEGA (off) would otherwise turn calcBuddyBoost off when setChecked(false) fired the
        // old listener.
        setSwitch(sw, valueFor(position));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // position is captured at bind time, so the listener writes to the row this cell
                // was last drawn for. Changes are ignored while the activity's doNotTriggerSwitch
                // is true.
                if (mContext instanceof PvpIvSettingsActivity && ((PvpIvSettingsActivity) mContext).doNotTriggerSwitch) {
                    return;
                }
                setValue(position, isChecked);
            }
        });
        return convertView;
    }

    /**
     * Sets a recycled switch without its listener writing the value back.
     */
    private void setSwitch(Switch sw, boolean value) {
        // Cleared first so this setChecked never reaches a listener, including one left behind by
        // a recycled cell.
        sw.setOnCheckedChangeListener(null);
        if (mContext instanceof PvpIvSettingsActivity) {
            PvpIvSettingsActivity activity = (PvpIvSettingsActivity) mContext;
            // The flag is raised only around setChecked, so any listener that checks it ignores
            // just this programmatic change.
            activity.doNotTriggerSwitch = true;
            sw.setChecked(value);
            activity.doNotTriggerSwitch = false;
        } else {
            sw.setChecked(value);
        }
    }
}
