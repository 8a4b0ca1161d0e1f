/*
 * A single shared string naming the storage bucket.
 */
package com.cyridor.app.video;

/**
 * 视频上传用的常量。
 */
public class CONSTANTS {
    public static final String BUCKET_NAME = "timegift";
}
