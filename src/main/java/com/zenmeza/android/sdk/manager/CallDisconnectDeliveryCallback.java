/*
 * Delivery callback for the disconnect message. It logs the publish result and, on failure, logs
 * one more error line. It never touches call state or timeouts, so a failed send has no effect
 * beyond the log.
 */
package com.zenmeza.android.sdk.manager;

import android.util.Log;

import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;

class CallDisconnectDeliveryCallback extends PTMessageDeliveryCallback
{
    final PTCallManager manager;

    CallDisconnectDeliveryCallback( PTCallManager manager )
    {
        this.manager = manager;
    }

    public void onActionPerformed( boolean r, PTMessage.MessageStatus userStatus)
    {

        Log.e("PTRTCManager", "publish r="+r);
        if(!r)
        {
            Log.e("PTRTCManager", "Failed to send connection message (disconnectFromRoom)");
        }
    }
}
