/*
 * Colours the activity's status bar from a colour resource, and does nothing on API levels below
 * 21.
 */
package com.cyridor.app.utils;

import android.app.Activity;
import android.os.Build;

/**
 * 状态栏颜色
 */
public class StatusBarUtil {

    /**
     * @param colorRes 颜色资源id
     */
    public static void setColor(Activity activity, int colorRes) {
        // Window.setStatusBarColor only exists from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
        }
    }
}
