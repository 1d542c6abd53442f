/*
 * Sizes a busy dialog from the shorter side of the app window and centres an animated loading GIF
 * in it. After the base layout is built, the content view gets a fixed size. A one-time global
 * layout listener then sizes the GIF and its holder once the GIF view has been measured.
 */
package com.torderio.china.eshowcase.phone.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.service.dialog.BusyDialog;
import com.torderio.china.eshowcase.phone.R;

public class EshowCaseBusyDialog extends BusyDialog {

    private TextView msg;

    public EshowCaseBusyDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void initLayout(int layout) {
        super.initLayout(layout);

        ESize size = DeviceService.deviceService.getAppWindowSize();
        final float width = Math.min(size.width, size.height);
        // dialog的默认大小
        ViewGroup.LayoutParams vl = new ViewGroup.LayoutParams((int) (width * 0.3f), (int) (width * 0.8f));
        setContentView(containerView, vl);

        if(containerView instanceof ViewGroup)
        {
            final GifView gf1 = (GifView)findViewById(R.id.gifview);
            gf1.setGifImage(R.drawable.loading);
            gf1.setGifImageType(GifView.GifImageType.COVER);
            gf1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The GIF takes 80 percent of the dialog width: with a 324 pixel dialog, w is
                    // 324 - 64.8 = 259.2, truncated to 259.
                    float gif_w = width *0.3f;
                    int w = (int) (gif_w - (gif_w * 0.2f));
                    View gifview_content = findViewById(R.id.gifview_content);
                    gf1.setShowDimension(w, w);
                    // The holder is sized from the GIF view's measured width and height, read
                    // before the GIF's new layout params are applied below.
                    RelativeLayout.LayoutParams p_rl = new RelativeLayout.LayoutParams(gf1.getWidth(), gf1.getHeight());
                    p_rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    gifview_content.setLayoutParams(p_rl);
                    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(w, w);
                    rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    rl.addRule(RelativeLayout.CENTER_VERTICAL);
                    gf1.setLayoutParams(rl);
                    // Removing the listener keeps this sizing from running on every later layout
                    // pass.
                    gf1.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
    }
    public static int dip2px(Context context, float dipValue) {
        // Rounds to the nearest pixel: 15 dip at density 1.5 gives 22.5 + 0.5 = 23.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
    @Override
    public void setMessage(String message) {
        if (msg != null) {
            msg.setText(message);
        }
    }

}
