// Stand-in for org.webrtc's RtpSender (the WebRTC engine is native code that can't load here): the track a connection sends and the ids of its streams.
package org.webrtc;

import java.util.List;

public class RtpSender {
    private final MediaStreamTrack track;
    private final List<String> streamIds;

    RtpSender(MediaStreamTrack track, List<String> streamIds) {
        this.track = track;
        this.streamIds = streamIds;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public List<String> getStreams() {
        return streamIds;
    }
}
