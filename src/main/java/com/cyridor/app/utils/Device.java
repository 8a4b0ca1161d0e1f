/*
 * Asks the system connectivity service, through the application context, whether the active
 * network is connected and whether that network is something other than Wi-Fi.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyridor.app.TimeApplication;

/**
 * 网络相关
 */
public class Device {
    /**
     * 判断是否能联网
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) TimeApplication.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * 判断当前的联网类型（是否是数据网络）
     */
    public static boolean isMobileNetwork() {
        ConnectivityManager cm = (ConnectivityManager) TimeApplication.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Any active non-Wi-Fi type counts as mobile, and the connected state is not checked here;
        // with no active network the result is false.
        if (ni != null && (ni.getType() != ConnectivityManager.TYPE_WIFI)) {
            return true;
        } else {
            return false;
        }
    }
}
