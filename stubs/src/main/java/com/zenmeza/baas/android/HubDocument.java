// Stand-in for the backend SDK's document (com.zenmeza.baas.android): a JSON document of a collection, stored on
// the stand-in server under /document/<collection>/<id>.
package com.zenmeza.baas.android;

import com.zenmeza.baas.android.json.JsonArray;
import com.zenmeza.baas.android.json.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class HubDocument {
    private final String collection;
    private final JsonObject data;

    public HubDocument(String collection) {
        this(collection, new JsonObject());
    }

    private HubDocument(String collection, JsonObject data) {
        this.collection = collection;
        this.data = data;
    }

    public static HubDocument create(String collection) {
        return new HubDocument(collection);
    }

    /** A reference to a stored document: saving it updates only the fields put. */
    public static HubDocument create(String collection, String id) {
        HubDocument doc = new HubDocument(collection);
        doc.data.put("id", id);
        return doc;
    }

    public static HubDocument from(JsonObject json) {
        JsonObject copy = JsonObject.parse(json == null ? null : json.toString());
        return new HubDocument(copy.getString("_collection", null), copy);
    }

    public static void fetch(String collection, String id, HubHandler<HubDocument> handler) {
        Hub.async(() -> fromServer(collection, Hub.request("GET", path(collection, id), null).optJSONObject("data")), handler);
    }

    public static void fetchAll(String collection, HubHandler<List<HubDocument>> handler) {
        fetchAll(collection, null, handler);
    }

    public static void fetchAll(String collection, HubQuery criteria, HubHandler<List<HubDocument>> handler) {
        String query = criteria == null ? "" : criteria.toQueryString();
        Hub.async(() -> {
            JSONArray list = Hub.request("GET", path(collection, null) + query, null).optJSONArray("data");
            List<HubDocument> docs = new ArrayList<>();
            for (int i = 0; list != null && i < list.length(); i++) docs.add(fromServer(collection, list.optJSONObject(i)));
            return docs;
        }, handler);
    }

    public static void delete(String collection, String id, HubHandler<Void> handler) {
        Hub.async(() -> {
            Hub.request("DELETE", path(collection, id), null);
            return null;
        }, handler);
    }

    public HubDocument put(String key, Object value) {
        data.put(key, value);
        return this;
    }

    public boolean contains(String key) {
        return data.contains(key);
    }

    public String getString(String key) {
        return data.getString(key);
    }

    public String getString(String key, String def) {
        return data.getString(key, def);
    }

    public int getInt(String key) {
        return data.getInt(key);
    }

    public int getInt(String key, int def) {
        return data.getInt(key, def);
    }

    public long getLong(String key) {
        return data.getLong(key);
    }

    public long getLong(String key, long def) {
        return data.getLong(key, def);
    }

    public double getDouble(String key) {
        return data.getDouble(key);
    }

    public double getDouble(String key, double def) {
        return data.getDouble(key, def);
    }

    public boolean getBoolean(String key) {
        return data.getBoolean(key);
    }

    public boolean getBoolean(String key, boolean def) {
        return data.getBoolean(key, def);
    }

    public JsonObject getObject(String key) {
        return data.getObject(key);
    }

    public JsonObject getObject(String key, JsonObject def) {
        return data.getObject(key, def);
    }

    public JsonArray getArray(String key) {
        return data.getArray(key);
    }

    public String getId() {
        return data.getString("id", null);
    }

    public String getAuthor() {
        return data.getString("_author", null);
    }

    public JsonObject toJson() {
        return data;
    }

    @Override
    public String toString() {
        return data.toString();
    }

    public void save(HubHandler<HubDocument> handler) {
        save(null, null, handler);
    }

    public void save(SaveMode mode, HubHandler<HubDocument> handler) {
        save(mode, null, handler);
    }

    public void save(HubACL acl, HubHandler<HubDocument> handler) {
        save(null, acl, handler);
    }

    /** Creates the document, or with an id updates the fields put; the answer is the whole stored document. */
    public void save(SaveMode mode, HubACL acl, HubHandler<HubDocument> handler) {
        Hub.async(() -> {
            JSONObject body = new JSONObject();
            try {
                body.put("doc", new JSONObject(data.toString()));
                if (acl != null) body.put("acl", acl.roles);
            } catch (JSONException e) {
                throw new HubException(e.getMessage());
            }
            JSONObject saved = Hub.request("POST", path(collection, null), body).optJSONObject("data");
            HubDocument doc = fromServer(collection, saved);
            synchronized (data) {
                for (java.util.Iterator<String> it = doc.data.keys(); it.hasNext(); ) {
                    String k = it.next();
                    data.put(k, doc.data.get(k));
                }
            }
            return this;
        }, handler);
    }

    public void delete(HubHandler<Void> handler) {
        delete(collection, getId(), handler);
    }

    private static HubDocument fromServer(String collection, JSONObject json) throws HubException {
        if (json == null) throw new HubException("document not found");
        return new HubDocument(collection, new JsonObject(json));
    }

    static String path(String collection, String id) {
        try {
            return "/document/" + URLEncoder.encode(collection, "UTF-8")
                    + (id == null ? "" : "/" + URLEncoder.encode(id, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
