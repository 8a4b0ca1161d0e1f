package com.cyridor.app.utils;

import android.os.Environment;

/**
 * 通用判断。
 */
public class CommonUtils {

    /**
     * 外部存储已挂载可用时返回 true。
     */
    public static boolean isExitsSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
