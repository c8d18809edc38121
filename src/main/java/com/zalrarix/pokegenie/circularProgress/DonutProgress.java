package com.zalrarix.pokegenie.circularProgress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring showing an IV (or PvP rank) percentage. The full ring is the 0-100 scale; a light arc
 * covers the possible range (lower to upper) and a solid arc runs from 0 to the centre value.
 * The number itself is drawn by the text views laid over the ring.
 */
public class DonutProgress extends View {
    /**
     * Thinner ring for list rows.
     */
    public boolean isSmallerSize = false;
    /**
     * PvP ranks use their own colour instead of the IV rating colours.
     */
    public boolean isPvP = false;

    private float progress = 0;
    private float progressUpper = 0;
    private float progressLower = 0;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DonutProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setColor(Color.rgb(224, 224, 224));
        rangePaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.BUTT);
    }

    private static float clamp(float value) {
        if (Float.isNaN(value)) {
            return 0;
        }
        return Math.max(0, Math.min(100, value));
    }

    public float getProgress() {
        return progress;
    }

    /**
     * The centre value, 0 to 100.
     */
    public void setProgress(float progress) {
        this.progress = clamp(progress);
        invalidate();
    }

    public void setProgressUpper(float progressUpper) {
        this.progressUpper = clamp(progressUpper);
        invalidate();
    }

    public void setProgressLower(float progressLower) {
        this.progressLower = clamp(progressLower);
        invalidate();
    }

    /**
     * Rating colours by percentage: 100 gold-red, 80+ green, 66+ blue, 51+ yellow, else red.
     * PvP ranks are always shown in purple.
     */
    int colorForValue(float value) {
        if (isPvP) {
            return Color.rgb(126, 87, 194);
        }
        if (value >= 100) {
            return Color.rgb(230, 74, 25);
        } else if (value >= 80) {
            return Color.rgb(67, 160, 71);
        } else if (value >= 66) {
            return Color.rgb(30, 136, 229);
        } else if (value >= 51) {
            return Color.rgb(249, 168, 37);
        }
        return Color.rgb(229, 57, 53);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        float stroke = (isSmallerSize ? 3 : 6) * density;
        stroke = Math.min(stroke, size / 4);

        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2 + stroke / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2 + stroke / 2;
        ringBounds.set(left, top, left + size - stroke, top + size - stroke);

        backgroundPaint.setStrokeWidth(stroke);
        rangePaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);

        int color = colorForValue(progress);
        progressPaint.setColor(color);
        rangePaint.setColor(Color.argb(90, Color.red(color), Color.green(color), Color.blue(color)));

        canvas.drawArc(ringBounds, 0, 360, false, backgroundPaint);

        float lower = Math.min(progressLower, progressUpper);
        float upper = Math.max(progressLower, progressUpper);
        if (upper > lower) {
            canvas.drawArc(ringBounds, -90 + lower * 3.6f, (upper - lower) * 3.6f, false, rangePaint);
        }

        if (progress > 0) {
            canvas.drawArc(ringBounds, -90, progress * 3.6f, false, progressPaint);
        }
    }
}
