// Stand-in for the app's backend servers (the SDK's REST host, the object store of Aliyun OSS and the MQTT
// broker's host): one loopback port; a connection starting with an MQTT CONNECT goes to MqttBroker, others to HTTP.
package standin.server;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {
    private final ServerSocket socket;
    private final Store store;
    private final MqttBroker broker;
    private final ObjectStore objects;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-conn");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean running = true;

    private StandInServer(int port, File dataDir) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        store = new Store(dataDir);
        broker = new MqttBroker(store);
        store.broker = broker;
        objects = new ObjectStore(dataDir == null ? null : new File(dataDir, "oss"));
        Thread t = new Thread(this::acceptLoop, "standin-accept");
        t.setDaemon(true);
        t.start();
    }

    /** Starts a server on the port (0: any free port), keeping its data in the folder when one is given. */
    public static StandInServer start(int port, File dataDirOrNull) throws IOException {
        return new StandInServer(port, dataDirOrNull);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = args.length > 1 ? new File(args[1]) : null;
        StandInServer server = start(port, dir);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("listening on " + server.port());
        System.out.flush();
        Thread.currentThread().join();
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** The last auth code issued for the phone (any purpose), or null. */
    public String lastAuthCode(String phone) {
        return store.lastAuthCode(phone);
    }

    /** Adds money to a user's wallet, as a paid recharge would (for runs and tests). */
    public void credit(String user, double amount) {
        store.credit(user, amount);
    }

    /** Ends the user's sessions, so that the next call with their token is refused as expired. */
    public void expireSessions(String user) {
        store.expireSessions(user);
    }

    public void stop() {
        running = false;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        broker.close();
        pool.shutdownNow();
        store.save();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = socket.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            in.mark(1);
            int first = in.read();
            if (first < 0) return;
            in.reset();
            if (first == 0x10) {
                broker.serve(s, in);
                return;
            }
            OutputStream out = s.getOutputStream();
            while (running) {
                Request req = Request.read(in);
                if (req == null) break;
                Response res;
                try {
                    res = route(req);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    res = Response.json(500, Store.error(String.valueOf(e.getMessage())));
                }
                res.write(out, req.method.equals("HEAD"));
                if ("close".equalsIgnoreCase(req.header("connection"))) break;
            }
        } catch (SocketException ignored) {
        } catch (IOException e) {
            System.err.println("[standin] connection: " + e);
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private Response route(Request req) {
        String first = req.segments.length > 0 ? req.segments[0] : "";
        if (ObjectStore.isBucket(first, req)) return objects.handle(req);
        return store.handle(req);
    }

    /** One HTTP/1.1 request. */
    static final class Request {
        String method;
        String rawPath;
        String[] segments;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        JSONObject json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return new JSONObject();
            try {
                return new JSONObject(text);
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        static Request read(InputStream in) throws IOException {
            String line = readLine(in);
            while (line != null && line.isEmpty()) line = readLine(in);
            if (line == null) return null;
            String[] parts = line.split(" ");
            if (parts.length < 2) return null;
            Request r = new Request();
            r.method = parts[0].toUpperCase(Locale.ROOT);
            String target = parts[1];
            int q = target.indexOf('?');
            r.rawPath = q < 0 ? target : target.substring(0, q);
            if (q >= 0) {
                for (String kv : target.substring(q + 1).split("&")) {
                    if (kv.isEmpty()) continue;
                    int e = kv.indexOf('=');
                    r.query.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
                }
            }
            String p = r.rawPath.startsWith("http://") ? r.rawPath.substring(r.rawPath.indexOf('/', 7)) : r.rawPath;
            String[] raw = p.replaceAll("^/+", "").split("/", -1);
            if (raw.length == 1 && raw[0].isEmpty()) raw = new String[0];
            r.segments = new String[raw.length];
            for (int i = 0; i < raw.length; i++) r.segments[i] = decodePath(raw[i]);
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int c = h.indexOf(':');
                if (c > 0) r.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
            }
            if ("chunked".equalsIgnoreCase(r.header("transfer-encoding"))) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                while (true) {
                    String size = readLine(in);
                    if (size == null) break;
                    int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                    if (n == 0) {
                        while (true) {
                            String t = readLine(in);
                            if (t == null || t.isEmpty()) break;
                        }
                        break;
                    }
                    buf.write(readFully(in, n));
                    readLine(in);
                }
                r.body = buf.toByteArray();
            } else if (r.header("content-length") != null) {
                r.body = readFully(in, Integer.parseInt(r.header("content-length")));
            }
            if ("100-continue".equalsIgnoreCase(r.header("expect"))) {
                // the body was sent without waiting; nothing to answer
            }
            return r;
        }

        private static byte[] readFully(InputStream in, int n) throws IOException {
            byte[] b = new byte[n];
            int off = 0;
            while (off < n) {
                int k = in.read(b, off, n - off);
                if (k < 0) throw new IOException("body cut short");
                off += k;
            }
            return b;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) >= 0) {
                if (c == '\n') break;
                if (c != '\r') buf.write(c);
            }
            if (c < 0 && buf.size() == 0) return null;
            return buf.toString("UTF-8");
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        private static String decodePath(String s) {
            return decode(s.replace("+", "%2B"));
        }
    }

    /** One HTTP response. */
    static final class Response {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body == null ? new byte[0] : body;
        }

        static Response json(int status, JSONObject body) {
            return new Response(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Response ok(JSONObject body) {
            return json(200, body);
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        void write(OutputStream out, boolean headOnly) throws IOException {
            StringBuilder sb = new StringBuilder();
            sb.append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
            if (type != null) sb.append("Content-Type: ").append(type).append("\r\n");
            sb.append("Content-Length: ").append(body.length).append("\r\n");
            for (Map.Entry<String, String> h : headers.entrySet()) sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            sb.append("\r\n");
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            if (!headOnly) out.write(body);
            out.flush();
        }

        private static String reason(int status) {
            switch (status) {
                case 200: return "OK";
                case 204: return "No Content";
                case 400: return "Bad Request";
                case 401: return "Unauthorized";
                case 403: return "Forbidden";
                case 404: return "Not Found";
                case 409: return "Conflict";
                // Any status not listed, such as 402, 405 or 500, goes out with the reason phrase
                // "Status" instead of its standard one; HTTP clients act on the number, so only
                // logs and traces show the difference.
                default: return "Status";
            }
        }
    }
}
