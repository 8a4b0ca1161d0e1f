// Stand-in for org.webrtc.PeerConnection (a device: no audio, video or network). It keeps the offer/answer
// state, writes a plain SDP, gathers one loopback host candidate once its local description is set, and
// reports ICE connected when both descriptions and a remote candidate are in place.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PeerConnection {

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);
    }

    private final List<IceServer> iceServers;
    private final Observer observer;
    private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private final String ufrag = UUID.randomUUID().toString().substring(0, 8);

    PeerConnection(List<IceServer> iceServers, Observer observer) {
        this.iceServers = iceServers;
        this.observer = observer;
    }

    /**
     * Every SdpObserver call in this stub runs synchronously on the caller's thread before the
     * method returns, whereas org.webrtc delivers these callbacks later on its signaling thread.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (iceState == IceConnectionState.CLOSED) {
            sdpObserver.onCreateFailure("closed");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                describe(constraints.isTrue("OfferToReceiveVideo"))));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                describe(remoteDescription.description.contains("m=video"))));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        iceState = IceConnectionState.CHECKING;
        observer.onIceConnectionChange(iceState);
        observer.onIceCandidate(new IceCandidate("audio", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host ufrag " + ufrag));
        checkConnected();
    }

    /**
     * The description is stored without being parsed, so onSetFailure is never called, unlike
     * org.webrtc, which rejects an SDP it cannot parse.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        checkConnected();
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) {
            return false;
        }
        remoteCandidates.add(candidate);
        checkConnected();
        return true;
    }

    /**
     * The track is ignored and the single report is built here from fixed names, unlike
     * org.webrtc, whose reports come from its native engine.
     */
    public boolean getStats(StatsObserver statsObserver, Object track) {
        statsObserver.onComplete(new StatsReport[] {new StatsReport("conn-audio", "googCandidatePair",
                System.currentTimeMillis(), new StatsReport.Value[] {
                new StatsReport.Value("googActiveConnection", String.valueOf(iceState == IceConnectionState.CONNECTED)),
                new StatsReport.Value("googRemoteCandidates", String.valueOf(remoteCandidates.size())),
                new StatsReport.Value("iceServers", String.valueOf(iceServers == null ? 0 : iceServers.size()))})});
        return true;
    }

    public void dispose() {
        if (iceState != IceConnectionState.CLOSED) {
            iceState = IceConnectionState.CLOSED;
            observer.onIceConnectionChange(iceState);
        }
    }

    private void checkConnected() {
        if (iceState == IceConnectionState.CHECKING && localDescription != null && remoteDescription != null
                && !remoteCandidates.isEmpty()) {
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceState);
        }
    }

    private String describe(boolean video) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\no=- ").append(Math.abs(UUID.randomUUID().getLeastSignificantBits()))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=ice-ufrag:").append(ufrag)
                .append("\r\na=rtpmap:111 opus/48000/2\r\n");
        if (video) {
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 100\r\na=mid:video\r\na=ice-ufrag:").append(ufrag)
                    .append("\r\na=rtpmap:100 VP8/90000\r\n");
        }
        return sdp.toString();
    }
}
