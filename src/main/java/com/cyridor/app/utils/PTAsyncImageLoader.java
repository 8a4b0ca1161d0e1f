/*
 * Loads bitmaps by URL or local path in tiers. The memory LRU is checked on the caller's thread;
 * on a miss, a three-thread pool tries the disk cache file, then the path as a local file, then an
 * HTTP(S) download. Downloads are written to the disk cache under the same MD5 name ImageFileCache
 * uses, each bitmap found is put in the memory cache, and callbacks are posted to the main thread.
 * Static helpers for MD5, password encoding and grey copies also live here.
 */
package com.cyridor.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片：先查内存缓存（ImageCache），再查磁盘缓存（ImageFileCache 的目录），再读本地文件，
 * 最后从网络下载。结果放进两级缓存，回调在主线程执行，位图取不到时为 null。
 */
public class PTAsyncImageLoader {
    private static final String TAG = "PTAsyncImageLoader";
    /**
     * At most three loads run at once; further requests wait in the pool's queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper so callbacks can touch views.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ImageCallback {
        void imageLoaded(Bitmap bitmap, String imageUrl, String info);
    }

    public interface PTAsyncImageLoaderListner {
        void onImageLoaded(Bitmap bitmap);
    }

    /** 加载图片，完成后把位图、地址和 info 原样交给回调。 */
    public void loadBitmap(final String imageUrl, final ImageCallback callback, final String info) {
        Bitmap cached = getCachedBitmap(imageUrl);
        // A memory hit calls back at once on the calling thread, before this method returns;
        // misses are delivered later on the main thread.
        if (cached != null) {
            if (callback != null) {
                callback.imageLoaded(cached, imageUrl, info);
            }
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(imageUrl);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            // On a miss the callback is still made, with a null bitmap, when every
                            // source fails.
                            callback.imageLoaded(bitmap, imageUrl, info);
                        }
                    }
                });
            }
        });
    }

    public void loadImage(String imageUrl, ImageCallback callback, String info) {
        loadBitmap(imageUrl, callback, info);
    }

    public void loadImage(String imageUrl, final PTAsyncImageLoaderListner listener, String info) {
        // The listener form drops the address and info and passes only the bitmap.
        loadBitmap(imageUrl, new ImageCallback() {
            @Override
            public void imageLoaded(Bitmap bitmap, String url, String i) {
                if (listener != null) {
                    listener.onImageLoaded(bitmap);
                }
            }
        }, info);
    }

    /** 内存缓存中的位图，没有时为 null。 */
    public static Bitmap getCachedBitmap(String imageUrl) {
        if (imageUrl == null) {
            return null;
        }
        // Reads only the memory tier, with no file or network work.
        return ImageCache.getInstance().get(imageUrl);
    }

    /** 把位图按地址存进磁盘缓存，之后按该地址加载时不再下载。 */
    public static void saveImage(Bitmap bitmap, String imageUrl) throws IOException {
        if (bitmap == null || imageUrl == null) {
            return;
        }
        File file = cacheFile(imageUrl);
        OutputStream out = new FileOutputStream(file);
        try {
            // PNG at 100 is lossless, so a reload from disk gives the same pixels; the file name
            // matches the one ImageFileCache.saveBitmap uses for the same address.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } finally {
            out.close();
        }
    }

    /** 灰度副本（用于已过期的服务图片）。 */
    public static Bitmap grey(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns each pixel grey and keeps its alpha; the input bitmap is not changed.
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /** 字符串的 MD5，32 位小写十六进制。 */
    public static String MD5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Bytes are masked to 0..255 and values below 0x10 get a leading zero, so each
                // byte gives exactly two hex digits (0x0a becomes "0a") and 16 bytes make 32
                // characters.
                if ((b & 0xFF) < 0x10) {
                    hex.append('0');
                }
                hex.append(Integer.toHexString(b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 支付密码的存储形式：与 MD5 相同，空值原样返回（表示未设置）。 */
    public static String encode(String password) {
        if (password == null || password.length() == 0) {
            // Null or empty is returned unchanged, so "not set" stays distinct from a stored hash.
            return password;
        }
        return MD5(password);
    }

    private static File cacheFile(String imageUrl) {
        return new File(ImageFileCache.getCacheDir2(), ImageFileCache.getCacheFileName(imageUrl));
    }

    // 在工作线程中执行
    private static Bitmap load(String imageUrl) {
        if (imageUrl == null || imageUrl.length() == 0) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            // The cached file wins over the local path, and the network is tried only for http or
            // https addresses when both fail.
            File cache = cacheFile(imageUrl);
            if (cache.exists()) {
                bitmap = BitmapFactory.decodeFile(cache.getAbsolutePath());
            }
            if (bitmap == null && new File(imageUrl).exists()) {
                bitmap = BitmapFactory.decodeFile(imageUrl);
            }
            if (bitmap == null && (imageUrl.startsWith("http://") || imageUrl.startsWith("https://"))) {
                bitmap = download(imageUrl);
                if (bitmap != null) {
                    // If saving throws, the catch below logs it, but the downloaded bitmap is
                    // still kept and cached in memory.
                    saveImage(bitmap, imageUrl);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "load " + imageUrl + " failed", e);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "load " + imageUrl + " out of memory");
        }
        if (bitmap != null) {
            // Whichever source succeeded, the bitmap is cached under the address as given, so
            // later calls hit the memory tier.
            ImageCache.getInstance().put(imageUrl, bitmap);
        }
        return bitmap;
    }

    private static Bitmap download(String imageUrl) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
        conn.setConnectTimeout(10000);
        // The connect timeout is 10 s and the read timeout 20 s; a non-200 status returns null, as
        // does data decodeStream cannot read as an image.
        conn.setReadTimeout(20000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } finally {
            // The stream and the connection are closed on every path, including a decode error.
            conn.disconnect();
        }
    }
}
