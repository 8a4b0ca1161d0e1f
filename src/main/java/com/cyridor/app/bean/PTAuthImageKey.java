/*
 * Serializable holder that pairs an image key string with an int review status, plus a toString
 * that prints both.
 */
package com.cyridor.app.bean;

import java.io.Serializable;

/**
 * 认证图片：OSS 上的图片地址和审核状态（存为 url 和 s）。
 */
public class PTAuthImageKey implements Serializable {
    private String imageKey;
    /**
     * Starts at 0 until set; no values are checked.
     */
    private int status;

    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "PTAuthImageKey{imageKey='" + imageKey + "', status=" + status + "}";
    }
}
