/*
 * Holds the photo capture request code and a check that external storage is mounted for reading
 * and writing.
 */
package com.cyridor.app.utils;

import android.os.Environment;

/**
 * 通用判断。
 */
public class CommonUtils {
    /** 拍照的请求码。 */
    public static final int REQUEST_CODE_CAPTURE_PHOTO = 1;

    /**
     * 外部存储已挂载可用时返回 true。
     */
    public static boolean isExitsSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
