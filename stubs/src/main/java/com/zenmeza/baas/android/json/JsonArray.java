// Stand-in for the backend SDK's JSON array (com.zenmeza.baas.android.json): a thin wrapper over org.json.
package com.zenmeza.baas.android.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArray {
    final JSONArray json;

    public JsonArray() {
        this(new JSONArray());
    }

    public JsonArray(JSONArray json) {
        this.json = json == null ? new JSONArray() : json;
    }

    public JSONArray toJSONArray() {
        return json;
    }

    public JsonArray add(Object value) {
        json.put(JsonObject.unwrap(value));
        return this;
    }

    public int size() {
        return json.length();
    }

    public int length() {
        return json.length();
    }

    public JsonObject getObject(int index) {
        Object v = json.opt(index);
        if (v instanceof String) {
            try {
                return new JsonObject(new JSONObject((String) v));
            } catch (JSONException e) {
                return null;
            }
        }
        return v instanceof JSONObject ? new JsonObject((JSONObject) v) : null;
    }

    public String getString(int index) {
        Object v = json.opt(index);
        return v == null || v == JSONObject.NULL ? null : String.valueOf(v);
    }

    public int getInt(int index) {
        return json.optInt(index);
    }

    public long getLong(int index) {
        return json.optLong(index);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
