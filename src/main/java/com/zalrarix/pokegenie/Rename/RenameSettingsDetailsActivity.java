/*
 * Shows one name generator format page chosen by the screenType extra and writes a tapped choice
 * straight into the shared RenamePreferences, saving it at once. buildRows fills rows with three
 * kinds of entry, which rowView draws and rowTapped dispatches on by their class: Integer option
 * indexes, the INVERT_ROW marker string, and type name strings. Every read and write of the
 * current choice goes through selectedIndex and setSelectedIndex, which switch on screenType to
 * reach the matching preference field. After a choice the rows are rebuilt, because on the type
 * page picking index 4 adds one row per type and picking another removes them.
 */
package com.zalrarix.pokegenie.Rename;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

/**
 * One format page of the name generator. Extra screenType: 1 IV format (ivDisplayStyle), 2 IV
 * combination order (ivStatsOrder), 3 IV combination format (ivStatsDisplayStyle, with the
 * invert switch), 4 level format (levelDisplayStyle), 5 type format (typeDisplayStyle; the custom
 * style lists every type with its symbol, tap to edit). A choice is stored and saved at once.
 */
public class RenameSettingsDetailsActivity extends BaseActivity {

    /**
     * Defaults to 1 when the intent has no extras; values outside 1-5 leave the title unset, and
     * options() returns null for them.
     */
    private int screenType = 1;
    private BaseAdapter adapter;
    /**
     * The open symbol dialog, kept so onStop can dismiss it.
     */
    private Dialog symbolDialog = null;

    /** Rows: option indexes, then (screen 3) the invert switch, then (screen 5, custom) types. */
    private final ArrayList<Object> rows = new ArrayList<>();
    /**
     * A String like the type rows, so rowTapped must test for it before treating a String row as a
     * type.
     */
    private static final String INVERT_ROW = "invert";

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename_settings_details);

        FirebaseAnalytics.getInstance(this).logEvent("Rename_Settings_Format", null);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            screenType = extras.getInt("screenType", 1);
        }

        switch (screenType) {
            case 1: setTitle(R.string.rename_settings_iv_format); break;
            case 2: setTitle(R.string.rename_settings_iv_order); break;
            case 3: setTitle(R.string.rename_settings_iv_comb_format); break;
            case 4: setTitle(R.string.rename_settings_level_format); break;
            case 5: setTitle(R.string.rename_settings_type_format); break;
        }

        ListView listView = findViewById(R.id.rename_details_listView);
        if (DATA_M.getM().disableAds) {
            listView.setPadding(0, 0, 0, 0);
        }
        buildRows();
        // The adapter reads rows directly, so rows must be rebuilt and the adapter notified
        // whenever the chosen option changes the row set.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return rows.size();
            }

            @Override
            public Object getItem(int position) {
                return rows.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return rowView(position, convertView, parent);
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                rowTapped(position);
            }
        });
    }

    private ArrayList<RenameSettingsDetailsObject> options() {
        RenamePreferences prefs = DATA_M.getM().renamePreferences;
        switch (screenType) {
            // Screen 5 has no option array and falls through to null; buildRows and rowView handle
            // it before ever calling options().
            case 1: return prefs.ivFormatArray;
            case 2: return prefs.ivStatsOrderArray;
            case 3: return prefs.ivStatsDisplayStyleArray;
            case 4: return prefs.levelDisplayStyleArray;
        }
        return null;
    }

    private int selectedIndex() {
        RenamePreferences prefs = DATA_M.getM().renamePreferences;
        switch (screenType) {
            case 1: return prefs.ivDisplayStyle;
            case 2: return prefs.ivStatsOrder;
            case 3: return prefs.ivStatsDisplayStyle;
            case 4: return prefs.levelDisplayStyle;
            case 5: return prefs.typeDisplayStyle;
        }
        // -1 for an unknown screenType never equals a row index, so no row shows the check mark.
        return -1;
    }

    private void setSelectedIndex(int index) {
        RenamePreferences prefs = DATA_M.getM().renamePreferences;
        switch (screenType) {
            case 1: prefs.ivDisplayStyle = index; break;
            case 2: prefs.ivStatsOrder = index; break;
            case 3: prefs.ivStatsDisplayStyle = index; break;
            case 4: prefs.levelDisplayStyle = index; break;
            case 5: prefs.typeDisplayStyle = index; break;
        }
        // Saved on every choice, so nothing is left to write when the screen closes.
        DATA_M.getM().saveRenamePref();
    }

    private void buildRows() {
        rows.clear();
        if (screenType == 5) {
            // The type page always has five styles, 0 to 4; index 4 is the custom style, and only
            // while it is chosen do the type names from GFun.allPokemonType follow as editable
            // rows.
            for (int i = 0; i <= 4; i++) {
                rows.add(i);
            }
            if (DATA_M.getM().renamePreferences.typeDisplayStyle == 4) {
                rows.addAll(java.util.Arrays.asList(GFun.allPokemonType));
            }
            return;
        }
        ArrayList<RenameSettingsDetailsObject> options = options();
        if (options != null) {
            for (int i = 0; i < options.size(); i++) {
                rows.add(i);
            }
        }
        // The invert switch row comes after the options, so option indexes still equal their row
        // positions.
        if (screenType == 3) {
            rows.add(INVERT_ROW);
        }
    }

    private View rowView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(this).inflate(R.layout.tools_list_cell, parent, false);
        }
        TextView title = convertView.findViewById(R.id.tools_cell_title);
        TextView value = convertView.findViewById(R.id.tools_cell_value);
        final Switch sw = convertView.findViewById(R.id.tools_cell_switch);
        // The listener is cleared before setChecked because a recycled switch may still carry the
        // invert listener, which would otherwise save a value while the row is just being drawn.
        // Visibility is reset for the same reason: the view may last have shown another kind of
        // row.
        sw.setOnCheckedChangeListener(null);
        sw.setVisibility(View.GONE);
        value.setVisibility(View.VISIBLE);

        RenamePreferences prefs = DATA_M.getM().renamePreferences;
        Object row = rows.get(position);
        if (INVERT_ROW.equals(row)) {
            title.setText(R.string.rename_invert_iv_comb);
            value.setVisibility(View.GONE);
            sw.setVisibility(View.VISIBLE);
            sw.setChecked(prefs.invertIVComb);
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DATA_M.getM().renamePreferences.invertIVComb = isChecked;
                    DATA_M.getM().saveRenamePref();
                }
            });
        } else if (row instanceof Integer) {
            int index = (Integer) row;
            // For example, with ivStatsOrder 2 on screen 2, only the row for index 2 gets the
            // trailing check mark.
            String check = index == selectedIndex() ? "  \u2713" : "";
            if (screenType == 5) {
                title.setText(prefs.typeDisplayFormatTitleForIndex(index));
                value.setText(check);
            } else {
                // The check mark is appended to the details text, or stands alone when the option
                // hides its details.
                RenameSettingsDetailsObject obj = options().get(index);
                title.setText(obj.titleString);
                value.setText((obj.hideDetails ? "" : obj.detailsString) + check);
            }
        } else {
            // Any other row is a type name; its value is the custom symbol currently set for it.
            String type = (String) row;
            title.setText(DATA_M.getM().localizedType(type));
            value.setText(prefs.customSymbolForType(type));
        }
        return convertView;
    }

    private void rowTapped(int position) {
        Object row = rows.get(position);
        // Tapping the invert row does nothing here; its switch handles the change.
        if (row instanceof Integer) {
            setSelectedIndex((Integer) row);
            buildRows();
            adapter.notifyDataSetChanged();
        } else if (row instanceof String && !INVERT_ROW.equals(row)) {
            showTypeSymbolModal((String) row);
        }
    }

    /**
     * Edits the custom symbol of one type.
     */
    private void showTypeSymbolModal(final String type) {
        // The dialog is made 30 dp narrower than the screen; setAttributes runs after show(), with
        // attributes copied from the window so only the width changes.
        int width = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.rename_edit_symbol_modal, null);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ((TextView) layout.findViewById(R.id.title_text)).setText(DATA_M.getM().localizedType(type));
        // The star and revert controls of this layout are hidden; only close and done act here.
        layout.findViewById(R.id.rename_star).setVisibility(View.GONE);
        layout.findViewById(R.id.rename_revert).setVisibility(View.GONE);

        final EditText input = layout.findViewById(R.id.text_input);
        input.setText(DATA_M.getM().renamePreferences.customSymbolForType(type));
        // Selecting all on focus lets a new symbol replace the old one by just typing.
        input.setSelectAllOnFocus(true);

        ImageButton closeButton = layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button doneButton = layout.findViewById(R.id.add_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the typed text as given, saves, and refreshes the list so the type's row
                // shows the new symbol.
                DATA_M.getM().renamePreferences.setCustomTypeString(type, input.getText().toString());
                DATA_M.getM().saveRenamePref();
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        dialog.setContentView(layout);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
        symbolDialog = dialog;
    }

    @Override
    protected void onStop() {
        // Dismissing here keeps the dialog from outliving the activity's visible state; a later
        // tap opens a fresh dialog.
        if (symbolDialog != null) {
            symbolDialog.dismiss();
            symbolDialog = null;
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow enabled in onCreate acts as the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
