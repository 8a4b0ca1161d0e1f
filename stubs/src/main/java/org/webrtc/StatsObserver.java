// Stand-in for org.webrtc.StatsObserver: receives the statistics a peer connection reports.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
