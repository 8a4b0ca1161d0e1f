// Stand-in for the backend SDK's entry point (com.zenmeza.baas.android): settings, and the HTTP calls to the
// stand-in server (plain HTTP, org.json), run on a background executor with results posted to the main thread.
package com.zenmeza.baas.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Hub {
    static Context context;
    static String apiDomain = "localhost";
    static int port = 80;
    static boolean useHttps;
    static String appCode = "";
    static boolean sessionTokenExpires;
    static int timeout = 10000;
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "hub-sdk");
        t.setDaemon(true);
        return t;
    });
    private static final Rest rest = new Rest();

    private Hub() {
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static Rest rest() {
        return rest;
    }

    public static final class Config {
        public enum AuthType {
            SESSION_TOKEN
        }
    }

    public static final class Builder {
        private final Context context;
        private String domain = "localhost";
        private int port = 80;
        private boolean https;
        private String appCode = "";
        private boolean expires;
        private int timeout = 10000;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setAuthentication(Config.AuthType type) {
            return this;
        }

        public Builder setApiDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setUseHttps(boolean https) {
            this.https = https;
            return this;
        }

        public Builder setAppCode(String appCode) {
            this.appCode = appCode;
            return this;
        }

        public Builder setSessionTokenExpires(boolean expires) {
            this.expires = expires;
            return this;
        }

        public Builder setHttpConnectionTimeout(int millis) {
            this.timeout = millis;
            return this;
        }

        public void init() {
            Hub.context = context == null ? null : context.getApplicationContext() != null ? context.getApplicationContext() : context;
            Hub.apiDomain = domain;
            Hub.port = port;
            Hub.useHttps = https;
            Hub.appCode = appCode;
            Hub.sessionTokenExpires = expires;
            Hub.timeout = timeout;
            HubUser.restore();
        }
    }

    /** A domain holding "host:port" is the stand-in server: plain HTTP on that port. */
    static String baseUrl() {
        int colon = apiDomain.lastIndexOf(':');
        if (colon > 0) return "http://" + apiDomain;
        return (useHttps ? "https://" : "http://") + apiDomain + ":" + port;
    }

    interface Call<T> {
        T run() throws HubException;
    }

    /** Runs the call in the background and hands its result to the handler on the main thread. */
    static <T> void async(Call<T> call, HubHandler<T> handler) {
        executor.execute(() -> {
            HubResult<T> result;
            try {
                result = HubResult.success(call.run());
            } catch (HubException e) {
                result = HubResult.failure(e);
            } catch (RuntimeException e) {
                result = HubResult.failure(new HubException(String.valueOf(e.getMessage())));
            }
            if (handler == null) return;
            final HubResult<T> r = result;
            new Handler(Looper.getMainLooper()).post(() -> handler.handle(r));
        });
    }

    /** One HTTP request with a JSON body (or none) and a JSON object answer. */
    static JSONObject request(String method, String path, JSONObject body) throws HubException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(baseUrl() + (path.startsWith("/") ? path : "/" + path)).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-HUB-APP", appCode);
            HubUser me = HubUser.current();
            if (me != null && me.token != null) conn.setRequestProperty("X-HUB-SESSION", me.token);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : read(in);
            JSONObject answer;
            try {
                answer = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new HubException("Could not parse server response: " + text);
            }
            if (status == 401) {
                if (me != null && me.token != null) me.token = null;
                throw new HubInvalidSessionException(answer.optString("error", "invalid session token"));
            }
            if (status >= 400) throw new HubException(answer.optString("error", "HTTP " + status));
            return answer;
        } catch (UnknownHostException e) {
            throw new HubException("Unable to resolve host \"" + apiDomain + "\": No address associated with hostname");
        } catch (IOException e) {
            throw new HubException(String.valueOf(e.getMessage()));
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        in.close();
        return buf.toString("UTF-8");
    }
}
