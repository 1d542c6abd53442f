package com.hp.eos.android.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.hp.eos.android.sandbox.meta.ScreenScale;

/**
 * Fits a bitmap to a frame given in reference units. The scale is "fill" (stretched to the frame,
 * the default), "aspectFit" (whole, centred) or "aspectFill" (covering the frame, cut to it); the
 * drawable's gravity says which: FILL for "fill", CENTER otherwise.
 */
public class BitmapUtils {

    /**
     * The same as scaleImage, with the scale and the unused argument in swapped positions.
     */
    public static Drawable scaleImageWidget(Bitmap bitmap, Object unused, String scale, int width, int height,
            ScreenScale screenScale) {
        return scaleImage(bitmap, scale, unused, width, height, screenScale);
    }

    public static Drawable scaleImage(Bitmap bitmap, String scale, Object unused, int width, int height,
            ScreenScale screenScale) {
        // The frame in pixels, at least 1 each way.
        int frameWidth = Math.max(1, screenScale.getActualLength(width));
        int frameHeight = Math.max(1, screenScale.getActualLength(height));
        Bitmap result = bitmap;
        // For "fill" the bitmap stays unscaled; the FILL gravity stretches it to the frame.
        int gravity = Gravity.FILL;
        if ("aspectFit".equals(scale) || "aspectFill".equals(scale)) {
            float fx = (float) frameWidth / bitmap.getWidth();
            float fy = (float) frameHeight / bitmap.getHeight();
            // Fit takes the smaller factor so the whole image shows; fill takes the larger so it
            // covers. 200x100 into 100x100: fit gives 100x50, fill 200x100.
            float factor = "aspectFit".equals(scale) ? Math.min(fx, fy) : Math.max(fx, fy);
            int w = Math.max(1, Math.round(bitmap.getWidth() * factor));
            int h = Math.max(1, Math.round(bitmap.getHeight() * factor));
            result = Bitmap.createScaledBitmap(bitmap, w, h, true);
            if ("aspectFill".equals(scale)) {
                // Cut centred to the frame: 200x100 into 100x100 starts at x 50 and keeps 100x100.
                result = Bitmap.createBitmap(result, (w - Math.min(w, frameWidth)) / 2, (h - Math.min(h, frameHeight)) / 2,
                        Math.min(w, frameWidth), Math.min(h, frameHeight));
            }
            gravity = Gravity.CENTER;
        }
        BitmapDrawable drawable = new BitmapDrawable(Resources.getSystem(), result);
        // The drawable keeps the bitmap's own density, so it is not scaled again for the screen.
        drawable.setTargetDensity(result.getDensity());
        drawable.setGravity(gravity);
        return drawable;
    }
}
