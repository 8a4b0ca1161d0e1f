/*
 * Delivery callback for a sent local ICE candidate. It logs the publish result and, on failure,
 * logs one more error line. Call state and timeout checkers are left unchanged whatever the
 * outcome.
 */
package com.zenmeza.android.sdk.manager;

import android.util.Log;

import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;

class CallIceCandidateDeliveryCallback extends PTMessageDeliveryCallback
{
    final PTCallManager manager;

    CallIceCandidateDeliveryCallback( PTCallManager manager )
    {
        this.manager = manager;
    }

    public void onActionPerformed( boolean r, PTMessage.MessageStatus userStatus)
    {

        Log.e("PTRTCManager", "publish r="+r);
        if(!r)
        {

            Log.e("PTRTCManager", "Failed to send connection message when sendLocalIceCandidate");
        }

    }
}
