/*
 * Drives one USB device at a time through the Android USB host API for three families of requests,
 * usb, serial and printer, which share one connection and one set of state fields. dispatch routes
 * each method name. open finds a device by id and either asks the user for permission, leaving the
 * state permission_pending, or calls connect, which claims an interface with a bulk OUT endpoint
 * and marks the state connected. write then sends decoded bytes to that endpoint, status reports
 * the shared fields, and close releases everything back to idle. The constructor registers a
 * receiver for the permission broadcast that open requests.
 */
package app.main;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public final class UsbTransport {

    /**
     * The application context is used for the receiver and the permission intent, so neither holds
     * on to the activity.
     */
    public final Context appContext;

    public final UsbManager usbManager;

    /**
     * Non-null only after connect has opened a device; write and close test it.
     */
    public UsbDeviceConnection connection;

    /**
     * Set together with endpoint and device by connect, and cleared with them by close.
     */
    public UsbInterface usbInterface;

    public UsbEndpoint endpoint;

    public UsbDevice device;

    /**
     * The last requested family, usb, serial or printer; it is reported by status and kept after
     * close.
     */
    public String kind = "usb";

    /**
     * One of idle, permission_pending or connected; write requires connected.
     */
    public String state = "idle";

    /**
     * Sent by status only when non-empty; open and connect reset it.
     */
    public String lastError = "";

    /**
     * The last requested rate, clamped by open to between 300 and 4000000; it is sent to the
     * device only for serial CDC interfaces.
     */
    public int baudRate = 9600;

    /**
     * From API 33 the receiver is registered as not exported, so only broadcasts from this app
     * reach it; the permission intent in open is made explicit with setPackage to match.
     */
    public UsbTransport(MainActivity activity) {
        appContext = activity.getApplicationContext();
        usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter("appbuilder.usb.USB_PERMISSION");
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(new AppBroadcastReceiver(2, this), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(new AppBroadcastReceiver(2, this), filter);
        }
    }

    /**
     * Synchronized so each request sees one consistent connection, and open, listDevices and
     * status run under the same lock through here. Without a USB service every method fails with
     * IllegalStateException, and an unknown name fails with IllegalArgumentException.
     */
    public final synchronized JSONObject dispatch(String method, JSONObject payload) throws JSONException {
        if (usbManager == null) throw new IllegalStateException("USB host is unavailable.");
        switch (method) {
            case "usb.listDevices":
            case "printer.listDevices": return listDevices();
            case "usb.connect": return open("usb", payload);
            case "serial.open": return open("serial", payload);
            case "printer.connect": return open("printer", payload);
            case "usb.write":
            case "serial.write": {
                // Bytes come from dataBase64 or text, with the size limits in decodePayload.
                return write(decodePayload(payload));
            }
            case "printer.print": {
                return write(decodePayload(payload));
            }
            case "usb.status":
            case "serial.status":
            case "printer.status": return status();
            case "usb.disconnect":
            case "serial.close":
            case "printer.disconnect": {
                // Disconnect methods return the status taken after close, so state reads idle.
                close();
                return status();
            }
            default: throw new IllegalArgumentException("Unsupported USB transport method.");
        }
    }

    /**
     * Lists every attached device with its permission flag; a null manufacturer or product name
     * becomes an empty string, and count equals the array length.
     */
    public final JSONObject listDevices() throws JSONException {
        JSONArray devices = new JSONArray();
        for (UsbDevice current : usbManager.getDeviceList().values()) {
            devices.put(new JSONObject()
                    .put("deviceId", current.getDeviceId())
                    .put("vendorId", current.getVendorId())
                    .put("productId", current.getProductId())
                    .put("deviceClass", current.getDeviceClass())
                    .put("deviceSubclass", current.getDeviceSubclass())
                    .put("deviceProtocol", current.getDeviceProtocol())
                    .put("interfaceCount", current.getInterfaceCount())
                    .put("permissionGranted", usbManager.hasPermission(current))
                    .put("manufacturerName",
                            current.getManufacturerName() == null ? "" : current.getManufacturerName())
                    .put("productName",
                            current.getProductName() == null ? "" : current.getProductName()));
        }
        return new JSONObject().put("devices", devices).put("count", devices.length());
    }

    public final JSONObject open(String requestedKind, JSONObject payload) throws JSONException {
        // A missing deviceId reads as -1 and is rejected, while id 0 passes.
        int deviceId = payload.optInt("deviceId", -1);
        if (deviceId < 0) throw new IllegalArgumentException("deviceId is required.");
        // The device list is keyed by device name, so match on the numeric id
        UsbDevice target = null;
        for (UsbDevice current : usbManager.getDeviceList().values()) {
            if (current.getDeviceId() == deviceId) {
                target = current;
                break;
            }
        }
        if (target == null) throw new IllegalArgumentException("USB device was not found.");
        // kind and baudRate are stored before the permission check, so status reports them while
        // permission is pending. Example: 115200 stays, 100 becomes 300, 5000000 becomes 4000000
        // and a missing value gives 9600.
        kind = requestedKind;
        baudRate = Math.max(300, Math.min(4000000, payload.optInt("baudRate", 9600)));
        if (!usbManager.hasPermission(target)) {
            // No connection is made on this path; the method returns the status with
            // permission_pending.
            state = "permission_pending";
            lastError = "";
            Intent intent = new Intent("appbuilder.usb.USB_PERMISSION")
                    .setPackage(appContext.getPackageName());
            // Using the device id as request code keeps a separate PendingIntent for each device,
            // FLAG_UPDATE_CURRENT reuses the one for the same device, and FLAG_MUTABLE lets the
            // system add the device and the grant result to the broadcast.
            PendingIntent pending = PendingIntent.getBroadcast(
                    appContext,
                    deviceId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            );
            usbManager.requestPermission(target, pending);
            return status();
        }
        connect(target, requestedKind, baudRate);
        return status();
    }

    /**
     * Closes any earlier connection first, so only one device is open at a time. Throws
     * IllegalStateException when the device cannot be opened or no bulk OUT interface can be
     * claimed.
     */
    public final void connect(UsbDevice target, String requestedKind, int requestedBaudRate) {
        close();
        connection = usbManager.openDevice(target);
        if (connection == null) throw new IllegalStateException("USB device could not be opened.");
        UsbInterface selectedInterface = null;
        UsbEndpoint selectedEndpoint = null;
        // The first interface with a bulk endpoint that is not IN wins; within it the last such
        // endpoint is kept, since the inner loop does not break.
        for (int index = 0; index < target.getInterfaceCount(); index++) {
            UsbInterface candidate = target.getInterface(index);
            for (int endpointIndex = 0;
                 endpointIndex < candidate.getEndpointCount();
                 endpointIndex++) {
                UsbEndpoint current = candidate.getEndpoint(endpointIndex);
                if (current.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && current.getDirection() != UsbConstants.USB_DIR_IN) {
                    selectedInterface = candidate;
                    selectedEndpoint = current;
                }
            }
            if (selectedEndpoint != null) break;
        }
        // claimInterface with force true detaches a kernel driver from the interface. On failure,
        // close releases the opened connection before the throw.
        if (selectedInterface == null || selectedEndpoint == null
                || !connection.claimInterface(selectedInterface, true)) {
            close();
            throw new IllegalStateException("No writable USB bulk interface was found.");
        }
        device = target;
        usbInterface = selectedInterface;
        endpoint = selectedEndpoint;
        kind = requestedKind;
        baudRate = requestedBaudRate;
        // Only serial requests on a communication or CDC data interface get line coding, and
        // printer and usb connections skip it. Example: 9600 is 0x2580, so the seven bytes are 80
        // 25 00 00 00 00 08.
        if ("serial".equals(requestedKind)
                && (selectedInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM
                || selectedInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)) {
            // CDC SET_LINE_CODING: baud rate, 1 stop bit, no parity, 8 data bits
            byte[] lineCoding = ByteBuffer.allocate(7)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(requestedBaudRate)
                    .put((byte) 0)
                    .put((byte) 0)
                    .put((byte) 8)
                    .array();
            // On a CDC ACM device the bulk OUT endpoint sits on the data interface; line coding
            // goes to the communication interface.
            int controlInterface = selectedInterface.getId();
            for (int index = 0; index < target.getInterfaceCount(); index++) {
                if (target.getInterface(index).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    controlInterface = target.getInterface(index).getId();
                    break;
                }
            }
            // 0x21 marks a host-to-device class request aimed at an interface, and the call waits
            // at most 2000 ms.
            connection.controlTransfer(
                    0x21,
                    0x20,
                    0,
                    controlInterface,
                    lineCoding,
                    lineCoding.length,
                    2000
            );
        }
        state = "connected";
        lastError = "";
    }

    /**
     * bulkTransfer returns the count sent, or a negative value on error or after the 5000 ms
     * timeout. Anything short of the full length throws, so a success always reports writtenBytes
     * equal to the input length.
     */
    public final synchronized JSONObject write(byte[] bytes) throws JSONException {
        if (connection == null || endpoint == null || !"connected".equals(state)) {
            throw new IllegalStateException("USB transport is not connected.");
        }
        int result = connection.bulkTransfer(endpoint, bytes, bytes.length, 5000);
        if (result != bytes.length) {
            throw new IllegalStateException("USB write was incomplete.");
        }
        return new JSONObject()
                .put("writtenBytes", result)
                .put("kind", kind)
                .put("state", state);
    }

    /**
     * A non-empty dataBase64 wins over text, and text is sent as UTF-8; malformed Base64 makes
     * Base64.decode throw IllegalArgumentException. Example: text "AB" gives 2 bytes, neither key
     * gives 0 bytes and is rejected, and anything over 65536 bytes is rejected too.
     */
    public static byte[] decodePayload(JSONObject payload) {
        byte[] bytes;
        String encoded = payload.optString("dataBase64", "");
        if (!encoded.isEmpty()) {
            bytes = Base64.decode(encoded, Base64.DEFAULT);
        } else {
            bytes = payload.optString("text", "")
                    .getBytes(StandardCharsets.UTF_8);
        }
        if (bytes.length == 0 || bytes.length > 65536) {
            throw new IllegalArgumentException("USB payload size is invalid.");
        }
        return bytes;
    }

    /**
     * Device ids appear only while a device is held, and error only when lastError is non-empty.
     */
    public final JSONObject status() throws JSONException {
        JSONObject status = new JSONObject()
                .put("state", state)
                .put("kind", kind)
                .put("baudRate", baudRate);
        if (device != null) {
            status.put("deviceId", device.getDeviceId())
                    .put("vendorId", device.getVendorId())
                    .put("productId", device.getProductId());
        }
        if (!lastError.isEmpty()) status.put("error", lastError);
        return status;
    }

    /**
     * Works when nothing is open. A failing releaseInterface is ignored so the connection still
     * closes; kind, baudRate and lastError are kept.
     */
    public final synchronized void close() {
        if (connection != null && usbInterface != null) {
            try { connection.releaseInterface(usbInterface); } catch (Exception ignored) { }
        }
        if (connection != null) connection.close();
        connection = null;
        usbInterface = null;
        endpoint = null;
        device = null;
        state = "idle";
    }
}
