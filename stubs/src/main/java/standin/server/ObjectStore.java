// Part of the stand-in server (replaces Aliyun OSS): a path-style object store, /<bucket>/<key>, answering the
// OSS Android SDK's PUT, GET, HEAD and DELETE of objects and presigned GET URLs (signatures are not checked).
package standin.server;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps objects in memory keyed by "bucket/key", writing each upload to a file under dir when one
 * is given and reading it back from there on a cache miss, and answers requests with OSS-style
 * headers and XML error bodies.
 */
final class ObjectStore {
    /** First path segments that belong to the SDK's REST API, not to a bucket. */
    private static final Set<String> API = new HashSet<>(Arrays.asList("user", "document", "friends", "message", "chat", "alipay", ""));

    private static final class Obj {
        final byte[] data;
        final String type;
        final long modified;

        Obj(byte[] data, String type, long modified) {
            this.data = data;
            this.type = type;
            this.modified = modified;
        }
    }

    private final File dir;
    private final Map<String, Obj> objects = new ConcurrentHashMap<>();

    ObjectStore(File dir) {
        this.dir = dir;
    }

    static boolean isBucket(String first, StandInServer.Request req) {
        return virtualBucket(req) != null || !API.contains(first);
    }

    /** A Host such as "bucket.127.0.0.1:port" names the bucket (virtual-hosted style). */
    private static String virtualBucket(StandInServer.Request req) {
        String host = req.header("host");
        if (host == null) return null;
        host = host.replaceAll(":\\d+$", "");
        if (host.matches("[\\d.]+") || host.equals("localhost") || !host.contains(".")) return null;
        String b = host.substring(0, host.indexOf('.'));
        return host.endsWith(".127.0.0.1") || host.endsWith(".localhost") ? b : null;
    }

    StandInServer.Response handle(StandInServer.Request req) {
        String bucket = virtualBucket(req);
        String[] seg = req.segments;
        int from = 0;
        if (bucket == null) {
            bucket = seg.length > 0 ? seg[0] : "";
            from = 1;
        }
        String key = String.join("/", Arrays.copyOfRange(seg, Math.min(from, seg.length), seg.length));
        // Any bucket name is accepted and created implicitly, unlike OSS, which answers a request
        // for a bucket that does not exist with a NoSuchBucket error.
        if (bucket.isEmpty() || key.isEmpty()) return error(400, "InvalidObjectName", "no object key");
        String id = bucket + "/" + key;
        switch (req.method) {
            case "PUT":
            // POST stores the raw request body exactly as PUT does, whereas OSS PostObject expects
            // a multipart form upload.
            case "POST": {
                String type = req.header("content-type");
                Obj o = new Obj(req.body, type == null ? "application/octet-stream" : type, System.currentTimeMillis());
                objects.put(id, o);
                persist(id, o);
                return new StandInServer.Response(200, null, null).header("ETag", etag(o.data))
                        .header("x-oss-request-id", Long.toHexString(System.nanoTime()));
            }
            case "GET":
            case "HEAD": {
                Obj o = load(id);
                if (o == null) return error(404, "NoSuchKey", "The specified key does not exist.");
                SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("GMT"));
                return new StandInServer.Response(200, o.type, o.data).header("ETag", etag(o.data))
                        .header("Last-Modified", f.format(new Date(o.modified)))
                        .header("x-oss-request-id", Long.toHexString(System.nanoTime()));
            }
            case "DELETE": {
                objects.remove(id);
                if (dir != null) new File(dir, file(id)).delete();
                return new StandInServer.Response(204, null, null).header("x-oss-request-id", Long.toHexString(System.nanoTime()));
            }
            default:
                return error(405, "MethodNotAllowed", req.method);
        }
    }

    private Obj load(String id) {
        Obj o = objects.get(id);
        if (o == null && dir != null) {
            File f = new File(dir, file(id));
            if (f.isFile()) {
                try {
                    // An object read back from disk loses the content type given at upload and
                    // reports application/octet-stream, unlike OSS, which returns the stored type.
                    o = new Obj(Files.readAllBytes(f.toPath()), "application/octet-stream", f.lastModified());
                    objects.put(id, o);
                } catch (IOException ignored) {
                }
            }
        }
        return o;
    }

    private void persist(String id, Obj o) {
        if (dir == null) return;
        try {
            File f = new File(dir, file(id));
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), o.data);
        } catch (IOException e) {
            System.err.println("[standin] object store: " + e);
        }
    }

    private static String file(String id) {
        int slash = id.indexOf('/');
        try {
            return id.substring(0, slash) + "/" + URLEncoder.encode(id.substring(slash + 1), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String etag(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder("\"");
            for (byte b : d) sb.append(String.format("%02X", b));
            return sb.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static StandInServer.Response error(int status, String code, String message) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + Long.toHexString(System.nanoTime()) + "</RequestId></Error>";
        return new StandInServer.Response(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8))
                .header("x-oss-request-id", Long.toHexString(System.nanoTime()));
    }
}
