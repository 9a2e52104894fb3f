// Stand-in for org.webrtc's AudioSource (the WebRTC engine is native code that can't load here): a type only, no audio is captured.
package org.webrtc;

public class AudioSource {
}
