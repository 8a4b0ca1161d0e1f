/*
 * Holds the descriptive fields of a favorite chat message (id, title, image URL, description and
 * info) and converts them to and from JSON text. parseBody(String) tokenizes the text and
 * delegates to parseBody(JSONObject), which copies each key that is present. toString builds the
 * reverse object, adds a bodyType tag and omits null fields, so its output parses back to an equal
 * set of fields. The Key constants are the only link between reading and writing.
 */
package com.zenmeza.android.sdk.model.msgbody;

import com.zenmeza.android.sdk.model.message.PTChatMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PTFavoriteMessageBody extends PTMessageBody{
    public final static PTChatMessage.BodyType type = PTChatMessage.BodyType.FAVORITE;

    /**
     * These keys are shared by parseBody and toString, so changing one stops text written with the
     * old key from being read.
     */
    public final static  String KeyID = "id";
    public final static String KeyTitle = "title";
    public final static String KeyImgUrl = "imgUrl";
    public final static String KeyDesc = "desc";
    public final static String KeyInfo = "info";

    String id;
    String title;
    String imgUrl;
    String desc;
    String info;

    public PTFavoriteMessageBody() {
    }

    /**
     * Parameters follow the order id, title, imgUrl, desc, info. All are Strings, so swapped
     * arguments still compile.
     */
    public PTFavoriteMessageBody(String id, String title, String imgUrl, String desc, String info) {
        this.id = id;
        this.title = title;
        this.imgUrl = imgUrl;
        this.desc = desc;
        this.info = info;
    }

    /**
     * Returns null for null input or malformed JSON text; the JSONException is printed, not
     * rethrown.
     */
    public static PTFavoriteMessageBody parseBody(String body) {
        PTFavoriteMessageBody result = null;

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
     * Each key has its own has-check and try block. An unreadable value leaves only that field
     * null and the remaining keys still parse. A non-null object always gives a body, even {}.
     */
    public static PTFavoriteMessageBody parseBody(JSONObject jsonObject) {
        PTFavoriteMessageBody result = null;
        if (jsonObject == null)
            return result;

        result = new PTFavoriteMessageBody();
        if (jsonObject.has(KeyID)) {
            try {
                result.setId(jsonObject.getString(KeyID));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonObject.has(KeyTitle)) {
            try {
                result.setTitle(jsonObject.getString(KeyTitle));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonObject.has(KeyImgUrl)) {
            try {
                result.setImgUrl(jsonObject.getString(KeyImgUrl));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonObject.has(KeyDesc)) {
            try {
                result.setDesc(jsonObject.getString(KeyDesc));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonObject.has(KeyInfo)) {
            try {
                result.setInfo(jsonObject.getString(KeyInfo));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public String toString() {
        String result = null;

        // Null fields are skipped. A body with only a title set gives an object holding just
        // bodyType and title.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bodyType", type.toString());

            if (getId() != null)
                jsonObject.put(KeyID, getId());
            if (getTitle() != null)
                jsonObject.put(KeyTitle, getTitle());
            if (getImgUrl() != null)
                jsonObject.put(KeyImgUrl, getImgUrl());
            if (getDesc() != null)
                jsonObject.put(KeyDesc, getDesc());
            if (getInfo() != null)
                jsonObject.put(KeyInfo, getInfo());

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            result = super.toString();
        }

        return result;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
