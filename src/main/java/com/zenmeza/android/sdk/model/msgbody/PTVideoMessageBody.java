/*
 * Describes a video attachment and converts it to and from JSON text. It carries a file name,
 * local and remote locations, a secret, a thumbnail URL and secret, a local thumbnail path, a
 * length and a file size. The file fields come from PTFileMessageBody and are reached through its
 * getters and setters, and the File constructor fills them for a local video. parseBody(String)
 * tokenizes the text and delegates to parseBody(JSONObject), which reads back every key toString
 * writes; the bodyType tag is written but never read.
 */
package com.zenmeza.android.sdk.model.msgbody;

import com.zenmeza.android.sdk.model.message.PTChatMessage;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PTVideoMessageBody extends PTFileMessageBody
{
	
	public static final String KeyLength = "length";
	public static final String KeyThumbnailUrl = "thumbnailUrl";
	public static final String KeyThumbnailSecret = "thumbnailSecret";
	public static final String KeyLocalThumb = "localThumb";
	public static final String KeyFile_length = "file_length";
	public static final PTChatMessage.BodyType type = PTChatMessage.BodyType.VIDEO;
	
	private static final long serialVersionUID = 5316399415485627018L;
	
	int length = 0;
	
	String thumbnailUrl;
	
	String thumbnailSecret = null;
	
	String localThumb;
	
	/**
	 * Kept as a long and read with getLong, whereas length above is an int read with getInt.
	 */
	long file_length = 0;
	
	public PTVideoMessageBody()
	{
		
	}
	
	/**
	 * Uses the absolute path of file as localUrl and its name as fileName, so file must not be
	 * null; the remote URL, the secrets and the thumbnail URL stay null until set or parsed.
	 */
	public PTVideoMessageBody(File file, String localThumb, int length, long fileLength)
	{
		this.localUrl = file.getAbsolutePath();
		this.fileName = file.getName();
		this.localThumb = localThumb;
		this.length = length;
		this.file_length = fileLength;
	}
	
	/**
	 * Returns null for null or malformed text instead of throwing; the top-level value is cast to
	 * JSONObject.
	 */
	public static PTVideoMessageBody parseBody(String strBody)
	{
		if(strBody == null)
			return null;
		JSONTokener jsonTokener = new JSONTokener(strBody);
		JSONObject jsonObject = null;
		try
		{
			Object obj = jsonTokener.nextValue();
			jsonObject = (JSONObject) obj;
			return PTVideoMessageBody.parseBody(jsonObject);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public static PTVideoMessageBody parseBody(JSONObject jsonObject)
	{
		if(jsonObject == null)
			return null;
		PTVideoMessageBody messageBody = new PTVideoMessageBody();
		// Each field is read under its own guard, so one bad value is logged and skipped while the
		// rest still load; for example, {"fileName":"a.mp4","length":"x"} gives file name a.mp4
		// and length 0.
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
		if(jsonObject.has(KeyThumbnailUrl))
		{
			try
			{
				String thumbnailUrl = jsonObject.getString(KeyThumbnailUrl);
				messageBody.setThumbnailUrl(thumbnailUrl);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		if(jsonObject.has(KeyThumbnailSecret))
		{
			try
			{
				String thumbnailSecret = jsonObject.getString(KeyThumbnailSecret);
				messageBody.setThumbnailSecret(thumbnailSecret);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		if(jsonObject.has(KeyLocalThumb))
		{
			try
			{
				String localThumb = jsonObject.getString(KeyLocalThumb);
				messageBody.setLocalThumb(localThumb);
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
		if(jsonObject.has(KeyFile_length))
		{
			try
			{
				long file_length = jsonObject.getLong(KeyFile_length);
				messageBody.setFile_length(file_length);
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
			// String fields are written only when non-null, but file_length and length are always
			// written. A body built with the no-argument constructor therefore serialises to the
			// type tag plus "file_length":0 and "length":0.
			jsonobj.put("bodyType", type.toString());
			if(this.getFileName() != null)
				jsonobj.put("fileName", this.getFileName());
			if(this.getLocalUrl() != null)
				jsonobj.put("localUrl", this.getLocalUrl());
			if(this.getRemoteUrl() != null)
				jsonobj.put("remoteUrl", this.getRemoteUrl());
			if(this.getSecret() != null)
				jsonobj.put("sipID", this.getSecret());
			if(this.getThumbnailUrl() != null)
				jsonobj.put(KeyThumbnailUrl, this.getThumbnailUrl());
			if(this.getThumbnailSecret() != null)
				jsonobj.put(KeyThumbnailSecret, this.getThumbnailSecret());
			if(this.getLocalThumb() != null)
				jsonobj.put(KeyLocalThumb, this.getLocalThumb());
			jsonobj.put(KeyFile_length, this.getFile_length());
			jsonobj.put(KeyLength, this.getLength());
			ret = jsonobj.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// Reached only if the JSON library rejects a value, in which case the superclass
			// toString is returned instead of JSON.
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
	
	public String getThumbnailUrl()
	{
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl)
	{
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getLocalThumb()
	{
		return localThumb;
	}
	
	public void setLocalThumb(String localThumb)
	{
		this.localThumb = localThumb;
	}

	public String getThumbnailSecret()
	{
		return thumbnailSecret;
	}

	public void setThumbnailSecret(String thumbnailSecret)
	{
		this.thumbnailSecret = thumbnailSecret;
	}

	public long getFile_length()
	{
		return file_length;
	}

	public void setFile_length(long file_length)
	{
		this.file_length = file_length;
	}
}
