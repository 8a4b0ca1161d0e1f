/*
 * Specialises PTMessage for SIP signalling, with subject constants such as INVITE, ACK and BYE and
 * a separate sip_id. When a message of type "sip" is parsed, the body, subject and sip_id are
 * unpacked from a JSON payload, and the body is kept as JSON text. generateMessage reverses this,
 * nesting body, subject and sip_id inside one object under "body". getType always returns "sip",
 * whatever type was parsed.
 */
package com.zenmeza.android.sdk.model.message;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PTSipMessage extends PTMessage {
    public static final String MessageType = "sip";

    public static final String MessageSubjectInvite = "INVITE";
    public static final String MessageSubjectAck = "ACK";
    public static final String MessageSubjectBye = "BYE";
    public static final String MessageSubjectCancel = "CANCEL";
    public static final String MessageSubjectIce = "ICE";
    public static final String MessageSubjectSdp = "SDP";
    public static final String MessageSubjectBusy = "BUSY";

    public static final String KeySipID = "sip_id";

    /**
     * sip_id is read from and written into the nested body object; userID is held only on this
     * object and generateMessage does not write it.
     */
    private String sipID;
    private String userID;

    public static final String TAG = "PTSipMessage";

    private static final long serialVersionUID = 8513393590193567178L;

    @Override
    public void parseMessageFromServer(String messageID, String from, Object messagePayload, String messageType, long time, Object msgExt) {
        // The parent call runs first, so the body starts as the raw payload and the ext map is
        // rebuilt; the steps below then overwrite body, subject and sip ID.
        super.parseMessageFromServer(messageID, from, messagePayload, messageType, time, msgExt);

        // Tests the type argument from the server rather than getType, which always returns "sip";
        // for other types the raw payload stays as the body.
        if (MessageType.equals(messageType)) {
            JSONObject jsonObject;

            /* read body, subject and sip id from the payload */
            try {
                if (messagePayload instanceof JSONObject) {
                    jsonObject = (JSONObject) messagePayload;
                } else {
                    // A payload that is not a JSONObject must be a String holding a JSON object;
                    // anything else throws ClassCastException, which the generic catch absorbs,
                    // leaving the raw payload as the body.
                    Object jsonBody = (new JSONTokener((String) messagePayload)).nextValue();
                    jsonObject = (JSONObject) jsonBody;
                }
                if (jsonObject.has(KeyBody)) {
                    // The inner body must itself be a JSON object, otherwise JSONException ends
                    // parsing before subject and sip ID are read. It is stored as text:
                    // {"body":{"a":1},"subject":"INVITE","sip_id":"s1"} leaves body {"a":1},
                    // subject INVITE and sip ID s1.
                    setBody(jsonObject.getJSONObject(KeyBody).toString());
                }

                if (jsonObject.has(KeySubject)) {
                    setSubject((jsonObject.getString(KeySubject)));
                }

                if (jsonObject.has(KeySipID)) {
                    setSipID((jsonObject.getString(KeySipID)));
                }
            } catch (JSONException e) {
                // A failure stops at that step: fields set before it keep their new values and
                // later ones keep their old ones.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getSipID() {
        return sipID;
    }

    public void setSipID(String sipID) {
        this.sipID = sipID;
    }

    /**
     * Fixed to "sip", so generateMessage writes that type even for locally built messages, where
     * the parent's private setter is never called.
     */
    @Override
    public String getType() {
        return MessageType;
    }

    /**
     * The cast assumes the stored body is a String or null, as it is when set through
     * setBody(String) or unpacked by parseMessageFromServer.
     */
    public String getBody() {
        return (String) super.getBody();
    }

    /**
     * An overload, not an override: a call through a PTMessage reference with an Object argument
     * still reaches the parent's setBody(Object).
     */
    public void setBody(String json) {
        super.setBody(json);
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    /**
     * Writes the same top-level fields as the parent, but body and subject go into a nested object
     * instead of the top level.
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

        /*****   sip logic  ****/
        if (MessageType.equals(getType())) {
            // getType here returns the constant, so this branch is taken for PTSipMessage itself;
            // this object collects body, subject and sip_id.
            JSONObject jsonArray = new JSONObject();
            if (getBody() != null) {
                Object bodyObj = getBody();
                Object jsonBody;
                if (bodyObj instanceof JSONObject) {
                    jsonBody = (JSONObject) bodyObj;
                    try {
                        jsonArray.put(KeyBody, jsonBody);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (bodyObj instanceof String) {
                    try {
                        // The body text is parsed back into a JSONObject so it is nested as JSON
                        // rather than as an escaped string; if the text does not parse, the inner
                        // body key is left out.
                        jsonBody = (JSONObject) (new JSONTokener((String) getBody())).nextValue();
                        jsonArray.put(KeyBody, jsonBody);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (getSubject() != null) {
                try {
                    jsonArray.put(KeySubject, getSubject());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (getSipID() != null) {
                try {
                    jsonArray.put(KeySipID, getSipID());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The nested object is written even when parts are missing, e.g.
            // {"body":{"subject":"BYE","sip_id":"s1"}} when no body was set.
            try {
                json.put(KeyBody, jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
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
        }

        generateExtendAttributes(json);
        Log.e(TAG, "generateMessage=" + json.toString());
        return json.toString();
    }
}
