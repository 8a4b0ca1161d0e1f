/*
 * Declares a broadcast receiver whose onReceive does no work, so a delivered intent leaves all
 * state unchanged.
 */
package com.cyridor.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * MQTT链接或者断开广播
 */
public class MQTTConnectChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
