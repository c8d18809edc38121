package com.zalrarix.pokegenie.circularProgress;

import android.content.res.Resources;

/**
 * Unit conversions for drawing: density-independent pixels to screen pixels.
 */
public final class cpUtils {

    private cpUtils() {
    }

    public static float dp2px(Resources resources, float dp) {
        final float scale = resources.getDisplayMetrics().density;
        return dp * scale + 0.5f;
    }
}
