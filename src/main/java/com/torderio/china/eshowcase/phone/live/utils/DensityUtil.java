package com.torderio.china.eshowcase.phone.live.utils;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels.
 */
public class DensityUtil {

    /** Pixels for {@code dp}, rounded: 10 dp at density 3 is 30 px. */
    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest: 10.3 dp at density 2 is 20.6 + 0.5, so 21
        // px.
        return (int) (dp * density + 0.5f);
    }
}
