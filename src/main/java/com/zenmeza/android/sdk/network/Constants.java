package com.zenmeza.android.sdk.network;

/**
 * Shared constants of the MQTT connection code.
 */
public class Constants {

    /** An unset user name, password or will topic. */
    public static final String empty = "";
}
