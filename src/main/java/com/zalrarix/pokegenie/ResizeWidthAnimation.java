/*
 * Animates a view's width by rewriting its LayoutParams.width on every animation frame and
 * requesting a new layout, moving linearly from the starting width to the target width.
 */
package com.zalrarix.pokegenie;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout width from its current width to a new width (pixels).
 */
public class ResizeWidthAnimation extends Animation {
    private final View view;
    private final int startWidth;
    private final int width;

    public ResizeWidthAnimation(View view, int width) {
        this.view = view;
        this.width = width;
        // A fixed width in the layout params is the start point; MATCH_PARENT and WRAP_CONTENT are
        // negative, so in that case the measured width is used instead.
        this.startWidth = view.getLayoutParams() != null && view.getLayoutParams().width >= 0 ? view.getLayoutParams().width : view.getWidth();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        view.getLayoutParams().width = startWidth + (int) ((width - startWidth) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
