/*
 * Sizes the busy box from the root size and centres it, then styles the child tagged "message" so
 * setMessage can write the busy text into it.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.adapter.ESize;

/**
 * Default busy dialog implementation.
 * 
 */
class DefaultBusyDialog extends BusyDialog {
    /**
     * Stays null when the container is not a ViewGroup or has no view tagged message, and
     * setMessage then does nothing.
     */
    private TextView msg;
    public DefaultBusyDialog(Context context) {
        super(context);
    }
    public DefaultBusyDialog(Context context, AttributeSet attr) {
        super(context, attr);
    }
    @Override
    public void initLayout(int initId, SizeManager size) {
        super.initLayout(initId, size);

        ESize rootSize = size.getSize();
        // The box is 50% by 20% of the shorter root side: a 1080 by 1920 root gives length 1080
        // and a 540 by 216 px box.
        final float length = Math.min(rootSize.width, rootSize.height);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) containerView.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }

        params.width = (int) (length*0.50f);
        params.height = (int) (length*0.20f);
        params.gravity = Gravity.CENTER;

        containerView.setLayoutParams(params);
        // A container that is not a ViewGroup has no children to search, so the message view stays
        // null.
        if (!(containerView instanceof ViewGroup)) return;
        msg = (TextView)((ViewGroup)containerView).findViewWithTag("message");
        if(msg!=null) {
            msg.setTextColor(Color.WHITE);
            msg.getPaint().setFakeBoldText(true);
        }
    }

    @Override
    public void setMessage(String message) {
        if (msg != null) {
            msg.setText(message);
        }
    }
}
