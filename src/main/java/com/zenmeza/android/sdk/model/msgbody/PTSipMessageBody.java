/*
 * Holds the state shared by SIP call bodies (call duration, whether the call connected, a SIP id)
 * and the JSON key names that subclasses use both when parsing and when serialising; each subclass
 * supplies getBodyType to tag the kind of call.
 */
package com.zenmeza.android.sdk.model.msgbody;

import com.zenmeza.android.sdk.model.message.PTChatMessage;

public abstract class PTSipMessageBody extends PTMessageBody
{
	public static final String KeyIsConnected = "isConnected";
	public static final String KeyDuration = "duration";
	public static final String KeySipID = "sip_id";
	
	long duration;
	boolean isConnected;
	String sipID;
	
	/**
	 * Leaves the fields at 0, false and null, and subclass parsers keep these values for any
	 * absent key.
	 */
	public PTSipMessageBody()
	{
	}
	
	public PTSipMessageBody(long duration, boolean isConnected, String sipId)
	{
		super();
		this.duration = duration;
		this.isConnected = isConnected;
		this.sipID = sipId;
	}
	
	public String getSipID()
	{
		return sipID;
	}

	public void setSipID(String sipID)
	{
		this.sipID = sipID;
	}
	
	public boolean isConnected()
	{
		return isConnected;
	}
	
	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public abstract PTChatMessage.BodyType getBodyType();
}
