/*
 * Timeout action armed by CallRemoteSdpRunnable for an initiator. When the 60000 ms wait expires,
 * it ends the call with the 3025 error text.
 */
package com.zenmeza.android.sdk.manager;

class CallRemoteSdpTimeoutAction implements PTCallManager.TimeoutAction
{
    final CallRemoteSdpRunnable owner;

    CallRemoteSdpTimeoutAction( CallRemoteSdpRunnable owner )
    {
        this.owner = owner;
    }

    public void timeout() 
    {
        owner.manager.disconnectWithErrorMessage("Failed to establish the connection, please try it again later. (3025)");
    }
}
