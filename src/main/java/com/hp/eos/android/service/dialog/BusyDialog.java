/*
 * Base for busy overlays: it adds a step that places the container view built by
 * CustomizableDialog.initLayout near the top at a pixel offset, plus a message hook that
 * subclasses fill in.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.hp.eos.android.activity.SizeManager;

public abstract class BusyDialog extends CustomizableDialog {

    public BusyDialog(Context context) {
        super(context);
    }

    public BusyDialog(Context context, AttributeSet attr) {
        super(context,attr);
    }

    @Override
    public void initLayout(int initId, SizeManager size) {
        super.initLayout(initId, size);
    }

    /**
     * Moves the dialog down by the given top margin; a zero margin keeps the current placement.
     */
    public void setPosition(int yPosition,int px) {
        // containerView is only set by initLayout, so that must run first; missing params are
        // replaced with wrap-content ones.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)this.containerView.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        if(px!=0) {
            params.topMargin = px;
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }

        this.containerView.setLayoutParams(params);
    }

    /**
     * Does nothing here; DefaultBusyDialog overrides it to write into its tagged message view.
     */
    public void setMessage(String string) {

    }
}
