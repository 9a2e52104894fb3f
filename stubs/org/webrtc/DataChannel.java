// Stand-in for org.webrtc's DataChannel (the WebRTC engine is native code that can't load here): a type only, no data channel is opened.
package org.webrtc;

public class DataChannel {
}
