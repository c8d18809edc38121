/*
 * Fills learnset rows for a list view, turning each entry's base move into a name, a colored type
 * badge and one line of figures. The public pvp flag chooses PvP figures (damage, energy, and DPE
 * or cooldown) over PvE figures (damage, DPS, and DPE or EPS). The caller sets the flag and
 * refreshes the list. Recycled rows are overwritten field by field, so each path sets all three
 * text views.
 */
package com.zalrarix.pokegenie.Reference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.BaseMoveObject;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonMoveObject;

import java.util.ArrayList;

/**
 * A species' learnset rows (move_cell): name (marked when legacy), type badge and the PvE or PvP
 * figures, as pvp says.
 */
public class MovePokedexAdapter extends ArrayAdapter<PokemonMoveObject> {
    /**
     * Read on every bind, so a change takes effect only when the rows are redrawn.
     */
    public boolean pvp;
    private final Context mContext;

    public MovePokedexAdapter(Context context, ArrayList<PokemonMoveObject> moves) {
        super(context, R.layout.move_cell, moves);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the row view when one is given; otherwise move_cell is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.move_cell, parent, false);
        }
        PokemonMoveObject pokemonMove = getItem(position);
        BaseMoveObject move = pokemonMove.getBaseMove();

        TextView nameText = convertView.findViewById(R.id.moveset_name);
        TextView typeText = convertView.findViewById(R.id.move_type);
        TextView detailsText = convertView.findViewById(R.id.moveset_details);

        // Without a base move, only the entry's own name is shown, with a trailing " *" for legacy
        // entries. The badge and details are blanked so a recycled row shows nothing stale.
        if (move == null) {
            nameText.setText(pokemonMove.old ? pokemonMove.name + " *" : pokemonMove.name);
            typeText.setText("");
            typeText.setBackground(null);
            detailsText.setText("");
            return convertView;
        }

        String name = move.displayName();
        // Legacy moves that have a base move get the localized legacy label in parentheses instead
        // of the asterisk.
        if (pokemonMove.old) {
            name = String.format("%s (%s)", name, mContext.getString(R.string.legacy_move));
        }
        nameText.setText(name);

        typeText.setText(DATA_M.getM().localizedType(move.type));
        // The badge drawable uses a 3dp corner radius converted to pixels, with the type's color
        // passed for both color arguments.
        int corner = (int) cpUtils.dp2px(mContext.getResources(), 3f);
        int color = DATA_M.getM().colorForType(move.type);
        typeText.setBackground(GFun.getBackgroundDrawable(corner, color, color, 0));

        String details;
        if (pvp) {
            // Charge moves show energy cost and damage per energy. Fast moves show energy gained
            // and cooldown in seconds to one decimal, e.g. a cooldown value of 1 prints as "1.0s".
            if (move.chargeMove) {
                details = String.format("%s %d / %s %d / %s %.2f", mContext.getString(R.string.Dmg), move.pvpDamage,
                        mContext.getString(R.string.energy_cost), move.pvpEnergy, mContext.getString(R.string.DPE), move.pvpDPE());
            } else {
                details = String.format("%s %d / %s %d / %s %.1fs", mContext.getString(R.string.Dmg), move.pvpDamage,
                        mContext.getString(R.string.energy_gain), move.pvpEnergy, mContext.getString(R.string.CD), move.pvpCoolDown());
            }
        } else {
            // PvE rows always show DPS. The third figure is DPE for charge moves and EPS for fast
            // moves, each to two decimals.
            if (move.chargeMove) {
                details = String.format("%s %d / %s %.2f / %s %.2f", mContext.getString(R.string.Dmg), move.damage,
                        mContext.getString(R.string.DPS), move.DPS(), mContext.getString(R.string.DPE), move.DPE());
            } else {
                details = String.format("%s %d / %s %.2f / %s %.2f", mContext.getString(R.string.Dmg), move.damage,
                        mContext.getString(R.string.DPS), move.DPS(), mContext.getString(R.string.EPS), move.EPS());
            }
        }
        detailsText.setText(details);
        return convertView;
    }
}
