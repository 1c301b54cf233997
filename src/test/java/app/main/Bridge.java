package app.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.core.content.FileProvider;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app as its page would: starts MainActivity from the manifest, calls native methods
 * through the __AppNativeJava interface with the main frame's secret and reads the reply the app
 * evaluates in the page.
 */
final class Bridge {
    private static final Pattern REPLY =
            Pattern.compile("__AppNativeComplete\\((\"[^\"]*\"),(.*)\\);\\}\\}catch", Pattern.DOTALL);
    private static int counter;
    static ActivityController<MainActivity> controller;

    private Bridge() {
    }

    static MainActivity start() {
        AndroidKeyStoreProvider.install();
        RecordingWebView.SCRIPTS.clear();
        forgetFileProviderRoots();
        forgetWorkManager();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * FileProvider keeps each authority's roots in a static cache; within one JVM it would still
     * point at an earlier test's files directory.
     */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * WorkManager keeps one instance and one set of constraint trackers per process, bound to the
     * first test's application; each test's app gets its own, as a fresh process would.
     */
    private static void forgetWorkManager() {
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        Trackers.setInstance(null);
    }

    /**
     * Creates the service that the package manager resolves this intent to, as Android starts a
     * foreground service at target 34: only with a foreground service type and that type's
     * permission in the manifest.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> ServiceController<T> startForegroundService(Context context, Intent intent) throws Exception {
        ServiceInfo service = context.getPackageManager().resolveService(intent, 0).serviceInfo;
        List<String> requested = Arrays.asList(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        String typePermission = service.getForegroundServiceType() == ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                ? Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK
                : service.getForegroundServiceType() == ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                ? Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC : null;
        if (!requested.contains(Manifest.permission.FOREGROUND_SERVICE) || !requested.contains(typePermission)) {
            throw new AssertionError(service.name + " cannot start in the foreground");
        }
        return Robolectric.buildService((Class<T>) Class.forName(service.name), intent).create();
    }

    /** The device joins a working Wi-Fi network; everything watching the network hears of it. */
    static void online(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        Network network = manager.getActiveNetwork();
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, capabilities);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until everything queued on this single-thread executor has run, then for its replies. */
    static void drain(ExecutorService executor) throws Exception {
        executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the page, which opens the gesture window. */
    static void tap(MainActivity activity) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    static JSONObject call(MainActivity activity, String method, String payload) throws Exception {
        String id = "t" + (++counter);
        return raw(activity, "{\"requestId\":\"" + id + "\",\"method\":\"" + method + "\",\"payload\":" + payload + "}", id);
    }

    /** Sends a raw envelope and waits up to 5 s for the reply to the given id. */
    static JSONObject raw(MainActivity activity, String envelope, String id) throws Exception {
        send(activity, envelope);
        return reply(id);
    }

    /** Starts a call after a tap, for one that waits for the user; returns its id for reply(id). */
    static String open(MainActivity activity, String method, String payload) {
        tap(activity);
        String id = "o" + (++counter);
        send(activity, "{\"requestId\":\"" + id + "\",\"method\":\"" + method + "\",\"payload\":" + payload + "}");
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** The error code of a reply, "" for a success. */
    static String code(JSONObject reply) {
        return reply.optJSONObject("error") == null ? "" : reply.optJSONObject("error").optString("code");
    }

    /** Sends a raw envelope as the page would, without waiting for its reply. */
    static void send(MainActivity activity, String envelope) {
        NativeBridge bridge = (NativeBridge) shadowOf(activity.webView).getJavascriptInterface("__AppNativeJava");
        bridge.invoke(envelope, activity.nativeController.bridgeSecret);
    }

    /** Waits up to 5 s for the reply to the given id. */
    static JSONObject reply(String id) throws Exception {
        String quoted = JSONObject.quote(id);
        for (int attempt = 0; attempt < 500; attempt++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : RecordingWebView.SCRIPTS) {
                Matcher matcher = REPLY.matcher(script);
                if (matcher.find() && matcher.group(1).equals(quoted)) {
                    RecordingWebView.SCRIPTS.remove(script);
                    return new JSONObject(matcher.group(2));
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No reply to " + id);
    }

    /** True when the app sent the page this event with data containing the given text. */
    static boolean emitted(String event, String data) {
        shadowOf(Looper.getMainLooper()).idle();
        String call = "__AppNativeEvent(" + JSONObject.quote(event) + ",";
        for (String script : RecordingWebView.SCRIPTS) {
            if (script.contains(call) && script.contains(data)) {
                return true;
            }
        }
        return false;
    }
}
