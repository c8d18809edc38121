/*
 * Shows the sort orders as a single-choice list and checks the one stored in DATA_M. A tap stores
 * the new order, writes it to shared preferences and closes the screen. The reverse switch is
 * stored and written on every toggle and does not close the screen. Rows are matched to sort types
 * by position, so SORT_TYPES and SORT_NAMES must keep the same length and order.
 */
package com.zalrarix.pokegenie;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;

import java.util.ArrayList;

/**
 * Chooses the sort order of "My Pokémon". The choice and the reverse switch are kept in
 * DATA_M.savedSort / reverseSort and saved at once; HistoryFragment re-sorts when it starts
 * again.
 */
public class SorterActivity extends BaseActivity {
    /**
     * The history sort types, in the order they are listed.
     */
    static final GFun.SortType[] SORT_TYPES = {
            GFun.SortType.Sort_Date,
            GFun.SortType.Sort_CatchDate,
            GFun.SortType.Sort_IV,
            GFun.SortType.Sort_CP,
            GFun.SortType.Sort_HP,
            GFun.SortType.Sort_Name,
            GFun.SortType.Sort_PokemonNumber,
            GFun.SortType.Sort_PokemonLevel,
            GFun.SortType.Sort_MaxCP,
            GFun.SortType.Sort_MaxHP,
            GFun.SortType.Sort_Favorite,
            GFun.SortType.Sort_GreatLeague,
            GFun.SortType.Sort_UltraLeague,
            GFun.SortType.Sort_LittleCup,
    };

    /**
     * String resources for the list rows: entry i labels SORT_TYPES[i], so a new sort type needs
     * its name at the same index here.
     */
    static final int[] SORT_NAMES = {
            R.string.sort_scan_date,
            R.string.sort_catch_date,
            R.string.sort_iv,
            R.string.sort_cp,
            R.string.sort_hp,
            R.string.sort_name,
            R.string.sort_pokedex_number,
            R.string.sort_pokemon_level,
            R.string.sort_max_cp,
            R.string.sort_max_hp,
            R.string.sort_favorite,
            R.string.sort_great_league,
            R.string.sort_ultra_league,
            R.string.sort_little_cup,
    };

    @Override
    protected boolean hasAds() {
        // This screen takes part in the ad handling of BaseActivity; the ad-free case only changes
        // the list padding in onCreate.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseAnalytics.getInstance(this).logEvent("Sort_Screen", null);

        setContentView(R.layout.activity_history_sorter);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.sort_by));

        Switch reverseSwitch = (Switch) findViewById(R.id.reverse_switch);
        // The stored state is set before the listener is attached, so restoring it does not
        // trigger a save.
        reverseSwitch.setChecked(DATA_M.getM().reverseSort);
        reverseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                DATA_M.getM().reverseSort = b;
                saveSortChoice();
            }
        });

        ListView lv = (ListView) findViewById(R.id.SorterLV);
        // The list keeps its layout padding unless the user owns the ad-free upgrade, in which
        // case all padding is set to zero.
        if (DATA_M.getM().disableAds) {
            lv.setPadding(0, 0, 0, 0);
        }

        ArrayList<String> names = new ArrayList<>();
        for (int nameId : SORT_NAMES) {
            names.add(getString(nameId));
        }
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));

        // Checks the row whose type equals the stored one; if savedSort is null or not in
        // SORT_TYPES, no row is checked.
        for (int i = 0; i < SORT_TYPES.length; i++) {
            if (SORT_TYPES[i] == DATA_M.getM().savedSort) {
                lv.setItemChecked(i, true);
            }
        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores a position outside SORT_TYPES, so a row with no matching type cannot
                // index past the array.
                if (position < 0 || position >= SORT_TYPES.length) {
                    return;
                }
                DATA_M.getM().savedSort = SORT_TYPES[position];
                saveSortChoice();
                // A tap both saves the choice and closes the screen, while the reverse switch only
                // saves.
                finish();
            }
        });
    }

    /**
     * Written under the keys DATA_M reads at start-up ("savedSort", "reverseSort").
     */
    void saveSortChoice() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(DATA_M.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // With a null savedSort, any value stored earlier under "savedSort" is left as it is, but
        // reverseSort is still written.
        if (DATA_M.getM().savedSort != null) {
            editor.putInt("savedSort", DATA_M.getM().savedSort.getType());
        }
        editor.putBoolean("reverseSort", DATA_M.getM().reverseSort);
        // apply() writes in the background; the DATA_M fields already hold the new values, so the
        // choice is in effect before the write completes.
        editor.apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like back and finishes without changing the sort.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
