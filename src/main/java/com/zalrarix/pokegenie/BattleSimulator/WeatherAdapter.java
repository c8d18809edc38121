/*
 * Adapts a list of weather keys for a spinner; each key selects its icon and is also the name of
 * its string resource. getView and getDropDownView share bindView and differ only in padding,
 * while compact picks the smaller text. Item ids are the positions.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.GFun;

import java.util.ArrayList;

/**
 * Spinner adapter for the weather keys ("Weather_Sunny" ...): the weather icon and its localized
 * name. compact uses the smaller rows of the raid host screen.
 */
public class WeatherAdapter extends BaseAdapter {
    final Context context;
    final ArrayList<String> weatherArray;
    /**
     * When true, rows use text size 14 instead of 16.
     */
    final boolean compact;

    public WeatherAdapter(Context context, ArrayList<String> weatherArray, boolean compact) {
        this.context = context;
        this.weatherArray = weatherArray;
        this.compact = compact;
    }

    @Override
    public int getCount() {
        return weatherArray.size();
    }

    @Override
    public String getItem(int position) {
        return weatherArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when one is given, so every property set here must be set again on each
     * call to overwrite the previous row's values.
     */
    View bindView(int position, View convertView, ViewGroup parent, boolean dropDown) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.weather_spinner_item, parent, false);
        }
        String weather = weatherArray.get(position);
        ImageView icon = view.findViewById(R.id.weather_item_icon);
        icon.setImageResource(GFun.weatherImageIdForWeather(weather));
        TextView text = view.findViewById(R.id.weather_item_text);
        text.setText(GFun.getStringResourceByName(weather, context));
        // setTextSize with one argument takes scaled pixels (sp).
        text.setTextSize(compact ? 14 : 16);
        // Padding is converted from dp: 10 dp in the drop-down list and 4 dp for the closed
        // spinner, which at density 2.0 is 20 px and 8 px.
        int padding = (int)(context.getResources().getDisplayMetrics().density * (dropDown ? 10 : 4));
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, true);
    }
}
