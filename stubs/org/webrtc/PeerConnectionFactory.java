// Stand-in for org.webrtc's PeerConnectionFactory (the WebRTC engine is native code that can't load here): it only makes stand-in connections, once initialize has run.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static class InitializationOptions {
        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    /**
     * Ignores the options and only sets a flag, unlike WebRTC, which loads its native library.
     */
    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * This stub ignores rtcConfig.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }
}
