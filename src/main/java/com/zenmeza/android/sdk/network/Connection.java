/*
 * Keeps the state of one connection so callers can ask about it and be told of changes.
 * changeConnectionStatus is the only method that moves the status, and each move is pushed at once
 * to every listener registered through registerChangeListener. The history list is capped, so the
 * oldest entry goes first.
 */
package com.zenmeza.android.sdk.network;

import android.content.Context;
import android.util.Log;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * One MQTT connection: its client, options, status and a short log of what happened on it.
 * Listeners hear each status change as the property "connectionStatus".
 */
public class Connection {

    public enum ConnectionStatus {
        CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, ERROR, NONE
    }

    /**
     * When a 51st action is added, the entry at index 0 is dropped, so the history never holds
     * more than 50.
     */
    private static final int MaxActions = 50;

    private final String clientHandle;
    private final String clientId;
    private final String host;
    private final MqttAndroidClient client;
    private final boolean pubSub;
    /**
     * Stays null until addConnectionOptions is called, so getConnectionOptions returns null before
     * that.
     */
    private MqttConnectOptions connectOptions;
    private ConnectionStatus status = ConnectionStatus.NONE;
    private final List<String> history = new ArrayList<String>();
    private final List<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();

    public Connection(String clientHandle, String clientId, String host, int port, Context context,
                      MqttAndroidClient client, boolean sslConnection, ClientManager clientManager, boolean pubSub) {
        this.clientHandle = clientHandle;
        this.clientId = clientId;
        this.host = host;
        this.client = client;
        this.pubSub = pubSub;
    }

    public void addAction(String action) {
        Log.d(ClientManager.TAG, clientId + ": " + action);
        // The add and the trim happen under the same lock, so the list can't pass the cap between
        // them.
        synchronized (history) {
            history.add(action);
            if (history.size() > MaxActions) {
                history.remove(0);
            }
        }
    }

    public void changeConnectionStatus(ConnectionStatus connectionStatus) {
        ConnectionStatus old = status;
        status = connectionStatus;
        // Listeners are called directly, so an event fires even when the new status equals the old
        // one.
        PropertyChangeEvent event = new PropertyChangeEvent(this, "connectionStatus", old, connectionStatus);
        // The loop runs over a copy, so a listener that adds or removes listeners during the event
        // doesn't disturb it.
        for (PropertyChangeListener l : new ArrayList<PropertyChangeListener>(listeners)) {
            l.propertyChange(event);
        }
    }

    public boolean isConnected() {
        return status == ConnectionStatus.CONNECTED;
    }

    /**
     * CONNECTING counts here as well, so this is true before the connect has finished.
     */
    public boolean isConnectedOrConnecting() {
        return status == ConnectionStatus.CONNECTED || status == ConnectionStatus.CONNECTING;
    }

    /**
     * True for every status but ERROR, including NONE and DISCONNECTED.
     */
    public boolean noError() {
        return status != ConnectionStatus.ERROR;
    }

    public boolean isPubSub() {
        return pubSub;
    }

    public MqttAndroidClient getClient() {
        return client;
    }

    public MqttConnectOptions getConnectionOptions() {
        return connectOptions;
    }

    public void addConnectionOptions(MqttConnectOptions connectOptions) {
        this.connectOptions = connectOptions;
    }

    public String handle() {
        return clientHandle;
    }

    public String getId() {
        return clientId;
    }

    public String getHostName() {
        return host;
    }

    public void registerChangeListener(PropertyChangeListener listener) {
        // Null and an already registered listener are ignored, so each listener gets an event
        // once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(PropertyChangeListener listener) {
        // Removing a listener that isn't registered does nothing.
        listeners.remove(listener);
    }
}
