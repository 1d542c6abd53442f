/*
 * Centred progress box whose layout may hold a ProgressBar tagged "progress" and a TextView tagged
 * "message". setProgress moves the bar and writes the whole percentage of the bar's maximum into
 * the text.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.adapter.ESize;

/**
 * Default progress dialog.
 * 
 */
public class DefaultProgressDialog extends ProgressDialog {
    private ProgressBar bar;
    private TextView    msg;

    protected DefaultProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void initLayout(int initId, SizeManager size) {
        super.initLayout(initId, size);

        ESize root = size.getSize();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) containerView.getLayoutParams();
        if(params==null) {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        params.width = (int) (root.width*0.5f);
        // Both sides come from the root width only: a 1080 px wide root gives a 540 by 378 px box.
        params.height = (int) (root.width*0.35f);

        params.gravity = Gravity.CENTER;


        containerView.setLayoutParams(params);
        if (!(containerView instanceof ViewGroup)) return;

        this.bar = (ProgressBar)((ViewGroup)containerView).findViewWithTag("progress");
        this.msg = (TextView)((ViewGroup)containerView).findViewWithTag("message");
        if(msg!=null) {
            msg.setTextColor(Color.WHITE);
            msg.getPaint().setFakeBoldText(true);
        }
    }

    @Override
    public void setMax(int max) {
        if (bar != null) {
            bar.setMax(max);
        }
    }

    @Override
    public int getMax() {
        // Without a bar the maximum reads as Integer.MAX_VALUE.
        return bar != null ? bar.getMax() : Integer.MAX_VALUE;
    }

    @Override
    public void setProgress(int value) {
        // With no bar the divisor stays Integer.MAX_VALUE, so the text shows 0% for ordinary
        // values.
        int max = Integer.MAX_VALUE;

        if (bar != null) {
            bar.setProgress(value);
            max = bar.getMax();
        }

        if (msg != null) {
            // The cast truncates: value 50 with max 200 gives 25%, and value 1 with max 3 gives
            // 33%.
            int percentage = (int) ((value*100.0f)/max);
            msg.setText(Math.round(percentage) + "%");
        }
    }
}
