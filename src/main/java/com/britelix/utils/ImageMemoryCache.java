/*
 * Wraps one process-wide LruCache of bitmaps keyed by path. Once the total bytes pass the limit,
 * the least recently used entries are evicted.
 */
package com.britelix.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Thumbnails kept in memory by path, up to an eighth of the heap.
 */
public class ImageMemoryCache {

	private static final ImageMemoryCache sInstance = new ImageMemoryCache();
	private final LruCache<String, Bitmap> mCache;

	private ImageMemoryCache() {
		// With a 256 MB heap limit, the cache holds up to 32 MB of pixels.
		mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes are counted in bytes to match the byte limit.
				return bitmap.getByteCount();
			}
		};
	}

	public static ImageMemoryCache get() {
		return sInstance;
	}

	public void addBitmapToMemory(String key, Bitmap bitmap) {
		mCache.put(key, bitmap);
	}

	public Bitmap getBitmapFromMemory(String key) {
		return mCache.get(key);
	}

	public void removeBitmapFromMemory(String key) {
		mCache.remove(key);
	}

	public void clearCache() {
		mCache.evictAll();
	}
}
