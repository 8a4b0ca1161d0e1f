/*
 * Keeps one map of Connection objects for the whole process, keyed by each connection's handle.
 * The instance is created on the first getInstance call, and every map access goes through this
 * object's lock.
 */
package com.zenmeza.android.sdk.network;

import android.content.Context;

import org.eclipse.paho.android.service.MqttAndroidClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The process-wide registry of connections, keyed by their handle (server URI + client id).
 */
public class Connections {

    private static Connections instance;

    private final Map<String, Connection> connections = new HashMap<String, Connection>();

    private Connections() {
    }

    /**
     * Synchronized, so two first calls at once still create a single instance.
     */
    public static synchronized Connections getInstance(Context context) {
        if (instance == null) {
            instance = new Connections();
        }
        return instance;
    }

    public MqttAndroidClient createClient(Context context, String serverURI, String clientId) {
        return new MqttAndroidClient(context, serverURI, clientId);
    }

    public synchronized Connection getConnection(String handle) {
        // A null handle gives null without a map lookup.
        return handle == null ? null : connections.get(handle);
    }

    public synchronized void addConnection(Connection connection) {
        // A second connection with the same handle replaces the first.
        connections.put(connection.handle(), connection);
    }

    public synchronized void removeConnection(Connection connection) {
        // The entry is removed only if it is this very object, so an older Connection can't evict
        // a newer one stored under the same handle.
        if (connection != null && connections.get(connection.handle()) == connection) {
            connections.remove(connection.handle());
        }
    }

    public synchronized Map<String, Connection> getConnections() {
        // The map itself is returned, not a copy, so changes through it change the registry.
        return connections;
    }
}
