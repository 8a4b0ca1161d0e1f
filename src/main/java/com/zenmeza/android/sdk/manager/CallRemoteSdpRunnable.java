/*
 * Applies a remote session description to the peer connection, then branches on
 * signalingParameters.initiator. A callee either creates the answer at once, if acceptCall is
 * already set, or flags that the user may create it later. Either way it then reports
 * State_IncomingCall and starts the call activity. An initiator instead arms a 60000 ms
 * waiting-connected checker.
 */
package com.zenmeza.android.sdk.manager;

import android.util.Log;

import org.webrtc.SessionDescription;

class CallRemoteSdpRunnable
	implements Runnable
{
	final PTCallManager manager;
	final SessionDescription sdp;
	final long delta;

	CallRemoteSdpRunnable( PTCallManager manager, SessionDescription sdp, long delta )
	{
		this.manager = manager;
		this.sdp = sdp;
		this.delta = delta;
	}

	public void run()
		{
		    // Without a peer connection client the description is logged and dropped, and no state
		    // changes.
		    if( manager.peerConnectionClient == null )
			    {
				    Log.e("PTRTCManager", "Received remote SDP for non-initilized peer connection.");
				    return;
			    }
		    manager.logAndToast((new StringBuilder()).append("Received remote ").append(sdp.type).append(", delay=").append(delta).append("ms").toString());
		    manager.peerConnectionClient.setRemoteDescription( sdp );
		    if( !manager.signalingParameters.initiator )
			{
				manager.logAndToast("Creating ANSWER...");
				// With acceptCall set, the answer is created here and allowUserCreateAnswer is
				// cleared; otherwise the flag is set and the answer waits.
				if(manager.acceptCall) {
					manager.allowUserCreateAnswer = false;
					manager.peerConnectionClient.createAnswer();
				} else
					manager.allowUserCreateAnswer = true;

				manager.onStateChange( PTCallManager.State_IncomingCall, null );

				manager.startCallActivity( false );
				
		    } else
		    {
			    // After receiving the remote description, an initiator gets 60000 ms to connect
			    // before CallRemoteSdpTimeoutAction ends the call.
			    manager.addTimeoutChecker(manager.TimeoutChecker_WaitingConnected, 60000, new CallRemoteSdpTimeoutAction(this));
		    	
		    }
		}
	}
