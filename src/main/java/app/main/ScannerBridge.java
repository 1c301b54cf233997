/*
 * Answers scanner. bridge methods by opening AppNativeScannerActivity. A single scan goes through
 * scanLauncher, which is registered in the constructor. Its JsCallback is parked in
 * pendingCallback, so only one single scan can be outstanding at a time. A continuous scan is
 * started with startActivity and answered at once. Both paths first check that the matching
 * capability is enabled, then that camera permission is granted; if it is not, they ask for it and
 * re-enter the same path after the grant.
 */
package app.main;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import org.json.JSONException;
import org.json.JSONObject;


public final class ScannerBridge implements NativeCapability {
    public final MainActivity activity;
    public final AppNativeConfig config;
    public JsCallback pendingCallback;
    public final PermissionHandler permissions;
    /**
     * registerForActivityResult must run before the activity is started, so this bridge has to be
     * created early in the activity's life. Results go to JsCallback kind 7, which holds this
     * bridge.
     */
    public final ActivityResultLauncher<Intent> scanLauncher;

    public ScannerBridge(MainActivity activity, AppNativeConfig config, PermissionHandler permissions) {
        this.activity = activity;
        this.config = config;
        this.permissions = permissions;
        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        this.scanLauncher = activity.registerForActivityResult(contract, new JsCallback(7, this));
    }

    @Override
    public final boolean supports(String method) {
        return method.startsWith("scanner.");
    }

    @Override
    public final void handle(NativeRequest request, JsCallback callback) throws JSONException {
        String method = request.method;
        // Stays -1 for an unknown name, which leads to the unavailable error.
        int codeValue = -1;
        switch (method) {
            case "scanner.scanQR":
                codeValue = 0;
                break;
            case "scanner.scanBarcode":
                codeValue = 1;
                break;
            case "scanner.startContinuous":
                codeValue = 2;
                break;
            case "scanner.stop":
                codeValue = 3;
                break;
        }
        switch (codeValue) {
            case 0:
                startScan(true, callback);
                break;
            case 1:
                startScan(false, callback);
                break;
            case 2:
                startContinuous(request.payload, callback);
                break;
            case 3:
                // Reports stopped true at once. No field of this class is touched.
                callback.onResult(ResponseFactory.success(new JSONObject().put("stopped", true)));
                break;
            default:
                callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
                break;
        }
    }

    public final void startScan(boolean qrOnly, JsCallback callback) {
        String capability;
        // The capability checked depends on the kind of scan: scanner.qr for QR scans,
        // scanner.barcode otherwise.
        if (qrOnly) {
            capability = "scanner.qr";
        } else {
            capability = "scanner.barcode";
        }
        if (!this.config.isCapabilityEnabled(capability)) {
            callback.onResult(ResponseFactory.error("CAPABILITY_DISABLED", "The scanner is not enabled for this app.", true));
            return;
        }
        PermissionHandler permissionHandler = this.permissions;
        if (!"granted".equals(permissionHandler.getStatus("camera"))) {
            // After the grant the whole method runs again, so the capability, permission and busy
            // checks are all repeated.
            permissionHandler.ensureGranted("camera", () -> {
                this.startScan(qrOnly, callback);
            }, callback);
            return;
        }
        // A second single scan while one is outstanding is refused rather than replacing the
        // stored callback.
        if (this.pendingCallback != null) {
            callback.onResult(ResponseFactory.error("OPERATION_IN_PROGRESS", "Another scanner operation is already active.", true));
            return;
        }
        this.pendingCallback = callback;
        Intent intent = new Intent(this.activity, AppNativeScannerActivity.class).putExtra("qrOnly", qrOnly);
        try {
            this.scanLauncher.launch(intent);
        } catch (Exception exception) {
            // Cleared when launching fails, because otherwise every later scan would be refused as
            // already in progress.
            this.pendingCallback = null;
            callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "The scanner is not available in this build.", true));
        }
    }

    public final void startContinuous(JSONObject payload, JsCallback callback) {
        Context context = this.activity;
        // qrOnly defaults to false, so a missing flag means barcode mode and the scanner.barcode
        // capability.
        final boolean qrOnly = payload.optBoolean("qrOnly", false);
        String capability = qrOnly ? "scanner.qr" : "scanner.barcode";
        if (!this.config.isCapabilityEnabled(capability)) {
            callback.onResult(ResponseFactory.error("CAPABILITY_DISABLED", "The scanner is not enabled for this app.", true));
            return;
        }
        PermissionHandler permissionHandler = this.permissions;
        if (!"granted".equals(permissionHandler.getStatus("camera"))) {
            // The FileUploadTask built from this bridge, payload and callback is the action run
            // once camera access is granted.
            permissionHandler.ensureGranted("camera", new FileUploadTask(this, payload, callback, 0), callback);
            return;
        }
        try {
            // Continuous mode uses neither pendingCallback nor scanLauncher, so repeated
            // continuous starts are not refused. The reply only confirms that the activity was
            // started.
            context.startActivity(new Intent(context, AppNativeScannerActivity.class).putExtra("qrOnly", qrOnly).putExtra("continuous", true));
            callback.onResult(ResponseFactory.success(new JSONObject().put("active", true).put("qrOnly", qrOnly)));
        } catch (Exception exception) {
            callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "The scanner is not available in this build.", true));
        }
    }
}
