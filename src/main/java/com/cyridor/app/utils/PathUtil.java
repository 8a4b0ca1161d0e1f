/*
 * Holds the per-user chat image and voice folders; initDirs, or its alias initPath, must run
 * before the getters are used, since the fields are null until then.
 */
package com.cyridor.app.utils;

import android.content.Context;

import java.io.File;

/**
 * 聊天图片、语音在本地保存的目录
 */
public class PathUtil {
    private static PathUtil instance;

    private File imagePath;
    private File voicePath;

    public static PathUtil getInstance() {
        if (instance == null) {
            instance = new PathUtil();
        }
        return instance;
    }

    /**
     * 目录为 外部文件目录(无则内部)/[appKey/]userName/{image,voice}，不存在时创建
     */
    public void initDirs(String appKey, String userName, Context context) {
        // The external app files directory is preferred; when it is unavailable (null), the
        // internal files directory is used.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        // A null appKey leaves that level out, giving base/userName/image instead of
        // base/appKey/userName/image.
        if (appKey != null) {
            base = new File(base, appKey);
        }
        base = new File(base, userName);
        imagePath = new File(base, "image");
        voicePath = new File(base, "voice");
        // Both folders are created with any missing parents; folders that already exist are left
        // as they are.
        imagePath.mkdirs();
        voicePath.mkdirs();
    }

    public void initPath(String appKey, String userName, Context context) {
        initDirs(appKey, userName, context);
    }

    public File getImagePath() {
        return imagePath;
    }

    /**
     * 图片目录，以分隔符结尾，可直接拼接文件名
     */
    public String getImageDir() {
        return imagePath.getAbsolutePath() + File.separator;
    }

    public File getVoicePath() {
        return voicePath;
    }
}
