/*
 * Runnable that carries signaling parameters to the manager's onConnectedToRoomInternal. The
 * parameters are captured at construction, so a later run on another thread passes the same
 * values.
 */
package com.zenmeza.android.sdk.manager;

import com.zenmeza.android.sdk.rtc.AppRTCClient;

class CallConnectedToRoomRunnable
	implements Runnable
{
    final PTCallManager manager;
    final AppRTCClient.SignalingParameters params;

    CallConnectedToRoomRunnable( PTCallManager manager, AppRTCClient.SignalingParameters params )
    {
        this.manager = manager;
        this.params = params;
    }

    public void run()
    {
        manager.onConnectedToRoomInternal(params);
    }
    }
