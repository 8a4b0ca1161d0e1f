/*
 * A single process-wide LRU of bitmaps whose budget and entry sizes are both counted in bytes, so
 * eviction follows real pixel memory.
 */
package com.cyridor.app.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 进程内的位图缓存（按字节计，占可用内存的八分之一），键为地址或本地路径。
 */
public class ImageCache extends LruCache<String, Bitmap> {
    private static ImageCache instance;

    private ImageCache(int maxSize) {
        super(maxSize);
    }

    public static synchronized ImageCache getInstance() {
        if (instance == null) {
            int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
            instance = new ImageCache(maxSize);
        }
        return instance;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Bytes per row times rows; for example, a 1280x960 ARGB_8888 bitmap counts as 5120 x 960
        // = 4,915,200 bytes.
        return value.getRowBytes() * value.getHeight();
    }
}
