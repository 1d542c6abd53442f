/*
 * Busy dialog that shows a looping GIF and is sized from the shorter screen side. initLayout sets
 * the container to 30% of that side wide and 80% tall, placed 30% of the screen height from the
 * top. It then loads the GIF and defers sizing the GIF and its wrapper view to the first global
 * layout pass, after which the listener removes itself. setPosition moves the container
 * vertically, and setMessage writes to msg only when it is non-null.
 */
package com.hp.torderio.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.service.dialog.BusyDialog;
import com.hp.torderio.lib.R;

public class TorderioBusyDialog extends BusyDialog {

    private TextView msg;

    public TorderioBusyDialog(Context context) {
        super(context);
    }

    @Override
    public void initLayout(int styleId, final SizeManager sizeManager) {
        super.initLayout(styleId, sizeManager);
        ESize size = sizeManager.getSize();
        // The shorter side keeps sizes the same in portrait and landscape; at 1080x1920 it is
        // 1080, giving a 324x864 container with a topMargin of 576.
        final float width = Math.min(size.width, size.height);
        FrameLayout.LayoutParams containerLayoutParams = (FrameLayout.LayoutParams) containerView.getLayoutParams();
        if (containerLayoutParams != null) {
            containerLayoutParams.width = (int) (width * 0.3f);
            containerLayoutParams.height = (int) (width * 0.8f);
            containerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

            // Unlike the size, the top offset uses the full screen height.
            containerLayoutParams.topMargin = (int) (size.height * 0.3d);

            containerView.setLayoutParams(containerLayoutParams);
        }
        if (containerView instanceof ViewGroup) {
            final GifView gifView = (GifView) this.findViewById(R.id.gifview);
            gifView.setGifImage(R.drawable.loading);
            gifView.setGifImageType(GifView.GifImageType.COVER);
            ViewTreeObserver vto = gifView.getViewTreeObserver();
            // size the gif and its container once the layout is known, then stop listening
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The GIF side is 80% of the container width; for a width of 1080 that is 324
                    // - 64.8 = 259.2, which truncates to 259.
                    final int gifWidth = (int) (width * 0.3f - 0.2f * (width * 0.3f));
                    View view = TorderioBusyDialog.this.findViewById(R.id.gifview_content);

                    gifView.setShowDimension(gifWidth,gifWidth);

                    // The wrapper takes the GIF's size from the layout pass that just finished,
                    // because the new GIF params only apply on a later pass.
                    RelativeLayout.LayoutParams viewParam = new RelativeLayout.LayoutParams(gifView.getWidth(), gifView.getHeight());
                    viewParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    view.setLayoutParams(viewParam);


                    RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(gifWidth, gifWidth);
                    layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    // A top margin of 5% of the GIF side, for example 259 * 0.05 = 12.95, which
                    // truncates to 12.
                    layoutParam.topMargin = (int) (gifWidth * 0.05d);
                    gifView.setLayoutParams(layoutParam);

                    ViewTreeObserver obs = gifView.getViewTreeObserver();
                    // Removing the listener here makes the sizing run once; the setLayoutParams
                    // calls above trigger further layout passes that would otherwise call it
                    // again.
                    obs.removeGlobalOnLayoutListener(this);
                }
            });


        }


    }


    @Override
    public void setPosition(int x, int y) {
        // Only y is used, and -1 keeps the current vertical placement; when the container has no
        // params yet, WRAP_CONTENT params are created.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) containerView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        if (y != -1) {
            layoutParams.topMargin = y;
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        }
        containerView.setLayoutParams(layoutParams);
    }

    /**
     * Converts dp to px and rounds half up; 11dp at density 1.5 gives 16.5 + 0.5 = 17.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void setMessage(String str) {
        if (msg != null) {
            msg.setText(str);
        }
    }
}
