package com.hp.eos.android.sandbox.meta;

import com.hp.eos.android.adapter.ESize;

/**
 * Converts between reference units, in which layouts are written, and pixels: the short side of
 * the screen counts {@code baselineWidth} reference units.
 */
public class ScreenScale {

    private final float scale;

    /**
     * Example: a 1080-pixel short side over a baseline of 360 gives 3 pixels per unit.
     */
    public ScreenScale(int screenShortSidePixels, int baselineWidth) {
        this.scale = (float) screenShortSidePixels / baselineWidth;
    }

    /** Pixels per reference unit. */
    public float getDefaultScale() {
        return scale;
    }

    /**
     * Rounded to whole pixels: 10.5 units at scale 3 give 31.5, so 32 pixels.
     */
    public int getActualLength(float refLength) {
        return Math.round(refLength * scale);
    }

    /**
     * Not rounded, so getRefLength(getActualLength(x)) may differ slightly from x.
     */
    public float getRefLength(float actualLength) {
        return actualLength / scale;
    }

    public ESize getRefSize(ESize actual) {
        return new ESize(actual.width / scale, actual.height / scale);
    }

    public ESize getActualSize(ESize ref) {
        return new ESize(Math.round(ref.width * scale), Math.round(ref.height * scale));
    }

    /** A font size in reference units, in pixels. */
    public float getFontSize(float refSize) {
        // Kept fractional, unlike lengths.
        return refSize * scale;
    }
}
