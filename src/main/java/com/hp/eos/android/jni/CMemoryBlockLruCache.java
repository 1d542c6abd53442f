package com.hp.eos.android.jni;

import android.support.v4.util.LruCache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A byte cache bounded by its total size, least recently used out first; an entry holds the
 * timestamp of its source and is dropped when asked for with another one.
 */
public class CMemoryBlockLruCache {

    private static final class Block {
        final byte[] data;
        final long timestamp;

        Block(byte[] data, long timestamp) {
            this.data = data;
            this.timestamp = timestamp;
        }
    }

    private final LruCache<String, Block> cache;

    public CMemoryBlockLruCache(int maxBytes) {
        cache = new LruCache<String, Block>(maxBytes) {
            @Override
            protected int sizeOf(String key, Block value) {
                // Counts bytes, and at least 1, so empty arrays still use room. With maxBytes
                // 1000, ten 100-byte blocks fit.
                return Math.max(1, value.data.length);
            }
        };
    }

    public byte[] get(String key, long timestamp) {
        Block block = cache.get(key);
        if (block == null) {
            return null;
        }
        // A stale entry is removed at once, so the caller has to put the new data again.
        if (block.timestamp != timestamp) {
            cache.remove(key);
            return null;
        }
        return block.data;
    }

    public InputStream getStream(String key, long timestamp) {
        byte[] data = get(key, timestamp);
        // Every call gives a new stream over the same cached array.
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public void put(String key, byte[] data, long timestamp) {
        // Null data is ignored and any existing entry stays.
        if (data != null) {
            // LruCache trims right after a put, so a block larger than maxBytes is evicted at
            // once.
            cache.put(key, new Block(data, timestamp));
        }
    }

    public void evictAll() {
        cache.evictAll();
    }
}
