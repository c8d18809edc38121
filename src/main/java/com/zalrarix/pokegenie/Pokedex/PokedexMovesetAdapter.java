/*
 * Draws one row per moveset from the list the moveset screen fills. Move ids are looked up in
 * DATA_M's quick and charged move dictionaries to get the shown name and the type color. The
 * public defensive flag, set by the screen before notifyDataSetChanged, picks whether the
 * offensive or the defensive percentage and rank are shown.
 */
package com.zalrarix.pokegenie.Pokedex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.BaseMoveObject;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.MovesetObject;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;

import java.util.ArrayList;

/**
 * Moveset ranking rows: fast and charged move (legacy marked), and the offensive percentage and
 * rank, or the defensive ones when defensive is set.
 */
public class PokedexMovesetAdapter extends ArrayAdapter<MovesetObject> {

    public boolean defensive = false;
    private final Context mContext;
    private final PokemonObject pokemon;

    public PokedexMovesetAdapter(Context context, ArrayList<MovesetObject> movesets, PokemonObject pokemon) {
        super(context, R.layout.pokedex_moveset_cell, movesets);
        mContext = context;
        this.pokemon = pokemon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.pokedex_moveset_cell, parent, false);
        }
        MovesetObject moveset = getItem(position);

        TextView quickText = convertView.findViewById(R.id.moveset_quick);
        TextView chargeText = convertView.findViewById(R.id.moveset_charge);
        // The boolean argument picks the dictionary (true for charged moves), and the last
        // argument says whether the move is a legacy move.
        quickText.setText(moveName(moveset.quickMove, false, moveset.quickMoveOld));
        chargeText.setText(moveName(moveset.chargeMove, true, moveset.chargeMoveOld));
        quickText.setTextColor(typeColor(moveset.quickMove, false));
        chargeText.setTextColor(typeColor(moveset.chargeMove, true));

        // The percentage is rounded to a whole number, so 87.6 shows as "88%". A null rank shows
        // as an empty text.
        double percentage = defensive ? moveset.defPercentage : moveset.offPercentage;
        String rank = defensive ? moveset.defRank : moveset.offRank;
        ((TextView) convertView.findViewById(R.id.moveset_percent)).setText(String.format("%.0f%%", percentage));
        ((TextView) convertView.findViewById(R.id.moveset_rank)).setText(rank == null ? "" : rank);
        return convertView;
    }

    private String moveName(String move, boolean charge, boolean old) {
        BaseMoveObject base = charge ? DATA_M.getM().chargedMoveObjectDict.get(move) : DATA_M.getM().quickMoveObjectDict.get(move);
        // If the id is not in the dictionary, the raw move id is shown instead of a display name.
        String name = base != null ? base.displayName() : move;
        // Legacy moves are marked by adding " *" to the name.
        if (old) {
            name = name + " *";
        }
        return name;
    }

    private int typeColor(String move, boolean charge) {
        BaseMoveObject base = charge ? DATA_M.getM().chargedMoveObjectDict.get(move) : DATA_M.getM().quickMoveObjectDict.get(move);
        // If a move id is unknown, its text is drawn in dark_black instead of a type color.
        if (base == null) {
            return mContext.getResources().getColor(R.color.dark_black);
        }
        return DATA_M.getM().colorForType(base.type);
    }
}
