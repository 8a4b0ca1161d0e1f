/*
 * Wraps an LRU cache of bitmaps keyed by string, bounded by total bitmap bytes rather than by
 * entry count.
 */
package com.cyridor.app.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * 缓存处理图片 扩展
 */
public class BitmapCache {

    private LruCache<String, Bitmap> cache;

    public BitmapCache() {
        int maxMemory = (int) Math.min(Runtime.getRuntime().maxMemory(), Integer.MAX_VALUE);
        // sizeOf reports bytes, so the limit is an eighth of the heap in bytes: a 256 MB heap
        // allows 32 MB of bitmaps.
        int cacheSize = maxMemory / 8;
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            @SuppressLint("NewApi")
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public Bitmap getBitmap(String id) {
        return cache.get(id);
    }

    public void putBitmap(String id, Bitmap bitmap) {
        cache.put(id, bitmap);
    }
}
