// Stand-in for org.webrtc's PeerConnection (the WebRTC engine is native code that can't load here):
// offer/answer signaling on plain SDP text, one host candidate on 127.0.0.1 per media section, and
// no media. Observers are called on the caller's thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PeerConnection {
    public enum BundlePolicy { BALANCED }

    public enum SdpSemantics { UNIFIED_PLAN }

    /**
     * The real library also has HAVE_LOCAL_PRANSWER and HAVE_REMOTE_PRANSWER; this stub has
     * neither, so provisional answers have no state here.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    /**
     * The real enum also has NEW, COMPLETED, FAILED and DISCONNECTED. Here a connection never
     * reports a failure.
     */
    public enum IceConnectionState { CHECKING, CONNECTED, CLOSED }

    /**
     * The real enum also starts with NEW; here gathering states appear only when a local
     * description is set.
     */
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

    /** No server is contacted: the stand-in's candidates are host candidates only. */
    public static class IceServer {
        public static Builder builder(String url) {
            return new Builder();
        }

        public static class Builder {
            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public BundlePolicy bundlePolicy;
        public SdpSemantics sdpSemantics;

        /**
         * The iceServers argument is ignored here, whereas the real constructor stores it in the
         * iceServers field.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    private final Observer observer;
    private final Random random = new Random();
    /**
     * Real host candidates use the device's own addresses and ports. Here one port in 49152 to
     * 65535 is drawn per connection and shared by every candidate and the o= line.
     */
    private final int port = 49152 + random.nextInt(16384);
    private final List<RtpSender> senders = new ArrayList<RtpSender>();
    private final Map<String, MediaStream> remoteStreams = new HashMap<String, MediaStream>();
    private final List<String> remoteTrackIds = new ArrayList<String>();
    private SignalingState signalingState = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    /** The a=ice-ufrag and a=ice-pwd lines. */
    private String iceCredentials;
    private boolean iceChecked;

    PeerConnection(Observer observer) {
        this.observer = observer;
        newIceCredentials();
    }

    /** One section per sender, then a receive-only one for each kind asked for and not sent. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (wants(constraints, "IceRestart")) {
            newIceCredentials();
        }
        StringBuilder sdp = header();
        int index = 0;
        for (RtpSender sender : senders) {
            section(sdp, sender.track().kind(), String.valueOf(index++), sender);
        }
        for (String kind : new String[] {"Audio", "Video"}) {
            if (wants(constraints, "OfferToReceive" + kind) && sender(kind.toLowerCase(), senders) == null) {
                section(sdp, kind.toLowerCase(), String.valueOf(index++), null);
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    /** Answers each section of the remote offer in order, with an unused sender of its kind. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            sdpObserver.onCreateFailure("createAnswer needs a remote offer; the signaling state is " + signalingState);
            return;
        }
        StringBuilder sdp = header();
        List<RtpSender> unused = new ArrayList<RtpSender>(senders);
        for (List<String> offered : sections(remoteDescription.description)) {
            RtpSender sender = sender(kind(offered), unused);
            unused.remove(sender);
            section(sdp, kind(offered), attribute(offered, "mid"), sender);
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

    /** Each a=msid:<stream> <track> line not seen before is a new remote track of that stream. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription desc) {
        if (!apply(sdpObserver, desc, false)) {
            return;
        }
        List<MediaStream> newStreams = new ArrayList<MediaStream>();
        Map<RtpReceiver, MediaStream> receivers = new LinkedHashMap<RtpReceiver, MediaStream>();
        for (List<String> section : sections(desc.description)) {
            String[] msid = attribute(section, "msid").split(" ");
            if (msid.length < 2 || remoteTrackIds.contains(msid[1])) {
                continue;
            }
            remoteTrackIds.add(msid[1]);
            MediaStream stream = remoteStreams.get(msid[0]);
            if (stream == null) {
                stream = new MediaStream(msid[0]);
                remoteStreams.put(msid[0], stream);
                newStreams.add(stream);
            }
            MediaStreamTrack track;
            if (kind(section).equals("audio")) {
                track = new AudioTrack(msid[1]);
                stream.audioTracks.add((AudioTrack) track);
            } else {
                track = new VideoTrack(msid[1]);
                stream.videoTracks.add((VideoTrack) track);
            }
            receivers.put(new RtpReceiver(track), stream);
        }
        for (MediaStream stream : newStreams) {
            observer.onAddStream(stream);
        }
        for (Map.Entry<RtpReceiver, MediaStream> receiver : receivers.entrySet()) {
            observer.onAddTrack(receiver.getKey(), new MediaStream[] {receiver.getValue()});
        }
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) {
            return false;
        }
        // The real library runs connectivity checks that may fail. Here the first candidate
        // accepted once both descriptions are set jumps straight from CHECKING to CONNECTED, and
        // the candidate's contents are never read.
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

    public List<RtpSender> getSenders() {
        return new ArrayList<RtpSender>(senders);
    }

    public boolean removeTrack(RtpSender sender) {
        senders.remove(sender);
        observer.onRenegotiationNeeded();
        return true;
    }

    public void dispose() {
        signalingState = SignalingState.CLOSED;
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
        observer.onSignalingChange(SignalingState.CLOSED);
    }

    /** Moves the signaling state as offer/answer allows, or calls onSetFailure and returns false. */
    private boolean apply(SdpObserver sdpObserver, SessionDescription desc, boolean local) {
        SignalingState offered = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState answered = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        SignalingState next = null;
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
        iceCredentials = "a=ice-ufrag:" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36)
                + "\r\na=ice-pwd:" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36) + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\no=- ").append(port).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    private void section(StringBuilder sdp, String kind, String mid, RtpSender sender) {
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\n").append(iceCredentials)
                .append("\r\na=mid:").append(mid).append("\r\n");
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

    /** The lines of each m= section, its m= line first. */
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

    /** The value of the section's a=name: line, or an empty string. */
    private static String attribute(List<String> section, String name) {
        for (String line : section) {
            if (line.startsWith("a=" + name + ":")) {
                return line.substring(name.length() + 3);
            }
        }
        return "";
    }
}
