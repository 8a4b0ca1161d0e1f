/*
 * Runnable holding an IDLEState. It ends the call through that state's manager with the
 * connection-failed error text (3050).
 */
package com.zenmeza.android.sdk.manager;

class CallIdleConnectFailedRunnable
	implements Runnable
{
	final PTCallManager.IDLEState owner;

	CallIdleConnectFailedRunnable( PTCallManager.IDLEState owner )
	{
		this.owner = owner;
	}

	public void run()
		{
		        owner.manager.disconnectWithErrorMessage("Failed to establish the connection, please try it again later. (3050)");

		}
	}
