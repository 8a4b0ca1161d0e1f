// Stand-in for GalleryFinal (not served): opens the plain picking screen and hands the chosen photos to the callback.
package cn.finalteam.galleryfinal;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.finalteam.galleryfinal.model.PhotoInfo;

import java.io.File;
import java.util.List;

public class GalleryFinal {
    private static final String TAG = "GalleryFinal";

    public interface OnHanlderResultCallback {
        void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList);

        void onHanlderFailure(int requestCode, String errorMsg);
    }

    static CoreConfig coreConfig;
    static FunctionConfig functionConfig;
    static OnHanlderResultCallback callback;
    static int requestCode;

    public static void init(CoreConfig config) {
        coreConfig = config;
        functionConfig = config.functionConfig;
    }

    public static void openGallerySingle(int requestCode, FunctionConfig config, OnHanlderResultCallback callback) {
        open(requestCode, config, callback, 1, false);
    }

    public static void openGalleryMuti(int requestCode, FunctionConfig config, OnHanlderResultCallback callback) {
        open(requestCode, config, callback, config == null ? 9 : config.maxSize, false);
    }

    public static void openCamera(int requestCode, FunctionConfig config, OnHanlderResultCallback callback) {
        open(requestCode, config, callback, 1, true);
    }

    private static void open(int code, FunctionConfig config, OnHanlderResultCallback cb, int max, boolean camera) {
        if (coreConfig == null) {
            Log.e(TAG, "GalleryFinal.init was not called");
            if (cb != null) cb.onHanlderFailure(code, "请先初始化GalleryFinal");
            return;
        }
        if (max <= 0) {
            if (cb != null) cb.onHanlderFailure(code, "最多只能选择0张图片");
            return;
        }
        functionConfig = config;
        callback = cb;
        requestCode = code;
        Context context = coreConfig.context;
        Intent intent = new Intent(context, PhotoSelectActivity.class);
        intent.putExtra(PhotoSelectActivity.EXTRA_MAX, max);
        intent.putExtra(PhotoSelectActivity.EXTRA_CAMERA, camera);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Deletes the photos the camera took for the picker. */
    public static void cleanCacheFile() {
        if (coreConfig == null) return;
        File[] files = PhotoSelectActivity.cacheDir(coreConfig.context).listFiles();
        if (files == null) return;
        for (File f : files) {
            if (!f.delete()) Log.w(TAG, "cannot delete " + f);
        }
    }

    static void deliver(List<PhotoInfo> photos) {
        OnHanlderResultCallback cb = callback;
        callback = null;
        if (cb != null) cb.onHanlderSuccess(requestCode, photos);
    }
}
