/*
 * Application subclass that holds process-wide state other classes reach through getInstance and
 * public static fields: activity lists, SDK managers, an alarm sound player and the chat service
 * intent. onCreate runs a fixed order: create the lists, publish the instance, install the crash
 * handler, then set paths, SDKs and push subject lists, each of which depends on appContext being
 * set first. The alarm methods share one MediaPlayer field, and the chat service methods share one
 * Intent field that also records whether the service was started.
 */
package com.cyridor.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.zenmeza.android.sdk.manager.PTCallManager;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.network.ClientManager;
import com.zenmeza.android.sdk.network.PTService;
import com.zenmeza.baas.android.Hub;
import com.zenmeza.baas.android.HubException;
import com.zenmeza.baas.android.HubInvalidSessionException;
import com.cyridor.app.activity.message.PTCallActivity;
import com.cyridor.app.service.ChatMessageService;
import com.cyridor.app.utils.PathUtil;
import com.cyridor.app.utils.SharedPrefsUtil;
import com.cyridor.app.utils.CrashHandler;
import com.cyridor.app.widget.PopWindowUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TimeApplication extends DemoApplication {
    private static String TAG = "TimeApplication";

    /**
     * Assigned in onCreate, so getInstance returns null until the process's onCreate has reached
     * that assignment.
     */
    public static TimeApplication instance;

    /**
     * Set in onCreate from the same SDK level 23 test that needPermissionCheck applies when the
     * class loads.
     */
    public static boolean isMarshmallowOrLater = false;

    public static int pushMode = 1;

    public static boolean foregroundEnabled = false;
    public static int callMode = 1;

    public static TimeApplication getInstance() {
        return instance;
    }

    /**
     * activity栈
     */
    public List<Activity> activityStack;

    public List<Activity> pendingActivities;

    /**
     * Filled only through addSingleTaskActivity, which skips duplicates;
     * finishSingleTaskActivities finishes each entry without emptying the list.
     */
    public ArrayList<Activity> singleTaskActivities;

    public List<Activity> resultActivities;

    private Context appContext;

    /**
     * Non-null from startChatService until stopChatService, so a repeated start does not call
     * startService again.
     */
    private Intent chatServiceIntent;

    public static int unreadCount = 0;

    public static boolean pushEnabled = true;

    public static boolean callActive = false;

    public static boolean alarmRinging = false;

    // 6.0及以上需要运行时申请权限
    public static boolean needPermissionCheck = Build.VERSION.SDK_INT >= 23;

    // 聊天消息通知静音
    public static boolean chatNotifyMuted = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so secondary dex files are loadable before onCreate
        // touches any class in them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The lists are built before instance is published, so a caller going through getInstance
        // never sees them null.
        activityStack = new ArrayList<>();
        pendingActivities = new ArrayList<>();
        singleTaskActivities = new ArrayList<>();
        resultActivities = new ArrayList<>();

        // AlarmManagerReceiver calls getInstance().getApplicationContext() directly, so it depends
        // on this assignment having run.
        instance = this;

        // 将崩溃信息保存到本地文件系统
        CrashHandler.getInstance().init(getApplicationContext());

        if (android.os.Build.VERSION.SDK_INT >= 23) {
            isMarshmallowOrLater = true;
        } else {
            isMarshmallowOrLater = false;
        }

        // initPaths, initSdk and the alarm and service methods all read appContext, so it must be
        // set before those calls.
        appContext = getApplicationContext();
        initPaths();

        initSdk();

        initPushSubjects();


    }

    private void initPaths() {
        PathUtil.getInstance().initPath(null, "files", appContext);
    }

    /**
     * Returns early for null and for any exception that is not a HubInvalidSessionException.
     */
    public static void handleHubException(HubException e) {
        if (e == null) {
            return;
        }

        // 非session过期，忽略
        if (!(e instanceof HubInvalidSessionException)) {
            return;
        }

        // session过期时暂不处理
    }

    private void initSdk() {
        // Hub uses session-token authentication over HTTPS on port 443 with a 10000 ms connection
        // timeout; the domain comes from system property "cyridor.server", else "server.example".
        Hub.builder(appContext)
                .setAuthentication(Hub.Config.AuthType.SESSION_TOKEN)
                .setApiDomain(System.getProperty("cyridor.server", "server.example"))
                .setPort(443)
                .setUseHttps(true)
                .setAppCode("YOUR_APP_CODE")
                .setSessionTokenExpires(true)
                .setHttpConnectionTimeout(10000)
                .init();

        PTService.setForegrondServiceEnabled(true);

        PTChatManager.setRTCEnabled(true);

        // chatManager is fetched unconditionally; callManager only when RTC is enabled, which
        // setRTCEnabled(true) above has just ensured.
        chatManager = PTChatManager.getInstance(getApplicationContext());

        if (PTChatManager.isRTCEnabled()) {
            callManager = PTCallManager.getInstance(getApplicationContext());
            callManager.setVideoEnabled(false);

            // The activity is started from the application context, not an Activity, hence
            // FLAG_ACTIVITY_NEW_TASK; "KeyInitiator" carries whether the local side placed the
            // call.
            callManager.setStartCallingActivityCallback(new PTCallManager.StartCallingActivityCallback() {
                @Override
                public void startCallingActivity(boolean isCaller) {
                    Intent it = new Intent(TimeApplication.this.getApplicationContext(), PTCallActivity.class);
                    it.putExtra("KeyInitiator", isCaller);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TimeApplication.this.getApplicationContext().startActivity(it);
                }
            });
        }


        PTService.setForegrondServiceEnabled(true);
        String mqttServer = System.getProperty("cyridor.server", "server.example:1883"); // host or host:port; the setting points at this machine
        // Splits at the last colon: "server.example:1883" gives server "server.example" and port
        // 1883; a value with no colon is used whole as the host with port 1883.
        int portSep = mqttServer.lastIndexOf(':');
        ClientManager.getInstance(appContext).setServer(portSep < 0 ? mqttServer : mqttServer.substring(0, portSep));
        ClientManager.getInstance(appContext).setPort(portSep < 0 ? 1883 : Integer.parseInt(mqttServer.substring(portSep + 1)));
        ClientManager.getInstance(appContext).setClientIDType(ClientManager.ClientIDType.ClientIDTypeOrigin);

        PopWindowUtil.initPop(appContext);
    }

    public void startChatService() {
        if (chatServiceIntent == null) {
            chatServiceIntent = new Intent(appContext, ChatMessageService.class);
            appContext.startService(chatServiceIntent);
        }
    }

    private PTCallManager callManager;
    private PTChatManager chatManager;

    /**
     * Each list goes to a different PTChatManager setter, and the variable is pointed at a fresh
     * ArrayList each time instead of clearing it, so a list already handed over is not changed
     * afterwards.
     */
    private void initPushSubjects() {
        List<String> combinedSubjects = new ArrayList<>();
        combinedSubjects.add("$#order");
        combinedSubjects.add("$#system");

        combinedSubjects.add("$#following");
        combinedSubjects.add("$#unfollow");

        combinedSubjects.add("$#wallet");
        combinedSubjects.add("$#task");
        combinedSubjects.add("$#taskOrder");
        combinedSubjects.add("$#favo");
        combinedSubjects.add("$#unfavo");

        // The full set of nine subjects, the only list that includes "$#system".
        PTChatManager.setPushSubjects(combinedSubjects);


        // Seven of the nine subjects; "$#system" and "$#wallet" are left out here.
        combinedSubjects = new ArrayList<>();
        combinedSubjects.add("$#order");
        combinedSubjects.add("$#task");
        combinedSubjects.add("$#taskOrder");

        combinedSubjects.add("$#following");
        combinedSubjects.add("$#unfollow");
        combinedSubjects.add("$#favo");
        combinedSubjects.add("$#unfavo");
        PTChatManager.setPushSubjectsToKeepOrigin(combinedSubjects);

        // "$#task", "$#following" and "$#unfollow" appear in all three lists, while "$#wallet"
        // appears only in the first and this one.
        combinedSubjects = new ArrayList<>();
        combinedSubjects.add("$#task");
        combinedSubjects.add("$#following");
        combinedSubjects.add("$#unfollow");
        combinedSubjects.add("$#wallet");

        // 不需要保存到消息表的Push subjects
        PTChatManager.setSkipDBPushSubjects(combinedSubjects);
    }

    /**
     * 添加Activity到容器中
     *
     * @param activity
     */
    public void addActivity(Activity activity) {
        // Duplicates are ignored, so each activity is held once however often it registers.
        if (activityStack.contains(activity))
            return;

        activityStack.add(activity);
    }

    /**
     * single task activities will be finished manually
     * @param activity
     */
    public void addSingleTaskActivity(Activity activity) {
        if (singleTaskActivities.contains(activity)) {
            return;
        }
        singleTaskActivities.add(activity);
    }

    /**
     * 从列表中移除并结束Activity
     * @param activity
     */
    public void removeActivity(Activity activity) {
        // Only activities held in the list are finished; an unlisted activity is neither removed
        // nor finished.
        if (activityStack.contains(activity)) {
            activityStack.remove(activity);
            activity.finish();
        }
    }

    public void finishAllActivities() {
        // Each activity is finished but stays in activityStack; only removeActivity takes entries
        // out.
        for (Activity activity: activityStack) {
            activity.finish();
        }
    }

    public void finishSingleTaskActivities() {
        for (Activity activity: singleTaskActivities) {
            activity.finish();
        }
    }

    public static Map<String, Long> alarmTimes;

    /**
     * Non-null only between a successful startAlarm setup and stopAlarm, which also runs from the
     * completion listener.
     */
    private MediaPlayer alarmPlayer;
    public void startAlarm() {
        Log.i(TAG, "startAlarm");
        // Does nothing while alarmPlayer is non-null; stopAlarm, or a muted stream below, sets it
        // back to null.
        if (alarmPlayer == null) {
            alarmPlayer = new MediaPlayer();
            Log.i(TAG, "startAlarm 111");
            try {
                // Builds an android.resource URI from the package name and the raw resource id of
                // alarmcount1.
                Uri uri = Uri.parse("android.resource://" + appContext.getPackageName() + "/" + R.raw.alarmcount1);
                Log.i(TAG, "startAlarm uri=" + uri);
                alarmPlayer.setDataSource(getApplicationContext(), uri);
                Log.i(TAG, "startAlarm 222");
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "startAlarm 333");
            }

            AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            // The audio mode is switched to ringtone before the volume check, so it stays switched
            // even when the method returns early for a muted stream.
            audioManager.setMode(AudioManager.MODE_RINGTONE);
            Log.i(TAG, "startAlarm 444");
            // With notification volume 0 the player is released and nulled, so the next startAlarm
            // tries again from scratch.
            if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) {
                alarmPlayer.release();
                alarmPlayer = null;
                return;
            }
            Log.i(TAG, "startAlarm 555");
            alarmPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            // With looping off the completion listener fires once per play, and stopAlarm then
            // releases the player so a later startAlarm can play again.
            alarmPlayer.setLooping(false);
            alarmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopAlarm();
                }
            });
            // prepare runs synchronously; a failure is only logged and start is still called.
            try {
                alarmPlayer.prepare();
                Log.i(TAG, "startAlarm 666");
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "startAlarm 777");
            }
            alarmPlayer.start();
            Log.i(TAG, "startAlarm 888");
        }
    }

    public void stopAlarm() {
        Log.i(TAG, "stopAlram 111");
        // When alarmPlayer is already null nothing happens, so the completion listener and a
        // direct call can both reach this.
        if (alarmPlayer != null) {
            if (alarmPlayer.isPlaying()) {
                alarmPlayer.stop();
            }
            alarmPlayer.release();
            alarmPlayer = null;
            Log.i(TAG, "stopAlram 222");
        }
    }

    @Override
    public void onTerminate() {
        // 程序终止的时候执行
        stopChatService();
        super.onTerminate();
    }

    /**
     * 清除保存的登录信息（账号、密码和已登录标记）
     */
    public void clearLoginInfo() {
        // commit writes the "u_info" clear synchronously before the "isLogined" flag is set to
        // false through SharedPrefsUtil.
        appContext.getSharedPreferences("u_info", Context.MODE_PRIVATE).edit().clear().commit();
        SharedPrefsUtil.putBoolean(appContext, "isLogined", false);
    }

    /**
     * 退出登录前停止聊天服务
     */
    public void prepareLogout() {
        // Logout preparation here consists only of stopping the chat service.
        stopChatService();
    }

    public void stopChatService() {
        // Nulling the intent after stopService lets a later startChatService start the service
        // again.
        if (chatServiceIntent != null) {
            appContext.stopService(chatServiceIntent);
            chatServiceIntent = null;
        }
    }
}
