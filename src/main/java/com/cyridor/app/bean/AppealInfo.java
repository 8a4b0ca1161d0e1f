/*
 * Serializable holder for an appeal's reason text, message and list of image strings, with plain
 * accessors and no checks.
 */
package com.cyridor.app.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 任务订单的申诉：原因 r、说明 msg 和图片 i[]（PTCampaigner 的 apl 字段）。
 */
public class AppealInfo implements Serializable {
    private String reason;
    private String message;
    /**
     * The given list is stored by reference, not copied.
     */
    private List<String> arr_img;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setArr_img(List<String> arr_img) {
        this.arr_img = arr_img;
    }
}
