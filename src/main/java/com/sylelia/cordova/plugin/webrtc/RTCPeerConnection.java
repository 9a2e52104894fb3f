/*
 * Bridges JavaScript RTCPeerConnection calls from a Cordova web view to a native org.webrtc
 * PeerConnection. register maps each action name to a handler that reads a numeric id from
 * args[0], looks up the instance in a static map and calls the matching private method;
 * new_RTCPeerConnection builds that instance and keeps its callback open. Each PeerConnection call
 * is wrapped in an Operation and handed to factory.execute, which runs it only if the native
 * connection exists. Session description results go to the callback of each call through
 * SignalingSdpObserver, while connection events go to the kept creation callback as JSON objects
 * tagged with a type field.
 */
package com.sylelia.cordova.plugin.webrtc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sylelia.cordova.plugin.webrtc.AndroidRTCPlugin.ActionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * One instance per JavaScript peer connection; its fields are written both from action handlers
 * and from work queued through factory.execute.
 */
public class RTCPeerConnection {
    private static final String TAG = AndroidRTCPlugin.getTag(RTCPeerConnection.class.getSimpleName());
    /**
     * Live wrappers keyed by the id the JavaScript side supplies in args[0]; a second creation
     * with the same id replaces the earlier entry in the map.
     */
    private static final Map<Integer, RTCPeerConnection> instances = new HashMap<Integer, RTCPeerConnection>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public final int pcId;
    private final JSONObject options;

    private RTCFactory factory;
    private PeerConnection peerConnection;
    private PeerConnection.Observer observer;

    /**
     * Callback from the creation call; kept open, it carries every event the observer sends for
     * this connection, unlike the callbacks the operations receive, which each answer a single
     * call.
     */
    private CallbackContext callbackContext;
    /**
     * Set only when a local setLocalDescription succeeds; onIceCandidate copies it into each
     * candidate event.
     */
    private SessionDescription localDescription;

    /**
     * Named unit of work for execute; subclasses override run, and the name appears in the log
     * when the connection is gone. The base run throws, so each operation must override it.
     */
    private static class Operation implements Runnable {
        public final String name;

        Operation(String name) {
            this.name = name;
        }

        @Override
        public void run() {
            throw new RuntimeException("Operation (" + name + ") not implemented");
        }
    }

    /**
     * Turns one SDP create or set call into a single success or error on the callback of that
     * call. sdp and isLocal are used only by set calls: the short constructor leaves sdp null,
     * which fits create calls, where onCreateSuccess receives the description instead.
     */
    private class SignalingSdpObserver implements SdpObserver {
        private SessionDescription sdp;
        private boolean isLocal;
        private CallbackContext callbackContext;

        public SignalingSdpObserver(CallbackContext callbackContext) {
            this(callbackContext, null, false);
        }

        public SignalingSdpObserver(CallbackContext callbackContext, SessionDescription sdp, boolean isLocal) {
            this.callbackContext = callbackContext;
            this.sdp = sdp;
            this.isLocal = isLocal;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Created descriptions are returned to JavaScript without being applied; the caller
            // has to send them back through setLocalDescription.
            signalSessionDescription(sdp);
        }

        @Override
        public void onSetSuccess() {
            // Only local sets update localDescription, so candidate events report what this side
            // applied; remote sets just echo the applied description back.
            if (isLocal) {
                localDescription = sdp;
            }
            signalSessionDescription(sdp);
        }

        @Override
        public void onCreateFailure(String s) {
            // Failure strings from WebRTC are passed straight to the error callback of that call.
            this.callbackContext.error(s);
        }

        @Override
        public void onSetFailure(String s) {
            this.callbackContext.error(s);
        }

        /**
         * Serializes as an object with sdp and type. A rollback has no body, so both fields are
         * sent as empty strings; otherwise type is the lowercase canonical form, e.g. an answer
         * gives type "answer".
         */
        private void signalSessionDescription(SessionDescription sdp) {
            try {
                String type = "";
                String description = "";

                if (sdp.type.equals(SessionDescription.Type.ROLLBACK) == false) {
                    description = sdp.description;
                    type = sdp.type.canonicalForm();
                }

                JSONObject json = new JSONObject().put("sdp", description).put("type", type);

                this.callbackContext.success(json);
            } catch (JSONException e) {
                this.callbackContext.error(e.toString());
            }
        }
    }

    public static void register(AndroidRTCPlugin plugin, final CordovaInterface cordova, CordovaWebView webView) {
        // Creation returns an OK result with keepCallback set and no payload, so the same
        // callbackContext stays usable for the observer events that follow.
        plugin.registerAction("new_RTCPeerConnection", new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                RTCPeerConnection pc = RTCPeerConnection.createRTCPeerConnection(args, callbackContext);
                instances.put(pc.pcId, pc);
                PluginResult result = new PluginResult(PluginResult.Status.OK);
                result.setKeepCallback(true);    // keep callback after this call
                callbackContext.sendPluginResult(result);
            }
        });

        // The remaining handlers share one shape: read the id from args[0], find the instance and
        // pass args on, leaving any further argument at args[1] for the method to read.
        plugin.registerAction("RTCPeerConnection_setLocalDescription", new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                Integer pcId = getPCid(args);
                RTCPeerConnection pc = instances.get(pcId);
                pc.setLocalDescription(args, callbackContext);
            }
        });

        plugin.registerAction("RTCPeerConnection_setRemoteDescription", new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                Integer pcId = getPCid(args);
                RTCPeerConnection pc = instances.get(pcId);
                pc.setRemoteDescription(args, callbackContext);
            }
        });

        plugin.registerAction("RTCPeerConnection_addStream", new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                Integer pcId = getPCid(args);
                RTCPeerConnection pc = instances.get(pcId);
                pc.addStream(args, callbackContext);
            }
        });

        plugin.registerAction("RTCPeerConnection_removeStream", new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                Integer pcId = getPCid(args);
                RTCPeerConnection pc = instances.get(pcId);
                pc.removeStream(args, callbackContext);
            }
        });

        // close is given no callback, so JavaScript receives no result for it.
        plugin.registerAction("RTCPeerConnection_close", new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                Integer pcId = getPCid(args);
                RTCPeerConnection pc = instances.get(pcId);
                pc.close(args);
            }
        });

        plugin.registerAction("RTCPeerConnection_createOffer", new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                Integer pcId = getPCid(args);
                RTCPeerConnection pc = instances.get(pcId);
                pc.createOffer(args, callbackContext);
            }
        });

        plugin.registerAction("RTCPeerConnection_createAnswer", new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                Integer pcId = getPCid(args);
                RTCPeerConnection pc = instances.get(pcId);
                pc.createAnswer(args, callbackContext);
            }
        });

        plugin.registerAction("RTCPeerConnection_addIceCandidate", new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                Integer pcId = getPCid(args);
                RTCPeerConnection pc = instances.get(pcId);
                pc.addIceCandidate(args, callbackContext);
            }
        });
    }

    /**
     * args[0] is the id and args[1] the configuration object; getJSONObject throws if args[1] is
     * absent or not an object, which aborts creation before any native work is queued.
     */
    private static RTCPeerConnection createRTCPeerConnection(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Integer pcId = getPCid(args);
        JSONObject options = args.getJSONObject(1);
        RTCFactory factory = RTCFactory.get();

        return new RTCPeerConnection(pcId, options, factory, callbackContext);
    }

    private static Integer getPCid(JSONArray args) throws JSONException {
        // Every action in register carries the id at args[0].
        return args.getInt(0);
    }

    private RTCPeerConnection(int pcId, JSONObject options, RTCFactory factory, CallbackContext callbackContext) throws JSONException {
        this.pcId = pcId;
        this.options = options;
        this.factory = factory;
        this.callbackContext = callbackContext;

        // The observer must exist before build, because the queued creation passes this field to
        // createPeerConnection.
        this.observer = createObserver();
        build();
    }

    /**
     * ICE servers are parsed before anything is queued, so JSON errors surface as exceptions from
     * the constructor; the native connection itself is created later inside factory.execute, so
     * peerConnection stays null until that work has run.
     */
    private void build() throws JSONException {
        // Build ICE servers
        final List<PeerConnection.IceServer> iceServers;

        // Missing options or an absent iceServers key yields an empty server list.
        if (options != null && options.has("iceServers")) {
            iceServers = iceServersFromPCConfigJSON(options);
        } else {
            iceServers = new ArrayList<PeerConnection.IceServer>();
        }

        factory.execute(new Runnable() {
            @Override
            public void run() {
                PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);

                // Unified Plan semantics match the track-based calls used in this class: addTrack,
                // removeTrack, getSenders and onAddTrack.
                rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
                rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

                peerConnection = factory.createPeerConnection(rtcConfig, observer);
            }
        });

    }

    /**
     * Every operation runs through factory.execute and is skipped when peerConnection is null,
     * either before the creation work from build has run or after close has disposed it. This
     * overload only logs; close uses it because it has no callback.
     */
    private void execute(final Operation op) {
        factory.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    op.run();
                } else {
                    Log.e(TAG, "Operation (" + op.name + ") tries to access disposed peer connection");
                }
            }
        });
    }

    /**
     * Same guard, but the callback of the caller also gets an error, so the JavaScript call still
     * completes when the connection is absent.
     */
    private void execute(final Operation op, final CallbackContext callbackContext) {
        factory.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    op.run();
                } else {
                    Log.e(TAG, "Operation (" + op.name + ") tries to access disposed peer connection");
                    callbackContext.error("Cannot execute operation because peer connection object is not constructed");
                }

            }
        });
    }

    /**
     * Builds one IceServer per array entry, in order. urls is read as a single string; credential
     * and username default to empty strings when absent, so an entry with only urls still produces
     * a server with blank credentials.
     */
    private List<PeerConnection.IceServer> iceServersFromPCConfigJSON(JSONObject json) throws JSONException {
        JSONArray servers = json.getJSONArray("iceServers");
        List<PeerConnection.IceServer> ret = new ArrayList<PeerConnection.IceServer>();
        for (int i = 0; i < servers.length(); ++i) {
            JSONObject server = servers.getJSONObject(i);
            String url = server.getString("urls");
            String credential = server.has("credential") ? server.getString("credential") : "";
            String username = server.has("username") ? server.getString("username") : "";

            ret.add(PeerConnection.IceServer.builder(url).setUsername(username).setPassword(credential).createIceServer());
        }
        return ret;
    }

    /**
     * Each event sent below goes to the creation callback with keepCallback set, so that callback
     * can deliver any number of them. JSON errors are only logged through reportError.
     */
    private PeerConnection.Observer createObserver() {
        return new PeerConnection.Observer() {

            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                try {
                    // The enum name becomes the lowercase hyphenated string used by the web API,
                    // e.g. HAVE_LOCAL_OFFER gives "have-local-offer".
                    PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject()
                            .put("type", "signalingstatechange")
                            .put("signalingState", signalingState.name().replaceAll("_", "-").toLowerCase()));
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                } catch (JSONException e) {
                    reportError(e.toString());
                }
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                try {
                    // Only lowercased here, without replacing underscores, e.g. CONNECTED gives
                    // "connected".
                    PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject()
                            .put("type", "iceconnectionstatechange")
                            .put("iceConnectionState", iceConnectionState.name().toLowerCase()));
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                } catch (JSONException e) {
                    reportError(e.toString());
                }
            }

            @Override
            public void onIceConnectionReceivingChange(boolean b) {
                // do nothing
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                try {
                    PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject()
                            .put("type", "icegatheringstatechange")
                            .put("iceGatheringState", iceGatheringState.name().toLowerCase()));
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                } catch (JSONException e) {
                    reportError(e.toString());
                }
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {

                try {
                    // The candidate is sent in the same shape addIceCandidate reads back:
                    // candidate, sdpMid and sdpMLineIndex.
                    JSONObject candidateJson = new JSONObject();

                    candidateJson.put("candidate", iceCandidate.sdp);
                    candidateJson.put("sdpMid", iceCandidate.sdpMid);
                    candidateJson.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);

                    // The event also carries the local description stored by SignalingSdpObserver,
                    // read at the moment each candidate arrives.
                    PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject()
                            .put("type", "icecandidate")
                            .put("candidate", candidateJson)
                            .put("localDescription", new JSONObject()
                                    .put("type", localDescription.type.canonicalForm())
                                    .put("sdp", localDescription.description)));

                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                    Log.i(TAG, "onIceCandidate " + candidateJson.toString());
                } catch (JSONException e) {
                    reportError(e.toString());
                }
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                //do nothing
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                try {
                    // Each native track is wrapped before toJSON; the counts are used only for the
                    // log line.
                    RTCMediaStream rtcMediaStream = new RTCMediaStream(mediaStream);
                    int audioCount = 0, videoCount = 0;

                    for (AudioTrack track : mediaStream.audioTracks) {
                        audioCount++;
                        rtcMediaStream.addAudioTrack(new RTCMediaStreamTrack(track, null));
                    }

                    for (VideoTrack track : mediaStream.videoTracks) {
                        videoCount++;
                        rtcMediaStream.addVideoTrack(new RTCMediaStreamTrack(track, null, null));
                    }

                    PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject()
                            .put("type", "addstream")
                            .put("stream", rtcMediaStream.toJSON()));
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                    Log.i(TAG, "onAddStream a=" + audioCount + " v=" + videoCount);
                } catch (JSONException e) {
                    reportError(e.toString());
                }
            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                // NOT IMPLEMENT
            }

            @Override
            public void onRenegotiationNeeded() {
                try {
                    PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject()
                            .put("type", "negotiationneeded"));
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                    Log.i(TAG, "onNegotiationNeeded");
                } catch (JSONException e) {
                    reportError(e.toString());
                }

            }

            @Override
            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                try {
                    // Wraps the track of the receiver; the streams array passed with it is not
                    // sent.
                    RTCMediaStreamTrack track = new RTCMediaStreamTrack(rtpReceiver.track());

                    PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject()
                            .put("type", "track")
                            .put("track", track.toJSON()));
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);

                    Log.i(TAG, "onAddTrack " + track.getId() + " " + track.getKind());
                } catch (JSONException e) {
                    reportError(e.toString());
                }
            }
        };
    }

    private void close(final JSONArray args) {
        // Disposing and nulling peerConnection makes every later operation on this instance hit
        // the null guard in execute. The instance itself stays in the map.
        execute(new Operation("close") {
            @Override
            public void run() {
                if(peerConnection != null) {
                    peerConnection.dispose();
                    peerConnection = null;
                }
            }
        });
    }

    private void createAnswer(final JSONArray args, final CallbackContext callbackContext) {
        execute(new Operation("createAnswer") {
            @Override
            public void run() {
                // Both receive flags are set as mandatory constraints, the same pair createOffer
                // uses.
                MediaConstraints sdpMediaConstraints = new MediaConstraints();

                sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                SdpObserver observer = new SignalingSdpObserver(callbackContext);

                peerConnection.createAnswer(observer, sdpMediaConstraints);
            }
        }, callbackContext);
    }

    private void createOffer(final JSONArray args, final CallbackContext callbackContext) {
        // A one-element array lets the operation read a value assigned here after the anonymous
        // class is declared, since captured locals must be final.
        final Boolean[] iceRestart = new Boolean[1];
        // iceRestart is read only when exactly two arguments arrive and args[1] is an object. The
        // value is fetched as a string and parsed, so "true" in any letter case, or a JSON boolean
        // true, enables it; anything else disables it.
        if (args != null && args.length() == 2) {
            try {
                Object objAtIndexOne = args.get(1);
                if (objAtIndexOne != null && objAtIndexOne instanceof JSONObject) {
                    JSONObject opt = args.getJSONObject(1);
                    if (opt.has("iceRestart")) {
                        iceRestart[0] = Boolean.parseBoolean(opt.getString("iceRestart"));
                    }

                }
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
        }
        execute(new Operation("createOffer") {
            @Override
            public void run() {
                MediaConstraints sdpMediaConstraints = new MediaConstraints();

                sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

                // A null entry means the option was absent, so no IceRestart constraint is added.
                if (iceRestart[0] != null && iceRestart[0]) {
                    sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
                }

                SdpObserver observer = new SignalingSdpObserver(callbackContext);
                peerConnection.createOffer(observer, sdpMediaConstraints);
            }
        }, callbackContext);
    }

    private void setRemoteDescription(final JSONArray args, final CallbackContext callbackContext) {
        execute(new Operation("setRemoteDescription") {
            @Override
            public void run() {
                try {
                    // args[1] must hold type and sdp; fromCanonicalForm maps a lowercase string
                    // such as "offer" to the enum.
                    JSONObject o = args.getJSONObject(1);
                    SessionDescription desc = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(o.getString("type")),
                        o.getString("sdp")
                    );

                    SignalingSdpObserver observer = new SignalingSdpObserver(callbackContext, desc, false);
                    peerConnection.setRemoteDescription(observer, desc);
                } catch (JSONException e) {
                    callbackContext.error(e.toString());
                }

            }
        }, callbackContext);

    }

    private void setLocalDescription(final JSONArray args, final CallbackContext callbackContext) {
        execute(new Operation("setLocalDescription") {
            @Override
            public void run() {
                try {
                    JSONObject o = args.getJSONObject(1);
                    SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(o.getString("type"));
                    // A rollback carries no sdp, so the key is not read for it; other types
                    // require it.
                    String sdp = (type.equals(SessionDescription.Type.ROLLBACK)) ? "" : o.getString("sdp");
                    SessionDescription desc = new SessionDescription(type, sdp);

                    // isLocal true makes onSetSuccess store desc as localDescription for later
                    // candidate events.
                    SignalingSdpObserver observer = new SignalingSdpObserver(callbackContext, desc, true);
                    peerConnection.setLocalDescription(observer, desc);
                } catch (JSONException e) {
                    callbackContext.error(e.toString());
                }
            }
        }, callbackContext);
    }

    private void addIceCandidate(final JSONArray args, final CallbackContext callbackContext) {
        execute(new Operation("addIceCandidate") {
            @Override
            public void run() {
                try {
                    JSONObject json = args.getJSONObject(1);
                    Log.i(TAG, "addIceCandidate " + json.toString());
                    // sdpMLineIndex is read as an int; the constructor order is sdpMid, index,
                    // then the candidate text.
                    IceCandidate candidate = new IceCandidate(json.getString("sdpMid"), json.getInt("sdpMLineIndex"), json.getString("candidate"));

                    peerConnection.addIceCandidate(candidate);
                    // Success is sent right after the candidate is handed to the peer connection.
                    callbackContext.success();
                } catch (JSONException e) {
                    callbackContext.error(e.toString());
                }

            }
        }, callbackContext);
    }

    private void addStream(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        execute(new Operation("addStream") {
            @Override
            public void run() {
                try {
                    // args[1] is the id of a stream registered with RTCMediaStream; that id is
                    // also passed as the stream list of every addTrack, so removeStream can find
                    // these senders later.
                    String mediaStreamId = args.getString(1);
                    RTCMediaStream rtcStream = RTCMediaStream.getInstance(mediaStreamId);
                    List<String> streams = Arrays.asList(mediaStreamId);
                    boolean allAudioAdded = true;
                    boolean allVideoAdded = true;

                    // Audio tracks are added before video tracks, each as its own sender.
                    for (AudioTrack track : rtcStream.stream.audioTracks) {
                        RtpSender sender = peerConnection.addTrack(track, streams);
                        allAudioAdded = allAudioAdded && (sender != null);
                    }

                    for (VideoTrack track: rtcStream.stream.videoTracks) {
                        RtpSender sender = peerConnection.addTrack(track, streams);
                        allVideoAdded = allVideoAdded && (sender != null);
                    }
                    // allAudioAdded and allVideoAdded record whether every addTrack returned a
                    // sender; they are only logged, and the callback reports success either way.
                    Log.d(TAG, "addStream " + mediaStreamId +" " + (allAudioAdded && allVideoAdded));

                    callbackContext.success();
                } catch (JSONException e) {
                    callbackContext.error(e.toString());
                }
            }
        }, callbackContext);
    }

    /**
     * args[1] is a media stream id; every sender that addStream added with that id is removed.
     */
    private void removeStream(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        execute(new Operation("removeStream") {
            @Override
            public void run() {
                try {
                    String mediaStreamId = args.getString(1);

                    // A sender whose stream list names the id is removed even if it also lists
                    // other stream ids.
                    for (RtpSender sender : peerConnection.getSenders()) {
                        if (sender.getStreams().contains(mediaStreamId)) {
                            peerConnection.removeTrack(sender);
                        }
                    }
                    callbackContext.success();
                } catch (JSONException e) {
                    callbackContext.error(e.toString());
                }
            }
        }, callbackContext);
    }

    /**
     * Errors inside observer callbacks are written to the log only; nothing reaches JavaScript.
     */
    private void reportError(String message) {
        Log.e(TAG, message);
    }
}
