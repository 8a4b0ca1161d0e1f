/*
 * Holds one image for a service or help request as a title, a remote url and a local file path.
 * Those three fields are serializable, while the loaded bitmap and its view are kept only in
 * memory. fromUrls turns a url list into fresh items, and copyAllValues moves the data and the
 * bitmap between items.
 */
package com.cyridor.app.model;

import android.graphics.Bitmap;
import android.view.View;

import java.io.Serializable;

/**
 * 服务或求助里的一张图片：标题、远程地址和本地文件路径（存为 t 和 url）。
 * bitmap 与 viewHolder 是界面上的临时状态，不随对象序列化。
 */
public class PTServiceImage implements Serializable {
    private String title;
    private String url;
    private String localFilePath;

    /**
     * Being transient, bitmap and viewHolder come back null after deserialization, so they must be
     * loaded or bound again.
     */
    public transient Bitmap bitmap;
    public transient View viewHolder;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    /** 把 from 的标题、地址、本地路径和已加载的位图复制给 to；界面上的视图不复制。 */
    public static void copyAllValues(PTServiceImage from, PTServiceImage to) {
        to.title = from.title;
        to.url = from.url;
        to.localFilePath = from.localFilePath;
        // The bitmap reference is shared, not duplicated, so both items point at the same Bitmap;
        // to.viewHolder keeps its old value.
        to.bitmap = from.bitmap;
    }

    /** 服务的图片地址列表（PTTimeService.getImages）转成图片项 */
    public static java.util.List<PTServiceImage> fromUrls(java.util.List<String> urls) {
        java.util.List<PTServiceImage> list = new java.util.ArrayList<PTServiceImage>();
        // A null list yields an empty list. Each item gets only its url, leaving title and
        // localFilePath null, and items follow the input order.
        if (urls != null) {
            for (String url : urls) {
                PTServiceImage image = new PTServiceImage();
                image.setUrl(url);
                list.add(image);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return "PTServiceImage{title='" + title + "', url='" + url + "', localFilePath='" + localFilePath + "'}";
    }
}
