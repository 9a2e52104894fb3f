// Stand-in for org.webrtc's VideoTrack (the WebRTC engine is native code that can't load here): a track of kind video.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) {
        super(id, "video");
    }
}
