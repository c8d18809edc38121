/*
 * Draws its own rounded track and fill in place of a background. Calls that set a background
 * colour are captured as the fill colour, and progress is clamped before each redraw. A
 * ColorDrawable set as background also becomes the fill, while any other drawable goes to View as
 * usual.
 */
package com.zalrarix.pokegenie.raidCord;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin level progress bar: the filled part (0..1 of the width) in the view's background colour,
 * the rest in a light track.
 */
public class RaidLevelProgressView extends View {
    private double progress = 0;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int fillColor;
    /**
     * Neither this flag nor fillColor has an initializer. A colour captured by setBackground while
     * View's constructor applies an XML background therefore survives field initialization, and
     * the constructors keep it instead of the default fill.
     */
    private boolean fillColorSet;
    private final RectF rect = new RectF();

    public RaidLevelProgressView(Context context) {
        super(context);
        trackPaint.setColor(Color.rgb(224, 224, 224));
        if (!fillColorSet) fillColor = Color.rgb(33, 150, 243);
    }

    public RaidLevelProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.rgb(224, 224, 224));
        if (!fillColorSet) fillColor = Color.rgb(33, 150, 243);
    }

    /** The colour set as background becomes the fill colour. */
    @Override
    public void setBackgroundColor(int color) {
        fillColor = color;
        fillColorSet = true;
        invalidate();
    }

    @Override
    public void setBackground(Drawable background) {
        if (background instanceof ColorDrawable) {
            fillColor = ((ColorDrawable) background).getColor();
            fillColorSet = true;
            invalidate();
            return;
        }
        super.setBackground(background);
    }

    public void setProgress(double progress) {
        // Clamped to 0..1, so 1.3 draws a full bar and -0.2 an empty one.
        this.progress = Math.max(0, Math.min(1, progress));
        invalidate();
    }

    public double getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // A corner radius of half the height gives fully round ends.
        float r = h / 2f;
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, r, r, trackPaint);
        fillPaint.setColor(fillColor);
        // The fill spans progress times the width: 0.25 on a 200-pixel view fills 50 pixels. It is
        // drawn over the track with the same radius.
        rect.set(0, 0, (float) (w * progress), h);
        canvas.drawRoundRect(rect, r, r, fillPaint);
    }
}
