/*
 * Feeds a spinner whose items are whole numbers equal to their own positions. getView and
 * getDropDownView share one binding routine and differ only in the row layout, and every row shows
 * either a no-tip label or a formatted point count.
 */
package com.zalrarix.pokegenie.raidCord;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrarix.pokegenie.R;

import java.util.Locale;

/**
 * The "thank the host" choices of the feedback form: battle points from 0 up to the user's battle
 * level plus 2 (at least 0-3), so position 2 (2 points) always exists. Items are Integers.
 */
public class TipAdapter extends BaseAdapter {
    private final Context mContext;
    private final int count;

    public TipAdapter(Context context, int maxTip) {
        mContext = context;
        // Values below 1 are raised to 1 before adding 3, so maxTip 0 gives 4 rows (0 to 3) and
        // maxTip 5 gives 8 rows (0 to 7).
        count = Math.max(maxTip, 1) + 3;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Integer getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private View bind(int position, View convertView, ViewGroup parent, int layout) {
        // A recycled row is reused as it is. Both layouts passed in contain android.R.id.text1,
        // which the lookup below depends on.
        View v = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(layout, parent, false);
        TextView text = v.findViewById(android.R.id.text1);
        int tip = getItem(position);
        if (tip == 0) {
            text.setText(mContext.getString(R.string.no_tip));
        } else {
            text.setText(String.format(Locale.getDefault(), mContext.getString(R.string.tip_points), tip));
        }
        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }
}
