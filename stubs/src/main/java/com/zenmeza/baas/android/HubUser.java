// Stand-in for the backend SDK's user (com.zenmeza.baas.android): sign-up by phone and auth code, session login,
// scopes of profile data, follows; the current user and its session are kept in SharedPreferences.
package com.zenmeza.baas.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenmeza.baas.android.json.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class HubUser {
    public enum Scope {
        PUBLIC, REGISTERED, FRIEND, PRIVATE
    }

    private static final String PREFS = "hub_sdk_user";
    private static HubUser current;
    private static boolean restored;

    String name;
    String phone;
    String password;
    String token;
    String userId;
    private final Map<Scope, JsonObject> scopes = new EnumMap<>(Scope.class);

    private HubUser() {
        for (Scope s : Scope.values()) scopes.put(s, new JsonObject());
    }

    public static synchronized HubUser current() {
        if (!restored) restore();
        return current;
    }

    public static HubUser withUserName(String name) {
        HubUser u = new HubUser();
        u.name = name;
        u.userId = name;
        return u;
    }

    public static HubUser withUserPhone(String phone) {
        HubUser u = new HubUser();
        u.phone = phone;
        return u;
    }

    public static void fetch(String name, HubHandler<HubUser> handler) {
        Hub.async(() -> fromJson(Hub.request("GET", "/user/" + enc(name), null).optJSONObject("data")), handler);
    }

    public static void fetchAll(HubQuery criteria, HubHandler<List<HubUser>> handler) {
        String query = criteria == null ? "" : criteria.toQueryString();
        Hub.async(() -> list(Hub.request("GET", "/user" + query, null)), handler);
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    /** The scope's data, live: changes are sent by save(). */
    public JsonObject getScope(Scope scope) {
        return scopes.get(scope);
    }

    public HubUser setPassword(String password) {
        this.password = password;
        return this;
    }

    public void login(HubHandler<HubUser> handler) {
        Hub.async(() -> {
            JSONObject body = new JSONObject();
            put(body, "name", name);
            put(body, "phone", phone);
            put(body, "password", password);
            return becomeCurrent(Hub.request("POST", "/user/login", body).optJSONObject("data"));
        }, handler);
    }

    public void signupWithPhone(String phone, String authCode, String password, HubHandler<HubUser> handler) {
        this.phone = phone;
        this.password = password;
        Hub.async(() -> {
            JSONObject body = new JSONObject();
            put(body, "phone", phone);
            put(body, "authcode", authCode);
            put(body, "password", password);
            put(body, "scopes", toJson().optJSONObject("scopes"));
            return becomeCurrent(Hub.request("POST", "/user/signup", body).optJSONObject("data"));
        }, handler);
    }

    public void logout(HubHandler<Void> handler) {
        Hub.async(() -> {
            try {
                Hub.request("POST", "/user/logout", new JSONObject());
            } finally {
                setCurrent(null);
            }
            return null;
        }, handler);
    }

    public void refresh(HubHandler<HubUser> handler) {
        Hub.async(() -> {
            JSONObject json = Hub.request("GET", "/user/me", null).optJSONObject("data");
            apply(json);
            persistIfCurrent();
            return this;
        }, handler);
    }

    /** Sends the scopes; the server keeps its own "_" fields. */
    public void save(HubHandler<HubUser> handler) {
        Hub.async(() -> {
            JSONObject body = new JSONObject();
            JSONObject sc = new JSONObject();
            for (Scope s : Scope.values()) put(sc, s.name(), scopes.get(s).toJSONObject());
            put(body, "scopes", sc);
            apply(Hub.request("PUT", "/user/me", body).optJSONObject("data"));
            persistIfCurrent();
            return this;
        }, handler);
    }

    public void getSignupAuthcode(HubHandler<HubUser> handler) {
        authCode("signup", handler);
    }

    public void getLostpasswordAuthcode(HubHandler<HubUser> handler) {
        authCode("lostpassword", handler);
    }

    /** type 2: pay-password reset, 3: withdraw. */
    public void getAuthCode(int type, HubHandler<HubUser> handler) {
        authCode(String.valueOf(type), handler);
    }

    private void authCode(String type, HubHandler<HubUser> handler) {
        Hub.async(() -> {
            JSONObject body = new JSONObject();
            put(body, "phone", phone);
            put(body, "type", type);
            Hub.request("POST", "/user/authcode", body);
            return this;
        }, handler);
    }

    public void changePasswordByPhone(String authCode, String newPassword, HubHandler<Void> handler) {
        Hub.async(() -> {
            JSONObject body = new JSONObject();
            put(body, "phone", phone);
            put(body, "authcode", authCode);
            put(body, "password", newPassword);
            Hub.request("POST", "/user/password", body);
            HubUser me = current();
            if (me != null && phone != null && phone.equals(me.phone)) {
                me.password = newPassword;
                me.persistIfCurrent();
            }
            return null;
        }, handler);
    }

    public void changeUsername(String newName, HubHandler<Void> handler) {
        Hub.async(() -> {
            JSONObject body = new JSONObject();
            put(body, "name", newName);
            apply(Hub.request("POST", "/user/username", body).optJSONObject("data"));
            persistIfCurrent();
            return null;
        }, handler);
    }

    public void follow(HubHandler<HubUser> handler) {
        Hub.async(() -> {
            apply(Hub.request("POST", "/user/" + enc(name) + "/follow", new JSONObject()).optJSONObject("data"));
            return this;
        }, handler);
    }

    public void unfollow(HubHandler<HubUser> handler) {
        Hub.async(() -> {
            apply(Hub.request("DELETE", "/user/" + enc(name) + "/follow", null).optJSONObject("data"));
            return this;
        }, handler);
    }

    public void following(HubHandler<List<HubUser>> handler) {
        Hub.async(() -> list(Hub.request("GET", "/user/" + enc(name) + "/following", null)), handler);
    }

    @Override
    public String toString() {
        return "HubUser{name=" + name + ", id=" + userId + ", scopes=" + scopes + "}";
    }

    private HubUser becomeCurrent(JSONObject json) throws HubException {
        if (json == null) throw new HubException("Could not parse server response");
        String pwd = password;
        apply(json);
        password = pwd;
        setCurrent(this);
        return this;
    }

    private void apply(JSONObject json) {
        if (json == null) return;
        name = json.optString("name", name);
        userId = json.optString("id", userId);
        if (json.has("phone")) phone = json.optString("phone", phone);
        if (json.has("token")) token = json.optString("token", token);
        JSONObject sc = json.optJSONObject("scopes");
        if (sc == null) return;
        for (Scope s : Scope.values()) {
            JSONObject fields = sc.optJSONObject(s.name());
            JsonObject live = scopes.get(s);
            if (fields == null) continue;
            for (java.util.Iterator<String> it = live.keys(); it.hasNext(); ) {
                if (!fields.has(it.next())) it.remove();
            }
            for (java.util.Iterator<String> it = fields.keys(); it.hasNext(); ) {
                String k = it.next();
                live.put(k, fields.opt(k) == JSONObject.NULL ? null : fields.opt(k));
            }
        }
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        put(json, "name", name);
        put(json, "phone", phone);
        put(json, "password", password);
        put(json, "token", token);
        put(json, "id", userId);
        JSONObject sc = new JSONObject();
        for (Scope s : Scope.values()) put(sc, s.name(), scopes.get(s).toJSONObject());
        put(json, "scopes", sc);
        return json;
    }

    static HubUser fromJson(JSONObject json) throws HubException {
        if (json == null) throw new HubException("user not found");
        HubUser u = new HubUser();
        u.apply(json);
        return u;
    }

    private static List<HubUser> list(JSONObject answer) throws HubException {
        JSONArray a = answer.optJSONArray("data");
        List<HubUser> users = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) users.add(fromJson(a.optJSONObject(i)));
        return users;
    }

    private void persistIfCurrent() {
        synchronized (HubUser.class) {
            if (current == this || (current != null && current.userId != null && current.userId.equals(userId))) {
                if (current != this) current.apply(toJson());
                save(current);
            }
        }
    }

    private static synchronized void setCurrent(HubUser user) {
        current = user;
        restored = true;
        save(user);
    }

    private static void save(HubUser user) {
        SharedPreferences prefs = prefs();
        if (prefs == null) return;
        if (user == null) prefs.edit().remove("user").apply();
        else prefs.edit().putString("user", user.toJson().toString()).apply();
    }

    /** Reads the current user kept from an earlier run. */
    static synchronized void restore() {
        SharedPreferences prefs = prefs();
        if (prefs == null) return;
        restored = true;
        String text = prefs.getString("user", null);
        current = null;
        if (text == null) return;
        try {
            JSONObject json = new JSONObject(text);
            HubUser u = new HubUser();
            u.apply(json);
            u.password = json.optString("password", null);
            current = u;
        } catch (JSONException ignored) {
        }
    }

    private static SharedPreferences prefs() {
        Context c = Hub.context;
        return c == null ? null : c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Puts the value; a null one is left out. */
    private static void put(JSONObject o, String k, Object v) {
        if (v == null) return;
        try {
            o.put(k, v);
        } catch (JSONException ignored) {
        }
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
