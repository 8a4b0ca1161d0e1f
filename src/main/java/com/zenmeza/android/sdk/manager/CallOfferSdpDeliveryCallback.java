/*
 * Logs the result of every offer SDP send; only a failed send acts, by asking the shared
 * PTCallManager to disconnect with an error.
 */
package com.zenmeza.android.sdk.manager;

import android.util.Log;

import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;

class CallOfferSdpDeliveryCallback extends PTMessageDeliveryCallback
{
    final PTCallManager manager;

    CallOfferSdpDeliveryCallback( PTCallManager manager )
    {
        this.manager = manager;
    }

    /**
     * Unlike the 106 and 108 callbacks, a failed delivery here ends the connection with code 3035.
     */
    public void onActionPerformed( boolean r, PTMessage.MessageStatus userStatus)
    {

        // A successful send only logs here and starts no timeout checker, unlike the setup
        // callback, which waits 10000 ms after success.
        Log.e("PTRTCManager", "publish r="+r);
        if(!r)
        {
            manager.disconnectWithErrorMessage("Failed to establish the connection, please try it again later. (3035)");

        }
    }
}
