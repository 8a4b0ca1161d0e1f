/*
 * Reads the current display metrics: screen width in pixels, and dp converted to pixels rounded to
 * the nearest pixel.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕宽度和 dp 换算。
 */
public class DisplayUtils {

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
