/*
 * Serves the native bridge's audio recording and one-shot location requests, answering each
 * through a JsCallback with a ResponseFactory success or error. Recording is a start-then-stop
 * pair that shares the recorder and recordingFile fields. Stopping turns the finished file into a
 * content URI through FileProvider. Location checks a capability flag and then permission, reuses
 * a recent last known fix, and otherwise requests a single update that races a timeout posted on
 * mainHandler. When a permission is missing, a TaskRunner holding the same payload and callback is
 * handed to ensureGranted instead.
 */
package app.main;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;


public final class AudioLocationHandler implements NativeCapability {
    public final MainActivity activity;
    public final AppNativeConfig config;
    public final PermissionHandler permissions;
    public final NativeFileBridge files;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * recorder is non-null only between a successful start and the next stop; recordingFile names
     * the output that recorder writes to.
     */
    public MediaRecorder recorder; public File recordingFile;
    public AudioLocationHandler(MainActivity activity, AppNativeConfig config, PermissionHandler permissions, NativeFileBridge files) {
        this.activity = activity; this.config = config; this.permissions = permissions; this.files = files;
    }
    /**
     * Claims every method under the audio. and location. prefixes, so handle must answer unknown
     * names in those groups with CAPABILITY_UNAVAILABLE.
     */
    @Override public final boolean supports(String method) { return method.startsWith("audio.") || method.startsWith("location."); }
    @Override public final void handle(NativeRequest request, JsCallback callback) {
        switch (request.method) {
            case "audio.startRecording": startRecording(request.payload, callback); break;
            case "audio.stopRecording": {
                // recordingFile is taken and cleared before any check, so even a failed stop
                // leaves no stale file reference behind.
                MainActivity owner = activity; File file = recordingFile; recordingFile = null;
                if (recorder == null) { callback.onResult(ResponseFactory.error("INVALID_ARGUMENT", "No recording is in progress.", true)); break; }
                // A stop that threw means MediaRecorder did not finalize the file, so this reports
                // NATIVE_ERROR even if a file exists on disk.
                if (!stopRecorder() || file == null || !file.exists()) { callback.onResult(ResponseFactory.error("NATIVE_ERROR", "The recording could not be finalized.", true)); break; }
                // The authority is the package name plus .update.fileprovider; the file is
                // reported as audio/mp4 with its length in bytes.
                try { Uri uri = FileProvider.getUriForFile(owner, owner.getPackageName() + ".update.fileprovider", file); callback.onResult(ResponseFactory.success(files.toFileInfo(uri, file.getName(), "audio/mp4", file.length()))); }
                catch (Exception e) { callback.onResult(ResponseFactory.error("NATIVE_ERROR", "The recording could not be opened.", true)); } break;
            }
            case "location.getCurrentPosition": getCurrentPosition(request.payload, callback); break;
            default: callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
        }
    }
    public final void startRecording(final JSONObject payload, final JsCallback callback) {
        // Without microphone permission the call returns at once; recording does not start here.
        if (!"granted".equals(permissions.getStatus("microphone"))) {
            permissions.ensureGranted("microphone", new TaskRunner(this, payload, callback, 0), callback); return;
        }
        // Any recording already in progress is stopped and discarded before a new one starts in
        // the cache subdirectory native.
        stopRecorder(); File directory = new File(activity.getCacheDir(), "native");
        if (!directory.exists() && !directory.mkdirs()) { callback.onResult(ResponseFactory.error("NATIVE_ERROR", "Could not prepare a recording file.", true)); return; }
        try {
            // The file name embeds the current time in milliseconds, giving a distinct name per
            // start.
            recordingFile = new File(directory, "audio-" + System.currentTimeMillis() + ".m4a");
            // MediaRecorder needs this order: source, then output format, then encoder, then
            // output file, then prepare, then start; any failure lands in the catch, which tears
            // the recorder down.
            recorder = new MediaRecorder(); recorder.setAudioSource(MediaRecorder.AudioSource.MIC); recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); recorder.setOutputFile(recordingFile.getAbsolutePath()); recorder.prepare(); recorder.start();
            callback.onResult(ResponseFactory.success(new JSONObject().put("recording", true)));
        } catch (Exception e) { stopRecorder(); recordingFile = null; callback.onResult(ResponseFactory.error("NATIVE_ERROR", "Could not start recording.", true)); }
    }
    /**
     * Ends a recording and drops a pending location timeout, as on destroy.
     */
    public final void release() { stopRecorder(); recordingFile = null; mainHandler.removeCallbacksAndMessages(null); }
    /**
     * Returns false when nothing was recording or when stop threw. release is still attempted and
     * recorder is cleared in both cases, so a failed recorder is never reused.
     */
    public final boolean stopRecorder() { if (recorder == null) return false; boolean stopped = true; try { recorder.stop(); } catch (Exception e) { stopped = false; } try { recorder.release(); } catch (Exception ignore) {} recorder = null; return stopped; }
    public final void getCurrentPosition(JSONObject payload, JsCallback callback) {
        // The capability flag is checked before permission, so a disabled app never triggers a
        // permission prompt.
        if (!config.isCapabilityEnabled("location.foreground")) { callback.onResult(ResponseFactory.error("CAPABILITY_DISABLED", "Location is not enabled for this app.", true)); return; }
        if (!"granted".equals(permissions.getStatus("location"))) { permissions.ensureGranted("location", new TaskRunner(this, payload, callback, 1), callback); return; }
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE); if (manager == null) { callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "Location services are not available.", true)); return; }
        // GPS is used only when accuracy is precise and GPS is enabled. Otherwise the network
        // provider is used if it is enabled, else GPS.
        String provider = "precise".equals(payload.optString("accuracy")) && manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER);
        // A fix under 30 seconds old is returned at once: one taken 12,000 ms ago is used, while
        // one 45,000 ms old falls through to a fresh request.
        try { Location cached = manager.getLastKnownLocation(provider); if (cached != null && System.currentTimeMillis() - cached.getTime() < 30_000) { callback.onResult(ResponseFactory.success(locationToJson(cached))); return; } }
        catch (SecurityException e) { callback.onResult(ResponseFactory.error("PERMISSION_DENIED", "Location permission was denied.", true)); return; }
        // The one-element settled array gives the listener and the timeout task a single mutable
        // flag in common; both also get the manager and callback.
        final boolean[] settled = {false}; final LocationManager finalManager = manager; final SingleLocationListener listener = new SingleLocationListener(settled, finalManager, callback);
        // The timeout is clamped to between 2,000 and 30,000 ms, defaulting to 10,000: 500 becomes
        // 2,000 and 60,000 becomes 30,000. It is posted on mainHandler, so release() removes it.
        try { manager.requestSingleUpdate(provider, listener, Looper.getMainLooper()); long timeout = Math.max(2_000, Math.min(payload.optLong("timeoutMs", 10_000), 30_000)); mainHandler.postDelayed(new DeferredTask(settled, finalManager, listener, callback, 2), timeout); }
        catch (SecurityException e) { callback.onResult(ResponseFactory.error("PERMISSION_DENIED", "Location permission was denied.", true)); }
        catch (Exception e) { callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "Location services are not available.", true)); }
    }
    /**
     * Formats the fix time as UTC with seconds and a literal Z suffix. Any JSON failure yields an
     * empty object rather than an exception.
     */
    public static JSONObject locationToJson(Location location) {
        try { SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); format.setTimeZone(TimeZone.getTimeZone("UTC")); return new JSONObject().put("latitude", location.getLatitude()).put("longitude", location.getLongitude()).put("accuracyMeters", location.getAccuracy()).put("timestamp", format.format(new Date(location.getTime()))); }
        catch (Exception e) { return new JSONObject(); }
    }
}
