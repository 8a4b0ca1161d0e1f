package com.zenmeza.android.sdk.manager;

class PTCallManager$IDLEState$2
	implements Runnable
{
	final PTCallManager.IDLEState owner;

	PTCallManager$IDLEState$2( PTCallManager.IDLEState owner )
	{
		this.owner = owner;
	}

	/**
	 * Reports the remote user as busy with code 3051 when run from the idle state.
	 */
	public void run()
		{
		        owner.manager.disconnectWithErrorMessage("The user is busy, please try it again later. (3051)");

		}
	}
