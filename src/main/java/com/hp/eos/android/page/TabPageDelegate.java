package com.hp.eos.android.page;

import com.hp.eos.android.delegate.Delegate;

/**
 * What scripts may do with a tab page.
 */
public interface TabPageDelegate extends Delegate {

    Object getTarget();

    /**
     * MetroTabPageDelegate declares these same methods for metro tab pages.
     */
    void release();

    boolean add(Object params);

    boolean selectByName(String name);

    boolean selectByIndex(int index);

    boolean updateName(String name, String badge);
}
