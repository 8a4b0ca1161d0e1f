/*
 * Describes a generic file attachment: the file fields set up by the parent body plus a byte size.
 * The File constructor fills path, name and size from disk. parseBody(String) tokenizes JSON text
 * and delegates to parseBody(JSONObject), which copies each key present. toString writes the
 * reverse object with a bodyType tag, so its output parses back to the same fields. The inherited
 * fields use literal keys, with the secret stored under sipID.
 */
package com.zenmeza.android.sdk.model.msgbody;

import com.zenmeza.android.sdk.model.message.PTChatMessage;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PTNormalFileMessageBody extends PTFileMessageBody {

    public final static PTChatMessage.BodyType type = PTChatMessage.BodyType.FILE;

    public final static String KeyFileSize = "fileSize";

    private static final long serialVersionUID = -4099712481392812888L;
    /**
     * Size in bytes, taken from File.length() at construction or from the fileSize key when
     * parsing.
     */
    long fileSize;

    public PTNormalFileMessageBody() {

    }

    /**
     * The size is read once here and is not refreshed if the file changes later. File.length()
     * gives 0 for a file that does not exist, so a wrong path yields size 0 rather than an error.
     */
    public PTNormalFileMessageBody(File file) {
        this.localUrl = file.getAbsolutePath();
        this.fileName = file.getName();
        this.fileSize = file.length();
    }

    /**
     * Returns null for null input or malformed JSON text; the JSONException is printed, not
     * rethrown.
     */
    public static PTNormalFileMessageBody parseBody(String body) {
        PTNormalFileMessageBody result = null;

        if (body == null) return result;

        JSONObject jsonObject = null;
        JSONTokener jsonParser = new JSONTokener(body);
        try {
            jsonObject = (JSONObject) jsonParser.nextValue();
            result = parseBody(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Each key is read independently, so one unreadable value only leaves its own field unset. A
     * missing fileSize stays 0.
     */
    public static PTNormalFileMessageBody parseBody(JSONObject jsonObject) {
        PTNormalFileMessageBody result = null;
        if (jsonObject == null)
            return result;

        result = new PTNormalFileMessageBody();
        if (jsonObject.has("fileName")) {
            try {
                result.setFileName(jsonObject.getString("fileName"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonObject.has("localUrl")) {
            try {
                result.setLocalUrl(jsonObject.getString("localUrl"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonObject.has("remoteUrl")) {
            try {
                result.setRemoteUrl(jsonObject.getString("remoteUrl"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The secret travels under sipID in both directions. Keep it matched with toString.
        if (jsonObject.has("sipID")) {
            try {
                result.setSecret(jsonObject.getString("sipID"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (jsonObject.has(KeyFileSize)) {
            try {
                result.setFileSize(jsonObject.getLong(KeyFileSize));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public String toString() {
        String result = null;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bodyType", type.toString());
            // Null string fields are omitted.
            if (getFileName() != null)
                jsonObject.put("fileName", getFileName());
            if (getLocalUrl() != null)
                jsonObject.put("localUrl", getLocalUrl());
            if (getRemoteUrl() != null)
                jsonObject.put("remoteUrl", getRemoteUrl());
            if (getSecret() != null)
                jsonObject.put("sipID", getSecret());

            // The size is always written, so a body whose size was never set serializes fileSize
            // 0.
            jsonObject.put(KeyFileSize, getFileSize());

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            result = super.toString();
        }

        return result;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
