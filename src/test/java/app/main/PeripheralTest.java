/*
 * Robolectric tests that call the app's bridge methods by name with JSON payloads through the
 * Bridge helpers, against a MainActivity started fresh before each test, then check the JSON
 * replies, the emitted events and the state of the Android shadows. They cover USB printing and
 * serial, Bluetooth discovery, NFC tag reads and writes, kiosk lock task, the media playback
 * service, the home widget and crash recording. The media tests share the media and startId fields
 * through the media() helper, which forwards each recorded service command to one running service.
 * RecordingUsbConnection keeps its transfers in a static list, which a test must clear before it
 * opens a connection.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;

import app.compat.ApiCompat;

import host.NdefTag;

import ir.sanamgallery.app.R;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** Kiosk, media playback, the home widget and the crash record (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class PeripheralTest {
    /**
     * Replaced by start() before every test, so no test sees another test's activity.
     */
    private MainActivity activity;
    /**
     * Stays null until media() sees the first service command, then holds the same service for the
     * rest of the test, so every command reaches one player.
     */
    private ServiceController<AppMediaSessionService> media;
    /**
     * Raised before each forwarded command, so the first onStartCommand gets start id 1 and each
     * later one a new id.
     */
    private int startId;

    @Before
    public void start() {
        // The device has an NFC reader.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // Set before Bridge.start() so the activity is created on a device whose adapter and
        // package manager both report NFC.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        activity = Bridge.start();
    }

    /** A USB printer with one bulk OUT endpoint, attached without permission. */
    private static UsbDevice attachPrinter(Context context) {
        // A single printer-class interface, number 0, whose one bulk endpoint gets address 0x01.
        return attach(context, usbInterface(0, UsbConstants.USB_CLASS_PRINTER, UsbConstants.USB_ENDPOINT_XFER_BULK));
    }

    private static UsbInterface usbInterface(int id, int interfaceClass, int endpointType) {
        // The arguments are id, alternate setting 0, the name "if" plus the id, the given class,
        // subclass 1 and protocol 2.
        UsbInterface usbInterface = new UsbInterface(id, 0, "if" + id, interfaceClass, 1, 2);
        // The address is 0x01 plus the interface id, so interface 0 gets 0x01 and interface 1 gets
        // 0x02. Bit 7 stays clear, which makes each endpoint OUT. Maximum packet size is 64 and
        // the interval is 0.
        usbInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(0x01 + id, endpointType, 64, 0)});
        return usbInterface;
    }

    private static UsbDevice attach(Context context, UsbInterface... interfaces) {
        // Configuration 1 with attributes 0 and a max power value of 50; every interface passed in
        // goes into this one configuration.
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(interfaces);
        // The device always gets the same bus path and serial "S1", so devices attached later in
        // the same test share that path.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04b8, 0x0202, 0, 0, 0, "Maker", "Receipt printer",
                "1.0", new UsbConfiguration[] {configuration}, "S1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // Returns the same serial the builder was given, whatever package asks.
                        return "S1";
                    }
                });
        // The false flag adds the device without permission, so bridge calls see it listed but not
        // usable until a test grants it.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    @Test
    public void usbConnectsAfterTheUserGrantsPermissionAndWrites() throws Exception {
        UsbDevice device = attachPrinter(activity);
        // The listing finds the single attached printer and reports that no permission is held
        // yet.
        JSONObject listed = Bridge.call(activity, "printer.listDevices", "{}").getJSONObject("data");
        assertEquals(1, listed.getInt("count"));
        assertFalse(listed.getJSONArray("devices").getJSONObject(0).getBoolean("permissionGranted"));
        // An unknown device id fails as NATIVE_ERROR instead of being ignored.
        assertEquals("NATIVE_ERROR", Bridge.code(Bridge.call(activity, "usb.connect", "{\"deviceId\":999}")));
        // A simulated user tap comes before each call that starts a connection or a request.
        Bridge.tap(activity);
        String connect = "{\"deviceId\":" + device.getDeviceId() + "}";
        // Connecting without permission does not fail; it reports that it is waiting for the user.
        assertEquals("permission_pending", Bridge.call(activity, "printer.connect", connect).getJSONObject("data").getString("state"));

        // The system's permission dialog answers through the app's PendingIntent, adding its extras.
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // The shadow manager must also hold the grant, because the app's broadcast receiver only
        // gets the answer through the intent.
        usb.grantPermission(device);
        // FLAG_NO_CREATE returns only a PendingIntent the app already made for this action,
        // package and request code (the device id), so a null here means the app never asked.
        // FLAG_MUTABLE matches a PendingIntent that can take fill-in extras.
        PendingIntent answer = PendingIntent.getBroadcast(activity, device.getDeviceId(),
                new Intent("appbuilder.usb.USB_PERMISSION").setPackage(activity.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // The fill-in intent adds the device and the granted flag, as the system dialog would.
        answer.send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Runs the broadcast on the main looper so the connection exists before status is read.
        ShadowLooper.idleMainLooper();
        JSONObject status = Bridge.call(activity, "printer.status", "{}").getJSONObject("data");
        assertEquals("connected", status.getString("state"));
        assertEquals("printer", status.getString("kind"));

        // "hello" is 5 bytes in UTF-8, so the reply reports 5 written bytes.
        assertEquals(5, Bridge.call(activity, "printer.print", "{\"text\":\"hello\"}").getJSONObject("data").getInt("writtenBytes"));
        // A write with no text fails even while a device is connected.
        assertEquals("NATIVE_ERROR", Bridge.code(Bridge.call(activity, "usb.write", "{}")));
        assertEquals("idle", Bridge.call(activity, "printer.disconnect", "{}").getJSONObject("data").getString("state"));
        Bridge.tap(activity);
        // After the printer disconnects, the same device is opened again as a serial port, asking
        // for 100 baud.
        assertEquals("connected", Bridge.call(activity, "serial.open", "{\"deviceId\":" + device.getDeviceId() + ",\"baudRate\":100}").getJSONObject("data").getString("state"));
        // The requested rate of 100 is reported as 300.
        assertEquals(300, Bridge.call(activity, "serial.status", "{}").getJSONObject("data").getInt("baudRate"));
        assertEquals("idle", Bridge.call(activity, "serial.close", "{}").getJSONObject("data").getString("state"));
        // Once the serial port is closed, writing returns ok false.
        assertFalse(Bridge.call(activity, "usb.write", "{\"text\":\"x\"}").getBoolean("ok"));
    }

    /** Keeps the interface each control transfer goes to, as the adapter would see it. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbConnection extends ShadowUsbDeviceConnection {
        /**
         * Static, so it collects transfers from every connection instance the app creates; tests
         * clear it before they connect.
         */
        static final List<Integer> controlInterfaces = new ArrayList<>();

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // For class requests to an interface, the low byte of wIndex holds the interface
            // number, so this records which interface each transfer was sent to.
            controlInterfaces.add(index);
            // Returning the full length reports every transfer as completed.
            return length;
        }
    }

    /**
     * The shadow applies only to this test.
     */
    @Test
    @Config(shadows = RecordingUsbConnection.class)
    public void serialLineCodingGoesToTheCommunicationInterface() throws Exception {
        // A CDC ACM adapter: interrupt endpoint on the communication interface, bulk on the data one.
        UsbDevice adapter = attach(activity, usbInterface(0, UsbConstants.USB_CLASS_COMM, UsbConstants.USB_ENDPOINT_XFER_INT),
                usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, UsbConstants.USB_ENDPOINT_XFER_BULK));
        ((UsbManager) activity.getSystemService(Context.USB_SERVICE)).grantPermission(adapter);
        // Drops transfers left over from earlier work, so the check below sees only this open.
        RecordingUsbConnection.controlInterfaces.clear();
        Bridge.tap(activity);
        assertEquals("connected", Bridge.call(activity, "serial.open", "{\"deviceId\":" + adapter.getDeviceId() + "}").getJSONObject("data").getString("state"));
        // Exactly one control transfer is expected, and it goes to interface 0, the communication
        // interface, never to data interface 1.
        assertEquals(List.of(0), RecordingUsbConnection.controlInterfaces);
    }

    @Test
    public void bluetoothDiscoveryReportsFoundDevicesUntilStopped() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // With the adapter off, discovery fails before any permission check.
        shadowOf(adapter).setEnabled(false);
        assertEquals("BLUETOOTH_DISABLED", Bridge.code(Bridge.call(activity, "bluetooth.startDiscovery", "{}")));
        shadowOf(adapter).setEnabled(true);
        // Both permissions are granted only after Bluetooth is enabled, so the earlier failure
        // comes from the adapter state alone.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        assertTrue(Bridge.call(activity, "bluetooth.isAvailable", "{}").getJSONObject("data").getBoolean("enabled"));
        assertTrue(Bridge.call(activity, "bluetooth.startDiscovery", "{}").getBoolean("ok"));
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The broadcast reaches the receiver that discovery registered, which emits an event
        // carrying the device address.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        assertTrue(Bridge.emitted("bluetoothDeviceFound", "00:11:22:33:44:55"));

        Bridge.tap(activity);
        // After stopDiscovery, the reply reports that discovery is no longer running.
        assertFalse(Bridge.call(activity, "bluetooth.stopDiscovery", "{}").getJSONObject("data").getBoolean("discovering"));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("66:77:88:99:AA:BB")));
        // A device found after the stop emits nothing, which shows the receiver no longer forwards
        // results.
        assertFalse(Bridge.emitted("bluetoothDeviceFound", "66:77:88:99:AA:BB"));
    }

    @Test
    public void nfcReadsAndWritesTextOnATag() throws Exception {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        // With NFC off, a read fails at once with NFC_DISABLED.
        shadowOf(nfc).setEnabled(false);
        assertEquals("NFC_DISABLED", Bridge.code(Bridge.call(activity, "nfc.read", "{}")));
        shadowOf(nfc).setEnabled(true);
        // The tag starts with one text record in language "en".
        NdefTag tag = new NdefTag(new NdefMessage(NdefRecord.createTextRecord("en", "Hello tag")));

        // Sent rather than called, because the reply waits for a tag; Bridge.reply later gets it
        // by request id.
        Bridge.send(activity, "{\"requestId\":\"r1\",\"method\":\"nfc.read\",\"payload\":{}}");
        // Lets the activity switch the adapter into reader mode before the tag arrives.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(nfc).isInReaderMode());
        shadowOf(nfc).dispatchTagDiscovered(tag.tag());
        JSONObject read = Bridge.reply("r1").getJSONObject("data");
        assertEquals("Hello tag", read.getJSONArray("records").getJSONObject(0).getString("text"));
        // The uid is compared in lower case, so the test does not depend on the case of its hex
        // digits.
        assertEquals("041ab2", read.getString("uid").toLowerCase());

        Bridge.send(activity, "{\"requestId\":\"w1\",\"method\":\"nfc.write\",\"payload\":{\"text\":\"Written\"}}");
        ShadowLooper.idleMainLooper();
        // The same tag object is dispatched again, so the write changes its stored message.
        shadowOf(nfc).dispatchTagDiscovered(tag.tag());
        assertTrue(Bridge.reply("w1").getJSONObject("data").getBoolean("written"));
        // A text record payload starts with a status byte and then the language code, so for "en"
        // the text begins after 1 + 2 = 3 bytes.
        assertEquals("Written", new String(tag.message.getRecords()[0].getPayload(), StandardCharsets.UTF_8).substring(3));
        assertTrue(Bridge.call(activity, "nfc.stop", "{}").getJSONObject("data").getBoolean("stopped"));
        // Stopping leaves reader mode.
        assertFalse(shadowOf(nfc).isInReaderMode());
    }

    @Test
    public void kioskNeedsTheDeviceOwner() throws Exception {
        // Without a device owner, kiosk is refused, and the reason says why.
        JSONObject policy = Bridge.call(activity, "enterprise.canEnterKiosk", "{}").getJSONObject("data");
        assertFalse(policy.getBoolean("allowed"));
        assertEquals("DEVICE_OWNER_REQUIRED", policy.getString("reason"));
        assertEquals("KIOSK_NOT_ALLOWED", Bridge.code(Bridge.call(activity, "enterprise.enterKiosk", "{}")));
        // Exiting is also refused, with the owner reason instead of the kiosk one.
        assertEquals("DEVICE_OWNER_REQUIRED", Bridge.code(Bridge.call(activity, "enterprise.exitKiosk", "{}")));

        DevicePolicyManager devicePolicy = activity.getSystemService(DevicePolicyManager.class);
        // Makes the app's own admin receiver the device owner, after which the same calls succeed.
        shadowOf(devicePolicy).setDeviceOwner(new ComponentName(activity, AppDeviceAdminReceiver.class));
        assertEquals("OK", Bridge.call(activity, "enterprise.getPolicy", "{}").getJSONObject("data").getString("reason"));
        JSONObject entered = Bridge.call(activity, "enterprise.enterKiosk", "{}").getJSONObject("data");
        assertTrue(entered.getBoolean("entered"));
        // The lock task allow-list starts with the app's own package.
        assertEquals(activity.getPackageName(), entered.getJSONArray("packages").getString(0));
        assertTrue(Bridge.call(activity, "enterprise.getPolicy", "{}").getJSONObject("data").getBoolean("lockTaskActive"));
        assertTrue(Bridge.call(activity, "enterprise.exitKiosk", "{}").getJSONObject("data").getBoolean("exited"));
        assertFalse(Bridge.call(activity, "enterprise.getPolicy", "{}").getJSONObject("data").getBoolean("lockTaskActive"));

        // A policy that keeps notifications gets the home button with them, as the system requires.
        JSONObject notifying = new JSONObject("{\"kiosk\":{\"mode\":\"lock_task\",\"ownerApproval\":true},\"controls\":{\"allowNotifications\":true}}");
        // Calls the kiosk helper directly, with a policy that allows notifications.
        assertTrue(ApiCompat.enterKioskMode(activity, notifying, false).getJSONObject("data").getBoolean("entered"));
        // Equality means no other lock task feature is switched on, only these two.
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_HOME | DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS,
                devicePolicy.getLockTaskFeatures(new ComponentName(activity, AppDeviceAdminReceiver.class)));
    }

    /** Calls a media method and hands the service command it sends to the running playback service. */
    private JSONObject media(String method, String payload) throws Exception {
        // The reply comes back before the service runs, so it shows only what the bridge accepted.
        JSONObject reply = Bridge.call(activity, method, payload);
        // Takes the next recorded startService intent, or null when the call sent no command.
        Intent command = shadowOf((Application) activity.getApplicationContext()).getNextStartedService();
        if (command != null) {
            if (media == null) {
                // Robolectric records service starts without running them, so the first command
                // builds and starts the service here.
                media = Bridge.startForegroundService(activity, command);
            }
            // Every command, the first one included, is handed to the same service with a new
            // start id.
            media.get().onStartCommand(command, 0, ++startId);
            // Runs the player work posted to the main looper, so the next status read sees the
            // change.
            ShadowLooper.idleMainLooper();
        }
        return reply;
    }

    /**
     * Reads the bridge's view of the session, not the player's own fields.
     */
    private JSONObject status() throws Exception {
        return Bridge.call(activity, "mediaSession.status", "{}").getJSONObject("data");
    }

    /** Lets the player work for up to 5 s of the device's time until it reaches this state. */
    private void awaitState(String state) throws Exception {
        // At most 100 rounds of 50 ms of looper time, which makes 5 s of device time. The 10 ms
        // real sleep gives the player's background threads time to move on.
        for (int attempt = 0; attempt < 100 && !state.equals(status().getString("state")); attempt++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // Fails with the state it actually reached when the wait runs out.
        assertEquals(state, status().getString("state"));
    }

    @Test
    public void thePlaybackServiceFollowsTheMediaCommands() throws Exception {
        // A plain http URL is rejected as INVALID_ARGUMENT; only the https one below is accepted.
        assertEquals("INVALID_ARGUMENT", Bridge.code(media("mediaPlayer.open", "{\"url\":\"http://media.example/a.mp3\"}")));
        assertTrue(media("mediaPlayer.open", "{\"url\":\"https://media.example/a.mp3\",\"autoPlay\":false}").getJSONObject("data").getBoolean("accepted"));
        // Opening one URL makes a playlist of one item.
        assertEquals(1, status().getInt("count"));
        // The three-item playlist replaces the single item, and the index starts at 0.
        media("mediaSession.setPlaylist", "{\"items\":[{\"url\":\"https://media.example/1.mp3\"},{\"url\":\"https://media.example/2.mp3\"},{\"url\":\"https://media.example/3.mp3\"}]}");
        assertEquals(3, status().getInt("count"));
        // Next moves from index 0 to 1. skipTo 2 and previous then give 2 and 1.
        media("mediaSession.next", "{}");
        assertEquals(1, status().getInt("index"));
        media("mediaSession.skipTo", "{\"index\":2}");
        assertEquals(2, status().getInt("index"));
        media("mediaSession.previous", "{}");
        assertEquals(1, status().getInt("index"));
        media("mediaSession.seek", "{\"positionMs\":1500}");
        assertEquals(1500, status().getLong("positionMs"));
        media("mediaSession.setRepeatMode", "{\"mode\":\"all\"}");
        // "all" maps to 2, which is Player.REPEAT_MODE_ALL in media3.
        assertEquals(2, status().getInt("repeatMode"));
        media("mediaSession.setShuffle", "{\"enabled\":true}");
        assertTrue(status().getBoolean("shuffle"));
        media("mediaSession.setMetadata", "{\"title\":\"Song\",\"artist\":\"Band\"}");
        assertEquals("Song", status().getString("title"));
        media("mediaSession.play", "{}");
        // Play and pause are checked on the service's player itself, not on the status reply.
        assertTrue(media.get().player.getPlayWhenReady());
        media("mediaSession.pause", "{}");
        assertFalse(media.get().player.getPlayWhenReady());
        media("mediaSession.stop", "{}");
        assertEquals("stopped", status().getString("state"));

        // A stream that refuses makes the service wait to reconnect; a pause or a stop ends the wait.
        int port;
        // Binding to port 0 gets a free port, and closing the socket at once leaves nothing
        // listening, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        String refused = "{\"url\":\"https://127.0.0.1:" + port + "/live.mp3\"}";
        media("mediaPlayer.open", refused);
        awaitState("reconnecting");
        media("mediaSession.pause", "{}");
        // Five seconds of device time would let any reconnect timer fire; the state must still be
        // paused afterwards.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("paused", status().getString("state"));
        assertFalse(media.get().player.getPlayWhenReady());
        media("mediaSession.play", "{}");
        // Playing again restarts the failing connection and its wait.
        awaitState("reconnecting");
        media("mediaSession.stop", "{}");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("stopped", status().getString("state"));
        // After the stop, the player is idle, not just paused.
        assertEquals(Player.STATE_IDLE, media.get().player.getPlaybackState());
        media.destroy();
        // Once the service is destroyed, the status falls back to idle.
        assertEquals("idle", status().getString("state"));
    }

    @Test
    public void theHomeWidgetShowsTheAppAndOpensIt() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(activity);
        ShadowAppWidgetManager shadow = shadowOf(widgets);
        // Creating the widget runs the provider's update into the given layout.
        int id = shadow.createWidget(AppStatusWidgetProvider.class, R.layout.widget_app_status);
        View widget = shadow.getViewFor(id);
        // The title view shows the app's name string.
        assertEquals(activity.getString(R.string.app_name), ((TextView) widget.findViewById(R.id.widget_title)).getText().toString());
        // The click fires the root view's PendingIntent, which Robolectric records as a started
        // activity.
        widget.findViewById(R.id.widget_root).performClick();
        Intent opened = shadowOf((Application) activity.getApplicationContext()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aCrashIsRecordedOnlyWithConsentAndPassedOn() {
        // The app installs a CrashRecorder as the default handler when it starts.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashRecorder);
        List<Throwable> passed = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        // The second argument gets every exception the recorder passes on; here it is collected
        // into a list.
        CrashRecorder recorder = new CrashRecorder(context, (thread, error) -> passed.add(error));
        SharedPreferences diagnostics = context.getSharedPreferences("appbuilder_diagnostics", Context.MODE_PRIVATE);
        IllegalStateException crash = new IllegalStateException("secret detail");
        // Without consent nothing is stored, but the exception is still passed on, the same
        // object.
        recorder.uncaughtException(Thread.currentThread(), crash);
        assertNull(diagnostics.getString("lastCrash", null));
        assertSame(crash, passed.get(0));

        // commit() writes synchronously, so the next crash sees the consent.
        diagnostics.edit().putBoolean("consent", true).commit();
        recorder.uncaughtException(Thread.currentThread(), crash);
        String record = diagnostics.getString("lastCrash", "");
        // The record keeps the exception's class name.
        assertTrue(record.contains("java.lang.IllegalStateException"));
        // The exception's message is left out of the record.
        assertFalse(record.contains("secret detail"));
        // The exception is passed on both times, whether or not there is consent.
        assertEquals(2, passed.size());
    }
}
