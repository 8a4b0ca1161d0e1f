/*
 * Keeps one process-wide chat session on top of ClientManager: it logs in, turns incoming server
 * payloads into PTChatMessage objects, stores them through the DAOs, and tells registered
 * listeners. Incoming data, chat and groupchat payloads are parsed by three receive callbacks and
 * rewritten when their subject is a push subject. They are then queued on mHandler, which routes
 * them by subject to contact-invite, group-event or plain message handling on the handler's
 * thread. Chats are cached in chatMap, loaded lazily from PTChatDao, and rebuilt after login or
 * logout. Outgoing sends are checked first, then published through the current Connection, and a
 * delivered chat message is stored afterwards. Connection changes arrive as a broadcast and are
 * turned into listener error codes, while an alarm-driven location tracker reports position
 * changes through a callback.
 */
package com.zenmeza.android.sdk.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.zenmeza.android.sdk.db.PTChatDao;
import com.zenmeza.android.sdk.db.PTChatMessageDao;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.PTContact;
import com.zenmeza.android.sdk.model.PTGroup;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;
import com.zenmeza.android.sdk.model.message.PTPushMessage;
import com.zenmeza.android.sdk.model.msgbody.PTTextMessageBody;
import com.zenmeza.android.sdk.network.ActionCallBack;
import com.zenmeza.android.sdk.network.ClientManager;
import com.zenmeza.android.sdk.network.Connection;
import com.zenmeza.android.sdk.receiver.PTRefreshLocationReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PTChatManager {
		
	public static final String TAG = "PTChatManager";
    private static final long serialVersionUID = 5944807955352865951L;
    
    public static boolean isOmniaegisUsage = false;

    /** Broadcast when an attachment has been downloaded; its extra (the key below) is the message's JSON. */
    public static final String AKChatDownloadAttachementURLSmoothly = "Zenmeza_Chat_Download_Attachement_URL_Smoothly";
    public static final String AKChatDownloadAttachementURLSmoothlyKey = "Key_Chat_Download_Attachement_Message";
	
	/**
	 * Single shared instance, created lazily in getInstance; all per-session state (user, cache,
	 * listeners) lives on it.
	 */
	private static PTChatManager instance;
	
	private static Uri outGoingAssetUri;
	public static void setOutgoingAssetUri(Uri uri) {
		outGoingAssetUri = uri;
	}
	
	public static Uri getOutGoingAssetUri() {
		return outGoingAssetUri;
	}
	
	/**
	 * Defaults to the notification stream; the value is only stored here for other code to read.
	 */
	private static int callAlertStream = AudioManager.STREAM_NOTIFICATION;
	public static void setCallAlertStream(int streamType) {
		callAlertStream = streamType;
	}
	
	public static int getCallAlertStream() {
		return callAlertStream;
	}
	
    /**
     * initManager runs once, on the first getInstance call, so this must be true before that call
     * for rtcManager to be created there; login checks it again at connect time.
     */
    private static boolean rtcEnabled = false;
    public static void setRTCEnabled(boolean b) {
        rtcEnabled = b;
    }
    
    public static boolean isRTCEnabled() {
        return rtcEnabled;
    }
    
    private static boolean saveChatMessageEnabled = true;
    public static boolean isSaveChatMessageEnabled() {
        return saveChatMessageEnabled;
    }
    
    public static void setSaveChatMessageEnabled(boolean enabled) {
        saveChatMessageEnabled = enabled;
    }
    
	/**
	 * Subject lists that decide how an incoming message is treated: pushSubjectList marks a push
	 * message, the keep-origin list blanks its body instead of rewriting sender fields, and the
	 * no-save list keeps it out of the database and chat cache.
	 */
	private static final List<String> pushSubjectList = new ArrayList<String>();
	private static final List<String> pushSubjectKeepOriginList = new ArrayList<String>();
	private static final List<String> pushSubjectListNoSave = new ArrayList<String>();
	
	/**
	 * Replaces the whole list rather than appending; passing null leaves it empty, which turns
	 * push handling off. The two setters below work the same way.
	 */
	public static void setPushSubjects(List<String> subjects) {
		pushSubjectList.clear();
		if (null != subjects) {
			pushSubjectList.addAll(subjects);
		}
	}
	
	public static void setPushSubjectsToKeepOrigin(List<String> subjects) {
		pushSubjectKeepOriginList.clear();
		if (null != subjects) {
			pushSubjectKeepOriginList.addAll(subjects);
		}
	}
	
	public static void setSkipDBPushSubjects(List<String> subjects) {
		pushSubjectListNoSave.clear();
		if (null != subjects) {
			pushSubjectListNoSave.addAll(subjects);
		}
	}
	
	/**
	 * These getters hand out the live lists, so changes a caller makes to them take effect at
	 * once.
	 */
	public static List<String> getPushSubjects() {
		return pushSubjectList;
	}
	
	public static List<String> getKeepOriginPushSubject() {
		return pushSubjectKeepOriginList;
	}
	
	public static List<String> getSkipDBPushSubjects() {
		return pushSubjectListNoSave;
	}
	
	/**
	 * Double-checked creation: the outer check skips locking once the instance exists, and the
	 * inner check stops two racing threads from both building one.
	 */
	public static PTChatManager getInstance(Context context) {
		if (instance == null) {
			synchronized (PTChatManager.class) {
				if (instance == null) {
					instance = new PTChatManager();
					// Only the application context is kept, so the long-lived singleton does not
					// hold an Activity; it must be set before initManager, which uses it.
					instance.mContext = context.getApplicationContext();
					instance.initManager();
				}
			}
		}
		return instance;
	}
	
	Context mContext;
	
	/**
	 * Set by login; chat lookups, chat creation and data-hub handling return null or do nothing
	 * while it is null.
	 */
	String userID;
	public String getCurrentUserID() {
		return userID;
	}
	
	public void setCurrentUserID(String userID) {
		this.userID = userID;
	}
	
	private String pwd;
	
	ClientManager clientManager;
	
    private PTCallManager rtcManager;
    
    /**
     * Runs only from getInstance, so in practice once per process; the clientManager null check
     * also makes a second call do nothing.
     */
    private void initManager() {
        
        if (clientManager == null) {
            this.clientManager = ClientManager.getInstance(mContext);
            // Drops any connection left over in the shared ClientManager before this manager
            // starts tracking connection state.
            this.clientManager.clearAllConnection();

            if (mContext != null) {
                if (!isReceiverRegistered) {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("Zenmeza_Notify_Server_Connection_Change");
                    // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so only
                    // broadcasts from this app reach it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        mContext.registerReceiver(connStatusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        mContext.registerReceiver(connStatusReceiver, intentFilter);
                    }
                    isReceiverRegistered = true;
                }
            }
        }
        
        if (rtcEnabled) {
            if (rtcManager == null) {
                rtcManager = PTCallManager.getInstance(mContext);
            }
        }
    }
	
    /**
     * Tears down what initManager set up; the receive callbacks go first because removing them
     * needs clientManager, which is nulled next.
     */
    private void releaseManager() {
        removeMessageReceivedCallback();
        
        if(clientManager!=null){
			this.clientManager.clearAllConnection();
            this.clientManager = null;

            if (mContext != null) {
                if (isReceiverRegistered) {
                    mContext.unregisterReceiver(connStatusReceiver);
                    isReceiverRegistered = false;
                }
            }
		}
    }
    
    /**
     * Guards against registering or unregistering connStatusReceiver twice, which Android would
     * reject with an exception on unregister.
     */
    private boolean isReceiverRegistered = false;
    
    /**
     * Listener lists are plain ArrayLists that are walked on mHandler's thread; add ignores null
     * and duplicates. Adding or removing a listener from inside its own callback changes the list
     * mid-iteration and throws ConcurrentModificationException.
     */
    List<OnConnectionStateChangeListener> stateChangedListeners = new ArrayList<PTChatManager.OnConnectionStateChangeListener>();
    
    public void addConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        if(listener != null && !stateChangedListeners.contains(listener)){
            stateChangedListeners.add(listener);
        }
    }
    
    public void removeConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        if(listener != null){
            stateChangedListeners.remove(listener);
        }
    }
    
    /**
     * Connection states passed to OnConnectionStateChangeListener; connState starts as
     * State_Disconnected.
     */
    public static final int State_Disconnected = 1;
    public static final int State_Connected = 2;
    
    int connState = State_Disconnected;
    
    /**
     * Records the new state and tells listeners on mHandler's thread; a repeat of the current
     * state is dropped, so listeners only see real transitions.
     */
    final void onStateChange(int state, final Object info){
        if (connState == state) {
            return;
        }

        connState = state;
        
        // The posted runnable reads connState when it runs, not when it is posted, so two quick
        // changes can both report the later state.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for(OnConnectionStateChangeListener listener : stateChangedListeners){
                    // Known error strings from the broadcast are turned into the Integer codes
                    // below; any other info, including null, is passed through unchanged.
                    if (info != null) {
                        if (info.equals("Error_Connection_Force_Logout")) {
                            listener.onConnectionStateChanged(connState, PTChatManager.Error_Connection_Force_Logout);
                            continue;
                        }

                        if (info.equals("Error_Connection_Login_On_Other_Place")) {
                            listener.onConnectionStateChanged(connState, PTChatManager.Error_Connection_Login_On_Other_Place);
                            continue;
                        }

                        // A timeout is only reported as 422 when mobile or Wi-Fi is up; with
                        // neither connected the same event reaches listeners as 423, network
                        // unreachable.
                        if (info.equals("Error_Connection_Time_Out")) {
                            if (PTChatManager.isNetworkConnected(mContext)) {
                                listener.onConnectionStateChanged(connState, PTChatManager.Error_Connection_Time_Out);
                            } else {
                                listener.onConnectionStateChanged(connState, PTChatManager.Error_Netwrok_Unreachable);
                            }
                            
                            continue;
                        }
                    } 
                    
                    listener.onConnectionStateChanged(connState, info);
                }
            }
        });
    }
    
    /**
     * Error codes delivered to connection listeners as the Object error argument, in place of the
     * matching broadcast string.
     */
    public static final Integer Error_Connection_Force_Logout = 420;
    public static final Integer Error_Connection_Login_On_Other_Place = 421;
    public static final Integer Error_Connection_Time_Out = 422;
    public static final Integer Error_Netwrok_Unreachable = 423;
    
    List<OnChatMessageChangeListener> chatMessageChangedListeners = new ArrayList<PTChatManager.OnChatMessageChangeListener>();
    
    public void addChatMessageChangedListener(OnChatMessageChangeListener listener) {
        if(listener != null && !chatMessageChangedListeners.contains(listener)){
            chatMessageChangedListeners.add(listener);
        }
    }
    
    public void removeChatMessageChangedListener(OnChatMessageChangeListener listener) {
        if(listener != null){
        	chatMessageChangedListeners.remove(listener);
        }
    }
    
    /**
     * When false, onMessageArrived drops every plain incoming message before storing or notifying;
     * contact and group events are not affected.
     */
    private static boolean isHandleChatMsg = true;
    public static void enableHandleChatMsg(boolean enable) {
        isHandleChatMsg = enable;
    }
    
    /**
     * Handles each message of a batch in order; a null or empty list does nothing.
     */
    public void handleMessageFromDataHub(List<PTChatMessage> list, final boolean notifyChatListeners, final boolean reloadChat) {
    	if (null != list && 0 != list.size()) {
    		for (PTChatMessage msg : list) {
    			handleMessageFromDataHub(msg, notifyChatListeners, reloadChat);
    		}
    	}
    }
    
    /**
     * Merges a message obtained outside the live connection: it stores it if the database lacks
     * its ID, makes sure a chat exists, and then notifies listeners synchronously on the calling
     * thread, not through mHandler.
     */
    public void handleMessageFromDataHub(final PTChatMessage msg, final boolean notifyChatListeners, final boolean reloadChat) {
        String currentUser = getCurrentUserID();
        if (msg == null || currentUser == null) {
            return;
        }

        // Insert only when the ID is new, so feeding the same message twice does not duplicate the
        // row.
        PTChatMessageDao chatMsgDao = new PTChatMessageDao(mContext);
        chatMsgDao.open();
        PTChatMessage dbMsg = chatMsgDao.getMessageById(msg.getMessageID());
        if (dbMsg == null) {
            chatMsgDao.addMessage(msg);
            chatMsgDao.close();
        } else {
            chatMsgDao.close();
        }

        // The chat is keyed by the other party: for a message from u1 to u2 read by current user
        // u1, the counterpart becomes u2.
        String fromID = msg.getFrom();
        if(currentUser.equals(fromID)){
            fromID = msg.getTo();
        }

        PTChat chat = createNewChat(fromID, msg.getBelonging());
        if (null != chat) {
            // Reloading from the database is only done when the cached chat does not already hold
            // this message, which avoids a reload for every message of a batch.
            if (reloadChat) {
                if (!chat.hasMessage(msg)) {
                    chat.reloadMessages();
                }
            }
        	// The unread count is recomputed only for unread messages, since a read one cannot
        	// change it.
        	if (!msg.isRead()) {
        		chat.refreshUnreadMsgCount();
        	}
        }
        
        if (notifyChatListeners) {
            for(OnChatMessageChangeListener listener : chatMessageChangedListeners){
                listener.OnChatMessageChanged(msg, msg.isReceived());
            }
        }
    }
    
    /**
     * Handles a plain incoming message on mHandler's thread: it stores it once, adds it to its
     * chat, refreshes the unread count and notifies listeners with received = true.
     */
    final void onMessageArrived(final PTChatMessage msg){
        if(!isHandleChatMsg){
            return;
        }

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Log.e(TAG, "onMessageArrived msg=" + msg);
                // Messages whose subject is in the skip-DB list are neither stored nor added to a
                // chat, yet the listener loop below still reports them.
                if (msg != null && !isSkipDBPushMessage(msg)) {

                    PTChatMessageDao chatMsgDao = new PTChatMessageDao(mContext);
                    chatMsgDao.open();
                    PTChatMessage dbMsg = chatMsgDao.getMessageById(msg.getMessageID());
                    if (dbMsg == null) {
                        chatMsgDao.addMessage(msg);
                    }
                    chatMsgDao.close();
                    
                    // The chat is keyed by the sender and belonging; for rewritten push messages
                    // the sender is the subject and belonging is null, so all pushes of one
                    // subject collect in one chat.
                    PTChat chat = createNewChat(msg.getFrom(), msg.getBelonging());
                    if (null != chat) {
                    	if (!chat.hasMessage(msg)) {
                    		chat.addMessage(msg);
                    	}
                    	
                    	chat.refreshUnreadMsgCount();
                    }
                }

                for(OnChatMessageChangeListener listener : chatMessageChangedListeners){
                    listener.OnChatMessageChanged(msg, true);
                }

            }
        });
    }
    
    /**
     * Runs after a successful send: it stores the outgoing message, makes sure its chat exists and
     * notifies listeners with received = false.
     */
    final void OnMessageDeliveried(final PTChatMessage msg){
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Log.e(TAG, "OnMessageDeliveried msg=" + msg);

                PTChatMessageDao chatMsgDao = new PTChatMessageDao(mContext);
                chatMsgDao.open();
                // Unlike the arrival path there is no lookup by message ID before adding.
                chatMsgDao.addMessage(msg);
                chatMsgDao.close();

                // If the chat is not cached or stored yet, createChat builds it from the
                // recipient, which also fires OnChatListChanged.
                PTChat chat = getchatByChatID(msg.getChatID());
                if (chat == null) {
                    createChat(msg.getTo(),msg.getBelonging());
                }
                
                for(OnChatMessageChangeListener listener : chatMessageChangedListeners){
                    listener.OnChatMessageChanged(msg, false);
                }
            }
        });
    }
    
    /**
     * Tells chat listeners that the chat list itself changed, signalled by a null message and
     * received = false.
     */
    public void OnChatListChanged(){
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Log.e(TAG, "OnChatListChanged");
                for(OnChatMessageChangeListener listener : chatMessageChangedListeners){
                    listener.OnChatMessageChanged(null, false);
                }
            }
        });
    }
    
    List<OnReceivedContactInviteEventListener> contactInviteEventReceivedListeners = new ArrayList<PTChatManager.OnReceivedContactInviteEventListener>();
    
    public void addContactInviteEventReceivedListener(OnReceivedContactInviteEventListener listener) {
        if(listener != null && !contactInviteEventReceivedListeners.contains(listener)){
            contactInviteEventReceivedListeners.add(listener);
        }
    }
    
    public void removeContactInviteEventReceivedListener(OnReceivedContactInviteEventListener listener) {
        if(listener != null){
            contactInviteEventReceivedListeners.remove(listener);
        }
    }
    
    public interface OnReceivedContactInviteEventListener {
    	
        public void receivedInviteEvent(PTContact.InviteEvent event, PTContact contact, String reason);
    }
    
    /**
     * Turns a contact_invite message into a PTContact and an InviteEvent from the message's
     * extended attributes, then notifies invite listeners on mHandler's thread.
     */
    final void onContactInviteEventReceived(final PTChatMessage msg){
        mHandler.post(new Runnable() {

            @Override
            public void run() {
            	PTContact.InviteEvent event;
            	// valueOf throws IllegalArgumentException for an unknown event name and
            	// NullPointerException when the attribute is missing; both cases drop the event
            	// without notifying anyone.
            	try {
            		event = PTContact.InviteEvent.valueOf(msg.getExtendStringAttribute("event"));
            	} catch (IllegalArgumentException | NullPointerException e) {
            		return;
            	}
            	String reason = msg.getExtendStringAttribute("reason");
            	
            	PTContact contact = new PTContact();
            	contact.setId(msg.getExtendStringAttribute("contact_id"));
            	contact.setNickname(msg.getExtendStringAttribute("nickname"));
            	contact.setAvator(msg.getExtendStringAttribute("avator"));
                for(OnReceivedContactInviteEventListener listener : contactInviteEventReceivedListeners){
                    listener.receivedInviteEvent(event, contact, reason);
                }
            }
        });
    }
    
    List<OnReceivedGroupEventListener> groupEventReceivedListeners = new ArrayList<PTChatManager.OnReceivedGroupEventListener>();
    
    public void addGroupEventReceivedListener(OnReceivedGroupEventListener listener) {
        if(listener != null && !groupEventReceivedListeners.contains(listener)){
            groupEventReceivedListeners.add(listener);
        }
    }
    
    public void removeGroupEventReceivedListener(OnReceivedGroupEventListener listener) {
        if(listener != null){
            groupEventReceivedListeners.remove(listener);
        }
    }
    
    public interface OnReceivedGroupEventListener {
    	
        public void receivedGroupEvent(PTGroup.GroupEvent event, String from, String reason, PTGroup group);
    }
    
    /**
     * Builds a PTGroup from a group_event message's extended attributes, including its member
     * list, and passes it to every group event listener.
     */
    final void onGroupEventReceived(final PTChatMessage msg){
        mHandler.post(new Runnable() {

            @Override
            public void run() {
            	PTGroup.GroupEvent event;
            	try {
            		event = PTGroup.GroupEvent.valueOf(msg.getExtendStringAttribute("event"));
            	} catch (IllegalArgumentException | NullPointerException e) {
            		return;
            	}
            	String reason = msg.getExtendStringAttribute("reason");
            	// The message sender is what listeners receive as the from argument.
            	String to = msg.getFrom();
            	String groupID = msg.getExtendStringAttribute("group_id");
            	
            	PTGroup group = new PTGroup();
            	group.setGroupId(groupID);
            	group.setGroupName(msg.getExtendStringAttribute("group_name"));
            	group.setDescription(msg.getExtendStringAttribute("description"));
            	group.setOwner(msg.getExtendStringAttribute("owner"));
            	group.setLastModifiedTime(msg.getExtendLongAttribute("last_modified_time"));
            	
            	group.setPublic(msg.getExtendBooleanAttribute("is_public"));
            	group.setAllowInvites(msg.getExtendBooleanAttribute("allow_invites"));
            	group.setMembersOnly(msg.getExtendBooleanAttribute("members_only"));
            	group.setMaxUsers(msg.getExtendIntAttribute("max_users"));
            	group.setAffiliationsCount(msg.getExtendIntAttribute("affiliations_count"));
            	group.setMsgBlocked(msg.getExtendBooleanAttribute("is_msg_blocked"));
            	
            	// contact holds a JSON array of member objects, each with contact_id, avator and
            	// nickname.
            	String contactStr = msg.getExtendStringAttribute("contact");
            	
            	if (null != contactStr && contactStr.length() > 0) {
            		JSONTokener jsonParser = new JSONTokener(contactStr);
            		JSONArray jsonArray;
					try {
						// A JSONException, for example a member without nickname, ends the loop,
						// but members already added stay in the group and listeners are still
						// notified.
						jsonArray = (JSONArray) jsonParser.nextValue();
						for (int i = 0; i < jsonArray.length(); ++i) {
		            		JSONObject jsonObject = jsonArray.getJSONObject(i);
		            		String contactID = jsonObject.getString("contact_id");
		            		PTContact contact = new PTContact();
		            		contact.setId(contactID);
		            		contact.setAvator(jsonObject.getString("avator"));
		            		contact.setNickname(jsonObject.getString("nickname"));
		            		group.addContact(contact);
		            	}
					} catch (JSONException e) {
						e.printStackTrace();
					}
            	}
            	
                for(OnReceivedGroupEventListener listener : groupEventReceivedListeners){
                    listener.receivedGroupEvent(event, to, reason, group);
                }
            }
        });
    }
    
    /**
     * These registrations are silently ignored while clientManager is null.
     */
    public void addReceivePushMessageCallback(ClientManager.ReceivePushMessageCallback callback) {
    	Log.e(TAG, "addReceivePushMessageCallback callback=" + callback);
    	if (null != callback && null != clientManager) {
    		clientManager.addReceivePushMessageCallback(callback);
    	}
    }
    
    public void removeReceivePushMessageCallback(ClientManager.ReceivePushMessageCallback callback) {
    	Log.e(TAG, "removeReceivePushMessageCallback callback=" + callback);
    	if (null != callback && null != clientManager) {
    		clientManager.removeReceivePushMessageCallback(callback);
    	}
    }
    
    public void addOmniaegisReceivePushMessageCallback(ClientManager.OmniaegisReceivePushMessageCallback callback) {
		Log.e(TAG, "addOmniaegisReceivePushMessageCallback callback=" + callback);
		if (null != callback && null != clientManager) {
			clientManager.addOmniaegisReceivePushMessageCallback(callback);
		}
	}
    
    public void removeOmniaegisReceivePushMessageCallback(ClientManager.OmniaegisReceivePushMessageCallback callback) {
		Log.e(TAG, "removeOmniaegisReceivePushMessageCallback callback=" + callback);
		if (null != callback && null != clientManager) {
			clientManager.removeOmniaegisReceivePushMessageCallback(callback);
		}
	}
	
	/**
	 * Starts a session: it stores the credentials, resets connections, re-registers the receive
	 * callbacks and empties the chat cache before connecting.
	 */
	public void login(final String userID, final String pwd, final ActionCallBack back) {
        this.userID  = userID;
        this.pwd = pwd;
		
		// Existing connections are cleared first so the isConnected check below is judged against
		// a fresh state.
		clientManager.clearAllConnection();
        addMessageReceivedCallback();
        
        // Chats of the previous user are dropped from memory, and listeners are told the list
        // changed so they can clear their views.
        chatMap.clear();
        OnChatListChanged();
        
		// If ClientManager still reports a connection, connectServer is not called and back is
		// never invoked.
		if (!clientManager.isConnected()) {
            clientManager.connectServer(userID, pwd, new ActionCallBack() {
                @Override
                public void onActionPerformed(boolean r, Object error) {
                    Log.e(TAG, "mtqqManager.connectServer r=" + r);
                    Log.e(TAG, "mtqqManager.connectServer error=" + error);
                    
                    // The call manager gets the user and TURN account whether or not the
                    // connection succeeded.
                    if (isRTCEnabled()) {
                        PTCallManager.getInstance(mContext).setUserID(userID);
                        PTCallManager.getInstance(mContext).setTurnAccount(userID, pwd);
                    }
                    
                    // The connect result and error are passed on unchanged; back may be null.
                    if (null != back) {
                        back.onActionPerformed(r, error);
                    }
                }
            });
        }
	}
	
	/**
	 * Ends the session in memory and on the wire: the chat cache is cleared and listeners notified
	 * before the client is disconnected.
	 */
	public void logout() {
		chatMap.clear();
		OnChatListChanged();
		
        Connection mqttConn = clientManager.getConnection();
        if (null != mqttConn) {
            // Disconnect is only tried on a live or connecting client; any exception is logged and
            // ignored so the status update and cleanup below still run.
            if (mqttConn.isConnectedOrConnecting() && mqttConn.getClient() != null) {
                try {
                    Log.d(TAG, "removeCurrentConnection run");
                    mqttConn.getClient().disconnect();
                } catch (MqttException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The status is set by hand because the disconnect failure paths above do not
                // update it.
                mqttConn.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
            }
        }
		
		// userID and the receive callbacks are not reset here; the next login replaces them.
		clientManager.clearAllConnection();
	}
	
	public boolean isConnected() {
		return clientManager.isConnected();
	}
	
	/**
	 * Receives the connection-change broadcast, ignores broadcasts for another client ID, and maps
	 * the current connection state to onStateChange.
	 */
	private BroadcastReceiver connStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && clientManager != null) {
                // A broadcast without a client ID is not filtered and is treated as belonging to
                // this connection.
                String clientID = intent.getStringExtra("Key_Server_Connection_Change_ClientID");
                String currentClientID = clientManager.getCurrentClientId();
                
                if (clientID != null && !clientID.equals(currentClientID)) {
                    // 过滤连接，用于判断当前连接是否属于自己
                    return;
                }
            }
            
            // On reconnect the receive callbacks are registered again, each replacing its previous
            // instance.
            if (clientManager.isConnected()) {
                onStateChange(State_Connected, null);
                addMessageReceivedCallback();
            } else {
                
                // The error extra becomes the info passed to onStateChange, where known strings
                // are mapped to error codes.
                String errorStr = null;
                if (intent != null) {
                    errorStr = intent.getStringExtra("Key_Server_Connection_Change_Error");
                }
                
                onStateChange(State_Disconnected, errorStr);
            }
        }
    };
	
    /**
     * Registers one ClientManager callback each for data, chat and groupchat payloads; each is
     * removed before being replaced, so repeated calls from login and reconnects never stack
     * duplicates.
     */
    final void addMessageReceivedCallback() {
        if (null != messageDataTypeReceivedCallback) {
            clientManager.removeReceiveMessageCallback(messageDataTypeReceivedCallback);
        }

        messageDataTypeReceivedCallback = new ClientManager.ReceiveMessageCallback() {
		
    		@Override
    		public void receiveMessage(String messageID, String from, String subject, Object body, long timestamp,
    				Object extra) {
                Log.e(TAG, "receiveMessage from=" + from);
                Log.e(TAG, "receiveMessage body=" + body);
                Log.e(TAG, "receiveMessage timestamp=" + timestamp);
                
                // The payload is parsed into a message addressed to the current user and marked as
                // received, one-to-one and unread.
                PTChatMessage msg = new PTChatMessage();
                msg.setSubject(subject);
                // data-type messages are parsed as plain chat messages
                msg.parseMessageFromServer(messageID, from, body, "chat", timestamp, extra);
                msg.setTo(userID);
                msg.setReceived(true);
                msg.setGroup(false);
                msg.setRead(false);
                
                // Data payloads are only passed on when their subject is a push subject; all
                // others are dropped here.
                if (isPushMessage(msg)) {
                    handlePushMessage(msg);
                    
    		        // Processing continues on mHandler's thread, where handleMessage routes the
    		        // message by subject.
    		        Message msgChg = mHandler.obtainMessage();
    		        msgChg.obj = msg;
    		        mHandler.sendMessage(msgChg);
                }
    		}
    		
    		@Override
    		public String getType() {
    			return "data";
    		}
        };
        
        clientManager.addReceiveMessageCallback(messageDataTypeReceivedCallback);
        
        
        
        
        
        if (null != messageReceivedCallback) {
            clientManager.removeReceiveMessageCallback(messageReceivedCallback);
        }

        messageReceivedCallback = new ClientManager.ReceiveMessageCallback() {
    		
    		@Override
    		public void receiveMessage(String messageID, String from, String subject, Object body, long timestamp,
    				Object extra) {
    			Log.e(TAG, "receiveMessage from=" + from);
    			Log.e(TAG, "receiveMessage body=" + body);
    			Log.e(TAG, "receiveMessage timestamp=" + timestamp);
    			
    			PTChatMessage msg = new PTChatMessage();
    			msg.setSubject(subject);
    			// getType() returns chat, so the payload is parsed as a chat message.
    			msg.parseMessageFromServer(messageID, from, body, getType(), timestamp, extra);
    			msg.setTo(userID);
    			msg.setReceived(true);
    			msg.setGroup(false);
    			msg.setRead(false);
   
                // Messages with a push subject are rewritten in place before being queued; others
                // pass through unchanged.
                handlePushMessage(msg);
                
    	        Message msgChg = mHandler.obtainMessage();
    	        msgChg.obj = msg;
    	        mHandler.sendMessage(msgChg);
    	        
    		}
    		
    		@Override
    		public String getType() {
    			return "chat";
    		}
        };
        
        clientManager.addReceiveMessageCallback(messageReceivedCallback);
        
        
        
        
        
        
        if (null != messageGroupReceivedCallback) {
            clientManager.removeReceiveMessageCallback(messageGroupReceivedCallback);
        }

        messageGroupReceivedCallback = new ClientManager.ReceiveMessageCallback() {
    		
    		@Override
    		public void receiveMessage(String messageID, String from, String subject, Object body, long timestamp,
    				Object extra) {
    			Log.e(TAG, "receiveMessage from=" + from);
    			Log.e(TAG, "receiveMessage body=" + body);
    			Log.e(TAG, "receiveMessage timestamp=" + timestamp);
    			
    			
    			PTChatMessage msg = new PTChatMessage();
    			msg.setSubject(subject);
    			msg.parseMessageFromServer(messageID, from, body, getType(), timestamp, extra);
    			msg.setTo(userID);
    			msg.setReceived(true);
    			// Group payloads are flagged as group messages, which is what lets handleMessage
    			// route group_event subjects to onGroupEventReceived.
    			msg.setGroup(true);
    			msg.setRead(false);
    			
                handlePushMessage(msg);
    			
    			 Message msgChg = mHandler.obtainMessage();
    			 msgChg.obj = msg;
    			 mHandler.sendMessage(msgChg);
    		}
    		
    		@Override
    		public String getType() {
    			return "groupchat";
    		}
        };
        
        clientManager.addReceiveMessageCallback(messageGroupReceivedCallback);
    }
    
    /**
     * Unregisters and forgets each callback so a later addMessageReceivedCallback starts clean.
     */
    private void removeMessageReceivedCallback() {
        if (null != messageDataTypeReceivedCallback) {
            clientManager.removeReceiveMessageCallback(messageDataTypeReceivedCallback);
        
            messageDataTypeReceivedCallback = null;
        }

        if (null != messageReceivedCallback) {
            clientManager.removeReceiveMessageCallback(messageReceivedCallback);
            
            messageReceivedCallback = null;
        }

        if (null != messageGroupReceivedCallback) {
            clientManager.removeReceiveMessageCallback(messageGroupReceivedCallback);
            
            messageGroupReceivedCallback = null;
        }
    }
	
    private ClientManager.ReceiveMessageCallback messageDataTypeReceivedCallback;
	private ClientManager.ReceiveMessageCallback messageReceivedCallback;
	private ClientManager.ReceiveMessageCallback messageGroupReceivedCallback;
	
	/**
	 * Rewrites a push message in place; non-push messages are left unchanged.
	 */
	public void handlePushMessage(PTChatMessage msg) {
		
        boolean isPushMessage = isPushMessage(msg);
        Log.e(TAG, "handlePushMessage isPushMessage=" + isPushMessage);
        
        if (isPushMessage) {
        	// Keep-origin subjects keep their sender and belonging, but their body is replaced
        	// with an empty text body.
        	if (isKeepOriginPushMessage(msg)) {
        		msg.setBody(new PTTextMessageBody(""));
        		msg.setBodyType(PTChatMessage.BodyType.TXT);
        	} else {
        		// Other push messages are moved into the push subject's chat. For subject S from
        		// u1 with belonging b, the extras gain %$#PushFrom = u1 and %$#ServiceID = b, from
        		// becomes S and belonging becomes null.
        		msg.addExtendAttribute("%$#PushFrom", msg.getFrom());
            	msg.setFrom(msg.getSubject());

            	msg.addExtendAttribute("%$#ServiceID", msg.getBelonging());
            	msg.setBelonging(null);
            	
                Log.e(TAG, "handlePushMessage new msg=" + msg);
    		}
            
        }
	}
	
    /**
     * True only when the message and its subject are non-null and the subject is in the push
     * subject list; the two checks below work the same way against their own lists.
     */
    public boolean isPushMessage(PTChatMessage msg) {

        boolean isPushMessage = false;
        Log.e(TAG, "isPushMessage msg=" + msg);
        if (msg != null) {
            List<String> pushSubjects = PTChatManager.getPushSubjects();
            Log.e(TAG, "isPushMessage pushSubjects=" + pushSubjects);
            if (pushSubjects != null) {
                String subject = msg.getSubject();
                Log.e(TAG, "isPushMessage subject=" + subject);
                if (subject != null && pushSubjects.contains(subject)) {
                    isPushMessage = true;
                }
            }
        }

        return isPushMessage;
    }
    
	public boolean isKeepOriginPushMessage(PTChatMessage msg) {
		
		boolean isKeepOriginPushMessage = false;
		Log.e(TAG, "isPushMessage msg=" + msg);
        if (msg != null) {
        	List<String> pushSubjects = PTChatManager.getKeepOriginPushSubject();
            Log.e(TAG, "isPushMessage pushSubjects=" + pushSubjects);
            if (pushSubjects != null) {
            	String subject = msg.getSubject();
                Log.e(TAG, "isPushMessage subject=" + subject);
                if (subject != null && pushSubjects.contains(subject)) {
                	isKeepOriginPushMessage = true;
            	}
            }
        }
		
		return isKeepOriginPushMessage;
	}
	
	public boolean isSkipDBPushMessage(PTChatMessage msg) {
		
		boolean isSkipDBPushMessage = false;
		Log.e(TAG, "isPushMessage msg=" + msg);
        if (msg != null) {
        	List<String> pushSubjects = PTChatManager.getSkipDBPushSubjects();
            Log.e(TAG, "isPushMessage pushSubjects=" + pushSubjects);
            if (pushSubjects != null) {
            	String subject = msg.getSubject();
                Log.e(TAG, "isPushMessage subject=" + subject);
                if (subject != null && pushSubjects.contains(subject)) {
                	isSkipDBPushMessage = true;
            	}
            }
        }
		
		return isSkipDBPushMessage;
	}
	
	/**
	 * Publishes a chat message over the current connection and reports through callback; on
	 * delivery the message is stored and its chat created.
	 */
	public void sendMessage(final PTChatMessage message, final PTMessageDeliveryCallback callback) {
		
		// Failures are checked in order and end the call at once: null message, then missing
		// recipient, then no client, not connected or no connection. A null message is reported
		// but cannot get a status.
		if (null == message) {
			if (null != callback) {
				callback.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedEmptyMessage);
			}
			
			return;
		}
		
		message.setStatus(PTMessage.MessageStatus.Sending);
		
		final String to = message.getTo();
		
		if (null == to || to.length() == 0) {
			message.setStatus(PTMessage.MessageStatus.DeliveryFailedNoTargetID);

			if (null != callback) {
				callback.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedNoTargetID);			
			}
			
			return;
		}
		
		if (null == clientManager) {
			message.setStatus(PTMessage.MessageStatus.DeliveryFailedNoConnection);

			if (null != callback) {
				callback.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedNoConnection);			
			}
			
			return;
		}
		
		if(!clientManager.isConnected() ){
			message.setStatus(PTMessage.MessageStatus.DeliveryFailedNoConnection);

			if (null != callback) {
				callback.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedNoConnection);			
			}
			
			return;
		}
		
		Connection mqttConn = clientManager.getConnection();	
		if(mqttConn == null){
			message.setStatus(PTMessage.MessageStatus.DeliveryFailedNoConnection);

			if (null != callback) {
				callback.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedNoConnection);			
			}
			
			return;
		}
		
		// The sender is always the logged-in user when one is set, whatever the caller put in
		// from.
		if (userID != null) {
			message.setFrom(userID);
		}
		
		// Marks the message as outgoing and already read, so it does not count toward unread
		// totals.
		message.setRead(true);
		message.setReceived(false);
		
		
		// Success sets Delivered and runs OnMessageDeliveried, which stores the message; on
		// failure the status reported by the send is copied onto the message. Either way the
		// result goes to callback.
		PTMessageDeliveryCallback deliverycallback = new PTMessageDeliveryCallback() {
			@Override
			public void onActionPerformed(boolean r, PTMessage.MessageStatus status) {
				if (r) {
					message.setStatus(PTMessage.MessageStatus.Delivered);
					
					OnMessageDeliveried(message);
				} else {
					message.setStatus(status);
				}
				
				if (null != callback) {
					callback.onActionPerformed(r, status);
				}
			}
		};
		
		deliverycallback.setMessage(message);
		
		// Group messages are published to the recipient as given; one-to-one messages go to the
		// topic that ClientManager derives from the recipient's user name.
		String topic = to;
		if (!message.isGroup()) {
			topic = ClientManager.getSubByUserName(message.getTo());
		}
		
		clientManager.publish(mqttConn, topic, 
				message.generateMessage(), 2,
				false, deliverycallback);
	}
	
	/**
	 * Applies the same checks as sendMessage but publishes straight to the recipient string, and
	 * on success only updates the status; nothing is stored.
	 */
	public void sendPushMessage(final PTPushMessage message, final PTMessageDeliveryCallback callback) {
		
		if (null == message) {
			if (null != callback) {
				callback.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedEmptyMessage);			
			}
			
			return;
		}
		
		message.setStatus(PTMessage.MessageStatus.Sending);
		
		final String to = message.getTo();
		
		if (null == to || to.length() == 0) {
			message.setStatus(PTMessage.MessageStatus.DeliveryFailedNoTargetID);

			if (null != callback) {
				callback.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedNoTargetID);			
			}
			
			return;
		}
		
		if (null == clientManager) {
			message.setStatus(PTMessage.MessageStatus.DeliveryFailedNoConnection);

			if (null != callback) {
				callback.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedNoConnection);			
			}
			
			return;
		}
		
		if(!clientManager.isConnected() ){
			message.setStatus(PTMessage.MessageStatus.DeliveryFailedNoConnection);

			if (null != callback) {
				callback.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedNoConnection);			
			}
			
			return;
		}
		
		Connection mqttConn = clientManager.getConnection();	
		if(mqttConn == null){
			message.setStatus(PTMessage.MessageStatus.DeliveryFailedNoConnection);

			if (null != callback) {
				callback.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedNoConnection);			
			}
			
			return;
		}
		
		if (userID != null) {
			message.setFrom(userID);
		}
		
		PTMessageDeliveryCallback deliverycallback = new PTMessageDeliveryCallback() {
			@Override
			public void onActionPerformed(boolean r, PTMessage.MessageStatus status) {
				if (r) {
					message.setStatus(PTMessage.MessageStatus.Delivered);
				} else {
					message.setStatus(status);
				}
				
				if (null != callback) {
					callback.onActionPerformed(r, status);
				}
			}
		};
		
		clientManager.publish(mqttConn, to,
				message.generateMessage(), 2,
				false, deliverycallback);
	}
	
	/**
	 * Publishes the given coordinates for the current user, with the same connection checks as
	 * sendMessage but no stored message.
	 */
	public void sendLocation(double latitude, double longitude, final PTMessageDeliveryCallback callback) {
		
		if (null == clientManager) {
			if (null != callback) {
				callback.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedNoConnection);			
			}
			
			return;
		}
		
		if(!clientManager.isConnected() ){
			if (null != callback) {
				callback.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedNoConnection);			
			}
			
			return;
		}
		
		Connection mqttConn = clientManager.getConnection();
		if(mqttConn == null){
			if (null != callback) {
				callback.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedNoConnection);			
			}
			
			return;
		}
		
		// The payload is a bracketed pair; latitude 31.5 and longitude 121.25 give [31.5,121.25].
		String msg = "[" + latitude + "," + longitude + "]";
		
		PTMessageDeliveryCallback deliverycallback = new PTMessageDeliveryCallback() {
			@Override
			public void onActionPerformed(boolean r, PTMessage.MessageStatus status) {
				Log.d(TAG, "sendLocation r=" + r + "| status=" + status);
				if (null != callback) {
					callback.onActionPerformed(r, status);
				}
			}
		};
		
		// Topic is $LBS/user/ followed by the current user ID.
		String topic = "$LBS/user/" + getCurrentUserID();
		
		clientManager.publish(mqttConn, topic, 
				msg, 2,
				false, deliverycallback);
	}
    
	/**
	 * Created during construction with no Looper argument, so it binds to the Looper of the thread
	 * making the first getInstance call; the Handler constructor throws if that thread has none.
	 * All listener callbacks run on that thread.
	 */
	Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		
    		Log.e(TAG, "handleMessage msg.what=" + msg.what);
    		Log.e(TAG, "handleMessage msg.obj=" + msg.obj);
    		
    		// Only chat messages are expected in obj; messages without obj fall through to the
    		// default handling.
    		if (msg.obj != null) {
    			PTChatMessage chatMsg = (PTChatMessage) msg.obj;
        		if (null != chatMsg) {
        		    
        		    String subject = chatMsg.getSubject();
        		    
        		    // contact_invite counts only on one-to-one messages and group_event only on
        		    // group messages; any other combination is treated as a normal message.
        		    if ("contact_invite".equals(subject) && !chatMsg.isGroup()) {
        		        onContactInviteEventReceived(chatMsg);
        		        
        		    } else if ("group_event".equals(subject) && chatMsg.isGroup()) {
        		        onGroupEventReceived(chatMsg);
        		        
        		    } else {
        		        onMessageArrived(chatMsg);
        		    }
        		}
    		}
    		
    		super.handleMessage(msg);
    	}
	};
	
	
	/**
	 * Returns true only when the mobile or Wi-Fi network is connected; other network types, or a
	 * null context, give false.
	 */
	public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if ((mobNetInfo != null && mobNetInfo.isConnected()) || 
                (wifiNetInfo != null && wifiNetInfo.isConnected())) {
            return true;
        }
        return false;
    }
	
    /**
     * In-memory chat cache keyed by chat ID, shared by all lookups; it is emptied on login and
     * logout.
     */
    private Hashtable<String, PTChat> chatMap = new Hashtable<String, PTChat>();
	
    
    /**
     * Adds stored chats of the current user to the cache and returns the cache itself, not a copy;
     * null when no user is logged in.
     */
    public Hashtable<String, PTChat> getAllChatTable() {

        if (userID == null) {
            return null;
        }

        PTChatDao chatDao = new PTChatDao(mContext);
        chatDao.open();

        List<PTChat> chatList = chatDao.getAllChat(userID);

        chatDao.close();

        boolean isUpdated = false;

        if (null != chatList) {
            for (PTChat chat : chatList) {
                // Chats already cached are kept, so objects holding loaded messages are not
                // replaced by fresh database copies.
                if (!chatMap.containsKey(chat.getChatID())) {
                    chatMap.put(chat.getChatID(), chat);

                    isUpdated = true;
                }
            }
        }
        
        // Listeners are notified only if at least one chat was new to the cache.
        if (isUpdated) {
            OnChatListChanged();
        }

        return chatMap;
    }
    
    
    /**
     * Reads the current user's stored messages of one body type, with start and limit passed to
     * the DAO; null without a user or body type.
     */
    public List<PTChatMessage> getMessageListByBodyType(PTChatMessage.BodyType bodyType, int start, int limit) {
        if (bodyType == null || userID == null) {
            return null;
        }

        PTChatMessageDao chatDao = new PTChatMessageDao(mContext);
        chatDao.open();

        List<PTChatMessage> chatMessageList = chatDao.getMessageListByBodyType(userID, bodyType, null, start, limit, true);

        chatDao.close();
        
        return chatMessageList;
    }
    
    /**
     * Merges stored chats into the cache like getAllChatTable, then returns a new list sorted by
     * latest message; null when there is no user or no chat.
     */
    public List<PTChat> getAllChatList() {
        if (userID == null) {
            return null;
        }

        PTChatDao chatDao = new PTChatDao(mContext);
        chatDao.open();

        List<PTChat> chatList = chatDao.getAllChat(userID);

        chatDao.close();

        boolean isUpdated = false;

        for (PTChat chat : chatList) {
            if (!chatMap.containsKey(chat.getChatID())) {
                chatMap.put(chat.getChatID(), chat);

                isUpdated = true;
            }
        }
        
        if (isUpdated) {
            OnChatListChanged();
        }

        if (chatMap.size() == 0) {
            return null;
        }

        // A fresh list is returned so callers can reorder it without touching the cache.
        chatList = new ArrayList<PTChat>();
        chatList.addAll(chatMap.values());

        // newest last message first
        Collections.sort(chatList, new Comparator<PTChat>() {

            @Override
            public int compare(PTChat p1, PTChat p2) {
                PTChatMessage p1LastMsg  = p1.getLastMessage();
                PTChatMessage p2LastMsg  = p2.getLastMessage();
                
                // A chat without a last message sorts as time 0, so chats whose last messages are
                // at 200 and 100 and one empty chat come out in the order 200, 100, empty.
                Long p1ServerTime = (p1LastMsg == null ? 0 : p1LastMsg.getTime());
                Long p2ServerTime = (p2LastMsg == null ? 0 : p2LastMsg.getTime());

                return p2ServerTime.compareTo(p1ServerTime);
            }

        });

        return chatList;
    }
	
	/**
	 * Looks a chat up by counterpart and service ID, first in the cache and then in the database;
	 * returns null without a user or when neither has it.
	 */
	public PTChat getchat(String id, String serviceID) {
	    Log.d(TAG, "getchat oppositeID=" + id);
	    Log.d(TAG, "getchat belonging=" + serviceID);
	    Log.d(TAG, "getchat userID=" + userID);
		if (userID == null) {
			return null;
		}
		
		// The cache key is derived from the current user, the counterpart and the service ID, so
		// the same pair under different users maps to different chats.
		String chatID = PTChat.buildChatID(userID, id, serviceID);
		
		PTChat chat = chatMap.get(chatID);
		
		if (chat == null) { // from sqlite
			
			PTChatDao chatDao = new PTChatDao(mContext);
	        chatDao.open();
	        
	        // A chat loaded from the database has its messages reloaded before it is cached, so
	        // later cache hits return a filled chat.
	        chat = chatDao.getChat(userID, id, serviceID);
	        
	        if(chat != null) {
	        	chat.reloadMessages();
	        	
	        	chatMap.put(chat.getChatID(), chat);
	        }
	        
	        chatDao.close();
		}
		
		return chat;
	}
	
	/**
	 * Same cache-then-database lookup as getchat, but by a ready-made chat ID.
	 */
	public PTChat getchatByChatID(String chatID) {
	    Log.d(TAG, "getchatByChatID chatID=" + chatID);
		if (userID == null) {
			return null;
		}
		
		PTChat chat = chatMap.get(chatID);
		
		if (chat == null) { // from sqlite
			
			PTChatDao chatDao = new PTChatDao(mContext);
	        chatDao.open();
	        
	        chat = chatDao.getChatByID(chatID);
	        
	        if(chat != null) {
	        	chat.reloadMessages();
	        	
	        	chatMap.put(chat.getChatID(), chat);
	        }
	        
	        chatDao.close();
		}
		
		return chat;
	}
	
	/**
	 * Returns the existing chat or creates, stores and caches a new one, without notifying
	 * listeners; used by the incoming message paths, which notify on their own.
	 */
	final PTChat createNewChat(String id, String serviceID) {
	    Log.d(TAG, "createNewChat oppositeID=" + id);
	    Log.d(TAG, "createNewChat belonging=" + serviceID);
	    Log.d(TAG, "createNewChat userID=" + userID);
	     
		if (userID == null) {
			return null;
		}
		
		PTChat chat = getchat(id, serviceID);
		
		if (chat == null) { // create new chat
		
			chat = new PTChat(mContext, userID, id, serviceID);
			
			PTChatDao chatDao = new PTChatDao(mContext);
	        chatDao.open();
	        
	        chatDao.addChat(chat);
	        
	        chatDao.close();
	        
	        chatMap.put(chat.getChatID(), chat);
		}
		
		return chat;
	}
	
	/**
	 * Like createNewChat, but a newly created chat also fires OnChatListChanged; an existing chat
	 * is returned without notification.
	 */
	public PTChat createChat(String id, String serviceID) {
        Log.d(TAG, "createChat oppositeID=" + id);
        Log.d(TAG, "createChat belonging=" + serviceID);
        Log.d(TAG, "createChat userID=" + userID);
	    
		if (userID == null) {
			return null;
		}
		
		PTChat chat = getchat(id, serviceID);
		
		if (chat == null) { // create new chat
		    
		    if (chat == null) {
		        chat = new PTChat(mContext, userID, id, serviceID);
		        
		        PTChatDao chatDao = new PTChatDao(mContext);
	            chatDao.open();
	            
	            chatDao.addChat(chat);
	            
	            chatDao.close();
	            
	            chatMap.put(chat.getChatID(), chat);
	            
	            OnChatListChanged();
		    }
		}
		
		return chat;
	}
	
	/**
	 * Deletes the chat from the database and the cache, then notifies listeners; does nothing
	 * without a user or a chat.
	 */
	public void removeChat(PTChat chat) {
        Log.d(TAG, "removeChat chat=" + chat);
        if (userID == null || chat == null) {
            return;
        }
	    
	    PTChatDao chatDao = new PTChatDao(mContext);
        chatDao.open();
        
        chatDao.deleteChat(chat);
        
        chatDao.close();
        
        chatMap.remove(chat.getChatID());
        
        OnChatListChanged();
	}
	
	/**
	 * The chat is looked up first, which may load it from the database just before it is deleted;
	 * a missing chat means nothing is removed and nobody is notified.
	 */
	public void removeChat(String id, String serviceID) {
        Log.d(TAG, "removeChat oppositeID=" + id);
        Log.d(TAG, "removeChat belonging=" + serviceID);
        Log.d(TAG, "removeChat userID=" + userID);
        
        if (userID == null) {
            return;
        }
        
        PTChat chat = getchat(id, serviceID);
        if (chat != null) {
            PTChatDao chatDao = new PTChatDao(mContext);
            chatDao.open();
            
            chatDao.deleteChat(chat);
            
            chatDao.close();
            
            chatMap.remove(chat.getChatID());
            
            OnChatListChanged();
        }
	}
	/**
	 * Marks a message as listened in the database and in the copy held by its chat, then tells
	 * listeners the chat list changed.
	 */
	public void setMessageListened(PTChatMessage msg) {
	    if (null == msg) {
	        return;
	    }
	    
	    msg.setListened(true);
	    
	    PTChatMessageDao messageDao = new PTChatMessageDao(mContext);
        messageDao.open();
        
        messageDao.updateMessage(msg);
        
        messageDao.close();
        
        // The cached chat may hold a different object for the same message ID, so that copy is
        // updated as well.
        PTChat chat = getchatByChatID(msg.getChatID());
        if (null != chat) {
            PTChatMessage m = chat.getMessageByID(msg.getMessageID());
            if (null != m) {
                m.setListened(true);
            }
            
        }
        OnChatListChanged();
	}
	
	public interface OnConnectionStateChangeListener {
	    void onConnectionStateChanged(int connectionState, Object error);
    }
	
	/**
	 * chatMessage is null when the change concerns the chat list rather than one message; received
	 * is true for incoming messages.
	 */
	public interface OnChatMessageChangeListener {
	    void OnChatMessageChanged(PTChatMessage chatMessage, boolean received);
	}
	
	public interface OnLocationChangeCallback {
	    void onLocationChanged(double latitude, double longitude);
    }
	
	/**
	 * Non-null exactly while the location alarm is scheduled; it also serves as the handle used to
	 * cancel it.
	 */
	private  PendingIntent mRefreshLocationIntent;
    public boolean isLocationTrackerEnabled() {
        return this.mRefreshLocationIntent != null;
    }
    
	protected LocationManager locationManager;

	/**
	 * Schedules a repeating wake-up alarm that broadcasts to PTRefreshLocationReceiver every
	 * intervalMillis, first firing one interval from now; returns false without changes if
	 * tracking is already on.
	 */
	public boolean enableLocationTracker(long intervalMillis, boolean wifiOnly, OnLocationChangeCallback callback) {
	    if (this.isLocationTrackerEnabled()) {
	        return false;
	    }
	    // The last position is reset to the sentinel so the first fix after enabling is always
	    // reported.
	    lastLatitude = 99999;
	    lastLongitude = 99999;
	    mOnLocationChangeCallback = callback;
	    Intent intentToFire = new Intent(mContext, PTRefreshLocationReceiver.class);
	    // FLAG_IMMUTABLE is applied from API 23, where it exists; request code 0 with the same
	    // intent means the same PendingIntent is returned each time.
	    mRefreshLocationIntent = PendingIntent.getBroadcast(mContext, 0,
	            intentToFire, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
	    AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(
	            Context.ALARM_SERVICE);
	    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
	            SystemClock.elapsedRealtime() + intervalMillis, intervalMillis,
	            mRefreshLocationIntent);
	    return true;
	}
	
	/**
	 * Cancels the alarm and resets the state, so isLocationTrackerEnabled becomes false and the
	 * next fix is reported again.
	 */
	public void disableLocationTracker() {
	    ((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).cancel(mRefreshLocationIntent);
	    mRefreshLocationIntent = null;
	    lastLatitude = 99999;
	    lastLongitude = 99999;
	}
	
	/**
	 * 99999 lies outside every real latitude and longitude, so no actual fix can equal it and the
	 * first fix always differs.
	 */
	double lastLatitude = 99999;
    double lastLongitude = 99999;
    
    OnLocationChangeCallback mOnLocationChangeCallback;
    
    private LocationListener mLocationListener;
    
	/**
	 * Reports the last known passive fix if it differs from the last reported one, then asks for
	 * one more passive update that is handled the same way.
	 */
	public void getLocation() {
	    if (locationManager == null) {
	        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	    }
        // The passive provider only returns fixes other apps or providers produced, so this may be
        // null.
        Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        Log.d(TAG, "getLocation " + location);
        if (null != location && (lastLatitude != location.getLatitude() || lastLongitude != location.getLongitude())) {
            lastLatitude = location.getLatitude();
            lastLongitude = location.getLongitude();
            if (mOnLocationChangeCallback != null) {
                mOnLocationChangeCallback.onLocationChanged(lastLatitude, lastLongitude);
            }
        } 
        
	    // Any earlier pending listener is removed so that at most one is waiting at a time.
	    if (mLocationListener != null) {
	        locationManager.removeUpdates(mLocationListener);
	    }
	    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.d(TAG, "onLocationChanged " + location);
                // The listener unregisters itself on its first fix, so each getLocation call
                // yields at most one callback from this path.
                locationManager.removeUpdates(this);
                if (null != location && (lastLatitude != location.getLatitude() || lastLongitude != location.getLongitude())) {
                    lastLatitude = location.getLatitude();
                    lastLongitude = location.getLongitude();
                    if (mOnLocationChangeCallback != null) {
                        mOnLocationChangeCallback.onLocationChanged(lastLatitude, lastLongitude);
                    }
                } 
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) { }

            @Override
            public void onProviderEnabled(String provider) { }

            @Override
            public void onProviderDisabled(String provider) { }
        });
    }
}
