/*
 * Fetches images on a ThreadPool background thread into a cache folder, one file per URL named by
 * OSUtils.getHash. loadFile runs fetch and hands its file or null to the callback. loadBitmap and
 * loadHttpDrawable wrap loadFile, decoding the file into a Bitmap or a RealtimeDrawable; the
 * drawable is cached under the sandbox's temp root. fetch keeps a DBCache record per hash in the
 * image cache service to choose between reusing the file and downloading it.
 */
package com.hp.eos.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.hp.eos.android.data.DBCache;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.utils.ThreadPool;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Fetches images over HTTP into a cache folder, off the main thread; the callbacks run on the
 * loading thread and get null when the image could not be had.
 */
public class ImageLoader {

    public interface BitmapCallBack {
        void onLoaded(Bitmap bitmap);
    }

    public interface DrawableCallBack {
        void onLoaded(RealtimeDrawable drawable);
    }

    public interface FileCallBack {
        void onLoaded(File file);
    }

    public static void loadFile(final String url, final File cacheDir, final FileCallBack callBack,
                                final GlobalSandbox globalSandbox) {
        ThreadPool.executeBack(new Runnable() {
            @Override
            public void run() {
                callBack.onLoaded(fetch(url, cacheDir, globalSandbox));
            }
        });
    }

    public static void loadBitmap(String url, File cacheDir, final BitmapCallBack callBack) {
        // Uses the shared sandbox returned by GlobalSandbox.sandbox().
        loadBitmap(url, cacheDir, callBack, GlobalSandbox.sandbox());
    }

    public static void loadBitmap(String url, File cacheDir, final BitmapCallBack callBack, GlobalSandbox globalSandbox) {
        loadFile(url, cacheDir, new FileCallBack() {
            @Override
            public void onLoaded(File file) {
                callBack.onLoaded(file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath()));
            }
        }, globalSandbox);
    }

    public static void loadHttpDrawable(String url, final DrawableCallBack callBack, final GlobalSandbox globalSandbox) {
        loadFile(url, globalSandbox.getTempRoot(), new FileCallBack() {
            @Override
            public void onLoaded(File file) {
                callBack.onLoaded(file == null ? null : new RealtimeDrawable(file, globalSandbox));
            }
        }, globalSandbox);
    }

    /**
     * The image's file in the cache folder: kept while the image cache says it is fresh, asked
     * again with its ETag once it has expired.
     */
    private static File fetch(String url, File cacheDir, GlobalSandbox globalSandbox) {
        String hash = OSUtils.getHash(url, globalSandbox);
        File file = new File(cacheDir, hash);
        DBCache cached = globalSandbox.cacheImageDBService.load(hash);
        // The record's expiry is in seconds, so the clock is divided by 1000: with expired 5000,
        // the file is reused while the clock reads under 5000000 ms.
        if (cached != null && file.exists() && cached.expired > System.currentTimeMillis() / 1000) {
            return file;
        }
        // The ETag is sent only when both the record and the file exist; otherwise a whole
        // download is asked for, so a deleted file is fetched again.
        DBCache fresh = globalSandbox.httpService.download(url, 1, cached == null || !file.exists() ? null : cached.etag,
                null, globalSandbox);
        if (fresh == null) {
            return null;
        }
        try {
            FileUtils.writeByteArrayToFile(file, fresh.data);
        } catch (IOException e) {
            return null;
        }
        // The record is saved only after the file is written, so a failed write leaves the earlier
        // record in place.
        globalSandbox.cacheImageDBService.save(fresh);
        return file;
    }
}
