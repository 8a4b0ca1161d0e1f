// Part of the stand-in server (replaces the backend behind the SDK com.zenmeza.baas.android): users, sessions,
// auth codes, documents with ACL, wallets, red packets, paid chats, and the pushes these imply; kept in memory
// and, when a folder is given, in <folder>/state.json.
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class Store implements MqttBroker.Backend {
    static final String[] SCOPES = {"PUBLIC", "REGISTERED", "FRIEND", "PRIVATE"};
    private static final long SESSION_TTL = 7L * 24 * 3600 * 1000;
    private static final long CODE_TTL = 10L * 60 * 1000;
    private static final long CODE_RESEND = 60L * 1000;
    private static final long PAY_LOCK = 24L * 3600 * 1000;
    private static final int PAY_TRIES = 3;

    private final File dir;
    private final SecureRandom random = new SecureRandom();
    MqttBroker broker;

    /** name → {name, phone, password, created, scopes{}, following[], lbs[lng,lat], payFails, payLockUntil} */
    private JSONObject users = new JSONObject();
    /** token → {user, expires} */
    private JSONObject sessions = new JSONObject();
    /** phone → {type → {code, issued}} */
    private JSONObject codes = new JSONObject();
    /** collection → {id → document} */
    private JSONObject docs = new JSONObject();
    /** "sponsor|peer" → {sponsor, peer, fee, total_fee} */
    private JSONObject favo = new JSONObject();
    /** red packet grabs: {rid, uid, money, ctime} */
    private JSONArray grabs = new JSONArray();
    /** user → {peer or belonging → top} */
    private JSONObject tops = new JSONObject();
    private final Map<String, String> lastCodes = new LinkedHashMap<>();
    private final Map<String, String[]> grabTokens = new LinkedHashMap<>();
    private long seq;
    private final ThreadLocal<List<Object[]>> pending = ThreadLocal.withInitial(ArrayList::new);

    Store(File dir) {
        this.dir = dir;
        if (dir != null) load();
    }

    // ---------------------------------------------------------------- requests

    StandInServer.Response handle(StandInServer.Request req) {
        StandInServer.Response res;
        synchronized (this) {
            try {
                res = dispatch(req);
            } catch (Fail f) {
                res = StandInServer.Response.json(f.status, error(f.getMessage()));
            }
            if (!req.method.equals("GET")) save();
        }
        flushPushes();
        return res;
    }

    /** An error answer the SDK turns into a HubException with this message. */
    static JSONObject error(String message) {
        return obj("error", message);
    }

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private StandInServer.Response dispatch(StandInServer.Request req) {
        String[] s = req.segments;
        String first = s.length > 0 ? s[0] : "";
        switch (first) {
            case "user":
                return users(req, s);
            case "document":
                return documents(req, s);
            case "friends":
                return StandInServer.Response.ok(friends(caller(req, true)));
            case "message":
                return checkCode(req.json());
            case "alipay":
                return StandInServer.Response.ok(alipayPaid(req.json()));
            case "chat":
                if (s.length == 3 && s[1].equals("favo")) return favo(req, caller(req, true), s[2]);
                break;
            default:
                break;
        }
        throw new Fail(404, "no such path: " + req.rawPath);
    }

    /** The user the session token names; with required, a missing or stale token is refused. */
    private String caller(StandInServer.Request req, boolean required) {
        String token = req.header("x-hub-session");
        if (token == null || token.isEmpty()) {
            if (required) throw new Fail(401, "invalid session token: none given");
            return null;
        }
        JSONObject s = sessions.optJSONObject(token);
        if (s == null || s.optLong("expires") < System.currentTimeMillis() || !users.has(s.optString("user"))) {
            if (s != null) sessions.remove(token);
            throw new Fail(401, "invalid session token: expired");
        }
        return s.optString("user");
    }

    /** Like caller(), but a stale token only counts as no user (for the calls made while logged out). */
    private String callerOrNull(StandInServer.Request req) {
        try {
            return caller(req, false);
        } catch (Fail f) {
            return null;
        }
    }

    // ---------------------------------------------------------------- users

    private StandInServer.Response users(StandInServer.Request req, String[] s) {
        JSONObject body = req.json();
        String m = req.method;
        if (s.length == 1 && m.equals("GET")) {
            String me = caller(req, true);
            Query q = query(req);
            List<JSONObject> found = new ArrayList<>();
            for (String name : names()) {
                JSONObject flat = userDoc(users.optJSONObject(name), me, q);
                flat.remove("_phone");
                put(flat, "phone", users.optJSONObject(name).optString("phone"));
                put(flat, "name", name);
                if (q.matches(flat) && (!q.isGeo() || inRange(flat, q))) found.add(flat);
            }
            JSONArray out = new JSONArray();
            for (JSONObject f : q.finish(found)) out.put(view(users.optJSONObject(f.optString("name")), me));
            return StandInServer.Response.ok(obj("data", out));
        }
        String op = s.length > 1 ? s[1] : "";
        if (s.length == 2 && m.equals("POST")) {
            switch (op) {
                case "authcode": return StandInServer.Response.ok(authCode(body.optString("phone"), body.optString("type")));
                case "signup": return StandInServer.Response.ok(obj("data", signup(body)));
                case "login": return StandInServer.Response.ok(obj("data", login(body)));
                case "logout": {
                    String token = req.header("x-hub-session");
                    if (token != null) sessions.remove(token);
                    return StandInServer.Response.ok(obj("result", "ok"));
                }
                case "password": return StandInServer.Response.ok(changePassword(body));
                case "username": return StandInServer.Response.ok(obj("data", rename(caller(req, true), body.optString("name"), req)));
                default: break;
            }
        }
        if (s.length == 2 && op.equals("me")) {
            String me = caller(req, true);
            if (m.equals("PUT")) saveScopes(me, body.optJSONObject("scopes"));
            return StandInServer.Response.ok(obj("data", view(users.optJSONObject(me), me)));
        }
        if (s.length == 2 && m.equals("GET")) {
            String me = callerOrNull(req);
            JSONObject u = users.optJSONObject(op);
            if (u == null) throw new Fail(404, "user not found: " + op);
            return StandInServer.Response.ok(obj("data", view(u, me)));
        }
        if (s.length == 3 && s[2].equals("follow")) {
            String me = caller(req, true);
            return StandInServer.Response.ok(obj("data", follow(me, op, !m.equals("DELETE"))));
        }
        if (s.length == 3 && s[2].equals("following") && m.equals("GET")) {
            String me = caller(req, true);
            JSONObject u = users.optJSONObject(op);
            if (u == null) throw new Fail(404, "user not found: " + op);
            JSONArray out = new JSONArray();
            JSONArray f = u.optJSONArray("following");
            for (int i = 0; f != null && i < f.length(); i++) {
                JSONObject other = users.optJSONObject(f.optString(i));
                if (other != null) out.put(view(other, me));
            }
            return StandInServer.Response.ok(obj("data", out));
        }
        throw new Fail(404, "no such path: " + req.rawPath);
    }

    private JSONObject authCode(String phone, String type) {
        if (phone == null || phone.isEmpty()) throw new Fail(400, "'phone' missing");
        boolean registered = userByPhone(phone) != null;
        if (type.equals("signup") && registered) throw new Fail(400, "'phone' exist");
        if (!type.equals("signup") && !registered) throw new Fail(400, "user not exist");
        JSONObject byType = codes.optJSONObject(phone);
        if (byType == null) put(codes, phone, byType = new JSONObject());
        JSONObject last = byType.optJSONObject(type);
        long now = System.currentTimeMillis();
        if (last != null && now - last.optLong("issued") < CODE_RESEND) {
            throw new Fail(400, "The authcode is sended,please try later!");
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        put(byType, type, obj("code", code, "issued", now));
        lastCodes.put(phone, code);
        System.out.println("[standin] auth code for " + phone + " (" + type + "): " + code);
        System.out.flush();
        return obj("result", "ok");
    }

    String lastAuthCode(String phone) {
        synchronized (this) {
            return lastCodes.get(phone);
        }
    }

    /** Whether the code is a live one issued for the phone (of the type, or of any type when null). */
    private boolean codeValid(String phone, String type, String code) {
        JSONObject byType = codes.optJSONObject(phone);
        if (byType == null || code == null) return false;
        long now = System.currentTimeMillis();
        for (Iterator<String> it = byType.keys(); it.hasNext(); ) {
            String t = it.next();
            JSONObject c = byType.optJSONObject(t);
            if ((type == null || type.equals(t)) && c != null && code.equals(c.optString("code"))
                    && now - c.optLong("issued") < CODE_TTL) return true;
        }
        return false;
    }

    private void consumeCodes(String phone) {
        codes.remove(phone);
    }

    private StandInServer.Response checkCode(JSONObject body) {
        if (!codeValid(body.optString("phone"), null, body.optString("code"))) throw new Fail(400, "invalid authcode");
        return StandInServer.Response.ok(obj("result", "ok"));
    }

    private JSONObject signup(JSONObject body) {
        String phone = body.optString("phone"), password = body.optString("password");
        if (phone.isEmpty() || password.isEmpty()) throw new Fail(400, "'phone' and 'password' are required");
        if (userByPhone(phone) != null || users.has(phone)) throw new Fail(400, "'phone' exist");
        if (!codeValid(phone, "signup", body.optString("authcode"))) throw new Fail(400, "invalid authcode");
        consumeCodes(phone);
        JSONObject u = new JSONObject();
        put(u, "name", phone);
        put(u, "phone", phone);
        put(u, "password", password);
        put(u, "created", System.currentTimeMillis());
        JSONObject scopes = new JSONObject();
        for (String sc : SCOPES) put(scopes, sc, new JSONObject());
        put(scopes.optJSONObject("PRIVATE"), "_wallet", 0d);
        put(u, "scopes", scopes);
        put(u, "following", new JSONArray());
        put(users, phone, u);
        saveScopes(phone, body.optJSONObject("scopes"));
        return session(u);
    }

    private JSONObject login(JSONObject body) {
        String name = body.optString("name", ""), phone = body.optString("phone", "");
        JSONObject u = !name.isEmpty() && !name.equals("null") ? users.optJSONObject(name) : null;
        if (u == null && !name.isEmpty()) u = userByPhone(name);
        if (u == null && !phone.isEmpty()) u = userByPhone(phone);
        if (u == null || !u.optString("password").equals(body.optString("password"))) {
            throw new Fail(400, "invalid username or password");
        }
        return session(u);
    }

    private JSONObject session(JSONObject u) {
        String token = token();
        put(sessions, token, obj("user", u.optString("name"), "expires", System.currentTimeMillis() + SESSION_TTL));
        JSONObject v = view(u, u.optString("name"));
        put(v, "token", token);
        return v;
    }

    void expireSessions(String user) {
        synchronized (this) {
            for (String t : keys(sessions)) {
                if (user.equals(sessions.optJSONObject(t).optString("user"))) sessions.remove(t);
            }
            save();
        }
    }

    @Override
    public boolean authenticate(String user, String password) {
        synchronized (this) {
            JSONObject u = users.optJSONObject(user);
            if (u == null || password == null) return false;
            if (password.equals(u.optString("password"))) return true;
            JSONObject s = sessions.optJSONObject(password);
            return s != null && user.equals(s.optString("user")) && s.optLong("expires") > System.currentTimeMillis();
        }
    }

    private JSONObject changePassword(JSONObject body) {
        String phone = body.optString("phone");
        JSONObject u = userByPhone(phone);
        if (u == null) throw new Fail(400, "user not exist");
        if (!codeValid(phone, null, body.optString("authcode"))) throw new Fail(400, "invalid authcode");
        String pwd = body.optString("password");
        if (pwd.isEmpty()) throw new Fail(400, "'password' is required");
        consumeCodes(phone);
        put(u, "password", pwd);
        return obj("result", "ok");
    }

    private JSONObject rename(String me, String name, StandInServer.Request req) {
        if (name == null || name.trim().isEmpty()) throw new Fail(400, "'username' is required");
        if (name.equals(me)) return view(users.optJSONObject(me), me);
        if (users.has(name)) throw new Fail(400, "'username' exist");
        JSONObject u = users.optJSONObject(me);
        users.remove(me);
        put(u, "name", name);
        put(users, name, u);
        for (String other : names()) {
            JSONArray f = users.optJSONObject(other).optJSONArray("following");
            for (int i = 0; f != null && i < f.length(); i++) if (me.equals(f.optString(i))) put(f, i, name);
        }
        for (String t : keys(sessions)) {
            JSONObject s = sessions.optJSONObject(t);
            if (me.equals(s.optString("user"))) put(s, "user", name);
        }
        for (String c : keys(docs)) {
            JSONObject coll = docs.optJSONObject(c);
            for (String id : keys(coll)) {
                JSONObject d = coll.optJSONObject(id);
                for (String k : new String[]{"_author", "uid", "c_id", "u"}) {
                    if (me.equals(d.opt(k))) put(d, k, name);
                }
            }
        }
        return view(u, name);
    }

    /** Stores the scopes the client sends; the server's own fields (wallet, phone, computed ones) stay. */
    private void saveScopes(String me, JSONObject sent) {
        if (sent == null) return;
        JSONObject scopes = users.optJSONObject(me).optJSONObject("scopes");
        for (String sc : SCOPES) {
            JSONObject in = sent.optJSONObject(sc);
            if (in == null) continue;
            JSONObject old = scopes.optJSONObject(sc);
            JSONObject next = new JSONObject();
            for (String k : keys(in)) {
                if (serverKey(sc, k)) continue;
                put(next, k, in.opt(k));
            }
            for (String k : keys(old)) if (serverKey(sc, k)) put(next, k, old.opt(k));
            put(scopes, sc, next);
        }
    }

    private static boolean serverKey(String scope, String k) {
        switch (k) {
            case "_wallet": case "_phone": case "_ts": case "id": case "id_auth": case "cr_score": case "dis":
                return true;
            case "uid":
                return scope.equals("PRIVATE");
            default:
                return false;
        }
    }

    /** The user as the SDK gets it: self sees every scope, others PUBLIC, REGISTERED, and FRIEND when mutual. */
    private JSONObject view(JSONObject u, String viewer) {
        String name = u.optString("name");
        boolean self = name.equals(viewer);
        JSONObject scopes = u.optJSONObject("scopes");
        JSONObject out = new JSONObject();
        JSONObject sc = new JSONObject();
        JSONObject pub = copy(scopes.optJSONObject("PUBLIC"));
        put(pub, "_ts", System.currentTimeMillis());
        put(sc, "PUBLIC", pub);
        JSONObject reg = viewer != null ? copy(scopes.optJSONObject("REGISTERED")) : new JSONObject();
        put(reg, "id", name);
        int auth = identityAuth(name);
        put(reg, "id_auth", auth);
        Integer score = creditScore(name);
        if (score != null) put(reg, "cr_score", score);
        double[] a = position(name), b = viewer == null ? null : position(viewer);
        if (!self && a != null && b != null) put(reg, "dis", Math.round(Query.distance(a[1], a[0], b[1], b[0])));
        put(sc, "REGISTERED", reg);
        put(sc, "FRIEND", self || mutual(name, viewer) ? copy(scopes.optJSONObject("FRIEND")) : new JSONObject());
        JSONObject priv = new JSONObject();
        if (self) {
            priv = copy(scopes.optJSONObject("PRIVATE"));
            put(priv, "_wallet", wallet(name));
            put(priv, "_phone", u.optString("phone"));
            put(priv, "uid", name);
            put(out, "phone", u.optString("phone"));
        }
        put(sc, "PRIVATE", priv);
        put(out, "name", name);
        put(out, "id", name);
        put(out, "scopes", sc);
        return out;
    }

    /** A user as a document of the "user" collection: id, the REGISTERED and PUBLIC fields, position, dis. */
    private JSONObject userDoc(JSONObject u, String viewer, Query q) {
        String name = u.optString("name");
        JSONObject scopes = u.optJSONObject("scopes");
        JSONObject d = new JSONObject();
        for (String sc : new String[]{"PUBLIC", "REGISTERED"}) {
            JSONObject o = scopes.optJSONObject(sc);
            for (String k : keys(o)) if (!k.startsWith("_")) put(d, k, o.opt(k));
        }
        put(d, "id", name);
        put(d, "_author", name);
        put(d, "id_auth", identityAuth(name));
        Integer score = creditScore(name);
        if (score != null) put(d, "cr_score", score);
        double[] p = position(name);
        if (p != null) {
            put(d, "lng", p[0]);
            put(d, "lat", p[1]);
            if (q != null && q.isGeo()) put(d, "dis", Math.round(Query.distance(q.lat, q.lng, p[1], p[0])));
        }
        return d;
    }

    private int identityAuth(String name) {
        int s = 0;
        long latest = -1;
        for (JSONObject d : collection("identity_auth")) {
            if (name.equals(d.optString("uid")) && d.optLong("_creation_date") >= latest) {
                latest = d.optLong("_creation_date");
                s = d.optInt("s", 0);
            }
        }
        return s;
    }

    /** The ID number of the user's latest authenticated identity (identity_auth with s 2), or null. */
    private String idNumber(String name) {
        String idn = null;
        long latest = -1;
        for (JSONObject d : collection("identity_auth")) {
            JSONObject ids = d.optJSONObject("ids");
            if (name.equals(d.optString("uid")) && d.optInt("s") == 2 && ids != null && d.optLong("_creation_date") >= latest) {
                latest = d.optLong("_creation_date");
                idn = ids.optString("idn", null);
            }
        }
        return idn;
    }

    /** The credit score (0–100): the average star rating given to the user (reviews as seller, bids rated by publishers) × 20, 100 before any. */
    private Integer creditScore(String name) {
        double sum = 0;
        int n = 0;
        for (JSONObject d : collection("reviews")) {
            if (name.equals(d.optString("seller")) && d.has("cr")) {
                sum += d.optDouble("cr", 0);
                n++;
            }
        }
        for (JSONObject d : collection("task_order")) {
            if (name.equals(bidder(d)) && d.has("cr")) {
                sum += d.optDouble("cr", 0);
                n++;
            }
        }
        return n == 0 ? 100 : (int) Math.round(sum / n * 20);
    }

    private boolean follows(String a, String b) {
        JSONObject u = a == null ? null : users.optJSONObject(a);
        JSONArray f = u == null ? null : u.optJSONArray("following");
        for (int i = 0; f != null && i < f.length(); i++) if (f.optString(i).equals(b)) return true;
        return false;
    }

    private boolean mutual(String a, String b) {
        return a != null && b != null && follows(a, b) && follows(b, a);
    }

    private JSONObject follow(String me, String target, boolean on) {
        JSONObject t = users.optJSONObject(target);
        if (t == null) throw new Fail(404, "user not found: " + target);
        if (target.equals(me)) throw new Fail(400, "can not follow yourself");
        JSONArray f = users.optJSONObject(me).optJSONArray("following");
        boolean had = follows(me, target);
        if (on && !had) {
            f.put(target);
            push(target, me, "$#following", obj("uid", me, "nickname", nickname(me), "relation", mutual(me, target) ? 3 : 2));
        } else if (!on && had) {
            for (int i = f.length() - 1; i >= 0; i--) if (f.optString(i).equals(target)) f.remove(i);
            push(target, me, "$#unfollow", obj("uid", me, "nickname", nickname(me)));
        }
        return view(t, me);
    }

    /** GET friends: mutual follows, and the one-way followers and followings. */
    private JSONObject friends(String me) {
        JSONArray friends = new JSONArray(), followers = new JSONArray(), followings = new JSONArray();
        for (String other : names()) {
            if (other.equals(me)) continue;
            boolean out = follows(me, other), in = follows(other, me);
            if (!out && !in) continue;
            JSONObject reg = registered(other);
            JSONObject item = obj("id", other, "avator", reg.optString("avator", ""), "nickname", reg.optString("nickname", ""),
                    "pro", reg.has("pro") ? reg.opt("pro") : new JSONArray(), "gender", reg.optInt("gender", 0));
            (out && in ? friends : out ? followings : followers).put(item);
        }
        return obj("result", "ok", "data", new JSONArray().put(obj("friends", friends, "followers", followers, "followings", followings)));
    }

    private JSONObject userByPhone(String phone) {
        if (phone == null || phone.isEmpty()) return null;
        for (String n : names()) {
            JSONObject u = users.optJSONObject(n);
            if (phone.equals(u.optString("phone"))) return u;
        }
        return null;
    }

    /** The user's REGISTERED scope, empty for an unknown user. */
    private JSONObject registered(String name) {
        JSONObject u = users.optJSONObject(name);
        return u == null ? new JSONObject() : u.optJSONObject("scopes").optJSONObject("REGISTERED");
    }

    private String nickname(String name) {
        String n = registered(name).optString("nickname", "");
        return n.isEmpty() ? name : n;
    }

    private String avator(String name) {
        return registered(name).optString("avator", "");
    }

    /** [lng, lat]: the last $LBS report, else the position saved in the user's scopes. */
    private double[] position(String name) {
        JSONObject u = name == null ? null : users.optJSONObject(name);
        if (u == null) return null;
        JSONArray lbs = u.optJSONArray("lbs");
        if (lbs != null && lbs.length() == 2) return new double[]{lbs.optDouble(0), lbs.optDouble(1)};
        for (String sc : new String[]{"REGISTERED", "PUBLIC", "PRIVATE"}) {
            double[] p = docPosition(u.optJSONObject("scopes").optJSONObject(sc));
            if (p != null) return p;
        }
        return null;
    }

    private static double[] docPosition(JSONObject d) {
        if (d == null) return null;
        Double lat = Query.toDouble(d.opt("lat")), lng = Query.toDouble(d.opt("lng"));
        if ((lat == null || lng == null) && d.optJSONObject("l") != null) {
            lat = Query.toDouble(d.optJSONObject("l").opt("lat"));
            lng = Query.toDouble(d.optJSONObject("l").opt("lng"));
        }
        if (lat == null || lng == null || (lat == 0 && lng == 0)) return null;
        return new double[]{lng, lat};
    }

    // ---------------------------------------------------------------- MQTT callbacks

    @Override
    public void published(String fromUser, String topic, String payload) {
        synchronized (this) {
            try {
                if (topic.startsWith("$LBS/user/")) {
                    JSONArray a = new JSONArray(payload.trim());
                    JSONObject u = users.optJSONObject(fromUser);
                    if (u != null && a.length() == 2) put(u, "lbs", new JSONArray().put(a.optDouble(0)).put(a.optDouble(1)));
                } else if (topic.startsWith("$USER/") && topic.endsWith("/sub")) {
                    chatFee(fromUser, topic.substring(6, topic.length() - 4), payload);
                }
            } catch (JSONException | RuntimeException e) {
                System.err.println("[standin] publish from " + fromUser + " on " + topic + ": " + e);
            }
            save();
        }
        flushPushes();
    }

    /** A tip paid from the wallet, or a paid ("heartChat") message in an open paid chat, moves its fee from sender to peer. */
    private void chatFee(String from, String to, String payload) throws JSONException {
        String text = payload.trim();
        if (!text.startsWith("{")) {
            int a = text.indexOf('{'), b = text.lastIndexOf('}');
            if (a < 0 || b < a) return;
            text = text.substring(a, b + 1);
        }
        JSONObject msg = new JSONObject(text);
        JSONObject ext = msg.optJSONObject("ext");
        if (ext != null && "fee".equals(ext.optString("t")) && ext.optInt("paid", -1) == 0) {
            // a tip paid from the wallet: the pay password (md5) travels with it
            double tip = round2(ext.optDouble("fee", 0));
            String stored = users.has(from) ? users.optJSONObject(from).optJSONObject("scopes").optJSONObject("PRIVATE").optString("_paypassword", "") : "";
            if (tip > 0 && !stored.isEmpty() && stored.equalsIgnoreCase(ext.optString("pwd")) && wallet(from) >= tip && users.has(to)) {
                move(from, -tip, to, "fee", msg.optString("id"));
                move(to, tip, from, "fee", msg.optString("id"));
            }
            return;
        }
        if (ext == null || !ext.optBoolean("heartChat")) return;
        JSONObject session = favo.optJSONObject(from + "|" + to);
        if (session == null) return;
        double fee = ext.has("fee") ? ext.optDouble("fee", 0) : session.optDouble("fee", 0);
        if (fee <= 0 || wallet(from) < fee) return;
        move(from, -fee, to, "chatFee", msg.optString("id"));
        move(to, fee, from, "chat", msg.optString("id"));
        put(session, "total_fee", round2(session.optDouble("total_fee", 0) + fee));
    }

    private StandInServer.Response favo(StandInServer.Request req, String me, String peer) {
        String key = me + "|" + peer, back = peer + "|" + me;
        switch (req.method) {
            case "POST": {
                double fee = req.json().optDouble("fee", 0);
                if (fee <= 0) throw new Fail(400, "'fee' must be above 0");
                if (!users.has(peer)) throw new Fail(404, "user not found: " + peer);
                JSONObject s = obj("sponsor", me, "peer", peer, "fee", fee, "total_fee", 0d);
                put(favo, key, s);
                push(peer, me, "$#favo", obj("uid", me, "nickname", nickname(me), "fee", fee, "heartChat", true));
                return StandInServer.Response.ok(obj("result", "ok", "data", obj("fee", fee, "total_fee", 0d, "spon", true)));
            }
            case "DELETE": {
                JSONObject s = favo.optJSONObject(key) != null ? favo.optJSONObject(key) : favo.optJSONObject(back);
                if (s == null) throw new Fail(404, "no paid chat with " + peer);
                favo.remove(s.optString("sponsor") + "|" + s.optString("peer"));
                push(peer, me, "$#unfavo", obj("uid", me, "nickname", nickname(me), "total_fee", s.optDouble("total_fee")));
                return StandInServer.Response.ok(obj("result", "ok", "data",
                        obj("fee", s.optDouble("fee"), "total_fee", s.optDouble("total_fee"), "spon", me.equals(s.optString("sponsor")))));
            }
            default: {
                JSONObject s = favo.optJSONObject(key) != null ? favo.optJSONObject(key) : favo.optJSONObject(back);
                if (s == null) return StandInServer.Response.ok(obj("result", "ok", "data", new JSONObject()));
                return StandInServer.Response.ok(obj("result", "ok", "data",
                        obj("fee", s.optDouble("fee"), "total_fee", s.optDouble("total_fee"), "spon", me.equals(s.optString("sponsor")))));
            }
        }
    }

    // ---------------------------------------------------------------- wallets

    private double wallet(String name) {
        JSONObject u = users.optJSONObject(name);
        return u == null ? 0 : u.optJSONObject("scopes").optJSONObject("PRIVATE").optDouble("_wallet", 0);
    }

    void credit(String user, double amount) {
        synchronized (this) {
            if (!users.has(user)) throw new IllegalArgumentException("no user " + user);
            move(user, amount, null, "in", null);
            save();
        }
        flushPushes();
    }

    /** Changes the wallet, writes the receipt (inoutrec) and pushes $#wallet to its owner. */
    private void move(String user, double amount, String partner, String detail, String ref) {
        double balance = round2(wallet(user) + amount);
        put(users.optJSONObject(user).optJSONObject("scopes").optJSONObject("PRIVATE"), "_wallet", balance);
        long now = System.currentTimeMillis();
        JSONObject rec = obj("uid", user, "t", amount >= 0 ? "1" : "0", "fee", Math.abs(amount), "d", detail,
                "ts", now, "day", format("yyyy-MM-dd", now), "month", format("yyyy-MM", now), "paid", 0, "sum", balance);
        if (partner != null) {
            put(rec, "pid", partner);
            put(rec, "avator", avator(partner));
            put(rec, "nickname", nickname(partner));
        }
        if (ref != null) put(rec, "bid", ref);
        insert("inoutrec", rec, user, null);
        JSONObject ext = obj("wallet", balance, "fee", Math.abs(amount), "type", amount >= 0 ? "in" : "out", "desc", detail);
        if (ref != null) put(ext, "pid", ref);
        push(user, "$#wallet", "$#wallet", ext);
    }

    /** Paying from the wallet: the pay password holds and the balance covers the amount. */
    private void checkWalletPay(String me, String pwd, double amount) {
        checkPayPassword(me, pwd);
        if (wallet(me) < amount) throw new Fail(402, "balance not enough");
    }

    /** The pay-password check: three wrong tries lock it for a day ("Provided" in the locked answer). */
    private void checkPayPassword(String me, String pwd) {
        JSONObject u = users.optJSONObject(me);
        long now = System.currentTimeMillis();
        if (u.optLong("payLockUntil") > now) throw new Fail(403, "Provided pay password is locked, try again tomorrow");
        String stored = u.optJSONObject("scopes").optJSONObject("PRIVATE").optString("_paypassword", "");
        if (stored.isEmpty()) throw new Fail(400, "no pay password set");
        if (pwd == null || !stored.equalsIgnoreCase(pwd)) {
            int fails = u.optInt("payFails") + 1;
            put(u, "payFails", fails);
            if (fails >= PAY_TRIES) {
                put(u, "payFails", 0);
                put(u, "payLockUntil", now + PAY_LOCK);
                throw new Fail(403, "Provided pay password is wrong " + PAY_TRIES + " times and locked");
            }
            throw new Fail(400, "invalid pay password, " + (PAY_TRIES - fails) + " tries left");
        }
        put(u, "payFails", 0);
    }

    // ---------------------------------------------------------------- documents

    private StandInServer.Response documents(StandInServer.Request req, String[] s) {
        if (s.length < 2) throw new Fail(404, "no collection");
        String coll = s[1];
        if (coll.equals("chat") && s.length == 2 && req.method.equals("GET")) {
            String me = caller(req, true);
            JSONArray h = new JSONArray();
            for (String m : broker.history(me)) h.put(m);
            return StandInServer.Response.ok(obj("http_code", 200, "data", h));
        }
        if ((coll.equals("chat") || coll.equals("order_chat")) && s.length == 3 && req.method.equals("PUT")) {
            String me = caller(req, true);
            JSONObject mine = tops.optJSONObject(me);
            if (mine == null) put(tops, me, mine = new JSONObject());
            put(mine, coll + "/" + s[2], req.json().optBoolean("top"));
            return StandInServer.Response.ok(obj("http_code", 200, "result", "ok"));
        }
        if (coll.equals("redpack")) return redpack(req, s);
        String id = s.length > 2 ? s[2] : null;
        switch (req.method) {
            case "GET": {
                String me = caller(req, false);
                if (id != null) {
                    JSONObject d = find(coll, id);
                    if (d == null || !canRead(coll, d, me)) throw new Fail(404, "document not found: " + coll + "/" + id);
                    return StandInServer.Response.ok(obj("data", present(coll, d, me, null)));
                }
                JSONArray out = new JSONArray();
                for (JSONObject d : list(coll, me, query(req))) out.put(d);
                return StandInServer.Response.ok(obj("data", out));
            }
            case "POST":
            case "PUT": {
                String me = caller(req, true);
                JSONObject body = req.json();
                JSONObject doc = body.optJSONObject("doc") != null ? body.optJSONObject("doc") : body;
                if (id != null) put(doc, "id", id);
                JSONObject saved = save(coll, doc, body.optJSONObject("acl"), me);
                return StandInServer.Response.ok(obj("data", present(coll, saved, me, null)));
            }
            case "DELETE": {
                String me = caller(req, true);
                JSONObject d = id == null ? null : find(coll, id);
                if (d == null) throw new Fail(404, "document not found: " + coll + "/" + id);
                if (!canWrite(coll, d, me)) throw new Fail(403, "not allowed to delete " + coll + "/" + id);
                docs.optJSONObject(coll).remove(id);
                return StandInServer.Response.ok(obj("result", "ok"));
            }
            default:
                throw new Fail(405, "method not allowed");
        }
    }

    private Query query(StandInServer.Request req) {
        try {
            return new Query(req.query.get("where"), req.query.get("params"), req.query.get("orderBy"),
                    req.query.get("page"), req.query.get("size"), req.query.get("projection"));
        } catch (IllegalArgumentException e) {
            throw new Fail(400, e.getMessage());
        }
    }

    private List<JSONObject> list(String coll, String me, Query q) {
        List<JSONObject> found = new ArrayList<>();
        switch (coll) {
            case "user": {
                if (me == null) throw new Fail(401, "invalid session token: none given");
                JSONObject f = q.isJson() ? q.json() : null;
                for (String n : names()) {
                    JSONObject d = userDoc(users.optJSONObject(n), me, q);
                    if (f != null ? userFilter(d, f) : q.matches(d)) {
                        if (!q.isGeo() || inRange(d, q.distanceKm == null ? Query.radius(5) : q, q)) found.add(d);
                    }
                }
                return q.finish(found);
            }
            case "filter":
                return filterFacets(q);
            case "tag":
                if (q.isGeo()) return nearbyTags(me, q);
                break;
            case "payment_auth":
                if (me != null) ownPaymentAuth(me);
                break;
            default:
                break;
        }
        boolean mine = q.isJson() && (coll.equals("task") && !q.names("id") && !q.names("_author") && !q.names("uid")
                || coll.equals("task_order") && !q.names("t_id") && !q.names("c_id") && !q.names("id"));
        if (mine && me == null) throw new Fail(401, "invalid session token: none given");
        for (JSONObject d : collection(coll)) {
            if (!canRead(coll, d, me)) continue;
            if (mine && !me.equals(d.optString("_author"))) continue;
            JSONObject v = present(coll, d, me, q);
            if (!q.matches(v)) continue;
            if (q.isGeo()) {
                if (!v.has("dis")) continue;
                if (coll.equals("task") && (v.optInt("s", 0) != 1 || (v.optJSONObject("to") != null && !v.optJSONObject("to").optBoolean("map", true)))) continue;
                if (q.distanceKm != null && v.optDouble("dis") > q.distanceKm * 1000) continue;
            }
            found.add(v);
        }
        return q.finish(found);
    }

    private boolean inRange(JSONObject d, Query q) {
        return inRange(d, q, q);
    }

    private boolean inRange(JSONObject d, Query limit, Query center) {
        if (!d.has("lat") || !d.has("lng")) return false;
        double dis = Query.distance(center.lat, center.lng, d.optDouble("lat"), d.optDouble("lng"));
        put(d, "dis", Math.round(dis));
        return limit.distanceKm == null || dis <= limit.distanceKm * 1000;
    }

    /** The user filter {lng, lat, gender, minAge, maxAge, major[], pro[]}: near users (5 km) matching every given field. */
    private boolean userFilter(JSONObject d, JSONObject f) {
        if (f.has("gender") && !Query.equal(d.opt("gender"), f.opt("gender"))) return false;
        if (f.has("minAge")) {
            Integer age = age(d.optString("b-day", ""));
            if (age == null || age < f.optInt("minAge")) return false;
        }
        if (f.has("maxAge")) {
            Integer age = age(d.optString("b-day", ""));
            if (age == null || age > f.optInt("maxAge")) return false;
        }
        for (String k : new String[]{"major", "pro"}) {
            JSONArray want = f.optJSONArray(k);
            if (want == null || want.length() == 0) continue;
            JSONArray has = d.optJSONArray(k);
            boolean any = false;
            for (int i = 0; has != null && i < has.length() && !any; i++) {
                for (int j = 0; j < want.length() && !any; j++) any = Query.equal(has.opt(i), want.opt(j));
            }
            if (!any) return false;
        }
        for (String k : keys(f)) {
            if (k.equals("gender") || k.equals("minAge") || k.equals("maxAge") || k.equals("major") || k.equals("pro") || k.equals("distance")) continue;
            if (!Query.equal(d.opt(k), f.opt(k))) return false;
        }
        return true;
    }

    private static Integer age(String birthday) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d{4})").matcher(birthday);
        if (!m.find()) return null;
        int year = Integer.parseInt(m.group(1));
        return Integer.parseInt(format("yyyy", System.currentTimeMillis())) - year;
    }

    /** The "filter" collection: the majors and professions of the users near the point, counted. */
    private List<JSONObject> filterFacets(Query q) {
        Map<String, Integer> majors = new TreeMap<>(), pros = new TreeMap<>();
        for (String n : names()) {
            JSONObject d = userDoc(users.optJSONObject(n), null, q);
            if (q.isGeo() && !inRange(d, Query.radius(5), q)) continue;
            count(d.optJSONArray("major"), majors);
            count(d.optJSONArray("pro"), pros);
        }
        List<JSONObject> out = new ArrayList<>();
        out.add(obj("id", "major", "major", facet(majors)));
        out.add(obj("id", "pro", "pro", facet(pros)));
        return out;
    }

    /** Tags near a point: the service tags of the services within the distance, each with its count (c). */
    private List<JSONObject> nearbyTags(String me, Query q) {
        Map<String, JSONObject> byTag = new LinkedHashMap<>();
        for (JSONObject d : collection("service")) {
            if (!canRead("service", d, me) || d.optInt("s", 0) == -1 || d.optString("tid", "").isEmpty()) continue;
            JSONObject v = present("service", d, me, q);
            if (!v.has("dis") || q.distanceKm != null && v.optDouble("dis") > q.distanceKm * 1000) continue;
            JSONObject t = byTag.get(d.optString("tid"));
            if (t == null) byTag.put(d.optString("tid"), t = obj("id", d.optString("tid"), "tid", d.optString("tid"), "t", d.optString("tag"), "c", 0));
            put(t, "c", t.optInt("c") + 1);
        }
        List<JSONObject> out = new ArrayList<>(byTag.values());
        out.sort((a, b) -> b.optInt("c") - a.optInt("c"));
        return out;
    }

    private static void count(JSONArray values, Map<String, Integer> into) {
        for (int i = 0; values != null && i < values.length(); i++) {
            String v = values.optString(i, "").trim();
            if (!v.isEmpty()) into.merge(v, 1, Integer::sum);
        }
    }

    private static JSONArray facet(Map<String, Integer> counts) {
        List<Map.Entry<String, Integer>> l = new ArrayList<>(counts.entrySet());
        l.sort((a, b) -> b.getValue() - a.getValue());
        JSONArray a = new JSONArray();
        for (Map.Entry<String, Integer> e : l) a.put(obj("_id", e.getKey(), "count", e.getValue()));
        return a;
    }

    /** Each user has one payment_auth document; its "s" tells whether a pay password is set. */
    private JSONObject ownPaymentAuth(String me) {
        for (JSONObject d : collection("payment_auth")) if (me.equals(d.optString("_author"))) return d;
        return insert("payment_auth", obj("uid", me), me, null);
    }

    private boolean canRead(String coll, JSONObject d, String me) {
        String author = d.optString("_author");
        if (author.isEmpty() || me != null && me.equals(author)) return true;
        JSONObject acl = d.optJSONObject("_acl");
        if (acl != null && (acl.has("anonymous") || me != null && acl.has("registered"))) return true;
        if (me == null) return false;
        if (coll.equals("orders")) return me.equals(d.optString("buyer")) || me.equals(d.optString("seller"));
        if (coll.equals("task_order")) {
            JSONObject task = find("task", d.optString("t_id"));
            return task != null && me.equals(task.optString("_author"));
        }
        if (coll.startsWith("order_log/")) {
            JSONObject o = find("task_order", coll.substring(10));
            return o != null && canWrite("task_order", o, me);
        }
        return false;
    }

    private boolean canWrite(String coll, JSONObject d, String me) {
        if (me == null) return false;
        if (me.equals(d.optString("_author"))) return true;
        JSONObject acl = d.optJSONObject("_acl");
        if (acl != null && ("ALL".equals(acl.optString("registered")) || "ALL".equals(acl.optString("anonymous")))) return true;
        if (coll.equals("orders")) return me.equals(d.optString("buyer")) || me.equals(d.optString("seller"));
        if (coll.equals("task_order")) {
            JSONObject task = find("task", d.optString("t_id"));
            return me.equals(bidder(d)) || task != null && me.equals(task.optString("_author"));
        }
        return false;
    }

    private static String bidder(JSONObject order) {
        String c = order.optString("c_id", "");
        return c.isEmpty() ? order.optString("_author") : c;
    }

    /** A stored document as the SDK gets it, with the fields the server supplies. */
    private JSONObject present(String coll, JSONObject d, String me, Query q) {
        JSONObject v = copy(d);
        for (String k : keys(v)) if (k.startsWith("_") && !k.equals("_author") && !k.equals("_creation_date")) v.remove(k);
        String author = d.optString("_author");
        switch (coll) {
            case "task": {
                putIfAbsent(v, "uid", author);
                putIfAbsent(v, "nickname", nickname(author));
                putIfAbsent(v, "avator", avator(author));
                putIfAbsent(v, "ts", d.optLong("_creation_date"));
                JSONArray cs = new JSONArray();
                for (JSONObject o : collection("task_order")) {
                    if (!d.optString("id").equals(o.optString("t_id")) || o.optInt("s", 1) == -1) continue;
                    JSONObject reg = registered(bidder(o));
                    cs.put(obj("uid", bidder(o), "oid", o.optString("id"), "avator", reg.optString("avator", ""),
                            "nickname", reg.optString("nickname", ""), "gender", reg.optInt("gender", 0)));
                }
                put(v, "cs", cs);
                break;
            }
            case "task_order": {
                JSONObject task = find("task", d.optString("t_id"));
                if (task != null) {
                    for (String k : new String[]{"t", "d", "ol", "loc", "to", "i", "g", "n", "u", "tag", "map", "r", "exp_ts", "end_ts", "cat", "lat", "lng", "l"}) {
                        if (task.has(k)) putIfAbsent(v, k, task.opt(k));
                    }
                    put(v, "uid", task.optString("_author"));
                }
                String b = bidder(d);
                putIfAbsent(v, "c_id", b);
                JSONObject bu = users.optJSONObject(b);
                if (bu != null) {
                    JSONObject reg = registered(b);
                    putIfAbsent(v, "avator", reg.optString("avator", ""));
                    putIfAbsent(v, "nickname", reg.optString("nickname", ""));
                    putIfAbsent(v, "gender", reg.optInt("gender", 0));
                    Integer score = creditScore(b);
                    if (score != null) putIfAbsent(v, "cr_score", score);
                }
                break;
            }
            case "help":
            case "service": {
                putIfAbsent(v, "u", author);
                putIfAbsent(v, "avator", avator(author));
                putIfAbsent(v, "nickname", nickname(author));
                for (String k : new String[]{"view_num", "review_num", "sold_num", "collect_num"}) putIfAbsent(v, k, 0);
                break;
            }
            case "favorite": {
                String seller = d.optString("seller");
                putIfAbsent(v, "nickname", nickname(seller));
                putIfAbsent(v, "avator", avator(seller));
                JSONObject service = find("service", d.optString("sid"));
                if (service != null) {
                    for (String k : new String[]{"tag", "i"}) if (service.has(k)) putIfAbsent(v, k, service.opt(k));
                }
                break;
            }
            case "payment_auth": {
                JSONObject u = users.optJSONObject(author);
                boolean set = u != null && !u.optJSONObject("scopes").optJSONObject("PRIVATE").optString("_paypassword", "").isEmpty();
                put(v, "s", set ? 1 : 0);
                break;
            }
            default:
                break;
        }
        if (q != null && q.isGeo()) {
            double[] p = docPosition(v);
            if (p == null) p = position(author);
            if (p != null) put(v, "dis", Math.round(Query.distance(q.lat, q.lng, p[1], p[0])));
        }
        return v;
    }

    /** Creates a document, or updates the fields sent when it exists; collection rules run first. */
    private JSONObject save(String coll, JSONObject doc, JSONObject acl, String me) {
        for (String k : keys(doc)) if (k.startsWith("_")) doc.remove(k);
        String id = doc.optString("id", "");
        JSONObject old = id.isEmpty() ? null : find(coll, id);
        if (coll.equals("payment_auth")) return savePaymentAuth(doc, me);
        if (old != null && !canWrite(coll, old, me)) throw new Fail(403, "not allowed to change " + coll + "/" + id);
        switch (coll) {
            case "task": return saveTask(doc, old, acl, me);
            case "task_order": return saveOrder(doc, old, acl, me);
            case "transaction":
            case "withdraw": return withdraw(coll, doc, old, acl, me);
            case "payment": return payment(doc, old, acl, me);
            case "orders": return saveTimeOrder(doc, old, acl, me);
            default: break;
        }
        return old == null ? insert(coll, doc, me, acl) : update(old, doc, acl);
    }

    private JSONObject insert(String coll, JSONObject doc, String author, JSONObject acl) {
        JSONObject d = copy(doc);
        String id = d.optString("id", "");
        if (id.isEmpty()) id = newId();
        put(d, "id", id);
        put(d, "_author", author);
        put(d, "_creation_date", System.currentTimeMillis());
        if (acl != null) put(d, "_acl", acl);
        JSONObject c = docs.optJSONObject(coll);
        if (c == null) put(docs, coll, c = new JSONObject());
        put(c, id, d);
        return d;
    }

    private static JSONObject update(JSONObject old, JSONObject doc, JSONObject acl) {
        for (String k : keys(doc)) {
            if (k.equals("id") || k.equals("_author") || k.equals("_creation_date") || k.equals("_acl")) continue;
            put(old, k, doc.opt(k));
        }
        if (acl != null) put(old, "_acl", acl);
        return old;
    }

    private JSONObject savePaymentAuth(JSONObject doc, String me) {
        JSONObject own = ownPaymentAuth(me);
        if (doc.has("pwd")) {
            checkPayPassword(me, doc.optString("pwd"));
            return own;
        }
        if (doc.has("c") && !codeValid(doc.optString("phone", users.optJSONObject(me).optString("phone")), null, doc.optString("c"))) {
            throw new Fail(400, "invalid authcode");
        }
        if (doc.has("i") && !doc.optString("i").equals(idNumber(me))) throw new Fail(400, "invalid id number");
        JSONObject fields = copy(doc);
        fields.remove("c");
        return update(own, fields, null);
    }

    /**
     * A time-service order: paying it from the wallet (status 0 → 1 with the pay password) takes its total price;
     * its creation and each change are pushed ($#order) to the other party.
     */
    private JSONObject saveTimeOrder(JSONObject doc, JSONObject old, JSONObject acl, String me) {
        String pwd = doc.has("pwd") ? doc.optString("pwd") : null;
        doc.remove("pwd");
        boolean paying = doc.optInt("s", 0) == 1 && (old == null || old.optInt("s", 0) == 0) && pwd != null && !pwd.isEmpty();
        double amount = round2(doc.has("tp") ? doc.optDouble("tp", 0) : old == null ? 0 : old.optDouble("tp", 0));
        if (paying && amount > 0) {
            checkWalletPay(me, pwd, amount);
        }
        JSONObject saved = old == null ? insert("orders", doc, me, acl) : update(old, doc, acl);
        if (paying && amount > 0) move(me, -amount, saved.optString("seller", null), "order", saved.optString("id"));
        String other = me.equals(saved.optString("seller")) ? saved.optString("buyer", null) : saved.optString("seller", null);
        if (other != null && !other.isEmpty() && !other.equals(me)) push(other, me, "$#order", orderExt(saved, me));
        return saved;
    }

    /** Paying a task (status 0 → 1) takes its amount from the wallet after the pay-password check, unless a payment for it is paid. */
    private JSONObject saveTask(JSONObject doc, JSONObject old, JSONObject acl, String me) {
        String pwd = doc.has("pwd") ? doc.optString("pwd") : null;
        JSONObject fields = copy(doc);
        fields.remove("pwd");
        if (old == null && fields.optString("id", "").isEmpty()) put(fields, "id", newId());
        String id = fields.optString("id");
        int before = old == null ? 0 : old.optInt("s", 0);
        int after = fields.has("s") ? fields.optInt("s", before) : before;
        JSONObject merged = old == null ? copy(fields) : update(copy(old), fields, null);
        boolean opening = after == 1 && before != 1;
        if (opening && (old == null || old.optDouble("_paid", 0) <= 0)) {
            double amount = merged.optDouble("total_fee", 0);
            if (amount <= 0) amount = merged.optDouble("fee", 0) * Math.max(1, merged.optInt("p_num", 1));
            amount = round2(amount);
            if (amount > 0 && paidPayment(id, amount)) {
                put(fields, "_paid", amount);
                put(fields, "pay_status", 1);
            } else if (amount > 0) {
                if (pwd == null || pwd.isEmpty()) throw new Fail(402, "not paid");
                checkWalletPay(me, pwd, amount);
                move(me, -amount, null, merged.optInt("cat", 0) == 1 ? "redPacketSend" : "task", id);
                put(fields, "_paid", amount);
                put(fields, "pay_status", 1);
            }
        }
        if ((after == -1 || after == -4) && before != after && old != null) {
            for (JSONObject o : collection("task_order")) {
                int os = o.optInt("s", 1);
                if (id.equals(o.optString("t_id")) && os >= 1 && os <= 7) {
                    put(o, "s", -4);
                    put(o, "cxl_ts", System.currentTimeMillis());
                    log(o, me);
                    push(bidder(o), me, "$#taskOrder", orderExt(o, me));
                }
            }
        }
        if ((after == -1 || after == -4) && before != after && old != null && old.optDouble("_paid", 0) > 0) {
            double back = old.optDouble("_paid", 0);
            put(fields, "_paid", 0d);
            move(me, back, null, merged.optInt("cat", 0) == 1 ? "redPackeTout" : "taskBack", id);
        }
        fields.remove("_author");
        JSONObject saved = old == null ? insert("task", fields, me, acl) : update(old, fields, acl);
        if (opening) announce(saved, me);
        return saved;
    }

    /** An opened task is pushed ($#task) to the author's followers and to the users it names. */
    private void announce(JSONObject task, String author) {
        java.util.Set<String> to = new java.util.LinkedHashSet<>();
        for (String n : names()) if (follows(n, author)) to.add(n);
        JSONObject target = task.optJSONObject("to");
        for (String k : new String[]{"u", "n"}) {
            JSONArray a = target == null ? null : target.optJSONArray(k);
            for (int i = 0; a != null && i < a.length(); i++) if (users.has(a.optString(i))) to.add(a.optString(i));
        }
        to.remove(author);
        JSONObject ext = present("task", task, author, null);
        ext.remove("_paid");
        ext.remove("pwd");
        put(ext, "tid", task.optString("id"));
        for (String n : to) push(n, author, "$#task", copy(ext));
    }

    private static final Map<Integer, String> ORDER_TIMES = new TreeMap<>();

    static {
        ORDER_TIMES.put(-1, "contest_cxl_ts");
        ORDER_TIMES.put(2, "sel_ts");
        ORDER_TIMES.put(3, "start_ts");
        ORDER_TIMES.put(7, "check_ts");
        ORDER_TIMES.put(8, "pass_ts");
        ORDER_TIMES.put(9, "c_ts");
        ORDER_TIMES.put(10, "end_ts");
        ORDER_TIMES.put(11, "c_end_ts");
        ORDER_TIMES.put(-9, "c_end_ts");
        ORDER_TIMES.put(12, "rev_ts");
        ORDER_TIMES.put(-4, "cxl_ts");
        ORDER_TIMES.put(-8, "unpass_ts");
    }

    /** A bid on a task: its creation and each status change are pushed ($#taskOrder) to the other party. */
    private JSONObject saveOrder(JSONObject doc, JSONObject old, JSONObject acl, String me) {
        JSONObject fields = copy(doc);
        fields.remove("pwd");
        long now = System.currentTimeMillis();
        if (old == null) {
            JSONObject task = find("task", fields.optString("t_id"));
            if (task == null) throw new Fail(404, "task not found: " + fields.optString("t_id"));
            if (me.equals(task.optString("_author"))) throw new Fail(400, "can not bid on your own task");
            putIfAbsent(fields, "c_id", me);
            putIfAbsent(fields, "s", 1);
            putIfAbsent(fields, "ts", now);
            putIfAbsent(fields, "contest_ts", now);
            JSONObject saved = insert("task_order", fields, me, acl);
            log(saved, me);
            push(task.optString("_author"), me, "$#taskOrder", orderExt(saved, me));
            return saved;
        }
        int before = old.optInt("s", 1);
        int after = fields.has("s") ? fields.optInt("s", before) : before;
        JSONObject task = find("task", old.optString("t_id"));
        String owner = task == null ? null : task.optString("_author");
        if (after == 2 && before == 1 && task != null) {
            // the choice: an unpaid task is paid now (the bid's price, with the pay password); the
            // chosen bidder starts at once (3) and the other bids are out (-2)
            if (!me.equals(owner)) throw new Fail(403, "only the publisher chooses");
            if (task.optDouble("_paid", 0) <= 0) {
                double amount = round2(old.optDouble("fee", 0) > 0 ? old.optDouble("fee", 0) : task.optDouble("fee", 0));
                if (amount > 0) {
                    if (doc.optString("pwd", "").isEmpty()) throw new Fail(402, "not paid");
                    checkWalletPay(me, doc.optString("pwd"), amount);
                    move(me, -amount, null, "task", task.optString("id"));
                    put(task, "_paid", amount);
                }
            }
            put(fields, "sel_ts", now);
            insert("order_log/" + old.optString("id"), obj("s", 2, "ts", now), me, null);
            for (JSONObject o : collection("task_order")) {
                if (o != old && task.optString("id").equals(o.optString("t_id")) && o.optInt("s", 1) == 1) {
                    put(o, "s", -2);
                    log(o, me);
                    push(bidder(o), me, "$#taskOrder", orderExt(o, me));
                }
            }
            after = 3;
            put(fields, "s", 3);
        }
        if (after != before) {
            if (task != null && (after >= 2 || after == -9)) put(task, "s", after);
            String key = ORDER_TIMES.get(after);
            // each submission for acceptance is kept (check_ts is a list)
            if (after == 7) put(fields, key, (old.optJSONArray(key) != null ? old.optJSONArray(key) : new JSONArray()).put(now));
            else if (key != null) put(fields, key, now);
            if (after == 8 && task != null) {
                double amount = old.optDouble("fee", 0) > 0 ? old.optDouble("fee", 0) : task.optDouble("fee", 0);
                double escrow = task.optDouble("_paid", 0);
                amount = round2(Math.min(amount, escrow));
                if (amount > 0) {
                    put(task, "_paid", round2(escrow - amount));
                    move(bidder(old), amount, owner, "taskOrder", old.optString("id"));
                }
            }
        }
        JSONObject saved = update(old, fields, acl);
        if (after != before) {
            log(saved, me);
            String other = me.equals(bidder(saved)) ? owner : bidder(saved);
            if (other != null) push(other, me, "$#taskOrder", orderExt(saved, me));
        }
        return saved;
    }

    private JSONObject orderExt(JSONObject order, String from) {
        return obj("@#$Beloonging@#$", order.optString("id"), "s", String.valueOf(order.optInt("s", 1)),
                "uid", from, "nickname", nickname(from));
    }

    /** order_log/<task_order id>: one entry per status. */
    private void log(JSONObject order, String actor) {
        insert("order_log/" + order.optString("id"), obj("s", order.optInt("s", 1), "ts", System.currentTimeMillis()), actor, null);
    }

    /** A withdrawal takes the fee from the wallet at once ("out.start"). */
    private JSONObject withdraw(String coll, JSONObject doc, JSONObject old, JSONObject acl, String me) {
        if (old != null) return update(old, doc, acl);
        double fee = round2(doc.optDouble("fee", 0));
        if (fee <= 0) throw new Fail(400, "'fee' must be above 0");
        if (doc.has("code") && !codeValid(users.optJSONObject(me).optString("phone"), null, doc.optString("code"))) {
            throw new Fail(400, "invalid authcode");
        }
        if (wallet(me) < fee) throw new Fail(402, "balance not enough");
        JSONObject fields = copy(doc);
        fields.remove("code");
        JSONObject saved = insert(coll, fields, me, acl);
        move(me, -fee, null, "out.start", saved.optString("id"));
        return saved;
    }

    /** Alipay's notice of a paid trade (from the Alipay stand-in): the payment it names, of that amount, is paid (status 2). */
    private JSONObject alipayPaid(JSONObject notice) {
        JSONObject p = find("payment", notice.optString("out_trade_no"));
        // Only the trade number and the amount are compared here. Alipay's real notices are
        // signed, and a merchant server checks that sign and reads trade_status before it treats a
        // trade as paid.
        if (p == null || round2(p.optDouble("fee", 0)) != round2(notice.optDouble("total_fee", -1))) throw new Fail(404, "no such trade");
        put(p, "status", 2);
        return p;
    }

    /** Whether a payment of the amount for the task (rid) is paid. */
    private boolean paidPayment(String task, double amount) {
        for (JSONObject p : collection("payment")) {
            if (task.equals(p.optString("rid")) && p.optInt("status") == 2 && round2(p.optDouble("fee", 0)) == amount) return true;
        }
        return false;
    }

    /** A payment order; for WeChat (paid 2) it carries the fields of a prepay order, signed. */
    private JSONObject payment(JSONObject doc, JSONObject old, JSONObject acl, String me) {
        if (old != null) {
            JSONObject fields = copy(doc);
            fields.remove("status");
            return update(old, fields, acl);
        }
        JSONObject fields = copy(doc);
        put(fields, "status", 0);
        JSONObject saved = insert("payment", fields, me, acl);
        // The prepay fields are built locally, with a fixed appid and partnerid and a prepayid
        // made from the document id. Here paysign is the MD5 of the joined fields alone. In WeChat
        // Pay, prepayid comes from its unified order call, and signing appends the merchant key
        // before hashing.
        if (saved.optInt("paid") == 2) {
            String nonce = token().substring(0, 16);
            long ts = System.currentTimeMillis() / 1000;
            put(saved, "appid", "wxstandin");
            put(saved, "partnerid", "1000000000");
            put(saved, "prepayid", "wx" + saved.optString("id"));
            put(saved, "pkg", "Sign=WXPay");
            put(saved, "noncestr", nonce);
            put(saved, "timestamp", String.valueOf(ts));
            put(saved, "paysign", md5("appid=wxstandin&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=1000000000&prepayid=wx"
                    + saved.optString("id") + "&timestamp=" + ts).toUpperCase(Locale.ROOT));
        }
        return saved;
    }

    // ---------------------------------------------------------------- red packets

    private StandInServer.Response redpack(StandInServer.Request req, String[] s) {
        String me = caller(req, true);
        if (req.method.equals("PUT") && s.length == 2) {
            String uid = req.json().optString("uid");
            if (!me.equals(uid) || !users.has(uid)) return StandInServer.Response.ok(obj("code", "0"));
            String token = token();
            grabTokens.put(token, new String[]{uid, String.valueOf(System.currentTimeMillis() + 60000)});
            return StandInServer.Response.ok(obj("code", token));
        }
        if (req.method.equals("POST") && s.length == 3) return StandInServer.Response.ok(grab(me, s[2], req.json()));
        if (req.method.equals("GET") && s.length == 6 && (s[2].equals("receive") || s[2].equals("send"))) {
            return StandInServer.Response.ok(redpackList(s[2].equals("receive"), s[3], parse(s[4]), parse(s[5])));
        }
        if (req.method.equals("GET") && s.length == 6) {
            return StandInServer.Response.ok(redpackRecords(s[2], parse(s[4]), parse(s[5])));
        }
        throw new Fail(404, "no such path: " + req.rawPath);
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Grabbing: "0" no such user/token, "-1" grabbed before, "-2" none left, "-3" not open, "-5" expired. */
    private JSONObject grab(String me, String rid, JSONObject body) {
        String[] t = grabTokens.remove(body.optString("token"));
        if (t == null || !t[0].equals(body.optString("uid")) || !me.equals(t[0]) || Long.parseLong(t[1]) < System.currentTimeMillis()) {
            return obj("code", "0");
        }
        JSONObject task = find("task", rid);
        if (task == null || task.optInt("cat", 0) != 1 || task.optInt("s", 0) != 1) return obj("code", "-3");
        long exp = task.optLong("exp_ts", 0);
        if (exp > 0 && (exp < 100000000000L ? exp * 1000 : exp) < System.currentTimeMillis()) return obj("code", "-5");
        List<JSONObject> taken = grabsOf(rid);
        for (JSONObject g : taken) if (me.equals(g.optString("uid"))) return obj("code", "-1");
        int count = Math.max(1, task.optInt("p_num", 1));
        if (taken.size() >= count) return obj("code", "-2");
        long total = Math.round(task.optDouble("total_fee", 0) * 100), given = 0;
        for (JSONObject g : taken) given += g.optLong("money");
        long left = total - given;
        int remaining = count - taken.size();
        long money;
        if (task.optDouble("fee", 0) > 0 && task.optDouble("total_fee", 0) > task.optDouble("fee", 0) + 1e-9) {
            money = Math.min(left, Math.round(task.optDouble("fee") * 100));
        } else if (remaining == 1) {
            money = left;
        } else {
            long max = Math.max(1, 2 * left / remaining - 1);
            money = Math.max(1, Math.min(left - (remaining - 1), 1 + (long) (random.nextDouble() * max)));
        }
        if (money <= 0) return obj("code", "-2");
        String sender = task.optString("_author");
        grabs.put(obj("rid", rid, "uid", me, "money", money, "ctime", System.currentTimeMillis() / 1000, "sender", sender));
        put(task, "_paid", round2(task.optDouble("_paid", 0) - money / 100.0));
        move(me, money / 100.0, sender, "redPacketRece", rid);
        return obj("code", "1", "money", money);
    }

    private List<JSONObject> grabsOf(String rid) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < grabs.length(); i++) if (rid.equals(grabs.optJSONObject(i).optString("rid"))) l.add(grabs.optJSONObject(i));
        return l;
    }

    private JSONObject grabView(JSONObject g, String who) {
        JSONObject v = obj("rid", g.optString("rid"), "uid", g.optString("uid"), "money", g.optLong("money"), "ctime", g.optLong("ctime"));
        long best = 0;
        List<JSONObject> all = grabsOf(g.optString("rid"));
        for (JSONObject o : all) best = Math.max(best, o.optLong("money"));
        // the best luck is known once every packet is taken; the stand-in adds no bonus (pt 0)
        JSONObject task = find("task", g.optString("rid"));
        boolean done = task != null && all.size() >= Math.max(1, task.optInt("p_num", 1));
        put(v, "max", done && g.optLong("money") == best ? 1 : 0);
        if (done && g.optLong("money") == best) put(v, "pt", 0);
        put(v, "u", obj("uid", who, "nickname", nickname(who), "avator", avator(who)));
        return v;
    }

    /** GET /document/redpack/<id>/<me>/<page>/<size>: the grabs of one packet and its summary. */
    private JSONObject redpackRecords(String rid, int page, int size) {
        JSONObject task = find("task", rid);
        if (task == null) throw new Fail(404, "document not found: task/" + rid);
        List<JSONObject> taken = grabsOf(rid);
        JSONArray data = new JSONArray();
        long rm = 0;
        for (JSONObject g : taken) rm += g.optLong("money");
        for (int i = page * size; i < taken.size() && i < (page + 1) * size; i++) data.put(grabView(taken.get(i), taken.get(i).optString("uid")));
        JSONObject pack = obj("money", Math.round(task.optDouble("total_fee", 0) * 100), "count", Math.max(1, task.optInt("p_num", 1)),
                "rc", taken.size(), "rm", rm);
        return obj("data", data, "pack", pack);
    }

    /** GET /document/redpack/receive|send/<user>/<page>/<size>. */
    private JSONObject redpackList(boolean received, String user, int page, int size) {
        JSONArray data = new JSONArray();
        JSONObject u = obj("avator", avator(user), "nickname", nickname(user));
        List<JSONObject> rows = new ArrayList<>();
        long sum = 0;
        if (received) {
            for (int i = grabs.length() - 1; i >= 0; i--) {
                JSONObject g = grabs.optJSONObject(i);
                if (!user.equals(g.optString("uid"))) continue;
                sum += g.optLong("money");
                rows.add(grabView(g, g.optString("sender")));
            }
            put(u, "rec_pack_count", rows.size());
            put(u, "rec_pack_money", sum);
        } else {
            for (JSONObject t : collection("task")) {
                if (!user.equals(t.optString("_author")) || t.optInt("cat", 0) != 1 || t.optInt("s", 0) < 1) continue;
                long money = Math.round(t.optDouble("total_fee", 0) * 100);
                sum += money;
                rows.add(0, obj("uid", user, "id", t.optString("id"), "money", money, "ctime", t.optLong("_creation_date") / 1000));
            }
            put(u, "sed_pack_count", rows.size());
            put(u, "sed_pack_money", sum);
        }
        for (int i = page * size; i < rows.size() && i < (page + 1) * size; i++) data.put(rows.get(i));
        return obj("u", u, "data", data);
    }

    // ---------------------------------------------------------------- pushes

    /** Queues a push to the user, sent through the broker once the request's changes are made; from names its sender. */
    private void push(String to, String from, String subject, JSONObject ext) {
        put(ext, "%$#PushFrom", from);
        pending.get().add(new Object[]{to, subject, ext});
    }

    private void flushPushes() {
        List<Object[]> list = pending.get();
        if (list.isEmpty()) return;
        List<Object[]> copy = new ArrayList<>(list);
        list.clear();
        for (Object[] p : copy) {
            try {
                if (broker != null) broker.push((String) p[0], (String) p[1], (JSONObject) p[2]);
            } catch (RuntimeException e) {
                System.err.println("[standin] push " + p[1] + " to " + p[0] + ": " + e);
            }
        }
    }

    // ---------------------------------------------------------------- storage

    private List<JSONObject> collection(String coll) {
        List<JSONObject> l = new ArrayList<>();
        JSONObject c = docs.optJSONObject(coll);
        if (c != null) for (String id : keys(c)) l.add(c.optJSONObject(id));
        return l;
    }

    private JSONObject find(String coll, String id) {
        JSONObject c = docs.optJSONObject(coll);
        return c == null || id == null ? null : c.optJSONObject(id);
    }

    private List<String> names() {
        return keys(users);
    }

    private synchronized void load() {
        File f = new File(dir, "state.json");
        if (!f.isFile()) return;
        try {
            JSONObject s = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            users = s.optJSONObject("users") != null ? s.optJSONObject("users") : users;
            sessions = s.optJSONObject("sessions") != null ? s.optJSONObject("sessions") : sessions;
            codes = s.optJSONObject("codes") != null ? s.optJSONObject("codes") : codes;
            docs = s.optJSONObject("docs") != null ? s.optJSONObject("docs") : docs;
            favo = s.optJSONObject("favo") != null ? s.optJSONObject("favo") : favo;
            grabs = s.optJSONArray("grabs") != null ? s.optJSONArray("grabs") : grabs;
            tops = s.optJSONObject("tops") != null ? s.optJSONObject("tops") : tops;
            seq = s.optLong("seq");
        } catch (IOException | JSONException e) {
            System.err.println("[standin] could not read " + f + ": " + e);
        }
    }

    synchronized void save() {
        if (dir == null) return;
        try {
            dir.mkdirs();
            JSONObject s = obj("users", users, "sessions", sessions, "codes", codes, "docs", docs, "favo", favo,
                    "grabs", grabs, "tops", tops, "seq", seq);
            File tmp = new File(dir, "state.json.tmp");
            Files.write(tmp.toPath(), s.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), new File(dir, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("[standin] could not save: " + e);
        }
    }

    // ---------------------------------------------------------------- helpers

    private String newId() {
        return String.format(Locale.ROOT, "%08x%016x", System.currentTimeMillis() / 1000, ++seq);
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date(millis));
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static List<String> keys(JSONObject o) {
        List<String> l = new ArrayList<>();
        if (o != null) for (Iterator<String> it = o.keys(); it.hasNext(); ) l.add(it.next());
        return l;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return o == null ? new JSONObject() : new JSONObject(o.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v == null ? JSONObject.NULL : v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private static void put(JSONArray a, int i, Object v) {
        try {
            a.put(i, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private static void putIfAbsent(JSONObject o, String k, Object v) {
        if (!o.has(k) || o.isNull(k)) put(o, k, v);
    }
}
