/*
 * Runnable that delivers one state change, with its optional info object, to each listener in the
 * manager's stateChangedListeners, in the list's iteration order.
 */
package com.zenmeza.android.sdk.manager;

class CallStateChangeRunnable
	implements Runnable
{
    final PTCallManager manager;
    final int state;
    final Object info;

    CallStateChangeRunnable( PTCallManager manager, int state, Object info )
    {
        this.manager = manager;
        this.state = state;
        this.info = info;
    }

    public void run()
    {
       for( PTCallManager.OnStateChangeListener listener : manager.stateChangedListeners )
		    listener.onCallStateChanged( state, info );
    }
}
