package com.zalrarix.pokegenie.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PowerupManager;

import java.util.ArrayList;

/**
 * Spinner adapter for the stardust selector. The items are base dust costs (plus text entries
 * such as "not selected"); each cost is shown as the game shows it for a lucky, shadow or
 * purified Pokémon, in that state's colour.
 */
public class DustTextAdapter extends ArrayAdapter<String> {
    private boolean isLucky = false;
    private int shadowState = 0;

    public DustTextAdapter(Context context, ArrayList<String> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Colour for dust and candy figures: shadow (1) purple, purified (2) blue, lucky gold, else
     * the normal dark text.
     */
    public static int dustTextColor(boolean lucky, int shadowState) {
        if (shadowState == 1) {
            return Color.rgb(123, 31, 162);
        } else if (shadowState == 2) {
            return Color.rgb(30, 136, 229);
        } else if (lucky) {
            return Color.rgb(230, 160, 0);
        }
        return Color.rgb(33, 33, 33);
    }

    /**
     * shadowState: 0 normal, 1 shadow, 2 purified. Call notifyDataSetChanged afterwards.
     */
    public void setLuckyDiscount(boolean lucky, int shadowState) {
        this.isLucky = lucky;
        this.shadowState = shadowState;
    }

    /**
     * Same conversion as ScanResultObject.effectiveDisplayDust. Text that is not a number is
     * returned unchanged.
     */
    String displayText(String item) {
        if (item == null) {
            return "";
        }
        int dust;
        try {
            dust = Integer.parseInt(item.trim());
        } catch (NumberFormatException e) {
            return item;
        }

        int effectiveDust = dust;
        if (shadowState == 1) {
            effectiveDust = (int) (dust * GFun.SHADOW_COST_MULTI);
            effectiveDust = PowerupManager.adjustDustCost(effectiveDust);
        } else if (shadowState == 2) {
            effectiveDust = dust * 9 / 10;
        }
        if (isLucky) {
            effectiveDust = effectiveDust / 2;
        }
        return String.valueOf(effectiveDust);
    }

    private View style(View view, int position) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String item = getItem(position);
            textView.setText(displayText(item));
            textView.setTextColor(dustTextColor(isLucky, shadowState));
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
