package com.hp.eos.android.cache;

import android.graphics.Bitmap;

/**
 * A cached bitmap with the timestamp of its source and its size in bytes.
 */
public class BitmapBlock {

    public final int size;
    private final Bitmap bitmap;
    /**
     * Stays 0 until it is set.
     */
    private long timestamp;

    public BitmapBlock(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Read once here, so the counted size is fixed for the block's life. A null bitmap throws.
        this.size = bitmap.getByteCount();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
