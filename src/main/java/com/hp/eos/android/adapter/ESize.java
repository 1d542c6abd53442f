package com.hp.eos.android.adapter;

/**
 * A width and a height, in reference units or in pixels as the caller says.
 */
public class ESize {

    public float width;
    public float height;

    /**
     * Nothing is checked, so either value may be zero or negative.
     */
    public ESize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "ESize(" + width + ", " + height + ")";
    }
}
