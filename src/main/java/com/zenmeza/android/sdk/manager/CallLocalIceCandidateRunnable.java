/*
 * Runnable that passes one ICE candidate to the manager's sendLocalIceCandidate. It holds the
 * candidate so the send can run later on whichever thread executes it.
 */
package com.zenmeza.android.sdk.manager;

import org.webrtc.IceCandidate;

class CallLocalIceCandidateRunnable
	implements Runnable
{
    final PTCallManager manager;
    final IceCandidate candidate;

    CallLocalIceCandidateRunnable( PTCallManager manager, IceCandidate candidate )
    {
        this.manager = manager;
        this.candidate = candidate;
    }

    public void run()
    {
       manager.sendLocalIceCandidate( candidate );
    }
}
