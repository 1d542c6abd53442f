/*
 * Sizes a progress dialog from the shorter side of the app window and shows a thin bar with a
 * percentage label. initLayout finds the bar and the label by their tags. setMax, getMax and
 * setProgress forward to the bar when it exists.
 */
package com.torderio.china.eshowcase.phone.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.service.dialog.ProgressDialog;

public class EshowCaseProgressDialog extends ProgressDialog {

    public EshowCaseProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public TextView msg;
    public ProgressBar bar;

    @Override
    public void initLayout(int layout) {
        super.initLayout(layout);

        ESize size = DeviceService.deviceService.getAppWindowSize();
        float width = Math.min(size.width, size.height);
        // dialog的默认大小
        ViewGroup.LayoutParams vl = new ViewGroup.LayoutParams((int) (width * 0.11f), (int) (width * 0.38f));
        setContentView(containerView, vl);

        if (containerView instanceof ViewGroup) {
            bar = (ProgressBar) containerView.findViewWithTag("progress");
            // The bar fills the parent's width at a fixed height of 3 pixels.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, 3);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            bar.setLayoutParams(lp);
            msg = (TextView) containerView.findViewWithTag("msg");
            if (msg != null) {
                msg.setTextColor(Color.WHITE);
                msg.getPaint().setFakeBoldText(true);
            }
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
        // Without a bar, the maximum reads as Integer.MAX_VALUE.
        return bar != null ? bar.getMax() : Integer.MAX_VALUE;
    }

    @Override
    public void setProgress(int progress) {
        // The percentage is progress over max times 100, truncated: progress 50 of max 200 shows
        // 25%, and with no bar max stays Integer.MAX_VALUE, so the label shows 0%.
        int max = Integer.MAX_VALUE;
        if (bar != null) {
            bar.setProgress(progress);
            max = bar.getMax();
        }
        if (msg != null) {
            msg.setText(Math.round((int) (100 * (float) progress / max)) + "%");
        }
    }
}
