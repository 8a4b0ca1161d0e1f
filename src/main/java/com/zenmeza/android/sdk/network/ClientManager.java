/*
 * Runs one MQTT client session through the Eclipse Paho Android client. connectServer builds the
 * broker URI and connect options from stored preferences, then either reuses a Connection cached
 * in Connections or creates and registers a new one. Each connect, subscribe, publish or
 * disconnect request stores its callback under a random ID in actionCallbacks; handleActionResult
 * or the ten-second checkTimeout task answers it, and whichever finds the entry first removes it.
 * Incoming payloads enter through onReceiveMessage: "status" payloads are handled at once, and the
 * rest are parsed on the Handler thread, checked against PTMessageIDDao for duplicates and passed
 * to the registered listeners. Status changes of the current connection are rebroadcast as an
 * Intent carrying the client ID and the last error, and that error is sent only once.
 */
package com.zenmeza.android.sdk.network;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.zenmeza.android.sdk.db.PTMessageIDDao;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;
import com.zenmeza.android.sdk.model.message.PTPushMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ClientManager {
	
	/**
	 * Log tag, and also the monitor in hasReceivedMessage; string literals are interned, so every
	 * ClientManager instance shares that one lock.
	 */
	public final static String TAG = "ClientManager";
	/**
	 * Fallback host for getServer when the "Mqtt" preferences hold no "server" entry; Port plays
	 * the same role for getPort.
	 */
	private static final String Server = "mqtt.example";
	private static final int Port = 1883;
	public static boolean ConnectionPersistenceEnabled = false;
	public static final boolean enabled = true;
	private static final boolean isUsingSSL = false;
	private static final String SSL_Key = null;
	private static final String LastWillMessage = null;
	private static final String LastWillTopic = null;
	private static final Integer LastWillQos = 1;
	private static final Boolean LastWillRetained = false;
	/**
	 * Passed to setConnectionTimeout, which Paho reads in seconds.
	 */
	private static final int timeout = 400;
	/**
	 * Passed to setKeepAliveInterval, also in seconds.
	 */
	private static final int keepalive = 180;
	/**
	 * With clean session off, the broker keeps subscriptions and queued messages per client ID, so
	 * getClientID must return the same ID for a user on every connect.
	 */
	private static final boolean isCleanSession = false;
	/**
	 * Chooses the "$USER/" or "user/" prefix in getSubByUserName and getPubByUserName; the
	 * upper-case form applies unless PTChatManager.isOmniaegisUsage is set.
	 */
	private static boolean isTopicWithUpperCaseStart = !PTChatManager.isOmniaegisUsage;
	private static ClientManager instance;
	/**
	 * Set by connectServer before connecting, and sent with every status broadcast.
	 */
	private String currentClientId;
	private String currentUserName;
	/**
	 * The connection most recently made or reused by connectServer; clearConnection sets it back
	 * to null when that connection is the one removed.
	 */
	private Connection connection;
	private Context mContext;
	
	private String clientIDOutisde;
	/**
	 * Selects the rule getClientID uses to derive the MQTT client ID.
	 */
	private ClientIDType clientIDType = ClientIDType.ClientIDTypeOrigin;
	/**
	 * One listener object, so the remove-then-register pairs in connectServer never leave two
	 * copies on the same connection.
	 */
	private ChangeListener changeListener = new ChangeListener();
	/**
	 * Pending request callbacks keyed by the UUID from addActionCallback.
	 */
	private Map<String,AbstractActionCallback> actionCallbacks = new HashMap<String, AbstractActionCallback>();
	private List<ReceivePushMessageCallback> receivePushMessageCallbacks = new ArrayList<ReceivePushMessageCallback>();
	private List<OmniaegisReceivePushMessageCallback> omniaegisReceivePushMessageCallbacks = new ArrayList<OmniaegisReceivePushMessageCallback>();
	private List<ReceivePubSubMessageCallback> receivePubSubMessageCallbacks = new ArrayList<ReceivePubSubMessageCallback>();
	private List<ReceiveMessageCallback> receiveMessageCallbacks = new ArrayList<ReceiveMessageCallback>();
	/**
	 * Bound to the Looper of the thread that builds this instance; the timeout tasks and
	 * non-status message handling run there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Cleared when a connect starts, set by handleSystemMessage, and attached to and then cleared
	 * by the next status broadcast.
	 */
	private String lastConnError = null;
	/**
	 * ID of the newest connect request; handleActionResult runs connectedAction only when a
	 * successful result carries this ID.
	 */
	private String tryConnectRequestID;
	private ConnectedAction connectedAction;
	/**
	 * In pub-sub mode connectServer accepts empty credentials and received messages go to
	 * receivePubSubMessageCallbacks, not to the chat parsing path.
	 */
	private boolean isPubSub = false;
	
	public static final String Notify_Server_Connection_Change = "Zenmeza_Notify_Server_Connection_Change";
	public static final String Key_Server_Connection_Change_ClientID = "Key_Server_Connection_Change_ClientID";
	public static final String Key_Server_Connection_Change_Error = "Key_Server_Connection_Change_Error";
	public static final String Error_Connection_Login_On_Other_Place = "Error_Connection_Login_On_Other_Place";
	public static final String Error_Connection_Force_Logout = "Error_Connection_Force_Logout";
	public static final String Error_Connection_Time_Out = "Error_Connection_Time_Out";
	public static final String CONNECTIVITY_STATUS = "Key_Server_Connection_Change_Status";
	
	/**
	 * Origin uses the user name as is, SameUsername doubles it, DeviceMac builds a persisted name
	 * plus hardware address, and Outside uses the ID given through setClientIDFromOutSide.
	 */
	public static enum ClientIDType {
		ClientIDTypeOrigin,
		ClientIDTypeSameUsername,
		ClientIDTypeDeviceMac,
		ClientIDTypeOutside
	}
	
	/**
	 * getInstance uses this constructor with isPubSub false; a pub-sub manager has to be built
	 * directly.
	 */
	public ClientManager(Context context, boolean isPubSub) {
		mContext = context;
		this.isPubSub = isPubSub;
	}
	/**
	 * Run after the newest connect or reconnect request succeeds.
	 */
	public static interface ConnectedAction {
		public void connectedAction();
	}
	
	public void setClientIDType (ClientIDType type) {
		clientIDType = type;
	}
	
	public void setClientIDFromOutSide (String clientID) {
		clientIDOutisde = clientID;
	}
	
	/**
	 * Stored in the "Mqtt" preferences and read by connectServer, so the new host is used from the
	 * next connect on; setPort, setSSL and setSSLKey work the same way.
	 */
	public void setServer (String server) {
		SharedPreferences.Editor editor = mContext.getSharedPreferences("Mqtt", Context.MODE_PRIVATE).edit();
		editor.putString("server", server);
		editor.commit();
	}
	
	public String getServer () {
		SharedPreferences settings = mContext.getSharedPreferences("Mqtt", Context.MODE_PRIVATE);
		return settings.getString("server", Server);
	}
	
	public void setPort (int port) {
		SharedPreferences.Editor editor = mContext.getSharedPreferences("Mqtt", Context.MODE_PRIVATE).edit();
		editor.putInt("port", port);
		editor.commit();
	}
	
	public int getPort () {
		SharedPreferences settings = mContext.getSharedPreferences("Mqtt", Context.MODE_PRIVATE);
		return settings.getInt("port", Port); 
	}
	
	public void setSSL (boolean isSSL) {
		SharedPreferences.Editor editor = mContext.getSharedPreferences("Mqtt", Context.MODE_PRIVATE).edit();
		editor.putBoolean("usingSSL", isSSL);
		editor.commit();
	}
	
	public boolean isSSL () {
		SharedPreferences settings = mContext.getSharedPreferences("Mqtt", Context.MODE_PRIVATE); 
		return settings.getBoolean("usingSSL", isUsingSSL);
	}
	
	public void setSSLKey (String sslKey) {
		SharedPreferences.Editor editor = mContext.getSharedPreferences("Mqtt", Context.MODE_PRIVATE).edit(); 
		editor.putString("sslKey", sslKey);
		editor.commit();
	}
	
	public String getSSLKey () {
		SharedPreferences settings = mContext.getSharedPreferences("Mqtt", Context.MODE_PRIVATE); 
		return settings.getString("sslKey", SSL_Key);
	}
	
	/**
	 * Checks for the ID and records it in one step under the lock, so only the first call for an
	 * ID returns false. For example, "m1" gives false the first time and true on every later call.
	 */
	public boolean hasReceivedMessage (String msgID){
		boolean r = false;
		synchronized (TAG) {
			PTMessageIDDao dao = new PTMessageIDDao(mContext);
			dao.open();
			if (dao.hasMsgID(msgID)){
				r = true;
			} else {
				dao.addMsgID(msgID);
			}
			dao.close();
			Log.e(TAG, "hasReceivedMessage msgID="+msgID+" r="+r);
		}
		return r;
	}
	
	public String getLastConnError() {
		return lastConnError;
	}
	
	protected void setLastConnError (String error) {
		lastConnError = error;
	}
	
	/**
	 * Builds a single non-pub-sub instance on the first call; the context passed to later calls is
	 * ignored.
	 */
	public static ClientManager getInstance(Context context) {
		if (instance == null) {
			synchronized (ClientManager.class) {
				if (instance == null) {
					instance = new ClientManager(context,false);
				}
			}
		}
		return instance;
	}
	
	/**
	 * A random UUID with its hyphens removed, which leaves 32 hex characters.
	 */
	public static String generateUUID(){
		return UUID.randomUUID().toString().replace("-", "");  
	}
	
	/**
	 * Persists one client ID per user name in the "mtqq_clientID" preferences; a null ID deletes
	 * the entry.
	 */
	private void setClientID (String userName, String clientID) {
		if (mContext == null || userName == null) {
			return;
        }
		SharedPreferences.Editor editor = mContext.getSharedPreferences("mtqq_clientID",
                Context.MODE_PRIVATE).edit();
        if (clientID == null) {
        	editor.remove(userName);
        } else {
        	editor.putString(userName, clientID);	
        }
		editor.commit();
	}
	
	/**
	 * The rules are checked in a fixed order. For user "u1": Origin gives "u1", SameUsername gives
	 * "u1_u1", and DeviceMac gives "u1_" followed by the adapter address with its colons removed.
	 * Outside returns clientIDOutisde even when userName is null. When Outside is chosen but no ID
	 * has been set, the method falls through to the persisted-address rule.
	 */
	private String getClientID (String userName) {
		String macAddress = null;
		
		if (clientIDType == ClientIDType.ClientIDTypeOutside && clientIDOutisde != null) {
			return clientIDOutisde;
		}
		if (mContext == null || userName == null) {
			return null;
        }
		
		if (clientIDType == ClientIDType.ClientIDTypeOrigin) {
			return userName;
		}
		
		if (clientIDType == ClientIDType.ClientIDTypeSameUsername) {
			return userName + "_" + userName;
		}
		
		SharedPreferences settings = mContext.getSharedPreferences("mtqq_clientID",
                Context.MODE_PRIVATE);
		String clientID = settings.getString(userName, null);
		// The ID is derived only once per user name and then read back from preferences, so it
		// stays the same even if the reported address changes later.
		if (clientID == null) {
				WifiManager wifiMan = (WifiManager) mContext.getSystemService(
		                Context.WIFI_SERVICE);
				WifiInfo wifiInf = null;
				if (wifiMan != null) {
					wifiInf = wifiMan.getConnectionInfo();
				}
				
				if (wifiInf != null) {
					macAddress =wifiInf.getMacAddress();
				}
				// When Wi-Fi reports no address, the Bluetooth adapter address is tried next.
				if (macAddress == null) {
					BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
					if (blueAdapter != null) {
						macAddress = blueAdapter.getAddress();
					}
				}
			// With neither address available, a random UUID is used instead; it is stored like any
			// other ID, so the same user gets it again.
			if (macAddress == null) {
				macAddress = generateUUID();
			} else {
				macAddress = macAddress.replace(":", "");
			}
			clientID = userName + "_" + macAddress;
			setClientID(userName, clientID);
		}
		return clientID;
	}
	
	public String getCurrentClientId() {
		return currentClientId;
	}
	
	public void setCurrentClientId (String clientId) {
		currentClientId = clientId;
	}
	
	public String getCurrentUserName() {
		return currentUserName;
	}

	public void setCurrentUserName(String currentUserName) {
		this.currentUserName = currentUserName;
	}
	
	public Connection getConnection(){
		return connection;
	}
	
	public boolean isConnected() {
		return connection == null ? false : connection.isConnected();
	}
	
	/**
	 * Empty credentials fail at once unless this is a pub-sub manager. A cached connection under
	 * the same handle (server URI plus client ID) is reused. A new one is registered and connected
	 * with stored options. The result reaches callBack through handleActionResult or the
	 * ten-second timeout.
	 */
	public void connectServer(String userName, String password, final ActionCallBack callBack){
		// Clearing first stops an error from an earlier session from being attached to this
		// session's status broadcasts.
		lastConnError = null;
		if (!isPubSub && 
				(userName == null || password == null || userName.length()==0 || password.length()==0)){
			if (callBack != null) {
				callBack.onActionPerformed(false, ActionCallBack.Error_Empty_UserInfo);
			}
			return;
		}
		MqttConnectOptions conOpt = new MqttConnectOptions();
		
		// get clientID for this username
		String clientID = getClientID(userName);
		Log.e(TAG, "connectServer clientId="+clientID);
		
		// set as current called clientID
		setCurrentClientId(clientID);
		setCurrentUserName(userName);
		
		String connectProtocol = "tcp://";
		boolean isUsingSSL = isSSL();
		if(isUsingSSL) {
			Log.e("SSLConnection", "Doing an SSL Connect");
			connectProtocol = "ssl://";
		}
		String theServer = getServer();
		int thePort = getPort();
		
		String standIn = System.getProperty("cyridor.server"); // host:port of this machine's stand-in server
		// When the "cyridor.server" system property is set, the text before its last colon
		// replaces the host and the text after it replaces the port; for example "host:8883" gives
		// host "host" and port 8883.
		if (standIn != null) { theServer = standIn.substring(0, standIn.lastIndexOf(':')); thePort = Integer.parseInt(standIn.substring(standIn.lastIndexOf(':') + 1)); }
		String server = connectProtocol + theServer + ":" + thePort;
		Log.d(TAG, "server="+theServer);
		
		MqttAndroidClient client = Connections.getInstance(mContext)
				.createClient(mContext, server, clientID);
		
		if (isUsingSSL) {
			try {
				String keyChainName = getSSLKey();
				// A socket factory is installed only when a key file path is stored; failures are
				// logged, and the connect still goes ahead with the default factory.
				if (keyChainName != null && !keyChainName.equalsIgnoreCase("")) {
					FileInputStream keyStream = new FileInputStream(keyChainName);
					try {
						SSLSocketFactory factory = client.getSSLSocketFactory(
								keyStream, "KEYSTORE_PASSWORD");
						conOpt.setSocketFactory(factory);
					} finally {
						try {
							keyStream.close();
						} catch (IOException e) {
							Log.e(TAG, "Failed to close SSL Key file", e);
						}
					}
				}
			} catch (MqttSecurityException e) {
				Log.e(TAG, "MqttException Occured: ", e);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "MqttException Occured: SSL Key file not found", e);
			}
		}
		
		// handle of the connection
		String clientHandle = server + clientID;
		//get existed connection
		connection = Connections.getInstance(mContext).getConnection(clientHandle);
		// A cached connection that is idle is reconnected with its stored options; one that is
		// connected or connecting is left alone. In both cases callBack is neither registered nor
		// called here.
		if(connection != null) {
			//when it's connected or connecting, do nothing
			if (!connection.isConnectedOrConnecting()) {
				// Removing before registering keeps exactly one copy of changeListener on the
				// connection.
				connection.removeChangeListener(changeListener);
				connection.registerChangeListener(changeListener);
				reconnect(connection, callBack);
			}
			return;
		} 
		
		//to create a new client
		connection = new Connection(
				clientHandle, clientID, theServer, thePort, mContext, client, isUsingSSL,this,isPubSub);
		connection.registerChangeListener(changeListener);
		String[] clientIDs = new String[] { clientID };
		
		// connect client
		connection.changeConnectionStatus(Connection.ConnectionStatus.CONNECTING);
		
		// Set only on the new-connection path; the options are saved with the connection so
		// reconnect can reuse them.
		conOpt.setCleanSession(isCleanSession);
		conOpt.setConnectionTimeout(timeout);
		conOpt.setKeepAliveInterval(keepalive);
		if (userName != null && !userName.equals(Constants.empty)) {
			conOpt.setUserName(userName);
		}
		if (password != null && !password.equals(Constants.empty)) {
			conOpt.setPassword(password.toCharArray());
		}
		
		// Registering the callback also starts its ten-second timeout, and tryConnectRequestID
		// marks this request as the one that triggers connectedAction.
		String callBackID = addActionCallback(callBack);
		tryConnectRequestID = callBackID;
		boolean connectSucess = true;
		ActionListener callback = new ActionListener(mContext,
				ActionListener.Action.CONNECT, clientHandle, callBackID, this, clientIDs);
		
		// connect with will options
		if ((LastWillMessage != null && !LastWillMessage.equals(Constants.empty))
				|| (LastWillTopic != null && !LastWillTopic.equals(Constants.empty))) {
			try {
				conOpt.setWill(LastWillTopic, LastWillMessage.getBytes(),
						LastWillQos.intValue(), LastWillRetained.booleanValue());
			} catch (Exception e) {
				Log.e(TAG, "Exception Occured", e);
				// A failed will setup is reported through the listener and the connect call below
				// is skipped, but the connection is still cached.
				connectSucess = false;
				callback.onFailure(null, e);
			}
		}

		// Message arrival and connection events for this client go to MqttCallbackHandler, which
		// is given this manager.
		client.setCallback(new MqttCallbackHandler(mContext, clientHandle, this));
		client.setTraceCallback(new MqttTraceCallback());

		connection.addConnectionOptions(conOpt);
		// The connection is cached before connecting, so a second connectServer call made during
		// the attempt finds it connecting and returns.
		Connections.getInstance(mContext).addConnection(connection);
		if (connectSucess) {
			try {
				// Connects asynchronously; a synchronous MqttException is sent to the same
				// listener's onFailure.
				client.connect(conOpt, null, callback);
			} catch (MqttException e) {
				Log.e(TAG, "MqttException Occured", e);
				callback.onFailure(null, e);
			}
		}
	}
	
	/**
	 * Adapts the result to ReconnectCallback: success calls onSuccess(false), and failure wraps
	 * the text of userdata in an MqttException under the CONNECT action.
	 */
	public void connectServer(String userName, String password, final ReconnectCallback callBack) {
		connectServer(userName, password, new ActionCallBack() {
			@Override
			public void onActionPerformed(boolean r, Object userdata) {
				if (r) callBack.onSuccess(false);
				else callBack.onFailed(ReconnectCallback.ConnectionFactoryAction.CONNECT, new MqttException(new Exception(String.valueOf(userdata))));
			}
		});
	}
	
	/**
	 * A live connection gets a disconnect request and is marked DISCONNECTED, but it stays cached
	 * and current. Only an idle connection is cleared from the cache.
	 */
	public void removeCurrentConnection(){
		Log.d(TAG, "removeCurrentConnection");
		if (connection == null) {
			return;
		}
		if (connection.isConnectedOrConnecting()) {
			try{
				Log.d(TAG, "removeCurrentConnection run");
				connection.getClient().disconnect();
				connection.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
			} catch (MqttException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			clearConnection(connection);
		}
	}
	/**
	 * clear Connection from connections cache, and set it to null
	 */
	public void clearConnection(Connection c) {
		// Removing the listener before dropping the connection means it no longer triggers
		// broadcasts; the current-connection field is cleared only when c is that connection.
		Log.d(TAG, "clearConnection");
		if (c == null) {
			return;
		}
		c.removeChangeListener(changeListener);
		Connections.getInstance(mContext).removeConnection(c);
		if (c == connection) {
			Log.d(TAG, "clearConnection c is current connection");
			connection = null;
		}
	}
	
	/**
	 * Works on a copy of the cached connections, so clearConnection can remove entries from the
	 * map while the loop runs. Pub-sub connections are left untouched. Live ones are told to
	 * disconnect and marked DISCONNECTED, and idle ones are removed.
	 */
	public void clearAllConnection () {
		Map<String, Connection> connections = Connections.getInstance(mContext).getConnections();
		if (connections == null) return;
		
		List<Connection> cons = new ArrayList<Connection>();
		cons.addAll(connections.values());
		for (int i=cons.size()-1; i>=0; i--){
			Connection c = cons.get(i);
			
			//skip pubsub
			if (c.isPubSub()) continue;
			
			if (c != null && c.isConnectedOrConnecting() && c.getClient() != null){
				try{
					Log.d(TAG, "removeCurrentConnection run");
					c.getClient().disconnect();
				} catch (MqttException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				c.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
			} else {
				clearConnection(c);
			}
		}
		cons.clear();
	}
	
	/**
	 * Reuses the options stored with the connection. Updating tryConnectRequestID lets a
	 * successful reconnect also run connectedAction.
	 */
	public void reconnect(Connection c, ActionCallBack callBack) {
		if (c == null) {
			return;
		}
		
		String callBackID = addActionCallback(callBack);
		tryConnectRequestID = callBackID;
		try {
			c.getClient().connect(c.getConnectionOptions(), null,
					new ActionListener(mContext, ActionListener.Action.CONNECT,
							c.handle(), callBackID, null));
		} catch (MqttSecurityException e) {
			Log.e(TAG, "Failed to reconnect the client with the handle "
					+ c.handle(), e);
			c.addAction("Client failed to connect");
		} catch (MqttException e) {
			Log.e(TAG, "Failed to reconnect the client with the handle "
					+ c.handle(), e);
			c.addAction("Client failed to connect");
		}
	}
	
	/**
	 * Does nothing when c is missing or not connected; in that case callBack is never registered
	 * and never called.
	 */
	public void disconnect(Connection c, ActionCallBack callBack) {
		if (c == null || !c.isConnected()) {
			return;
		}
		
		String callBackID = addActionCallback(callBack);
		try {
			c.getClient().disconnect(
					null,
					new ActionListener(mContext,
							ActionListener.Action.DISCONNECT, c.handle(),
							callBackID, null));
			// The listener is removed right after DISCONNECTING is set, so later status changes on
			// this connection no longer reach ChangeListener.
			c.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTING);
			c.removeChangeListener(changeListener);
		} catch (MqttException e) {
			Log.e(TAG, "Failed to disconnect the client with the handle "
					+ c.handle(), e);
			c.addAction("Client failed to disconnect");
		}
	}
	
	/**
	 * A missing connection or topic is reported at once without registering the callback.
	 * Exceptions after registration are only logged, so the callback then gets Error_Timeout from
	 * checkTimeout after ten seconds.
	 */
	public void subscribe(Connection c, String topic, int qos, ActionCallBack callBack) {
		if (c == null) {
			if (callBack != null) {
				callBack.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedNoConnection);
			}
			return;
		}
		if (topic == null) {
			if (callBack != null) {
				callBack.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedNoTargetID);
			}
			return;
		}
		String callBackID = addActionCallback(callBack);
		try {
			// The topic is passed to ActionListener as the action argument.
			String[] actionArgs = new String[1];
			actionArgs[0] = topic;
			c.getClient().subscribe(
					topic,
					qos,
					null,
					new ActionListener(mContext,
							ActionListener.Action.SUBSCRIBE, c.handle(),
							callBackID, this, actionArgs));
		} catch (MqttSecurityException e) {
			Log.e(TAG, "Failed to subscribe to" + topic
					+ " the client with the handle " + c.handle(), e);
		} catch (MqttException e) {
			Log.e(TAG, "Failed to subscribe to" + topic
					+ " the client with the handle " + c.handle(), e);
		} catch (Exception e) {
			Log.e(TAG,
					"Failed to publish a messged from the client with the handle "
							+ c.handle(), e);
		}
	}
	
	/**
	 * Works like subscribe: early failures are reported directly, and thrown exceptions are left
	 * to the ten-second timeout.
	 */
	public void unsubscribe(Connection c, String topic, ActionCallBack callBack) {
		if (c == null) {
			if (callBack != null) {
				callBack.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedNoConnection);
			}
			return;
		}
		if (topic == null) {
			if (callBack != null) {
				callBack.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedNoTargetID);
			}
			return;
		}
		String callBackID = addActionCallback(callBack);
		try {
			String[] actionArgs = new String[1];
			actionArgs[0] = topic;
			c.getClient().unsubscribe(
					topic,
					null,
					new ActionListener(mContext,
										ActionListener.Action.UNSUBSCRIBE, c.handle(),
										callBackID, this, actionArgs));
		} catch (MqttSecurityException e) {
			Log.e(TAG, "Failed to subscribe to" + topic
					+ " the client with the handle " + c.handle(), e);
		} catch (MqttException e) {
			Log.e(TAG, "Failed to subscribe to" + topic
					+ " the client with the handle " + c.handle(), e);
		} catch (Exception e) {
			Log.e(TAG,
					"Failed to publish a messged from the client with the handle "
							+ c.handle(), e);
		}
	}

	/**
	 * A missing connection or topic marks the attached message as failed and tells the callback at
	 * once. Otherwise the payload is sent as the platform-default encoding of message, and the
	 * result arrives later through handleActionResult or the timeout.
	 */
	public void publish(Connection c, String topic, String message, int qos, boolean retain, PTMessageDeliveryCallback messageDeliveryCallback) {
		Log.e(TAG, "publish c="+c);
		Log.e(TAG, "publish topic="+topic);
		Log.e(TAG, "publish message="+message);
		if (c == null) {
			PTMessage m = messageDeliveryCallback != null ? messageDeliveryCallback.getMessage() : null;
			if (m != null) {
				m.setStatus(PTMessage.MessageStatus.DeliveryFailedNoConnection);
			}
			if (messageDeliveryCallback != null) {
				messageDeliveryCallback.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedNoConnection);
			}
			return;
		}
		if (topic == null) {
			PTMessage m = messageDeliveryCallback != null ? messageDeliveryCallback.getMessage() : null;
			if (m != null) {
				m.setStatus(PTMessage.MessageStatus.DeliveryFailedNoTargetID);
			}
			if (messageDeliveryCallback != null) {
				messageDeliveryCallback.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedNoTargetID);
			}
			return;
		}
		String[] actionArgs = new String[2];
		actionArgs[0] = message;
		// Packs the send parameters into one string, for example "t1;qos:1;retained:false".
		actionArgs[1] = topic+";qos:"+qos+";retained:"+retain;
		String callBackID = addActionCallback(messageDeliveryCallback);
		try {
			c.getClient().publish(
					topic, 
					message.getBytes(), 
					qos, 
					retain, 
					null, 
					new ActionListener(mContext,
										ActionListener.Action.PUBLISH, c.handle(),
										callBackID, this, actionArgs));
		} catch (MqttSecurityException e) {
			Log.e(TAG,
					"Failed to publish a messged from the client with the handle "
							+ c.handle(), e);
		} catch (MqttException e) {
			Log.e(TAG,
					"Failed to publish a messged from the client with the handle "
							+ c.handle(), e);
		} catch (Exception e) {
			Log.e(TAG,
					"Failed to publish a messged from the client with the handle "
							+ c.handle(), e);
		}
	}
	
	/**
	 * Adapts delivery results to ClientManagerCallback; a failure is wrapped in an MqttException
	 * built from the status name.
	 */
	public void publish(Connection c, String topic, String message, int qos, boolean retain, final ClientManagerCallback callback) {
		publish(c, topic, message, qos, retain, new PTMessageDeliveryCallback() {
			@Override
			public void onActionPerformed(boolean r, PTMessage.MessageStatus status) {
				if (r) callback.onSuccess();
				else callback.onFailure(new MqttException(new Exception(String.valueOf(status))));
			}
		});
	}
	
	/**
	 * A null callback gets a null ID and no timeout, so that request's result is simply dropped.
	 */
	private String addActionCallback(AbstractActionCallback callback) {
		if (callback == null) {
			return null;
		}
		String callBackID = generateUUID();
		actionCallbacks.put(callBackID, callback);
		checkTimeout(callBackID);
		return callBackID;
	}
	
	final AbstractActionCallback getActionCallback(String key) {
		if (key == null) {
			return null;
		}
		return actionCallbacks.get(key);
	}
	
	final void removeActionCallback(String key) {
		if (key == null) {
			return;
		}
		actionCallbacks.remove(key);
	}

	/**
	 * Takes the pending callback out of the map before calling it, so a later timeout for the same
	 * ID finds nothing. An Exception as userdata becomes a server-unreachable or
	 * network-unreachable result, depending on current network state. A null or unknown ID returns
	 * at once, which also keeps the equals check below from running on null.
	 */
	public void handleActionResult(String callBackID, boolean success,
			Object userdata) {
		PTMessage m;
		PTMessage.MessageStatus status;
		AbstractActionCallback callback = getActionCallback(callBackID);
		if (callback == null) {
			return;
		}
		removeActionCallback(callBackID);
		if (callback instanceof ActionCallBack) {
			ActionCallBack cb = (ActionCallBack)callback;
			if (userdata != null && userdata instanceof Exception) {
				if (PTChatManager.isNetworkConnected(mContext)) {
					cb.onActionPerformed(success, ActionCallBack.Error_Server_Unreachable);
				} else {
					cb.onActionPerformed(success, ActionCallBack.Error_Netwrok_Unreachable);
				}
			} else {
				cb.onActionPerformed(success, userdata);
			}
		} else if (callback instanceof PTMessageDeliveryCallback) {
			PTMessageDeliveryCallback cb = (PTMessageDeliveryCallback)callback;
			m = cb.getMessage();
			status = null;
			
			// Success with no userdata ends as Delivered. Failure with null userdata ends as
			// DeliveryFailed. Other userdata is mapped by getStatusByError. The message status is
			// overwritten only on failure.
			if (success) {
				status = PTMessage.MessageStatus.Delivered;
				if (m != null) {
					m.setStatus(PTMessage.MessageStatus.Delivered);
				}
			}
			if (userdata != null && userdata instanceof Exception) {
				if (PTChatManager.isNetworkConnected(mContext)) {
					if (m != null) {
						m.setStatus(PTMessage.MessageStatus.DeliveryFailedServerUnreachable);
					}
					cb.onActionPerformed(success, PTMessage.MessageStatus.DeliveryFailedServerUnreachable);
				} else {
					if (m != null) {
						m.setStatus(PTMessage.MessageStatus.DeliveryFailedNetworkUnreachable);
					}
					cb.onActionPerformed(success, PTMessage.MessageStatus.DeliveryFailedNetworkUnreachable);
				}
			} else {
				if (userdata != null) {
					status = PTMessageDeliveryCallback.getStatusByError(userdata);
				} else if (!success) {
					status = PTMessage.MessageStatus.DeliveryFailed;
				}
				if (!success && m != null) {
					m.setStatus(status);
				}
				cb.onActionPerformed(success, status);
			}
		}
		//handle special case for connected
		if (success && callBackID.equals(tryConnectRequestID)) {
			if (connectedAction != null) {
				connectedAction.connectedAction();
			}
		}
	}
	
	/**
	 * Static, so it changes the topic prefix for every instance.
	 */
	public static void setIsTopicWithUpperCaseStart(boolean isStart) {
		isTopicWithUpperCaseStart = isStart;
	}
	
	/**
	 * For user "u1" this gives "$USER/u1/sub" in upper-case mode and "user/u1/sub" otherwise; a
	 * null or empty name gives null.
	 */
	public static String getSubByUserName(String userName){
		Log.e(TAG, "getSubByUserName username="+userName);
		if (userName == null || userName.length() == 0) return null;
		return isTopicWithUpperCaseStart ? 
				"$USER/"+userName+"/sub" : "user/"+userName+"/sub";
	}
	
	/**
	 * Always uses the "$CALL/user/" prefix, whatever the topic-case setting.
	 */
	public static String getSipTurnTopicByUsername (String username) {
		Log.e(TAG, "getSipTurnTopicByUsername username="+username);
		if (username == null || username.length() == 0) return null;
		return "$CALL/user/"+username;
	}
	
	/**
	 * Same rule as getSubByUserName, with the "/pub" suffix.
	 */
	public static String getPubByUserName(String userName) {
		Log.e(TAG, "getPubByUserName username="+userName);
		if (userName == null || userName.length() == 0) return null;
		return isTopicWithUpperCaseStart ? 
				"$USER/"+userName+"/pub" : "user/"+userName+"/pub";
	}
	
	public void setConnectedAction (ConnectedAction action) {
		connectedAction = action;
	}
	
	/**
	 * Adding the same listener twice has no effect; the other add methods follow the same rule.
	 */
	public void addReceivePushMessageCallback (ReceivePushMessageCallback cb) {
		Log.e(TAG, "addReceivePushMessageCallback callback="+cb);
		if (cb != null && !receivePushMessageCallbacks.contains(cb)) {
			receivePushMessageCallbacks.add(cb);
		}
	}

	public void removeReceivePushMessageCallback (ReceivePushMessageCallback cb) {
		Log.e(TAG, "removeReceivePushMessageCallback callback="+cb);
		if (cb != null) {
			receivePushMessageCallbacks.remove(cb);
		}
	}
	
	public void addOmniaegisReceivePushMessageCallback (OmniaegisReceivePushMessageCallback cb) {
		Log.e(TAG, "addOmniaegisReceivePushMessageCallback callback="+cb);
		if (cb != null && !omniaegisReceivePushMessageCallbacks.contains(cb)) {
			omniaegisReceivePushMessageCallbacks.add(cb);
		}
	}

	public void removeOmniaegisReceivePushMessageCallback (OmniaegisReceivePushMessageCallback cb) {
		Log.e(TAG, "removeReceivePushMessageCallback callback="+cb);
		if (cb != null) {
			omniaegisReceivePushMessageCallbacks.remove(cb);
		}
	}
	
	public void addReceivePubSubMessageCallback (ReceivePubSubMessageCallback cb) {
		Log.e(TAG, "addReceiveMessageCallback callback="+cb);
		if (cb != null && !receivePubSubMessageCallbacks.contains(cb)) {
			receivePubSubMessageCallbacks.add(cb);
		}
	}

	public void removeReceivePubSubMessageCallback (ReceivePubSubMessageCallback cb) {
		Log.e(TAG, "removeReceiveMessageCallback callback="+cb);
		if (cb != null) {
			receivePubSubMessageCallbacks.remove(cb);
		}
	}
	
	public void addReceiveMessageCallback (ReceiveMessageCallback cb) {
		Log.e(TAG, "addReceiveMessageCallback callback="+cb);
		if (cb != null && !receiveMessageCallbacks.contains(cb)) {
			receiveMessageCallbacks.add(cb);
		}
	}

	public void removeReceiveMessageCallback (ReceiveMessageCallback cb) {
		Log.e(TAG, "removeReceiveMessageCallback callback="+cb);
		if (cb != null) {
			receiveMessageCallbacks.remove(cb);
		}
	}
	
	public void removeAllReceiveMessageCallback() {
		Log.e(TAG, "removeAllReceiveMessageCallback");
		receiveMessageCallbacks.clear();
	}
	
	/**
	 * Payloads starting with "status" are handled on the calling thread. All others are posted to
	 * mHandler, so listeners run on the Looper that built this instance.
	 */
	public void onReceiveMessage (final String topic, final MqttMessage message) {
		Log.e(TAG, "onReceiveMessage topic="+topic);
		Log.e(TAG, "onReceiveMessage message="+message);
		String payload = new String(message.getPayload());
		Log.e(TAG, "receiveMtqqMessage topic="+topic);
		Log.e(TAG, "receiveMtqqMessage payload="+payload);
		if (payload.startsWith("status")) {
			handleSystemMessage(payload);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onReceiveMessageInternal(topic, message);
				}
			});
		}
	}
	
	/**
	 * Expects "<clientID>.<json>.<timestamp>". The first dot ends the client ID and the last dot
	 * starts the timestamp, so dots inside the JSON are kept. For example, "c1.{\"id\":\"m1\"}.12"
	 * gives client ID "c1", JSON {"id":"m1"} and timestamp text "12".
	 */
	public void onReceiveMessageInternal (final String topic, final MqttMessage message) {
		Log.e(TAG, "onReceiveMessageInternal topic="+topic);
		Log.e(TAG, "onReceiveMessageInternal message="+message);
		Log.e(TAG, "onReceiveMessageInternal receiveMessageCallbacks.size()="+receiveMessageCallbacks.size());
		// Returns before the duplicate check, so a chat message that arrives while no listener is
		// registered is not recorded as received.
		if (!isPubSub && receiveMessageCallbacks.size() == 0) return;
		
		String payload = new String(message.getPayload());
		Log.e(TAG, "receiveMtqqMessage topic="+topic);
		Log.e(TAG, "receiveMtqqMessage payload="+payload);
		Log.e(TAG, "receiveMtqqMessage qos="+message.getQos());
		int dotIndex0 = payload.indexOf(".");
		int dotIndex1 = payload.lastIndexOf(".");
		// Pub-sub payloads need only one dot; chat payloads are also checked below for two
		// distinct dots.
		if (!(dotIndex0 >= 0 && dotIndex1 >= 0)) {
			Log.e(TAG, "Received Message is illegal ( no client id and timestamp");
			return;
		}
		
		if (isPubSub) {
			handlePubSubMessage (topic, payload);
		} else {
			// payload format: <clientID>.<json>.<timestamp>
			if (dotIndex0 == dotIndex1) {
				Log.e(TAG, "Received Message is illegal ( no client id and timestamp");
				return;
			}
			String clientID = payload.substring(0, dotIndex0);
			String timestampStr = payload.substring(dotIndex1+".".length());
			payload = payload.substring(dotIndex0+1, dotIndex1);
			Log.e(TAG, "receiveMtqqMessage clientID="+clientID);
			Log.e(TAG, "receiveMtqqMessage timestampStr="+timestampStr);
			Log.e(TAG, "receiveMtqqMessage payload="+payload);
			
			long timestamp;
			// Appending "000" turns seconds into milliseconds, so "12" becomes 12000. If that
			// number is too long for a long, the raw text is parsed instead, and unparseable text
			// falls back to the current time.
			String ms = timestampStr + "000";
			try {
				timestamp = Long.parseLong(ms);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				try {
					timestamp = Long.parseLong(timestampStr);
				} catch (Exception ex) {
					Log.e(TAG, ex.toString());
					timestamp = System.currentTimeMillis();
				}
			}
			try {
				String from = null;
				String msgID = null;
				String data = null;
				String types = null;
				String subject = null;
				Object body = null;
				Object ext = null;
				// messages without an id are checked for duplicates by their sender, content and timestamp
				String receivedID = clientID + "." + payload + "." + timestampStr;

				// A payload whose JSON is not an object fails this cast, and the exception is
				// caught below, so the message is dropped.
				JSONObject o = (JSONObject) new JSONTokener(payload).nextValue();
				if (o.has("data")) {
					data = o.getString("data");
				}
				// With an "id" field, the ID alone is the duplicate key; without one, a fresh UUID
				// is passed on as the message ID.
				if (o.has("id")) {
					msgID = o.getString("id");
					receivedID = msgID;
				} else {
					msgID = generateUUID();
				}
				//ignore if just received
				if (hasReceivedMessage(receivedID)) return;
				
				// Push payloads go to handlePushMessage with the inner JSON text; the other fields
				// are not read.
				if (data != null && "push".equals(data)) {
					handlePushMessage (msgID,topic, payload, timestamp);
				} else {
					if (o.has("type")) {
						types = o.getString("type");
					}
					if (o.has("from")) {
						from = o.getString("from");
					}
					
					// Without a "from" field, the sender is the client ID up to its first
					// underscore, so "u1_AABB" gives "u1".
					if(from == null) {
						int index = clientID.indexOf("_");
						if (index >= 0){
							from = clientID.substring(0, index);
						} else {
							from = clientID;
						}
					}
					
					if (o.has("subject")) {
						subject = o.getString("subject");
					}
					if (o.has("body")) {
						body = o.get("body");
					}
					if (o.has("ext")) {
						ext = o.get("ext");
					}
					
					//deal with sip
					if (types != null && types.equals("sip")) {
						JSONObject sipExt = null;
						if (ext != null && ext instanceof JSONObject) {
							sipExt = (JSONObject)ext; 
						} else {
							sipExt = new JSONObject();
						}
						if (o.has("url")) {
							sipExt.put("url", o.getString("url"));
						}
						if (o.has("username")) {
							sipExt.put("username", o.getString("username"));
						}
						if (o.has("password")) {
							sipExt.put("password", o.getString("password"));
						}
						//if no sip info, keep the original ext
						if (sipExt.length() > 0) {
							ext = sipExt;
						}
					}
					// Untyped messages go to every listener. Typed messages go only to listeners
					// whose getType equals the type; a listener returning null never matches a
					// typed message.
					for (ReceiveMessageCallback cb : receiveMessageCallbacks) {
						if (types == null) {
							cb.receiveMessage(msgID,from,subject,body,timestamp,ext);
						} else if (types.equals(cb.getType())){
							cb.receiveMessage(msgID,from,subject,body,timestamp,ext);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Removes every "status:" from the payload: 403 is a forced logout and 409 a login elsewhere,
	 * and both disconnect the current live connection. Any other value, including a bare "status",
	 * is stored as "error " plus the full payload.
	 */
	private void handleSystemMessage (String payload) {
		String status = payload.replace("status:", "");
		if (status.equals("403")) {
			lastConnError = Error_Connection_Force_Logout;
			Connection c = getConnection();
			if (c != null && c.isConnectedOrConnecting()) {
				disconnect(c, new ActionCallBack() {
					@Override
					public void onActionPerformed(boolean r, Object userdata) {
						Log.d(TAG, "payload force logout r="+r);
					}
				});
			}
		} else if (status.equals("409")) {
			lastConnError = Error_Connection_Login_On_Other_Place;
			Connection c = getConnection();
			if (c != null && c.isConnectedOrConnecting()) {
				disconnect(c, new ActionCallBack() {
					@Override
					public void onActionPerformed(boolean r, Object userdata) {
						Log.d(TAG, "payload force logout r="+r);
					}
				});
			}
		} else {
			lastConnError = "error "+payload;
		}
	}

	public void handlePubSubMessage (String topic, String payload) {
		Iterator<ReceivePubSubMessageCallback> iter = receivePubSubMessageCallbacks.iterator();
		while(iter.hasNext()) {
			iter.next().receivePubSubMessage(topic, payload);
		}
	}
	
	public void handlePushMessage (String msgID, String topic, String payload, long timestamp) {
		Log.i(TAG, "handlePushMessage topic="+topic);
	 	Log.i(TAG, "handlePushMessage payload="+payload);
		if (payload == null) return;
		// With PTChatManager.isOmniaegisUsage set, listeners get the raw topic and payload;
		// otherwise a PTPushMessage is parsed once and shared by all listeners.
		if (PTChatManager.isOmniaegisUsage) {
			Iterator<OmniaegisReceivePushMessageCallback> iter0 = omniaegisReceivePushMessageCallbacks.iterator();
			while(iter0.hasNext()) {
				iter0.next().receivePushMessage(topic, payload);
			}
		} else {
			PTPushMessage m = new PTPushMessage();
			m.parseMessageFromServer(msgID, topic, payload, timestamp);
			Iterator<ReceivePushMessageCallback> iter = receivePushMessageCallbacks.iterator();
			while(iter.hasNext()) {
				iter.next().receivePushMessage(m);
			}
		}
	}
	
	/**
	 * After 10,000 ms, a callback still pending is removed and failed with Error_Timeout or
	 * DeliveryFailedTimeout. If a result was handled first, the entry is gone and the task does
	 * nothing.
	 */
	public void checkTimeout (final String callBackID) {
		mHandler.postDelayed(new Runnable()
	    {
	      @Override
	      public void run()
		 	{
	    	  AbstractActionCallback cb = getActionCallback(callBackID);
		    	  if (cb != null) {
					removeActionCallback(callBackID);
					if (cb instanceof ActionCallBack) {
						ActionCallBack c = (ActionCallBack)cb;
						c.onActionPerformed(false, ActionCallBack.Error_Timeout);
					} else if (cb instanceof PTMessageDeliveryCallback) {
						PTMessageDeliveryCallback c  = (PTMessageDeliveryCallback)cb;
						PTMessage m = c.getMessage();
						if (m != null) {
							m.setStatus(PTMessage.MessageStatus.DeliveryFailedTimeout);
						}
						c.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedTimeout);
					}
				  }
	      }
	    }, 1000*10);
    }
	
	/**
	 * getType is matched against the JSON "type" field in onReceiveMessageInternal.
	 */
	public static interface ReceiveMessageCallback {
		public String getType();
		public void receiveMessage(String msgID, String from, String subject, Object body, long timestamp, Object ext);
	}
	
	public static interface ClientManagerCallback {
		public void onSuccess();
		public void onFailure(Throwable exception);
	}
	
	public static interface ReconnectCallback {
		public static enum ConnectionFactoryAction { CONNECT }
		public void onSuccess(boolean unsubscribe);
		public void onFailed(ConnectionFactoryAction action, Throwable throwable);
	}
	
	public static interface ReceivePushMessageCallback {
		public void receivePushMessage(PTPushMessage message);
	}
	
	public static interface OmniaegisReceivePushMessageCallback {
		public void receivePushMessage(String topic, String payload);
	}
	
	public static interface ReceivePubSubMessageCallback {
		public void receivePubSubMessage(String topic, String payload);
	}
	
	/**
	 * Receive notification that the connection status has changed. 
	 */
	private class ChangeListener implements PropertyChangeListener {
		
		/**
		 * Only "connectionStatus" events are broadcast. The status extra is true while the current
		 * connection is connected or connecting. Any pending error is sent once and then cleared.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			String propertyName = event.getPropertyName();

			if(propertyName.equals("connectionStatus")) {
				if (connection != null) {
					Log.d(TAG, "connection isConnected ="+connection.isConnected());
					Log.d(TAG, "connection noError ="+connection.noError());
				}
				Log.d(TAG, "currentClientId ="+currentClientId);
				if (mContext != null) {
					Intent intent = new Intent(Notify_Server_Connection_Change);
					intent.putExtra(CONNECTIVITY_STATUS, connection != null && connection.isConnectedOrConnecting());
					if (currentClientId != null) {
						intent.putExtra(Key_Server_Connection_Change_ClientID, currentClientId);
					}
					if (lastConnError != null) {
						intent.putExtra(Key_Server_Connection_Change_Error, lastConnError);
						lastConnError = null;
					}
					mContext.sendBroadcast (intent);
				}
			}
		}
	}
}
