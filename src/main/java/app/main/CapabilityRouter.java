/*
 * Dispatches JavaScript bridge calls to Android features, using one router instance per feature
 * group, chosen by its kind value: 0 analytics, 1 background tasks, 2 biometrics and passkeys, 3
 * file transfers, and any other value the general native action set. A caller first asks supports
 * whether a method name belongs to this instance, then calls handle. Each branch either replies
 * through the JsCallback with a ResponseFactory success or error object, or passes the callback to
 * a helper that replies later. The host object's type follows kind: kinds 0 to 3 cast it to
 * MainActivity, and other kinds cast it to NativeActionHandler, whose fields supply the UI,
 * WebView and helper objects for the general actions.
 */
package app.main;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.CancellationSignal;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetPublicKeyCredentialOption;

import ir.sanamgallery.app.R;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Routes JavaScript Bridge method names to Android platform capabilities. */
public final class CapabilityRouter implements NativeCapability {
    /**
     * Fixed at construction, and selects both the method names this instance accepts and the
     * branch in handle.
     */
    public final int kind;
    /**
     * Its runtime type must match kind, because handle and the private routers cast it without
     * checking. Kinds 0 to 3 expect a MainActivity and other kinds a NativeActionHandler, so a
     * mismatch throws ClassCastException.
     */
    public final Object host;

    public CapabilityRouter(int kind, Object host) { this.kind = kind; this.host = host; }

    @Override
    public boolean supports(String method) {
        // Kinds 0 to 3 match by prefix, so any name under the prefix is accepted here, even one
        // that handle later answers with CAPABILITY_UNAVAILABLE.
        if (kind == 0) return method.startsWith("analytics.");
        if (kind == 1) return method.startsWith("background.");
        if (kind == 2) return method.startsWith("biometric.") || method.startsWith("credentials.") || method.startsWith("passkey.");
        if (kind == 3) return method.startsWith("transfers.");
        // Kinds other than 0 to 3 accept only exact names in the shared allowedActions set, not
        // prefixes.
        return NativeActionHandler.allowedActions.contains(method);
    }

    @Override
    public void handle(NativeRequest request, JsCallback callback) throws JSONException {
        if (kind == 0) { handleAnalytics(request, callback); return; }
        // Background tasks sit inline for kind 1. An exception from BackgroundTasks becomes
        // INVALID_ARGUMENT carrying its message, or a fixed text when the message is null or
        // blank. A missing id reaches cancel and status as an empty string.
        if (kind == 1) { MainActivity activity = (MainActivity)host; try { switch (request.method) { case "background.register": callback.onResult(ResponseFactory.success(BackgroundTasks.register(activity, request.payload))); break; case "background.cancel": callback.onResult(ResponseFactory.success(BackgroundTasks.cancel(activity, request.payload.optString("id", "")))); break; case "background.status": callback.onResult(ResponseFactory.success(BackgroundTasks.status(activity, request.payload.optString("id", "")))); break; default: callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true)); }} catch (Exception error) { String message = error.getMessage(); callback.onResult(ResponseFactory.error("INVALID_ARGUMENT", message == null || message.trim().isEmpty() ? "The background task request is invalid." : message, false)); } return; }
        if (kind == 2) { handleBiometric(request, callback); return; }
        if (kind == 3) { handleTransfers(request, callback); return; }
        // From here on the host is a NativeActionHandler. The locals below are pulled from it
        // once, so each case can use the shell UI, the native controller, the event helper and the
        // activity directly.
        NativeActionHandler handler = (NativeActionHandler)host;
        String action = request.method;
        JSONObject payload = request.payload;
        ResponseSender cb = new ResponseSender(callback);
        AppNativeShellCoordinator ui = handler.shellCoordinator; AppVersionStore pr = handler.secondaryDispatcher; AppNativeController nx = (AppNativeController) handler.dispatcher.backend; UiHandler nav = handler.nativeEvents; MainActivity activity = handler.activity;
        // The experience table maps action names to enabled flags. A missing entry leaves hc
        // false, so the action runs; only an explicit false disables it.
        Boolean experience = (Boolean) handler.experienceConfig.experienceStates.get(action);
        boolean hc = experience == null ? false : !experience.booleanValue();
        // Pickers, bottom sheets, opening URLs, store review or store page, picture-in-picture and
        // all haptics need a recent user tap, checked through the native controller.
        boolean gr = action.startsWith("picker.") || "ui.bottomSheet".equals(action) || "openUrl".equals(action) || "store.requestReview".equals(action) || "store.openAppPage".equals(action) || "pip.enter".equals(action) || action.startsWith("haptics.");
        // The disabled check runs before the gesture check. A disabled action therefore reports
        // EXPERIENCE_DISABLED even when no tap happened.
        if (hc) { cb.send(ResponseFactory.error("EXPERIENCE_DISABLED", "Native experience for \"" + action + "\" is disabled for this app.", true)); return; }
        if (gr && !nx.hasRecentUserGesture()) { cb.send(ResponseFactory.error("USER_GESTURE_REQUIRED", "This action must start from a user tap.", true)); return; }
        try {
            // The update actions sit in a separate switch. Names it does not match break out of it
            // and continue into the main switch below, inside the same try.
            switch (action) {
                case "app.checkUpdate":
                    handler.checkAppUpdate(cb);
                    return;
                case "app.startUpdate":
                    // An update starts only when stored update info exists and is enabled. The
                    // reply reports started right after handleUpdate is called, without waiting
                    // for any outcome.
                    UpdateInfo update = activity.loadUpdateInfo();
                    if (update != null && update.enabled) {
                        activity.handleUpdate(update);
                        JSONObject started = new JSONObject();
                        started.put("started", true);
                        cb.send(ResponseFactory.success(started));
                    } else
                        cb.send(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "No update is available.", true));
                    return;
                default: break;
            }
            switch (action) {
                case "navigation.push":
                    handler.navigate(payload, cb);
                    return;
                case "navigation.pop":
                    WebView wv = handler.webView;
                    // The reply is navigated: true whether or not the WebView had history to go
                    // back to.
                    if (wv.canGoBack()) wv.goBack();
                    JSONObject navigated = new JSONObject();
                    navigated.put("navigated", true);
                    cb.send(ResponseFactory.success(navigated));
                    return;
                case "navigation.close":
                    activity.finish();
                    JSONObject closed = new JSONObject();
                    closed.put("closed", true);
                    cb.send(ResponseFactory.success(closed));
                    return;
                case "navigation.setTitle":
                    // Only the title is forwarded to configureAppBar, wrapped in a new object; a
                    // missing title becomes the empty string.
                    JSONObject title = new JSONObject();
                    title.put("title", payload.optString("title", ""));
                    ui.configureAppBar(title);
                    JSONObject td = new JSONObject();
                    td.put("applied", true);
                    cb.send(ResponseFactory.success(td));
                    return;
                case "navigation.setBackButton":
                    handler.configureAppBar(payload, cb);
                    return;
                case "openUrl":
                    handler.openUrl(payload, cb);
                    return;

                case "ui.alert":
                    handler.showAlert(payload, cb);
                    return;
                case "ui.confirm":
                    // The confirm result comes back through a JsCallback that wraps the
                    // ResponseSender, not through cb directly.
                    nav.confirm(payload, new JsCallback(4, cb));
                    return;
                case "ui.loading.show":
                case "loading.show":
                    handler.showLoading(payload, cb);
                    return;
                case "loading.progress":
                    handler.updateProgress(payload, cb);
                    return;
                case "ui.loading.hide":
                case "loading.hide":
                    // The loading count is decremented with a floor of zero, and the dialog closes
                    // only when it reaches zero. For example, with a count of 2, one hide leaves 1
                    // and the dialog stays; a second hide reaches 0, dismisses it and clears both
                    // references. With a count of 0, Math.max keeps it at 0.
                    handler.loadingRequests = Math.max(0, handler.loadingRequests - 1);
                    if (handler.loadingRequests == 0) {
                        if (handler.progressDialog != null) {
                            handler.progressDialog.dismiss();
                            handler.progressDialog = null;
                        }
                        handler.progressBar = null;
                    }
                    JSONObject hd = new JSONObject();
                    hd.put("hidden", true);
                    cb.send(ResponseFactory.success(hd));
                    return;
                case "ui.snackbar":
                    handler.showSnackbar(payload, cb);
                    return;
                case "ui.toast":
                    try {
                        // The message is trimmed before the check, so a message of only spaces is
                        // rejected as missing.
                        String message = payload.optString("message", "").trim();
                        if (message.isEmpty()) {
                            cb.send(ResponseFactory.error("INVALID_ARGUMENT", "A toast message is required.", true));
                            return;
                        }
                        Toast.makeText(nav.context, message, Toast.LENGTH_SHORT).show();
                        cb.send(ResponseFactory.success(new JSONObject().put("shown", true)));
                        return;
                    } catch (Exception toastError) {
                    }
                    // Reached only when making or showing the toast throws, because the inner
                    // catch swallows the exception and falls through to this generic error.
                    cb.send(ResponseFactory.error("NATIVE_ERROR", "The native action could not be completed.", true));
                    return;

                case "mediaSession.status":
                    // Returns the status that the media session service saved, read through the
                    // activity, without sending any command.
                    cb.send(ResponseFactory.success(AppMediaSessionService.readSavedStatus(activity)));
                    return;
                case "mediaPlayer.open":
                case "mediaSession.open":
                    // mediaPlayer.open and mediaSession.open are aliases. Each mediaSession case
                    // maps its bridge name to one command string and passes the payload and reply
                    // to the same handler method.
                    handler.handleMediaSessionAction("appbuilder.media.OPEN", payload, cb);
                    return;
                case "mediaSession.setPlaylist":
                    handler.handleMediaSessionAction("appbuilder.media.SET_PLAYLIST", payload, cb);
                    return;
                case "mediaSession.play":
                    handler.handleMediaSessionAction("appbuilder.media.PLAY", payload, cb);
                    return;
                case "mediaSession.stop":
                    handler.handleMediaSessionAction("appbuilder.media.STOP", payload, cb);
                    return;
                case "mediaSession.pause":
                    handler.handleMediaSessionAction("appbuilder.media.PAUSE", payload, cb);
                    return;
                case "mediaSession.next":
                    handler.handleMediaSessionAction("appbuilder.media.NEXT", payload, cb);
                    return;
                case "mediaSession.previous":
                    handler.handleMediaSessionAction("appbuilder.media.PREVIOUS", payload, cb);
                    return;
                case "mediaSession.seek":
                    handler.handleMediaSessionAction("appbuilder.media.SEEK", payload, cb);
                    return;
                case "mediaSession.setRepeatMode":
                    handler.handleMediaSessionAction("appbuilder.media.REPEAT", payload, cb);
                    return;
                case "mediaSession.setMetadata":
                    handler.handleMediaSessionAction("appbuilder.media.METADATA", payload, cb);
                    return;
                case "mediaSession.setShuffle":
                    handler.handleMediaSessionAction("appbuilder.media.SHUFFLE", payload, cb);
                    return;
                case "mediaSession.skipTo":
                    handler.handleMediaSessionAction("appbuilder.media.SKIP_TO", payload, cb);
                    return;

                case "ui.bottomSheet":
                    handler.showBottomSheet(payload, cb);
                    return;
                case "haptics.light":
                case "haptics.medium":
                case "haptics.heavy":
                case "haptics.success":
                case "haptics.warning":
                case "haptics.error":
                case "haptics.selection":
                    try {
                        // The full action name, such as haptics.success, is passed on, and the
                        // helper picks the pattern from it. Any failure while playing becomes
                        // NATIVE_ERROR.
                        nav.playHaptic(action);
                        cb.send(ResponseFactory.success(new JSONObject().put("played", true)));
                    } catch (Exception ignored) {
                        cb.send(ResponseFactory.error("NATIVE_ERROR", "The native action could not be completed.", true));
                    }
                    return;
                case "picker.date":
                    handler.showDatePicker(payload, cb);
                    return;
                case "picker.time":
                    handler.showTimePicker(payload, cb);
                    return;
                case "picker.dateTime":
                    handler.showDateTimePicker(payload, cb);
                    return;
                case "picker.select":
                    handler.showSelectPicker(payload, cb);
                    return;
                case "download.start":
                    handler.downloadFile(payload, cb);
                    return;
                case "viewer.openPdf":
                case "viewer.openFile":
                    handler.openFile(payload, cb);
                    return;
                case "secureStorage.set":
                    handler.setSecureItem(payload, cb);
                    return;
                case "secureStorage.get":
                    handler.getSecureItem(payload, cb);
                    return;
                case "secureStorage.remove":
                    handler.removeSecureItem(payload, cb);
                    return;
                case "secureStorage.clear":
                    handler.clearSecureStorage(cb);
                    return;
                case "screen.getSafeArea":
                    handler.getSafeAreaInsets(cb);
                    return;
                case "network.getStatus":
                    JSONObject no;
                    try {
                        // A failure while reading network status is not reported as an error. The
                        // page gets a success with an empty object instead.
                        no = handler.bridgeService.getNetworkStatus();
                    } catch (Exception statusError) {
                        no = new JSONObject();
                    }
                    cb.send(ResponseFactory.success(no));
                    return;
                case "serial.open":
                case "serial.write":
                case "serial.close":
                case "serial.status":
                case "usb.listDevices":
                case "usb.connect":
                case "usb.write":
                case "usb.disconnect":
                case "usb.status":
                case "printer.listDevices":
                case "printer.connect":
                case "printer.print":
                case "printer.disconnect":
                case "printer.status":
                    // Serial, USB and printer actions all share one dispatcher, whose return value
                    // becomes the success payload. An exception from it reaches the outer catch
                    // and becomes NATIVE_ERROR.
                    cb.send(ResponseFactory.success(handler.mediaController.dispatch(action, payload)));
                    return;
                case "device.getLocale":
                    handler.getDeviceLocale(cb);
                    return;
                case "accessibility.getSettings":
                    handler.getAccessibilitySettings(cb);
                    return;
                case "keyboard.setResizeMode":
                    handler.setKeyboardResizeMode(payload, cb);
                    return;
                case "tabs.setBadge":
                    handler.setTabBadge(payload, cb);
                    return;
                case "tabs.clearBadge":
                    handler.clearTabBadge(payload, cb);
                    return;

                case "biometric.protectSecret":
                    handler.protectSecret(payload, cb);
                    return;
                case "biometric.unlockSecret":
                    // The handle must start with the biometric_secret_ prefix and be at most 128
                    // characters. For example, biometric_secret_a1 passes, while secret_a1 or a
                    // 129-character handle gets INVALID_ARGUMENT before any prompt appears.
                    String secretHandle = payload.optString("handle", "");
                    if (!secretHandle.startsWith("biometric_secret_") || secretHandle.length() > 128) {
                        cb.send(ResponseFactory.error("INVALID_ARGUMENT", "A valid protected secret handle is required.", true));
                        return;
                    }
                    // Both the SecretRunnable, built from the handler, handle and reply, and the
                    // reply itself go to authenticateBiometric, so this case sends no reply here.
                    handler.authenticateBiometric(new SecretRunnable(handler, secretHandle, cb, 1), cb);
                    return;
                case "statusBar.configure":
                    handler.configureStatusBar(payload, cb);
                    return;
                case "navigationBar.configure":
                    handler.configureNavigationBar(payload, cb);
                    return;
                case "screen.setEdgeToEdge":
                    // A missing enabled field means true. Edge-to-edge is applied first and the
                    // safe-area CSS afterwards, so the CSS is produced after the mode change.
                    boolean enabled = payload.optBoolean("enabled", true);
                    ui.applyEdgeToEdge(enabled);
                    ui.applySafeAreaCss();
                    JSONObject ed = new JSONObject();
                    ed.put("enabled", enabled);
                    cb.send(ResponseFactory.success(ed));
                    return;
                case "appBar.configure":
                    ui.configureAppBar(payload);
                    JSONObject ab = new JSONObject();
                    ab.put("configured", true);
                    cb.send(ResponseFactory.success(ab));
                    return;
                case "tabs.setSelected":
                    handler.setSelectedTab(payload, cb);
                    return;
                case "splash.hide":
                    ui.hideSplash();
                    JSONObject sh = new JSONObject();
                    sh.put("hidden", true);
                    cb.send(ResponseFactory.success(sh));
                    return;
                case "refresh.complete":
                    ui.completeRefresh();
                    JSONObject rc = new JSONObject();
                    rc.put("completed", true);
                    cb.send(ResponseFactory.success(rc));
                    return;
                case "keyboard.hide":
                    InputMethodManager keyboard =
                            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    View focused = activity.getCurrentFocus();
                    // When there is no input method service or no focused view, nothing is hidden,
                    // but the reply still reports hidden: true.
                    if (keyboard != null && focused != null)
                        keyboard.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                    JSONObject kh = new JSONObject();
                    kh.put("hidden", true);
                    cb.send(ResponseFactory.success(kh));
                    return;
                case "deepLinks.getInitialUrl":
                    JSONObject dl = new JSONObject();
                    Object pending = nx.initialDeepLink;
                    // A missing deep link is sent as JSON null rather than left out, so the url
                    // key is always present in the reply.
                    dl.put("url", pending == null ? JSONObject.NULL : pending);
                    cb.send(ResponseFactory.success(dl));
                    return;
                case "theme.get":
                    // Masking uiMode keeps only the night bits. Only UI_MODE_NIGHT_YES gives dark;
                    // NIGHT_NO and an undefined night mode both give light.
                    int dark =
                            activity.getResources().getConfiguration().uiMode
                                    & Configuration.UI_MODE_NIGHT_MASK;
                    JSONObject thm = new JSONObject();
                    thm.put("scheme", dark == Configuration.UI_MODE_NIGHT_YES ? "dark" : "light");
                    cb.send(ResponseFactory.success(thm));
                    return;

                case "store.requestReview":
                    // The review request carries the operation name and the reply. The store
                    // backend, cast from the version store's backend field, uses it to answer
                    // later, so no reply is sent here.
                    StoreReviewHandler reviewRequest = new StoreReviewHandler(handler, "requestReview", cb);
                    ((StoreReviewHandler) pr.backend).requestReview(reviewRequest);
                    return;
                case "store.openAppPage":
                    StoreReviewHandler appPageRequest = new StoreReviewHandler(handler, "openAppPage", cb);
                    ((StoreReviewHandler) pr.backend).openStore(appPageRequest);
                    return;
                case "offline.getStatus":
                    handler.getOfflineStatus(cb);
                    return;
                case "offline.retry":
                    // The native offline view is hidden before the home page reloads.
                    ui.showNativeOffline(false);
                    activity.loadHome();
                    JSONObject or = new JSONObject();
                    or.put("retried", true);
                    cb.send(ResponseFactory.success(or));
                    return;
                case "offline.clearCache":
                    AppVersionStore ps = activity.appPreferences;
                    if (ps == null) {
                        ps = new AppVersionStore(activity);
                    }
                    activity.appPreferences = ps;
                    // Passing true clears the WebView's disk cache as well as its memory cache.
                    activity.webView.clearCache(true);
                    JSONObject oc = new JSONObject();
                    oc.put("cleared", true);
                    cb.send(ResponseFactory.success(oc));
                    return;
                case "accessibility.announce":
                    handler.announce(payload, cb);
                    return;

                case "security.setScreenCaptureAllowed":
                    // A missing allowed field means true and clears FLAG_SECURE; false sets it,
                    // which blocks screenshots and screen recording of this window.
                    boolean allowed = payload.optBoolean("allowed", true);
                    if (allowed) activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    else activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    JSONObject se = new JSONObject();
                    se.put("allowed", allowed);
                    cb.send(ResponseFactory.success(se));
                    return;
                case "pip.enter":
                    handler.enterPictureInPicture(cb);
                    return;
                default:
                    cb.send(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
            }
        } catch (Exception e) {
            // Any exception thrown inside the switch, including JSONException from building a
            // reply, becomes this generic NATIVE_ERROR.
            cb.send(ResponseFactory.error("NATIVE_ERROR", "The native action could not be completed.", true));
        }
    }

    /** Routes transfer methods to DownloadManager downloads and native uploads. */
    private void handleTransfers(NativeRequest request, JsCallback callback) throws JSONException {
        // Each transfer case replies through the raw JsCallback. Failures from FileTransfers go
        // through replyWithException, except the busy case of an upload.
        switch (request.method) {
            case "transfers.download":
                try {
                    // Enqueuing a download uses the activity, and the result from FileTransfers
                    // becomes the success payload.
                    callback.onResult(ResponseFactory.success(FileTransfers.enqueueDownload((MainActivity)host, request.payload)));
                } catch (Exception failed) { replyWithException(failed, callback); }
                return;
            case "transfers.upload":
                try {
                    callback.onResult(ResponseFactory.success(FileTransfers.startUpload(request.payload)));
                } catch (IllegalStateException busy) {
                    callback.onResult(ResponseFactory.error("RESOURCE_BUSY", "Too many file transfers are active.", true));
                } catch (Exception invalid) {
                    replyWithException(invalid, callback);
                }
                return;
            case "transfers.status":
                // A missing or non-numeric id becomes -1 before the status lookup.
                try { callback.onResult(ResponseFactory.success(FileTransfers.downloadStatus((MainActivity)host, request.payload.optLong("id", -1L)))); } catch (Exception failed) { replyWithException(failed, callback); }
                return;
            case "transfers.uploadStatus":
                String statusId=request.payload.optString("id", "");
                // Upload jobs are looked up in the shared activeUploads map by their string id.
                UploadJob uploadStatus=(UploadJob) FileTransfers.activeUploads.get(statusId);
                // An unknown id is not an error: it returns state missing. A known job's status is
                // parsed back from its string form into a new object, so the reply is a snapshot,
                // not the live status object.
                callback.onResult(ResponseFactory.success(uploadStatus==null?new JSONObject().put("id", statusId).put("state", "missing"):new JSONObject(uploadStatus.status.toString()))); return;
            case "transfers.cancel":
                // The type of the id chooses the target. A JSON number means a DownloadManager
                // download and anything else an upload job id.
                Object idValue=request.payload.opt("id"); if(idValue instanceof Number) {
                    long downloadId=((Number)idValue).longValue();
                    DownloadManager downloads=(DownloadManager) ((MainActivity)host).getSystemService(Context.DOWNLOAD_SERVICE);
                    // DownloadManager.remove returns the number of downloads removed, so cancelled
                    // is true only when exactly one was removed; a missing service counts as zero.
                    long removed=downloads==null?0L:downloads.remove(downloadId);
                    callback.onResult(ResponseFactory.success(new JSONObject().put("id", downloadId).put("cancelled", removed==1L)));
                } else {
                    String id=request.payload.optString("id", ""); UploadJob upload=(UploadJob) FileTransfers.activeUploads.get(id);
                    JSONObject cancelled=new JSONObject().put("id", id).put("cancelled", false);
                    // Cancelling an upload sets the job's flag, disconnects any open connection,
                    // interrupts its thread, and marks its status cancelled. An unknown id returns
                    // cancelled: false.
                    if(upload!=null) { upload.cancelled=true; if(upload.connection!=null) upload.connection.disconnect(); if(upload.uploadThread!=null) upload.uploadThread.interrupt(); upload.status.put("state", "cancelled"); cancelled.put("cancelled", true); }
                    callback.onResult(ResponseFactory.success(cancelled));
                }
                return;
            default:
                callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
        }
    }

    /**
     * Shared by the transfer cases. A null or blank exception message is replaced with a fixed
     * text, so the page always gets readable error text.
     */
    public static void replyWithException(Exception error, JsCallback callback) {
        String message = error.getMessage();
        callback.onResult(ResponseFactory.error("INVALID_ARGUMENT", message == null || message.trim().isEmpty() ? "The transfer request is invalid." : message, false));
    }

    /** Forwards the Bridge analytics methods to the app-owned analytics session. */
    private void handleAnalytics(NativeRequest request, JsCallback callback) {
        // A null analytics session is allowed. Each case then answers with an empty success object
        // instead of failing.
        BehaviorTracker analytics = ((MainActivity)host).analyticsSession; switch(request.method){
            // The session signals a rejected event through an errorCode field in its result. That
            // code becomes the bridge error code, with a fixed localized message.
            case "analytics.track": JSONObject track=analytics==null?new JSONObject():analytics.track(request.payload.optString("eventName",""),request.payload.optJSONObject("properties")); if(track.has("errorCode")) callback.onResult(ResponseFactory.error(track.optString("errorCode"),"رویداد رفتار ثبت نشد؛ رضایت و قالب داده را بررسی کنید.",true)); else callback.onResult(ResponseFactory.success(track)); return;
            case "analytics.setConsent": {
                JSONObject consent;
                if (analytics == null) {
                    consent = new JSONObject();
                } else {
                    boolean granted = request.payload.optBoolean("granted", false);
                    String level = request.payload.optString("level", "Analytics");
                    // Consent writes are synchronized on the session object, and so are identify's
                    // reads of the same preferences, so the two never interleave.
                    synchronized (analytics) {
                        // The level is normalized to one of two values. For example, marketing in
                        // any case becomes Marketing, while missing, Analytics or any other text
                        // becomes Analytics.
                        String consentLevel = "Marketing".equalsIgnoreCase(level) ? "Marketing" : "Analytics";
                        ((Context) analytics.context).getSharedPreferences("motomg_usage", 0).edit()
                                .putBoolean("behavior_consent", granted).putString("behavior_consent_level", consentLevel)
                                .apply();
                        if (!granted) {
                            // Revoking consent drops the stored customer reference and queued events.
                            ((Context) analytics.context).getSharedPreferences("motomg_usage", 0).edit()
                                    .remove("customer_reference").remove("behavior_outbox").apply();
                            // After consent is revoked, a usage sync is scheduled; granting
                            // consent schedules none here.
                            UsageSync.schedule((Context) analytics.context);
                        }
                        try {
                            // The reply echoes the normalized level, not the raw text that was
                            // sent.
                            consent = new JSONObject().put("granted", granted).put("level", consentLevel);
                        } catch (Exception e) {
                            consent = new JSONObject();
                        }
                    }
                }
                callback.onResult(ResponseFactory.success(consent)); return;
            }
            case "analytics.identify": {
                JSONObject identity;
                if (analytics == null) {
                    identity = new JSONObject();
                } else {
                    String reference = request.payload.optString("customerReference", "");
                    synchronized (analytics) {
                        // The reference is trimmed before all checks and storage.
                        String trimmed = reference == null ? "" : reference.trim();
                        SharedPreferences preferences = ((Context) analytics.context).getSharedPreferences("motomg_usage", 0);
                        // A customer reference is only stored with marketing-level consent.
                        if (preferences.getBoolean("behavior_consent", false) && "Marketing"
                                .equalsIgnoreCase(preferences.getString("behavior_consent_level", "Analytics"))) {
                            // Stored only when it is non-empty, at most 128 characters and free of
                            // CR or LF; the (?s) flag lets the pattern match a line break
                            // anywhere. For example, a reference padded with spaces is stored
                            // trimmed, while a 129-character one gets INVALID_CUSTOMER_REFERENCE.
                            if (!trimmed.isEmpty() && trimmed.length() <= 128 && !trimmed.matches("(?s).*[\\r\\n].*")) {
                                preferences.edit().putString("customer_reference", trimmed).apply();
                                UsageSync.schedule((Context) analytics.context);
                                // After the reference is stored and a sync is scheduled, the reply
                                // is the session's current consent status.
                                identity = analytics.getConsentStatus();
                            } else {
                                identity = BehaviorTracker.errorResult("INVALID_CUSTOMER_REFERENCE");
                            }
                        } else {
                            identity = BehaviorTracker.errorResult("MARKETING_CONSENT_REQUIRED");
                        }
                    }
                }
                // Both consent and format failures are reported here with the same fixed localized
                // message, distinguished only by their error code.
                if(identity.has("errorCode")) callback.onResult(ResponseFactory.error(identity.optString("errorCode"),"شناسه مشتری فقط پس از رضایت معتبر است.",true)); else callback.onResult(ResponseFactory.success(identity)); return;
            }
            // Returns the session's consent status without changing anything.
            case "analytics.getState": callback.onResult(ResponseFactory.success(analytics==null?new JSONObject():analytics.getConsentStatus())); return;
            default: callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE","This native method is not available.",true));
        }
    }

    /** Routes platform credentials: system biometrics, Credential Manager passkeys, and credential clearing. */
    private void handleBiometric(NativeRequest request, JsCallback callback) throws JSONException{
        // Everything here runs against the activity, which serves as the prompt host, the
        // Credential Manager context and the main-thread executor source.
        MainActivity activity=(MainActivity)host; switch(request.method){
            // A strong biometric or the device credential must be usable; any non-success status
            // reports available false and method none.
            case "biometric.isAvailable": boolean available=BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL)==BiometricManager.BIOMETRIC_SUCCESS;
                callback.onResult(ResponseFactory.success(new JSONObject().put("available",available).put("method",!available?"none":"biometric"))); return;
            case "biometric.authenticate": {
                // The result is delivered later by BiometricAuthCallback on the main executor, so
                // this case sends no reply itself.
                BiometricPrompt prompt=new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), new BiometricAuthCallback(callback));
                BiometricPrompt.PromptInfo.Builder promptInfo=new BiometricPrompt.PromptInfo.Builder();
                // The payload's reason becomes the prompt title, falling back to a string resource
                // when the field is missing.
                promptInfo.setTitle(request.payload.optString("reason", activity.getString(R.string.native_biometric_reason)));
                promptInfo.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
                prompt.authenticate(promptInfo.build()); return;
            }
            case "credentials.clearState": {
                ClearCredentialStateRequest clearRequest=new ClearCredentialStateRequest();
                CancellationSignal signal=new CancellationSignal();
                Executor executor=ContextCompat.getMainExecutor(activity);
                // The result callback is built with a mode value, so the same callback class can
                // format the reply for each Credential Manager operation.
                CredentialManagerCallback resultCallback=new CredentialResultCallback(callback, 3);
                // With no provider, the result callback gets the error, so the page still gets
                // exactly one reply.
                CredentialManager.create(activity).clearCredentialStateAsync(clearRequest, signal, executor, resultCallback);
                return;
            }
            case "passkey.create": String creation=request.payload.optString("requestJson","").trim();
                // The request JSON is trimmed, then rejected when empty or longer than 65536
                // characters. For example, exactly 65536 characters is accepted and 65537 is
                // refused.
                if(creation.isEmpty()||creation.length()>65536){callback.onResult(ResponseFactory.error("INVALID_ARGUMENT","A passkey creation request is required.",true));return;}
                {
                    CreatePublicKeyCredentialRequest createRequest;
                    // A request JSON that is not valid JSON is refused by the request itself.
                    try{createRequest=new CreatePublicKeyCredentialRequest(creation);}catch(IllegalArgumentException bad){callback.onResult(ResponseFactory.error("INVALID_ARGUMENT","The passkey creation request is not valid.",true));return;}
                    CancellationSignal signal=new CancellationSignal();
                    Executor executor=ContextCompat.getMainExecutor(activity);
                    // The reply is sent from CredentialResultCallback on the main executor when
                    // creation finishes, is cancelled or fails.
                    CredentialResultCallback resultCallback=new CredentialResultCallback(callback, 4);
                    // Without a provider, or on a watch, the callback gets the error.
                    CredentialManager.create(activity).createCredentialAsync(activity, createRequest, signal, executor, resultCallback);
                }
                return;
            case "passkey.get": String challenge=request.payload.optString("requestJson","").trim();
                // The same empty and 65536-character limits apply to sign-in requests as to
                // creation.
                if(challenge.isEmpty()||challenge.length()>65536){callback.onResult(ResponseFactory.error("INVALID_ARGUMENT","A passkey request is required.",true));return;}
                {
                    ArrayList options=new ArrayList<>();
                    try{options.add(new GetPublicKeyCredentialOption(challenge));}catch(IllegalArgumentException bad){callback.onResult(ResponseFactory.error("INVALID_ARGUMENT","The passkey request is not valid.",true));return;}
                    // The request holds exactly one public key option built from the page's
                    // request JSON.
                    GetCredentialRequest getRequest=new GetCredentialRequest(options);
                    CancellationSignal signal=new CancellationSignal();
                    Executor executor=ContextCompat.getMainExecutor(activity);
                    // The chosen credential or the failure reaches the page only through this
                    // callback.
                    CredentialManagerCallback resultCallback=new CredentialResultCallback(callback, 5);
                    // Without a provider the callback gets the error.
                    CredentialManager.create(activity).getCredentialAsync(activity, getRequest, signal, executor, resultCallback);
                }
                return;
            // Each type is listed only when canAuthenticate returns 0 for its authenticator value.
            // A device with neither gets an empty types array, not an error.
            case "biometric.getSupportedTypes": BiometricManager manager=BiometricManager.from(activity); JSONArray types=new JSONArray(); if(manager.canAuthenticate(15)==0) types.put("biometric"); if(manager.canAuthenticate(32768)==0) types.put("deviceCredential"); callback.onResult(ResponseFactory.success(new JSONObject().put("types",types))); return;
            // Names under the accepted prefixes that match no case end here, for example an
            // unknown passkey. or credentials. method.
            default: callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE","This native method is not available.",true));
        }
    }

}
