// Stand-in for the backend SDK's query builder (com.zenmeza.baas.android); the stand-in server evaluates it.
package com.zenmeza.baas.android;

import com.zenmeza.baas.android.json.JsonObject;

import org.json.JSONArray;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HubQuery {
    String where;
    Object[] params = new Object[0];
    String orderBy;
    int page = -1;
    int pageSize = -1;
    String[] projection;

    HubQuery() {
    }

    public static HubQuery builder() {
        return new HubQuery();
    }

    public HubQuery where(String where) {
        this.where = where;
        return this;
    }

    public HubQuery whereParams(Object... params) {
        this.params = params == null ? new Object[0] : params;
        return this;
    }

    public HubQuery orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public HubQuery pagination(int pageIndex, int pageSize) {
        this.page = pageIndex;
        this.pageSize = pageSize;
        return this;
    }

    public HubQuery projection(String... fields) {
        this.projection = fields;
        return this;
    }

    public Criteria criteria() {
        Criteria c = new Criteria();
        c.where = where;
        c.params = params;
        c.orderBy = orderBy;
        c.page = page;
        c.pageSize = pageSize;
        c.projection = projection;
        return c;
    }

    /** The query as URL parameters for the stand-in server. */
    String toQueryString() {
        StringBuilder sb = new StringBuilder();
        if (where != null) append(sb, "where", where);
        if (params.length > 0) {
            JSONArray a = new JSONArray();
            for (Object p : params) a.put(p instanceof JsonObject ? p.toString() : p == null ? "" : p);
            append(sb, "params", a.toString());
        }
        if (orderBy != null) append(sb, "orderBy", orderBy);
        if (pageSize > 0) {
            append(sb, "page", String.valueOf(page));
            append(sb, "size", String.valueOf(pageSize));
        }
        if (projection != null) append(sb, "projection", String.join(",", projection));
        return sb.toString();
    }

    private static void append(StringBuilder sb, String key, String value) {
        try {
            sb.append(sb.length() == 0 ? "?" : "&").append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A finished query. */
    public static class Criteria extends HubQuery {
        Criteria() {
        }
    }
}
