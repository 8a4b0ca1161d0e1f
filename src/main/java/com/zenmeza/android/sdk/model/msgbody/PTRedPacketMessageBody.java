/*
 * Holds a red-packet message (a text, an amount and whether it has been received) and converts it
 * to and from JSON text. parseBody(String) tokenizes the text and delegates to
 * parseBody(JSONObject), which copies each key that is present. toString writes the reverse object
 * with a bodyType tag. It always includes the amount and the received flag, and includes the text
 * only when set.
 */
package com.zenmeza.android.sdk.model.msgbody;

import com.zenmeza.android.sdk.model.message.PTChatMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PTRedPacketMessageBody extends PTMessageBody {

    public final static PTChatMessage.BodyType type = PTChatMessage.BodyType.RedPacket;

    public final static  String KeyMessage = "message";
    public final static String KeyMoney = "money";
    public final static String KeyIsReceived = "isReceived";

    String message;
    /**
     * The amount is kept as a double. It is read with getDouble and written as a JSON number.
     */
    double money;
    boolean isReceived;

    public PTRedPacketMessageBody() {
    }

    /**
     * Parameter order is money, isReceived, message, which differs from the field order.
     */
    public PTRedPacketMessageBody(double money, boolean isReceived, String message) {
        this.message = message;
        this.money = money;
        this.isReceived = isReceived;
    }

    /**
     * Returns null for null input or malformed JSON text; the JSONException is printed, not
     * rethrown.
     */
    public static PTRedPacketMessageBody parseBody(String body) {
        PTRedPacketMessageBody result = null;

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
     * A missing money stays 0.0 and a missing isReceived stays false. getBoolean accepts a JSON
     * boolean or the strings true/false, and other values are printed and ignored.
     */
    public static PTRedPacketMessageBody parseBody(JSONObject jsonObject) {
        PTRedPacketMessageBody result = null;
        if (jsonObject == null)
            return result;

        result = new PTRedPacketMessageBody();
        if (jsonObject.has(KeyMessage)) {
            try {
                result.setMessage(jsonObject.getString(KeyMessage));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonObject.has(KeyMoney)) {
            try {
                result.setMoney(jsonObject.getDouble(KeyMoney));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonObject.has(KeyIsReceived)) {
            try {
                result.setIsReceived(jsonObject.getBoolean(KeyIsReceived));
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

            if (getMessage() != null)
                jsonObject.put(KeyMessage, getMessage());
            // JSONObject.put rejects a NaN or infinite amount with a JSONException. That makes
            // this method return the parent's toString instead of JSON.
            jsonObject.put(KeyMoney, getMoney());
            jsonObject.put(KeyIsReceived, isReceived());

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            result = super.toString();
        }

        return result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public boolean isReceived() {
        return isReceived;
    }

    public void setIsReceived(boolean isReceived) {
        this.isReceived = isReceived;
    }

}
