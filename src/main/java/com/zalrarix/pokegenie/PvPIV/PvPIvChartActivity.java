/*
 * Shows a species' PvP IV table for one league and rebuilds the rows whenever the league segment
 * changes. onCreate reads the intent extras, clamps the league to 0–2 and builds the title. It
 * then wires the list adapter, the rank header and the league segment before the first loadTable.
 * The combs list is shared with PvPIvChartAdapter, so loadTable refills it in place and notifies
 * the adapter rather than replacing it. The rank mode lives in both rankPercentage and
 * adapter.rankPercent, and the header's click handler keeps the two in step.
 */
package com.zalrarix.pokegenie.PvPIV;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.Pokedex.PvPIvChartAdapter;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.google.firebase.analytics.FirebaseAnalytics;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;

/**
 * A species' full PvP IV table for one league (extras pokeNum, form, defaultIndex 0 great / 1
 * ultra / 2 little, pvpRankPercentage). Tapping the rank header switches between rank number and
 * percentile.
 */
public class PvPIvChartActivity extends BaseActivity {

    private int pokeNum;
    private String pokeForm;
    private int league = 0;
    private boolean rankPercentage = false;
    /**
     * Handed to the adapter by reference, so it must be changed in place with clear and addAll for
     * the adapter to see new rows.
     */
    private final ArrayList<PvPIvComb> combs = new ArrayList<>();
    private PvPIvChartAdapter adapter;
    private TextView rankLabel;

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pvp_iv_chart);

        FirebaseAnalytics.getInstance(this).logEvent("PvP_IV_Chart", null);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        pokeNum = extras.getInt("pokeNum");
        pokeForm = extras.getString("form");
        league = extras.getInt("defaultIndex", 0);
        // An out-of-range index falls back to the first league, because league is used below as a
        // child position in the segment; defaultIndex 5 becomes 0.
        if (league < 0 || league > 2) {
            league = 0;
        }
        rankPercentage = extras.getBoolean("pvpRankPercentage", false);

        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(pokeNum, pokeForm);
        // Without a matching species, the title falls back to the number from
        // GFun.effectivePokemonNum, shown with a leading "#".
        String title = pokemon != null ? pokemon.localizedName() : String.format("#%d", GFun.effectivePokemonNum(pokeNum));
        // The form suffix is added only for a known species whose form is non-empty and that
        // GFun.formIsSame does not treat as the same as a null form.
        if (pokemon != null && !GFun.isEmptyString(pokeForm) && !GFun.formIsSame(pokeForm, null)) {
            title = String.format("%s (%s)", title, GFun.localizedForm(pokeForm, this));
        }
        setTitle(title);

        ListView listView = findViewById(R.id.pvp_chart_listView);
        if (DATA_M.getM().disableAds) {
            listView.setPadding(0, 0, 0, 0);
        }
        adapter = new PvPIvChartAdapter(this, combs);
        // Set before setAdapter so that the first bind already uses the mode passed in the extras.
        adapter.rankPercent = rankPercentage;
        listView.setAdapter(adapter);

        rankLabel = findViewById(R.id.pvp_rank_label);
        updateRankLabel();
        rankLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped and copied to the adapter, then the label and the rows are
                // refreshed so both show the same mode.
                rankPercentage = !rankPercentage;
                adapter.rankPercent = rankPercentage;
                updateRankLabel();
                adapter.notifyDataSetChanged();
            }
        });

        TextView levelLabel = findViewById(R.id.pvp_level_label);
        // When the legacy level-40 calculation is on, the level column header says that the level
        // is capped at 40.
        if (DATA_M.getM().pvpIvPreferences.calcLvl40Legacy) {
            levelLabel.setText(String.format("%s (%s 40)", getString(R.string.LVL), getString(R.string.Max)));
        }

        SegmentedGroup segment = findViewById(R.id.pvp_iv_segment);
        // league is already clamped to 0–2, so it indexes one of the segment's children. Checking
        // it before the listener is attached keeps this initial choice from triggering loadTable.
        RadioButton button = (RadioButton) segment.getChildAt(league);
        button.setChecked(true);
        segment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The league is the checked button's position among the segment's children, so the
                // order of the buttons in the layout defines the league numbers.
                league = group.indexOfChild(group.findViewById(checkedId));
                loadTable();
            }
        });

        // An explicit first load is needed because the initial check happened before the listener
        // existed.
        loadTable();
    }

    private void updateRankLabel() {
        // "%%" yields a literal percent sign, so the label reads like "Rank (%)" or "Rank (#)"
        // with the localized word.
        rankLabel.setText(String.format(rankPercentage ? "%s (%%)" : "%s (#)", getString(R.string.Rank)));
    }

    private void loadTable() {
        combs.clear();
        combs.addAll(PvPIvCalculator.sharedInstance().getPvPInfoForPokemon(pokeNum, pokeForm, league));
        if (combs.size() > 0) {
            // The first row's stat product becomes the adapter's maxStatProd. On an empty result
            // the previous value stays as it was.
            adapter.maxStatProd = combs.get(0).statProduct;
        }
        adapter.notifyDataSetChanged();
        // The empty-state text is shown only when the calculator returned no rows for this league.
        findViewById(R.id.no_result_text).setVisibility(combs.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
