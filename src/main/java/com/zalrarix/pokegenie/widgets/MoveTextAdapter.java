/*
 * Fills spinner rows of moves: each view from ArrayAdapter's simple spinner layouts gets its text,
 * weight and colour from fill. The closed spinner shows the chosen move in bold and the dropdown
 * rows in normal weight. setHiddenPowerInfo changes how the Hidden Power row reads, and the change
 * shows on the next getView.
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
import com.zalrarix.pokegenie.pokegenie.PokemonMoveObject;

import java.util.ArrayList;

/**
 * Spinner adapter of moves: each row shows the localized move name in the move's colour, legacy
 * moves marked with "*". The blank placeholder shows an empty row. Hidden Power shows its type
 * when one is known ("Hidden Power (Fire)"), in bold when it gets the same-type bonus.
 */
public class MoveTextAdapter extends ArrayAdapter<PokemonMoveObject> {
    private String hiddenPowerType = "";
    private boolean hiddenPowerStab = false;

    public MoveTextAdapter(Context context, ArrayList<PokemonMoveObject> moves) {
        super(context, android.R.layout.simple_spinner_item, moves);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public void setHiddenPowerInfo(String type, boolean stab) {
        // A null type is stored as empty, which fill treats as no known type and shows the plain
        // name.
        hiddenPowerType = type == null ? "" : type;
        hiddenPowerStab = stab;
    }

    private void fill(int position, View view, boolean bold) {
        if (!(view instanceof TextView)) {
            return;
        }
        TextView text = (TextView) view;
        PokemonMoveObject move = getItem(position);
        if (move == null || GFun.isEmptyString(move.name)) {
            text.setText("");
            return;
        }
        String name = DATA_M.getM().localizedMove(move.name);
        boolean boldRow = bold;
        // Matched on the move's unlocalized name, case ignored. With type Fire and the same-type
        // bonus, a legacy Hidden Power row reads as the localized name plus " (Fire)*" and is bold
        // even in the dropdown.
        if (move.name.equalsIgnoreCase("Hidden Power") && !GFun.isEmptyString(hiddenPowerType)) {
            name = String.format("%s (%s)", name, hiddenPowerType);
            boldRow = boldRow || hiddenPowerStab;
        }
        if (move.old) {
            name = name + "*";
        }
        text.setText(name);
        text.setTypeface(null, boldRow ? Typeface.BOLD : Typeface.NORMAL);
        // Charge and quick moves are coloured by separate lookups on the unlocalized name.
        int color = move.chargeMove ? DATA_M.getM().colorForChargeMove(move.name) : DATA_M.getM().colorForQuickMove(move.name);
        text.setTextColor(color);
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
