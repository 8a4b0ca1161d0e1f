/*
 * Reacts to whether a published message was delivered. Success arms the manager's
 * waiting-connected checker for 10000 ms with a CallAnswerSdpTimeoutAction. Failure ends the call
 * at once with the 3038 error text.
 */
package com.zenmeza.android.sdk.manager;

import android.util.Log;

import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;

class CallAnswerSdpDeliveryCallback extends PTMessageDeliveryCallback
{
    final PTCallManager manager;

    CallAnswerSdpDeliveryCallback( PTCallManager manager )
    {
        this.manager = manager;
    }

    public void onActionPerformed( boolean r, PTMessage.MessageStatus userStatus)
    {

        Log.e("PTRTCManager", "publish r="+r);
        if(r) {
            // If no connection arrives within 10000 ms of a successful publish, the checker runs
            // CallAnswerSdpTimeoutAction, which ends the call with the 3039 text.
            manager.addTimeoutChecker(manager.TimeoutChecker_WaitingConnected, 10000, new CallAnswerSdpTimeoutAction(this));

        } else
        {
            manager.disconnectWithErrorMessage("Failed to establish the connection, please try it again later. (3038)");

        }
    }
}
