/*
 * Connects a WebView page to native Android capabilities through a single request path. The
 * constructor builds the handlers and puts them in an ordered capability registry. attachBridge
 * opens a message channel, and injectSdk loads the bundled script, which carries a per-instance
 * secret. Each incoming request goes through handleRaw, which checks the page origin, parses the
 * request, handles cancellation, rejects duplicate ids, schedules a timeout and then calls
 * dispatch. dispatch applies the allow-list and user-gesture rules and routes the request to the
 * first capability that accepts the method. Results and lifecycle events go back to the page as
 * script calls or message replies, and the script work runs on the main-looper handler.
 */
package app.main;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import app.compat.JsonUtils;

public final class AppNativeController {
    private static final int MAX_PAYLOAD_CHARS = 65536;
    /**
     * Gesture freshness window in milliseconds: a tap marked at elapsed time 10000 counts until
     * 13000 inclusive, since the check uses <=.
     */
    private static final long GESTURE_WINDOW_MS = 3000L;
    private static final String API_VERSION = "1";
    private final MainActivity activity;
    private final WebView webView;
    private final AppNativeConfig config;
    /**
     * Main-looper handler: SDK evaluation, emitted events and request timeouts are all posted
     * here, because WebView script calls belong on the UI thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PermissionHandler permissionHandler;
    private final SystemInfoModule deviceHandler;
    private final UiHandler uiHandler;
    private final BluetoothNfcHandler connectivityHandler;
    private final AudioLocationHandler audioLocationHandler;
    private final ShareHandler shareHandler;
    private final DisabledPlatformCapability platformHandler;
    private final DisabledCapabilityHandler imageHandler;
    private final DisabledNativeCapability videoHandler;
    private final VoiceCommandStub voiceHandler;
    /**
     * The ordered list that dispatch walks; the first handler whose supports returns true gets the
     * request.
     */
    final ActiveCounter capabilityRegistry;
    private final WebViewBinding enhancementEngine;
    private final LocalDatabaseManager localDatabaseEngine;
    private final OutboxSyncEngine offlineSyncEngine;
    private final ExperienceProvider experienceConfig;
    private final AppNativeShellCoordinator shellCoordinator;
    /**
     * In-flight requests keyed by requestId; putIfAbsent in handleRaw rejects a second request
     * with the same id, and onDestroy completes every entry with CANCELLED.
     */
    final Map<String, PendingNativeCall> pendingRequests = new ConcurrentHashMap<>();
    /**
     * WebView shows the JavaScript interface to every frame, so it answers only calls that carry
     * this secret, which the SDK script hands to the main frame alone.
     */
    final String bridgeSecret = UUID.randomUUID().toString();
    /**
     * Set from the launch intent's data URI, or by the first non-null onNewDeepLink when the
     * launch had none; later links do not overwrite it.
     */
    String initialDeepLink;
    /**
     * SystemClock.elapsedRealtime value of the last marked tap; it stays 0 until markUserGesture
     * runs.
     */
    private long lastGestureAt;

    /**
     * Order matters: experienceConfig is loaded before the shell coordinator and enhancement
     * engine that take it, and permissionHandler exists before the connectivity, audio, camera and
     * scanner handlers that receive it.
     */
    public AppNativeController(
            final MainActivity activity,
            final WebView webView,
            final AppNativeConfig config) {
        this.activity = activity;
        this.webView = webView;
        this.config = config;
        this.experienceConfig = ExperienceProvider.load(activity);
        this.shellCoordinator = new AppNativeShellCoordinator(
                activity,
                webView,
                experienceConfig,
                new NativeWebViewClient(this));
        this.enhancementEngine = new WebViewBinding(webView, experienceConfig);
        this.localDatabaseEngine = new LocalDatabaseManager(activity, config);
        this.offlineSyncEngine = new OutboxSyncEngine(activity, config);
        final Intent launchIntent = activity.getIntent();
        if (launchIntent != null && launchIntent.getData() != null) {
            this.initialDeepLink = launchIntent.getData().toString();
        }
        // One file bridge is shared by the audio, share, file/media and camera handlers.
        final NativeFileBridge fileAccess = new NativeFileBridge(activity);
        this.permissionHandler = new PermissionHandler(activity, config, new NativeWebViewClient(this));
        this.deviceHandler = new SystemInfoModule(activity, new NativeWebViewClient(this));
        this.uiHandler = new UiHandler(activity);
        this.connectivityHandler = new BluetoothNfcHandler(activity, config, permissionHandler, new NativeWebViewClient(this));
        this.audioLocationHandler = new AudioLocationHandler(activity, config, permissionHandler, fileAccess);
        this.shareHandler = new ShareHandler(activity, fileAccess, new NativeWebViewClient(this));
        this.platformHandler = new DisabledPlatformCapability();
        this.imageHandler = new DisabledCapabilityHandler();
        this.videoHandler = new DisabledNativeCapability();
        this.voiceHandler = new VoiceCommandStub();
        // The launch intent is passed to the share handler once here; later intents arrive through
        // onNewIntent.
        shareHandler.handleIntent(launchIntent);
        final NativeActionHandler uiActionHandler = new NativeActionHandler(
                activity,
                webView,
                experienceConfig,
                shellCoordinator,
                uiHandler,
                deviceHandler,
                new AppVersionStore(this));

        // Position in this list decides which handler wins when several support the same method,
        // because dispatch stops at the first match.
        capabilityRegistry = new ActiveCounter(Arrays.asList(
                new CapabilityRouter(4, uiActionHandler),
                new NativeBridgeHandler(config, experienceConfig, new NativeWebViewClient(this), 0),
                new NativeBridgeHandler2(0, activity, config),
                new NativeBridgeHandler2(1, localDatabaseEngine, offlineSyncEngine),
                permissionHandler,
                deviceHandler,
                uiHandler,
                shareHandler,
                platformHandler,
                imageHandler,
                videoHandler,
                connectivityHandler,
                new FileMediaHandler(activity, fileAccess, 0),
                new FileMediaHandler(activity, fileAccess, 1),
                new CameraCapabilityHandler(activity, config, permissionHandler, fileAccess),
                new ScannerBridge(activity, config, permissionHandler),
                audioLocationHandler,
                voiceHandler,
                new CapabilityRouter(2, activity),
                new GoogleAuthHandler(activity),
                new NativeBridgeHandler(activity),
                new NativeBridgeHandler2(2, activity, permissionHandler),
                new CapabilityRouter(0, activity),
                new CapabilityRouter(3, activity),
                new CapabilityRouter(1, activity),
                new NativeBridgeHandler(config, experienceConfig, webView, 1)));
    }

    public AppNativeShellCoordinator shellCoordinator() {
        return shellCoordinator;
    }

    /**
     * Prefers the origin-restricted web message listener; the named JavaScript interface is used
     * when the feature is missing or the activity supplies no allowed origins.
     */
    public void attachBridge() {
        final HashSet<String> allowedOrigins = activity.buildAllowedOrigins();
        if (WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER") && !allowedOrigins.isEmpty()) {
            WebViewCompat.addWebMessageListener(webView, "appNativeBridge", allowedOrigins, new NativeWebViewClient(this));
        } else {
            webView.addJavascriptInterface(new NativeBridge(this), "__AppNativeJava");
        }
    }

    /**
     * Reads the asset in 4096-byte chunks until read returns -1, decodes it as UTF-8 and posts the
     * evaluation to the main thread. Any read failure is swallowed, so no SDK and no ready signal
     * reach the page, but the form-enhancement step below still runs.
     */
    public void injectSdk() {
        try (InputStream input = activity.getAssets().open("appnative.js")) {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            final String sdk = output.toString(StandardCharsets.UTF_8.name());
            mainHandler.post(new NativeControllerTask(this, sdk, 0));
        } catch (Exception ignored) {
        }
        final WebViewBinding enhancementEngine = this.enhancementEngine;
        // Automatic form enhancement is applied once per controller.
        if (!enhancementEngine.injected
                && enhancementEngine.nativeBridge.isFeatureEnabled("forms.automaticEnhancement")) {
            // The flag is set before posting, so a later injectSdk call, for example on another
            // page load, does not queue the enhancement again.
            enhancementEngine.injected = true;
            enhancementEngine.webView.post(new BackgroundTask(4, enhancementEngine));
        }
    }

    /**
     * The secret assignment comes before the SDK text so the script can read it, and
     * JSONObject.quote turns the UUID into a valid JS string literal. The ready signal sets
     * AppNativeReady and fires the appnative-ready event, guarded by try so an Event failure is
     * ignored.
     */
    void evaluateSdkScript(final String sdk) {
        final String readySignal = ";window.AppNativeReady=true;try{window.dispatchEvent(new Event('appnative-ready'));}catch(e){}";
        final String secret = "window.__AppNativeSecret=" + JSONObject.quote(bridgeSecret) + ";";
        webView.evaluateJavascript(JsonUtils.withScript(secret + sdk, readySignal), new ShellValueCallback(1, this));
    }

    void evaluateScript(final String script) {
        webView.evaluateJavascript(script, null);
    }

    /**
     * The SDK script's own result; the page learns of the SDK through AppNativeReady.
     */
    void onSdkInjected(final String result) {
        Log.d("AppNative", "SDK injected: " + result);
    }

    /**
     * True when a registered capability serves the method.
     */
    static boolean isSupported(final List<NativeCapability> capabilities, final String method) {
        for (NativeCapability capability : capabilities) {
            if (capability.supports(method)) {
                return true;
            }
        }
        return false;
    }

    /**
     * foreground is emitted before resume; onPause uses the mirror order, pause then background.
     */
    public void onResume() {
        emit("foreground", new JSONObject());
        emit("resume", new JSONObject());
    }

    public void onPause() {
        emit("pause", new JSONObject());
        emit("background", new JSONObject());
    }

    /**
     * Pending calls get a non-retryable CANCELLED result before the map is cleared. Then the
     * network callback is unregistered, ignoring errors, and the monitor is nulled, followed by
     * the Bluetooth/NFC, audio/location and UI cleanups.
     */
    public void onDestroy() {
        for (PendingNativeCall call : pendingRequests.values()) {
            call.complete(ResponseFactory.error("CANCELLED", "Native runtime was destroyed.", false));
        }
        pendingRequests.clear();
        final SystemInfoModule deviceHandler = this.deviceHandler;
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) deviceHandler.activity.getSystemService("connectivity");
        if (connectivityManager != null) {
            final NetworkStatusCallback networkCallback = deviceHandler.networkMonitor;
            if (networkCallback != null) {
                try {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } catch (Exception ignored) {
                }
            }
        }
        deviceHandler.networkMonitor = null;
        connectivityHandler.shutdown();
        connectivityHandler.nfcSession.stopReading();
        connectivityHandler.bluetoothSession.stopScan();
        audioLocationHandler.release();
        uiHandler.dismiss();
    }

    public void onNewIntent(final Intent intent) {
        shareHandler.handleIntent(intent);
    }

    /**
     * A null uri is ignored. Each non-null link is emitted as a deepLink event, and a failure
     * while building the JSON drops the event silently.
     */
    public void onNewDeepLink(final String uri) {
        if (uri == null) {
            return;
        }
        if (initialDeepLink == null) {
            initialDeepLink = uri;
        }
        try {
            emit("deepLink", new JSONObject().put("url", uri));
        } catch (Exception ignored) {
        }
    }

    public void onBackPressed() {
        emit("backButton", new JSONObject());
    }

    public boolean hasRecentUserGesture() {
        return SystemClock.elapsedRealtime() - lastGestureAt <= GESTURE_WINDOW_MS;
    }

    public void markUserGesture() {
        lastGestureAt = SystemClock.elapsedRealtime();
    }

    public boolean allowsWebCapability(final String type) {
        return permissionHandler.isPermissionEnabled(type);
    }

    /**
     * Registers only when no monitor exists, so repeated calls do nothing. The monitor is stored
     * before registration and reset if registration throws, which lets a later call retry.
     */
    public void startNetworkWatch() {
        final SystemInfoModule deviceHandler = this.deviceHandler;
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) deviceHandler.activity.getSystemService("connectivity");
        if (connectivityManager != null && deviceHandler.networkMonitor == null) {
            final NetworkStatusCallback networkCallback = new NetworkStatusCallback(1, deviceHandler);
            deviceHandler.networkMonitor = networkCallback;
            try {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            } catch (Exception e) {
                deviceHandler.networkMonitor = null;
            }
        }
    }

    /**
     * Besides unregistering the network callback, this also releases audio/location and dismisses
     * UI, the same cleanup tail that onDestroy runs.
     */
    public void stopNetworkWatch() {
        final SystemInfoModule deviceHandler = this.deviceHandler;
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) deviceHandler.activity.getSystemService("connectivity");
        if (connectivityManager != null) {
            final NetworkStatusCallback networkCallback = deviceHandler.networkMonitor;
            if (networkCallback != null) {
                try {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } catch (Exception ignored) {
                }
            }
        }
        deviceHandler.networkMonitor = null;
        audioLocationHandler.release();
        uiHandler.dismiss();
    }

    /**
     * The database start task runs on its executor only when the localDatabase capability is
     * enabled and storage is active. The outbox sync task is queued whatever that check says.
     */
    public void startLocalDatabase() {
        final LocalDatabaseManager localDatabaseEngine = this.localDatabaseEngine;
        if (localDatabaseEngine.config.isCapabilityEnabled("localDatabase")
                && localDatabaseEngine.storageConfig.isActive()) {
            localDatabaseEngine.executor.execute(new BackgroundTask(1, localDatabaseEngine));
        }
        final OutboxSyncEngine offlineSyncEngine = this.offlineSyncEngine;
        offlineSyncEngine.executor.execute(new BackgroundTask(5, offlineSyncEngine));
    }

    public void onThemeChanged(final boolean dark) {
        try {
            emit("themeChanged", new JSONObject().put("scheme", dark ? "dark" : "light"));
        } catch (Exception ignored) {
        }
    }

    /**
     * JavascriptInterface methods are invoked off the UI thread, so the raw request is moved onto
     * the main looper before handling.
     */
    public void handleJavascriptInterface(final String rawRequest) {
        mainHandler.post(new NativeControllerTask(this, rawRequest, 1));
    }

    void handleRawRequest(final String rawRequest) {
        handleRaw(rawRequest, new ResultCallback(0, this, rawRequest));
    }

    /**
     * Messages from subframes are answered with ORIGIN_NOT_ALLOWED before any parsing. A null
     * message becomes a null raw request, and the parser then decides how to reject it.
     */
    void handleBridgeMessage(
            final WebView senderWebView,
            final WebMessageCompat request,
            final Uri sourceOrigin,
            final boolean isMainFrame,
            final JavaScriptReplyProxy responder) {
        if (!isMainFrame) {
            responder.postMessage(ResponseFactory.error(
                    "ORIGIN_NOT_ALLOWED",
                    "Native APIs are only available to the top-level page.",
                    false).toString());
            return;
        }
        final String rawRequest = request == null ? null : request.getData();
        handleRaw(rawRequest, new ResultCallback(1, responder, rawRequest));
    }

    private void handleRaw(final String rawRequest, final JsonResultCallback callback) {
        // Only https pages on an allowed host may call native APIs.
        final Uri pageUri = Uri.parse(activity.webView.getUrl() == null ? "" : activity.webView.getUrl());
        final String scheme = pageUri.getScheme() == null ? "" : pageUri.getScheme().toLowerCase(Locale.ROOT);
        if (!"https".equals(scheme) || !activity.isAllowedHost(pageUri.getHost())) {
            callback.onResult(ResponseFactory.error("ORIGIN_NOT_ALLOWED", "This page is not allowed to call native APIs.", false));
            return;
        }
        final NativeRequest request;
        try {
            request = NativeRequest.parse(rawRequest);
        } catch (NativeRpcException error) {
            callback.onResult(ResponseFactory.error(error.code, error.getMessage(), error.retryable));
            return;
        }
        final String requestId = request.requestId;

        // core.cancel is answered inline and skips the pending map, timeout, allow-list and
        // gesture checks. A blank or unknown target id still returns success with cancelled false,
        // and cancelled is true only when the target's complete accepts the CANCELLED result.
        if ("core.cancel".equals(request.method)) {
            final String targetId = request.payload.optString("requestId", "").trim();
            final PendingNativeCall target = targetId.isEmpty() ? null : pendingRequests.get(targetId);
            final boolean cancelled = target != null && target.complete(
                    ResponseFactory.error("CANCELLED", "Native request was cancelled.", false));
            try {
                callback.onResult(ResponseFactory.success(new JSONObject()
                        .put("requestId", targetId)
                        .put("cancelled", cancelled)));
            } catch (Exception e) {
                callback.onResult(ResponseFactory.error("INTERNAL_ERROR", "Cancellation response could not be created.", false));
            }
            return;
        }

        // Requests with an empty requestId are never tracked, so core.cancel cannot reach them and
        // onDestroy does not cancel them.
        final PendingNativeCall pending = new PendingNativeCall(this, request, callback);
        if (!requestId.isEmpty()) {
            final PendingNativeCall previous = pendingRequests.putIfAbsent(requestId, pending);
            if (previous != null) {
                callback.onResult(ResponseFactory.error(
                        "CONFLICT",
                        "A native request with this requestId is already active.",
                        false));
                return;
            }
        }
        // The timeout is scheduled before dispatch, so it is armed even when a handler answers
        // synchronously; the wait is the parsed request's timeoutMs.
        mainHandler.postDelayed(pending.timeoutRunnable, pending.request.timeoutMs);
        dispatch(request, new JsCallback(3, pending));
    }

    /**
     * The checks run in a fixed order: allow-list, then user gesture, then routing. Methods
     * starting with core., permissions. or debug. skip the allow-list, and offlineSync. methods
     * skip it only while localDatabase is enabled. For example, offlineSync.push with
     * localDatabase off and no allow entry gets CAPABILITY_DISABLED.
     */
    private void dispatch(final NativeRequest request, final JsonResultCallback callback) {
        final String method = request.method;
        final boolean offlineDispatch = method.startsWith("offlineSync.") && config.isCapabilityEnabled("localDatabase");
        if (!isAnyMethodAllowed(method) && !offlineDispatch && !method.startsWith("core.") && !method.startsWith("permissions.") && !method.startsWith("debug.")) {
            // A method listed as an experience key but not set to TRUE reports EXPERIENCE_DISABLED
            // instead of the generic code; both errors are marked retryable.
            if (experienceConfig.experienceStates.containsKey(method)) {
                callback.onResult(ResponseFactory.error(
                        "EXPERIENCE_DISABLED",
                        "Native experience for \"" + method + "\" is disabled for this app.",
                        true));
            } else {
                callback.onResult(ResponseFactory.error(
                        "CAPABILITY_DISABLED",
                        "This native capability is not enabled for the app.",
                        true));
            }
            return;
        }
        if (requiresGesture(method) && !hasRecentUserGesture()) {
            callback.onResult(ResponseFactory.error("USER_GESTURE_REQUIRED", "This action must start from a user tap.", true));
            return;
        }
        try {
            // Every handler result passes through this wrapper before reaching the pending-call
            // callback.
            final JsCallback resultHandler = new JsCallback(2, callback);
            // The first capability whose supports matches wins. Later entries are not consulted,
            // so order decides overlapping prefixes.
            for (NativeCapability capability : capabilityRegistry.handlers) {
                if (capability.supports(request.method)) {
                    capability.handle(request, resultHandler);
                    return;
                }
            }
            callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
        } catch (Exception exception) {
            callback.onResult(ResponseFactory.error("NATIVE_ERROR", "The native action could not be completed.", true));
        }
    }

    /**
     * An experience key allows a method only when its stored value is exactly Boolean.TRUE; an
     * absent key or a false value does not.
     */
    private boolean isAnyMethodAllowed(final String method) {
        return config.isMethodAllowed(method)
                || "core.getExperience".equals(method)
                || "core.hasExperience".equals(method)
                || Boolean.TRUE.equals(experienceConfig.experienceStates.get(method));
    }

    /**
     * The request id is quoted and the result is inlined as a JSON literal. The typeof guard and
     * try block make this a no-op when the SDK function is missing, and the script is evaluated
     * directly, so callers must already be on the main thread.
     */
    void completeJavascriptRequest(final String rawRequest, final JSONObject result) {
        final String requestId = extractId(rawRequest);
        final String script =
                "try{if(typeof window.__AppNativeComplete==='function'){window.__AppNativeComplete("
                        + JSONObject.quote(requestId) + "," + result + ");}}catch(e){}";
        evaluateScript(script);
    }

    /**
     * The exclusions are checked first so they beat the prefix rules: scanner.stop would match
     * scanner. but returns false, and googleAuth.signOut returns false while googleAuth.signIn
     * returns true.
     */
    private static boolean requiresGesture(final String method) {
        if ("scanner.stop".equals(method)
                || "bluetooth.stopDiscovery".equals(method)
                || "googleAuth.isAvailable".equals(method)
                || "googleAuth.signOut".equals(method)) {
            return false;
        }
        return method.startsWith("camera.")
                || method.startsWith("scanner.")
                || method.startsWith("files.")
                || method.startsWith("media.")
                || method.startsWith("share.")
                || method.startsWith("contacts.")
                || method.startsWith("biometric.")
                || method.startsWith("audio.")
                || method.startsWith("googleAuth.")
                || "clipboard.read".equals(method)
                || "clipboard.write".equals(method)
                || "permissions.request".equals(method)
                || "location.getCurrentPosition".equals(method)
                || "notifications.requestPermission".equals(method)
                || "notifications.schedule".equals(method)
                || "transfers.download".equals(method)
                || "transfers.upload".equals(method)
                || method.startsWith("ui.")
                || method.startsWith("haptics.")
                || method.startsWith("phone.")
                || method.startsWith("sms.")
                || method.startsWith("email.")
                || method.startsWith("calendar.")
                || "oauth.authorize".equals(method)
                || "speech.recognize".equals(method)
                || "tts.speak".equals(method)
                || "voice.start".equals(method)
                || "voice.recognizeText".equals(method)
                || "voice.assistant.enable".equals(method)
                || "voice.assistant.openSettings".equals(method)
                || "shortcuts.setDynamic".equals(method)
                || "videoPlayer.open".equals(method)
                || "videoPlayer.showCastPicker".equals(method)
                || "videoPlayer.enterPictureInPicture".equals(method);
    }

    static void sendWrappedReply(
            final JavaScriptReplyProxy responder, final String rawRequest, final JSONObject result) {
        responder.postMessage(wrapReply(rawRequest, result));
    }

    /**
     * Both id and requestId carry the extracted id. traceId falls back to "" when the raw request
     * is null, unparseable or lacks the field. If the envelope cannot be built, the bare result
     * string is sent.
     */
    private static String wrapReply(final String rawRequest, final JSONObject result) {
        final String requestId = extractId(rawRequest);
        String traceId = "";
        try {
            traceId = new JSONObject(rawRequest == null ? "{}" : rawRequest).optString("traceId", "");
        } catch (Exception ignored) {
        }
        try {
            return new JSONObject()
                    .put("protocol", 1)
                    .put("id", requestId)
                    .put("requestId", requestId)
                    .put("traceId", traceId)
                    .put("result", result)
                    .toString();
        } catch (Exception exception) {
            return result.toString();
        }
    }

    private static String extractId(final String rawRequest) {
        return NativeRequest.extractRequestId(rawRequest);
    }

    /**
     * A null payload becomes {}. Because the script is posted to the main looper, emit may be
     * called from any thread, and the page-side guard ignores the call when __AppNativeEvent is
     * undefined.
     */
    public void emit(final String eventName, final JSONObject payload) {
        final JSONObject data = payload == null ? new JSONObject() : payload;
        final String script =
                "try{if(typeof window.__AppNativeEvent==='function'){window.__AppNativeEvent("
                        + JSONObject.quote(eventName) + "," + data + ");}}catch(e){}";
        mainHandler.post(new NativeControllerTask(this, script, 2));
    }
}
