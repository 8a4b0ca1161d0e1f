/*
 * Keeps one conversation's messages in memory, keyed by the username, opposite and belonging
 * triple, and keeps that list in step with the message store through PTChatMessageDao. Each method
 * that reads or writes the store opens its own DAO and closes it before returning. Sending stamps
 * the triple onto a message and hands it to the PTChatManager singleton, while clearing tells the
 * manager's chat list. reloadMessages replaces the list with the newest page and loadMoreMessages
 * puts older pages in front of it; both also reload the cached unread count from the store.
 */
package com.zenmeza.android.sdk.model;

import android.content.Context;
import android.util.Log;

import com.zenmeza.android.sdk.db.PTChatMessageDao;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PTChat {
	
	private static final String TAG = "PTChat";

    /**
     * The page size for both reloadMessages and loadMoreMessages, so each read from the store
     * returns at most 20 messages.
     */
    public static final int DefaultPageSize = 20;

    /**
     * A synchronized list, so single calls are atomic but multi-step scans are not. Older pages go
     * in at the front and new messages at the end, which is why getLastMessage reads the tail.
     */
    List<PTChatMessage> messages;
    /**
     * A cached count that is only re-read from the store by reloadMessages, loadMoreMessages and
     * refreshUnreadMsgCount; resetAllUnreadMessage and clear set it to 0.
     */
    private int unreadMsgCount = 0;
    private String username = null;
    private String opposite = null;
    private String belonging = null;
    private Context mContext;
    private boolean isGroup = false;
    
    public PTChat(Context context) {
    	mContext = context;
        if (messages == null)
        	messages = Collections.synchronizedList(new ArrayList<PTChatMessage>());
    }
    
    public PTChat(Context context, String username, String opposite, String belonging) {
    	mContext = context;
    	this.username = username;
    	this.opposite = opposite;
    	this.belonging = belonging; 
        if (messages == null) {
            messages = Collections.synchronizedList(new ArrayList<PTChatMessage>());
        }
    }
    
    /**
     * Overwrites the message's from, to and belonging with this chat's values whatever the caller
     * set, so a message always goes to this chat's peer. The callback is passed to the manager
     * unchanged.
     */
    public void sendMessage(final PTChatMessage msg, boolean local, PTMessageDeliveryCallback callback) {
    	msg.setFrom(this.username);
    	msg.setTo(this.opposite);
    	msg.setBelonging(belonging);
    	
		// The message is appended before the send starts, so it is already in the list while
		// delivery is pending.
		if (local) addMessage(msg);
		
		PTChatManager.getInstance(mContext).sendMessage(msg, callback);
    }
    
    /**
     * Sends a message of this chat again (one whose delivery failed); a new failure is told to the
     * chat list, a delivery is told by the manager itself.
     */
    public void resend(String messageID) {
    	PTChatMessage msg = getMessageByID(messageID);
    	if (msg == null) return;
    	PTChatManager.getInstance(mContext).sendMessage(msg, new PTMessageDeliveryCallback() {
    		@Override
    		public void onActionPerformed(boolean succeed, PTMessage.MessageStatus error) {
    			if (!succeed) PTChatManager.getInstance(mContext).OnChatListChanged();
    		}
    	});
    }
    
    /**
     * Removes the messages both from memory and from the store for this triple, then tells the
     * chat list. The unread counter is not changed here.
     */
    public void clearAllMessage() {
		this.messages.clear();
		
		PTChatMessageDao messageDao = new PTChatMessageDao(mContext);
		messageDao.open();
		messageDao.deleteMessages(username, opposite, belonging);
		messageDao.close();
		
		PTChatManager.getInstance(mContext).OnChatListChanged();
    }
    
    /**
     * Marks the stored messages of this triple as read. Messages already in memory are not
     * touched.
     */
    public void resetAllUnreadMessage() {
		PTChatMessageDao messageDao = new PTChatMessageDao(mContext);
		messageDao.open();
		messageDao.setMessageRead(username, opposite, belonging);
		messageDao.close();
		unreadMsgCount = 0;
    }
    
	public void reloadMessages() {
		
		if (mContext == null) {
			Log.e(TAG,"load messages context is null");
			return ;
		}
		
		// The list is cleared first, so after a reload it holds exactly the newest page, for
		// example 20 of 50 stored messages, and no earlier pages.
		messages.clear();
		
		PTChatMessageDao messageDao = new PTChatMessageDao(mContext);
		messageDao.open();
		List<PTChatMessage> msgArray = messageDao.getLastestMessageList(username,
				opposite, null, belonging, 0, DefaultPageSize);
		if (msgArray != null) {
			messages.addAll(msgArray);
		}
		unreadMsgCount = messageDao.getUnreadMessageCount(username, opposite, belonging);
		messageDao.close();

	}
	
	/**
	 * Reads up to DefaultPageSize messages older than time and puts them in front of the list. It
	 * returns that page, or null if the context is missing or the DAO returns null.
	 */
	public List<PTChatMessage> loadMoreMessages(long time, int offset) {
	    List<PTChatMessage> msgArray = null;
		if (mContext == null) {
			Log.e(TAG,"load messages context is null");
			return msgArray;
		}
		
		PTChatMessageDao messageDao = new PTChatMessageDao(mContext);
		messageDao.open();
		msgArray = messageDao.getLastestMessageListBeforeTime(username, opposite, null, belonging, time, DefaultPageSize);
		if (msgArray != null) {
			// Inserting the whole block at index 0 keeps the page's own order ahead of the
			// messages already loaded.
			messages.addAll(0, msgArray);
		}
		unreadMsgCount = messageDao.getUnreadMessageCount(username, opposite, belonging);
		messageDao.close();
		
		return msgArray;
	}
	
	/**
	 * A message counts as present if an equal object is in the list, or if some message has the
	 * same non-null ID. A message whose ID is null can only match through equals.
	 */
	public boolean hasMessage(final PTChatMessage msg) {
		if (messages.contains(msg)) return true;
		for (int i = messages.size() - 1; i >= 0; i--) {
			try {
				// Each read is wrapped so that a failing element is logged and the scan goes on.
				PTChatMessage _msg = messages.get(i);
				if (_msg.getMessageID() != null && _msg.getMessageID().equals(msg.getMessageID())) {
					return true;
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		return false;
	}
	
	/**
	 * Scans from the end, so when two messages share an ID the one added last wins. A null ID
	 * returns null without scanning.
	 */
	public PTChatMessage getMessageByID(final String messageID) {
		if (messageID == null) return null;
		PTChatMessage ret = null;
		for (int i = messages.size() - 1; i >= 0; i--) {
			try {
				PTChatMessage msg = messages.get(i);
				if (msg.getMessageID() != null && msg.getMessageID().equals(messageID)) { 
					ret = msg;
					break;
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		
		return ret;
	}
	
	public void addMessage(final PTChatMessage msg) {
		if (msg != null) messages.add(msg);
	}
	
	public void addMessages(final List<PTChatMessage> msgArray) {
		if (msgArray != null) messages.addAll(msgArray);
	}

	public void removeMessage(final PTChatMessage msg) {
		if (msg != null) messages.remove(msg);
	}
	
	public int getMsgCount() {
		return this.messages.size();
	}
	
	/**
	 * Returns the live list, not a copy, so a caller's changes alter this chat. Iterating over it
	 * needs a synchronized block on the list.
	 */
	public List<PTChatMessage> getMessages() {
		return this.messages;
	}
	
	public PTChatMessage getLastMessage() {
		return this.messages.size() == 0 ? null : this.messages.get(this.messages.size() - 1);
	}
	
	public void clear() {
		this.messages.clear();
		unreadMsgCount = 0;
	}
	
	/**
	 * Returns null for an index at or past the end, including any index into an empty list.
	 */
	public PTChatMessage getMessage(final int index) {
		return this.messages.size() == 0 || index >= this.messages.size() ? null : this.messages.get(index);
	}
		
	public void refreshUnreadMsgCount() {
		PTChatMessageDao messageDao = new PTChatMessageDao(mContext);
		messageDao.open();
		this.unreadMsgCount = messageDao.getUnreadMessageCount(username, opposite, belonging);
		messageDao.close();
	}
	
	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public void setUnreadMsgCount(int unreadMsgCount) {
		this.unreadMsgCount = unreadMsgCount;
	}
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getOpposite() {
		return opposite;
	}
	public void setOpposite(String opposite) {
		this.opposite = opposite;
	}
	public String getBelonging() {
		return belonging;
	}
	public void setBelonging(String belonging) {
		this.belonging = belonging;
	}

	public boolean isGroup() {
		return isGroup;
	}

	public void setGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}
	
	public String getChatID() {
		return buildChatID(this.username, this.opposite, this.belonging);
	}
	
	/**
	 * Always joins the three parts with two "|" separators and writes a null part as empty, for
	 * example ("a", "b", null) gives "a|b|" and (null, null, null) gives "||".
	 */
	public static String buildChatID(final String username, final String opposite, final String belonging) {
		String ret = "";
		if (username != null) 
			ret += username;
		
		ret += "|";
		
		if (opposite != null) 
			ret += opposite;
		
		ret += "|";
		
		if (belonging != null) 
			ret += belonging;
			
		return ret;
	}

}
