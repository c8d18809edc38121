/*
 * Shows Pokémon in a spinner, each row built by fill from the PokemonObject at its position, bold
 * in the closed spinner and normal in the dropdown. updatePokemonList swaps the whole list in
 * place.
 */
package com.zalrarix.pokegenie.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;

import java.util.ArrayList;

/**
 * Spinner adapter of Pokémon: each row shows the localized name and, when set, the short form
 * ("Raichu (Alola)"). getItem returns the PokemonObject.
 */
public class PokemonSpinnerAdapter extends ArrayAdapter<PokemonObject> {

    public PokemonSpinnerAdapter(Context context, ArrayList<PokemonObject> pokemon) {
        // Copied because ArrayAdapter keeps the list it is given; without the copy, clear in
        // updatePokemonList would also empty the caller's list.
        super(context, android.R.layout.simple_spinner_item, new ArrayList<>(pokemon));
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public void updatePokemonList(ArrayList<PokemonObject> pokemon) {
        // Turning off auto-notify stops clear and addAll from each triggering a redraw. The single
        // notifyDataSetChanged at the end redraws once and, in ArrayAdapter, turns auto-notify
        // back on.
        setNotifyOnChange(false);
        clear();
        addAll(pokemon);
        notifyDataSetChanged();
    }

    private void fill(int position, View view, boolean bold) {
        if (!(view instanceof TextView)) {
            return;
        }
        PokemonObject p = getItem(position);
        TextView text = (TextView) view;
        if (p == null) {
            text.setText("");
            return;
        }
        // An empty short form gives the bare localized name; otherwise the row reads like "Raichu
        // (Alola)".
        String form = DATA_M.getM().getFormShort(p.form);
        if (GFun.isEmptyString(form)) {
            text.setText(p.localizedName());
        } else {
            text.setText(String.format("%s (%s)", p.localizedName(), form));
        }
        text.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        fill(position, view, true);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        fill(position, view, false);
        return view;
    }
}
