/*
 * Receives raw messages from the server client and copies any TURN url, username and password from
 * the extension data into the manager. It then wraps the message in a PTSipMessage and posts it
 * through the manager with what set to 3, the value CallSipMessageHandler checks for. The rest of
 * the handling therefore runs wherever the manager's sendMessage delivers, not on the calling
 * thread.
 */
package com.zenmeza.android.sdk.manager;

import android.os.Message;
import android.util.Log;

import com.zenmeza.android.sdk.model.message.PTSipMessage;
import com.zenmeza.android.sdk.network.ClientManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class CallSipReceiveCallback
	implements ClientManager.ReceiveMessageCallback
{
    final CallServerConnectionReceiver owner;

    CallSipReceiveCallback( CallServerConnectionReceiver owner )
    {
        this.owner = owner;
    }

    public void receiveMessage( final String identifier, final String from, final String message,
                                final Object msg, final long timestamp, final Object ext)
		{
		    Log.e("PTRTCManager", "receiveMessage from="+from);
		    Log.e("PTRTCManager", "receiveMessage body="+msg);
		    Log.e("PTRTCManager", "receiveMessage timestamp="+timestamp);
		    Log.e("PTRTCManager", "receiveMessage ext="+ext);

			// Extension data may be a HashMap or a JSONObject; any other type, or null, leaves the
			// TURN fields unchanged. Each key is optional, so a message holding only "url" updates
			// the URL and keeps the earlier username and password.
			if(ext!=null && (ext instanceof HashMap) ) {
				HashMap map = (HashMap)ext;
				if(map.containsKey("url"))
					owner.manager.turnUrl = (String)map.get("url");

				if(map.containsKey("username"))
					owner.manager.turnUsername = (String)map.get("username");

				if(map.containsKey("password"))
					owner.manager.turnPassword = (String)map.get("password");

				Log.e("PTRTCManager", "ice turnUrl="+owner.manager.turnUrl);
				Log.e("PTRTCManager", "ice turnUsername="+owner.manager.turnUsername);
				// Only whether a password is set is logged, never its value.
				Log.e("PTRTCManager", "ice turnPassword set="+(owner.manager.turnPassword!=null));
			} else if(ext!=null && (ext instanceof JSONObject) ) {
				JSONObject map = (JSONObject)ext;
				if(map.has("url")) {
					try {
						owner.manager.turnUrl = map.getString("url");
						// In the JSONObject branch each key that is read is removed from ext, so
						// the ext later passed to parseMessageFromServer no longer holds these
						// fields. The HashMap branch leaves them in place.
						map.remove("url");
					}catch (JSONException e) {
						// A value that getString cannot read is logged and skipped; the field
						// keeps its earlier value and the key stays in ext.
						e.printStackTrace();
					}
				}

				if(map.has("username")) {
					try {
						owner.manager.turnUsername = map.getString("username");
						map.remove("username");
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if(map.has("password")) {
					try {
						owner.manager.turnPassword = map.getString("password");
						map.remove("password");
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}

				Log.e("PTRTCManager", "ice turnUrl="+owner.manager.turnUrl);
				Log.e("PTRTCManager", "ice turnUsername="+owner.manager.turnUsername);
				Log.e("PTRTCManager", "ice turnPassword set="+(owner.manager.turnPassword!=null));
			}

		    PTSipMessage mtqqMessage = new PTSipMessage( );
		    // The message string parameter is not passed on; the body comes from msg and is tagged
		    // with the type "sip".
		    mtqqMessage.parseMessageFromServer( identifier, from, msg, "sip", timestamp ,ext);

		    Message message1 = owner.manager.obtainMessage( );
		    message1.what = 3;
		    message1.obj = mtqqMessage;
		    owner.manager.sendMessage( message1 );
		}

	/**
	 * Returns the same "sip" type string that is passed to parseMessageFromServer above.
	 */
	public String getType( )
		{
		    return "sip";
		}
	}
