/*
 * Runnable for a remote hang-up. It logs the event and ends the call through the manager's
 * endCall.
 */
package com.zenmeza.android.sdk.manager;

class CallRemoteHangUpRunnable
	implements Runnable
{
	final PTCallManager manager;

	CallRemoteHangUpRunnable( PTCallManager manager )
	{
		this.manager = manager;
	}

	public void run()
	{
		manager.logAndToast("Remote end hung up; dropping PeerConnection");
		manager.endCall();
	}
	}
