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
 * A native track, with the source and capturer that feed a local one; remote tracks have none.
 */
public class RTCMediaStreamTrack {
    public final MediaStreamTrack track;
    private final AudioSource audioSource;
    private final VideoSource videoSource;
    private final VideoCapturer videoCapturer;

    public RTCMediaStreamTrack(MediaStreamTrack track) {
        this(track, null, null, null);
    }

    public RTCMediaStreamTrack(AudioTrack track, AudioSource source) {
        this(track, source, null, null);
    }

    public RTCMediaStreamTrack(VideoTrack track, VideoSource source, VideoCapturer capturer) {
        this(track, null, source, capturer);
    }

    private RTCMediaStreamTrack(MediaStreamTrack track, AudioSource audioSource, VideoSource videoSource, VideoCapturer videoCapturer) {
        this.track = track;
        this.audioSource = audioSource;
        this.videoSource = videoSource;
        this.videoCapturer = videoCapturer;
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
