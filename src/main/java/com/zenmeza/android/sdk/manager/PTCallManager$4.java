package com.zenmeza.android.sdk.manager;

class PTCallManager$4
	implements Runnable
{
	final PTCallManager manager;

	PTCallManager$4( PTCallManager manager )
	{
		this.manager = manager;
	}

	/**
	 * Defers the audio manager state change to the thread running this Runnable.
	 */
	public void run()
		{
		    manager.onAudioManagerChangedState();
		}
	}
