/*
 * Reads local video files through the platform media APIs and converts between bitmaps and JPEG
 * bytes. Each retriever is created per call and released in finally, and failures become 0 or null
 * instead of exceptions.
 */
package com.cyridor.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

/**
 * 本地视频的缩略图、首帧和时长，以及位图与字节的互转。
 */
public class GetNatviePic {

    /** 视频的迷你缩略图，取不到时为 null。 */
    public static Bitmap getVideoThumbnail(String path) {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /** 视频时长（毫秒），读不到时为 0。 */
    public static int getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is a decimal string of milliseconds. A missing key gives 0,
            // and a value that does not parse falls into the catch and also gives 0.
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                // release can throw and is caught here, because an exception thrown in finally
                // would replace the value already returned from the try block.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** 视频第一帧，取不到时为 null。 */
    public static Bitmap getVideoFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    public static Bitmap bytesToBitmap(byte[] bytes) {
        // Null and empty arrays give null without calling the decoder, and bytes that are not an
        // image also decode to null.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
