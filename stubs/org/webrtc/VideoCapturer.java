// Stand-in for org.webrtc's VideoCapturer (the WebRTC engine is native code that can't load here): a type only, no camera is opened.
package org.webrtc;

public interface VideoCapturer {
}
