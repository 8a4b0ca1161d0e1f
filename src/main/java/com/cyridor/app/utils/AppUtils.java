/*
 * Static helpers with no shared state: permission checks, opening the app settings page, JPEG
 * encoding of a bitmap, dp to pixel rounding, receiver registration, and pointing an install
 * intent at an APK. handlePermissionDenied shows a toast and then calls openAppSettings, which
 * openPermissionSettings also delegates to.
 */
package com.cyridor.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.cyridor.app.TimeApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 应用级的小工具：权限检查与设置页、位图转字节、dp 换算、注册只收本应用广播的接收器、把安装包交给安装器。
 */
public class AppUtils {

    /** 位图压成 JPEG 字节，用于上传。 */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        // A null bitmap gives null rather than an empty array, so callers check before uploading.
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 11 dp at
        // density 1.5 is 16.5, plus 0.5 is 17.0, which gives 17 where a plain cast would give 16.
        return (int) (dpValue * scale + 0.5f);
    }

    /** 注册只收本应用广播的接收器：Android 13 起注册为不导出，别的应用发的同名广播收不到。 */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * 把下载到本应用目录的安装包交给安装器：Android 7 起经 FileProvider 授权读取，之前只收 file://，
     * 故把文件设为可读。
     */
    public static void setApkData(Context context, Intent intent, File apk) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority is the package name plus ".fileprovider", so it must match the
            // provider declared in the manifest. The file must also lie under one of that
            // provider's configured paths, or getUriForFile throws.
            intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk), "application/vnd.android.package-archive");
        } else {
            apk.setReadable(true, false);
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        }
    }

    /** 已获得录音权限时返回 true。 */
    public static boolean canRecordAudio() {
        // Uses the application instance rather than a passed context, so it works from any caller
        // once the application object exists.
        return ContextCompat.checkSelfPermission(TimeApplication.getInstance().getApplicationContext(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /** 已获得写存储权限时返回 true。 */
    public static boolean canWriteStorage(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** 打开本应用的系统设置页，让用户手动授权。 */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** 打开权限设置页（本应用的设置页）。 */
    public static void openPermissionSettings(Context context) {
        openAppSettings(context);
    }

    /** 有权限被拒绝：提示后打开设置页。 */
    public static void handlePermissionDenied(Activity activity) {
        Toast.makeText(activity, "权限被拒绝，请在设置中打开所需权限", Toast.LENGTH_SHORT).show();
        openAppSettings(activity);
    }
}
