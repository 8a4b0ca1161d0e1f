/*
 * Receives the asynchronous result of an MQTT connect, disconnect, subscribe, unsubscribe or
 * publish request through Paho's IMqttActionListener callbacks. Each instance is bound to one
 * Action, and onSuccess or onFailure switches on it to a private handler of the same name; the
 * overloads that take a Throwable handle failure. Every handler looks up the Connection for
 * clientHandle in the shared Connections registry and, if one is found, appends a text entry to it
 * and, for connect and disconnect, sets a new status. When a requestID was given, the handler then
 * reports success or failure to the injected ClientManager, or to ClientManager.getInstance when
 * none was injected.
 */
package com.zenmeza.android.sdk.network;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * <p>
 * Listen for the results of a connection or subscription action
 */
public class ActionListener implements IMqttActionListener {

	// an Android context
	private Context context;

	/*
	 * sets what type of action this listener is listening to
	 */
	public enum Action {
		/**
		 * Selects which pair of handlers onSuccess and onFailure run: publish handlers read two
		 * entries of additionalArgs, subscribe and unsubscribe handlers read one, and connect and
		 * disconnect read none.
		 */
		CONNECT, DISCONNECT, SUBSCRIBE, PUBLISH, UNSUBSCRIBE
	}

	// the type of action being listened to
	private Action action;

	// the client being acted upon
	private String clientHandle;

	// the arguments passed before the action took place
	private String[] additionalArgs;

	/**
	 * Key passed back through ClientManager.handleActionResult; while it is null, no handler
	 * reports its outcome.
	 */
	private String requestID;

    /**
     * May be null, in which case every handler falls back to the ClientManager singleton for the
     * stored context.
     */
    private ClientManager mClientManager;

	/**
	 * Leaves requestID null, so listeners built this way only update the Connection's log and
	 * status and never call handleActionResult.
	 */
	protected ActionListener(Context context, Action action,
			String clientHandle, ClientManager mClientManager, String... additionalArgs) {
		this.context = context;
		this.action = action;
		this.clientHandle = clientHandle;
		this.additionalArgs = additionalArgs;
        this.mClientManager = mClientManager;
	}

    /**
     * The requestID given here is echoed back with true or false once the action completes,
     * letting the caller match the outcome to its request.
     */
    public ActionListener(Context context, Action action,
                          String clientHandle, String requestID, ClientManager mClientManager, String... additionalArgs) {
        this.context = context;
        this.action = action;
        this.clientHandle = clientHandle;
        this.additionalArgs = additionalArgs;
        this.requestID = requestID;
        this.mClientManager = mClientManager;
    }

	/*
	 * The action associated with this listener has been successful.
	 *
	 * @see
	 * org.eclipse.paho.client.mqttv3.IMqttActionListener#onSuccess(org.eclipse
	 * .paho.client.mqttv3.IMqttToken)
	 */
	@Override
	public void onSuccess(IMqttToken asyncActionToken) {
		// Each case maps one Action to its success handler; all five values have a case, so the
		// default branch is never reached.
		switch (action) {
			case CONNECT:
				connect();
				break;
			case DISCONNECT:
				disconnect();
				break;
			case SUBSCRIBE:
				subscribe();
				break;
			case UNSUBSCRIBE:
				unsubscribe();
				break;
			case PUBLISH:
				publish();
				break;
			default:
				break;
		}
	}

	private void publish() {
		Log.e("ClientManager", "publish success");
		Connection c = Connections.getInstance(context).getConnection(clientHandle);
		// Expects additionalArgs[0] to hold the message and additionalArgs[1] the topic; a publish
		// listener built with fewer than two arguments throws ArrayIndexOutOfBoundsException here,
		// before anything is reported.
		String actionTaken = "Published message: " + additionalArgs[0]
				+ ". to topic: " + additionalArgs[1];
		Notify.toast(context, actionTaken, Toast.LENGTH_SHORT);

		// A missing Connection only skips the log entry; the result is still reported below.
		if (c != null)
			c.addAction(actionTaken);
		if(null != requestID) {
            // Reports success with a null throwable, using the injected manager before the
            // ClientManager.getInstance(context) fallback.
            if(null != mClientManager) mClientManager.handleActionResult(requestID, true, null);
            else ClientManager.getInstance(context).handleActionResult(requestID, true, null);
        }
	}

	private void subscribe() {
		Log.e("ClientManager", "subscribe success");
		// update the Connection associated with this client with the action
		Connection c = Connections.getInstance(context).getConnection(
				clientHandle);
		// Only additionalArgs[0] is read, so a subscribe listener needs at least one argument.
		String actionTaken = "Subscribed to " + additionalArgs[0];
		Notify.toast(context, actionTaken, Toast.LENGTH_SHORT);

		if (c != null)
			c.addAction(actionTaken);
		if(null != requestID) {
            if(null != mClientManager) mClientManager.handleActionResult(requestID, true, null);
            else ClientManager.getInstance(context).handleActionResult(requestID, true, null);
        }
	}

	private void unsubscribe() {
		Log.e("ClientManager", "unsubscribe success");
		Connection c = Connections.getInstance(context).getConnection(
				clientHandle);
		// Same one-argument requirement as subscribe; only the text logged on the Connection
		// differs.
		String actionTaken = "UnSubscribed to " + additionalArgs[0];
		Notify.toast(context, actionTaken, Toast.LENGTH_SHORT);
		if (c != null)
			c.addAction(actionTaken);
		if(null != requestID) {
            if(null != mClientManager) mClientManager.handleActionResult(requestID, true, null);
            else ClientManager.getInstance(context).handleActionResult(requestID, true, null);
        }
	}

	private void disconnect() {
		Log.e("ClientManager", "disconnect success");
		Connection c = Connections.getInstance(context).getConnection(
				clientHandle);
		if (c != null) {
			// The status change happens only while the registry still holds a Connection for
			// clientHandle; the requestID report below runs either way.
			c.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
			c.addAction("Disconnected");
		}
        if(null != requestID) {
            if(null != mClientManager) mClientManager.handleActionResult(requestID, true, null);
            else ClientManager.getInstance(context).handleActionResult(requestID, true, null);
        }
	}

	private void connect() {
		Log.e("ClientManager", "connect success=" + this);
		// update the Connection associated with this client to change the
		// status to connected
		Connection c = Connections.getInstance(context).getConnection(
				clientHandle);
		if (c != null) {
			// Success is the only place the status becomes CONNECTED; a failed connect sets ERROR
			// instead.
			c.changeConnectionStatus(Connection.ConnectionStatus.CONNECTED);
			c.addAction("Client Connected");
		}

        if(null != requestID) {
            if(null != mClientManager) mClientManager.handleActionResult(requestID, true, null);
            else ClientManager.getInstance(context).handleActionResult(requestID, true, null);
        }

	}

	/*
	 * A request for this action has failed
	 *
	 * @see org.eclipse.paho.client.mqttv3.IMqttActionListener#onFailure(org.
	 * eclipse.paho.client.mqttv3.IMqttToken, java.lang.Throwable)
	 */
	@Override
	public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
		// Mirrors onSuccess but passes the Throwable on, so each failure handler can forward it to
		// handleActionResult.
		switch (action) {
			case CONNECT:
				connect(exception);
				break;
			case DISCONNECT:
				disconnect(exception);
				break;
			case SUBSCRIBE:
				subscribe(exception);
				break;
			case UNSUBSCRIBE:
				unsubscribe(exception);
				break;
			case PUBLISH:
				publish(exception);
				break;
			default:
				break;
		}

	}

	private void publish(Throwable exception) {
		Log.e("ClientManager", "publish exception=" + exception);
		Connection c = Connections.getInstance(context)
				.getConnection(clientHandle);
		// Needs the same two arguments as the success path, so a short additionalArgs array fails
		// here too.
		String actionTaken = "Failed to publish message: " + additionalArgs[0]
				+ " to topic: " + additionalArgs[1];
		Notify.toast(context, actionTaken, Toast.LENGTH_SHORT);
		if (c != null)
			c.addAction(actionTaken);

		if(null != requestID) {
            if(null != mClientManager) {
                mClientManager.handleActionResult(requestID, false, exception);

            } else  ClientManager.getInstance(context).handleActionResult(requestID, false, exception);
        }
	}

	private void subscribe(Throwable exception) {
		Log.e("ClientManager", "subscribe exception=" + exception);
		// update the Connection associated with this client with the failed
		// action
		Connection c = Connections.getInstance(context).getConnection(
				clientHandle);
		String actionTaken = "Failed to subscribe to " + additionalArgs[0];
		Notify.toast(context, actionTaken, Toast.LENGTH_SHORT);
		if (c != null)
			c.addAction(actionTaken);
		if(null != requestID) {
            if(null != mClientManager) {
                mClientManager.handleActionResult(requestID, false, exception);
            } else ClientManager.getInstance(context).handleActionResult(requestID, false, exception);
        }
	}

	private void unsubscribe(Throwable exception) {
		Log.e("ClientManager", "unsubscribe exception=" + exception);
		Connection c = Connections.getInstance(context).getConnection(clientHandle);
		String actionTaken = "Failed to unsubscribe to " + additionalArgs[0];
		Notify.toast(context, actionTaken, Toast.LENGTH_SHORT);
		if (c != null)
			c.addAction(actionTaken);

		if(null != requestID) {
            if(null != mClientManager) mClientManager.handleActionResult(requestID, false, exception);
            else ClientManager.getInstance(context).handleActionResult(requestID, false, exception);
        }
	}

	private void disconnect(Throwable exception) {
		Log.e("ClientManager", "disconnect exception=" + exception);
		Connection c = Connections.getInstance(context).getConnection(clientHandle);
		if (c != null) {
			// A failed disconnect still leaves the Connection marked DISCONNECTED, whereas a
			// failed connect marks it ERROR.
			c.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
			c.addAction("Disconnect Failed - an error occured");
		}
		if(null != requestID) {
            if(null != mClientManager) mClientManager.handleActionResult(requestID, false, exception);
            else ClientManager.getInstance(context).handleActionResult(requestID, false, exception);
        }
	}

	private void connect(Throwable exception) {
		Log.e("ClientManager", "connect exception=" + exception);

		// update the Connection associated with this client with the changed status
		Connection c = Connections.getInstance(context).getConnection(clientHandle);
		if (c != null) {
			c.changeConnectionStatus(Connection.ConnectionStatus.ERROR);
			c.addAction("Client failed to connect");
		}

		// Paho's Throwable is forwarded unchanged with false, so the manager receives the original
		// cause.
		if(null != requestID) {
            if(null != mClientManager) mClientManager.handleActionResult(requestID, false, exception);
            else ClientManager.getInstance(context).handleActionResult(requestID, false, exception);
        }
	}
}
