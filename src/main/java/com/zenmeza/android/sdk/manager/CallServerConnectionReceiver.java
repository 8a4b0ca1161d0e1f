/*
 * Tracks server connection broadcasts and keeps the manager's message callback in step with them.
 * A broadcast tagged with another client id is ignored. When connected, it reports
 * State_Registered and replaces any earlier receive callback with a new CallSipReceiveCallback.
 * When not connected, it ends a call that is neither idle nor connected, reports
 * State_Unregistered and detaches the callback.
 */
package com.zenmeza.android.sdk.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenmeza.android.sdk.network.ClientManager;

class CallServerConnectionReceiver extends BroadcastReceiver
{
	final PTCallManager manager;

	CallServerConnectionReceiver( PTCallManager manager )
	{
		this.manager = manager;
	}

	@Override
	public void onReceive(final Context context, Intent intent )
		{
		    Log.e("PTRTCManager", "mtqqStatusReceiver onReceive");
		    ClientManager mtqqMManager = ClientManager.getInstance(manager.mContext);
		    if( intent != null && mtqqMManager != null)
			    {
				    String curClientId = intent.getStringExtra( "Key_Server_Connection_Change_ClientID" );
				    Log.e("PTRTCManager", "mtqqStatusReceiver clientID="+curClientId);
				    // A missing client id extra counts as this client. Only a non-null id that
				    // differs from the current one stops processing.
				    if(curClientId!=null && !curClientId.equals(mtqqMManager.getCurrentClientId()) ) 
					{
						Log.e("PTRTCManager", "mtqqStatusReceiver return");
						//not this client 
						return;
					}
			    }

		    if( mtqqMManager.isConnected() )
			    {
				    manager.onStateChange( PTCallManager.State_Registered, null );

			        if(manager.messageReceivedCallback != null) {
						Log.e("PTRTCManager", "mtqqStatusReceiver removeReceiveMessageCallback");
                    	// The old callback is removed before the new one is added, so repeated
                    	// connected broadcasts do not leave earlier callbacks registered beside
                    	// the new one.
                    	mtqqMManager.removeReceiveMessageCallback(  manager.messageReceivedCallback );
			        }

					manager.messageReceivedCallback = new CallSipReceiveCallback( this );

			        mtqqMManager.addReceiveMessageCallback(  manager.messageReceivedCallback );

					Log.e("PTRTCManager", "mtqqStatusReceiver addReceiveMessageCallback");
			    } else 
				{
					// Only a call that is in progress but not yet connected is ended here; a
					// connected call keeps running when the server link drops.
					if(   !manager.getCurrentState().equals( manager.idleState)
						&& !manager.isCallConnected()
						) {
						//also end call
        				manager.endCall( );
					} 
				
			        manager.onStateChange( PTCallManager.State_Unregistered, null );

			        if(manager.messageReceivedCallback != null)
				    {
					    mtqqMManager.removeReceiveMessageCallback(  manager.messageReceivedCallback );
					    // Nulled so the next broadcast skips removing a callback that is already
					    // gone.
					    manager.messageReceivedCallback = null;
				    }

			    }
		}
	}
