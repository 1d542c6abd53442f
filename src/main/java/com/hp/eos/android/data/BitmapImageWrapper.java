/*
 * Wraps an in-memory Bitmap as a LuaImage. getImageFile lazily writes the bitmap as a PNG temp
 * file, and getBase64String reads and encodes that file. writeToFile copies the cached file when
 * one exists; otherwise it compresses the bitmap straight to the target, choosing PNG or JPEG by
 * extension. recycle frees the bitmap, after which only an already cached file can serve the other
 * methods.
 */
package com.hp.eos.android.data;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 图片的包装，将Bitmap: 先保存到本地临时文件，再转码为base64
 *
 */
public class BitmapImageWrapper extends LuaImage {
    private static final String TAG = BitmapImageWrapper.class.getName();
    private Bitmap bitmap;
    /**
     * PNG cache of the bitmap, created on first need by getImageFile and kept after recycle.
     */
    private File imageFile;

    /**
     * 图片
     *
     * @param bitmap
     */
    public BitmapImageWrapper(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.imageFile = imageFile;
    }

    @Override
    public String getBase64String() {
        // Goes through getImageFile, so the first call writes the temp file; encodeBase64 yields
        // one unchunked line.
        File imageFile = getImageFile();
        if (imageFile == null) {
            return null;
        }

        try {
            return new String(Base64.encodeBase64(FileUtils.readFileToByteArray(imageFile)));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String writeToFile(String pathname) {
        if (StringUtils.isEmpty(pathname)) {
            return null;
        }

        // A cached file wins over the bitmap and is copied byte for byte, so once getImageFile has
        // run, a ".jpg" target still receives PNG data.
        if (imageFile != null) {
            try {
                FileUtils.copyFile(imageFile, new File(pathname));
                return pathname;
            } catch (IOException e) {
                return null;
            }
        }

        // After recycle with no cached file, nothing can be written.
        if (bitmap == null) {
            return null;
        }

        OutputStream os = null;
        try {
            os = new FileOutputStream(pathname);
            // The extension check ignores case, so "A.PNG" is written as lossless PNG; any other
            // name gets JPEG at quality 75.
            if (pathname.toLowerCase().endsWith(".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, os);
            }
        } catch (IOException e) {
            Log.w(TAG, e.getMessage());
            return null;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }

        return pathname;
    }

    @Override
    public File getImageFile() {
        if (imageFile == null && bitmap != null) {
            try {
                // Created in the default temp directory, with a name that starts with "image" and
                // ends with "cache".
                File outFile = File.createTempFile("image", "cache");

                OutputStream os = null;
                try {
                    os = new FileOutputStream(outFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                        }
                    }
                }

                // Set only after the stream closes, so a failed open leaves imageFile null and the
                // next call tries again.
                imageFile = outFile;
            } catch (IOException e) {
                Log.w(TAG, e.getMessage());
                return null;
            }
        }

        return imageFile;
    }

    @Override
    public void recycle() {
        // The isRecycled check avoids recycling twice; the cached file is kept, so getBase64String
        // and writeToFile can still use it.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
