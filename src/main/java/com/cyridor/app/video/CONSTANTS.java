package com.cyridor.app.video;

/**
 * 视频上传用的常量（OSS 存储桶名与聊天文件所用的相同）
 */
public class CONSTANTS {
    public static final String BUCKET_NAME = "timegift";
}
