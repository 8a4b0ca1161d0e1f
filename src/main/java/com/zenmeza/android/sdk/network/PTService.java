/*
 * Extends Paho's Android MqttService with an optional foreground mode that holds a partial wake
 * lock and shows an ongoing notification. A static flag records whether foreground mode is wanted:
 * setForegrondServiceEnabled applies it at once to a running instance, and onStartCommand turns it
 * on at each start when the flag is set. The static instance is set in onCreate and cleared in
 * onDestroy, so getInstance returns null whenever no service is alive.
 */
package com.zenmeza.android.sdk.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import org.eclipse.paho.android.service.MqttService;

public class PTService extends MqttService {

    private static PTService instance = null;
    private boolean bForegroundEnabled = false;
    private static boolean isForegroundService = false;
    private PowerManager.WakeLock mSyncWakeLock;
    public static PTService getInstance() {
        return instance;
    }

    /**
     * Safe to call before the service exists; a true flag is then applied by the next
     * onStartCommand.
     */
    public static void setForegrondServiceEnabled(boolean isEnabled) {
        isForegroundService = isEnabled;
        if(null != instance) {
            instance.foregroundEnabled(isEnabled);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(isForegroundService) this.foregroundEnabled(true);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Releases the wake lock and leaves foreground mode before the superclass shuts down;
        // nulling the lock afterwards makes lockCPU build a fresh one next time.
        unlockCPU();
        foregroundEnabled(false);
        mSyncWakeLock  = null;
        super.onDestroy();
    }

    // keep the CPU alive
    public void foregroundEnabled(boolean enabled) {
        // Acts only on a change of state, so repeated calls with the same value neither restart
        // the notification nor acquire the lock twice.
        if (enabled != bForegroundEnabled) {
            if (enabled) {
                lockCPU();

                bForegroundEnabled = true;
                Notification.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // From Android O a notification needs a channel; creating one with an existing
                    // ID leaves it in place, so this can run on every enable.
                    nm.createNotificationChannel(new NotificationChannel("PTService", "PTService", NotificationManager.IMPORTANCE_LOW));
                    builder = new Notification.Builder(this, "PTService");
                } else {
                    builder = new Notification.Builder(this);
                }
                Notification notification = builder.setSmallIcon(android.R.drawable.stat_notify_sync).build();
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                notification.flags |= Notification.FLAG_NO_CLEAR;
                notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
                // startForeground needs a nonzero notification ID, and disabling later removes
                // this notification through stopForeground(true).
                startForeground(1, notification);
            } else {
                unlockCPU();
                bForegroundEnabled = false;
                stopForeground(true);
            }
        }
    }

    public void lockCPU() {
        if(mSyncWakeLock == null) {
            PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mSyncWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PTService");
        }
        // The isHeld check keeps at most one acquisition outstanding, so the single release in
        // unlockCPU frees the lock.
        if (!mSyncWakeLock.isHeld()) mSyncWakeLock.acquire();
    }

    public void unlockCPU() {
        if(mSyncWakeLock != null) {
            if(mSyncWakeLock.isHeld()) mSyncWakeLock.release();
        }
    }

}
