package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.luajava.PackedArray;

/**
 * What scripts call on a scroll view: scrolling, its offset in reference units, its touch
 * handlers and whether a fling glides on.
 */
public interface ScrollViewWidgetDelegate extends Delegate {

    boolean scrollX(float x);

    boolean scrollY(float y);

    void setContentOffset(float x, float y);

    /** The offset as two values, x and y. */
    PackedArray getContentOffset();

    void fullScroll(int direction);

    void pageScroll(int direction);

    String getDirection();

    /** The Android view that scrolls. */
    Object getPrototype();

    void setOnTouchDown(Object onTouchDown);

    /**
     * A script's obj.ontouchdown = f reaches this method, because the property name is capitalized
     * to "Ontouchdown" after "_LUA_set".
     */
    void _LUA_setOntouchdown(Object onTouchDown);

    Object getOnTouchDown();

    void setOnTouchMove(Object onTouchMove);

    void _LUA_setOntouchmove(Object onTouchMove);

    Object getOnTouchMove();

    void setOnTouchUp(Object onTouchUp);

    void _LUA_setOntouchup(Object onTouchUp);

    Object getOnTouchUp();

    void setDecelerationEnabled(boolean decelerationEnabled);

    boolean getDecelerationEnabled();

    void closeDragDown();
}
