/*
 * Tests local notifications, push delivery and background HTTP work against servers running in the
 * test. A PushServer serves on a local address and broker, and both are given to the app through
 * system properties before the activity starts. The properties are cleared and the server stopped
 * after each test. Delivery and network work run on other threads, so waitUntil polls a condition
 * while idling the main looper and sleeping in real time.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpsServer;

import host.PushServer;
import host.Tls;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * A fixed local port, used by both the PushServer and the intruder client in the push test.
     */
    private static final String BROKER = "tcp://127.0.0.1:1883";
    private PushServer push;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        push = new PushServer(BROKER);
        // Set before Bridge.start() so the app reads these addresses when it starts.
        System.setProperty("app.pushServer", push.address());
        System.setProperty("app.pushBroker", BROKER);
        activity = Bridge.start();
        Bridge.online(activity);
        // Granted up front, so notifications can be posted and a permission request reports
        // granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stop() {
        // Cleared so a later test does not inherit this test's addresses.
        System.clearProperty("app.pushServer");
        System.clearProperty("app.pushBroker");
        // Frees the server's resources, so the next test's server starts fresh.
        push.stop();
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s in real time. Each round first runs the
        // callbacks other threads have posted to the main looper.
        for (int wait = 0; wait < 500 && !done.getAsBoolean(); wait++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Fails the test if the condition never held.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aScheduledNotificationShowsWhenItsAlarmFires() throws Exception {
        Bridge.tap(activity);
        // delayMs 60000 puts the alarm one minute ahead.
        JSONObject scheduled = Bridge.call(activity, "notifications.schedule", "{\"id\":\"n1\",\"title\":\"Sale\",\"body\":\"Today\",\"delayMs\":60000}").getJSONObject("data");
        assertTrue(scheduled.getBoolean("scheduled"));
        assertEquals(1, Bridge.call(activity, "notifications.listPending", "{}").getJSONObject("data").getJSONArray("items").length());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Takes the PendingIntent of the earliest alarm, which is the one just scheduled.
        PendingIntent fired = alarms.getNextScheduledAlarm().operation;
        // Calls the receiver directly with the alarm's saved intent instead of moving the clock
        // forward.
        new AppLocalNotificationScheduler.Receiver().onReceive(activity, shadowOf(fired).getSavedIntent());
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Sale", shadowOf(shown).getContentTitle().toString());
        // Once it is shown, the notification is no longer pending.
        assertEquals(0, Bridge.call(activity, "notifications.listPending", "{}").getJSONObject("data").getJSONArray("items").length());

        Bridge.tap(activity);
        Bridge.call(activity, "notifications.schedule", "{\"id\":\"n2\",\"title\":\"Later\",\"delayMs\":60000}");
        // Cancelling by id reports success for a notification that was still scheduled.
        assertTrue(Bridge.call(activity, "notifications.cancel", "{\"id\":\"n2\"}").getJSONObject("data").getBoolean("cancelled"));
        Bridge.tap(activity);
        Bridge.call(activity, "notifications.schedule", "{\"id\":\"n3\",\"title\":\"Later\",\"delayMs\":60000}");
        Bridge.call(activity, "notifications.cancelAll", "{}");
        assertEquals(0, Bridge.call(activity, "notifications.listPending", "{}").getJSONObject("data").getJSONArray("items").length());
        // Badge counts are reported as unsupported.
        assertFalse(Bridge.call(activity, "notifications.setBadge", "{\"count\":2}").getJSONObject("data").getBoolean("supported"));
        Bridge.tap(activity);
        // Reports granted because start() already granted the permission.
        assertEquals("granted", Bridge.call(activity, "notifications.requestPermission", "{}").getJSONObject("data").getString("status"));
    }

    @Test
    public void anEnrolledDeviceReceivesPushesAndReportsOpens() throws Exception {
        // The token identifies the installation; pushes are addressed to it, and the service's
        // client id is built from it.
        String installation = Bridge.call(activity, "notifications.getToken", "{}").getJSONObject("data").getString("token");
        assertTrue(Bridge.call(activity, "notifications.setCredential", "{}").getJSONObject("data").getBoolean("configured"));
        // The provisioning worker enrolls the device, then starts the push service.
        // The service starts just after the credential is stored, so the test waits for the start.
        Intent[] serviceStart = new Intent[1];
        waitUntil(() -> {
            // Drains every recorded service start and keeps the push service's one, since other
            // services may be started too.
            for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                if (started.getComponent().getClassName().equals(AppMqttPushService.class.getName())) serviceStart[0] = started;
            }
            return serviceStart[0] != null;
        });
        assertTrue(AppMqttPushService.hasValidCredential(activity));
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1.
        ServiceController<AppMqttPushService> controller = Bridge.<AppMqttPushService>startForegroundService(activity, serviceStart[0]).startCommand(0, 1);
        AppMqttPushService service = controller.get();
        // Waits until the client exists, is connected and no connect is still in progress.
        waitUntil(() -> service.mqttClient != null && service.mqttClient.isConnected() && !service.connecting);
        Thread.sleep(300);

        push.send(installation, new JSONObject().put("notificationId", 501).put("title", "Hello").put("body", "A push").put("url", "https://app-home.example/p/5"));
        // The push's notificationId 501 becomes the notification id, under the tag "push".
        waitUntil(() -> shadowOf(notifications()).getNotification("push", 501) != null);
        Notification shown = shadowOf(notifications()).getNotification("push", 501);
        assertEquals("Hello", shadowOf(shown).getContentTitle().toString());

        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        // The push URL with path /p/5 ends up loaded as /product/5.
        assertEquals("https://app-home.example/product/5", shadowOf(opened.webView).getLastLoadedUrl());
        waitUntil(() -> push.reports.size() >= 3);
        List<String> statuses = new CopyOnWriteArrayList<>();
        for (JSONObject report : push.reports) {
            statuses.add(report.optString("Status"));
        }
        // The three reports arrive in the order Received, Opened, Clicked.
        assertEquals(List.of("Received", "Opened", "Clicked"), statuses);

        // Another client taking over the session drops the service's connection; it reconnects
        // after its backoff.
        MqttClient intruder = new MqttClient(BROKER, "device-" + installation, new MemoryPersistence());
        intruder.connect();
        waitUntil(() -> service.mqttClient == null);
        intruder.disconnect();
        intruder.close();
        // One dropped connection counts as one retry.
        assertEquals(1, service.retryCount);
        // Moves device time forward so the backoff timer fires and the service connects again.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitUntil(() -> service.mqttClient != null && service.mqttClient.isConnected());
        controller.destroy();
    }

    @Test
    public void backgroundRequestsRunOnWorkManager() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        HttpsServer server = Tls.server();
        // Records each request body and always answers 200 with "done".
        server.createContext("/hook", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "done".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/hook";
            // The body is the JSON text {"a":1}, escaped twice: once for the payload string and
            // once for Java.
            assertTrue(Bridge.call(activity, "background.register", "{\"id\":\"sync\",\"url\":\"" + url + "\",\"body\":\"{\\\"a\\\":1}\"}").getJSONObject("data").getBoolean("registered"));
            JSONObject[] status = new JSONObject[1];
            waitUntil(() -> {
                try {
                    status[0] = Bridge.call(activity, "background.status", "{\"id\":\"sync\"}").getJSONObject("data");
                    return "succeeded".equals(status[0].getString("state"));
                } catch (Exception e) {
                    return false;
                }
            });
            // The work's output keeps the HTTP status of the reply.
            assertEquals(200, status[0].getJSONObject("output").getInt("httpStatus"));
            assertEquals("{\"a\":1}", bodies.get(0));
            // A plain http URL is rejected as INVALID_ARGUMENT before any work is scheduled.
            assertEquals("INVALID_ARGUMENT", Bridge.call(activity, "background.register", "{\"id\":\"x\",\"url\":\"http://127.0.0.1/\"}").getJSONObject("error").getString("code"));

            Bridge.call(activity, "background.register", "{\"id\":\"later\",\"url\":\"" + url + "\"}");
            // Cancelling right after registering reports the work as cancelled.
            assertTrue(Bridge.call(activity, "background.cancel", "{\"id\":\"later\"}").getJSONObject("data").getBoolean("cancelled"));
        } finally {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
