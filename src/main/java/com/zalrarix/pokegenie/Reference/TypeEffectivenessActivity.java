/*
 * Runs the type-chart screen. A grid of every type is the picker, a segmented control switches
 * between attacking and defending, and three sections list the resulting multipliers. Taps go
 * through typeTapped, which edits the selected list under the current mode's rules. Every change
 * then calls notifyDataSetChanged to redraw the grid highlight and updateResults to rebuild the
 * sections. updateResults gets from DATA_M a map from multiplier label to TypeOutputObject, splits
 * its keys into above-neutral and below-neutral, sorts them and draws each as a TypeEffView row.
 */
package com.zalrarix.pokegenie.Reference;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.google.firebase.analytics.FirebaseAnalytics;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * The type chart. Attacking: pick one type to see what it is super effective and not very
 * effective against (DATA_M.strongWeakVsForType). Defending: pick one or two types to see their
 * weaknesses and resistances (DATA_M.weaknessResistanceForDoubleType).
 */
public class TypeEffectivenessActivity extends BaseActivity {

    /**
     * Follows the segment's attack button; it starts true, so the first results shown are the
     * attacking chart.
     */
    private boolean attacking = true;
    private final ArrayList<String> types = new ArrayList<>();
    /**
     * Selected types in the order they were picked, oldest first. It holds one type while
     * attacking and one or two while defending, and the tap handlers never empty it.
     */
    private final ArrayList<String> selected = new ArrayList<>();
    private BaseAdapter typeAdapter;

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type_effectiveness);
        setTitle(R.string.type_chart_title);

        FirebaseAnalytics.getInstance(this).logEvent("Type_Effectiveness", null);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The intro flag is set and saved on the first visit only, which also clears badge 6 on
        // MainActivity when that instance exists.
        if (!DATA_M.getM().typeEffIntroShown) {
            DATA_M.getM().typeEffIntroShown = true;
            DATA_M.getM().saveTypeEffIntroShown();
            MainActivity mainActivity = MainActivity.getSharedInstance();
            if (mainActivity != null) {
                mainActivity.clearBadge(6);
            }
        }

        if (DATA_M.getM().disableAds) {
            ((ScrollView) findViewById(R.id.type_scrollview)).setPadding(0, 0, 0, 0);
        }

        types.addAll(java.util.Arrays.asList(GFun.allPokemonType));
        // The first type in the list is preselected, so updateResults has something to show before
        // any tap.
        if (types.size() > 0) {
            selected.add(types.get(0));
        }

        SegmentedGroup segment = findViewById(R.id.type_mode_segment);
        final RadioButton attackButton = segment.findViewById(R.id.type_attacking);
        segment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                attacking = attackButton.isChecked();
                // Attacking takes a single type.
                while (attacking && selected.size() > 1) {
                    selected.remove(0);
                }
                typeAdapter.notifyDataSetChanged();
                updateResults();
            }
        });

        NonScrollGridView grid = findViewById(R.id.type_grid);
        typeAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return types.size();
            }

            @Override
            public Object getItem(int position) {
                return types.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is reused only when it is a TextView, since every cell here is a
                // plain TextView built in code.
                TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(TypeEffectivenessActivity.this);
                String type = types.get(position);
                cell.setText(DATA_M.getM().localizedType(type));
                cell.setGravity(Gravity.CENTER);
                cell.setTextColor(Color.WHITE);
                cell.setTextSize(13);
                int height = (int) cpUtils.dp2px(getResources(), 32);
                cell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                int color = DATA_M.getM().colorForType(type);
                boolean isSelected = selected.contains(type);
                int radius = (int) cpUtils.dp2px(getResources(), 4);
                // A selected cell gets a 3dp dark stroke at full opacity. Other cells get a
                // zero-width stroke in their own colour at 55% opacity, so the picked types stand
                // out.
                int strokeColor = isSelected ? GFun.getColorC(R.color.dark_black, TypeEffectivenessActivity.this) : color;
                cell.setBackground(GFun.getBackgroundDrawable(radius, color, strokeColor, isSelected ? (int) cpUtils.dp2px(getResources(), 3) : 0));
                cell.setAlpha(isSelected ? 1f : 0.55f);
                return cell;
            }
        };
        grid.setAdapter(typeAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                typeTapped(types.get(position));
            }
        });

        updateResults();
    }

    /**
     * Attacking replaces the type. Defending toggles it, keeping at most two; a third replaces
     * the older one. At least one type stays selected.
     */
    private void typeTapped(String type) {
        if (attacking) {
            selected.clear();
            selected.add(type);
        } else if (selected.contains(type)) {
            if (selected.size() > 1) {
                selected.remove(type);
            }
        } else {
            // Dropping index 0 removes the older pick: with [A, B] selected, tapping C gives [B,
            // C]. Tapping the only selected type while defending changes nothing.
            if (selected.size() >= 2) {
                selected.remove(0);
            }
            selected.add(type);
        }
        typeAdapter.notifyDataSetChanged();
        updateResults();
    }

    private void updateResults() {
        // Only a guard; the tap handlers never leave the list empty.
        if (selected.size() == 0) {
            return;
        }
        TextView header1 = findViewById(R.id.type_header1);
        TextView header2 = findViewById(R.id.type_header2);
        Map<String, TypeOutputObject> map;
        if (attacking) {
            header1.setText(R.string.Super_Effective_Against);
            header2.setText(R.string.Not_Very_Effective_Against);
            map = DATA_M.getM().strongWeakVsForType(selected.get(0), true);
        } else {
            header1.setText(R.string.Weakness);
            header2.setText(R.string.Resistance);
            // The second argument is null when only one defending type is selected.
            map = DATA_M.getM().weaknessResistanceForDoubleType(selected.get(0), selected.size() > 1 ? selected.get(1) : null, true);
        }

        ArrayList<String> strong = new ArrayList<>();
        ArrayList<String> weak = new ArrayList<>();
        for (String key : map.keySet()) {
            double multi = map.get(key).multi;
            // The 0.01 margin keeps floating-point values near 1 out of both lists. For example,
            // 2.0 and 1.5 go to strong, 0.5 goes to weak, and 1.0 goes to neither.
            if (multi > 1.01) {
                strong.add(key);
            } else if (multi < 0.99) {
                weak.add(key);
            }
        }
        // map is assigned in two branches, so it is not effectively final; this copy lets the
        // comparators capture it.
        final Map<String, TypeOutputObject> finalMap = map;
        // Strongest first, and the most resisted first.
        Collections.sort(strong, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // The arguments are swapped for descending order, so a key with multi 2.0 comes
                // before one with 1.5.
                return Double.compare(finalMap.get(o2).multi, finalMap.get(o1).multi);
            }
        });
        Collections.sort(weak, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Ascending order, so 0.25 comes before 0.5.
                return Double.compare(finalMap.get(o1).multi, finalMap.get(o2).multi);
            }
        });

        fillRows((LinearLayout) findViewById(R.id.weakness_content_view), strong, map);
        fillRows((LinearLayout) findViewById(R.id.resistance_content_view), weak, map);

        // The neutral section is read by the key "1" rather than by multi. It shows None when the
        // map has no such entry.
        LinearLayout neutral = findViewById(R.id.netrual_content_view);
        neutral.removeAllViews();
        TypeEffView neutralView = new TypeEffView(this);
        TypeOutputObject neutralObject = map.get("1");
        neutralView.update("1", neutralObject == null ? null : sortedTypes(neutralObject.types), attacking);
        neutral.addView(neutralView);
    }

    /**
     * Rebuilds a section from scratch. With no keys it adds a single blank-label None row, so the
     * section never appears empty.
     */
    private void fillRows(LinearLayout content, ArrayList<String> keys, Map<String, TypeOutputObject> map) {
        content.removeAllViews();
        if (keys.size() == 0) {
            TypeEffView view = new TypeEffView(this);
            view.update("", null, attacking);
            content.addView(view);
            return;
        }
        for (String key : keys) {
            TypeEffView view = new TypeEffView(this);
            view.update(key, sortedTypes(map.get(key).types), attacking);
            content.addView(view);
        }
    }

    /**
     * Sorts a copy, so the list held in the map keeps its order. Names are compared with
     * String.compareTo on the localized text, which is case-sensitive and not locale-aware.
     */
    private ArrayList<String> sortedTypes(ArrayList<String> list) {
        ArrayList<String> sorted = new ArrayList<>(list);
        Collections.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return DATA_M.getM().localizedType(o1).compareTo(DATA_M.getM().localizedType(o2));
            }
        });
        return sorted;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
