package com.sylelia.cordova.plugin.webrtc;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * A native track. The source and capturer a caller hands in are not kept: nothing reads them, and
 * remote tracks have none.
 */
public class RTCMediaStreamTrack {
    public final MediaStreamTrack track;

    public RTCMediaStreamTrack(MediaStreamTrack track) {
        this.track = track;
    }

    public RTCMediaStreamTrack(AudioTrack track, AudioSource source) {
        this(track);
    }

    public RTCMediaStreamTrack(VideoTrack track, VideoSource source, VideoCapturer capturer) {
        this(track);
    }

    public String getId() {
        return track.id();
    }

    public String getKind() {
        return track.kind();
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("id", getId()).put("kind", getKind());
    }
}
