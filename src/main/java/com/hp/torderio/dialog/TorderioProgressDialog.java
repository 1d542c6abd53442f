/*
 * Progress dialog with a bar and bold white percentage text, sized from the shorter screen side.
 * initLayout sizes and places the container, then finds the bar and the text by their tags.
 * setMax, getMax and setProgress go through the bar when it was found and fall back to
 * Integer.MAX_VALUE when it was not, and setProgress also writes the percentage.
 */
package com.hp.torderio.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.service.dialog.ProgressDialog;

public class TorderioProgressDialog extends ProgressDialog {

    public TextView msg;
    public ProgressBar bar;


    public TorderioProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void initLayout(int styleId, final SizeManager sizeManager) {
        super.initLayout(styleId, sizeManager);

        ESize size = sizeManager.getSize();
        final float width = Math.min(size.width, size.height);
        FrameLayout.LayoutParams containerLayoutParams = (FrameLayout.LayoutParams) containerView.getLayoutParams();
        if (containerLayoutParams != null) {
            // The width is 11% of the shorter side and the height 37%; at 1080 that gives 118 and
            // 399.
            containerLayoutParams.width = (int) (width * 0.22f * 0.5f);
            containerLayoutParams.height = (int) (width * 0.37f);


            containerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

            // Sits 30% of the height down, plus a 30%-of-short-side block minus 26% of it; at
            // 1080x1920 that is 576 + 324 - 84 = 816.
            containerLayoutParams.topMargin = (int) (0.3d * size.height + (int) (width * 0.3f) - (int) ((int) (width * 0.3f) * 0.26f));

            containerView.setLayoutParams(containerLayoutParams);
        }
        if (containerView instanceof ViewGroup) {
            // progress bar and message text are looked up by tag
            bar = (ProgressBar) containerView.findViewWithTag("progress");

            msg =  (TextView) containerView.findViewWithTag("message");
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
        // With no bar the maximum reported is Integer.MAX_VALUE.
        int max = Integer.MAX_VALUE;

        if (bar != null) {
            max = bar.getMax();
        }

        return max;
    }


    @Override
    public void setProgress(int progress) {
        int max = Integer.MAX_VALUE;
        if (bar != null) {
            bar.setProgress(progress);
            max = bar.getMax();
        }
        if (msg != null) {

            // The percentage is progress * 100 / max, truncated, so 37 of 80 shows 46%; without a
            // bar, max is Integer.MAX_VALUE and ordinary values show 0%.
            int lastProgress = Math.round((int) (progress * 100.0f / max));
            msg.setText(lastProgress + "%");
        }
    }

}
