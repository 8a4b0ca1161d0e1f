// Stand-in for the backend SDK's plain REST access (com.zenmeza.baas.android): paths on the stand-in server.
package com.zenmeza.baas.android;

import com.zenmeza.baas.android.json.JsonObject;

public class Rest {
    public enum Method {
        GET, POST, PUT, DELETE
    }

    Rest() {
    }

    public void async(Method method, String path, HubHandler<JsonObject> handler) {
        async(method, path, (JsonObject) null, handler);
    }

    /** The flag asks for the answer's related data (friends lists); the server always gives it. */
    public void async(Method method, String path, boolean withData, HubHandler<JsonObject> handler) {
        async(method, path, (JsonObject) null, handler);
    }

    public void async(Method method, String path, JsonObject body, HubHandler<JsonObject> handler) {
        Hub.async(() -> new JsonObject(Hub.request(method.name(), path, body == null ? null : body.toJSONObject())), handler);
    }

    public void async(Method method, String path, JsonObject body, HubCallback<JsonObject> callback) {
        async(method, path, body, callback == null ? null : (HubHandler<JsonObject>) callback::onResult);
    }
}
