/*
 * Timeout action armed by CallAnswerSdpDeliveryCallback. When the waiting-connected checker
 * expires, it ends the call through that callback's manager with the 3039 error text.
 */
package com.zenmeza.android.sdk.manager;

class CallAnswerSdpTimeoutAction implements PTCallManager.TimeoutAction
{
    final CallAnswerSdpDeliveryCallback owner;

    CallAnswerSdpTimeoutAction( CallAnswerSdpDeliveryCallback owner )
    {
        this.owner = owner;
    }

    public void timeout() 
    {
        owner.manager.disconnectWithErrorMessage("Failed to establish the connection, please try it again later. (3039)");
    }
}
