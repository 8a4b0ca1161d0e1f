// Stand-in for the backend SDK's JSON object (com.zenmeza.baas.android.json): a thin wrapper over org.json.
package com.zenmeza.baas.android.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class JsonObject {
    final JSONObject json;

    public JsonObject() {
        this(new JSONObject());
    }

    public JsonObject(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    /** Parses JSON text; null or blank gives an empty object. */
    public static JsonObject parse(String text) {
        try {
            return new JsonObject(text == null || text.trim().isEmpty() ? new JSONObject() : new JSONObject(text));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public JSONObject toJSONObject() {
        return json;
    }

    public JsonObject put(String key, Object value) {
        try {
            json.put(key, unwrap(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return this;
    }

    public boolean contains(String key) {
        return json.has(key) && !json.isNull(key);
    }

    public Iterator<String> keys() {
        return json.keys();
    }

    public Object get(String key) {
        return wrap(json.opt(key));
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String def) {
        Object v = json.opt(key);
        return v == null || v == JSONObject.NULL ? def : String.valueOf(v);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int def) {
        return json.optInt(key, def);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long def) {
        return json.optLong(key, def);
    }

    public double getDouble(String key) {
        return getDouble(key, 0d);
    }

    public double getDouble(String key, double def) {
        return json.optDouble(key, def);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean def) {
        Object v = json.opt(key);
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return json.optBoolean(key, def);
    }

    public JsonObject getObject(String key) {
        return getObject(key, null);
    }

    public JsonObject getObject(String key, JsonObject def) {
        Object v = json.opt(key);
        if (v instanceof String) {
            try {
                return new JsonObject(new JSONObject((String) v));
            } catch (JSONException e) {
                return def;
            }
        }
        return v instanceof JSONObject ? new JsonObject((JSONObject) v) : def;
    }

    public JsonArray getArray(String key) {
        return getArray(key, null);
    }

    public JsonArray getArray(String key, JsonArray def) {
        Object v = json.opt(key);
        if (v instanceof String) {
            try {
                return new JsonArray(new JSONArray((String) v));
            } catch (JSONException e) {
                return def;
            }
        }
        return v instanceof JSONArray ? new JsonArray((JSONArray) v) : def;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /** org.json values become JsonObject / JsonArray; JSON null becomes null. */
    static Object wrap(Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) return new JsonObject((JSONObject) v);
        if (v instanceof JSONArray) return new JsonArray((JSONArray) v);
        return v;
    }

    static Object unwrap(Object v) {
        if (v == null) return JSONObject.NULL;
        if (v instanceof JsonObject) return ((JsonObject) v).json;
        if (v instanceof JsonArray) return ((JsonArray) v).json;
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                try {
                    o.put(String.valueOf(e.getKey()), unwrap(e.getValue()));
                } catch (JSONException ignored) {
                }
            }
            return o;
        }
        if (v instanceof Collection) {
            JSONArray a = new JSONArray();
            for (Object o : (Collection<?>) v) a.put(unwrap(o));
            return a;
        }
        if (v instanceof Object[]) {
            JSONArray a = new JSONArray();
            for (Object o : (Object[]) v) a.put(unwrap(o));
            return a;
        }
        if (v instanceof Float) return ((Float) v).doubleValue();
        if (v instanceof Number || v instanceof Boolean || v instanceof String
                || v instanceof JSONObject || v instanceof JSONArray) return v;
        return String.valueOf(v);
    }
}
