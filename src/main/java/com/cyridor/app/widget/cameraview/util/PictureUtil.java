/*
 * Loads a local picture already scaled down by passing the path to
 * OssInterfaceUtil.decodeSampledBitmap.
 */
package com.cyridor.app.widget.cameraview.util;

import android.graphics.Bitmap;

import com.cyridor.app.utils.OssInterfaceUtil;

/**
 * 读入本地图片时先缩小，即 OssInterfaceUtil.decodeSampledBitmap。
 */
public class PictureUtil {

    public static Bitmap getSmallBitmap(String filePath) {
        return OssInterfaceUtil.decodeSampledBitmap(filePath);
    }
}
