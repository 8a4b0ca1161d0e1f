// Stand-in for org.webrtc.EglBase (the served WebRTC library needs native code): a plain rendering context holder.
package org.webrtc;

public class EglBase {

    /** The rendering context handed to the renderers. */
    public static class Context {
    }

    private Context context = new Context();

    public Context getContext() {
        return context;
    }

    public void release() {
        context = null;
    }
}
