/*
 * Shows short toasts from text or from string resource ids, and short snackbars anchored to a
 * view. Every toast variant ends in show(Context, String), so all of them use LENGTH_SHORT.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

/**
 * 提示信息
 */
public class ToastUtil {

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, int resId) {
        // Resolves the resource to text first, so an invalid id throws here rather than inside
        // Toast.
        show(context, context.getString(resId));
    }

    public static void showToast(Context context, String text) {
        show(context, text);
    }

    public static void showToast(Context context, int resId) {
        show(context, resId);
    }

    public static void showRes(Context context, int resId) {
        show(context, resId);
    }

    /**
     * 在view所在的界面底部显示提示
     */
    public static void showSnackbar(String text, View view) {
        Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show();
    }
}
