/*
 * Runnable that sends a session description through the manager. It logs the description's type
 * and the delay given at construction.
 */
package com.zenmeza.android.sdk.manager;

import org.webrtc.SessionDescription;

class CallLocalSdpRunnable
	implements Runnable
{
    final PTCallManager manager;
    final SessionDescription sdp;
    final long delta;

    CallLocalSdpRunnable( PTCallManager manager, SessionDescription sdp, long delta )
    {
        this.manager = manager;
        this.sdp = sdp;
        this.delta = delta;
    }

    public void run()
    {
       manager.logAndToast((new StringBuilder()).append("Sending ").append(sdp.type).append(", delay=").append(delta).append("ms").toString());
	    // The role picks the message: an initiator sends the description as an offer, anyone else
	    // as an answer. The description's own type is only logged and never checked here.
	    if(manager.bInitiator)
		    manager.sendOfferSdp( sdp );
	    else
    	    manager.sendAnswerSdp( sdp );
    }
}
