/*
 * Carries the free-text reason of a comment chat message and converts it to and from JSON text.
 * parseBody(String) tokenizes the text and hands the object to parseBody(JSONObject), which copies
 * the reason. toString writes the reverse form, tagged with bodyType, so its output can be read
 * back by parseBody.
 */
package com.zenmeza.android.sdk.model.msgbody;

import com.zenmeza.android.sdk.model.message.PTChatMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PTCommentMessageBody extends PTMessageBody {

    public final static PTChatMessage.BodyType type = PTChatMessage.BodyType.COMMENT;

    public final static String KeyReason= "reason";

    String reason;

    public PTCommentMessageBody() {

    }

    public PTCommentMessageBody(String reason) {
        this.reason = reason;
    }

    /**
     * Returns null for null input or text that does not parse as JSON; the JSONException is
     * printed and swallowed, never thrown.
     */
    public static PTCommentMessageBody parseBody(String body) {
        PTCommentMessageBody result = null;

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
     * Any non-null object yields a body, so {} gives one with a null reason.
     */
    public static PTCommentMessageBody parseBody(JSONObject jsonObject) {
        PTCommentMessageBody result = null;
        if (jsonObject == null)
            return result;

        result = new PTCommentMessageBody();
        if (jsonObject.has(KeyReason)) {
            try {
                result.setReason(jsonObject.getString(KeyReason));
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
            // parseBody does not read the bodyType tag back. A null reason is left out rather than
            // written as JSON null.
            jsonObject.put("bodyType", type.toString());

            if (getReason() != null)
                jsonObject.put(KeyReason, getReason());

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            result = super.toString();
        }

        return result;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
