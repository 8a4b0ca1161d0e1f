/*
 * Forwards each Paho trace call to Android's Log under the tag Paho gives, with debug messages at
 * debug level and errors at error level.
 */
package com.zenmeza.android.sdk.network;

import android.util.Log;

import org.eclipse.paho.android.service.MqttTraceHandler;

/**
 * Writes the Paho service's trace to the log.
 */
public class MqttTraceCallback implements MqttTraceHandler {

    @Override
    public void traceDebug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void traceError(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void traceException(String tag, String message, Exception e) {
        // The exception is passed along, so its stack trace is logged too.
        Log.e(tag, message, e);
    }
}
