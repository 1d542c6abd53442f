/*
 * A frame that hosts one container view, built from a layout resource or from a DefaultView, and
 * keeps every touch from reaching views behind it.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hp.eos.android.activity.SizeManager;

public class CustomizableDialog extends FrameLayout {
    /**
     * Set only by initLayout, and subclasses size and place this view, so initLayout must run
     * before they touch it.
     */
    public View containerView;

    public CustomizableDialog(Context context) {
        super(context);
    }

    public CustomizableDialog(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public void initLayout(int layoutId, SizeManager rootViewSize) {

        // Zero is what DialogFactory.getLayout yields when the named layout is absent, so the
        // built-in view is used.
        if (layoutId == 0) {
            containerView = new DefaultView(getContext());
        } else {
            containerView = ViewGroup.inflate(getContext(), layoutId, null);
        }
        addView(containerView);
    }

    // Swallow all touches so nothing behind the dialog receives them.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return true;
    }
}
