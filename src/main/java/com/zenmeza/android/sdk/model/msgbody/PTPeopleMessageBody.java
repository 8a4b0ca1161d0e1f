/*
 * Holds a shared person card (name, id, avatar URL, title, description and info) and converts it
 * to and from JSON text. parseBody(String) tokenizes the text and delegates to
 * parseBody(JSONObject), which copies each key that is present. toString builds the reverse object
 * with a bodyType tag and omits null fields, so its output parses back to the same values. The Key
 * constants tie the two directions together.
 */
package com.zenmeza.android.sdk.model.msgbody;

import com.zenmeza.android.sdk.model.message.PTChatMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PTPeopleMessageBody extends PTMessageBody{
    public final static PTChatMessage.BodyType type = PTChatMessage.BodyType.PEOPLE;

    /**
     * Keys shared by parseBody and toString. Changing one stops text written with the old key from
     * being read.
     */
    public final static  String KeyName = "name";
    public final static String KeyID = "id";
    public final static String KeyAvatarURl = "avatarUrl";
    public final static String KeyTitle = "title";
    /**
     * The description travels under des, not desc as in the favorite body. Both directions here
     * use this constant.
     */
    public final static String KeyDesc = "des";
    public final static String KeyInfo = "info";

    String name;
    String id;
    String avatarUrl;
    String title;
    String des;
    String info;

    public PTPeopleMessageBody() {
    }

    /**
     * Parameters start with id and then name, while the fields are declared name first. Both are
     * Strings, so swapping the first two arguments compiles without complaint.
     */
    public PTPeopleMessageBody(String id, String name, String avatarUrl, String title, String des, String info) {
        this.name = name;
        this.id = id;
        this.avatarUrl = avatarUrl;
        this.title = title;
        this.des = des;
        this.info = info;
    }

    /**
     * Returns null for null input or malformed JSON text; the JSONException is printed, not
     * rethrown.
     */
    public static PTPeopleMessageBody parseBody(String body) {
        PTPeopleMessageBody result = null;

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
     * Each key has its own has-check and try block. A bad value only leaves that field null, and
     * every other key still parses. Any non-null object yields a body, even {}.
     */
    public static PTPeopleMessageBody parseBody(JSONObject jsonObject) {
        PTPeopleMessageBody result = null;
        if (jsonObject == null)
            return result;

        result = new PTPeopleMessageBody();
        if (jsonObject.has(KeyName)) {
            try {
                result.setName(jsonObject.getString(KeyName));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonObject.has(KeyID)) {
            try {
                result.setId(jsonObject.getString(KeyID));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonObject.has(KeyAvatarURl)) {
            try {
                result.setAvatarUrl(jsonObject.getString(KeyAvatarURl));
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
        if (jsonObject.has(KeyDesc)) {
            try {
                result.setDes(jsonObject.getString(KeyDesc));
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

        try {
            JSONObject jsonObject = new JSONObject();
            // Only non-null fields are written. A card with just an id and name gives an object
            // with bodyType, name and id.
            jsonObject.put("bodyType", type.toString());

            if (getName() != null)
                jsonObject.put(KeyName, getName());
            if (getId() != null)
                jsonObject.put(KeyID, getId());
            if (getAvatarUrl() != null)
                jsonObject.put(KeyAvatarURl, getAvatarUrl());
            if (getTitle() != null)
                jsonObject.put(KeyTitle, getTitle());
            if (getDes() != null)
                jsonObject.put(KeyDesc, getDes());
            if (getInfo() != null)
                jsonObject.put(KeyInfo, getInfo());

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // If building the object fails, the parent's toString result is returned instead.
            result = super.toString();
        }

        return result;
    }



    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

}
