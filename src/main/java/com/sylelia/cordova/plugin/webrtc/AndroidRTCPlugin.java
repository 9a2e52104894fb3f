package com.sylelia.cordova.plugin.webrtc;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.webrtc.PeerConnectionFactory;

/**
 * The class Cordova loads for the feature AndroidRTCPlugin. Each action the page calls through
 * cordova.exec is looked up among the handlers the plugin's classes register.
 */
public class AndroidRTCPlugin extends CordovaPlugin {
    private static boolean webrtcInitialized = false;

    private final Map<String, ActionHandler> actions = new HashMap<String, ActionHandler>();

    public interface ActionHandler {
        void handle(JSONArray args, CallbackContext callbackContext) throws JSONException;
    }

    public static String getTag(String name) {
        return "AndroidRTCPlugin." + name;
    }

    /**
     * The WebRTC library is initialised once per process, before RTCFactory builds its factory.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        synchronized (AndroidRTCPlugin.class) {
            if (!webrtcInitialized) {
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                        .builder(webView.getContext().getApplicationContext())
                        .createInitializationOptions());
                webrtcInitialized = true;
            }
        }
        RTCPeerConnection.register(this, cordova, webView);
    }

    public void registerAction(String action, ActionHandler handler) {
        actions.put(action, handler);
    }

    /**
     * Returns false for an action nobody registered, so Cordova answers INVALID_ACTION.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        ActionHandler handler = actions.get(action);
        if (handler == null) {
            return false;
        }
        handler.handle(args, callbackContext);
        return true;
    }
}
