package com.sylelia.cordova.plugin.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

/**
 * One shared PeerConnectionFactory, and the one background thread on which every native call
 * runs, in the order the tasks were queued.
 */
public class RTCFactory {
    private static RTCFactory instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();

    /**
     * The first call builds the factory, so PeerConnectionFactory.initialize must have run.
     */
    public static synchronized RTCFactory get() {
        if (instance == null) {
            instance = new RTCFactory();
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return factory.createPeerConnection(rtcConfig, observer);
    }
}
