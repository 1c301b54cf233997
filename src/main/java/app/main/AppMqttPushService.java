/*
 * Keeps an MQTT connection open for push messages and turns each JSON payload that arrives into a
 * system notification. onCreate registers a default-network callback, and onStartCommand goes
 * foreground on API 26+ and then calls connectMqtt. connectMqtt decrypts the stored credential,
 * builds an async client and starts the connect; failures go to scheduleReconnect, which posts a
 * delayed retry on the main-thread handler. The connecting, destroyed, retryCount and mqttClient
 * fields are shared by these paths, and connectMqtt and scheduleReconnect are synchronized on the
 * service. Static helpers manage the installation id, the credential expiry check and the
 * filtering of tap-through URLs.
 */
package app.main;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import ir.sanamgallery.app.R;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public final class AppMqttPushService extends Service {

    /**
     * Channel for the pushes themselves, at default importance; the ongoing service notification
     * uses a separate low-importance channel so the two can be configured apart.
     */
    private static final String CHANNEL_ID = "appbuilder_mqtt_push";
    private static final String FOREGROUND_CHANNEL_ID = "appbuilder_mqtt_push_service";
    /**
     * Key store alias of the AES key that loadCredential uses to decrypt the stored credential.
     */
    private static final String PUSH_CREDENTIAL_ALIAS =
            "inotify-mqtt-credential-v1";

    public static final int SERVICE_STATE;

    /**
     * Retries are posted here, and scheduleReconnect clears every pending message before it posts,
     * so at most one retry from it waits at a time.
     */
    public final Handler handler =
            new Handler(Looper.getMainLooper());

    public MqttAsyncClient mqttClient;
    public ConnectivityManager connectivityManager;
    public NetworkStatusCallback networkCallback;
    /**
     * Set before a connect attempt starts and cleared here only when the attempt fails
     * synchronously; while it is true, connectMqtt returns without doing anything.
     */
    public boolean connecting;
    public boolean destroyed;
    /**
     * Exponent input for the backoff in scheduleReconnect, which increments it on each call.
     */
    public int retryCount;

    static {
        SERVICE_STATE = 0;
    }

    /**
     * Static and takes the service explicitly. Any exception, such as a payload that is not valid
     * UTF-8 JSON, is logged and no notification is posted.
     */
    public static void showPushNotification(
            AppMqttPushService service,
            byte[] payload
    ) {
        try {
            Charset charset = StandardCharsets.UTF_8;

            JSONObject message =
                    new JSONObject(
                            new String(payload, charset)
                    );

            long instanceId =
                    message.optLong("notificationId", 0L);

            // Receipt is reported before the permission check, so a push counts as received even
            // when it cannot be shown.
            if (instanceId > 0L) {
                PushStatusReporter.report(
                        service,
                        instanceId,
                        "Received"
                );
            }

            // API 33 is where POST_NOTIFICATIONS became a runtime permission; older versions skip
            // the check.
            int sdk = Build.VERSION.SDK_INT;

            // Without the notification permission nothing can be shown.
            if (
                    sdk >= 33
                            && ContextCompat.checkSelfPermission(
                            service,
                            "android.permission.POST_NOTIFICATIONS"
                    ) != PackageManager.PERMISSION_GRANTED
            ) {
                return;
            }

            // A missing title falls back to the app name, and a missing body falls back to empty
            // text.
            String title =
                    message.optString(
                            "title",
                            service.getString(R.string.app_name)
                    );

            String body =
                    message.optString("body", "");

            NotificationManager manager =
                    service.getSystemService(NotificationManager.class);

            // Channel creation runs on every push; re-creating an existing channel id does not
            // reset the importance the user chose.
            if (sdk >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(
                        new NotificationChannel(
                                CHANNEL_ID,
                                service.getString(
                                        R.string.notification_channel_name
                                ),
                                NotificationManager.IMPORTANCE_DEFAULT
                        )
                );
            }

            // Without an id, the current time is cast to int, which wraps and can be negative.
            int rawId =
                    message.optInt(
                            "notificationId",
                            (int) System.currentTimeMillis()
                    );

            int notificationId;

            // Math.abs(Integer.MIN_VALUE) is still negative, so that one value maps to 0; for
            // example, -42 becomes 42 and MIN_VALUE becomes 0.
            if (rawId == Integer.MIN_VALUE) {
                notificationId = 0;
            } else {
                notificationId = Math.abs(rawId);
            }

            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top instead of stacking a
            // new one. instanceId is 0 when the payload has no positive id.
            Intent intent =
                    new Intent(service, MainActivity.class)
                            .addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            )
                            .putExtra("inotify_instance_id", instanceId)
                            .putExtra("inotify_from_push", true);

            // Only a URL that parseSafeUrl accepts becomes the intent data; any other URL is
            // dropped and the tap just opens the activity.
            Uri uri =
                    parseSafeUrl(
                            message.optString("url", "")
                    );

            if (uri != null) {
                intent.setData(uri);
            }

            // The notification id doubles as the request code, so pushes with different ids keep
            // distinct intents. A repeated id replaces the extras because of UPDATE_CURRENT.
            PendingIntent contentIntent =
                    PendingIntent.getActivity(
                            service,
                            notificationId,
                            intent,
                            PendingIntent.FLAG_IMMUTABLE
                                    | PendingIntent.FLAG_UPDATE_CURRENT
                    );

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(
                            service,
                            CHANNEL_ID
                    );

            builder.setSmallIcon(
                    R.drawable.ic_notification);

            builder.setContentTitle(title);

            builder.setContentText(body);

            builder.setStyle(
                    new NotificationCompat.BigTextStyle()
                            .bigText(body));

            builder.setContentIntent(contentIntent);

            builder.setAutoCancel(true);

            // A later push with the same tag and id replaces this notification instead of adding
            // another one.
            manager.notify(
                    "push",
                    notificationId,
                    builder.build()
            );

            Log.i("INotifyPush", "Push notification displayed.");
        } catch (Exception exception) {
            Log.w(
                    "INotifyPush",
                    "Push payload could not be displayed.",
                    exception
            );
        }
    }

    /**
     * Creates a random UUID on first use. apply() updates the in-memory preferences at once, so
     * the read below already sees the new value.
     */
    public static String getInstallationId(Context context) {
        if (
                !context.getSharedPreferences("push", Context.MODE_PRIVATE)
                        .contains("installation_id")
        ) {
            context.getSharedPreferences("push", Context.MODE_PRIVATE)
                    .edit()
                    .putString(
                            "installation_id",
                            UUID.randomUUID().toString()
                    )
                    .apply();
        }

        return context.getSharedPreferences("push", Context.MODE_PRIVATE)
                .getString("installation_id", "");
    }

    // A stored credential counts only if it is still valid for more than a day.
    public static boolean hasValidCredential(Context context) {
        // Expiry is in epoch milliseconds, and 86400000 ms is 24 hours; for example, an expiry 23
        // hours from now gives false. A missing expiry reads as 0 and also gives false.
        return context.getSharedPreferences("push", Context.MODE_PRIVATE)
                .getLong("credential_expires_at", 0L)
                > System.currentTimeMillis() + 86400000L
                && context.getSharedPreferences("push", Context.MODE_PRIVATE)
                .contains("credential");
    }

    // Accepts only short, single-line https URLs with a host and no user info.
    public static Uri parseSafeUrl(String value) {
        String trimmed;

        // Null is treated like an empty string and yields null.
        if (value == null) {
            trimmed = "";
        } else {
            trimmed = value.trim();
        }

        if (trimmed.isEmpty()) {
            return null;
        }

        if (
                trimmed.length() <= 2048
                        && !trimmed.contains("\r")
                        && !trimmed.contains("\n")
        ) {
            Uri uri = Uri.parse(trimmed);

            if (
                    "https".equalsIgnoreCase(uri.getScheme())
                            && uri.getHost() != null
                            && !uri.getHost().isEmpty()
                            && uri.getUserInfo() == null
            ) {
                return uri;
            }
        }

        return null;
    }

    public static void start(Context context) {
        Intent intent =
                new Intent(context, AppMqttPushService.class);

        // From API 26, startForegroundService obliges the service to call startForeground soon
        // after, which onStartCommand does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
            return;
        }

        context.startService(intent);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start requests.
        return null;
    }

    @Override
    public final int onStartCommand(
            Intent intent,
            int flags,
            int startId
    ) {
        // On older versions the service runs without a foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    getSystemService(NotificationManager.class);

            manager.createNotificationChannel(
                    new NotificationChannel(
                            FOREGROUND_CHANNEL_ID,
                            getString(
                                    R.string.notification_channel_name
                            ),
NotificationManager.IMPORTANCE_LOW
                    )
            );

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(
                            this,
                            FOREGROUND_CHANNEL_ID
                    );

            builder.setSmallIcon(
                    R.drawable.ic_notification);

            builder.setContentTitle(
                            getString(
                                    R.string.app_name
                            )
                    );

            builder.setContentText(
                            "Push \u0641\u0639\u0627\u0644 \u0627\u0633\u062a"
                    );

            builder.setOngoing(true);

            // Id 1001 belongs to the service notification. Pushes are posted under their own tag, so
            // a push whose computed id is 1001 leaves it in place.
            startForeground(
                    1001,
                    builder.build()
            );
        }

        // Runs on every start request; the guards in connectMqtt make repeat calls no-ops while a
        // connect is pending or the client is connected.
        connectMqtt();

        // After the system kills the service it recreates it and calls this method again with a
        // null intent, which is never read here.
        return START_STICKY;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        connectivityManager =
                getSystemService(
                        ConnectivityManager.class
                );

        // The callback is registered once per service instance and unregistered in onDestroy.
        networkCallback =
                new NetworkStatusCallback(
                        0,
                        this
                );

        connectivityManager.registerDefaultNetworkCallback(
                networkCallback
        );
    }

    @Override
    public final void onDestroy() {
        // Set first so that any connect or retry that runs after this point returns early.
        destroyed = true;

        handler.removeCallbacksAndMessages(
                null
        );

        if (
                connectivityManager != null
                        && networkCallback != null
        ) {
            try {
                // Exceptions are swallowed, including the one thrown when the callback is not
                // registered.
                connectivityManager.unregisterNetworkCallback(
                        networkCallback
                );
            } catch (Exception ignored) {
            }
        }

        if (mqttClient != null) {
            try {
                if (
                        mqttClient
                                .isConnected()
                ) {
                    // Disconnect failures are ignored so that shutdown always finishes and
                    // super.onDestroy still runs.
                    mqttClient.disconnect();
                }
            } catch (
                    Exception ignored
            ) {
            }

            mqttClient = null;
        }

        super.onDestroy();
    }

    public final synchronized void connectMqtt() {
        // A null credential means nothing is stored or decryption failed; in that case no retry is
        // scheduled either.
        String[] credential =
                loadCredential();

        if (
                destroyed
                        || credential == null
        ) {
            return;
        }

        // Prevents a second client from being built while one is connecting or already connected.
        if (
                connecting
                        || (
                        mqttClient != null
                                && mqttClient
                                .isConnected()
                )
        ) {
            return;
        }

        connecting = true;

        try {
            // The broker address is a setting; the credential names the client and its topic.
            mqttClient =
                    new MqttAsyncClient(
                            ServerSettings.pushBroker(),
                            credential[0],
                            new MemoryPersistence()
                    );

            // Lost connections and arriving pushes reach this one handler.
            mqttClient.setCallback(
                    new NativeFileBridge(
                            this,
                            mqttClient
                    ));

            MqttConnectOptions options =
                    new MqttConnectOptions();

            // The first credential part serves as both the client id and the user name, and the
            // second as the password. All three parts go to the connect handler.
            options.setUserName(
                    credential[0]);

            options.setPassword(
                    credential[1]
                            .toCharArray()
                            .clone());

            // A persistent session lets the broker keep subscriptions and queued messages for this
            // client id across reconnects. Client-side in-flight state is held only in memory.
            options.setCleanSession(
                    false);

            mqttClient.connect(
                    options,
                    null,
                    new StoreReviewHandler(
                            this,
                            mqttClient,
                            credential
                    )
            );
        } catch (Exception exception) {
            // Only synchronous failures land here, such as a bad broker address; the flag and
            // client are reset so the retry can start fresh.
            connecting = false;
            mqttClient = null;

            Log.w(
                    "INotifyPush",
                    "MQTT startup failed.",
                    exception
            );

            scheduleReconnect();
        }
    }

    // The stored credential is "iv:ciphertext", both Base64, encrypted with a key from the Android key store.
    public final String[] loadCredential() {
        try {
            String stored =
                    getSharedPreferences("push", Context.MODE_PRIVATE)
                            .getString("credential", "");

            if (stored != null && !stored.isEmpty()) {
                // Base64 never contains ':', so the first colon splits the IV from the ciphertext.
                // A value without a colon throws on parts[1] and is handled as unreadable.
                String[] parts = stored.split(":", 2);

                Cipher cipher =
                        Cipher.getInstance("AES/GCM/NoPadding");

                KeyStore keyStore =
                        KeyStore.getInstance("AndroidKeyStore");

                // The AndroidKeyStore has to be loaded before any entry can be read. A missing
                // entry makes the cast chain throw, which returns null.
                keyStore.load(null);

                // 128 is the GCM tag length in bits; doFinal checks the tag, so altered data
                // throws instead of returning garbage.
                cipher.init(
                        Cipher.DECRYPT_MODE,
                        ((KeyStore.SecretKeyEntry) keyStore.getEntry(
                                PUSH_CREDENTIAL_ALIAS,
                                null
                        )).getSecretKey(),
                        new GCMParameterSpec(
                                128,
                                Base64.decode(parts[0], Base64.NO_WRAP)
                        )
                );

                // The plaintext holds three newline-separated values. The limit of 3 keeps any
                // further newlines inside the third value, and fewer than three values yields
                // null.
                String[] values =
                        new String(
                                cipher.doFinal(
                                        Base64.decode(parts[1], Base64.NO_WRAP)
                                ),
                                StandardCharsets.UTF_8
                        ).split("\\n", 3);

                if (values.length == 3) {
                    return values;
                }
            }

            return null;
        } catch (Exception exception) {
            Log.w(
                    "INotifyPush",
                    "Stored MQTT credential could not be read."
            );

            return null;
        }
    }

    // Exponential backoff starting at 5 s, capped at 5 minutes.
    public final synchronized void scheduleReconnect() {
        if (destroyed) {
            return;
        }

        // Drops any retry already pending, so repeated failures postpone the retry instead of
        // stacking several.
        handler.removeCallbacksAndMessages(null);

        // With retryCount 0, 1, 2 the delays are 5, 10 and 20 s. At 6 the shift gives 320 s, which
        // is capped to 300 s. Capping the shift at 6 keeps large counts from overflowing.
        long delay =
                Math.min(
                        300000L,
                        (1L << Math.min(retryCount++, 6)) * 5000L
                );

        handler.postDelayed(
                new BackgroundTask(2, this),
                delay
        );

        Log.i(
                "INotifyPush",
                "MQTT retry scheduled in " + delay + " ms."
        );
    }

}
