/*
 * Timeout action for the setup checker armed by CallSetupDeliveryCallback. It reads bInitiator
 * only when it fires, so an initiator gets the offline text (3022) and a callee the
 * connection-failed text (3023).
 */
package com.zenmeza.android.sdk.manager;

class CallSetupTimeoutAction implements PTCallManager.TimeoutAction
{
    final CallSetupDeliveryCallback owner;

    CallSetupTimeoutAction( CallSetupDeliveryCallback owner )
    {
        this.owner = owner;
    }

    public void timeout() 
    {
        if(owner.manager.bInitiator)
            owner.manager.disconnectWithErrorMessage("The user is offline, please try it again later. (3022)");	
        else
            owner.manager.disconnectWithErrorMessage("Failed to establish the connection, please try it again later. (3023)");	
    }
}
