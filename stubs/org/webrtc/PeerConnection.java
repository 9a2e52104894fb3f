// Stand-in for org.webrtc's PeerConnection (the WebRTC engine is native code that can't load here):
// offer/answer signaling on plain SDP text, one host candidate on 127.0.0.1 per media section, and
// no media. Observers are called on the caller's thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PeerConnection {
    public enum BundlePolicy { BALANCED }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { CHECKING, CONNECTED, CLOSED }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        public final String url;
        public final String username;
        public final String password;

        private IceServer(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            private Builder(String url) {
                this.url = url;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(url, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public BundlePolicy bundlePolicy;
        public SdpSemantics sdpSemantics;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private final Random random = new Random();
    private final int port = 49152 + random.nextInt(16384);
    private final List<RtpSender> senders = new ArrayList<RtpSender>();
    private final Map<String, MediaStream> remoteStreams = new HashMap<String, MediaStream>();
    private final List<String> remoteTrackIds = new ArrayList<String>();
    private SignalingState signalingState = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private String iceUfrag;
    private String icePwd;
    private boolean iceChecked;

    PeerConnection(Observer observer) {
        this.observer = observer;
        newIceCredentials();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (wants(constraints, "IceRestart")) {
            newIceCredentials();
        }
        StringBuilder sdp = header();
        int index = 0;
        for (RtpSender sender : senders) {
            section(sdp, sender.track().kind(), String.valueOf(index++), sender);
        }
        for (String kind : new String[] {"audio", "video"}) {
            if (wants(constraints, "OfferToReceive" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1)) && sender(kind, senders) == null) {
                section(sdp, kind, String.valueOf(index++), null);
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            sdpObserver.onCreateFailure("createAnswer needs a remote offer; the signaling state is " + signalingState);
            return;
        }
        StringBuilder sdp = header();
        List<RtpSender> unused = new ArrayList<RtpSender>(senders);
        for (List<String> offered : sections(remoteDescription.description)) {
            String kind = kind(offered);
            RtpSender sender = sender(kind, unused);
            unused.remove(sender);
            section(sdp, kind, attribute(offered, "mid"), sender);
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription desc) {
        if (apply(sdpObserver, desc, true) && desc.type != SessionDescription.Type.ROLLBACK) {
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            List<List<String>> sections = sections(desc.description);
            for (int i = 0; i < sections.size(); i++) {
                observer.onIceCandidate(new IceCandidate(attribute(sections.get(i), "mid"), i,
                        "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
            }
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription desc) {
        List<MediaStream> newStreams = new ArrayList<MediaStream>();
        List<RtpReceiver> receivers = new ArrayList<RtpReceiver>();
        List<MediaStream> receiverStreams = new ArrayList<MediaStream>();
        if (!apply(sdpObserver, desc, false)) {
            return;
        }
        // Each a=msid:<stream> <track> line not seen before is a new remote track of that stream.
        for (List<String> section : sections(desc.description)) {
            String msid = attribute(section, "msid");
            if (msid == null || remoteTrackIds.contains(msid.split(" ")[1])) {
                continue;
            }
            String streamId = msid.split(" ")[0];
            String trackId = msid.split(" ")[1];
            MediaStream stream = remoteStreams.get(streamId);
            if (stream == null) {
                stream = new MediaStream(streamId);
                remoteStreams.put(streamId, stream);
                newStreams.add(stream);
            }
            MediaStreamTrack track;
            if (kind(section).equals("audio")) {
                AudioTrack audio = new AudioTrack(trackId);
                stream.audioTracks.add(audio);
                track = audio;
            } else {
                VideoTrack video = new VideoTrack(trackId);
                stream.videoTracks.add(video);
                track = video;
            }
            remoteTrackIds.add(trackId);
            receivers.add(new RtpReceiver(track));
            receiverStreams.add(stream);
        }
        for (MediaStream stream : newStreams) {
            observer.onAddStream(stream);
        }
        for (int i = 0; i < receivers.size(); i++) {
            observer.onAddTrack(receivers.get(i), new MediaStream[] {receiverStreams.get(i)});
        }
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) {
            return false;
        }
        if (localDescription != null && !iceChecked) {
            iceChecked = true;
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
        return true;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track, streamIds);
        senders.add(sender);
        observer.onRenegotiationNeeded();
        return sender;
    }

    public void dispose() {
        signalingState = SignalingState.CLOSED;
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
        observer.onSignalingChange(SignalingState.CLOSED);
    }

    /**
     * Moves the signaling state as offer/answer allows, or calls onSetFailure and returns false.
     */
    private boolean apply(SdpObserver sdpObserver, SessionDescription desc, boolean local) {
        SignalingState next = null;
        SignalingState offered = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState answered = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        if (desc.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
            next = offered;
        } else if (desc.type == SessionDescription.Type.ANSWER && signalingState == answered
                || desc.type == SessionDescription.Type.ROLLBACK && (signalingState == offered || signalingState == answered)) {
            next = SignalingState.STABLE;
        }
        if (next == null) {
            sdpObserver.onSetFailure("Failed to set " + (local ? "local " : "remote ") + desc.type.canonicalForm()
                    + " sdp: Called in wrong state: " + signalingState);
            return false;
        }
        if (desc.type != SessionDescription.Type.ROLLBACK) {
            if (local) {
                localDescription = desc;
            } else {
                remoteDescription = desc;
            }
        }
        signalingState = next;
        observer.onSignalingChange(next);
        sdpObserver.onSetSuccess();
        return true;
    }

    private void newIceCredentials() {
        iceUfrag = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        icePwd = Long.toString(random.nextLong() & Long.MAX_VALUE, 36) + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\no=- ").append(port).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    private void section(StringBuilder sdp, String kind, String mid, RtpSender sender) {
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(iceUfrag)
                .append("\r\na=ice-pwd:").append(icePwd).append("\r\na=mid:").append(mid).append("\r\n");
        if (sender == null) {
            sdp.append("a=recvonly\r\n");
        } else {
            sdp.append("a=sendrecv\r\na=msid:").append(sender.getStreams().get(0)).append(' ').append(sender.track().id()).append("\r\n");
        }
    }

    private static RtpSender sender(String kind, List<RtpSender> senders) {
        for (RtpSender sender : senders) {
            if (sender.track().kind().equals(kind)) {
                return sender;
            }
        }
        return null;
    }

    private static boolean wants(MediaConstraints constraints, String key) {
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.getKey().equals(key)) {
                return Boolean.parseBoolean(pair.getValue());
            }
        }
        return false;
    }

    /**
     * The lines of each m= section, its m= line first.
     */
    private static List<List<String>> sections(String sdp) {
        List<List<String>> sections = new ArrayList<List<String>>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                sections.add(new ArrayList<String>());
            }
            if (!sections.isEmpty()) {
                sections.get(sections.size() - 1).add(line);
            }
        }
        return sections;
    }

    private static String kind(List<String> section) {
        return section.get(0).substring(2).split(" ")[0];
    }

    private static String attribute(List<String> section, String name) {
        for (String line : section) {
            if (line.startsWith("a=" + name + ":")) {
                return line.substring(name.length() + 3);
            }
        }
        return null;
    }
}
