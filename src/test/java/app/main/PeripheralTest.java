package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import ir.sanamgallery.app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** Kiosk, media playback, the home widget and the crash record (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class PeripheralTest {
    private MainActivity activity;
    private ServiceController<AppMediaSessionService> media;
    private int startId;

    @Before
    public void start() {
        activity = Bridge.start();
    }

    private static String code(JSONObject reply) {
        return reply.optJSONObject("error") == null ? "" : reply.optJSONObject("error").optString("code");
    }

    @Test
    public void kioskNeedsTheDeviceOwner() throws Exception {
        JSONObject policy = Bridge.call(activity, "enterprise.canEnterKiosk", "{}").getJSONObject("data");
        assertFalse(policy.getBoolean("allowed"));
        assertEquals("DEVICE_OWNER_REQUIRED", policy.getString("reason"));
        assertEquals("KIOSK_NOT_ALLOWED", code(Bridge.call(activity, "enterprise.enterKiosk", "{}")));
        assertEquals("DEVICE_OWNER_REQUIRED", code(Bridge.call(activity, "enterprise.exitKiosk", "{}")));

        DevicePolicyManager devicePolicy = activity.getSystemService(DevicePolicyManager.class);
        shadowOf(devicePolicy).setDeviceOwner(new ComponentName(activity, AppDeviceAdminReceiver.class));
        assertEquals("OK", Bridge.call(activity, "enterprise.getPolicy", "{}").getJSONObject("data").getString("reason"));
        JSONObject entered = Bridge.call(activity, "enterprise.enterKiosk", "{}").getJSONObject("data");
        assertTrue(entered.getBoolean("entered"));
        assertEquals(activity.getPackageName(), entered.getJSONArray("packages").getString(0));
        assertTrue(Bridge.call(activity, "enterprise.getPolicy", "{}").getJSONObject("data").getBoolean("lockTaskActive"));
        assertTrue(Bridge.call(activity, "enterprise.exitKiosk", "{}").getJSONObject("data").getBoolean("exited"));
        assertFalse(Bridge.call(activity, "enterprise.getPolicy", "{}").getJSONObject("data").getBoolean("lockTaskActive"));
    }

    /** Calls a media method and hands the service command it sends to the running playback service. */
    private JSONObject media(String method, String payload) throws Exception {
        JSONObject reply = Bridge.call(activity, method, payload);
        Intent command = shadowOf((Application) activity.getApplicationContext()).getNextStartedService();
        if (command != null) {
            if (media == null) {
                media = Robolectric.buildService(AppMediaSessionService.class, command).create();
            }
            media.get().onStartCommand(command, 0, ++startId);
            ShadowLooper.idleMainLooper();
        }
        return reply;
    }

    private JSONObject status() throws Exception {
        return Bridge.call(activity, "mediaSession.status", "{}").getJSONObject("data");
    }

    @Test
    public void thePlaybackServiceFollowsTheMediaCommands() throws Exception {
        assertEquals("INVALID_ARGUMENT", code(media("mediaPlayer.open", "{\"url\":\"http://media.example/a.mp3\"}")));
        assertTrue(media("mediaPlayer.open", "{\"url\":\"https://media.example/a.mp3\",\"autoPlay\":false}").getJSONObject("data").getBoolean("accepted"));
        assertEquals(1, status().getInt("count"));
        media("mediaSession.setPlaylist", "{\"items\":[{\"url\":\"https://media.example/1.mp3\"},{\"url\":\"https://media.example/2.mp3\"},{\"url\":\"https://media.example/3.mp3\"}]}");
        assertEquals(3, status().getInt("count"));
        media("mediaSession.next", "{}");
        assertEquals(1, status().getInt("index"));
        media("mediaSession.skipTo", "{\"index\":2}");
        assertEquals(2, status().getInt("index"));
        media("mediaSession.previous", "{}");
        assertEquals(1, status().getInt("index"));
        media("mediaSession.seek", "{\"positionMs\":1500}");
        assertEquals(1500, status().getLong("positionMs"));
        media("mediaSession.setRepeatMode", "{\"mode\":\"all\"}");
        assertEquals(2, status().getInt("repeatMode"));
        media("mediaSession.setShuffle", "{\"enabled\":true}");
        assertTrue(status().getBoolean("shuffle"));
        media("mediaSession.setMetadata", "{\"title\":\"Song\",\"artist\":\"Band\"}");
        assertEquals("Song", status().getString("title"));
        media("mediaSession.play", "{}");
        assertTrue(media.get().player.getPlayWhenReady());
        media("mediaSession.pause", "{}");
        assertFalse(media.get().player.getPlayWhenReady());
        media("mediaSession.stop", "{}");
        assertEquals("stopped", status().getString("state"));
        media.destroy();
        assertEquals("idle", status().getString("state"));
    }

    @Test
    public void theHomeWidgetShowsTheAppAndOpensIt() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(activity);
        ShadowAppWidgetManager shadow = shadowOf(widgets);
        int id = shadow.createWidget(AppStatusWidgetProvider.class, R.layout.widget_app_status);
        View widget = shadow.getViewFor(id);
        assertEquals(activity.getString(R.string.app_name), ((TextView) widget.findViewById(R.id.widget_title)).getText().toString());
        widget.findViewById(R.id.widget_root).performClick();
        Intent opened = shadowOf((Application) activity.getApplicationContext()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aCrashIsRecordedOnlyWithConsentAndPassedOn() {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashRecorder);
        List<Throwable> passed = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        CrashRecorder recorder = new CrashRecorder(context, (thread, error) -> passed.add(error));
        SharedPreferences diagnostics = context.getSharedPreferences("appbuilder_diagnostics", Context.MODE_PRIVATE);
        IllegalStateException crash = new IllegalStateException("secret detail");
        recorder.uncaughtException(Thread.currentThread(), crash);
        assertNull(diagnostics.getString("lastCrash", null));
        assertSame(crash, passed.get(0));

        diagnostics.edit().putBoolean("consent", true).commit();
        recorder.uncaughtException(Thread.currentThread(), crash);
        String record = diagnostics.getString("lastCrash", "");
        assertTrue(record.contains("java.lang.IllegalStateException"));
        assertFalse(record.contains("secret detail"));
        assertEquals(2, passed.size());
    }
}
