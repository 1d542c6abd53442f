package com.hp.eos.android.page;

import com.hp.eos.android.delegate.Delegate;

/**
 * What scripts may do with a metro tab page.
 */
public interface MetroTabPageDelegate extends Delegate {

    Object getTarget();

    /**
     * The same operations as TabPageDelegate, for the metro style of tab page.
     */
    void release();

    boolean add(Object params);

    boolean selectByName(String name);

    boolean selectByIndex(int index);

    boolean updateName(String name, String badge);
}
