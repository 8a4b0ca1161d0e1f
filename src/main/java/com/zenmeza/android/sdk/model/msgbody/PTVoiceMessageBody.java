/*
 * Describes a voice recording attachment and converts it to and from JSON text: the file fields
 * inherited from PTFileMessageBody plus a length. parseBody(String) tokenizes the text and
 * delegates to parseBody(JSONObject), which fills a fresh body key by key. toString writes the
 * same keys with a bodyType tag that parsing ignores.
 */
package com.zenmeza.android.sdk.model.msgbody;

import com.zenmeza.android.sdk.model.message.PTChatMessage;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PTVoiceMessageBody extends PTFileMessageBody
{
	
	public static final String KeyLength = "length";
	public static final PTChatMessage.BodyType type = PTChatMessage.BodyType.VOICE;
	private static final long serialVersionUID = -7211777150677143704L;
	
	int length = 0;
	
	public PTVoiceMessageBody()
	{
		
	}
	
	/**
	 * Uses the absolute path of file as localUrl and its name as fileName, so file must not be
	 * null; the remote URL and the secret remain null.
	 */
	public PTVoiceMessageBody(File file, int length)
	{
		this.localUrl = file.getAbsolutePath();
		this.fileName = file.getName();
		this.length = length;
	}
	
	/**
	 * Null or malformed text returns null; the tokenized value is cast to JSONObject.
	 */
	public static PTVoiceMessageBody parseBody(String strBody)
	{
		if(strBody == null)
			return null;
		JSONTokener jsonTokener = new JSONTokener(strBody);
		JSONObject jsonObject = null;
		try
		{
			Object obj = jsonTokener.nextValue();
			jsonObject = (JSONObject) obj;
			return PTVoiceMessageBody.parseBody(jsonObject);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public static PTVoiceMessageBody parseBody(JSONObject jsonObject)
	{
		if(jsonObject == null)
			return null;
		PTVoiceMessageBody messageBody = new PTVoiceMessageBody();
		// Keys are optional and independent, and a missing key or one that fails conversion leaves
		// that field at its default; a "length" of "x" leaves length 0 while the file fields still
		// load.
		if(jsonObject.has("fileName"))
		{
			try
			{
				String fileName = jsonObject.getString("fileName");
				messageBody.setFileName(fileName);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		if(jsonObject.has("localUrl"))
		{
			try
			{
				String localUrl = jsonObject.getString("localUrl");
				messageBody.setLocalUrl(localUrl);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		if(jsonObject.has("remoteUrl"))
		{
			try
			{
				String remoteUrl = jsonObject.getString("remoteUrl");
				messageBody.setRemoteUrl(remoteUrl);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		// the secret is stored under the "sipID" key
		if(jsonObject.has("sipID"))
		{
			try
			{
				String sipID = jsonObject.getString("sipID");
				messageBody.setSecret(sipID);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		if(jsonObject.has(KeyLength))
		{
			try
			{
				int length = jsonObject.getInt(KeyLength);
				messageBody.setLength(length);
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
			jsonobj.put("bodyType", type.toString());
			// Fields are put without null checks, but org.json's put removes the key when the
			// value is null, so a body with no remote URL simply has no "remoteUrl" in the output.
			jsonobj.put("fileName", this.getFileName());
			jsonobj.put("localUrl", this.getLocalUrl());
			jsonobj.put("remoteUrl", this.getRemoteUrl());
			jsonobj.put("sipID", this.getSecret());
			jsonobj.put(KeyLength, this.getLength());
			ret = jsonobj.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			ret = super.toString();
		}
		
		return ret;
	}
	
	public int getLength()
	{
		return length;
	}
	
	public void setLength(int length)
	{
		this.length = length;
	}
}
