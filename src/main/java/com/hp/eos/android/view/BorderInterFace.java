package com.hp.eos.android.view;

/**
 * A view whose corners can be rounded.
 */
public interface BorderInterFace {

    /**
     * One radius for all four corners.
     */
    void setCornerRadius(int radius);
}
