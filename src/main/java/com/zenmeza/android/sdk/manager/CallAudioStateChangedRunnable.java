/*
 * Runnable that forwards an audio state change to the manager's onAudioManagerChangedState, so the
 * call can run on whichever thread executes it.
 */
package com.zenmeza.android.sdk.manager;

class CallAudioStateChangedRunnable
	implements Runnable
{
	final PTCallManager manager;

	CallAudioStateChangedRunnable( PTCallManager manager )
	{
		this.manager = manager;
	}

	public void run()
		{
		    manager.onAudioManagerChangedState();
		}
	}
