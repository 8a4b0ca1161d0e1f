/*
 * Installs itself as the process-wide default handler for uncaught exceptions, writes a crash
 * report to external storage, then passes the exception to the handler it replaced. Callers take
 * the single instance from getInstance and call init once with a context. On a crash,
 * uncaughtException runs handleException, which fills deviceInfo through collectDeviceInfo and
 * then has saveCrashLog build and write the report. Before writing, saveCrashLog also starts a
 * chat login through MqttLoginUtils.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.zenmeza.baas.android.HubUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 异常收集
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "CrashHandler";

    /**
     * Created eagerly during class initialization, so getInstance never returns null.
     */
    private static CrashHandler INSTANCE = new CrashHandler();

    private Context context;

    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Reused across crashes; each collection overwrites entries by key and never clears the map.
     */
    private Map<String, String> deviceInfo = new HashMap<String, String>();

    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * Resolved once at class load from the external storage root; reports go under TimeApp/Crash/
     * there.
     */
    private static final String CRASH_DIR = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/TimeApp/Crash/";

    private CrashHandler() {

    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Stores the previous default handler before replacing it, so that it can be delegated to.
     * A second init (a new Application in the same process) keeps the first predecessor, so the
     * handler never delegates to itself.
     */
    public void init(Context ctx) {
        context = ctx;
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Saves the crash log, then always delegates to the previous default handler.
        handleException(ex);
        // With no earlier handler, nothing runs after the report is saved.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        collectDeviceInfo(context);
        saveCrashLog(ex);
        return true;
    }

    /**
     * Collects the app version and the device build information.
     *
     * @param ctx context.
     */
    public void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error(TAG, "an error occured when collect package info", e);
        }
        // Reads every declared field of Build with a null receiver, which works for static fields.
        // Any field that throws, including one whose value is null and fails on toString, is
        // logged and skipped.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get(null).toString());
                Log.d(TAG, field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                Log.e(TAG, "an error occured when collect crash info", e);
            }
        }
    }

    /**
     * Stores the crash information in a file.
     *
     * @param ex ex.
     * @return the file name, or null if writing failed.
     */
    private String saveCrashLog(Throwable ex) {
        // No login happens here without a current user. A user missing any of name, password or
        // token gets autoLogin instead.
        if (MqttLoginUtils.connecting && HubUser.current() != null) {
            if (HubUser.current().getName() != null &&
                    HubUser.current().getPassword() != null &&
                    HubUser.current().getToken() != null) {
                MqttLoginUtils.loginHxUser(HubUser.current());
            } else {
                MqttLoginUtils.autoLogin();
            }
        }
        StringBuffer sb = new StringBuffer();
        // Report layout: one key=value line per deviceInfo entry in HashMap order, followed by the
        // stack trace text.
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        ex.printStackTrace(pw);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
        pw.close();
        String result = writer.toString();
        sb.append(result);
        try {
            long timestamp = System.currentTimeMillis();
            String time = formatter.format(new Date());
            // The name joins the pattern yyyy-MM-dd-HH-mm-ss with the epoch milliseconds, so two
            // crashes in the same second still get distinct names unless their milliseconds match.
            String fileName = "crash-" + time + "-" + timestamp;
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                String path = getCrashFilePath(fileName);
                createLogFile(path);
                FileOutputStream fos = new FileOutputStream(path);
                try {
                    fos.write(sb.toString().getBytes());
                } finally {
                    fos.close();
                }
            }
            // Reached whether or not storage was mounted, so a returned name does not prove that a
            // file was written.
            return fileName;
        } catch (Exception e) {
            Log.e(TAG, "an error occured while writing file...", e);
        }
        return null;
    }

    /**
     * Returns file path according to passed file name.
     *
     * @param fileName file name.
     * @return file path.
     */
    private static String getCrashFilePath(String fileName) {
        String localFilePath;
        localFilePath = CRASH_DIR + fileName + ".txt";
        return localFilePath;
    }

    /**
     * Returns false when storage is not mounted, the parent directory cannot be made, or file
     * creation throws. An existing file is left as it is and counts as success.
     */
    public static boolean createLogFile(String filePath) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.e(TAG, "sd_card_is_not_available");
            return false;
        }
        Log.d(TAG, "fileFullPathName=" + filePath);
        File file = new File(filePath);
        File path = file.getParentFile();
        if (!path.exists()) {
            if (!path.mkdirs()) {
                Log.e(TAG, "can not create path directory, filePath="
                        + filePath);
                return false;
            }
        }
        // saveCrashLog then opens the path with FileOutputStream, which truncates any existing
        // content.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

}
