/*
 * Builds the Android container for a view widget. It reuses or creates an EOSLayout, sets its
 * drawing, clipping and touch flags, then creates each child's view and adds it in subitems order.
 */
package com.torderio.china.eshowcase.phone.widget;

import android.content.Context;

import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.ViewWidget;

import java.util.Iterator;

public class SpecialViewWidget extends ViewWidget<ViewModel> {

    public SpecialViewWidget(ViewModel model, EOSLayout view, PageSandbox pageSandbox) {
        super(model, view, pageSandbox);
    }

    public SpecialViewWidget(ViewModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    @Override
    protected void onCreateView(Context context) {
        if(view == null)
            view = new EOSLayout(context) {};


        scale   = this.pageSandbox.getAppSandbox().scale;
        // The container draws nothing itself, so its onDraw is skipped. Children are clipped to
        // its bounds, and one touch sequence is not split across several children.
        view.setWillNotDraw(true);
        view.setAlwaysDrawnWithCacheEnabled(true);
        view.setClipChildren(true);
        view.setMotionEventSplittingEnabled(false);
        Iterator<AbstractUIWidget<?>> iter = subitems.iterator();
        while (iter.hasNext()){
            AbstractUIWidget<?> wi = iter.next();
            // A child's view must be created before its innerView() can be added.
            wi.createView();
            view.addView(wi.innerView());
        }
    }
}
