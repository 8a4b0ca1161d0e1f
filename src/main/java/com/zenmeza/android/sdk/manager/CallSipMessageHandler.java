/*
 * Handler that takes messages posted with what equal to 3 and passes the PTSipMessage in obj to
 * the manager's receiveMessage. CallSipReceiveCallback posts messages with that same value.
 */
package com.zenmeza.android.sdk.manager;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenmeza.android.sdk.model.message.PTSipMessage;

class CallSipMessageHandler extends Handler
{
	final PTCallManager manager;

	CallSipMessageHandler( PTCallManager manager )
	{
		this.manager = manager;
	}

	@Override
	public void handleMessage( Message msg )
	{
		Log.e("PTRTCManager", "handleMessage msg.what="+msg.what);
		Log.e("PTRTCManager", "handleMessage msg.obj="+msg.obj);
		// Other what values and a null obj are only logged. Every message is still passed on to
		// the base handler afterward.
		if(msg.what==3 && msg.obj!=null){
			PTSipMessage mtqqMessage = (PTSipMessage)msg.obj;
			manager.receiveMessage( mtqqMessage );
		}
		
		super.handleMessage( msg );
	}
}
