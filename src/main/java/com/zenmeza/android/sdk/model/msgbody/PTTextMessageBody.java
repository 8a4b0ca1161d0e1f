/*
 * Carries a plain text chat message and converts it to and from JSON text. parseBody(String)
 * tokenizes the text and delegates to parseBody(JSONObject), which reads only the "message" key.
 * toString writes the TXT body type and the message, so its output parses back into the same text.
 */
package com.zenmeza.android.sdk.model.msgbody;

import com.zenmeza.android.sdk.model.message.PTChatMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PTTextMessageBody extends PTMessageBody
{
	public static final String KeyMessage = "message";
	public static final PTChatMessage.BodyType type = PTChatMessage.BodyType.TXT;
	private static final long serialVersionUID = -4749547978672545508L;
	String message;
	
	public PTTextMessageBody()
	{
		
	}
	
	public PTTextMessageBody(String message)
	{
		this.message = message;
	}
	
	/**
	 * Null or malformed text yields null rather than an exception; the parsed value is cast to
	 * JSONObject.
	 */
	public static PTTextMessageBody parseBody(String strBody)
	{
		if(strBody == null)
			return null;
		JSONTokener jsonTokener = new JSONTokener(strBody);
		JSONObject jsonObject = null;
		try
		{
			Object obj = jsonTokener.nextValue();
			jsonObject = (JSONObject) obj;
			return PTTextMessageBody.parseBody(jsonObject);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static PTTextMessageBody parseBody(JSONObject jsonObject)
	{
		if(jsonObject == null)
			return null;
		PTTextMessageBody messageBody = new PTTextMessageBody();
		// Without a "message" key a body is still returned, holding a null message.
		if(jsonObject.has(KeyMessage))
		{
			try
			{
				String message = jsonObject.getString(KeyMessage);
				messageBody.setMessage(message);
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
			// Takes the tag from the static type field, not an overridable method; a null message
			// is left out of the output.
			jsonobj.put("bodyType", type.toString());
			if(this.getMessage() != null)
				jsonobj.put(KeyMessage, this.getMessage());
			ret = jsonobj.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			ret = super.toString();
		}
		
		return ret;
	}
	
	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
