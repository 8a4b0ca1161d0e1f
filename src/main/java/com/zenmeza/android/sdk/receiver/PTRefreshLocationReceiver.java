package com.zenmeza.android.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenmeza.android.sdk.manager.PTChatManager;

/**
 * Fired by the repeating alarm of PTChatManager.enableLocationTracker: reads the device position,
 * which reaches the tracker's callback when it changed.
 */
public class PTRefreshLocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PTChatManager.getInstance(context).getLocation();
    }
}
