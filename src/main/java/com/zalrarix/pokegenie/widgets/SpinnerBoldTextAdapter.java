/*
 * Adapts a list of strings for a Spinner so that the closed view always shows its text in bold
 * and, if a colour was given, on that background. Drop-down rows are bold or normal according to
 * the public boldAll flag. Each row is built by ArrayAdapter from the platform's simple spinner
 * layouts and then restyled.
 */
package com.zalrarix.pokegenie.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Spinner adapter whose closed view shows the choice in bold. With boldAll the drop-down rows are
 * bold too. An optional background colour is applied to the closed view.
 */
public class SpinnerBoldTextAdapter extends ArrayAdapter<String> {
    /**
     * Read each time a drop-down row is built, so a change applies to rows built after it.
     */
    public boolean boldAll = false;
    /**
     * Null means the closed view keeps its layout's own background.
     */
    private final Integer backgroundColor;

    public SpinnerBoldTextAdapter(Context context, ArrayList<String> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        backgroundColor = null;
    }

    public SpinnerBoldTextAdapter(Context context, ArrayList<String> items, int backgroundColor) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.backgroundColor = backgroundColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Checked because a layout without a TextView at its root would make the cast fail.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(null, Typeface.BOLD);
        }
        if (backgroundColor != null) {
            view.setBackgroundColor(backgroundColor);
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(null, boldAll ? Typeface.BOLD : Typeface.NORMAL);
        }
        return view;
    }
}
