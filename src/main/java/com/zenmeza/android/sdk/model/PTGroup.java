/*
 * Holds a group's settings, member contacts and messages. Both lists stay null until set or until
 * the first add. Two static helpers turn a group into a "group_event" message that is flagged as a
 * group message: one returns the generated message string with a given sender, and the other
 * checks its inputs and sends the message to a target through PTChatManager. Both put the member
 * contacts into a single "contact" attribute as JSON array text.
 */
package com.zenmeza.android.sdk.model;

import android.content.Context;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PTGroup implements Serializable {
	
	private static final long serialVersionUID = -4343399337370362353L;

	/**
	 * Events travel as their name() text, so renaming a constant changes the value that receivers
	 * read.
	 */
	public enum GroupEvent {
		Create, Invite, Delete
	}
	
	private String groupId;
	private String groupName;
	private List<PTContact> contactList;
	private List<PTChatMessage> msgList;
	private String description;
	
	private String owner;
	private long lastModifiedTime;
	private boolean isPublic;
	private boolean allowInvites;
	private boolean membersOnly;
	private int maxUsers = 0;
	/**
	 * These defaults are sent as they are by both event helpers, so a group whose count was never
	 * set carries -1.
	 */
	private int affiliationsCount = -1;
	private boolean isMsgBlocked = false;
	
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	/**
	 * Returns the live list, which is null until addMessage or setMessageList is called.
	 */
	public List<PTChatMessage> getMessageList() {
		return msgList;
	}
	public void setMessageList(List<PTChatMessage> msgList) {
		this.msgList = msgList;
	}
	
	public void addMessage(PTChatMessage msg) {
		if (msgList == null) msgList = new ArrayList<PTChatMessage>();
		msgList.add(msg);
	}
	
	public void removeMessage(PTChatMessage msg) {
		if (msgList != null) msgList.remove(msg);
	}
	
	public List<PTContact> getContactList() {
		return contactList;
	}
	public void setContactList(List<PTContact> contactList) {
		this.contactList = contactList;
	}
	
	/**
	 * Creates the list on first use and does not check for duplicates, so adding the same contact
	 * twice stores it twice.
	 */
	public void addContact(PTContact _contact) {
		if (contactList == null) contactList = new ArrayList<PTContact>();
		contactList.add(_contact);
	}
	
	public void removeContact(PTContact _contact) {
		if (contactList != null) contactList.remove(_contact);
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public long getLastModifiedTime() {
		return lastModifiedTime;
	}
	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}
	public boolean isPublic() {
		return isPublic;
	}
	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}
	public boolean isAllowInvites() {
		return allowInvites;
	}
	public void setAllowInvites(boolean allowInvites) {
		this.allowInvites = allowInvites;
	}
	public boolean isMembersOnly() {
		return membersOnly;
	}
	public void setMembersOnly(boolean membersOnly) {
		this.membersOnly = membersOnly;
	}
	public int getMaxUsers() {
		return maxUsers;
	}
	public void setMaxUsers(int maxUsers) {
		this.maxUsers = maxUsers;
	}
	public int getAffiliationsCount() {
		return affiliationsCount;
	}
	public void setAffiliationsCount(int affiliationsCount) {
		this.affiliationsCount = affiliationsCount;
	}
	public boolean isMsgBlocked() {
		return isMsgBlocked;
	}
	public void setMsgBlocked(boolean isMsgBlocked) {
		this.isMsgBlocked = isMsgBlocked;
	}
	/**
	 * Includes the full contact and message lists, so the text grows with them.
	 */
	@Override
	public String toString() {
		return "PTGroup [groupId=" + groupId + ", groupName=" + groupName
				+ ", contactList=" + contactList + ", msgList=" + msgList
				+ ", description=" + description + ", owner=" + owner
				+ ", lastModifiedTime=" + lastModifiedTime + ", isPublic="
				+ isPublic + ", allowInvites=" + allowInvites
				+ ", membersOnly=" + membersOnly + ", maxUsers=" + maxUsers
				+ ", affiliationsCount=" + affiliationsCount
				+ ", isMsgBlocked=" + isMsgBlocked + "]";
	}
	
	/**
	 * With a null group only the sender, event and reason are set. With a group, the numeric and
	 * boolean fields are always added, even at their defaults, while the string fields are added
	 * only when they are non-null.
	 */
	public static String getGroupEventMessageString(String user, final PTGroup group, final GroupEvent event, String reason) {
		PTChatMessage tmpMsg = new PTChatMessage();
		tmpMsg.setFrom(user);
		tmpMsg.setGroup(true);
		tmpMsg.setSubject("group_event");
		if (event != null)
			tmpMsg.addExtendAttribute("event", event.name());
		if (reason != null) 
			tmpMsg.addExtendAttribute("reason", reason);
		
		if (group != null) {
			if (group.getGroupId() != null) 
				tmpMsg.addExtendAttribute("group_id", group.getGroupId());
			if (group.getGroupName() != null) 
				tmpMsg.addExtendAttribute("group_name", group.getGroupName());
			if (group.getDescription() != null) 
				tmpMsg.addExtendAttribute("description", group.getDescription());
			if (group.getOwner() != null) 
				tmpMsg.addExtendAttribute("owner", group.getOwner());
			
			tmpMsg.addExtendAttribute("last_modified_time", group.getLastModifiedTime());
			tmpMsg.addExtendAttribute("is_public", group.isPublic());
			tmpMsg.addExtendAttribute("allow_invites", group.isAllowInvites());
			tmpMsg.addExtendAttribute("members_only", group.isMembersOnly());
			tmpMsg.addExtendAttribute("max_users", group.getMaxUsers());
			tmpMsg.addExtendAttribute("affiliations_count", group.getAffiliationsCount());
			tmpMsg.addExtendAttribute("is_msg_blocked", group.isMsgBlocked());

			List<PTContact> ctList = group.getContactList();
			// An empty or null contact list adds no "contact" attribute at all, rather than an
			// empty array.
			if (ctList != null && ctList.size() > 0) {
				JSONArray jsonArray = new JSONArray();
				for (PTContact contact : ctList) {
					// org.json removes a key when its value is put as null, so a contact without a
					// nickname gives an object with no "nickname" key.
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("contact_id", contact.getId());
						jsonObject.put("nickname", contact.getNickname());
						jsonObject.put("avator", contact.getAvator());
					} catch (JSONException e) { e.printStackTrace(); }
					jsonArray.put(jsonObject);
				}
				// The array is stored as its JSON text, for example
				// [{"contact_id":"u1","nickname":"Ann"}], and not as a nested structure.
				tmpMsg.addExtendAttribute("contact", jsonArray.toString());
			}
		}
		return tmpMsg.generateMessage();
	}
	
	/**
	 * A missing group, target or group id fails with DeliveryFailedNoTargetID and a missing event
	 * fails with DeliveryFailed. Neither case sends anything, and the callback may be null. Unlike
	 * the string builder, this does not set a sender.
	 */
	public static void sendGroupEventMessage(Context context, final PTGroup group, String to, final GroupEvent event, final String reason, PTMessageDeliveryCallback cb) {
		if (group == null || to == null || group.getGroupId() == null) {
			if (cb != null) cb.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedNoTargetID);
			return;
		}
		if (event == null) {
			if (cb != null) cb.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailed);
			return;
		}
		PTChatMessage tmpMsg = new PTChatMessage();
		tmpMsg.setGroup(true);
		tmpMsg.setSubject("group_event");
		tmpMsg.setTo(to);
		tmpMsg.addExtendAttribute("event", event.name());
		if (reason != null) 
			tmpMsg.addExtendAttribute("reason", reason);
		
		if (group.getGroupId() != null) 
			tmpMsg.addExtendAttribute("group_id", group.getGroupId());
		if (group.getGroupName() != null) 
			tmpMsg.addExtendAttribute("group_name", group.getGroupName());
		if (group.getDescription() != null) 
			tmpMsg.addExtendAttribute("description", group.getDescription());
		if (group.getOwner() != null) 
			tmpMsg.addExtendAttribute("owner", group.getOwner());
		
		tmpMsg.addExtendAttribute("last_modified_time", group.getLastModifiedTime());
		tmpMsg.addExtendAttribute("is_public", group.isPublic());
		tmpMsg.addExtendAttribute("allow_invites", group.isAllowInvites());
		tmpMsg.addExtendAttribute("members_only", group.isMembersOnly());
		tmpMsg.addExtendAttribute("max_users", group.getMaxUsers());
		tmpMsg.addExtendAttribute("affiliations_count", group.getAffiliationsCount());
		tmpMsg.addExtendAttribute("is_msg_blocked", group.isMsgBlocked());

		List<PTContact> ctList = group.getContactList();
		// As in the string builder, the "contact" attribute is left out when there are no
		// contacts.
		if (ctList != null && ctList.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			for (PTContact contact : ctList) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("contact_id", contact.getId());
					jsonObject.put("nickname", contact.getNickname());
					jsonObject.put("avator", contact.getAvator());
				} catch (JSONException e) { e.printStackTrace(); }
				jsonArray.put(jsonObject);
			}
			tmpMsg.addExtendAttribute("contact", jsonArray.toString());
		}
		
		// The callback goes to the manager, which reports the delivery result; the manager is
		// looked up with the application context.
		PTChatManager.getInstance(context.getApplicationContext()).sendMessage(tmpMsg, cb);

	}
}
