package com.sylelia.cordova.plugin.webrtc;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start. Does the host's part and no more: loads the plugin through Cordova's own
 * PluginManager, sends the page's calls read from the file that -Dcalls names (one a line: the
 * action, then its JSON args array) and prints each result the page would receive.
 */
@RunWith(RobolectricTestRunner.class)
public class PageExample {
    /**
     * A web view whose context is the application; the caller decides what sendPluginResult does.
     */
    static CordovaWebView webView() {
        CordovaWebView webView = mock(CordovaWebView.class);
        when(webView.getContext()).thenReturn(RuntimeEnvironment.getApplication());
        return webView;
    }

    static PluginManager load(CordovaWebView webView) {
        return new PluginManager(webView, null, Arrays.asList(
                new PluginEntry("AndroidRTCPlugin", AndroidRTCPlugin.class.getName(), false)));
    }

    /**
     * Returns once every task queued on the factory's thread so far has run.
     */
    static void waitForFactory() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        RTCFactory.get().execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("The factory's thread did not finish its tasks in 10 seconds");
        }
    }

    @Test
    public void run() throws Exception {
        CordovaWebView webView = webView();
        doAnswer(new Answer<Void>() {
            @Override
            public Void answer(InvocationOnMock invocation) {
                PluginResult result = invocation.getArgument(0);
                System.out.println("  " + invocation.getArgument(1) + " " + PluginResult.Status.values()[result.getStatus()]
                        + (result.getKeepCallback() ? " keepCallback " : " ") + result.getMessage());
                return null;
            }
        }).when(webView).sendPluginResult(any(PluginResult.class), anyString());
        PluginManager pluginManager = load(webView);

        int callbackId = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] call = line.trim().split("\\s+", 2);
            String id = "AndroidRTCPlugin" + (++callbackId);
            System.out.println(id + " " + line);
            pluginManager.exec("AndroidRTCPlugin", call[0], id, call[1]);
            waitForFactory();
        }
    }
}
