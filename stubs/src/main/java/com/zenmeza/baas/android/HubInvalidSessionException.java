// Stand-in for the backend SDK's expired-session error (com.zenmeza.baas.android).
package com.zenmeza.baas.android;

public class HubInvalidSessionException extends HubException {
    public HubInvalidSessionException(String message) {
        super(message);
    }
}
