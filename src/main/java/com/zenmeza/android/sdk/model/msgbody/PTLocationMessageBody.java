/*
 * Holds a shared location (an address text plus latitude and longitude) and converts it to and
 * from JSON text. parseBody(String) tokenizes the text and delegates to parseBody(JSONObject),
 * which copies each key that is present. toString writes the reverse object with a bodyType tag.
 * It always includes both coordinates and includes the address only when it is set.
 */
package com.zenmeza.android.sdk.model.msgbody;

import com.zenmeza.android.sdk.model.message.PTChatMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PTLocationMessageBody extends PTMessageBody {
    public final static PTChatMessage.BodyType type = PTChatMessage.BodyType.LOCATION;

    public final static String KeyAddress = "address";
    public final static String KeyLatitude = "latitude";
    public final static String KeyLongitude = "longitude";

    private static final long serialVersionUID = -7718017567253468699L;
    String address;
    double latitude;
    double longitude;

    public PTLocationMessageBody() {

    }

    /**
     * Parameter order is address, latitude, longitude. Swapping the two doubles still compiles.
     */
    public PTLocationMessageBody(String address,double latitude, double longitude) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Returns null for null input or malformed JSON text; the JSONException is printed, not
     * rethrown.
     */
    public static PTLocationMessageBody parseBody(String body) {
        PTLocationMessageBody result = null;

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
     * A missing latitude or longitude stays 0.0, which cannot be told apart from a real coordinate
     * of 0. getDouble also accepts a numeric string such as "31.2".
     */
    public static PTLocationMessageBody parseBody(JSONObject jsonObject) {
        PTLocationMessageBody result = null;
        if (jsonObject == null)
            return result;

        result = new PTLocationMessageBody();
        if (jsonObject.has(KeyAddress)) {
            try {
                result.setAddress(jsonObject.getString(KeyAddress));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonObject.has(KeyLatitude)) {
            try {
                result.setLatitude(jsonObject.getDouble(KeyLatitude));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonObject.has(KeyLongitude)) {
            try {
                result.setLongitude(jsonObject.getDouble(KeyLongitude));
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

            // A null address is omitted rather than written as JSON null.
            if (getAddress() != null)
                jsonObject.put(KeyAddress, getAddress());

            // JSONObject.put rejects NaN or infinite doubles with a JSONException. Such a
            // coordinate makes this method return the parent's toString instead of JSON.
            jsonObject.put(KeyLatitude, getLatitude());
            jsonObject.put(KeyLongitude, getLongitude());

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            result = super.toString();
        }

        return result;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
