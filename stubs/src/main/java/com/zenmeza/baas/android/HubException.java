// Stand-in for the backend SDK's error type (com.zenmeza.baas.android).
package com.zenmeza.baas.android;

public class HubException extends Exception {
    public HubException(String message) {
        super(message);
    }
}
