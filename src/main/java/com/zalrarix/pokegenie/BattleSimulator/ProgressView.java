/*
 * Draws a horizontal progress bar clipped to rounded corners. A child bar is resized to the stored
 * fraction of a background child's width. setProgress clamps the fraction to 0 through 1, stores
 * it, and resizes the bar. Before layout, the background's width can still be zero, so the size is
 * worked out again once from a one-time global layout callback, and again in onLayout whenever
 * that width changes. onDraw clips everything to a rounded rectangle with a 3 dp corner radius.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.GFun;

public class ProgressView extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    int     radius;
    double  savedProgress;
    /**
     * The background width the bar was last sized for, which onLayout uses to avoid resizing again
     * needlessly.
     */
    int     lastWidth;

    Path    clipPath;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 0;
        savedProgress = 0;
        lastWidth = 0;

        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
        li.inflate(R.layout.progress_view, this, true);

        radius = GFun.dp2px(context.getResources(), 3);

        clipPath = new Path();
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        // Without this, a FrameLayout may skip onDraw, and the rounded clip would never be
        // applied.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clipPath.reset();
        clipPath.addRoundRect(new RectF(canvas.getClipBounds()), radius, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);

        super.onDraw(canvas);
    }

    @Override
    public void onGlobalLayout() {
        // Ensure you call it only once :
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        updateProgress();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View bg = findViewById(R.id.background);
        if (bg != null) {
            int width = bg.getWidth();
            // Resizing only when the width has changed stops the setLayoutParams call in
            // updateProgress from causing endless layout passes, because lastWidth then matches on
            // the next pass.
            if (lastWidth != width) {
                updateProgress();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void setBackgroundColor(int color) {
        View barView = findViewById(R.id.progress);
        barView.setBackgroundColor(color);
    }

    public void setProgress(double progress) {
        // A NaN progress passes both checks, and the cast below then makes the bar width 0.
        if (progress <= 0) {
            progress = 0;
        }
        if (progress >= 1) {
            progress = 1;
        }
        savedProgress = progress;
        updateProgress();
    }

    void updateProgress() {
        double progress = savedProgress;

        View bg = findViewById(R.id.background);
        int width = bg.getWidth();
        lastWidth = width;

        View barView = findViewById(R.id.progress);
        ViewGroup.LayoutParams lp = barView.getLayoutParams();
        // The value is rounded to the nearest pixel. For example, 0.5 of 101 px gives 50.5 + 0.5,
        // which is 51.
        lp.width = (int)(progress * width + 0.5);
        barView.setLayoutParams(lp);
    }
}
