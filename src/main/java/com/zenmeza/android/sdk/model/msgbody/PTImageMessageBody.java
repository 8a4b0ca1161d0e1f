/*
 * Describes an image attachment: the file fields set up by the parent body (name, local path,
 * remote URL and secret) plus a thumbnail URL and secret, pixel width and height, and a
 * send-original flag. parseBody(String) tokenizes the text and delegates to parseBody(JSONObject),
 * which copies each key that is present. toString writes the same keys, with a bodyType tag, so
 * that output feeds back into parseBody. The inherited fields use literal keys, while the image
 * fields use the Key constants; both sides must agree on each one.
 */
package com.zenmeza.android.sdk.model.msgbody;

import com.zenmeza.android.sdk.model.message.PTChatMessage;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PTImageMessageBody extends PTFileMessageBody {

    public final static PTChatMessage.BodyType type = PTChatMessage.BodyType.IMAGE;
    private static final long serialVersionUID = -3734585621865204048L;

    /**
     * Keys for the image-only fields, used by both parseBody and toString.
     */
    public final  static String KeyThumbnailUrl = "thumbnailUrl";
    public final  static String KeyThumbnailSecret = "thumbnailSecret";
    public final static String KeyWidth = "width";
    public final static String KeyHeight = "height";
    public final static String KeyOriginalImage = "sendOriginalImage";

    String thumbnailUrl;
    String thumbnailSecret = null;
    int width;
    int height;
    private boolean sendOriginalImage;

    public PTImageMessageBody() {

    }
    /**
     * Fills only the inherited path and name. Width and height stay 0 and the thumbnail fields
     * stay null until they are set separately. The stored path is the absolute path, so a relative
     * File is resolved against the working directory.
     */
    public PTImageMessageBody(File file) {
        this.localUrl = file.getAbsolutePath();
        this.fileName = file.getName();
    }

    /**
     * Returns null for null input or malformed JSON text; the JSONException is printed, not
     * rethrown.
     */
    public static PTImageMessageBody parseBody(String body) {
        PTImageMessageBody result = null;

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
     * Reads each key independently, so a bad value only leaves its own field at the default.
     * Absent width or height stay 0, and an absent flag stays false.
     */
    public static PTImageMessageBody parseBody(JSONObject jsonObject) {
        PTImageMessageBody result = null;
        if (jsonObject == null)
            return result;

        result = new PTImageMessageBody();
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
        // The secret travels under the key sipID in both directions. Keep this key in step with
        // toString.
        if (jsonObject.has("sipID")) {
            try {
                result.setSecret(jsonObject.getString("sipID"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonObject.has(KeyThumbnailUrl)) {
            try {
                result.setThumbnailUrl(jsonObject.getString(KeyThumbnailUrl));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonObject.has(KeyThumbnailSecret)) {
            try {
                result.setThumbnailSecret(jsonObject.getString(KeyThumbnailSecret));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // getInt truncates a fractional number, so 640.9 becomes 640.
        if (jsonObject.has(KeyWidth)) {
            try {
                result.setWidth(jsonObject.getInt(KeyWidth));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonObject.has(KeyHeight)) {
            try {
                result.setHeight(jsonObject.getInt(KeyHeight));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // getBoolean accepts a JSON boolean or the strings true/false. Other values are printed
        // and leave the flag false.
        if (jsonObject.has(KeyOriginalImage)) {
            try {
                result.setSendOriginalImage(jsonObject.getBoolean(KeyOriginalImage));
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
            // String fields that are null are omitted, not written as JSON null.
            if (getFileName() != null)
                jsonObject.put("fileName", getFileName());
            if (getLocalUrl() != null)
                jsonObject.put("localUrl", getLocalUrl());
            if (getRemoteUrl() != null)
                jsonObject.put("remoteUrl", getRemoteUrl());
            if (getSecret() != null)
                jsonObject.put("sipID", getSecret());

            if (getThumbnailUrl() != null)
                jsonObject.put(KeyThumbnailUrl, getThumbnailUrl());
            if (getThumbnailSecret() != null)
                jsonObject.put(KeyThumbnailSecret, getThumbnailSecret());

            // Width, height and the flag are always written. An image built from a File therefore
            // serializes width 0 and height 0, and parses back with the same values.
            jsonObject.put(KeyWidth, getWidth());
            jsonObject.put(KeyHeight, getHeight());
            jsonObject.put(KeyOriginalImage, isSendOriginalImage());

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // If building the object fails, the parent's toString result is returned instead of
            // this JSON.
            result = super.toString();
        }

        return result;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setThumbnailSecret(String thumbnailSecret) {
        this.thumbnailSecret = thumbnailSecret;
    }

    public String getThumbnailSecret() {
        return thumbnailSecret;
    }

    public void setSendOriginalImage(boolean sendOriginalImage) {
        this.sendOriginalImage = sendOriginalImage;
    }

    public boolean isSendOriginalImage() {
        return sendOriginalImage;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

}
