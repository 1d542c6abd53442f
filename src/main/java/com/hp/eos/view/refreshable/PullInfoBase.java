package com.hp.eos.view.refreshable;

import com.hp.eos.android.widget.AbstractUIWidget;

/**
 * What a pull-to-refresh view is made for: the widget it belongs to.
 */
public class PullInfoBase {

    public final AbstractUIWidget<?> widget;

    public PullInfoBase(AbstractUIWidget<?> widget) {
        this.widget = widget;
    }
}
