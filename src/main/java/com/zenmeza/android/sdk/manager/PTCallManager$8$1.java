package com.zenmeza.android.sdk.manager;

class PTCallManager$8$1 implements PTCallManager.TimeoutAction
{
    final PTCallManager$8 owner;

    PTCallManager$8$1( PTCallManager$8 owner )
    {
        this.owner = owner;
    }

    /**
     * The initiator stopped waiting for a connection after the remote SDP arrived; the call ends
     * with 3025.
     */
    public void timeout() 
    {
        owner.manager.disconnectWithErrorMessage("Failed to establish the connection, please try it again later. (3025)");
    }
}
