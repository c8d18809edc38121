/*
 * Lists the battle simulator's extra filters from DATA_M.battleFilterObject in the order of ROWS.
 * The four value rows show the current choice and open FilterDetailsActivity for their list, and
 * onResume refreshes them after returning. The three switch rows write their flag straight into
 * the filter object and save it with saveBattleFilter. rowView draws each row, and the item-click
 * listener maps a row to its details screen.
 */
package com.zalrarix.pokegenie.Filter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleFilterObject;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The battle simulator's additional filters for the all-Pokémon counters
 * (DATA_M.battleFilterObject): generation, type, fast and charged move type (details pages with
 * filterType 1) and the unreleased / not fully evolved / same Pokémon more than once switches.
 * Every change is saved.
 */
public class FilterBattleSimActivity extends BaseActivity {

    /**
     * The order of this array is the list order, and list positions index it directly in getItem,
     * getView and the click listener.
     */
    private static final GFun.FilterType[] ROWS = {GFun.FilterType.Filter_Generation, GFun.FilterType.Filter_Type,
            GFun.FilterType.Filter_QuickMoveType, GFun.FilterType.Filter_ChargeMoveType, GFun.FilterType.Filter_show_unreleased,
            GFun.FilterType.Filter_show_non_fully_evolved, GFun.FilterType.Filter_show_all_moveset};

    /**
     * Kept so onResume can redraw the rows after a details screen changed the filter.
     */
    private BaseAdapter adapter;

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_details);
        setTitle(R.string.battle_additional_filters);

        // Logs a "Battle_Filter" analytics event each time the screen is created.
        FirebaseAnalytics.getInstance(this).logEvent("Battle_Filter", null);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ListView listView = findViewById(R.id.filter_details_listView);
        // With ads disabled, the list loses the padding set in the layout.
        if (DATA_M.getM().disableAds) {
            listView.setPadding(0, 0, 0, 0);
        }
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return ROWS.length;
            }

            @Override
            public Object getItem(int position) {
                return ROWS[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return rowView(ROWS[position], convertView, parent);
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Screen codes sent as screenType, together with filterType 1: 2 for generation, 6
                // for type, 7 for fast move type and 8 for charged move type. Switch rows keep 0
                // and open nothing, since their Switch handles the change.
                int screen = 0;
                switch (ROWS[position]) {
                    case Filter_Generation: screen = 2; break;
                    case Filter_Type: screen = 6; break;
                    case Filter_QuickMoveType: screen = 7; break;
                    case Filter_ChargeMoveType: screen = 8; break;
                    default: break;
                }
                if (screen != 0) {
                    Intent intent = new Intent(FilterBattleSimActivity.this, FilterDetailsActivity.class);
                    intent.putExtra("screenType", screen);
                    intent.putExtra("filterType", 1);
                    startActivity(intent);
                }
            }
        });

        // Done only closes the screen; the switches are saved when toggled.
        findViewById(R.id.filter_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows read the filter object each time they are drawn, so redrawing shows changes made on
        // the details screens.
        adapter.notifyDataSetChanged();
    }

    /**
     * Rows are recycled, so each call sets the title and value or switch afresh from the current
     * filter object, and switches the visibility of the value and switch views by row kind.
     */
    private View rowView(final GFun.FilterType row, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(this).inflate(R.layout.tools_list_cell, parent, false);
        }
        BattleFilterObject filter = DATA_M.getM().battleFilterObject;
        TextView title = convertView.findViewById(R.id.tools_cell_title);
        TextView value = convertView.findViewById(R.id.tools_cell_value);
        Switch sw = convertView.findViewById(R.id.tools_cell_switch);
        // Cleared before setChecked below, so restoring state on a recycled row does not fire the
        // listener of the row it showed before and write that row's flag.
        sw.setOnCheckedChangeListener(null);

        boolean isSwitch = row == GFun.FilterType.Filter_show_unreleased || row == GFun.FilterType.Filter_show_non_fully_evolved
                || row == GFun.FilterType.Filter_show_all_moveset;
        sw.setVisibility(isSwitch ? View.VISIBLE : View.GONE);
        value.setVisibility(isSwitch ? View.GONE : View.VISIBLE);
        // A null type choice means no filter and shows the "all" text.
        String all = getString(R.string.filter_all);

        switch (row) {
            case Filter_Generation:
                title.setText(R.string.filter_generation);
                value.setText(FilterDetailsActivity.setText(this, filter.generationSet, true));
                break;
            case Filter_Type:
                title.setText(R.string.filter_type);
                value.setText(filter.type == null ? all : DATA_M.getM().localizedType(filter.type));
                break;
            case Filter_QuickMoveType:
                title.setText(R.string.block_quick_type);
                value.setText(filter.quickMoveType == null ? all : DATA_M.getM().localizedType(filter.quickMoveType));
                break;
            case Filter_ChargeMoveType:
                title.setText(R.string.block_charge_type);
                value.setText(filter.chargeMoveType == null ? all : DATA_M.getM().localizedType(filter.chargeMoveType));
                break;
            case Filter_show_unreleased:
                title.setText(R.string.battle_filter_unreleased);
                sw.setChecked(filter.showUnreleasedPokemon);
                break;
            case Filter_show_non_fully_evolved:
                title.setText(R.string.battle_filter_not_fully_evolved);
                sw.setChecked(filter.considerNotFullyEvolved);
                break;
            case Filter_show_all_moveset:
                title.setText(R.string.battle_filter_multi_poke);
                sw.setChecked(filter.allowMultiPoke);
                break;
            default:
                break;
        }

        if (isSwitch) {
            // A new listener on each bind captures this row, so a toggle writes only this row's
            // flag.
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Reads the filter object from DATA_M when toggled, not the one read when the
                    // row was drawn.
                    BattleFilterObject f = DATA_M.getM().battleFilterObject;
                    if (row == GFun.FilterType.Filter_show_unreleased) {
                        f.showUnreleasedPokemon = isChecked;
                    } else if (row == GFun.FilterType.Filter_show_non_fully_evolved) {
                        f.considerNotFullyEvolved = isChecked;
                    } else {
                        f.allowMultiPoke = isChecked;
                    }
                    // Each toggle is saved at once; there is no separate save step.
                    DATA_M.getM().saveBattleFilter();
                }
            });
        }
        return convertView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
