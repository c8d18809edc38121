package com.zalrarix.pokegenie;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * A NumberPicker whose number text is dark on the light overlay panels, whatever the theme of
 * the context (an overlay Service has no activity theme).
 */
public class ThemedNumberPicker extends NumberPicker {
    private static final int TEXT_COLOR = Color.rgb(33, 33, 33);

    public ThemedNumberPicker(Context context) {
        super(context);
    }

    public ThemedNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemedNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof EditText) {
            ((EditText) child).setTextColor(TEXT_COLOR);
        }
    }
}
