// Part of the stand-in server (replaces the backend's query engine): evaluates HubQuery's three where-dialects
// (SQL-like with ? parameters, geo pseudo-fields lng/lat/distance, Mongo-style JSON), orderBy, paging, projection.
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a where string (Mongo-style JSON when it starts with "{", otherwise conditions joined by
 * "and" or "&"), an order spec, page numbers and a field list into a filter. Callers test each
 * document with matches and then pass the survivors to finish for sorting, paging and projection.
 * The geo values lng, lat and distance are taken out of either dialect into fields rather than
 * matched. For geo queries without an order field, finish expects each document to carry a dis
 * value, and distance() gives metres.
 */
final class Query {
    /** One SQL-like condition: field op value. */
    private static final class Cond {
        final String field;
        final String op;
        final Object value;

        Cond(String field, String op, Object value) {
            this.field = field;
            this.op = op;
            this.value = value;
        }
    }

    private static final Pattern COND = Pattern.compile(
            "\\s*([A-Za-z_$][\\w.$-]*)\\s*(<>|!=|>=|<=|=|>|<)\\s*('(?:[^']*)'|\"(?:[^\"]*)\"|\\?|[^\\s&]+)\\s*");

    private final List<Cond> conds = new ArrayList<>();
    private JSONObject mongo;
    Double lng, lat, distanceKm;
    String orderField;
    boolean orderDesc;
    int page = -1, size = -1;
    String[] projection;

    /** Parses the where text with its parameters (a JSON array text or null). */
    Query(String where, String params, String orderBy, String page, String size, String projection) {
        JSONArray ps = new JSONArray();
        try {
            if (params != null && !params.isEmpty()) ps = new JSONArray(params);
        } catch (JSONException ignored) {
        }
        String w = where == null ? "" : where.trim();
        if (w.startsWith("{")) {
            try {
                mongo = (JSONObject) new JSONTokener(w).nextValue();
            } catch (JSONException | ClassCastException e) {
                throw new IllegalArgumentException("bad where: " + w);
            }
            if (mongo.has("lng") && mongo.has("lat")) {
                lng = mongo.optDouble("lng");
                lat = mongo.optDouble("lat");
                if (mongo.has("distance")) distanceKm = mongo.optDouble("distance");
                mongo.remove("lng");
                mongo.remove("lat");
                mongo.remove("distance");
            }
        } else if (!w.isEmpty()) {
            int p = 0;
            for (String part : w.split("(?i)\\s+and\\s+|&")) {
                if (part.trim().isEmpty()) continue;
                Matcher m = COND.matcher(part);
                if (!m.matches()) throw new IllegalArgumentException("bad where: " + part);
                String raw = m.group(3);
                Object v;
                if (raw.equals("?")) v = ps.opt(p++);
                else if (raw.startsWith("'") || raw.startsWith("\"")) v = raw.substring(1, raw.length() - 1);
                else v = number(raw);
                String f = m.group(1);
                if (f.equals("lng") && m.group(2).equals("=")) lng = toDouble(v);
                else if (f.equals("lat") && m.group(2).equals("=")) lat = toDouble(v);
                else if (f.equals("distance") && m.group(2).equals("=")) distanceKm = toDouble(v);
                else conds.add(new Cond(f, m.group(2), v));
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] o = orderBy.trim().split("\\s+");
            orderField = o[0];
            orderDesc = o.length > 1 && o[1].equalsIgnoreCase("desc");
        }
        if (page != null && size != null) {
            try {
                this.page = Integer.parseInt(page);
                this.size = Integer.parseInt(size);
            } catch (NumberFormatException ignored) {
            }
        }
        if (projection != null && !projection.isEmpty()) this.projection = projection.split(",");
    }

    private Query() {
    }

    /** An empty query that only limits the distance. */
    static Query radius(double km) {
        Query q = new Query();
        q.distanceKm = km;
        return q;
    }

    boolean isGeo() {
        return lng != null && lat != null;
    }

    boolean isJson() {
        return mongo != null;
    }

    /** The Mongo-style filter, for callers that read its own keys (user filters). */
    JSONObject json() {
        return mongo;
    }

    /** Whether the query names this field (in either dialect). */
    boolean names(String field) {
        if (mongo != null) return mongo.has(field);
        for (Cond c : conds) if (c.field.equals(field)) return true;
        return false;
    }

    boolean matches(JSONObject doc) {
        for (Cond c : conds) {
            Object v = path(doc, c.field);
            int cmp = compare(v, c.value);
            boolean eq = equal(v, c.value);
            switch (c.op) {
                // A field that is missing or null passes "<>" against a non-null value, unlike
                // SQL, where any comparison with NULL is unknown and filters the row out.
                case "=": if (!eq) return false; break;
                case "<>": case "!=": if (eq) return false; break;
                case ">": if (v == null || cmp <= 0) return false; break;
                case "<": if (v == null || cmp >= 0) return false; break;
                case ">=": if (v == null || cmp < 0) return false; break;
                case "<=": if (v == null || cmp > 0) return false; break;
                default: return false;
            }
        }
        return mongo == null || matchMongo(doc, mongo);
    }

    private static boolean matchMongo(JSONObject doc, JSONObject q) {
        for (Iterator<String> it = q.keys(); it.hasNext(); ) {
            String k = it.next();
            Object qv = q.opt(k);
            if (k.equals("$or") || k.equals("$and")) {
                JSONArray parts = q.optJSONArray(k);
                boolean any = false, all = true;
                for (int i = 0; parts != null && i < parts.length(); i++) {
                    boolean m = parts.optJSONObject(i) != null && matchMongo(doc, parts.optJSONObject(i));
                    any |= m;
                    all &= m;
                }
                if (k.equals("$or") ? !any : !all) return false;
                continue;
            }
            Object v = path(doc, k);
            if (qv instanceof JSONObject && isOperator((JSONObject) qv)) {
                JSONObject ops = (JSONObject) qv;
                for (Iterator<String> oi = ops.keys(); oi.hasNext(); ) {
                    String op = oi.next();
                    Object arg = ops.opt(op);
                    switch (op) {
                        case "$exists":
                            // A field holding JSON null counts as absent here, because path
                            // returns null for it, whereas MongoDB's $exists: true also matches
                            // fields set to null.
                            if ((v != null) != truthy(arg)) return false;
                            break;
                        // When the field holds an array, compare falls back to the string order of
                        // the whole array rather than testing each element as MongoDB does.
                        case "$gte": if (v == null || compare(v, arg) < 0) return false; break;
                        case "$gt": if (v == null || compare(v, arg) <= 0) return false; break;
                        case "$lte": if (v == null || compare(v, arg) > 0) return false; break;
                        case "$lt": if (v == null || compare(v, arg) >= 0) return false; break;
                        case "$ne": if (matchValue(v, arg)) return false; break;
                        case "$in": {
                            boolean found = false;
                            JSONArray a = arg instanceof JSONArray ? (JSONArray) arg : new JSONArray();
                            for (int i = 0; i < a.length() && !found; i++) found = matchValue(v, a.opt(i));
                            if (!found) return false;
                            break;
                        }
                        case "$nin": {
                            JSONArray a = arg instanceof JSONArray ? (JSONArray) arg : new JSONArray();
                            for (int i = 0; i < a.length(); i++) if (matchValue(v, a.opt(i))) return false;
                            break;
                        }
                        default:
                            // Any other operator, such as $regex or $elemMatch, makes the document
                            // fail, whereas MongoDB evaluates them.
                            return false;
                    }
                }
            } else if (!matchValue(v, qv)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isOperator(JSONObject o) {
        Iterator<String> it = o.keys();
        return it.hasNext() && it.next().startsWith("$");
    }

    /** Mongo equality: an array field matches when it holds the value. */
    private static boolean matchValue(Object v, Object q) {
        if (v instanceof JSONArray && !(q instanceof JSONArray)) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) if (equal(a.opt(i), q)) return true;
            return false;
        }
        return equal(v, q);
    }

    private static boolean truthy(Object o) {
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) return ((Number) o).doubleValue() != 0;
        return o != null && !"false".equals(String.valueOf(o));
    }

    /** Reads a dotted path ("cs.0", "l.lat") through objects and arrays. */
    static Object path(JSONObject doc, String field) {
        Object cur = doc;
        for (String part : field.split("\\.")) {
            if (cur instanceof JSONObject) cur = ((JSONObject) cur).opt(part);
            else if (cur instanceof JSONArray) {
                try {
                    cur = ((JSONArray) cur).opt(Integer.parseInt(part));
                } catch (NumberFormatException e) {
                    return null;
                }
            } else return null;
            if (cur == null || cur == JSONObject.NULL) return null;
        }
        return cur;
    }

    static boolean equal(Object a, Object b) {
        if (a == null || a == JSONObject.NULL) return b == null || b == JSONObject.NULL;
        if (b == null || b == JSONObject.NULL) return false;
        Double da = toDouble(a), db = toDouble(b);
        // Numbers and numeric strings count as equal here (10 equals "10"), unlike MongoDB, where
        // a string never equals a number.
        if (da != null && db != null) return da.doubleValue() == db.doubleValue();
        if (a instanceof Boolean || b instanceof Boolean) return String.valueOf(a).equalsIgnoreCase(String.valueOf(b));
        return String.valueOf(a).equals(String.valueOf(b));
    }

    static int compare(Object a, Object b) {
        if (a == null || a == JSONObject.NULL) return b == null ? 0 : -1;
        if (b == null || b == JSONObject.NULL) return 1;
        Double da = toDouble(a), db = toDouble(b);
        if (da != null && db != null) return Double.compare(da, db);
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    static Double toDouble(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof String) {
            String s = ((String) o).trim();
            if (s.isEmpty()) return null;
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Object number(String raw) {
        try {
            if (raw.matches("-?\\d+")) return Long.parseLong(raw);
            return Double.parseDouble(raw);
        } catch (NumberFormatException e) {
            return raw;
        }
    }

    /** Sorts (by the order field, else by distance for geo queries), pages and projects the matches. */
    List<JSONObject> finish(List<JSONObject> docs) {
        List<JSONObject> out = new ArrayList<>(docs);
        if (orderField != null) {
            Comparator<JSONObject> c = (x, y) -> compare(path(x, orderField), path(y, orderField));
            out.sort(orderDesc ? c.reversed() : c);
        } else if (isGeo()) {
            out.sort(Comparator.comparingDouble(d -> d.optDouble("dis", Double.MAX_VALUE)));
        }
        if (size > 0) {
            int from = Math.max(page, 0) * size;
            out = from >= out.size() ? new ArrayList<>() : new ArrayList<>(out.subList(from, Math.min(out.size(), from + size)));
        }
        if (projection != null) {
            List<JSONObject> projected = new ArrayList<>();
            for (JSONObject d : out) {
                JSONObject p = new JSONObject();
                try {
                    p.put("id", d.opt("id"));
                    p.put("_author", d.opt("_author"));
                    for (String f : projection) if (d.has(f.trim())) p.put(f.trim(), d.opt(f.trim()));
                } catch (JSONException ignored) {
                }
                projected.add(p);
            }
            out = projected;
        }
        return out;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000d;
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
