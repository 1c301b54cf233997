/*
 * Serves the page's bluetooth.* and nfc.* bridge methods. handle looks up the Bluetooth adapter on
 * each call and answers availability and stop requests directly. Discovery and paired-device
 * requests must pass the capability switch, the radio-on check and the "bluetooth" permission
 * before runGranted does the work. Discovery lives in the lazily registered discoveryReceiver, and
 * shutdown cancels and releases it. NFC reads and writes all go through the single nfcSession,
 * which holds the default NFC adapter.
 */
package app.main;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * bluetooth.*: classic discovery (each found device reaches the page as a bluetoothDeviceFound
 * event) and the paired devices. nfc.*: one reader session that reads an NDEF tag or writes a text
 * record to it.
 */
public final class BluetoothNfcHandler implements NativeCapability {
    public final MainActivity activity;
    public final AppNativeConfig config;
    public final PermissionHandler permissions;
    public final NativeWebViewClient host;
    /**
     * One NFC session is shared by nfc.read, nfc.write and nfc.stop, so stop reaches whatever read
     * or write was started.
     */
    public final NfcTask nfcSession = new NfcTask();
    public final StoreReviewHandler bluetoothSession;
    private AppBroadcastReceiver discoveryReceiver;

    public BluetoothNfcHandler(MainActivity activity, AppNativeConfig config, PermissionHandler permissions, NativeWebViewClient host) {
        this.activity = activity;
        this.config = config;
        this.permissions = permissions;
        this.host = host;
        this.bluetoothSession = new StoreReviewHandler(activity);
        // The session gets the activity as its lock, plus the default adapter. getDefaultAdapter
        // returns null on devices without NFC, and nfc.isAvailable then reports the feature as
        // unavailable.
        nfcSession.lock = activity;
        nfcSession.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
    }

    @Override
    public boolean supports(String method) {
        return method.startsWith("bluetooth.") || method.startsWith("nfc.");
    }

    @Override
    public void handle(NativeRequest request, JsCallback callback) throws JSONException {
        // Looked up on every request. A missing service or adapter leaves adapter null, and the
        // branches below treat null as unavailable.
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        NfcAdapter nfc = (NfcAdapter) nfcSession.nfcAdapter;
        switch (request.method) {
            case "bluetooth.isAvailable":
                // available needs both the hardware and the bluetooth.classic switch, while
                // enabled reflects only the radio. A device can therefore report enabled yet
                // unavailable.
                callback.onResult(ResponseFactory.success(new JSONObject()
                        .put("available", adapter != null && config.isCapabilityEnabled("bluetooth.classic"))
                        .put("enabled", adapter != null && adapter.isEnabled())));
                return;
            case "bluetooth.startDiscovery":
            case "bluetooth.getPairedDevices":
                // The checks run in order: capability, then radio on, then permission. Only the
                // permission step can defer the answer, because runGranted replies after the grant
                // and the page callback is passed along.
                if (adapter == null || !config.isCapabilityEnabled("bluetooth.classic")) {
                    callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "Bluetooth is not available.", true));
                } else if (!adapter.isEnabled()) {
                    callback.onResult(ResponseFactory.error("BLUETOOTH_DISABLED", "Bluetooth is turned off.", true));
                } else {
                    permissions.ensureGranted("bluetooth", () -> runGranted(request, callback), callback);
                }
                return;
            case "bluetooth.stopDiscovery":
                // Always answers discovering:false, even when nothing was running, because
                // shutdown tolerates a missing permission and an absent receiver.
                shutdown();
                callback.onResult(ResponseFactory.success(new JSONObject().put("discovering", false)));
                return;
            case "nfc.isAvailable":
                callback.onResult(ResponseFactory.success(new JSONObject()
                        .put("available", nfc != null)
                        .put("enabled", nfc != null && nfc.isEnabled())));
                return;
            case "nfc.read":
                nfcSession.startReading(new CredentialResultCallback(callback, 0), false, null);
                return;
            case "nfc.write": {
                // optString turns a missing text into "", so absent and empty text get the same
                // INVALID_ARGUMENT error.
                String text = request.payload.optString("text", "");
                if (text.isEmpty()) {
                    callback.onResult(ResponseFactory.error("INVALID_ARGUMENT", "Text to write is required.", true));
                    return;
                }
                // The NDEF text record is tagged with the device's current language code, for
                // example "en".
                NdefMessage message = new NdefMessage(NdefRecord.createTextRecord(Locale.getDefault().getLanguage(), text));
                // The same session call as nfc.read, but with the flag set and the message to
                // write.
                nfcSession.startReading(new CredentialResultCallback(callback, 0), true, message);
                return;
            }
            case "nfc.stop":
                nfcSession.stopReading();
                callback.onResult(ResponseFactory.success(new JSONObject().put("stopped", true)));
                return;
            default:
                // Any method that passes supports but has no case above ends here.
                callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
        }
    }

    /**
     * Runs once the Bluetooth permission is granted.
     */
    @SuppressWarnings("MissingPermission")
    public void runGranted(NativeRequest request, JsCallback callback) {
        // handle only calls this after finding a non-null adapter and a granted permission.
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        try {
            if ("bluetooth.getPairedDevices".equals(request.method)) {
                JSONArray devices = new JSONArray();
                // getName can be null, so the name is sent as an empty string rather than omitted.
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    devices.put(new JSONObject().put("name", device.getName() == null ? "" : device.getName())
                            .put("address", device.getAddress()).put("type", device.getType()));
                }
                callback.onResult(ResponseFactory.success(new JSONObject().put("devices", devices)));
                return;
            }
            // Registered only on the first start. Later starts reuse it until shutdown clears the
            // field.
            if (discoveryReceiver == null) {
                discoveryReceiver = new AppBroadcastReceiver(1, this);
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                // API 33 added the registerReceiver overload that takes an export flag. Older
                // levels only have the two-argument form.
                if (Build.VERSION.SDK_INT >= 33) {
                    activity.registerReceiver(discoveryReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    activity.registerReceiver(discoveryReceiver, filter);
                }
            }
            // The reported value is startDiscovery's own result, which is false when the system
            // does not start a scan.
            callback.onResult(ResponseFactory.success(new JSONObject().put("discovering", adapter.startDiscovery())));
        } catch (Exception e) {
            // Any failure, including a SecurityException, becomes one retryable NATIVE_ERROR.
            callback.onResult(ResponseFactory.error("NATIVE_ERROR", "Bluetooth could not be used.", true));
        }
    }

    /**
     * Ends discovery and stops listening for found devices.
     */
    @SuppressWarnings("MissingPermission")
    public void shutdown() {
        // The adapter is looked up again here, and a missing manager or adapter skips cancelling.
        try {
            BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null && manager.getAdapter() != null) {
                manager.getAdapter().cancelDiscovery();
            }
        } catch (SecurityException notAllowed) {
            // Without the permission no discovery was started.
        }
        // Unregistering only a held receiver avoids the exception Android throws for one that is
        // not registered. Clearing the field lets the next start register again.
        if (discoveryReceiver != null) {
            activity.unregisterReceiver(discoveryReceiver);
            discoveryReceiver = null;
        }
    }
}
