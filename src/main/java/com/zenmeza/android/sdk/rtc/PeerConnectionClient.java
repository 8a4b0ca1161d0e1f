/*
 * Drives one shared WebRTC peer connection through a call: createPeerConnectionFactory, then
 * createPeerConnection, then createOffer, or setRemoteDescription followed by createAnswer; close
 * disposes everything. Public operations are queued on one single-thread executor, so the factory,
 * the connection and the candidate queue change in the order the calls were made. SDPObserver
 * chains each created description into setLocalDescription and, depending on the role, hands the
 * finished local description to events and adds the queued candidates. PCObserver forwards ICE
 * candidates and connection states. After the first reported error, the offer, answer, candidate,
 * description and statistics steps skip their work.
 */
package com.zenmeza.android.sdk.rtc;

import android.content.Context;
import android.util.Log;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One call's peer connection. All work runs on one executor thread; results (local SDP, ICE
 * candidates, connection changes, statistics, errors) go to {@link PeerConnectionEvents}. Remote
 * candidates that come before the remote description are queued until it is set.
 */
public class PeerConnectionClient {

    private static final String TAG = "PCRTCClient";

    /** Settings of a call, read from the preferences by PTCallManager. */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoStartBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean cpuOveruseDetection;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, int videoWidth, int videoHeight,
                                        int videoFps, int videoStartBitrate, String videoCodec,
                                        boolean videoCodecHwAcceleration, int audioStartBitrate, String audioCodec,
                                        boolean noAudioProcessing, boolean cpuOveruseDetection) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoStartBitrate = videoStartBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.cpuOveruseDetection = cpuOveruseDetection;
        }

        @Override
        public String toString() {
            return "video=" + videoCallEnabled + " " + videoWidth + "x" + videoHeight + "@" + videoFps + " "
                    + videoCodec + ", audio=" + audioCodec;
        }
    }

    /** What the peer connection reports back. */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);
    }

    /**
     * One process-wide instance that every call reuses, which is why createPeerConnectionFactory
     * clears what the previous call left.
     */
    private static final PeerConnectionClient instance = new PeerConnectionClient();

    /**
     * A single thread runs queued runnables one at a time in submission order, so a step queued
     * after createPeerConnection sees the connection it made.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private PeerConnectionParameters parameters;
    private PeerConnectionEvents events;
    private MediaConstraints sdpConstraints;
    private SurfaceViewRenderer localRender;
    private SurfaceViewRenderer remoteRender;
    /**
     * Non-null from createPeerConnection until drainCandidates runs; while it is non-null, remote
     * candidates wait here instead of being added to the connection.
     */
    private List<IceCandidate> queuedRemoteCandidates;
    /**
     * Set once per call by onCreateSuccess, where a second created description counts as an error;
     * cleared by createPeerConnectionFactory.
     */
    private SessionDescription localSdp;
    private boolean isInitiator;
    /**
     * Latched true by the first reported error and cleared only by createPeerConnectionFactory.
     */
    private boolean isError;
    private boolean videoCallEnabled;
    private boolean renderVideo = true;
    private boolean videoSourceStopped = false;
    private boolean frontCamera = true;
    private Timer statsTimer;

    private PeerConnectionClient() {
    }

    public static PeerConnectionClient getInstance() {
        return instance;
    }

    public void createPeerConnectionFactory(Context context, PeerConnectionParameters parameters,
                                            PeerConnectionEvents events) {
        // The fields read by createPeerConnection's guard are set at once on the calling thread,
        // while the reset and the factory creation are queued; a createPeerConnection call made
        // right after still has its runnable run behind this one.
        this.parameters = parameters;
        this.events = events;
        this.videoCallEnabled = parameters.videoCallEnabled;
        videoSourceStopped = false;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Clears what the previous call left on the shared instance, including the error
                // latch, before the new factory is built.
                factory = null;
                peerConnection = null;
                localSdp = null;
                isError = false;
                queuedRemoteCandidates = null;
                factory = new PeerConnectionFactory();
                Log.d(TAG, "Peer connection factory created, " + PeerConnectionClient.this.parameters);
            }
        });
    }

    public void createPeerConnection(EglBase.Context renderEGLContext, SurfaceViewRenderer localRender,
                                     SurfaceViewRenderer remoteRender,
                                     final AppRTCClient.SignalingParameters signalingParameters) {
        // parameters is null only before the first createPeerConnectionFactory; later calls keep
        // the previous call's value.
        if (parameters == null) {
            Log.e(TAG, "Creating peer connection without initializing factory.");
            return;
        }
        this.localRender = localRender;
        this.remoteRender = remoteRender;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                sdpConstraints = new MediaConstraints();
                sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                // Audio is always requested from the other side; video is requested only when the
                // call has video or runs in loopback. For example, an audio call without loopback
                // sends OfferToReceiveVideo=false.
                sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                        String.valueOf(videoCallEnabled || parameters.loopback)));
                // A fresh list for each call, so remote candidates are queued from here until both
                // descriptions are set.
                queuedRemoteCandidates = new ArrayList<IceCandidate>();
                // factory is null after close, or when createPeerConnectionFactory was not queued
                // first; either case ends as a reported error.
                peerConnection = factory == null ? null
                        : factory.createPeerConnection(signalingParameters.iceServers, new MediaConstraints(), pcObserver);
                if (peerConnection == null) {
                    reportError("Failed to create peer connection");
                    return;
                }
                isInitiator = signalingParameters.initiator;
                Log.d(TAG, "Peer connection created, initiator=" + isInitiator);
            }
        });
    }

    public void close() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stops the statistics timer, which would otherwise keep queuing polls after the
                // call ends.
                enableStats(false, 0);
                // The connection is disposed before the factory that created it.
                if (peerConnection != null) {
                    peerConnection.dispose();
                    peerConnection = null;
                }
                if (factory != null) {
                    factory.dispose();
                    factory = null;
                }
                localRender = null;
                remoteRender = null;
                if (events != null) {
                    events.onPeerConnectionClosed();
                }
            }
        });
    }

    public boolean isVideoCallEnabled() {
        return videoCallEnabled;
    }

    public void enableStatsEvents(final boolean enable, final int periodMs) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                enableStats(enable, periodMs);
            }
        });
    }

    /**
     * Runs on the executor. Any earlier timer is cancelled first, so a second call replaces the
     * period instead of adding a second poller. The timer thread only queues each poll on the
     * executor, so getStats runs in order with the other steps and sees a null connection after
     * close. For example, enabling with 1000 polls at once and then every second.
     */
    private void enableStats(boolean enable, int periodMs) {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (enable) {
            statsTimer = new Timer();
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (peerConnection != null && !isError) {
                                peerConnection.getStats(new StatsObserver() {
                                    @Override
                                    public void onComplete(StatsReport[] reports) {
                                        events.onPeerConnectionStatsReady(reports);
                                    }
                                }, null);
                            }
                        }
                    });
                }
            }, 0, periodMs);
        }
    }

    /**
     * Only records the flag; isVideoEnabled combines it with the call's video setting.
     */
    public void setVideoEnabled(final boolean enable) {
        renderVideo = enable;
    }

    public boolean isVideoEnabled() {
        return videoCallEnabled && renderVideo;
    }

    public void startVideoSource() {
        videoSourceStopped = false;
    }

    public void stopVideoSource() {
        videoSourceStopped = true;
    }

    public boolean isVideoSourceStopped() {
        return videoSourceStopped;
    }

    public void switchCamera() {
        if (videoCallEnabled && !isError) {
            frontCamera = !frontCamera;
            Log.d(TAG, "Switched to the " + (frontCamera ? "front" : "back") + " camera");
        }
    }

    public void setLocalRender(SurfaceViewRenderer localRender) {
        this.localRender = localRender;
    }

    public void setRemoteRender(SurfaceViewRenderer remoteRender) {
        this.remoteRender = remoteRender;
    }

    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    // Fixes the offerer role here, whatever the signalling said, because
                    // onSetSuccess branches on it.
                    isInitiator = true;
                    peerConnection.createOffer(sdpObserver, sdpConstraints);
                }
            }
        });
    }

    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    isInitiator = false;
                    peerConnection.createAnswer(sdpObserver, sdpConstraints);
                }
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A candidate is dropped when there is no connection or after an error. Before
                // drainCandidates it is queued; after it, the candidate is added at once.
                if (peerConnection != null && !isError) {
                    if (queuedRemoteCandidates != null) {
                        queuedRemoteCandidates.add(candidate);
                    } else {
                        peerConnection.addIceCandidate(candidate);
                    }
                }
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || isError) {
                    return;
                }
                Log.d(TAG, "Set remote SDP " + sdp.type);
                // The same observer receives the result, and its onSetSuccess decides what follows
                // from the role and from which descriptions exist.
                peerConnection.setRemoteDescription(sdpObserver, sdp);
            }
        });
    }

    /**
     * Logs at once but reports on the executor, so the report comes after the steps already
     * queued. Only the first error reaches events; later ones are only logged.
     */
    private void reportError(final String errorMessage) {
        Log.e(TAG, "Peerconnection error: " + errorMessage);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    events.onPeerConnectionError(errorMessage);
                    isError = true;
                }
            }
        });
    }

    private void drainCandidates() {
        // Null after the first drain, so a later onSetSuccess adds nothing a second time.
        if (queuedRemoteCandidates != null) {
            Log.d(TAG, "Add " + queuedRemoteCandidates.size() + " remote candidates");
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    /**
     * Candidates go straight to events. CONNECTED and DISCONNECTED are forwarded, FAILED latches
     * the error, and any other state is only logged.
     */
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            events.onIceCandidate(candidate);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            Log.d(TAG, "IceConnectionState: " + newState);
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                events.onIceConnected();
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                events.onIceDisconnected();
            } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                reportError("ICE connection failed.");
            }
        }
    }

    /**
     * Sets the created local SDP, then, once both descriptions are in place, adds the queued
     * remote candidates. The offerer sends its offer as soon as it is set; the answerer sends its
     * answer once it is set after the remote offer.
     */
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            // Refuses a second created description in the same call, for example when createOffer
            // is asked for twice.
            if (localSdp != null) {
                reportError("Multiple SDP create.");
                return;
            }
            localSdp = origSdp;
            // The set is queued on the executor rather than done inside this callback; its result
            // comes back to onSetSuccess.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection != null && !isError) {
                        peerConnection.setLocalDescription(sdpObserver, localSdp);
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            if (peerConnection == null || isError) {
                return;
            }
            // An offerer arrives here first after its local offer is set, with no remote
            // description yet, so the offer is handed out; after the remote answer is set it
            // arrives again and drains the queued candidates. An answerer arrives after the remote
            // offer, with no local description yet, and nothing happens; after its local answer is
            // set, the answer is handed out and the candidates are drained.
            if (isInitiator) {
                if (peerConnection.getRemoteDescription() == null) {
                    events.onLocalDescription(localSdp);
                } else {
                    drainCandidates();
                }
            } else if (peerConnection.getLocalDescription() != null) {
                events.onLocalDescription(localSdp);
                drainCandidates();
            }
        }

        @Override
        public void onCreateFailure(final String error) {
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(final String error) {
            reportError("setSDP error: " + error);
        }
    }
}
