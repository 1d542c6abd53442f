package com.hp.torderio.utils.imagehandle;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;

/** Helpers of the crop screens: a job run off the main thread under a wait dialog, scaling, rotation. */
public class Util {

    /**
     * Shows a wait dialog on the activity and runs the job on a thread of its own; the dialog
     * closes through the handler when the job ends, or with the activity.
     */
    public static void startBackgroundJob(final MonitoredActivity activity, String title,
            String message, final Runnable job, final Handler handler) {
        final ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
        final Runnable dismiss = new Runnable() {
            public void run() {
                activity.removeOnDestroy(this);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };
        activity.addOnDestroy(dismiss);
        new Thread(new Runnable() {
            public void run() {
                try {
                    job.run();
                } finally {
                    handler.post(dismiss);
                }
            }
        }).start();
    }

    /**
     * The source scaled to cover targetWidth by targetHeight and cut to that size around its
     * center. A source smaller than the target is enlarged only if scaleUp, else it is centered
     * on the target. The scaler receives the transform used.
     */
    public static Bitmap transform(Matrix scaler, Bitmap source, int targetWidth,
            int targetHeight, boolean scaleUp) {
        float scale = Math.max((float) targetWidth / source.getWidth(),
                (float) targetHeight / source.getHeight());
        if (scale > 1 && !scaleUp) {
            scale = 1;
        }
        if (scale == 1 && source.getWidth() == targetWidth && source.getHeight() == targetHeight) {
            return source;
        }
        scaler.setScale(scale, scale);
        scaler.postTranslate((targetWidth - source.getWidth() * scale) / 2,
                (targetHeight - source.getHeight() * scale) / 2);
        Bitmap b = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawBitmap(source, scaler, new Paint(Paint.FILTER_BITMAP_FLAG));
        return b;
    }

    /** The bitmap turned by degrees clockwise; the source is recycled when a new one is made. */
    public static Bitmap rotate(Bitmap b, int degrees) {
        if (degrees == 0 || b == null) {
            return b;
        }
        Matrix m = new Matrix();
        m.setRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        if (rotated != b) {
            b.recycle();
        }
        return rotated;
    }
}
