package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;

/**
 * What scripts call on a tool bar to change its items.
 */
public interface ToolBarWidgetDelegate extends Delegate {

    /**
     * These methods have no _LUA_ prefix, so scripts call them by their Java names.
     */
    void removeAllChildren();

    void removeChildAt(int index);

    /** Puts the item given as a JSON object at {@code index}, or at the end. */
    void update_index(String item, int index);
}
