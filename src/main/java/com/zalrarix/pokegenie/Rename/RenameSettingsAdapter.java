/*
 * Lists the name generator settings as a fixed set of rows built once in the constructor, each
 * drawn with its localized title and current value. The English title of a row is its key:
 * titleResource maps it to a string resource for display, and valueForCell matches it to read the
 * value from the shared RenamePreferences in DATA_M. Section headers use one layout and cannot be
 * tapped, while settings and favourites share the list cell layout. The row order set here is the
 * order shown.
 */
package com.zalrarix.pokegenie.Rename;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;

import java.util.ArrayList;

/**
 * Rows of the name generator settings: section headers (type 1), settings (type 2) and the five
 * favourite symbols (type 3, last). Titles are the English keys RenameSettingsActivity matches.
 */
public class RenameSettingsAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Filled only in the constructor; getItem positions index into it, so adding or moving a row
     * changes which row a position means.
     */
    private final ArrayList<RenameSettingsCellObject> cells = new ArrayList<>();

    public RenameSettingsAdapter(Context context) {
        mContext = context;

        cells.add(new RenameSettingsCellObject("Conditions", 1));
        // The third argument sets showModalOnTap; the format rows use the two-argument constructor
        // and keep it false.
        cells.add(new RenameSettingsCellObject("High IV", 2, true));
        cells.add(new RenameSettingsCellObject("Trade", 2, true));
        cells.add(new RenameSettingsCellObject("PvP IV", 2, true));

        cells.add(new RenameSettingsCellObject("Formats", 1));
        cells.add(new RenameSettingsCellObject("IV Format", 2));
        cells.add(new RenameSettingsCellObject("IV Combination Order", 2));
        cells.add(new RenameSettingsCellObject("IV Combination Format", 2));
        cells.add(new RenameSettingsCellObject("Level Format", 2));
        cells.add(new RenameSettingsCellObject("Type Format", 2));

        cells.add(new RenameSettingsCellObject("Symbols", 1));
        cells.add(new RenameSettingsCellObject("Lucky", 2, true));
        cells.add(new RenameSettingsCellObject("Legacy", 2, true));
        cells.add(new RenameSettingsCellObject("Multi IV", 2, true));
        cells.add(new RenameSettingsCellObject("Sub Move", 2, true));
        cells.add(new RenameSettingsCellObject("Unkown IV", 2, true));
        cells.add(new RenameSettingsCellObject("Shadow", 2, true));
        cells.add(new RenameSettingsCellObject("Purified", 2, true));
        cells.add(new RenameSettingsCellObject("Great", 2, true));
        cells.add(new RenameSettingsCellObject("Ultra", 2, true));
        cells.add(new RenameSettingsCellObject("Little", 2, true));

        cells.add(new RenameSettingsCellObject("Favorites", 1));
        for (int i = 1; i <= 5; i++) {
            // The five favourite rows share the title "Favorite" and differ only by favorite, set
            // to 1 through 5 here; their displayed title and value come from that number, not from
            // the key.
            RenameSettingsCellObject fav = new RenameSettingsCellObject("Favorite", 3);
            fav.favorite = i;
            cells.add(fav);
        }
    }

    /**
     * The string resource shown for a row key, 0 when the key is shown as it is.
     */
    static int titleResource(String title) {
        // Keys must match the constructor's titles character for character; a key not listed here
        // returns 0 and is then shown unchanged.
        switch (title) {
            case "Conditions": return R.string.rename_settings_conditions;
            case "High IV": return R.string.high_iv;
            case "Trade": return R.string.Trade;
            case "PvP IV": return R.string.pvp_iv;
            case "Formats": return R.string.rename_settings_formats;
            case "IV Format": return R.string.rename_settings_iv_format;
            case "IV Combination Order": return R.string.rename_settings_iv_order;
            case "IV Combination Format": return R.string.rename_settings_iv_comb_format;
            case "Level Format": return R.string.rename_settings_level_format;
            case "Type Format": return R.string.rename_settings_type_format;
            case "Symbols": return R.string.custom_symbols;
            case "Lucky": return R.string.rename_settings_lucky;
            case "Legacy": return R.string.block_legacy;
            case "Multi IV": return R.string.multiple_iv;
            case "Sub Move": return R.string.block_sub_move;
            case "Unkown IV": return R.string.rename_settings_unknown_iv;
            case "Shadow": return R.string.rename_settings_shadow;
            case "Purified": return R.string.rename_settings_purified;
            case "Great": return R.string.rename_settings_great;
            case "Ultra": return R.string.rename_settings_ultra;
            case "Little": return R.string.rename_settings_little;
            case "Favorites": return R.string.rename_settings_favorites;
        }
        return 0;
    }

    @Override
    public int getCount() {
        return cells.size();
    }

    @Override
    public RenameSettingsCellObject getItem(int position) {
        return cells.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep recycling consistent: headers (type 1) map to view type 0 with the
        // header layout, and settings and favourites map to 1 with the list cell, so a convertView
        // handed to getView always has the layout that row needs.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return cells.get(position).type == 1 ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are disabled so the list does not treat them as tappable items.
        return cells.get(position).type != 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RenameSettingsCellObject cell = cells.get(position);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (cell.type == 1) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tools_header_cell, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.tools_header_text)).setText(cell.localizedTitle(mContext));
            return convertView;
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tools_list_cell, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tools_cell_title)).setText(cell.localizedTitle(mContext));
        ((TextView) convertView.findViewById(R.id.tools_cell_value)).setText(valueForCell(cell));
        return convertView;
    }

    private String valueForCell(RenameSettingsCellObject cell) {
        // With no preferences loaded every value is blank rather than failing.
        RenamePreferences prefs = DATA_M.getM().renamePreferences;
        if (prefs == null) {
            return "";
        }
        if (cell.type == 3) {
            // Favourite rows are answered by their number before the title switch, since they all
            // share one key.
            return prefs.getFavString(cell.favorite);
        }
        RenameSettingsDetailsObject obj = null;
        switch (cell.title) {
            // For example a highIVThreshold of 90 shows the greater-or-equal sign followed by
            // "90%"; the Trade row uses the less-or-equal sign for its IV part.
            case "High IV": return String.format("\u2265 %d%%", prefs.highIVThreshold);
            // The trade level passes through levelToIndexFloat and back through indexToLevel, so
            // it is shown in the form indexToLevel produces rather than as the stored float.
            case "Trade": return String.format("\u2264 %d%%, \u2265 %s", prefs.tradeIVThreshold, DATA_M.getM().indexToLevel(DATA_M.getM().levelToIndexFloat(prefs.tradeLvlThreshold)));
            // PvPIvThreshold is formatted with two decimals, so 98.5 shows as "98.50%" after the
            // sign.
            case "PvP IV": return String.format("\u2265 %.2f%%", prefs.PvPIvThreshold);
            case "IV Format": obj = prefs.selectedIvFormatObject(); break;
            case "IV Combination Order": obj = prefs.selectedIvStatsOrderObject(); break;
            case "IV Combination Format": obj = prefs.selectedIvStatsDisplayStyleObject(); break;
            case "Level Format": obj = prefs.selectedlevelDisplayStyleObject(); break;
            case "Type Format": return prefs.selectedtypeDisplayStyleTitle();
            case "Lucky": return prefs.customLucky;
            case "Legacy": return prefs.customLegacy;
            case "Multi IV": return prefs.customMultiIV;
            case "Sub Move": return prefs.customSubmove;
            case "Unkown IV": return prefs.customUnknownIV;
            case "Shadow": return prefs.customShadow;
            case "Purified": return prefs.customPurified;
            case "Great": return prefs.customGreatLeague;
            case "Ultra": return prefs.customUltraLeague;
            case "Little": return prefs.customLittleLeague;
        }
        // The four format rows set obj and break out of the switch; a detail object hiding its
        // details shows its title instead. Any key not matched ends with an empty string.
        if (obj != null) {
            return obj.hideDetails ? obj.titleString : obj.detailsString;
        }
        return "";
    }
}
