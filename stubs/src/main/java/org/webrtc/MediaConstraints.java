// Stand-in for org.webrtc.MediaConstraints: the mandatory key/value constraints of an offer or answer.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {

    public static class KeyValuePair {
        public final String key;
        public final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Unlike org.webrtc, which also has an optional list, only mandatory exists.
     */
    public final List<KeyValuePair> mandatory = new ArrayList<KeyValuePair>();

    boolean isTrue(String key) {
        for (KeyValuePair p : mandatory) {
            if (p.key.equals(key)) {
                return "true".equals(p.value);
            }
        }
        return false;
    }
}
