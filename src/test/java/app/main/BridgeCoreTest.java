package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BridgeCoreTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Bridge.start();
    }

    private void waitForGestureToLapse() {
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    }

    @Test
    public void anEnabledMethodReachesItsHandler() throws Exception {
        JSONObject reply = Bridge.call(activity, "app.getVersion", "{}");
        assertTrue(reply.getBoolean("ok"));
        assertEquals("1.0.5", reply.getJSONObject("data").getString("version"));
    }

    @Test
    public void requestsAreRefusedWithTheirCodes() throws Exception {
        assertEquals("INVALID_ARGUMENT", Bridge.code(Bridge.raw(activity, "{not json", "")));
        assertEquals("INVALID_ARGUMENT", Bridge.code(Bridge.raw(activity, "{\"requestId\":\"x1\",\"method\":\"\"}", "x1")));
        assertEquals("CAPABILITY_DISABLED", Bridge.code(Bridge.call(activity, "clipboard.read", "{}")));
        assertEquals("CAPABILITY_UNAVAILABLE", Bridge.code(Bridge.call(activity, "core.unknown", "{}")));
        assertEquals("CAPABILITY_UNAVAILABLE", Bridge.code(Bridge.call(activity, "voice.start", "{}")));
        waitForGestureToLapse();
        assertEquals("USER_GESTURE_REQUIRED", Bridge.code(Bridge.call(activity, "ui.toast", "{\"message\":\"hi\"}")));
        Bridge.tap(activity);
        assertTrue(Bridge.call(activity, "ui.toast", "{\"message\":\"hi\"}").getBoolean("ok"));
    }

    @Test
    public void onlyAllowedHttpsPagesMayCall() throws Exception {
        // A frame on an allowed page sees the interface but not the secret the main frame's SDK holds.
        NativeBridge bridge = (NativeBridge) shadowOf(activity.webView).getJavascriptInterface("__AppNativeJava");
        bridge.invoke("{\"requestId\":\"f1\",\"method\":\"app.getVersion\",\"payload\":{}}", null);
        assertEquals("CAPABILITY_DISABLED", Bridge.code(Bridge.call(activity, "clipboard.read", "{}")));
        assertTrue(RecordingWebView.SCRIPTS.stream().noneMatch(s -> s.contains("\"f1\"")));
        activity.webView.loadUrl("https://elsewhere.example/");
        assertEquals("ORIGIN_NOT_ALLOWED", Bridge.code(Bridge.call(activity, "app.getVersion", "{}")));
    }

    @Test
    public void pendingCallsConflictTimeOutAndCancel() throws Exception {
        Bridge.tap(activity);
        Bridge.send(activity, "{\"requestId\":\"c1\",\"method\":\"ui.confirm\",\"timeoutMs\":1000,\"payload\":{\"message\":\"Sure?\"}}");
        ShadowLooper.idleMainLooper();
        assertEquals("CONFLICT", Bridge.code(Bridge.raw(activity, "{\"requestId\":\"c1\",\"method\":\"ui.confirm\",\"payload\":{}}", "c1")));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("TIMEOUT", Bridge.code(waitFor("c1")));

        Bridge.send(activity, "{\"requestId\":\"c2\",\"method\":\"ui.confirm\",\"payload\":{\"message\":\"Sure?\"}}");
        ShadowLooper.idleMainLooper();
        JSONObject cancel = Bridge.call(activity, "core.cancel", "{\"requestId\":\"c2\"}");
        assertTrue(cancel.getJSONObject("data").getBoolean("cancelled"));
        assertEquals("CANCELLED", Bridge.code(waitFor("c2")));
    }

    private JSONObject waitFor(String id) throws Exception {
        return Bridge.raw(activity, "{\"requestId\":\"" + id + "-probe\",\"method\":\"core.initialize\"}", id);
    }

    @Test
    public void coreMethodsDescribeTheBridge() throws Exception {
        JSONObject init = Bridge.call(activity, "core.initialize", "{}").getJSONObject("data");
        assertEquals("android", init.getString("platform"));
        assertTrue(init.getJSONObject("capabilities").getBoolean("localDatabase"));
        assertTrue(Bridge.call(activity, "core.getCapabilities", "{}").getJSONObject("data").has("camera.direct"));
        assertTrue(Bridge.call(activity, "core.supports", "{\"method\":\"files.open\"}").getJSONObject("data").getBoolean("supported"));
        assertFalse(Bridge.call(activity, "core.supports", "{\"method\":\"tts.speak\"}").getJSONObject("data").getBoolean("supported"));
        assertTrue(Bridge.call(activity, "core.hasExperience", "{\"key\":\"forms.automaticEnhancement\"}").getJSONObject("data").getBoolean("enabled"));
        assertTrue(Bridge.call(activity, "core.getExperience", "{}").getJSONObject("data").getJSONObject("experience").has("features"));
        // The shipped config turns debug off.
        assertEquals("CAPABILITY_DISABLED", Bridge.code(Bridge.call(activity, "debug.getBridgeInfo", "{}")));
    }

    @Test
    public void theSdkIsInjectedAfterEachPageAndFormsAreEnhancedOnce() {
        android.webkit.WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        client.onPageFinished(activity.webView, "https://app-home.example/page");
        client.onPageFinished(activity.webView, "https://app-home.example/other");
        ShadowLooper.idleMainLooper();
        long sdk = RecordingWebView.SCRIPTS.stream().filter(s -> s.contains("g.AppNative = {") && s.contains("window.AppNativeReady=true")).count();
        long enhancement = RecordingWebView.SCRIPTS.stream().filter(s -> s.contains("__AppNativeEnhanceInstalled")).count();
        assertEquals(2, sdk);
        String secret = "window.__AppNativeSecret=" + JSONObject.quote(activity.nativeController.bridgeSecret);
        assertTrue(RecordingWebView.SCRIPTS.stream().anyMatch(s -> s.startsWith(secret) && s.contains("g.AppNative = {")));
        assertEquals(1, enhancement);
    }

    @Test
    public void lifecycleAndNavigationReachThePageAsEvents() {
        activity.onPause();
        activity.onResume();
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-home.example/p/7")));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(Bridge.emitted("pause", "{}"));
        assertTrue(Bridge.emitted("background", "{}"));
        assertTrue(Bridge.emitted("foreground", "{}"));
        assertTrue(Bridge.emitted("resume", "{}"));
        assertTrue(Bridge.emitted("deepLink", "https:\\/\\/app-home.example\\/p\\/7"));
        assertTrue(Bridge.emitted("backButton", "{}"));
    }
}
