/*
 * Runnable that adds one remote ICE candidate to the manager's peer connection client.
 */
package com.zenmeza.android.sdk.manager;

import android.util.Log;

import org.webrtc.IceCandidate;

class CallRemoteIceCandidateRunnable
	implements Runnable
{
	final PTCallManager manager;
	final IceCandidate candidate;

	CallRemoteIceCandidateRunnable( PTCallManager manager, IceCandidate candidate )
	{
		this.manager = manager;
		this.candidate = candidate;
	}

	public void run()
		{
		    // A candidate that arrives before peerConnectionClient exists is logged and dropped.
		    // It is not queued, so it is lost for this call.
		    if( manager.peerConnectionClient == null )
			    {
				    Log.e("PTRTCManager", "Received ICE candidate for non-initilized peer connection.");
				    return;
			    }
		    manager.peerConnectionClient.addRemoteIceCandidate( candidate );
		}
	}
