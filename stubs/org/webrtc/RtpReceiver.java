// Stand-in for org.webrtc's RtpReceiver (the WebRTC engine is native code that can't load here): the remote track a connection receives.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
