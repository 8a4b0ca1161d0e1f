// Stand-in for the app's MQTT message server: MQTT 3.1.1 (QoS 0-2, persistent sessions) written on plain sockets.
package standin.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The message side of the stand-in server. Each user (client id = user name) has a session that the
 * broker itself subscribes to "$USER/<u>/sub" (chat and pushes) and "$CALL/user/<u>" (call signalling);
 * what is published to those topics reaches that user wrapped as "<sender>.<json>.<unixSeconds>", as
 * ClientManager reads it, and waits in the session while the user is offline. Sip messages get the TURN
 * settings (system properties standin.turn.url, .username, .password) at their top level. Chat messages
 * and pushes are kept for history(). Every publish is also told to the Backend (positions on
 * "$LBS/user/<u>" for the geo queries). A second login of a user ends the first with "status:409".
 */
public final class MqttBroker {

    public interface Backend {
        /** password or session token of that user */
        boolean authenticate(String user, String password);

        /** every PUBLISH a client sends (e.g. $LBS/user/<u> "[lng,lat]") */
        void published(String fromUser, String topic, String payload);
    }

    private static final int CONNECT = 1, CONNACK = 2, PUBLISH = 3, PUBACK = 4, PUBREC = 5, PUBREL = 6,
            PUBCOMP = 7, SUBSCRIBE = 8, SUBACK = 9, UNSUBSCRIBE = 10, UNSUBACK = 11, PINGREQ = 12, PINGRESP = 13,
            DISCONNECT = 14;

    private final Backend backend;
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, List<String>> histories = new HashMap<String, List<String>>();
    private final Set<Client> clients = new HashSet<Client>();
    private boolean closed;

    public MqttBroker(Backend backend) {
        this.backend = backend;
    }

    /** A message waiting for or on its way to a session. */
    private static final class Outgoing {
        final String topic;
        final byte[] payload;
        final int qos;
        boolean released; // QoS 2: PUBREC came, PUBREL sent

        Outgoing(String topic, byte[] payload, int qos) {
            this.topic = topic;
            this.payload = payload;
            this.qos = qos;
        }
    }

    /** What the broker keeps of a user between connections. */
    private static final class Session {
        final String user;
        final Map<String, Integer> subscriptions = new LinkedHashMap<String, Integer>();
        final Deque<Outgoing> queue = new ArrayDeque<Outgoing>();
        final Map<Integer, Outgoing> inflight = new LinkedHashMap<Integer, Outgoing>();
        final Set<Integer> receivedQos2 = new HashSet<Integer>();
        Client client;
        boolean cleanSession;
        int nextId = 1;

        Session(String user) {
            this.user = user;
            subscriptions.put("$USER/" + user + "/sub", 2);
            subscriptions.put("$CALL/user/" + user, 2);
        }

        int newPacketId() {
            do {
                nextId = nextId % 65535 + 1;
            } while (inflight.containsKey(nextId));
            return nextId;
        }
    }

    /** One network connection. */
    private final class Client {
        final Socket socket;
        final OutputStream out;
        Session session;
        String willTopic;
        byte[] willMessage;
        int willQos;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void send(int type, int flags, byte[] body) {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            packet.write((type << 4) | flags);
            int len = body.length;
            do {
                int b = len % 128;
                len /= 128;
                packet.write(len > 0 ? b | 0x80 : b);
            } while (len > 0);
            packet.write(body, 0, body.length);
            synchronized (out) {
                try {
                    out.write(packet.toByteArray());
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void sendPublish(String topic, byte[] payload, int qos, int packetId, boolean dup) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            writeString(body, topic);
            if (qos > 0) {
                writeShort(body, packetId);
            }
            body.write(payload, 0, payload.length);
            send(PUBLISH, (dup ? 8 : 0) | (qos << 1), body.toByteArray());
        }

        void sendId(int type, int flags, int packetId) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            writeShort(body, packetId);
            send(type, flags, body.toByteArray());
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Runs one MQTT connection until the client leaves. in is the socket's stream with its first
     * byte not yet consumed.
     */
    public void serve(Socket socket, InputStream in) throws IOException {
        Client client = new Client(socket);
        synchronized (this) {
            if (closed) {
                socket.close();
                return;
            }
            clients.add(client);
        }
        DataInputStream data = new DataInputStream(in);
        boolean clean = false;
        try {
            int first = data.readUnsignedByte();
            if (first >> 4 != CONNECT) {
                return;
            }
            if (!connect(client, readBody(data))) {
                return;
            }
            while (true) {
                int header = data.readUnsignedByte();
                byte[] body = readBody(data);
                int type = header >> 4;
                if (type == DISCONNECT) {
                    clean = true;
                    return;
                }
                handle(client, type, header & 0x0f, body);
            }
        } catch (EOFException | SocketTimeoutException e) {
            // the client went away or stayed silent past its keep-alive
        } catch (IOException e) {
            if (!socket.isClosed()) {
                throw e;
            }
        } finally {
            disconnected(client, clean);
            client.close();
        }
    }

    private static byte[] readBody(DataInputStream data) throws IOException {
        int len = 0;
        int multiplier = 1;
        int b;
        // No cap of four length bytes is applied here, whereas MQTT 3.1.1 limits the
        // remaining-length field to at most four bytes.
        do {
            b = data.readUnsignedByte();
            len += (b & 0x7f) * multiplier;
            multiplier *= 128;
        } while ((b & 0x80) != 0);
        byte[] body = new byte[len];
        data.readFully(body);
        return body;
    }

    private boolean connect(Client client, byte[] body) throws IOException {
        Reader r = new Reader(body);
        String protocol = r.string();
        int level = r.u8();
        int flags = r.u8();
        int keepAlive = r.u16();
        if (!("MQTT".equals(protocol) && level == 4) && !("MQIsdp".equals(protocol) && level == 3)) {
            client.send(CONNACK, 0, new byte[] {0, 1}); // unacceptable protocol version
            return false;
        }
        String clientId = r.string();
        if ((flags & 0x04) != 0) {
            client.willTopic = r.string();
            client.willMessage = r.bytes();
            // The will-retain flag (bit 5 of the connect flags) is not read, unlike MQTT 3.1.1,
            // where a retained will is kept for later subscribers.
            client.willQos = (flags >> 3) & 3;
        }
        String user = (flags & 0x80) != 0 ? r.string() : null;
        String password = (flags & 0x40) != 0 ? new String(r.bytes(), StandardCharsets.UTF_8) : null;
        if (user == null || user.isEmpty()) {
            user = clientId;
        }
        if (user == null || user.isEmpty() || password == null || !backend.authenticate(user, password)) {
            client.send(CONNACK, 0, new byte[] {0, 4}); // bad user name or password
            return false;
        }
        if (keepAlive > 0) {
            client.socket.setSoTimeout(keepAlive * 1500);
        }
        boolean cleanSession = (flags & 0x02) != 0;
        Client previous;
        boolean present;
        synchronized (this) {
            // Sessions are keyed by user name rather than by client id as in MQTT 3.1.1, so two
            // client ids that log in as the same user take over one another's session.
            Session session = sessions.get(user);
            present = session != null && !cleanSession && !session.cleanSession;
            if (session == null || cleanSession) {
                Session fresh = new Session(user);
                if (session != null) {
                    fresh.client = session.client;
                }
                session = fresh;
                sessions.put(user, session);
            }
            previous = session.client;
            session.cleanSession = cleanSession;
            session.client = client;
            client.session = session;
        }
        if (previous != null) {
            // logged in elsewhere: tell the earlier connection, then end it
            previous.sendPublish("$USER/" + user + "/sub", "status:409".getBytes(StandardCharsets.UTF_8), 0, 0, false);
            previous.close();
        }
        client.send(CONNACK, 0, new byte[] {(byte) (present ? 1 : 0), 0});
        resend(client.session);
        return true;
    }

    private void handle(Client client, int type, int flags, byte[] body) {
        Session session = client.session;
        Reader r = new Reader(body);
        switch (type) {
            case PUBLISH: {
                // The retain bit (bit 0 of the flags) is never read, so no message is kept for
                // later subscribers, unlike MQTT 3.1.1 retained messages.
                int qos = (flags >> 1) & 3;
                String topic = r.string();
                int packetId = qos > 0 ? r.u16() : 0;
                byte[] payload = r.rest();
                if (qos == 2) {
                    boolean fresh;
                    synchronized (this) {
                        fresh = session.receivedQos2.add(packetId);
                    }
                    if (fresh) {
                        published(session.user, topic, payload, qos);
                    }
                    client.sendId(PUBREC, 0, packetId);
                } else {
                    published(session.user, topic, payload, qos);
                    if (qos == 1) {
                        client.sendId(PUBACK, 0, packetId);
                    }
                }
                break;
            }
            case PUBREL: {
                int packetId = r.u16();
                synchronized (this) {
                    session.receivedQos2.remove(packetId);
                }
                client.sendId(PUBCOMP, 0, packetId);
                break;
            }
            case PUBACK:
            case PUBCOMP: {
                int packetId = r.u16();
                synchronized (this) {
                    session.inflight.remove(packetId);
                }
                flush(session);
                break;
            }
            case PUBREC: {
                int packetId = r.u16();
                synchronized (this) {
                    Outgoing o = session.inflight.get(packetId);
                    if (o != null) {
                        o.released = true;
                    }
                }
                client.sendId(PUBREL, 2, packetId);
                break;
            }
            case SUBSCRIBE: {
                int packetId = r.u16();
                ByteArrayOutputStream ack = new ByteArrayOutputStream();
                writeShort(ack, packetId);
                synchronized (this) {
                    while (r.available()) {
                        String filter = r.string();
                        // A requested QoS of 3 is granted as 2 here, and no 0x80 failure code is
                        // ever returned; MQTT 3.1.1 treats QoS 3 as a protocol violation and
                        // closes the connection.
                        int qos = Math.min(r.u8() & 3, 2);
                        session.subscriptions.put(filter, qos);
                        ack.write(qos);
                    }
                }
                client.send(SUBACK, 0, ack.toByteArray());
                break;
            }
            case UNSUBSCRIBE: {
                int packetId = r.u16();
                synchronized (this) {
                    while (r.available()) {
                        session.subscriptions.remove(r.string());
                    }
                }
                client.sendId(UNSUBACK, 0, packetId);
                break;
            }
            case PINGREQ:
                client.send(PINGRESP, 0, new byte[0]);
                break;
            default:
                client.close();
        }
    }

    private void disconnected(Client client, boolean clean) {
        Session session = client.session;
        String willTopic = null;
        synchronized (this) {
            clients.remove(client);
            if (session == null || session.client != client) {
                return;
            }
            session.client = null;
            if (session.cleanSession) {
                sessions.remove(session.user);
            }
            if (!clean && client.willTopic != null) {
                willTopic = client.willTopic;
            }
        }
        if (willTopic != null) {
            published(session.user, willTopic, client.willMessage, client.willQos);
        }
    }

    /** A client's publish: told to the backend, then routed to the sessions subscribed to its topic. */
    private void published(String from, String topic, byte[] payload, int qos) {
        String text = new String(payload, StandardCharsets.UTF_8);
        backend.published(from, topic, text);
        boolean toUser = topic.startsWith("$USER/") && topic.endsWith("/sub");
        boolean toCall = topic.startsWith("$CALL/user/");
        if (!toUser && !toCall) {
            route(topic, wrap(from, text).getBytes(StandardCharsets.UTF_8), qos, null);
            return;
        }
        String peer = toUser ? topic.substring("$USER/".length(), topic.length() - "/sub".length())
                : topic.substring("$CALL/user/".length());
        String json = text;
        JSONObject o = null;
        try {
            o = new JSONObject(text);
        } catch (JSONException e) {
            // not JSON: passed on as it is
        }
        boolean sip = o != null && "sip".equals(o.optString("type"));
        if (sip) {
            try {
                o.put("url", System.getProperty("standin.turn.url", "turn:127.0.0.1:3478"));
                o.put("username", System.getProperty("standin.turn.username", peer));
                o.put("password", System.getProperty("standin.turn.password", "standin"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            json = o.toString();
        }
        String wrapped = wrap(from, json);
        if (toUser && !sip) {
            remember(peer, wrapped);
            if (!peer.equals(from)) {
                remember(from, wrapped);
            }
        }
        // Personal and call topics go out at QoS 1 or more even when published at QoS 0. For
        // example, a QoS 0 chat message reaching a default QoS 2 subscription is queued at
        // min(max(0, 1), 2) = 1, where MQTT 3.1.1 would deliver it at 0.
        route(topic, wrapped.getBytes(StandardCharsets.UTF_8), Math.max(qos, 1), peer);
    }

    private static String wrap(String from, String json) {
        return from + "." + json + "." + (System.currentTimeMillis() / 1000);
    }

    private synchronized void remember(String user, String wrapped) {
        List<String> h = histories.get(user);
        if (h == null) {
            h = new ArrayList<String>();
            histories.put(user, h);
        }
        h.add(wrapped);
    }

    /**
     * Queues the message in every session with a matching subscription; the session of the user a
     * personal topic names is made (offline) when it doesn't exist yet.
     */
    private void route(String topic, byte[] payload, int qos, String owner) {
        List<Session> targets = new ArrayList<Session>();
        synchronized (this) {
            if (owner != null && !sessions.containsKey(owner)) {
                sessions.put(owner, new Session(owner));
            }
            for (Session s : sessions.values()) {
                Integer granted = null;
                for (Map.Entry<String, Integer> sub : s.subscriptions.entrySet()) {
                    if (matches(sub.getKey(), topic)) {
                        granted = granted == null ? sub.getValue() : Math.max(granted, sub.getValue());
                    }
                }
                if (granted != null && (s.client != null || !s.cleanSession)) {
                    s.queue.add(new Outgoing(topic, payload, Math.min(qos, granted)));
                    targets.add(s);
                }
            }
        }
        for (Session s : targets) {
            flush(s);
        }
    }

    static boolean matches(String filter, String topic) {
        String[] f = filter.split("/", -1);
        String[] t = topic.split("/", -1);
        for (int i = 0; i < f.length; i++) {
            // A filter that starts with # or + also matches topics beginning with $, such as the
            // $USER and $CALL topics; MQTT 3.1.1 keeps those topics out of such wildcard matches.
            if (f[i].equals("#")) {
                return true;
            }
            if (i >= t.length || (!f[i].equals("+") && !f[i].equals(t[i]))) {
                return false;
            }
        }
        return f.length == t.length;
    }

    /** Sends what is queued for an online session, keeping QoS 1 and 2 messages until acknowledged. */
    private void flush(Session session) {
        while (true) {
            Outgoing o;
            Client client;
            int packetId = 0;
            synchronized (this) {
                client = session.client;
                if (client == null || session.queue.isEmpty()) {
                    return;
                }
                o = session.queue.poll();
                if (o.qos > 0) {
                    packetId = session.newPacketId();
                    session.inflight.put(packetId, o);
                }
            }
            client.sendPublish(o.topic, o.payload, o.qos, packetId, false);
        }
    }

    /** After a reconnect: what was sent but not acknowledged goes again, then the queue. */
    private void resend(Session session) {
        List<Map.Entry<Integer, Outgoing>> pending;
        Client client;
        synchronized (this) {
            client = session.client;
            pending = new ArrayList<Map.Entry<Integer, Outgoing>>(session.inflight.entrySet());
        }
        for (Map.Entry<Integer, Outgoing> e : pending) {
            if (e.getValue().released) {
                client.sendId(PUBREL, 2, e.getKey());
            } else {
                client.sendPublish(e.getValue().topic, e.getValue().payload, e.getValue().qos, e.getKey(), true);
            }
        }
        flush(session);
    }

    /**
     * A push from the server to a user ("type":"data", read as a chat message by PTChatManager):
     * the subject says what happened, ext carries its values; ext "%$#PushFrom", when given, names the
     * user it is about (the sender), else it comes from "$#system". Queued if the user is offline.
     */
    public void push(String toUser, String subject, JSONObject ext) {
        String from = ext == null ? null : ext.optString("%$#PushFrom", null);
        if (from == null || from.isEmpty()) {
            from = "$#system";
        }
        JSONObject o = new JSONObject();
        try {
            o.put("id", UUID.randomUUID().toString().replace("-", ""));
            o.put("data", "message");
            o.put("type", "data");
            o.put("from", from);
            o.put("to", toUser);
            o.put("subject", subject);
            o.put("body", new JSONObject().put("bodyType", "TXT").put("message", "").toString());
            if (ext != null) {
                o.put("ext", ext);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String wrapped = wrap(from, o.toString());
        remember(toUser, wrapped);
        route("$USER/" + toUser + "/sub", wrapped.getBytes(StandardCharsets.UTF_8), 2, toUser);
    }

    /** The wrapped chat messages and pushes sent to or by the user, oldest first. */
    public synchronized List<String> history(String user) {
        List<String> h = histories.get(user);
        return h == null ? Collections.<String>emptyList() : new ArrayList<String>(h);
    }

    public void close() {
        List<Client> open;
        synchronized (this) {
            closed = true;
            open = new ArrayList<Client>(clients);
        }
        for (Client c : open) {
            c.close();
        }
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write((v >> 8) & 0xff);
        out.write(v & 0xff);
    }

    private static void writeString(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeShort(out, b.length);
        out.write(b, 0, b.length);
    }

    /** Reads the fields of a packet body. */
    private static final class Reader {
        private final byte[] b;
        private int pos;

        Reader(byte[] b) {
            this.b = b;
        }

        boolean available() {
            return pos < b.length;
        }

        int u8() {
            return b[pos++] & 0xff;
        }

        int u16() {
            return (u8() << 8) | u8();
        }

        byte[] bytes() {
            int len = u16();
            byte[] v = new byte[len];
            System.arraycopy(b, pos, v, 0, len);
            pos += len;
            return v;
        }

        String string() {
            return new String(bytes(), StandardCharsets.UTF_8);
        }

        byte[] rest() {
            byte[] v = new byte[b.length - pos];
            System.arraycopy(b, pos, v, 0, v.length);
            pos = b.length;
            return v;
        }
    }
}
