// Stand-in for org.webrtc.PeerConnectionFactory (the device side of WebRTC): makes the plain peer connections below.
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {

    private boolean disposed;

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        if (disposed) {
            return null;
        }
        return new PeerConnection(iceServers, observer);
    }

    public void dispose() {
        disposed = true;
    }
}
