package com.hp.eos.android.utils;

import android.graphics.Color;

/**
 * Colours as layouts and scripts give them: "#RRGGBB", "#AARRGGBB", a colour name such as "red",
 * or a number 0xRRGGBB (opaque) or 0xAARRGGBB.
 */
public class ColorUtils {

    /** The colour, or {@code def} when {@code value} isn't one. */
    public static int getColorFromObject(Object value, int def) {
        if (value instanceof Number) {
            long number = ((Number) value).longValue();
            // A positive value no higher than 0xFFFFFF has no alpha and is made opaque, so
            // 0x336699 gives 0xFF336699 and 0 gives opaque black. A larger value, or a negative
            // one (an int with its top bit set), keeps its own alpha.
            return number > 0xFFFFFFL || number < 0 ? (int) number : (int) number | 0xFF000000;
        } else if (value instanceof String) {
            try {
                // Trimmed, so spaces around the text are allowed.
                return Color.parseColor(((String) value).trim());
            } catch (IllegalArgumentException e) {
                return def;
            }
        }
        return def;
    }

    /** The colour with its alpha multiplied by {@code alpha} (0 to 1; NaN leaves it). */
    public static int getColorFromObject(Object value, float alpha, int def) {
        int color = getColorFromObject(value, def);
        if (Float.isNaN(alpha)) {
            return color;
        }
        // The alpha is clamped to 0..1 first. For example, 0.5 on 0xFF336699 gives round(255 ×
        // 0.5) = 128, so the result is 0x80336699.
        return (Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, alpha))) << 24) | (color & 0xFFFFFF);
    }

    /** An alpha of 0 to 1 as Android's 0 to 255. */
    public static int toNativeAlpha(float alpha) {
        return Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
    }
}
