/*
 * Immutable value: all three fields are final and set once in the constructor, and toString prints
 * them for logging.
 */
package com.cyridor.app.domain;

/**
 * 资料编辑页的一张照片：序号（0 为头像）、已上传的远程地址和本地路径。
 * 远程地址为 null 表示是新选的本地照片，还要上传。
 */
public class PTPhotoInfo {
    /**
     * No range check: any int, including a negative one, is accepted.
     */
    private final int photoId;
    private final String photoUrl;
    private final String photoPath;

    public PTPhotoInfo(int photoId, String photoUrl, String photoPath) {
        this.photoId = photoId;
        this.photoUrl = photoUrl;
        this.photoPath = photoPath;
    }

    public int getPhotoId() {
        return photoId;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    @Override
    public String toString() {
        return "PTPhotoInfo{photoId=" + photoId + ", photoUrl='" + photoUrl + "', photoPath='" + photoPath + "'}";
    }
}
