package com.hp.torderio.utils.imagehandle;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bound service that exposes IBitmapService; each call decodes a file, crops and transforms it,
 * and writes the result to another file.
 */
public class BitmapService extends Service {
    private static final String TAG = BitmapService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IBitmapService.Stub mBinder = new IBitmapService.Stub() {

        @Override
        public void transferBitmapFile(String inputFilePath,
                String outputFilePath, int left, int top, int width, int height,
                // matrix array, 9 params
                float v0, float v1, float v2, float v3, float v4, float v5,
                float v6, float v7, float v8,
                // output params
                // 0 - CompressFormat.JPEG, 1 - PNG
                // other formats are deemed as JPEG
                int compressFormatOrienal,
                // compress quality
                int quality,
                // output size of final bitmap
                int outputWidth, int outputHeight)
                throws RemoteException {

            try {
                // transfer CompressFormat parameters
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                // Only the PNG ordinal selects PNG; any other value, including other
                // CompressFormat ordinals, is written as JPEG. The caller must send ordinals from
                // the same CompressFormat enum.
                if (compressFormatOrienal == Bitmap.CompressFormat.PNG.ordinal()) {
                    format = Bitmap.CompressFormat.PNG;
                }

                BitmapService.this.transferBitmapFile(
                        inputFilePath, outputFilePath,
                        left, top, width, height,
                        v0, v1, v2, v3, v4, v5, v6, v7, v8,
                        format, quality,
                        outputWidth, outputHeight);
            } catch (IOException e) {
                // at the same time rethrow the exception as RemoteException
                e.printStackTrace();
                // IOException and OutOfMemoryError are rethrown as RemoteException with the
                // original as cause. Any other Throwable, such as a RuntimeException, passes
                // through unwrapped.
                RemoteException re = new RemoteException();
                re.initCause(e);
                throw re;
            } catch (OutOfMemoryError e) {
                // at the same time rethrow the exception as RemoteException
                e.printStackTrace();
                RemoteException re = new RemoteException();
                re.initCause(e);
                throw re;
            }
        }

    };

    /**
     * Crops and transforms the input bitmap file and writes the result to the output file.
     * Throws IOException in case of IO problem.
     */
    public void transferBitmapFile(String inputFilePath, String outputFilePath,
            int left, int top, int width, int height,
            // matrix array, 9 params
            float v0, float v1, float v2, float v3, float v4, float v5, float v6, float v7, float v8,
            Bitmap.CompressFormat compressFormat, int quality,
            // output size of final bitmap
            int outputWidth, int outputHeight)
            throws IOException {
        Bitmap bitmap = null;
        Bitmap cropBitmap = null;
        boolean isException = false;
        try {
            // decodeFile returns null for a missing or undecodable file, which is turned into an
            // IOException here.
            bitmap = BitmapFactory.decodeFile(inputFilePath);
            if (bitmap == null) {
                throw new IOException("cannot load bitmap file");
            }
            Log.d(TAG, "bitmap.getWidth()=" + bitmap.getWidth()
                    + ";bitmap.getHeight()=" + bitmap.getHeight());
            Log.d(TAG, "x=" + left + ";y=" + top + ";width=" + width + ";height=" + height);

            // build matrix
            // refer to android.graphics.Bitmap.createBitmap(Bitmap source, int x, int y,
            // int width, int height, Matrix m, boolean filter)
            // - original bitmap(coordinate system of Matrix m)
            // - apply matrix m to original bitmap: source => source-m
            // - crop source-m(rect of (x,y,width,height) on source-m)
            if (left < 0) {
                // Negative origins are moved to 0 without shrinking width or height, so the region
                // shifts instead of shrinking.
                left = 0;
            }
            if (top < 0) {
                top = 0;
            }

            // Shrinks the region to end at the source edge. For example, with a source 800 wide,
            // left 750 and width 100, width becomes 50. left must be below the bitmap width, or
            // width ends up zero or negative and createBitmap throws IllegalArgumentException.
            if (left + width > bitmap.getWidth()) {
                // width lowered
                width = bitmap.getWidth() - left;
            }
            if (top + height > bitmap.getHeight()) {
                // height lowered
                height = bitmap.getHeight() - top;
            }

            Matrix matrix = new Matrix();
            // Values are row-major, three per row, so v0..v2 form the first row.
            matrix.setValues(new float[] {
                    v0, v1, v2, v3, v4, v5, v6, v7, v8
            });

            // The rectangle is taken in decoded-source coordinates, and the matrix is applied to
            // that subset.
            cropBitmap = Bitmap.createBitmap(bitmap, left, top, width, height, matrix, true);
            if (cropBitmap == null) {
                throw new IOException("cannot transfer bitmap file");
            }
            // clean cache to save memory
            if (cropBitmap != bitmap) {
                bitmap.recycle();
            }

            // Scaling happens only when both output sizes are positive and differ from the
            // transformed size. Zero or negative sizes keep the transformed size.
            if (outputWidth > 0 && outputHeight > 0) {
                if (outputWidth != cropBitmap.getWidth()
                        || outputHeight != cropBitmap.getHeight()) {
                    Log.d(TAG, "scale bitmap as output params defined, outputWidth="
                            + outputWidth + ";outputHeight=" + outputHeight
                            + ";" + cropBitmap.getWidth() + ";" + cropBitmap.getHeight());
                    Bitmap temp = Bitmap.createScaledBitmap(cropBitmap, outputWidth, outputHeight, true);

                    // clear cache
                    cropBitmap.recycle();
                    cropBitmap = temp;
                }
            }

            if (cropBitmap != null) {
                // SUCCESS
                FileOutputStream fos = new FileOutputStream(outputFilePath);
                // PNG ignores quality. The boolean result of compress is not checked.
                cropBitmap.compress(compressFormat, quality, fos);
                fos.flush();
                fos.close();
            }
        } catch (Throwable t) {
            // exceptions happened: propagate upward, cache cleaning is done in finally
            isException = true;
            throw t;
        } finally {
            // On failure the source may not have been recycled yet, so both are released. On
            // success the source was already recycled after the transform.
            if (isException) {
                // Having exception and do cleaning
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (cropBitmap != null) {
                    cropBitmap.recycle();
                }
            } else {
                // NO any exception, clear cache
                if (cropBitmap != null) {
                    cropBitmap.recycle();
                }
            }
        }
    }

}
