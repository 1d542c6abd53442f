package com.hp.eos.android.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The "image" service: reads the size of image files, writes scaled or recompressed copies, and
 * saves images into the device's picture gallery (MediaStore).
 */
public class LUA_ImageServiceImpl implements IService {

    private final Context context;

    public LUA_ImageServiceImpl(Context context) {
        this.context = context;
    }

    /** A table with width, height and mimeType of the image at {@code path}, or nil if it is none. */
    public Map<String, Object> getInfo(String path) throws IOException {
        if (!new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header: decode returns null, no pixel memory is used, and only the out*
        // fields are filled.
        options.inJustDecodeBounds = true;
        decode(path, options);
        // A file that isn't a decodable image leaves the sizes non-positive.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("width", options.outWidth);
        info.put("height", options.outHeight);
        info.put("mimeType", options.outMimeType);
        return info;
    }

    /**
     * Writes {@code src} to {@code dst} scaled down, keeping its proportions, to fit
     * {@code maxWidth} x {@code maxHeight}; an image that fits already keeps its size. The format
     * follows the extension of {@code dst} (png, webp, else JPEG); {@code quality} is 0-100.
     * False when {@code src} is not an image.
     */
    public boolean resize(String src, String dst, int maxWidth, int maxHeight, int quality) throws IOException {
        Map<String, Object> info = getInfo(src);
        if (info == null) {
            return false;
        }
        int width = (Integer) info.get("width");
        int height = (Integer) info.get("height");
        // decode at the largest power-of-two reduction that still covers the target size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Each doubling must still leave both sides at or above the box. For 4000x3000 into
        // 1000x1000: at 2 it decodes 2000x1500, while 4 would give 750 < 1000. With
        // Integer.MAX_VALUE bounds the loop never runs.
        while (width / (options.inSampleSize * 2) >= maxWidth && height / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(src, options);
        // Capped at 1, so a small image is never enlarged. The sample size only got near the box;
        // this step fits it exactly: 2000x1500 gets 0.5 and becomes 1000x750.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (scale < 1f) {
            // The 1-pixel floor keeps an extreme aspect ratio from rounding a side to 0, which
            // createScaledBitmap rejects.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // Frees the larger decode right away, before compressing, so both don't hold memory
            // longer than needed.
            bitmap.recycle();
            bitmap = scaled;
        }
        try {
            return write(bitmap, dst, quality);
        } finally {
            bitmap.recycle();
        }
    }

    /** Writes {@code src} to {@code dst} at its own size, in the format of the extension of {@code dst}. */
    public boolean compress(String src, String dst, int quality) throws IOException {
        // Unbounded sizes keep sample size 1 and scale 1, so the image is only re-encoded.
        return resize(src, dst, Integer.MAX_VALUE, Integer.MAX_VALUE, quality);
    }

    /** Adds the image at {@code path} to the gallery's Pictures; gives its content URI, or nil. */
    public String saveToAlbum(String path) throws IOException {
        Map<String, Object> info = getInfo(path);
        if (info == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, (String) info.get("mimeType"));
        // RELATIVE_PATH exists from API 29. Earlier versions use the MediaStore's default place.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        InputStream in = new FileInputStream(path);
        OutputStream out = resolver.openOutputStream(uri);
        try {
            byte[] buffer = new byte[8192];
            // read gives -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return uri.toString();
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private static boolean write(Bitmap bitmap, String dst, int quality) throws IOException {
        String name = dst.toLowerCase(Locale.ROOT);
        // PNG is lossless and ignores quality. The extension check is case-insensitive: ".PNG"
        // counts.
        Bitmap.CompressFormat format = name.endsWith(".png") ? Bitmap.CompressFormat.PNG
                : name.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
        OutputStream out = new FileOutputStream(dst);
        try {
            return bitmap.compress(format, quality, out);
        } finally {
            out.close();
        }
    }
}
