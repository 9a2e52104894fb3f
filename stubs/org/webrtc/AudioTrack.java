// Stand-in for org.webrtc's AudioTrack (the WebRTC engine is native code that can't load here): a track of kind audio.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
