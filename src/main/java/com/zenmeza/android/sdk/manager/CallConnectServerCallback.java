/*
 * Callback for the result of a server connect request. It only logs whether the request succeeded,
 * ignores the response object and changes no manager state.
 */
package com.zenmeza.android.sdk.manager;

import android.util.Log;

import com.zenmeza.android.sdk.network.ActionCallBack;

class CallConnectServerCallback
	extends ActionCallBack
{
	final PTCallManager manager;

	CallConnectServerCallback( PTCallManager manager )
	{
		this.manager = manager;
	}

	public void onActionPerformed( boolean r, Object response )
		{
		    Log.e("PTRTCManager", "mtqqManager.connectServer r="+r);

		}
	}
