/*
 * Runnable holding an IDLEState. It ends the call through that state's manager with the busy error
 * text (3051).
 */
package com.zenmeza.android.sdk.manager;

class CallIdleBusyRunnable
	implements Runnable
{
	final PTCallManager.IDLEState owner;

	CallIdleBusyRunnable( PTCallManager.IDLEState owner )
	{
		this.owner = owner;
	}

	public void run()
		{
		        owner.manager.disconnectWithErrorMessage("The user is busy, please try it again later. (3051)");

		}
	}
