// Stand-in for the GifView widget (com.ant.liao), which no registry serves: it shows the first
// frame of the GIF, scaled to the size it is given, instead of playing the animation.
package com.ant.liao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

public class GifView extends ImageView {

    /** How the animation would start; the first frame is shown in every case. */
    public enum GifImageType {
        WAIT_FINISH, SYNC_DECODER, COVER
    }

    private Bitmap cover;

    public GifView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
    }

    public void setGifImage(InputStream in) {
        show(BitmapFactory.decodeStream(in));
    }

    public void setGifImage(int resId) {
        show(BitmapFactory.decodeResource(getResources(), resId));
    }

    public void setGifImageType(GifImageType type) {
    }

    /** Shows the image at this size, in pixels. */
    public void setShowDimension(int width, int height) {
        setMinimumWidth(width);
        setMinimumHeight(height);
        setMaxWidth(width);
        setMaxHeight(height);
        requestLayout();
    }

    /** Shows the first frame. */
    public void showCover() {
        show(cover);
    }

    private void show(Bitmap frame) {
        cover = frame;
        setImageBitmap(frame);
    }
}
