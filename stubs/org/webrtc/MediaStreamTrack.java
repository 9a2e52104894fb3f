// Stand-in for org.webrtc's MediaStreamTrack (the WebRTC engine is native code that can't load here): a track's id and kind, with no media.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private final String kind;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }
}
