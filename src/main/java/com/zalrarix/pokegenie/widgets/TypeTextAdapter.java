/*
 * Adapts a list of type names for a Spinner, drawing each name in the colour the data manager
 * gives for that type, both in the closed view and in the drop-down. Position 0 is drawn in the
 * layout's default colour. Both view methods let ArrayAdapter build or reuse the row, then pass it
 * to one shared colouring step.
 */
package com.zalrarix.pokegenie.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrarix.pokegenie.pokegenie.DATA_M;

import java.util.ArrayList;

/**
 * Spinner adapter of type names, each in its type's colour. Position 0 is the "not selected"
 * entry and keeps the default colour.
 */
public class TypeTextAdapter extends ArrayAdapter<String> {

    public TypeTextAdapter(Context context, ArrayList<String> types) {
        super(context, android.R.layout.simple_spinner_item, types);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * The view's tag caches its original text colours the first time this view is seen. A reused
     * view once coloured for a type can then come back at position 0 and be restored.
     */
    private void color(int position, View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The tag is only set while empty, so it holds the layout's colours from before any
            // type colour was applied.
            if (text.getTag() == null) {
                text.setTag(text.getTextColors());
            }
            // Position 0 gets no type colour. For example, a reused view that showed a type at
            // position 3 returns to its cached default at 0.
            if (position > 0) {
                text.setTextColor(DATA_M.getM().colorForType(getItem(position)));
            } else {
                text.setTextColor((ColorStateList) text.getTag());
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        color(position, view);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        color(position, view);
        return view;
    }
}
