/*
 * Robolectric tests start MainActivity and check that its bridge loads the bundled web page and
 * registers the Volumes plugin. Plugin calls go through call(), which injects a JSON message into
 * the WebView's androidBridge interface and returns the script the bridge evaluates in reply. The
 * last test calls Volumes directly to pin down how a value in tenths maps to a stream level.
 */
package com.melmetor.radreisefreunde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import com.fenratec.capacitor.volumes.Volumes;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private Bridge bridge;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
    }

    // Posts a call as native-bridge.js does and returns the script that the bridge evaluates in reply.
    private String call(String method, String options) throws InterruptedException {
        ShadowWebView webView = shadowOf(bridge.getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"Volumes\",\"methodName\":\"" + method + "\",\"options\":" + options + "}"
        );
        CountDownLatch done = new CountDownLatch(1);
        // The message is handled on the bridge's own thread, so a countdown queued behind it and
        // awaited here ensures the call has finished before its reply is read.
        bridge.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Running pending main-looper tasks lets any reply queued there be evaluated before the
        // last script is read.
        shadowOf(Looper.getMainLooper()).idle();
        return webView.getLastEvaluatedJavascript();
    }

    @Test
    public void startsTheBridgeWithTheVolumesPlugin() throws Exception {
        assertNotNull(bridge);
        assertEquals(bridge.getLocalUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertNotNull(activity.getAssets().open("public/index.html"));
        assertNotNull(bridge.getPlugin("Volumes"));
    }

    @Test
    public void getVolumeLevelReadsTheGivenStreamOrStream3() throws Exception {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Streams 4 and 3 get different levels, so the second call proves that empty options fall
        // back to stream 3.
        audio.setStreamVolume(4, 2, 0);
        audio.setStreamVolume(3, 11, 0);
        assertTrue(call("getVolumeLevel", "{\"type\":4}").contains("\"success\":true,\"data\":{\"value\":2}"));
        assertTrue(call("getVolumeLevel", "{}").contains("\"data\":{\"value\":11}"));
    }

    @Test
    public void setVolumeLevelMapsTenthsOntoTheStreamRoundingUp() throws Exception {
        // With the stream maximum of 15, value 5 gives 5 × 15 / 10 = 7.5, which rounds up to 8.
        assertTrue(call("setVolumeLevel", "{\"type\":3,\"value\":5}").contains("\"success\":true"));
        assertTrue(call("getVolumeLevel", "{\"type\":3}").contains("\"data\":{\"value\":8}"));
    }

    @Test
    public void volumesReadsAndSetsStreamsOnTheAppContext() {
        Volumes volumes = new Volumes(activity);
        assertEquals(15, volumes.getVolumeMaxLevel(3));
        // The direct call returns the stream level it applied, 8 here.
        assertEquals(8, volumes.setVolumeLevel(3, 5));
        assertEquals(8, volumes.getVolumeLevel(3));
    }
}
