/*
 * Turns each broadcast this receiver gets into a new broadcast with action
 * "fragmentmap_location_repeat", sent through the application context held by TimeApplication.
 */
package com.cyridor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//闹钟广播接收器，在该处发送广播通知
public class AlarmManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intent1 = new Intent();
        intent1.setAction("fragmentmap_location_repeat");
        TimeApplication.getInstance().getApplicationContext().sendBroadcast(intent1);
    }
}
