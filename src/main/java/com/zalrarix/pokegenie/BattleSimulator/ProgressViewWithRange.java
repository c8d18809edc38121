/*
 * Draws a rounded grey track, a translucent red band for the range and a solid red rounded bar
 * from the left edge. setProgress clamps its inputs to 0..1, puts min and max in order, then calls
 * invalidate. onDraw scales the stored fractions by the current width. All three constructors call
 * init to set the paint colors.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.GFun;

/**
 * A horizontal bar with a value and the range around it, all as fractions 0..1 of the width (the
 * boss HP left, with the range over the simulations).
 */
public class ProgressViewWithRange extends View {
    double progress = 0;
    double rangeMin = 0;
    double rangeMax = 0;

    final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF rect = new RectF();

    public ProgressViewWithRange(Context context) {
        super(context);
        init(context);
    }

    public ProgressViewWithRange(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressViewWithRange(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context context) {
        backgroundPaint.setColor(GFun.getColorC(R.color.md_grey_400, context));
        rangePaint.setColor(GFun.getColorC(R.color.md_red, context));
        // Set after setColor, because setColor also sets the alpha. 110 out of 255 lets the track
        // show through the band.
        rangePaint.setAlpha(110);
        progressPaint.setColor(GFun.getColorC(R.color.md_red_600, context));
    }

    /**
     * NaN and negative values become 0, and values above 1 become 1.
     */
    static double clamp(double value) {
        if (Double.isNaN(value) || value < 0) {
            return 0;
        }
        return Math.min(value, 1);
    }

    /**
     * value, min and max are fractions of the full bar; NaN counts as 0.
     */
    public void setProgress(double value, double min, double max) {
        this.progress = clamp(value);
        // Swapped bounds are put in order. Example: setProgress(0.5, 0.8, 0.3) stores a range of
        // 0.3 to 0.8.
        this.rangeMin = clamp(Math.min(min, max));
        this.rangeMax = clamp(Math.max(min, max));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float radius = height / 2f;

        // One RectF is reused for every shape, so drawing allocates nothing.
        rect.set(0, 0, width, height);
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint);

        // The band is drawn before the bar, so the bar covers the part where they overlap. A zero
        // upper bound draws no band.
        if (rangeMax > 0) {
            // Example: at a width of 200, a range of 0.3 to 0.8 covers x from 60 to 160.
            rect.set((float)(rangeMin * width), 0, (float)(rangeMax * width), height);
            canvas.drawRect(rect, rangePaint);
        }

        if (progress > 0) {
            rect.set(0, 0, (float)(progress * width), height);
            // A radius of half the height gives round ends.
            canvas.drawRoundRect(rect, radius, radius, progressPaint);
        }
    }
}
