/*
 * Holds a float rectangle as origin plus size, and gives its size, an in-place shift, the bounding
 * union with another rectangle, and value equality over all four fields.
 */
package com.hp.eos.android.adapter;

/**
 * A rectangle: origin and size.
 */
public class ERect {

    public float x;
    public float y;
    public float width;
    public float height;

    public ERect() {
    }

    public ERect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public ESize getSize() {
        return new ESize(width, height);
    }

    /**
     * Moves the origin only; width and height stay.
     */
    public void offset(float dx, float dy) {
        x += dx;
        y += dy;
    }

    /** The smallest rectangle holding this one and {@code other}. */
    public ERect union(ERect other) {
        // Takes the lesser origin and the greater far edge on each axis: (0,0,10,10) with
        // (5,5,10,10) gives right max(10,15)=15 and bottom 15, so (0,0,15,15); other must not be
        // null.
        float left = Math.min(x, other.x);
        float top = Math.min(y, other.y);
        float right = Math.max(x + width, other.x + other.width);
        float bottom = Math.max(y + height, other.y + other.height);
        return new ERect(left, top, right - left, bottom - top);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ERect)) {
            return false;
        }
        ERect r = (ERect) o;
        return x == r.x && y == r.y && width == r.width && height == r.height;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(x) * 31 * 31 * 31 + Float.floatToIntBits(y) * 31 * 31
                + Float.floatToIntBits(width) * 31 + Float.floatToIntBits(height);
    }

    @Override
    public String toString() {
        return "ERect(" + x + ", " + y + ", " + width + ", " + height + ")";
    }
}
