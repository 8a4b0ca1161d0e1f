/*
 * Runnable that ends the call after a connection error. It builds the message from fixed text, the
 * code 3026 and the given description; for example, the description "timeout" yields "Connection
 * error. (3026)\ntimeout".
 */
package com.zenmeza.android.sdk.manager;

class CallConnectionErrorRunnable
	implements Runnable
{
    final PTCallManager manager;
    final String description;

    CallConnectionErrorRunnable( PTCallManager manager, String description )
    {
        this.manager = manager;
        this.description = description;
    }

    public void run()
    {

	    manager.disconnectWithErrorMessage(
		    (new StringBuilder()).append("Connection error. (").append("3026").append(")\n").append(description).toString());
    }
}
