// Stand-in for the backend SDK's error type (com.zenmeza.baas.android).
package com.zenmeza.baas.android;

public class HubException extends Exception {
    private final int code;

    public HubException(String message) {
        this(0, message);
    }

    public HubException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
