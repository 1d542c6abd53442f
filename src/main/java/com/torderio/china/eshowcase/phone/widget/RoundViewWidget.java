/*
 * Shows a background image or color clipped to rounded corners by drawing it into an ImageView
 * instead of letting the base widget paint it. onCreateView moves the background image and color
 * out of the model into fields. After that, every frame change rebuilds a bitmap sized to the
 * frame and wraps it in StreamDrawable, which paints it through a BitmapShader as a rounded
 * rectangle. An image, when set, takes precedence over the color, and the radius is converted with
 * the sandbox scale each time a drawable is built.
 */
package com.torderio.china.eshowcase.phone.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.torderio.china.eshowcase.phone.model.RoundViewModel;

public class RoundViewWidget extends AbstractUIWidget<RoundViewModel> implements
        RoundViewWidgetDelegate {
    private ImageView myImageView;
    /**
     * Background settings taken from the model; bgImageObject may be a String path or a LuaImage.
     */
    private Object bgColor;
    private Object bgImageObject;

    public RoundViewWidget(RoundViewModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreateView(Context context) {
        super.onCreateView(context);
        myImageView = new ImageView(context);

        bgImageObject = model.getBackgroundImage();
        bgColor = model.getBackgroundColor();

        // The widget draws the background itself with rounded corners
        model.setBackgroundImage(null);
        model.setBackgroundColor(null);

        reloadImageOrColor();
    }

    private void setPossibleBgImage() {
        Bitmap bitmap = null;

        if (bgImageObject instanceof String) {
            bitmap = pageSandbox.getAppSandbox().loadImage((String) bgImageObject);
        } else if (bgImageObject instanceof LuaImage) {
            bitmap = ((LuaImage) bgImageObject).getImage();
        }

        // Frame size is converted to pixels by the sandbox scale. A missing bitmap or a zero size
        // leaves the current drawable unchanged.
        int width = pageSandbox.getAppSandbox().scale.getActualLength(currentRect.width);
        int height = pageSandbox.getAppSandbox().scale.getActualLength(currentRect.height);
        if (bitmap != null && width > 0 && height > 0) {
            // The bitmap is stretched to the current frame, in pixels, so the rounded rectangle
            // fills the widget; this uses currentRect, so it relies on a frame being set.
            Bitmap newmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            StreamDrawable d = new StreamDrawable(
                    newmap,
                    pageSandbox.getAppSandbox().scale
                            .getActualLength(model.getRadius()), 0);
            myImageView.setImageDrawable(d);
        }

    }

    private void reloadImageOrColor() {
        if (bgImageObject != null) {

            setPossibleBgImage();
        } else {
            int width = (int) currentRect.width;
            int height = (int) currentRect.height;
            // With no size there is nothing to fill, so any old drawable is dropped.
            if (width <= 0 || height <= 0) {
                myImageView.setImageDrawable(null);
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            // Passes the widget's default background color as the fallback when bgColor yields no
            // color.
            bitmap.eraseColor(ColorUtils.getColorFromObject(bgColor,
                    getDefaultBackgroundColor()));

            StreamDrawable d = new StreamDrawable(
                    bitmap,
                    pageSandbox.getAppSandbox().scale
                            .getActualLength(model.getRadius()), 0);
            myImageView.setImageDrawable(d);
        }
    }

    @Override
    protected void applyViewFrame(View view, ERect rect) {
        // Stores currentRect before the reload so the new bitmap matches the new frame.
        currentRect = rect;
        super.applyViewFrame(view, rect);

        reloadImageOrColor();
    }

    /**
     * Only stores the radius. Each StreamDrawable keeps its own radius, so the change shows at the
     * next frame change or image set.
     */
    public void setRadius(float radius) {

        model.setRadius(radius);

    }

    @Override
    protected void _LUA_setBackgroundImage(Object image) {
        bgImageObject = image;

        // Rebuilds only the image drawable, on the UI thread. If the new image resolves to no
        // bitmap, the previous drawable stays.
        RuntimeContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPossibleBgImage();
            }
        });
    }

    @Override
    public View innerView() {
        return myImageView;
    }

    /**
     * Paints a bitmap as a rounded rectangle inset by a margin. This widget always passes a margin
     * of 0, so the shape fills its bounds.
     */
    class StreamDrawable extends Drawable {
        private final RectF mRect = new RectF();
        private final float mCornerRadius;
        private final BitmapShader mBitmapShader;
        private final Paint mPaint;
        private final int mMargin;

        private static final boolean USE_VIGNETTE = false;

        StreamDrawable(Bitmap bitmap, float cornerRadius, int margin) {
            mCornerRadius = cornerRadius;

            // CLAMP extends the edge pixels wherever the bounds are larger than the bitmap.
            mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP);

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setShader(mBitmapShader);

            mMargin = margin;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // The rounded rectangle follows the bounds; for example, bounds of 200x100 with margin
            // 0 give RectF(0, 0, 200, 100).
            mRect.set(mMargin, mMargin, bounds.width() - mMargin,
                    bounds.height() - mMargin);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
        }

        @Override
        public int getOpacity() {
            // Translucent because the cut corners leave transparent pixels.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            mPaint.setColorFilter(cf);
        }
    }
}
