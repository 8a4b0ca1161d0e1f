/*
 * Delivery callback for the connection message labelled 106. It logs the publish result and, on
 * failure, logs an extra error line. Call state and timeout checkers are left untouched whatever
 * the outcome.
 */
package com.zenmeza.android.sdk.manager;

import android.util.Log;

import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;

class CallMessage106DeliveryCallback extends PTMessageDeliveryCallback
{
    final PTCallManager manager;

    CallMessage106DeliveryCallback( PTCallManager manager )
    {
        this.manager = manager;
    }

    public void onActionPerformed( boolean r, PTMessage.MessageStatus userStatus)
    {

        Log.e("PTRTCManager", "publish r="+r);
        if(!r)
        {

            Log.e("PTRTCManager", "Failed to send connection message 106");
        }

    }
}
