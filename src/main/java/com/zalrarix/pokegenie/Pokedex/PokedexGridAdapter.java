/*
 * Fills the Pokédex grid cells from a list that the owning screen fills and sorts. The adapter
 * keeps that list by reference, so changes to it show after notifyDataSetChanged. The public
 * sortType, set by the owner before that call, decides which value each cell shows under the name.
 */
package com.zalrarix.pokegenie.Pokedex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrarix.pokegenie.PokemonImageView;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;

import java.util.ArrayList;

/**
 * Grid cells of species: picture, name (with its form) and the value of the sort key, or the
 * Pokedex number. Positions are list indexes.
 */
public class PokedexGridAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * This is the owner's list, not a copy, so the adapter never has its own snapshot.
     */
    private final ArrayList<PokemonObject> pokemons;
    /**
     * This is written by the owner and read in valueText on every getView call.
     */
    public GFun.SortType sortType;

    public PokedexGridAdapter(Context context, ArrayList<PokemonObject> pokemons, GFun.SortType sortType) {
        mContext = context;
        this.pokemons = pokemons;
        this.sortType = sortType;
    }

    @Override
    public int getCount() {
        return pokemons.size();
    }

    @Override
    public PokemonObject getItem(int position) {
        return pokemons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions only, so they change whenever the list is filtered or sorted again.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused, and every field is set again below, so no content from an
        // earlier row remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.pokedex_grid_cell, parent, false);
        }
        PokemonObject pokemon = pokemons.get(position);
        PokemonImageView imageView = convertView.findViewById(R.id.grid_image);
        imageView.updateWithPokemon(pokemon.pokeNum, pokemon.form);

        String name = pokemon.localizedName();
        // The short form label is added only when the entry has a form and the label for it is not
        // empty. The result is "Name (label)".
        if (!GFun.isEmptyString(pokemon.form)) {
            String formShort = DATA_M.getM().getFormShort(pokemon.form);
            if (!GFun.isEmptyString(formShort)) {
                name = String.format("%s (%s)", name, formShort);
            }
        }
        ((TextView) convertView.findViewById(R.id.grid_name)).setText(name);
        ((TextView) convertView.findViewById(R.id.grid_value)).setText(valueText(pokemon));
        return convertView;
    }

    private String valueText(PokemonObject pokemon) {
        if (sortType == GFun.SortType.Sort_BaseAttack) {
            return String.format("%s %d", mContext.getString(R.string.iv_ATK), pokemon.baseAttack());
        } else if (sortType == GFun.SortType.Sort_BaseDefense) {
            return String.format("%s %d", mContext.getString(R.string.iv_DEF), pokemon.baseDefense());
        } else if (sortType == GFun.SortType.Sort_BaseStamina) {
            return String.format("%s %d", mContext.getString(R.string.iv_STA), pokemon.baseStamina());
        } else if (sortType == GFun.SortType.Sort_MaxCP) {
            return String.format("%s %d", mContext.getString(R.string.CP), pokemon.maxCP);
        } else if (sortType == GFun.SortType.Sort_MaxHP) {
            return String.format("%s %d", mContext.getString(R.string.HP), pokemon.maxHP);
        }
        // The number is zero-padded to at least three digits, so 7 shows as "#007" and 25 as
        // "#025". A number wider than three digits is shown in full.
        return String.format("#%03d", GFun.effectivePokemonNum(pokemon.pokeNum));
    }
}
