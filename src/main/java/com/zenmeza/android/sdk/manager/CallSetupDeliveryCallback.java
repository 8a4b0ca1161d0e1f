/*
 * Delivery callback for the call setup message. Success arms a 10000 ms checker whose kind depends
 * on the caller's role. Failure ends the call with the 3021 text.
 */
package com.zenmeza.android.sdk.manager;

import android.util.Log;

import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;

class CallSetupDeliveryCallback extends PTMessageDeliveryCallback
{
    final PTCallManager manager;

    CallSetupDeliveryCallback( PTCallManager manager )
    {
        this.manager = manager;
    }

    public void onActionPerformed( boolean r, PTMessage.MessageStatus userStatus)
    {

        Log.e("PTRTCManager", "publish r="+r);
        if(r) {

            // An initiator arms the waiting-ack checker and a callee the waiting-SDP-and-ICE
            // checker. Both run CallSetupTimeoutAction, which picks its error text by the same
            // bInitiator flag.
            manager.addTimeoutChecker( manager.bInitiator?manager.TimeoutChecker_WaitingAck:manager.TimeoutChecker_WaitingSdpAndIce,
                    manager.bInitiator?10000:10000, new CallSetupTimeoutAction(this));

        } else
        {
            manager.disconnectWithErrorMessage("Failed to establish the connection, please try it again later. (3021)");

        }
    }
}
