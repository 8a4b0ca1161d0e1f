package com.zenmeza.android.sdk.network;

/**
 * Base of the callbacks ClientManager keeps by request id until an action (connect, publish, ...)
 * reports its result or times out.
 */
public abstract class AbstractActionCallback {
}
