package com.cyridor.app.domain;

/**
 * Public fields with no checks; each starts at 0 or null.
 */
public class VideoEntity {
    public int ID;
    public String title;//本地视频标题
    public int size;//本地视频大小
    public String filePath;//本地视频路径
    public int duration;//本地视频时间长度
}
