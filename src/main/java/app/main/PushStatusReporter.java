/*
 * Fire-and-forget status reporter. report drops non-positive ids and queues send on one shared
 * background thread, so reports go out one at a time in call order. send posts a JSON body with
 * the instance id, status and installation id to the push server's /status path and ignores the
 * reply.
 */
package app.main;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Reports a push's lifecycle ("Received", "Opened", "Clicked") for its instance id to the push
 * server, off the main thread. Ids of zero or below are not reported; failures are only logged.
 */
public final class PushStatusReporter {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private PushStatusReporter() {
    }

    public static void report(Context context, long instanceId, String status) {
        if (instanceId <= 0L) {
            return;
        }
        // The application context is captured, so the queued task keeps no reference to a
        // short-lived activity.
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> send(appContext, instanceId, status));
    }

    private static void send(Context context, long instanceId, String status) {
        HttpURLConnection connection = null;
        try {
            byte[] body = new JSONObject()
                    .put("InstanceId", instanceId)
                    .put("Status", status)
                    .put("InstallationId", AppMqttPushService.getInstallationId(context))
                    .toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(ServerSettings.pushServer() + "/status").openConnection();
            connection.setRequestMethod("POST");
            // Each timeout is 10 seconds, so a stalled server can hold the single worker for about
            // 20 seconds and delay every later report.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            // Reading the response code completes the exchange. The status value itself is not
            // checked.
            connection.getResponseCode();
        } catch (Exception exception) {
            // Failures are logged and dropped, with no retry.
            Log.w("INotifyPush", "Push status " + status + " was not reported.", exception);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
