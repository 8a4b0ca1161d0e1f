/*
 * Reacts to a broadcast by restarting the chat login, but only when the chat manager reports no
 * connection and MqttLoginUtils.connecting is set. A current user holding a name, password and
 * token is logged in with loginHxUser; otherwise autoLogin runs.
 */
package com.cyridor.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.utils.MqttLoginUtils;

public class NetWorkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // An already connected client needs no login, so the receiver stops here.
        if (PTChatManager.getInstance(TimeApplication.getInstance().getApplicationContext()).isConnected()) {
            return;
        }
        if (!MqttLoginUtils.connecting) {
            return;
        }
        if (HubUser.current() == null) {
            MqttLoginUtils.autoLogin();
        } else {
            if (HubUser.current().getName() != null && HubUser.current().getPassword() != null && HubUser.current().getToken() != null) {
                MqttLoginUtils.loginHxUser(HubUser.current());
            } else {
                MqttLoginUtils.autoLogin();
            }
        }
    }
}
