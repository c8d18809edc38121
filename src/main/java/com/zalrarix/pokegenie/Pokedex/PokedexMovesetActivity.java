/*
 * Lists the movesets of one species and form, taken from the extras pokeNum and form. The ranking
 * comes from DATA_M.moveRankingForPokemon into a list that the adapter wraps. The legacy switch
 * saves the preference and loads the ranking again, because it changes which movesets exist. The
 * attack/defense segment only sorts the loaded list again and tells the adapter which percentage
 * and rank to show.
 */
package com.zalrarix.pokegenie.Pokedex;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.MovesetObject;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.google.firebase.analytics.FirebaseAnalytics;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Every moveset of a species (extras pokeNum, form) ranked by DATA_M.moveRankingForPokemon, best
 * first by attack or by gym defense; legacy moves included as the user preference says.
 */
public class PokedexMovesetActivity extends BaseActivity {

    private int pokeNum;
    private String pokeForm;
    /**
     * This is false for the attack order and true for gym defense. The segment changes it, and
     * sortMovesets copies it to the adapter.
     */
    private boolean defensive = false;
    private final ArrayList<MovesetObject> movesets = new ArrayList<>();
    private PokedexMovesetAdapter adapter;

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pokedex_moveset);

        FirebaseAnalytics.getInstance(this).logEvent("Pokedex_Moveset", null);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras. A missing pokeNum reads as 0, and a missing form
        // as null, which means the base species.
        pokeNum = extras.getInt("pokeNum");
        pokeForm = extras.getString("form");

        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(pokeNum, pokeForm);
        // If the species cannot be found, the title falls back to its number, for example "#25".
        setTitle(pokemon != null ? pokemon.localizedName() : String.format("#%d", GFun.effectivePokemonNum(pokeNum)));

        ListView listView = findViewById(R.id.moveset_listView);
        if (DATA_M.getM().disableAds) {
            listView.setPadding(0, 0, 0, 0);
        }
        // The adapter wraps the movesets list, so loadMovesets must refill that same list and
        // never replace it.
        adapter = new PokedexMovesetAdapter(this, movesets, pokemon);
        listView.setAdapter(adapter);

        SegmentedGroup segment = findViewById(R.id.moveset_segment);
        final RadioButton defenseButton = segment.findViewById(R.id.moveset_defense);
        segment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The button's state is read instead of checkedId, so any segment other than
                // defense means the attack order.
                defensive = defenseButton.isChecked();
                sortMovesets();
            }
        });

        Switch legacySwitch = findViewById(R.id.moveset_legacy_switch);
        // The switch is set before its listener is attached, so this setChecked does not save the
        // preference or reload the list.
        legacySwitch.setChecked(DATA_M.getM().userPreferences.showLegacyMoves);
        legacySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DATA_M.getM().userPreferences.showLegacyMoves = isChecked;
                DATA_M.getM().saveUserPref();
                // The ranking is fetched again because turning legacy moves on or off changes
                // which movesets are in it, not just their order.
                loadMovesets();
            }
        });

        // This runs last, after the adapter exists, because sortMovesets writes to the adapter.
        loadMovesets();
    }

    private void loadMovesets() {
        movesets.clear();
        // A null ranking leaves the list empty, so the screen shows no rows.
        ArrayList<MovesetObject> ranking = DATA_M.getM().moveRankingForPokemon(pokeNum, pokeForm, DATA_M.getM().userPreferences.showLegacyMoves);
        if (ranking != null) {
            movesets.addAll(ranking);
        }
        sortMovesets();
    }

    private void sortMovesets() {
        Collections.sort(movesets, new Comparator<MovesetObject>() {
            @Override
            public int compare(MovesetObject o1, MovesetObject o2) {
                // Comparing o2 to o1 reverses the order the compare methods give, which puts the
                // best moveset first.
                return defensive ? o2.defPercentageCompare(o1) : o2.offPercentageCompare(o1);
            }
        });
        // The adapter's mode is updated together with the order, so the shown percentage and rank
        // always belong to the key the list is sorted by.
        adapter.defensive = defensive;
        adapter.notifyDataSetChanged();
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
