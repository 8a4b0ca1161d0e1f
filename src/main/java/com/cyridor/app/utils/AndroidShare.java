/*
 * Opens the system share chooser for a text message, attaching a local image file when one is
 * given and present on disk. The constructor only stores the values, and show() builds and starts
 * the intent on each call.
 */
package com.cyridor.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * 用系统分享面板分享一段文字，可带一张本地图片。
 */
public class AndroidShare {
    private final Context context;
    private final String msgText;
    private final String imgPath;

    public AndroidShare(Context context, String msgText, String imgPath) {
        this.context = context;
        this.msgText = msgText;
        this.imgPath = imgPath;
    }

    /** 弹出系统的分享选择。 */
    public void show() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // An empty path or a missing file falls back to a plain-text share, so the text is still
        // sent.
        if (!TextUtils.isEmpty(imgPath) && new File(imgPath).exists()) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgPath)));
        } else {
            intent.setType("text/plain");
        }
        intent.putExtra(Intent.EXTRA_TEXT, msgText);
        Intent chooser = Intent.createChooser(intent, "分享到");
        // Starting an activity from a context that is not an Activity, such as the application
        // context, requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
