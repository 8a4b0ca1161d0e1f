/*
 * Models a message exchanged with the server and converts it to and from JSON. A new instance gets
 * an ID from ClientManager.generateUUID() and the current time. parseMessageFromServer then
 * overwrites these, along with the type, sender and body, from server fields, and rebuilds the
 * extension map from a JSONObject. Callers can add, test, read and remove typed extension
 * attributes, all kept in one lazily created HashMap that every accessor shares. generateMessage
 * writes the non-null fields, plus the extension map under "ext", into a JSON string.
 */
package com.zenmeza.android.sdk.model.message;

import android.util.Log;

import com.zenmeza.android.sdk.network.ClientManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PTMessage implements Serializable {
    public static final String TAG = "PTMessage";

    /**
     * The field named data holds the text "message". getData returns it, so generateMessage always
     * writes "data":"message" under KeyData.
     */
    public static final String data = "message";
    public static final String MessageTypeData = "data";

    /**
     * Type values the server may send; this class stores the type verbatim and does not check it
     * against them.
     */
    public static final String MessageTypeError = "error";
    public static final String MessageTypeChat = "chat";
    public static final String MessageTypeGroupChat = "groupchat";
    public static final String MessageTypeHeadline = "headline";
    public static final String MessageTypeNormal = "normal";
    public static final String MessageTypeSip = "sip";


    /**
     * JSON keys used by generateMessage; KeyBody and KeySubject are also read back by PTSipMessage
     * when it unpacks a payload.
     */
    public static final String KeyMessageID = "id";
    public static final String KeyData = "data";
    public static final String KeyFrom = "from";
    public static final String KeyTo = "to";
    public static final String KeyBody = "body";
    public static final String KeyType = "type";
    public static final String KeyExt = "ext";
    public static final String KeySubject = "subject";

    public static final String KeyTime = "time";

    public static final String KeyTurnPassword = "password";
    public static final String KeyTurnUsername = "username";
    public static final String KeyTurnUrl = "url";

    private String messageID;
    private String type;
    private String from;
    private String to;
    private Object body;
    /**
     * Milliseconds since the epoch when set by the constructor; after parseMessageFromServer it
     * holds whatever the server supplied.
     */
    private long time;
    private String subject;

    /**
     * Both are local state only: generateMessage does not write them and parseMessageFromServer
     * does not set them.
     */
    private boolean isReceived;
    private MessageStatus msgStatus = MessageStatus.None;

    /**
     * Null until the first add or parse, so every reader checks for null first. Values may be
     * String, boxed numbers, Boolean, or whatever a parsed JSONObject held.
     */
    private Map<String, Object> extMap;

    private static final long serialVersionUID = -6334883830735814649L;

    public PTMessage() {
        // messageID has no initialiser, so on a fresh object the check passes and each new
        // instance gets a generated ID.
        if (getMessageID() == null)
            setMessageID(ClientManager.generateUUID());
        setTime(System.currentTimeMillis());
    }

    /**
     * Replaces the ID, time, type, sender and body with server values; recipient, subject, receipt
     * flag and status are left as they were. Earlier extension attributes are discarded first, so
     * a reused instance does not mix old and new keys.
     */
    public void parseMessageFromServer(String messageID, String from, Object messagePayload, String messageType, long time, Object msgExt) {
        Log.e(TAG, "messagePayload=" + messagePayload);

        setMessageID(messageID);
        setTime(time);
        setType(messageType);
        setFrom(from);
        setBody(messagePayload);

        if (extMap == null)
            extMap = new HashMap<>();
        else
            extMap.clear();
        // Only a JSONObject ext is copied, key by key, with values as org.json returned them; any
        // other non-null type leaves the map empty.
        if (msgExt != null) {
            if (msgExt instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) msgExt;
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        Object value = jsonObject.get(key);
                        extMap.put(key, value);
                    } catch (JSONException e) {
                        // A failed lookup skips only that key; the remaining keys are still
                        // copied.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getType() {
        return type;
    }

    /**
     * Private, and called only by parseMessageFromServer, so a locally built message has a null
     * type and generateMessage leaves "type" out.
     */
    private void setType(String type) {
        this.type = type;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isReceived() {
        return isReceived;
    }

    public void setReceived(boolean received) {
        isReceived = received;
    }

    public String getData() {
        return data;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public MessageStatus getStatus() {
        return msgStatus;
    }

    public void setStatus(MessageStatus status) {
        this.msgStatus = status;
    }

    /**
     * The DeliveryFailed* values are chosen from error objects by
     * PTMessageDeliveryCallback.getStatusByError.
     */
    public enum MessageStatus {
        None, Sending, Delivered, Inprogress, DeliveryFailed, DeliveryFileFailed, DeliveryFailedTimeout, DeliveryFailedNoConnection, DeliveryFailedNoTargetID, DeliveryFailedEmptyMessage, DeliveryFailedServerUnreachable, DeliveryFailedNetworkUnreachable,
    }

    /**
     * Returns the live map itself, or null when nothing has been added or parsed; changes made
     * through it change what generateMessage writes.
     */
    public Map<String, Object> getExtMap() {
        return extMap;
    }

    //Extend attribute: this will go messages extend object save a HashMap internally
    public void addExtendAttribute(String key, String value) {
        // A null key or null value is ignored; an existing key is overwritten.
        if (key != null && value != null) {
            if (extMap == null)
                extMap = new HashMap<>();
            extMap.put(key, value);
        }
    }

    /**
     * The primitive overloads box the value (int to Integer, long to Long and so on), which
     * decides which getExtend*Attribute casts will accept it later; only a null key is ignored.
     */
    public void addExtendAttribute(String key, int value) {
        if (key != null) {
            if (extMap == null)
                extMap = new HashMap<>();
            extMap.put(key, value);
        }
    }

    public void addExtendAttribute(String key, double value) {
        if (key != null) {
            if (extMap == null)
                extMap = new HashMap<>();
            extMap.put(key, value);
        }
    }

    public void addExtendAttribute(String key, boolean value) {
        if (key != null) {
            if (extMap == null)
                extMap = new HashMap<>();
            extMap.put(key, value);
        }
    }

    public void addExtendAttribute(String key, long value) {
        if (key != null) {
            if (extMap == null)
                extMap = new HashMap<>();
            extMap.put(key, value);
        }
    }

    /**
     * Copies every entry, overwriting keys of the same name; a null map is ignored.
     */
    public void addExtendAttribute(Map<String, String> map) {
        if (map != null) {
            if (extMap == null)
                extMap = new HashMap<>();
            extMap.putAll(map);
        }
    }

    public boolean hasExtendAttribute(String key) {
        if (extMap == null || key == null)
            return false;
        // A key mapped to null reports false, the same as a missing key.
        return extMap.get(key) != null;
    }

    public void removeExtendAttribute(String key) {
        if (key == null || extMap == null)
            return;
        extMap.remove(key);
    }

    public String getExtendStringAttribute(String key) {
        if (extMap != null && key != null) {
            Object obj = extMap.get(key);
            if (obj == null)
                return null;
            // Non-string values are converted by string concatenation, e.g. Integer 5 gives "5"
            // and Boolean true gives "true".
            return obj instanceof String ? (String) obj : obj + "";
        }
        return null;
    }

    public int getExtendIntAttribute(String key) {
        if (extMap != null && key != null) {
            Object obj = extMap.get(key);
            if (obj == null)
                return 0;
            // A String is parsed, so "12" gives 12 and non-numeric text throws
            // NumberFormatException; any other value must be an Integer for the cast to succeed.
            return obj instanceof String ? Integer.valueOf((String) obj) : (Integer) obj;
        }
        return 0;
    }

    public long getExtendLongAttribute(String key) {
        if (extMap != null && key != null) {
            Object obj = extMap.get(key);
            if (obj == null)
                return 0L;
            // Accepts a numeric String, an Integer widened to long, or a Long; e.g. Integer 7
            // gives 7L.
            return obj instanceof String ? Long.valueOf((String) obj) : obj instanceof Integer ? ((Integer)obj).longValue() : (Long) obj;
        }
        return 0L;
    }

    public double getExtendDoubleAttribute(String key) {
        if (extMap != null && key != null) {
            Object obj = extMap.get(key);
            // A missing value returns 0L, widened to 0.0.
            if (obj == null)
                return 0L;
            // Tries String, Float, Integer, then Double, in that order; e.g. "2.5" gives 2.5 and
            // Integer 3 gives 3.0.
            return obj instanceof String ? Double.valueOf((String) obj) : obj instanceof Float ? ((Float)obj).doubleValue() : obj instanceof Integer ? ((Integer)obj).doubleValue() : (Double) obj;
        }
        return 0L;
    }

    public boolean getExtendBooleanAttribute(String key) {
        if (extMap != null && key != null) {
            Object obj = extMap.get(key);
            if (obj == null)
                return false;
            // A String gives true only for "true" in any letter case, so "yes" or "1" gives false;
            // any other value must be a Boolean.
            return obj instanceof String ? Boolean.valueOf((String) obj) : (Boolean) obj;
        }
        return false;
    }

    /**
     * Returns null when no map exists and "{}" when the map is empty; entries with null values are
     * dropped.
     */
    public String getExtString() {
        String ret;
        if (extMap == null) {
            ret = null;
        } else {
            JSONObject jsonArray = new JSONObject();
            for (String key : extMap.keySet()) {
                Object value = extMap.get(key);
                if (value != null) {
                    try {
                        jsonArray.put(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            ret = jsonArray.toString();
        }
        return ret;
    }

    protected void generateExtendAttributes(JSONObject json) {
        // Unlike getExtString, an empty map adds nothing, so the output has no "ext" key rather
        // than an empty object.
        if (extMap == null || json == null || extMap.size() == 0)
            return;
        JSONObject jsonArray = new JSONObject();
        for (String key : extMap.keySet()) {
            Object value = extMap.get(key);
            if (value != null) {
                try {
                    jsonArray.put(key, value);
                } catch (JSONException e) {
                    // JSONObject.put rejects a non-finite double such as NaN; that entry is
                    // skipped and the rest are kept.
                    e.printStackTrace();
                }
            }
        }
        try {
            json.put(KeyExt, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each non-null field goes under its key; time, receipt flag and status are not written. For
     * example, a new message with to "u2" and body "hi" yields id, data, to and body, but no type
     * or from, because both are still null.
     */
    public String generateMessage() {
        JSONObject json = new JSONObject();
        if (getMessageID() != null) {
            try {
                json.put(KeyMessageID, getMessageID());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // getData returns a constant, so this branch always runs.
        if (getData() != null) {
            try {
                json.put(KeyData, getData());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (getType() != null) {
            try {
                json.put(KeyType, getType());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (getFrom() != null) {
            try {
                json.put(KeyFrom, getFrom());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (getTo() != null) {
            try {
                json.put(KeyTo, getTo());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (getBody() != null) {
            try {
                json.put(KeyBody, getBody());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (getSubject() != null) {
            try {
                json.put(KeySubject, getSubject());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Extensions go last, nested under "ext"; generateExtendAttributes decides when that key
        // is left out.
        generateExtendAttributes(json);

        Log.e(TAG, "generateMessage=" + json.toString());

        return json.toString();
    }
}
