/*
 * Keeps at most one modal loading dialog in a static field. Every show variant routes to
 * showLoading, which dismisses any current dialog before creating a new one, and every dismiss
 * variant routes to dismissLoading.
 */
package com.cyridor.app.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载中对话框，同一时间只显示一个
 */
public class DialogUtils {
    private static ProgressDialog dialog;

    public static void showLoading(Context context, String message) {
        dismissLoading();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // Not cancelable, so the back key cannot close it and only a dismiss call removes it.
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismissLoading() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog = null;
        }
    }

    public static void showDialog(Context context, String message) {
        showLoading(context, message);
    }

    public static void showLoadingDialog(Context context, String message) {
        showLoading(context, message);
    }

    public static void showProgress(Context context, String message) {
        showLoading(context, message);
    }

    public static void showProgressDialog(Context context, String message) {
        showLoading(context, message);
    }

    public static void dismissDialog() {
        dismissLoading();
    }

    public static void dismissLoadingDialog() {
        dismissLoading();
    }

    public static void dismissProgress() {
        dismissLoading();
    }

    public static void dismissProgressDialog() {
        dismissLoading();
    }
}
