/*
 * Prepares images for chat and posting by decoding them with power-of-two sampling, shrinking them
 * to a bounded side and re-encoding them as JPEG at falling quality until they fit a size limit.
 * decodeSampled and writeJpeg do that work for both compressImage variants, while getScaledImage
 * writes a new copy in the cache directory and leaves the source alone. The rest build paths from
 * Uris or the chat image folder and reshape bitmaps for display.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 聊天和发布用的图片处理：压缩、缩放、缩略图路径、圆角。
 */
public class ImageUtils {
    private static final String TAG = "ImageUtils";
    // 发送图片的最长边
    private static final int MAX_SIDE = 1280;
    // 发送图片的最大体积（KB）
    private static final int MAX_KB = 300;
    // 小圆角的半径（px）
    private static final float CORNER_RADIUS = 8f;

    /** 把图片在原处重新压缩到不超过 maxKB。 */
    public static void compressImage(String path, int maxKB) {
        if (path == null || !new File(path).exists()) {
            return;
        }
        // Files already within the limit are left as they are; the long multiply keeps large
        // limits from overflowing, and maxKB 300 allows 307,200 bytes.
        if (new File(path).length() <= maxKB * 1024L) {
            return;
        }
        // Only sampling is applied here, so the decoded image can still be close to twice 1280 on
        // its longer side; the result then overwrites the source file.
        Bitmap bitmap = decodeSampled(path, MAX_SIDE, MAX_SIDE);
        if (bitmap != null) {
            writeJpeg(bitmap, path, maxKB);
        }
    }

    /** 把 srcPath 的图片缩到最长边 1280、体积不超过 300KB，存到 destPath。 */
    public static void compressImage(Context context, String srcPath, String destPath) {
        Bitmap bitmap = decodeSampled(srcPath, MAX_SIDE, MAX_SIDE);
        if (bitmap == null) {
            Log.e(TAG, "compressImage: cannot decode " + srcPath);
            return;
        }
        // The smaller ratio keeps the aspect ratio: a 2000x1500 decode gives min(0.64, 0.853) =
        // 0.64 and is scaled to 1280x960.
        float scale = Math.min((float) MAX_SIDE / bitmap.getWidth(), (float) MAX_SIDE / bitmap.getHeight());
        if (scale < 1f) {
            // Math.max(1, ...) stops a very thin image from rounding one side down to zero.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        }
        File parent = new File(destPath).getParentFile();
        // Missing parent folders of the destination are created so the write below can open the
        // file.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        writeJpeg(bitmap, destPath, MAX_KB);
    }

    /** Uri 对应的文件路径：file 直接取路径，content 从媒体库查。 */
    public static String getImagePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // Content Uris are resolved by asking the media provider for the DATA column; no row,
            // a null cursor or an error all end in null.
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            Log.e(TAG, "getImagePath " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 按宽高缩小后的图片副本（存在缓存目录），返回其路径；本来就不大于该尺寸或失败时返回原路径。
     */
    public static String getScaledImage(Context context, String imagePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        // A bounds-only decode reads the size without allocating pixels; a width of zero or less
        // means the file could not be read as an image, so the original path is returned.
        if (options.outWidth <= 0 || (options.outWidth <= width && options.outHeight <= height)) {
            return imagePath;
        }
        Bitmap bitmap = decodeSampled(imagePath, width, height);
        if (bitmap == null) {
            return imagePath;
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        }
        // Each copy takes its name from the current time in milliseconds and is written as JPEG at
        // quality 90.
        File out = new File(context.getCacheDir(), "scaled_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream fos = new FileOutputStream(out);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            } finally {
                fos.close();
            }
            return out.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "getScaledImage " + imagePath, e);
            return imagePath;
        }
    }

    /** 聊天图片缩略图的本地路径：图片目录下 "th" 加文件名。 */
    public static String getThumbnailImagePath(String imageFileName) {
        // An image file named a.jpg gives <image dir>/tha.jpg; PathUtil.initDirs must have run
        // first so the image folder is set.
        return new File(PathUtil.getInstance().getImagePath(), "th" + imageFileName).getAbsolutePath();
    }

    /** 缩放到给定宽高。 */
    public static Bitmap resizeBitmap(Bitmap bitmap, float width, float height) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // Width and height are scaled separately, so the aspect ratio is kept only if the caller
        // passes matching sizes.
        matrix.postScale(width / bitmap.getWidth(), height / bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** 缩放到给定宽高并切成小圆角。 */
    public static Bitmap toSmallRoundCorner(Bitmap bitmap, float width, float height) {
        Bitmap scaled = resizeBitmap(bitmap, width, height);
        if (scaled == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, scaled.getWidth(), scaled.getHeight());
        // The opaque rounded rectangle acts as a mask: with SRC_IN, the bitmap drawn next keeps
        // only its pixels inside that rectangle, and the corners stay transparent.
        canvas.drawRoundRect(new RectF(rect), CORNER_RADIUS, CORNER_RADIUS, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaled, rect, rect, paint);
        return output;
    }

    /**
     * Picks the largest power-of-two sample that still leaves the longer side at or above the
     * request. For 4000x3000 at 1280, 4000/2 = 2000 passes, while 4000/4 = 1000 and 3000/4 = 750
     * fail, so sample is 2 and the decode is 2000x1500.
     */
    private static Bitmap decodeSampled(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= reqWidth || options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Encodes in memory at quality 90 and lowers quality by 10 while the result exceeds maxKB,
     * stopping at 10, then writes the last encoding. An image of 400 KB at 90 and 280 KB at 80 is
     * written at 80.
     */
    private static void writeJpeg(Bitmap bitmap, String path, int maxKB) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.size() > maxKB * 1024 && quality > 10) {
            baos.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        try {
            FileOutputStream fos = new FileOutputStream(path);
            try {
                baos.writeTo(fos);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "write " + path, e);
        }
    }
}
