/*
 * Timeout action that ends the call with the busy error text (3059) when its checker expires. It
 * reads no state besides the manager.
 */
package com.zenmeza.android.sdk.manager;

class CallBusyTimeoutAction implements PTCallManager.TimeoutAction
{
    final PTCallManager manager;

    CallBusyTimeoutAction( PTCallManager manager )
    {
        this.manager = manager;
    }

    public void timeout()
    {
        manager.disconnectWithErrorMessage("The user is busy, please try it again later. (3059)");
    }
}
