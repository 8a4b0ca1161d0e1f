/*
 * Runnable for ICE disconnection. It logs the event, clears iceConnected and then ends the call,
 * so endCall already sees the flag as false.
 */
package com.zenmeza.android.sdk.manager;

class CallIceDisconnectedRunnable
	implements Runnable
{
    final PTCallManager manager;

    CallIceDisconnectedRunnable( PTCallManager manager )
    {
        this.manager = manager;
    }

    public void run()
    {
      manager.logAndToast("ICE disconnected");
	    manager.iceConnected = false;
        manager.endCall();        
    }
}
