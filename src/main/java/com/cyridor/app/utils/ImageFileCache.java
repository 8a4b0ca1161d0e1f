/*
 * Stores bitmaps on disk in one cache folder and names each file by the MD5 of its address.
 * PTAsyncImageLoader builds the same path, so it can read these files back before downloading. The
 * folder is created on demand each time its path is asked for.
 */
package com.cyridor.app.utils;

import android.graphics.Bitmap;
import android.util.Log;

import com.cyridor.app.TimeApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片的磁盘缓存：应用缓存目录下的 ImgCach 文件夹，文件名由地址算出。
 */
public class ImageFileCache {
    private static final String TAG = "ImageFileCache";
    private static final String CACHE_DIR = "ImgCach";

    /** 缓存目录的路径，不存在时先建好。 */
    public static String getCacheDir2() {
        File dir = new File(TimeApplication.getInstance().getApplicationContext().getCacheDir(), CACHE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** 地址对应的缓存文件名（地址的 MD5）。 */
    public static String getCacheFileName(String url) {
        // A null address is hashed as the empty string instead of throwing.
        return PTAsyncImageLoader.MD5(url == null ? "" : url);
    }

    /**
     * 按地址把位图存进缓存目录。名字与 getCacheFileName(url) 相同，读的一方才能找到它；
     * suffix 为 "1" 时存 PNG（无损），其他存 JPEG。
     */
    public static void saveBitmap(Bitmap bitmap, String url, String suffix) {
        if (bitmap == null || url == null) {
            return;
        }
        File file = new File(getCacheDir2(), getCacheFileName(url));
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boolean written;
            if ("1".equals(suffix)) {
                written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            out.flush();
            // A false result from compress becomes an IOException, so it takes the same path as a
            // write error.
            if (!written) {
                throw new IOException("compress returned false");
            }
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap failed: " + file, e);
            // Deleting the partial file stops a truncated image from being found by name and
            // decoded later.
            file.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
