/*
 * Shows every species and form of the game data in a searchable, sortable grid. onCreate builds
 * allPokemon once, in Pokédex order, with each species followed by its other forms. updateList
 * then refills shown from it through the search filter and the chosen sort. The grid adapter holds
 * the same shown list, so each refill only needs a notifyDataSetChanged. A tap hands a copy of
 * shown and the tapped index to the entry screen through DATA_M.passBy, and that copy is the group
 * the entry screen pages through.
 */
package com.zalrarix.pokegenie.Pokedex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.Filter.FilterSearchManager;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The Pokédex: every species and its forms in a grid, narrowed by the search string
 * (FilterSearchManager.matchPokedexFilter) and sorted by number, name, max CP/HP or a base stat.
 * A tap opens the entry, with the shown list as the group the arrows page through.
 */
public class PokedexActivity extends BaseActivity {

    /**
     * The order of this array is the order of the rows in the sort dialog, and the dialog's row
     * index is read back through it.
     */
    private static final GFun.SortType[] SORTS = {GFun.SortType.Sort_PokemonNumber, GFun.SortType.Sort_Name, GFun.SortType.Sort_MaxCP,
            GFun.SortType.Sort_MaxHP, GFun.SortType.Sort_BaseAttack, GFun.SortType.Sort_BaseDefense, GFun.SortType.Sort_BaseStamina};

    /**
     * Filled once in onCreate and not changed afterwards. Its order (number, then forms after
     * their species) is the order used for the number sort.
     */
    private final ArrayList<PokemonObject> allPokemon = new ArrayList<>();
    /**
     * The same instance is given to the adapter, so it must be cleared and refilled in place and
     * never replaced.
     */
    private final ArrayList<PokemonObject> shown = new ArrayList<>();
    private PokedexGridAdapter adapter;
    private String searchText = null;
    /**
     * Starts as the number sort, which leaves shown in the order of allPokemon.
     */
    private GFun.SortType sortType = GFun.SortType.Sort_PokemonNumber;

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pokedex);
        setTitle(R.string.pokedex_title);

        FirebaseAnalytics.getInstance(this).logEvent("Pokedex_Screen", null);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Runs only on the first visit. The flag is saved at once so the block does not run again,
        // and the main screen's badge 1 is cleared if that screen is alive.
        if (!DATA_M.getM().pokedexIntroShown) {
            DATA_M.getM().pokedexIntroShown = true;
            DATA_M.getM().savePokedexIntroShown();
            MainActivity mainActivity = MainActivity.getSharedInstance();
            if (mainActivity != null) {
                mainActivity.clearBadge(1);
            }
        }

        GridView gridView = findViewById(R.id.pokedex_gridview);
        // The grid keeps the layout's padding unless disableAds is set.
        if (DATA_M.getM().disableAds) {
            gridView.setPadding(0, 0, 0, 0);
        }

        // Every species, each followed by its other forms.
        for (int i = 1; i <= DATA_M.getM().totalNumPokemon(); i++) {
            PokemonObject poke = DATA_M.getM().pokemonByNumberIndex(i);
            // Numbers that have no entry in the data are skipped rather than leaving a hole in the
            // grid.
            if (poke == null) {
                continue;
            }
            allPokemon.add(poke);
            if (poke.otherForms != null) {
                allPokemon.addAll(poke.otherForms);
            }
        }

        // The adapter must exist before updateList runs, because updateList writes
        // adapter.sortType.
        adapter = new PokedexGridAdapter(this, shown, sortType);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PokemonObject pokemon = shown.get(position);
                // A copy is passed, so a later search on this screen cannot change the group the
                // entry screen pages through. The tapped position is its index in that group.
                DATA_M.getM().passBy.pokedexGroupData = new ArrayList<>(shown);
                DATA_M.getM().passBy.pokedexGroupIndex = position;
                Intent intent = new Intent(PokedexActivity.this, PokedexDetailsActivity.class);
                intent.putExtra("pokeNum", pokemon.pokeNum);
                // The form extra is only set for forms, so the entry screen gets null for a base
                // species.
                if (pokemon.form != null) {
                    intent.putExtra("form", pokemon.form);
                }
                startActivity(intent);
            }
        });

        // This first call fills the grid with every entry, because searchText is still null.
        updateList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A picture chosen in an entry shows here too.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    void updateList() {
        // shown is rebuilt from allPokemon on every call rather than sorted again in place. The
        // number sort depends on this, since it only keeps the order the list is refilled in.
        shown.clear();
        if (GFun.isEmptyString(searchText)) {
            shown.addAll(allPokemon);
        } else {
            // The search string is parsed once per update, and the same parsed filter is tested
            // against every entry.
            FilterSearchManager manager = FilterSearchManager.getInstance(this);
            ArrayList<ArrayList<String>> filter = manager.parseSearchString(searchText);
            for (PokemonObject p : allPokemon) {
                if (manager.matchPokedexFilter(p, filter)) {
                    shown.add(p);
                }
            }
        }
        // sortType is copied to the adapter before the notify, so each cell shows the value of the
        // key the list is sorted by.
        sortList();
        adapter.sortType = sortType;
        adapter.notifyDataSetChanged();

        TextView noResult = findViewById(R.id.no_result_text);
        // An empty result, from a search or from no data, shows the no-result text in place of the
        // empty grid.
        noResult.setVisibility(shown.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void sortList() {
        // Copied into a final local so the anonymous comparator can read it.
        final GFun.SortType sort = sortType;
        if (sort == GFun.SortType.Sort_PokemonNumber) {
            // allPokemon is already in Pokédex order.
            return;
        }
        // The name sort runs A to Z and ignores case. Every numeric key is sorted largest first,
        // because p2 is compared to p1. For example, with maxCP 3000 and 2500 the 3000 entry comes
        // first.
        Collections.sort(shown, new Comparator<PokemonObject>() {
            @Override
            public int compare(PokemonObject p1, PokemonObject p2) {
                int r = 0;
                if (sort == GFun.SortType.Sort_Name) {
                    r = p1.localizedName().compareToIgnoreCase(p2.localizedName());
                } else if (sort == GFun.SortType.Sort_MaxCP) {
                    r = Integer.compare(p2.maxCP, p1.maxCP);
                } else if (sort == GFun.SortType.Sort_MaxHP) {
                    r = Integer.compare(p2.maxHP, p1.maxHP);
                } else if (sort == GFun.SortType.Sort_BaseAttack) {
                    r = Integer.compare(p2.baseAttack(), p1.baseAttack());
                } else if (sort == GFun.SortType.Sort_BaseDefense) {
                    r = Integer.compare(p2.baseDefense(), p1.baseDefense());
                } else if (sort == GFun.SortType.Sort_BaseStamina) {
                    r = Integer.compare(p2.baseStamina(), p1.baseStamina());
                }
                // Ties fall back to the lower Pokédex number. Forms of one species share pokeNum
                // and can still tie, but Collections.sort is stable, so they keep their order from
                // allPokemon.
                if (r == 0) {
                    r = Integer.compare(p1.pokeNum, p2.pokeNum);
                }
                return r;
            }
        });
    }

    private String sortTitle(GFun.SortType sort) {
        switch (sort) {
            case Sort_Name: return getString(R.string.Name);
            case Sort_MaxCP: return getString(R.string.pokedex_max_cp);
            case Sort_MaxHP: return getString(R.string.pokedex_max_hp);
            case Sort_BaseAttack: return getString(R.string.pokedex_base_attack);
            case Sort_BaseDefense: return getString(R.string.pokedex_base_defense);
            case Sort_BaseStamina: return getString(R.string.pokedex_base_stamina);
            default: return getString(R.string.pokedex_number);
        }
    }

    private void showSortDialog() {
        String[] titles = new String[SORTS.length];
        // If the current sort is not in SORTS, the first row (number) is checked.
        int checked = 0;
        for (int i = 0; i < SORTS.length; i++) {
            titles[i] = sortTitle(SORTS[i]);
            if (SORTS[i] == sortType) {
                checked = i;
            }
        }
        AlertDialog.Builder builder;
        // The app's dialog theme is only applied from API 21 on.
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new AlertDialog.Builder(this, R.style.poke_genie_dialog_theme);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(R.string.sort_by);
        builder.setSingleChoiceItems(titles, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking a row applies that sort at once by rebuilding the list, then closes the
                // dialog.
                sortType = SORTS[which];
                updateList();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pokedex_menu_layout, menu);
        MenuItem searchItem = menu.findItem(R.id.item_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to the SearchView's default handling.
                    // Filtering has already happened as the text changed.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // The list is filtered again on every keystroke. The text is trimmed, so
                    // surrounding spaces do not change the filter.
                    searchText = s == null ? null : s.trim();
                    updateList();
                    return true;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The sort and info items are handled here. Home acts as back, and anything else goes to
        // the base class.
        if (id == R.id.action_sort) {
            showSortDialog();
            return true;
        } else if (id == R.id.action_info) {
            showSearchFilterModal();
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
