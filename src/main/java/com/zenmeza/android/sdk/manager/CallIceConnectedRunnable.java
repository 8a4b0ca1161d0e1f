/*
 * Runnable run when ICE connects. It logs the delay that was passed in, sets the manager's
 * iceConnected flag and then calls callConnected.
 */
package com.zenmeza.android.sdk.manager;

class CallIceConnectedRunnable
	implements Runnable
{
    final PTCallManager manager;
    final long delta;

    CallIceConnectedRunnable( PTCallManager manager, long delta )
    {
        this.manager = manager;
        this.delta = delta;
    }

    public void run()
    {
       manager.logAndToast((new StringBuilder()).append("ICE connected, delay=").append(delta).append("ms").toString());
	    // The flag is set before callConnected runs, so that method already sees iceConnected as
	    // true.
	    manager.iceConnected = true;
        manager.callConnected();
    }
}
