/*
 * Checks each plugin action end to end against the org.webrtc PeerConnection these tests run with.
 * setUp records every result the plugin sends, in a list per callback id. exec sends one call and
 * waits for the factory's thread; message and reply then require exactly one result and unwrap it.
 * connect remembers which callback built each connection, so events can later read back everything
 * pushed on it. Tests compare exact SDP and event text, so they depend on the event order and
 * fixed lines that PeerConnection writes.
 */
package com.sylelia.cordova.plugin.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test sends the page's calls through Cordova's PluginManager, as cordova.exec does. The
 * connection registry is static, so every connection gets an id no other test uses.
 */
@RunWith(RobolectricTestRunner.class)
public class RTCPeerConnectionTest {
    /**
     * Static so it keeps counting across the fresh instance JUnit makes for each test. connect and
     * the JSON_EXCEPTION test both increment it before use, so the first id is 1.
     */
    private static int lastPcId = 0;

    private CordovaWebView webView;
    private PluginManager pluginManager;
    /**
     * Every result sent to each callback id, in arrival order, including keepCallback results;
     * filled by the answer in setUp.
     */
    private final Map<String, List<PluginResult>> results = new HashMap<String, List<PluginResult>>();
    /**
     * Maps a connection id to the callback id of the call that built it; events reads it.
     */
    private final Map<Integer, String> eventCallbacks = new HashMap<Integer, String>();
    /**
     * Numbers the callback ids call1, call2 and so on. exec increments it before use, so after a
     * call it names that call's id.
     */
    private int calls = 0;

    @Before
    public void setUp() {
        webView = PageExample.webView();
        doAnswer(new Answer<Void>() {
            @Override
            public Void answer(InvocationOnMock invocation) {
                String callbackId = invocation.getArgument(1);
                // results gives a new list for an id not seen yet; putting it back makes that list
                // the stored one before the add.
                results.put(callbackId, results(callbackId));
                results.get(callbackId).add((PluginResult) invocation.getArgument(0));
                return null;
            }
        }).when(webView).sendPluginResult(any(PluginResult.class), anyString());
        pluginManager = PageExample.load(webView);
    }

    /**
     * Sends the call and returns the results its callback received.
     */
    private List<PluginResult> exec(String action, Object... args) throws Exception {
        // The arguments become one JSON array text, the form PluginManager.exec takes; JSONObject
        // arguments stay nested objects in it.
        pluginManager.exec("AndroidRTCPlugin", action, "call" + (++calls), new JSONArray(Arrays.asList(args)).toString());
        // Results from tasks queued on the factory's thread only arrive after those tasks run, so
        // reading before this wait could see none.
        PageExample.waitForFactory();
        // Gives an empty list when nothing was sent, which closeEndsTheConnection relies on.
        return results("call" + calls);
    }

    private List<PluginResult> results(String callbackId) {
        return results.containsKey(callbackId) ? results.get(callbackId) : new ArrayList<PluginResult>();
    }

    /**
     * Sends the call and returns the message of its one result, which has the given status.
     */
    private String message(Status status, String action, Object... args) throws Exception {
        List<PluginResult> results = exec(action, args);
        assertEquals(1, results.size());
        // getStatus returns an int, so the enum is compared by its ordinal.
        assertEquals(status.ordinal(), results.get(0).getStatus());
        return results.get(0).getMessage();
    }

    private JSONObject reply(String action, Object... args) throws Exception {
        // An OK reply carries the JSON object as text, which is parsed back here.
        return new JSONObject(message(Status.OK, action, args));
    }

    /**
     * Builds a connection with a new id and returns that id.
     */
    private int connect(JSONObject options) throws Exception {
        // message requires exactly one result, so any event sent on this callback during
        // construction would fail here.
        message(Status.OK, "new_RTCPeerConnection", ++lastPcId, options);
        // calls now names the callback id just used for new_RTCPeerConnection.
        eventCallbacks.put(lastPcId, "call" + calls);
        return lastPcId;
    }

    /**
     * The messages on the callback that built connection pcId: its "OK", then its events.
     */
    private String events(int pcId) {
        String events = "";
        for (PluginResult result : results(eventCallbacks.get(pcId))) {
            // A plain string message arrives JSON-quoted, so the text starts with "OK" in quotes,
            // then one event per line, each ending in a newline.
            events += result.getMessage() + "\n";
        }
        return events;
    }

    /**
     * A remote offer of one audio track in stream streamId.
     */
    private static JSONObject offer(String streamId) throws Exception {
        // One audio section with mid 0 and msid "streamId streamId-audio". Setting it remotely
        // yields stream streamId with audio track streamId-audio. Its payload type 111 differs
        // from the 96 that answers write.
        return new JSONObject().put("sdp", "v=0\r\ns=-\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
                + "a=mid:0\r\na=msid:" + streamId + " " + streamId + "-audio\r\n").put("type", "offer");
    }

    @Test
    public void newConnectionSendsItsEventsOnItsCallback() throws Exception {
        int pc = connect(new JSONObject().put("iceServers", new JSONArray().put(
                new JSONObject().put("urls", "stun:localhost:3478").put("username", "u").put("credential", "c"))));
        reply("RTCPeerConnection_setRemoteDescription", pc, offer("new"));
        // Only the first event after "OK" is checked: the remote offer moves the state to
        // have-remote-offer.
        assertTrue(events(pc).startsWith("\"OK\"\n{\"type\":\"signalingstatechange\",\"signalingState\":\"have-remote-offer\"}\n"));
    }

    @Test
    public void createOfferRestartsIceOnlyWhenAsked() throws Exception {
        int pc = connect(new JSONObject());
        JSONObject first = reply("RTCPeerConnection_createOffer", pc, new JSONObject());
        JSONObject same = reply("RTCPeerConnection_createOffer", pc, new JSONObject().put("iceRestart", false));
        JSONObject restarted = reply("RTCPeerConnection_createOffer", pc, new JSONObject().put("iceRestart", true));
        assertEquals("offer", first.getString("type"));
        // PeerConnection adds a receive-only section only for a kind that the constraints ask to
        // receive and that no sender covers. Seeing both sections means both kinds were requested
        // on a connection with no tracks.
        assertTrue(first.getString("sdp").contains("m=audio") && first.getString("sdp").contains("m=video"));
        // The text is the same because only an ICE restart draws a new ufrag and pwd, and the port
        // stays fixed per connection; the restarted offer differs through its new credentials.
        assertEquals(first.getString("sdp"), same.getString("sdp"));
        assertNotEquals(first.getString("sdp"), restarted.getString("sdp"));
    }

    @Test
    public void createAnswerNeedsARemoteOffer() throws Exception {
        int pc = connect(new JSONObject());
        // Refused while stable. The same connection then answers once the remote offer moves it to
        // have-remote-offer.
        message(Status.ERROR, "RTCPeerConnection_createAnswer", pc);
        reply("RTCPeerConnection_setRemoteDescription", pc, offer("answered"));
        JSONObject answer = reply("RTCPeerConnection_createAnswer", pc);
        assertEquals("answer", answer.getString("type"));
        // The answer writes payload 96 for the mid 0 section whatever the offer listed. It writes
        // recvonly because the connection has no audio sender.
        assertTrue(answer.getString("sdp").contains("m=audio 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0"));
        assertTrue(answer.getString("sdp").contains("a=mid:0\r\na=recvonly"));
    }

    @Test
    public void setLocalDescriptionGathersCandidatesAndRollsBack() throws Exception {
        int pc = connect(new JSONObject());
        JSONObject offer = reply("RTCPeerConnection_createOffer", pc, new JSONObject());
        // The reply echoes the description that was set.
        assertEquals(offer.toString(), reply("RTCPeerConnection_setLocalDescription", pc, offer).toString());
        // There is one candidate per section of the offer, on a port drawn at random, so only the
        // fixed prefix is matched.
        assertTrue(events(pc).contains("{\"type\":\"icecandidate\",\"candidate\":{\"candidate\":\"candidate:1 1 udp 2122260223 127.0.0.1 "));
        // The second section, mid 1 at index 1, gives the last candidate. Each icecandidate event
        // also carries the local description that was set.
        assertTrue(events(pc).contains("\"sdpMid\":\"1\",\"sdpMLineIndex\":1},\"localDescription\":"
                + new JSONObject().put("type", "offer").put("sdp", offer.getString("sdp"))));
        JSONObject rollback = reply("RTCPeerConnection_setLocalDescription", pc, new JSONObject().put("type", "rollback"));
        // A rollback sets no description, and the reply for it has an empty sdp and an empty type.
        assertEquals("{\"sdp\":\"\",\"type\":\"\"}", rollback.toString());
        // Rolling back the local offer returns the state to stable, which is the last event.
        assertTrue(events(pc).endsWith("{\"type\":\"signalingstatechange\",\"signalingState\":\"stable\"}\n"));
    }

    @Test
    public void setRemoteDescriptionAddsItsStreams() throws Exception {
        int pc = connect(new JSONObject());
        JSONObject offer = offer("remote");
        assertEquals(offer.toString(), reply("RTCPeerConnection_setRemoteDescription", pc, offer).toString());
        // All new streams are announced before any track, so addstream comes ahead of track.
        assertTrue(events(pc).contains("{\"type\":\"addstream\",\"stream\":{\"id\":\"remote\",\"audioTracks\":[{\"id\":\"remote-audio\",\"kind\":\"audio\"}],\"videoTracks\":[]}}\n"
                + "{\"type\":\"track\",\"track\":{\"id\":\"remote-audio\",\"kind\":\"audio\"}}"));
    }

    @Test
    public void setRemoteDescriptionRefusesAnAnswerWhenStable() throws Exception {
        int pc = connect(new JSONObject());
        // An answer while stable fails the signaling check. The error names the state, and the SDP
        // is never parsed, so no stream is added.
        String message = message(Status.ERROR, "RTCPeerConnection_setRemoteDescription", pc, offer("early").put("type", "answer"));
        assertTrue(message, message.contains("STABLE"));
        assertFalse(events(pc).contains("addstream"));
    }

    @Test
    public void addIceCandidateConnectsOnceBothDescriptionsAreSet() throws Exception {
        int pc = connect(new JSONObject());
        reply("RTCPeerConnection_setRemoteDescription", pc, offer("ice"));
        reply("RTCPeerConnection_setLocalDescription", pc, reply("RTCPeerConnection_createAnswer", pc));
        JSONObject candidate = new JSONObject().put("sdpMLineIndex", 0).put("candidate", "candidate:1 1 udp 1 127.0.0.1 9 typ host");
        // A candidate without sdpMid is refused. No checking event follows, although the
        // connection would report checking for any candidate it accepted at this point.
        assertTrue(message(Status.ERROR, "RTCPeerConnection_addIceCandidate", pc, candidate).contains("sdpMid"));
        assertFalse(events(pc).contains("checking"));
        // put changes candidate in place and returns it, so this resends the same candidate with
        // sdpMid 0.
        message(Status.OK, "RTCPeerConnection_addIceCandidate", pc, candidate.put("sdpMid", "0"));
        // The first accepted candidate after both descriptions are set gives checking, then
        // connected.
        assertTrue(events(pc).endsWith("\"iceConnectionState\":\"checking\"}\n"
                + "{\"type\":\"iceconnectionstatechange\",\"iceConnectionState\":\"connected\"}\n"));
    }

    @Test
    public void addStreamSendsTheStreamInTheNextOffer() throws Exception {
        int receiving = connect(new JSONObject());
        int sending = connect(new JSONObject());
        reply("RTCPeerConnection_setRemoteDescription", receiving, offer("forwarded"));
        // The stream that the receiving connection registered under forwarded is looked up by its
        // id and sent on a second connection.
        message(Status.OK, "RTCPeerConnection_addStream", sending, "forwarded");
        assertTrue(events(sending).contains("negotiationneeded"));
        String sdp = reply("RTCPeerConnection_createOffer", sending, new JSONObject()).getString("sdp");
        // The sender's audio section comes first with sendrecv and its msid, followed by the
        // receive-only video section.
        assertTrue(sdp.contains("a=sendrecv\r\na=msid:forwarded forwarded-audio\r\nm=video"));
    }

    @Test
    public void removeStreamTakesTheStreamOutOfTheNextOffer() throws Exception {
        int receiving = connect(new JSONObject());
        int sending = connect(new JSONObject());
        reply("RTCPeerConnection_setRemoteDescription", receiving, offer("removed"));
        message(Status.OK, "RTCPeerConnection_addStream", sending, "removed");
        message(Status.OK, "RTCPeerConnection_removeStream", sending, "removed");
        String sdp = reply("RTCPeerConnection_createOffer", sending, new JSONObject()).getString("sdp");
        assertFalse(sdp, sdp.contains("removed"));
        // There is exactly one negotiationneeded for the add and one for the remove, with nothing
        // after them.
        assertTrue(events(sending).endsWith("\"OK\"\n{\"type\":\"negotiationneeded\"}\n{\"type\":\"negotiationneeded\"}\n"));
    }

    @Test
    public void closeEndsTheConnection() throws Exception {
        int pc = connect(new JSONObject());
        // close sends no result of its own; its effects show only as events on the connection's
        // callback.
        assertTrue(exec("RTCPeerConnection_close", pc).isEmpty());
        assertTrue(events(pc).endsWith("\"iceConnectionState\":\"closed\"}\n{\"type\":\"signalingstatechange\",\"signalingState\":\"closed\"}\n"));
        // A later call on the closed id is refused with an error saying the connection is not
        // constructed.
        assertTrue(message(Status.ERROR, "RTCPeerConnection_createOffer", pc, new JSONObject()).contains("not constructed"));
    }

    @Test
    public void unknownActionsAndMissingOptionsAreRefused() throws Exception {
        // An action no handler registered makes execute return false, which Cordova answers with
        // INVALID_ACTION.
        message(Status.INVALID_ACTION, "RTCPeerConnection_createDataChannel", connect(new JSONObject()));
        // Without the options argument a JSONException reaches PluginManager, which answers
        // JSON_EXCEPTION. The id is still drawn, so no later test reuses it.
        message(Status.JSON_EXCEPTION, "new_RTCPeerConnection", ++lastPcId);
    }
}
