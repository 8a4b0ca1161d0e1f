/*
 * Timeout action whose timeout does nothing, so a checker armed with it simply expires and is
 * removed.
 */
package com.zenmeza.android.sdk.manager;

class CallNoOpTimeoutAction implements PTCallManager.TimeoutAction
{
    final PTCallManager manager;

    CallNoOpTimeoutAction( PTCallManager manager )
    {
        this.manager = manager;
    }

    public void timeout()
    {

    }
}
