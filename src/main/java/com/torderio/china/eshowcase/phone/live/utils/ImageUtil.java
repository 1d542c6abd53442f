package com.torderio.china.eshowcase.phone.live.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Makes images small enough to send (share thumbnails).
 */
public class ImageUtil {

    /**
     * The image scaled down to fit {@code maxWidth} x {@code maxHeight} (keeping its shape), then
     * JPEG-encoded at the best quality, from 90 down in steps of 10, whose bytes stay within
     * {@code maxKb} kilobytes (the lowest, 10, when none does), and decoded again.
     */
    public static Bitmap compressImage(Bitmap image, int maxWidth, int maxHeight, int maxKb) {
        // The scale is capped at 1, so a smaller image is never enlarged. A 2000x1000 image fit
        // into 1000x1000 gets 0.5 and becomes 1000x500.
        float scale = Math.min(1f, Math.min((float) maxWidth / image.getWidth(), (float) maxHeight / image.getHeight()));
        // Math.max(1, ...) keeps each side at least one pixel, even for an extreme aspect ratio.
        Bitmap scaled = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // maxKb * 1024 is the limit in bytes. The loop stops at quality 10 even if the result is
        // still too large.
        while (out.size() > maxKb * 1024 && quality > 10) {
            quality -= 10;
            // The buffer is emptied so each try measures only its own encoding.
            out.reset();
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        byte[] bytes = out.toByteArray();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
