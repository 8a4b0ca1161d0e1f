package com.zenmeza.android.sdk.model.message;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A push ("data":"push"): received from the server on a topic, or sent with
 * PTChatManager.sendPushMessage, whose "to" is the topic it is published on.
 */
public class PTPushMessage extends PTMessage {

    public static final String TAG = "PTPushMessage";
    public static final String DataPush = "push";
    private static final long serialVersionUID = -2915530402519312765L;

    private String topic;

    /**
     * Reads the pushed JSON: from, to, subject, body and ext; the topic it came on is kept.
     */
    public void parseMessageFromServer(String msgID, String topic, String payload, long timestamp) {
        this.topic = topic;
        JSONObject o = null;
        try {
            o = (JSONObject) new JSONTokener(payload).nextValue();
        } catch (JSONException e) {
            Log.e(TAG, "illegal push payload " + payload);
        } catch (ClassCastException e) {
            Log.e(TAG, "illegal push payload " + payload);
        }
        if (o == null) {
            parseMessageFromServer(msgID, null, payload, null, timestamp, null);
            return;
        }
        parseMessageFromServer(msgID, o.optString(KeyFrom, null), o.opt(KeyBody), o.optString(KeyType, null),
                timestamp, o.opt(KeyExt));
        setTo(o.optString(KeyTo, null));
        setSubject(o.optString(KeySubject, null));
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public String getData() {
        return DataPush;
    }
}
