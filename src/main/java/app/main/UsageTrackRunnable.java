/*
 * Posts one usage event to ServerSettings.usageGateway() and ignores the outcome. The event
 * combines the tracker's installation id, the session, event type and duration given at
 * construction, device build fields and fixed app identifiers. These are wrapped in a paged
 * request envelope. The connection blocks, so run must not be called on Android's main thread,
 * where network access throws.
 */
package app.main;

import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class UsageTrackRunnable implements Runnable {
    public final String sessionId;
    public final BehaviorTracker tracker;
    public final String eventType;
    public final int durationSeconds;

    public UsageTrackRunnable(BehaviorTracker tracker, String sessionId, String eventType, int durationSeconds) {
        this.tracker = tracker;
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.durationSeconds = durationSeconds;
    }

    @Override
    public final void run() {
        String sessionId = this.sessionId;
        String eventType = this.eventType;
        int durationSeconds = this.durationSeconds;
        BehaviorTracker tracker = this.tracker;
        HttpURLConnection httpURLConnection = null;
        try {
            JSONObject params = new JSONObject();
            params.put("AppId", "com.example.app");
            params.put("ProjectCode", "example-project");
            params.put("InstallationId", (String) tracker.installationId);
            params.put("SessionId", sessionId);
            params.put("EventType", eventType);
            params.put("DurationSeconds", durationSeconds);
            params.put("Manufacturer", Build.MANUFACTURER);
            params.put("Model", Build.MODEL);
            params.put("OsVersion", Build.VERSION.RELEASE);
            params.put("AppVersionName", "1.0.5");
            params.put("AppVersionCode", 5);
            // The body takes the shape {"app_api_public_appusage_track": {"Page": 1, "PageSize":
            // 1, "params": {...}}}, encoded as UTF-8.
            JSONObject page = new JSONObject().put("Page", 1).put("PageSize", 1).put("params", params);
            byte[] bytes = new JSONObject().put("app_api_public_appusage_track", page).toString().getBytes(StandardCharsets.UTF_8);
            httpURLConnection = (HttpURLConnection) new URL(ServerSettings.usageGateway()).openConnection();
            httpURLConnection.setRequestMethod("POST");
            // Each timeout is 10 seconds, so an unresponsive gateway costs about 10 s to connect
            // plus 10 s to read.
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            httpURLConnection.setDoOutput(true);
            OutputStream outputStream = httpURLConnection.getOutputStream();
            try {
                outputStream.write(bytes);
            } catch (Throwable writeError) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable closeError) {
                        writeError.addSuppressed(closeError);
                    }
                }
                throw writeError;
            }
            outputStream.close();
            // Reading the status makes the connection send the buffered body and wait for the
            // reply. The code itself is not used.
            httpURLConnection.getResponseCode();
        } catch (Exception exception) {
            // Failures are ignored.
        } finally {
            // Runs after success and failure alike, releasing the connection.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }
}
