/*
 * Keeps bitmaps in an LRU map keyed by string, each stored with a timestamp. A lookup returns the
 * bitmap only when the caller's timestamp equals the stored one. Entries are weighed by the
 * block's size field, so maxSize is counted in that same unit.
 */
package com.hp.eos.android.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapLruCache {

	private final LruCache<String, BitmapBlock> cache;

	public BitmapLruCache(int maxSize) {

		cache = new LruCache<String, BitmapBlock>(maxSize) {
			@Override
			protected int sizeOf(String key, BitmapBlock value) {
				return value.size;
			}

			@Override
			protected void entryRemoved(boolean evicted, String key,
			                            BitmapBlock oldValue, BitmapBlock newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
			}
		};
	}
	
	public void evictAll() {
		cache.evictAll();
	}

	public Bitmap get(final String key, final long timestamp) {
		BitmapBlock block = cache.get(key);
		if (block != null){
			if(block.getTimestamp()==timestamp){
				return block.getBitmap();
			}else{
				// A timestamp mismatch means the entry is stale, so it is removed and the caller
				// gets null.
				cache.remove(key);
			}
		}
		return null;
	}

	public void put(String key, Bitmap bitmap, long timestamp) {
		if (bitmap != null) {
			BitmapBlock block = new BitmapBlock(bitmap);
			block.setTimestamp(timestamp);
			cache.put(key, block);
		}
	}

}
