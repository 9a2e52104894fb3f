// Stand-in for org.webrtc's VideoSource (the WebRTC engine is native code that can't load here): a type only, no video is captured.
package org.webrtc;

public class VideoSource {
}
