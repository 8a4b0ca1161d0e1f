/*
 * Builds newline-separated text from an AMap location, and every line, the last included, ends
 * with a newline.
 */
package com.cyridor.app.widget.mapview;

import com.amap.api.location.AMapLocation;

/**
 * 定位结果的文字说明，用于日志。
 */
public class Utils {

    /** 成功时写经纬度和地址，失败时写错误码和错误信息；null 给出 null。 */
    public static String getLocationStr(AMapLocation location) {
        if (location == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // An error code of 0 means success; any other code takes the failure branch.
        if (location.getErrorCode() == 0) {
            sb.append("定位成功").append('\n');
            sb.append("经    度    : ").append(location.getLongitude()).append('\n');
            sb.append("纬    度    : ").append(location.getLatitude()).append('\n');
            sb.append("地    址    : ").append(location.getAddress()).append('\n');
        } else {
            sb.append("定位失败").append('\n');
            sb.append("错误码:").append(location.getErrorCode()).append('\n');
            sb.append("错误信息:").append(location.getErrorInfo()).append('\n');
        }
        return sb.toString();
    }
}
