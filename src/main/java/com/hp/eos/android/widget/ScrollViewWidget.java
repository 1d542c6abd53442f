package com.hp.eos.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.hp.eos.android.model.ScrollViewModel;
import com.hp.eos.android.sandbox.PageSandbox;

/**
 * The "scrollview" container: its children sit in an EOSLayout as in a view, and that layout
 * scrolls inside a ScrollView ("vertical") or a HorizontalScrollView ("horizontal") that takes
 * the widget's frame.
 */
public class ScrollViewWidget extends ViewWidget<ScrollViewModel> {

    private FrameLayout scrollView;

    public ScrollViewWidget(ScrollViewModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    @Override
    protected void onCreateView(Context context) {
        // The parent makes the EOSLayout with its children first, because that layout is what goes
        // inside the scroll view.
        super.onCreateView(context);
        // Any direction other than "horizontal", including none, scrolls vertically.
        if ("horizontal".equals(model.getDirection())) {
            scrollView = new HorizontalScrollView(context);
            // The content wraps its width, so it can be wider than the frame and scroll sideways.
            // Its height fills the frame.
            scrollView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            scrollView = new ScrollView(context);
            scrollView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public View innerView() {
        // The parent places the scroll view, not the layout inside it.
        return scrollView;
    }
}
