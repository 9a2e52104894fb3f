/*
 * Wraps a native stream for the page and keeps a process-wide index of wrappers by stream id.
 * Callers build the wrapper, then add wrapped tracks by kind. toJSON renders the id and both track
 * lists in the order the tracks were added. The index is private, and this class never removes an
 * entry from it.
 */
package com.sylelia.cordova.plugin.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * A native stream and its wrapped tracks. Each instance registers itself under the stream's id,
 * where RTCPeerConnection_addStream looks it up; a repeated id replaces the earlier entry.
 */
public class RTCMediaStream {
    private static final Map<String, RTCMediaStream> instances = new HashMap<String, RTCMediaStream>();

    public final MediaStream stream;
    private final List<RTCMediaStreamTrack> audioTracks = new ArrayList<RTCMediaStreamTrack>();
    private final List<RTCMediaStreamTrack> videoTracks = new ArrayList<RTCMediaStreamTrack>();

    public RTCMediaStream(MediaStream stream) {
        this.stream = stream;
        instances.put(stream.getId(), this);
    }

    public static RTCMediaStream getInstance(String id) {
        return instances.get(id);
    }

    public void addAudioTrack(RTCMediaStreamTrack track) {
        audioTracks.add(track);
    }

    public void addVideoTrack(RTCMediaStreamTrack track) {
        videoTracks.add(track);
    }

    public JSONObject toJSON() throws JSONException {
        JSONArray audio = new JSONArray();
        JSONArray video = new JSONArray();

        for (RTCMediaStreamTrack track : audioTracks) {
            audio.put(track.toJSON());
        }
        for (RTCMediaStreamTrack track : videoTracks) {
            video.put(track.toJSON());
        }
        // With stream remote holding one audio track remote-audio, this gives
        // {"id":"remote","audioTracks":[{"id":"remote-audio","kind":"audio"}],"videoTracks":[]};
        // an empty track list is still written as [].
        return new JSONObject().put("id", stream.getId()).put("audioTracks", audio).put("videoTracks", video);
    }
}
