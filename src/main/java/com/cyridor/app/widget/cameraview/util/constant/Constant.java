package com.cyridor.app.widget.cameraview.util.constant;

import com.cyridor.app.utils.UpLoadUtil;

/**
 * 对象存储的桶名。
 */
public class Constant {

    /** 公开桶（头像、语音、照片）。 */
    public static final String BUCKET = UpLoadUtil.BUCKET_GIFT;
    /** 私有桶（认证资料）。 */
    public static final String PrivateBucket = UpLoadUtil.BUCKET_AUTH;
}
