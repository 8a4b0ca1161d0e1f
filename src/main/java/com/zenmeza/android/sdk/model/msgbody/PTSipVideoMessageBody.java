/*
 * Converts a SIP video call record to and from JSON text, using the same duration, connected flag
 * and SIP id keys as the audio variant but tagged SIP_VIDEO. parseBody(String) tokenizes the text
 * and hands the object to parseBody(JSONObject), which fills a new body key by key. toString
 * writes those keys with a bodyType tag, so its output parses back into an equal record.
 */
package com.zenmeza.android.sdk.model.msgbody;

import com.zenmeza.android.sdk.model.message.PTChatMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PTSipVideoMessageBody extends PTSipMessageBody
{
	@Override
	public PTChatMessage.BodyType getBodyType()
	{
		return PTChatMessage.BodyType.SIP_VIDEO;
	}
	
	public PTSipVideoMessageBody()
	{
		super();
	}
	
	public PTSipVideoMessageBody(long duration, boolean isConnected, String sipId)
	{
		super(duration, isConnected, sipId);
	}
	
	/**
	 * Null input or text the tokenizer cannot read gives null rather than an exception; the parsed
	 * value is cast to JSONObject.
	 */
	public static PTSipVideoMessageBody parseBody(String strBody)
	{
		if(strBody == null)
			return null;
		
		JSONTokener jsonTokener = new JSONTokener(strBody);
		JSONObject jsonObject = null;
		try
		{
			Object obj = jsonTokener.nextValue();
			jsonObject = (JSONObject) obj;
			return PTSipVideoMessageBody.parseBody(jsonObject);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public static PTSipVideoMessageBody parseBody(JSONObject jsonObject)
	{
		if(jsonObject == null)
			return null;
		PTSipVideoMessageBody messageBody = new PTSipVideoMessageBody();
		// A bad value for one key is logged and skipped while the other keys still load; for
		// example, {"isConnected":"yes","sip_id":"s1"} leaves connected false but sets the SIP id
		// to s1.
		if(jsonObject.has(KeyDuration))
		{
			try
			{
				long duration = jsonObject.getLong(KeyDuration);
				messageBody.setDuration(duration);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		if(jsonObject.has(KeyIsConnected))
		{
			try
			{
				boolean isConnected = jsonObject.getBoolean(KeyIsConnected);
				messageBody.setConnected(isConnected);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		if(jsonObject.has(KeySipID))
		{
			try
			{
				String sipId = jsonObject.getString(KeySipID);
				messageBody.setSipID(sipId);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return messageBody;
	}
	
	public String toString()
	{
		String ret = null;
		JSONObject jsonobj = new JSONObject();
		try
		{
			jsonobj.put("bodyType", this.getBodyType().toString());
			jsonobj.put(KeyDuration, this.getDuration());
			jsonobj.put(KeyIsConnected, this.isConnected);
			// The SIP id key appears only when an id is set, while duration and the flag are
			// written every time.
			if(this.getSipID() != null)
				jsonobj.put(KeySipID, this.getSipID());
			ret = jsonobj.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			ret = super.toString();
		}
		
		return ret;
	}
}
