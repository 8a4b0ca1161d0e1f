/*
 * Holds a contact's id, nickname and avator as a serializable value. It also builds
 * "contact_invite" messages that carry an InviteEvent and the contact's non-null fields as extend
 * attributes. One helper returns the generated message string and the other checks its inputs,
 * reports failures through the callback, and sends the message through PTChatManager.
 */
package com.zenmeza.android.sdk.model;

import android.content.Context;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;

import java.io.Serializable;

public class PTContact implements Serializable {
	
	private static final long serialVersionUID = -3960405631322870006L;

	/**
	 * Events travel as their name() text, so renaming a constant changes the value that receivers
	 * read.
	 */
	public enum InviteEvent {
		Invite, Ack, Delete
	}
	
	private String id;
	private String nickname;
	private String avator;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getAvator() {
		return avator;
	}
	public void setAvator(String avator) {
		this.avator = avator;
	}
	@Override
	public String toString() {
		return "PTContact [id=" + id + ", nickname=" + nickname + ", avator="
				+ avator + "]";
	}
	
	/**
	 * A null event, reason or contact is left out rather than rejected. The sender is set to the
	 * contact's id and no recipient is set.
	 */
	public static String getInviteEventMessageString(final PTContact contact, final InviteEvent event, final String reason) {
		PTChatMessage tmpMsg = new PTChatMessage();
		tmpMsg.setSubject("contact_invite");
		if (event != null) 
			tmpMsg.addExtendAttribute("event", event.name());
		if (reason != null) 
			tmpMsg.addExtendAttribute("reason", reason);
		if (contact != null) {
			tmpMsg.setFrom(contact.getId());
			if (contact.getId() != null) 
				tmpMsg.addExtendAttribute("contact_id", contact.getId());
			if (contact.getNickname() != null) 
				tmpMsg.addExtendAttribute("nickname", contact.getNickname());
			if (contact.getAvator() != null) 
				tmpMsg.addExtendAttribute("avator", contact.getAvator());
		}
		return tmpMsg.generateMessage();
	}
	
	public static void sendInviteEventMessage(Context context, String to, final PTContact contact, final InviteEvent event, final String reason, PTMessageDeliveryCallback cb) {
		if (to == null) {
			// A missing recipient and a missing event fail with different statuses. The callback
			// is optional, and in both cases nothing is sent.
			if (cb != null) cb.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailedNoTargetID);
			return;
		}
		if (event == null) {
			if (cb != null) cb.onActionPerformed(false, PTMessage.MessageStatus.DeliveryFailed);
			return;
		}
		PTChatMessage tmpMsg = new PTChatMessage();
		tmpMsg.setSubject("contact_invite");
		tmpMsg.setTo(to);
		tmpMsg.addExtendAttribute("event", event.name());
		if (reason != null) 
			tmpMsg.addExtendAttribute("reason", reason);
		if (contact != null) {
			if (contact.getId() != null) 
				tmpMsg.addExtendAttribute("contact_id", contact.getId());
			if (contact.getNickname() != null) 
				tmpMsg.addExtendAttribute("nickname", contact.getNickname());
			if (contact.getAvator() != null) 
				tmpMsg.addExtendAttribute("avator", contact.getAvator());
		}
		
		// The manager is looked up with the application context, so no caller context is handed to
		// the singleton.
		PTChatManager.getInstance(context.getApplicationContext()).sendMessage(tmpMsg, cb);

	}
	
}
