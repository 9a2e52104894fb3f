// Stand-in for org.webrtc's SdpObserver (the WebRTC engine is native code that can't load here): the result of a create or set call.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
