/*
 * Handles the result of the chat login started by loginHxUser. It sets connecting to true on every
 * path, logs the outcome, and dismisses the dialog. On failure it writes any error text to the log
 * file.
 */
package com.cyridor.app.utils;

import android.util.Log;

import com.zenmeza.android.sdk.network.ActionCallBack;

final class MqttConnectCallback extends ActionCallBack {
    public void onActionPerformed(boolean r, Object error) {
        MqttLoginUtils.connecting = true;
        Log.i("PTKeepAliveHandler", "mqtt connect r=" + r + " | error=" + error);
        DialogUtils.dismissDialog();
        if (r == false) {
            if (error != null) {
                FileWriteUtils.writeLog(error.toString());
            }
        } else {
            MqttLoginUtils.connecting = true;
        }
    }
}
