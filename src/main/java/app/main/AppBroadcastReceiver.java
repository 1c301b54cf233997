/*
 * Routes broadcasts to one of several handlers, chosen by the kind given at construction, with
 * target holding the object that handler acts on. Kind 0 finishes an app update download for a
 * MainActivity, kind 1 forwards Bluetooth discovery results to the page, kind 2 completes a USB
 * permission request, and every other kind feeds a WorkManager constraint tracker. Each instance
 * serves one kind, so the same receiver class can be registered for unrelated intent filters. The
 * cast of target in each branch needs the matching object type, or a ClassCastException follows.
 */
package app.main;

import android.app.DownloadManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.widget.Toast;

import androidx.work.Logger;
import androidx.work.impl.constraints.trackers.BatteryChargingTracker;
import androidx.work.impl.constraints.trackers.BatteryNotLowTracker;
import androidx.work.impl.constraints.trackers.ConstraintTracker;

import ir.sanamgallery.app.R;

import org.json.JSONObject;

import updates.DownloadHelper;

@SuppressWarnings("unchecked")
public final class AppBroadcastReceiver extends BroadcastReceiver {
    /**
     * Selects the branch in onReceive: 0 download, 1 Bluetooth, 2 USB, anything else a constraint
     * tracker.
     */
    public final int kind;
    /**
     * Object the selected branch casts and acts on: a MainActivity, BluetoothNfcHandler,
     * UsbTransport or ConstraintTracker<Boolean>, for the kinds in that order.
     */
    public final Object target;

    public AppBroadcastReceiver(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    public final void onReceive(Context context, Intent intent) {
        String usbError;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                // Completion broadcasts for other downloads use the same action, so the id is
                // compared with the one DownloadHelper stored, and any other id is ignored.
                long longExtra = intent.getLongExtra("extra_download_id", -1);
                if (longExtra == DownloadHelper.downloadId) {
                    // When a receiver is recorded, it is unregistered and the shared id reset
                    // before the result is examined, so a repeat broadcast for the same id no
                    // longer matches. Unregister failures, such as a receiver that is already
                    // removed, are swallowed.
                    AppBroadcastReceiver appBroadcastReceiver = DownloadHelper.receiver;
                    if (appBroadcastReceiver != null) {
                        try {
                            mainActivity.unregisterReceiver(appBroadcastReceiver);
                        } catch (Exception ignored) {
                        }
                        DownloadHelper.receiver = null;
                        DownloadHelper.downloadId = -1;
                    }
                    DownloadManager downloadManager = (DownloadManager) mainActivity.getSystemService("download");
                    // Stays false unless the download row reports success and installFromUri
                    // accepts a URI, so a failed, missing or unresolvable download ends in the
                    // toast below.
                    boolean opened = false;
                    if (downloadManager != null) {
                        Cursor cursorQuery = downloadManager.query(new DownloadManager.Query().setFilterById(longExtra));
                        if (cursorQuery != null) {
                            try {
                                if (cursorQuery.moveToFirst()) {
                                    int statusColumn = cursorQuery.getColumnIndex("status");
                                    if (statusColumn >= 0 && cursorQuery.getInt(statusColumn) == DownloadManager.STATUS_SUCCESSFUL) {
                                        // The download manager's content URI is preferred, and the
                                        // raw local_uri column is the fallback when none is
                                        // returned.
                                        Uri uriForDownloadedFile = downloadManager.getUriForDownloadedFile(longExtra);
                                        if (uriForDownloadedFile == null) {
                                            int localUriColumn = cursorQuery.getColumnIndex("local_uri");
                                            if (localUriColumn >= 0) {
                                                uriForDownloadedFile = Uri.parse(cursorQuery.getString(localUriColumn));
                                            }
                                        }
                                        if (uriForDownloadedFile != null) {
                                            opened = DownloadHelper.installFromUri(mainActivity, uriForDownloadedFile);
                                        }
                                    }
                                }
                            } catch (Throwable error) {
                                // On any failure the cursor is closed before rethrowing, and a
                                // close failure is attached as suppressed so the original error is
                                // the one that propagates. The normal path closes the cursor
                                // below.
                                try {
                                    cursorQuery.close();
                                } catch (Throwable closeError) {
                                    error.addSuppressed(closeError);
                                }
                                throw error;
                            }
                        }
                        if (cursorQuery != null) {
                            cursorQuery.close();
                        }
                    }
                    if (!opened) {
                        // Shown with Toast.LENGTH_LONG (1) whenever the install could not be
                        // started.
                        Toast.makeText(mainActivity, R.string.update_no_url, 1).show();
                        return;
                    }
                    return;
                }
                return;
            case 1:
                // Only device-found broadcasts are handled, and other Bluetooth actions delivered
                // here are dropped.
                if ("android.bluetooth.device.action.FOUND".equals(intent.getAction())) {
                    BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    if (bluetoothDevice != null) {
                        try {
                            NativeWebViewClient channel = ((BluetoothNfcHandler) target).host;
                            // The page receives name, address and type, with a null name sent as
                            // an empty string. A failed JSON put or emit is swallowed, so that
                            // device is simply not reported.
                            JSONObject put = new JSONObject().put("name", bluetoothDevice.getName() == null ? "" : bluetoothDevice.getName()).put("address", bluetoothDevice.getAddress()).put("type", bluetoothDevice.getType());
                            channel.controller.emit("bluetoothDeviceFound", put);
                        } catch (Exception ignored) {
                        }
                    }
                }
                return;
            case 2:
                UsbTransport usbPermissionHandler = (UsbTransport) this.target;
                if ("appbuilder.usb.USB_PERMISSION".equals(intent.getAction())) {
                    UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra("device");
                    // Connection goes ahead only when permission was granted and the device extra
                    // is present; otherwise the transport is marked as denied. The kind and baud
                    // rate already held by the transport are reused.
                    if (intent.getBooleanExtra("permission", false) && usbDevice != null) {
                        try {
                            usbPermissionHandler.connect(usbDevice, usbPermissionHandler.kind, usbPermissionHandler.baudRate);
                        } catch (Exception e) {
                            // A connect failure sets state to error and lastError to the exception
                            // message, or to the generic text when the message is null or empty.
                            String message = e.getMessage();
                            usbPermissionHandler.state = "error";
                            if (message != null && !message.isEmpty()) {
                                usbError = message;
                            } else {
                                usbError = "USB operation failed.";
                            }
                            usbPermissionHandler.lastError = usbError;
                        }
                    } else {
                        usbPermissionHandler.state = "error";
                        usbPermissionHandler.lastError = "USB_PERMISSION_DENIED";
                    }
                }
                return;
            default:
                // The remaining kinds are WorkManager's constraint trackers. The tracker's class
                // picks power (0), battery level (1) or storage (any other value) broadcasts, and
                // each is mapped to a Boolean.
                ConstraintTracker<Boolean> batteryStateListener = (ConstraintTracker<Boolean>) this.target;
                switch (batteryStateListener instanceof BatteryChargingTracker ? 0 : batteryStateListener instanceof BatteryNotLowTracker ? 1 : 2) {
                    case 0:
                        // Power connected and charging both report TRUE, and power disconnected
                        // and discharging both report FALSE. A null or any other action leaves the
                        // tracker state unchanged.
                        String action = intent.getAction();
                        if (action != null) {
                            Logger.get().debug("BatteryChrgTracker", "Received ".concat(action));
                            switch (action) {
                                case "android.intent.action.ACTION_POWER_CONNECTED":
                                    batteryStateListener.setState(Boolean.TRUE);
                                    return;
                                case "android.intent.action.ACTION_POWER_DISCONNECTED":
                                    batteryStateListener.setState(Boolean.FALSE);
                                    return;
                                case "android.os.action.CHARGING":
                                    batteryStateListener.setState(Boolean.TRUE);
                                    return;
                                case "android.os.action.DISCHARGING":
                                    batteryStateListener.setState(Boolean.FALSE);
                                    return;
                                default:
                                    return;
                            }
                        } else {
                            return;
                        }
                    case 1:
                        // getAction is read again after logging, and a null action returns without
                        // touching the tracker.
                        if (intent.getAction() != null) {
                            Logger.get().debug("BatteryNotLowTracker", "Received " + intent.getAction());
                            String action2 = intent.getAction();
                            if (action2 != null) {
                                // The hash comparison only narrows the candidates, and the equals
                                // call confirms the exact action. BATTERY_OKAY sets TRUE,
                                // BATTERY_LOW sets FALSE, and any other action changes nothing.
                                int hashCode = action2.hashCode();
                                if (hashCode != -1980154005) {
                                    if (hashCode == 490310653 && action2.equals("android.intent.action.BATTERY_LOW")) {
                                        batteryStateListener.setState(Boolean.FALSE);
                                        return;
                                    }
                                    return;
                                } else if (action2.equals("android.intent.action.BATTERY_OKAY")) {
                                    batteryStateListener.setState(Boolean.TRUE);
                                    return;
                                } else {
                                    return;
                                }
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    default:
                        if (intent.getAction() != null) {
                            Logger.get().debug("StorageNotLowTracker", "Received " + intent.getAction());
                            String action3 = intent.getAction();
                            if (action3 != null) {
                                // Same hash-then-equals check for storage: DEVICE_STORAGE_OK gives
                                // TRUE, DEVICE_STORAGE_LOW gives FALSE, and others are ignored.
                                int hashCode2 = action3.hashCode();
                                if (hashCode2 != -1181163412) {
                                    if (hashCode2 == -730838620 && action3.equals("android.intent.action.DEVICE_STORAGE_OK")) {
                                        batteryStateListener.setState(Boolean.TRUE);
                                        return;
                                    }
                                    return;
                                } else if (action3.equals("android.intent.action.DEVICE_STORAGE_LOW")) {
                                    batteryStateListener.setState(Boolean.FALSE);
                                    return;
                                } else {
                                    return;
                                }
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                }
        }
    }
}
