/*
 * Shows one page of the filter screens as a checklist and writes each tap straight into the filter
 * object chosen by the extras. onCreate reads screenType and filterType, then buildChoices fills
 * two parallel lists of row values and labels. On each redraw, the adapter asks isChosen whether a
 * row's value matches the stored filter. A tap goes through choose, which updates the filter,
 * saves it and redraws the list. The static title helpers also build the value texts shown by
 * FilterHistoryAdapter.
 */
package com.zalrarix.pokegenie.Filter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleFilterObject;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * One filter page. Extra screenType: 1 gender, 2 generation, 3 legendary, 4 favourite, 5 scan
 * date, 6 type, 7 fast move type, 8 charged move type. Extra filterType: 0 the history filter
 * (DATA_M.historyFilterObject), 1 the battle simulator filter (DATA_M.battleFilterObject), 2 the
 * move list type filter (DATA_M.moveFilterType). Generation and favourite allow several choices,
 * the others one; choices are written at once.
 */
public class FilterDetailsActivity extends BaseActivity {

    /**
     * Both keys default to 0 when absent. A screenType with no case in buildChoices, including 0,
     * leaves the list empty.
     */
    private int screenType = 0;
    private int filterType = 0;
    /**
     * values and titles are parallel: index i holds a row's stored value and its label. add() is
     * the only writer, so both lists always have the same length. Values are Integers on pages 1
     * to 5 and Strings on pages 6 to 8, matching the casts in isChosen and choose.
     */
    private final ArrayList<Object> values = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();
    /**
     * Kept as a field so the item click listener can redraw the checkmarks after a choice.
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

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Without extras both stay 0, so the page edits the history filter but builds no rows.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            screenType = extras.getInt("screenType", 0);
            filterType = extras.getInt("filterType", 0);
        }

        // The rows must exist before the adapter is attached, so that the first getCount sees all
        // of them.
        buildChoices();

        ListView listView = findViewById(R.id.filter_details_listView);
        if (DATA_M.getM().disableAds) {
            listView.setPadding(0, 0, 0, 0);
        }
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return values.size();
            }

            @Override
            public Object getItem(int position) {
                return values.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(FilterDetailsActivity.this).inflate(R.layout.tools_list_cell, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.tools_cell_title)).setText(titles.get(position));
                ((TextView) convertView.findViewById(R.id.tools_cell_value)).setText(isChosen(values.get(position)) ? "\u2713" : "");
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // choose stores and saves the value first, so the redraw that follows shows the
                // new checkmarks. For a move list filter, choose has already finished the page.
                choose(values.get(position));
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.filter_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the page without writing anything, because every tap has already been
                // stored and saved.
                finish();
            }
        });
    }

    private void add(Object value, String title) {
        values.add(value);
        titles.add(title);
    }

    private void buildChoices() {
        switch (screenType) {
            case 1:
                setTitle(R.string.Gender);
                // GENDER_ANY to GENDER_GENDERLESS gives four rows, 0 to 3, with "any" first.
                for (int g = FilterObject.GENDER_ANY; g <= FilterObject.GENDER_GENDERLESS; g++) {
                    add(g, genderTitle(this, g));
                }
                break;
            case 2:
                setTitle(R.string.filter_generation);
                // Value 0 is the "All" row. choose turns it into an empty set, and setChosen marks
                // it whenever the set is empty.
                add(0, getString(R.string.filter_all));
                // The battle simulator knows generations 1 to 6.
                int maxGen = filterType == 1 ? 6 : 9;
                // On the history page this runs 1 to 9, and generationTitle labels 9 as Hisui.
                for (int g = 1; g <= maxGen; g++) {
                    add(g, generationTitle(this, g));
                }
                break;
            case 3:
                setTitle(R.string.filter_legendary);
                for (int l = FilterObject.LEGENDARY_ANY; l <= FilterObject.LEGENDARY_HIDE; l++) {
                    add(l, legendaryTitle(this, l));
                }
                break;
            case 4:
                setTitle(R.string.Favorite);
                add(0, getString(R.string.filter_all));
                // Rows 1 to 5 follow the value-0 "All" row. With a favourite set of {2, 5}, rows 2
                // and 5 get a checkmark.
                for (int f = 1; f <= 5; f++) {
                    add(f, String.format("%s %d", getString(R.string.Favorite), f));
                }
                break;
            case 5:
                setTitle(R.string.filter_scan_date);
                // The rows follow the order of SCAN_DATE_DAYS, so 0 comes first and scanDateTitle
                // labels it "All".
                for (int days : FilterObject.SCAN_DATE_DAYS) {
                    add(days, scanDateTitle(this, days));
                }
                break;
            case 6:
            case 7:
            case 8:
                setTitle(screenType == 6 ? R.string.filter_type : (screenType == 7 ? R.string.block_quick_type : R.string.block_charge_type));
                // The empty string stands for any type. typeValue stores it as null, and isChosen
                // maps a null back to this row.
                add("", getString(R.string.filter_all));
                ArrayList<String> types = new ArrayList<>(java.util.Arrays.asList(GFun.allPokemonType));
                for (String type : types) {
                    // The stored value is the entry from GFun.allPokemonType, while the label is
                    // its localized name.
                    add(type, DATA_M.getM().localizedType(type));
                }
                break;
        }
    }

    private boolean isChosen(Object value) {
        if (filterType == 2) {
            String current = DATA_M.getM().moveFilterType;
            // Compared ignoring case. A null stored type checks only the "All" row, whose value is
            // "".
            return current == null ? "".equals(value) : current.equalsIgnoreCase((String) value);
        }
        if (filterType == 1) {
            BattleFilterObject b = DATA_M.getM().battleFilterObject;
            switch (screenType) {
                case 2: return setChosen(b.generationSet, (Integer) value);
                case 6: return stringChosen(b.type, value);
                case 7: return stringChosen(b.quickMoveType, value);
                case 8: return stringChosen(b.chargeMoveType, value);
            }
            // On the battle filter, only pages 2, 6, 7 and 8 read a stored value. Every other page
            // shows no checkmark.
            return false;
        }
        FilterObject f = DATA_M.getM().historyFilterObject;
        switch (screenType) {
            // The value is unboxed before comparing, so ints are compared by value, not Integer
            // identity.
            case 1: return f.gender == (Integer) value;
            case 2: return setChosen(f.generationSet, (Integer) value);
            case 3: return f.legendary == (Integer) value;
            case 4: return setChosen(f.favoriteSet, (Integer) value);
            case 5: return f.scanDateDays == (Integer) value;
            case 6: return stringChosen(f.type, value);
            case 7: return stringChosen(f.quickMoveType, value);
            case 8: return stringChosen(f.chargeMoveType, value);
        }
        return false;
    }

    /**
     * Value 0 is the "All" row and counts as chosen only when the set is empty. For example, with
     * a set of {3}, row 0 is unchecked and row 3 is checked.
     */
    private static boolean setChosen(Set<Integer> set, int value) {
        if (value == 0) {
            return set.size() == 0;
        }
        return set.contains(value);
    }

    /**
     * A null current value checks only the "" row. Otherwise, a String value must be exactly
     * equal, including case.
     */
    private static boolean stringChosen(String current, Object value) {
        if (current == null) {
            return "".equals(value);
        }
        return current.equals(value);
    }

    /**
     * Selecting 0 clears the set, and any other value flips its membership. For example, {2, 4}
     * with 4 tapped gives {2}, then 0 tapped gives {}.
     */
    private static void toggle(Set<Integer> set, int value) {
        if (value == 0) {
            set.clear();
        } else if (set.contains(value)) {
            set.remove(value);
        } else {
            set.add(value);
        }
    }

    /**
     * Maps the "All" row's "" to null, which FilterObject and the battle filter treat as no type
     * limit.
     */
    private static String typeValue(Object value) {
        String s = (String) value;
        return s.length() == 0 ? null : s;
    }

    /**
     * Writes to one of three stores, chosen by filterType, and saves that store right away.
     */
    private void choose(Object value) {
        if (filterType == 2) {
            DATA_M.getM().moveFilterType = typeValue(value);
            DATA_M.getM().saveMoveFilterType();
            // The move list filter takes a single type, so the page closes as soon as one is
            // picked.
            finish();
            return;
        }
        if (filterType == 1) {
            BattleFilterObject b = DATA_M.getM().battleFilterObject;
            switch (screenType) {
                // Generation is the only multi-choice field on the battle filter. The type pages
                // replace the stored value.
                case 2: toggle(b.generationSet, (Integer) value); break;
                case 6: b.type = typeValue(value); break;
                case 7: b.quickMoveType = typeValue(value); break;
                case 8: b.chargeMoveType = typeValue(value); break;
            }
            DATA_M.getM().saveBattleFilter();
            return;
        }
        FilterObject f = DATA_M.getM().historyFilterObject;
        switch (screenType) {
            case 1: f.gender = (Integer) value; break;
            case 2: toggle(f.generationSet, (Integer) value); break;
            case 3: f.legendary = (Integer) value; break;
            case 4: toggle(f.favoriteSet, (Integer) value); break;
            case 5: f.scanDateDays = (Integer) value; break;
            case 6: f.type = typeValue(value); break;
            case 7: f.quickMoveType = typeValue(value); break;
            case 8: f.chargeMoveType = typeValue(value); break;
        }
        // The history filter is saved after each change, including each toggle of a multi-choice
        // set.
        DATA_M.getM().saveHistoryFilter();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow in the action bar behaves like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Falls back to the "All" label for GENDER_ANY and any value outside 1 to 3.
     */
    static String genderTitle(Context context, int gender) {
        switch (gender) {
            case FilterObject.GENDER_MALE: return context.getString(R.string.Male);
            case FilterObject.GENDER_FEMALE: return context.getString(R.string.Female);
            case FilterObject.GENDER_GENDERLESS: return context.getString(R.string.Genderless);
        }
        return context.getString(R.string.filter_all);
    }

    /**
     * LEGENDARY_ANY and any unknown value get the "All" label.
     */
    static String legendaryTitle(Context context, int legendary) {
        switch (legendary) {
            case FilterObject.LEGENDARY_ONLY: return context.getString(R.string.filter_legendary_only);
            case FilterObject.LEGENDARY_HIDE: return context.getString(R.string.filter_legendary_hide);
        }
        return context.getString(R.string.filter_all);
    }

    /**
     * For example, 4 gives the filter_generation_n format applied to 4, while 9 gives the Hisui
     * label.
     */
    static String generationTitle(Context context, int generation) {
        if (generation == 9) {
            return context.getString(R.string.Hisui);
        }
        return String.format(context.getString(R.string.filter_generation_n), generation);
    }

    /**
     * Only 1, 7, 30 and 365 have their own label. 0, and any other count, shows "All".
     */
    static String scanDateTitle(Context context, int days) {
        switch (days) {
            case 1: return context.getString(R.string.filter_date_today);
            case 7: return context.getString(R.string.filter_date_week);
            case 30: return context.getString(R.string.filter_date_month);
            case 365: return context.getString(R.string.filter_date_year);
        }
        return context.getString(R.string.filter_all);
    }

    /**
     * Sorts a copy of the set through a TreeSet, so the order is ascending whatever the HashSet
     * order. For example, the generation set {9, 2} gives "2, Hisui", and an empty or null set
     * gives "All".
     */
    static String setText(Context context, Collection<Integer> set, boolean generation) {
        if (set == null || set.size() == 0) {
            return context.getString(R.string.filter_all);
        }
        StringBuilder builder = new StringBuilder();
        for (Integer value : new TreeSet<>(set)) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(generation && value == 9 ? context.getString(R.string.Hisui) : String.valueOf(value));
        }
        return builder.toString();
    }
}
