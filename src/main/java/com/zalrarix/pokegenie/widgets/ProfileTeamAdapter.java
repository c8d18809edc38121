/*
 * Team picker rows: four fixed localized names, each coloured by passing its row position straight
 * to PlayerTeamAdapter.getTeamColor. The constructor's two flags fix the weight and alignment of
 * both the closed spinner and the dropdown rows.
 */
package com.zalrarix.pokegenie.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrarix.pokegenie.R;

import java.util.ArrayList;

/**
 * The profile's team picker. Position 0 is "no team" (team -1), positions 1-3 are Mystic, Valor
 * and Instinct (teams 0-2); each row is drawn in its team colour (PlayerTeamAdapter).
 * boldText draws the rows in bold, centered centres them.
 */
public class ProfileTeamAdapter extends ArrayAdapter<String> {
    private final boolean boldText;
    private final boolean centered;

    public ProfileTeamAdapter(Context context, boolean boldText, boolean centered) {
        super(context, android.R.layout.simple_spinner_item, teamNames(context));
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.boldText = boldText;
        this.centered = centered;
    }

    /**
     * This order is what links names to colours: position 0 gets the no-team grey, 1 Mystic blue,
     * 2 Valor red and 3 Instinct yellow.
     */
    static ArrayList<String> teamNames(Context context) {
        ArrayList<String> names = new ArrayList<>();
        names.add(context.getString(R.string.team_none));
        names.add(context.getString(R.string.team_mystic));
        names.add(context.getString(R.string.team_valor));
        names.add(context.getString(R.string.team_instinct));
        return names;
    }

    private View style(View view, int position) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextColor(PlayerTeamAdapter.getTeamColor(position));
            text.setTypeface(null, boldText ? Typeface.BOLD : Typeface.NORMAL);
            // When centered is false, the gravity from the layout stays as it is.
            if (centered) {
                text.setGravity(android.view.Gravity.CENTER);
            }
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return style(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return style(super.getDropDownView(position, convertView, parent), position);
    }
}
