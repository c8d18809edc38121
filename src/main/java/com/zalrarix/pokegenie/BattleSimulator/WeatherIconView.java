/*
 * Draws a weather icon over a round background coloured for a move type. updateWithWeather
 * replaces both on each call, and a null weather clears them.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;

/**
 * The weather-boost badge of a move: the weather icon on a round badge in the move type's colour.
 */
public class WeatherIconView extends AppCompatImageView {

    public WeatherIconView(Context context) {
        super(context);
    }

    public WeatherIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeatherIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void updateWithWeather(String weather, String type) {
        // With no weather, both image and background are removed and the view is left empty.
        if (weather == null) {
            setImageDrawable(null);
            setBackground(null);
            return;
        }
        setImageResource(GFun.weatherImageIdForWeather(weather));

        GradientDrawable badge = new GradientDrawable();
        badge.setShape(GradientDrawable.OVAL);
        // A null type gives colour 0, which is a fully transparent oval.
        badge.setColor(type != null ? DATA_M.getM().colorForType(type) : 0);
        setBackground(badge);
        // 2 dp of padding so the icon sits inside the oval; for example, 6 px at density 3.
        int padding = (int)(getResources().getDisplayMetrics().density * 2);
        setPadding(padding, padding, padding, padding);
    }
}
