// Stand-in for org.webrtc.RendererCommon (WebRTC renderer types; no native code).
package org.webrtc;

public class RendererCommon {

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    /** Renderer notifications (first frame, resolution); the plain renderer sends none. */
    public interface RendererEvents {
    }
}
