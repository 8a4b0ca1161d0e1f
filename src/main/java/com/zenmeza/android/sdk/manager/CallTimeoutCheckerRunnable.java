/*
 * Fires a timeout checker by id. It looks up the action in checkMap, removes the checker and then
 * runs the action if one was found. A null result, with no action stored under the id, makes the
 * run do nothing.
 */
package com.zenmeza.android.sdk.manager;

class CallTimeoutCheckerRunnable
	implements Runnable
{
    final PTCallManager manager;
    final String checkerID;

    CallTimeoutCheckerRunnable( PTCallManager manager, String checkerID )
    {
        this.manager = manager;
        this.checkerID = checkerID;
    }

    public void run()
    {
       PTCallManager.TimeoutAction action = manager.checkMap.get(checkerID);

       // Removal comes before timeout, so a new checker armed under the same id by the action is
       // not cleared by this removal.
       manager.removeTimeoutChecker(checkerID);

       if(action!=null)
           action.timeout();

    }
}
