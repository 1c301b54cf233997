/*
 * Answers permissions.* method calls by mapping names such as camera or location to Android
 * runtime permissions and reporting one of granted, denied, blocked, notRequested or unavailable.
 * A request first checks the app config, then the current status, and only then opens the system
 * dialog through a launcher registered in the constructor. At most one dialog runs at a time:
 * requestPermission keeps the pending name and callback in activeRequest, and the launcher result
 * clears it, recomputes the status and answers that callback. Every resolved status is also
 * emitted as a permissionChanged event, and asked flags in the appnative preferences let getStatus
 * tell blocked from never asked.
 */
package app.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

public final class PermissionHandler implements NativeCapability {
    public final MainActivity activity;
    public final AppNativeConfig config;
    public final NativeWebViewClient bridge;
    public final ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * The single pending dialog; while it is non-null, further requests are refused with
     * OPERATION_IN_PROGRESS.
     */
    public NativeFileBridge activeRequest;

    public PermissionHandler(MainActivity activity, AppNativeConfig config, NativeWebViewClient bridge) {
        this.activity = activity;
        this.config = config;
        this.bridge = bridge;
        // Registered in the constructor because activity result launchers must be registered
        // before the activity is started.
        permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                granted -> {
                    // Taken and cleared first, so a new request can start even if the callback
                    // below throws.
                    NativeFileBridge request = activeRequest;
                    activeRequest = null;
                    if (request == null) return;
                    // The granted map is ignored; the status is read again so that denied and
                    // blocked are told apart by the same rules as getStatus.
                    String status = getStatus((String) request.target);
                    try {
                        ((PermissionResultCallback) request.owner).onResult(ResponseFactory.success(new JSONObject()
                                .put("status", status)));
                    } catch (Exception ignored) {}
                    notifyStatusChanged((String) request.target, status);
                });
    }

    @Override
    public boolean supports(String method) {
        return method.startsWith("permissions.");
    }

    @Override
    public void handle(NativeRequest request, JsCallback callback) throws JSONException {
        JSONObject payload = request.payload;
        switch (request.method) {
            case "permissions.check" -> callback.onResult(ResponseFactory.success(
                    new JSONObject().put("status", getStatus(payload.optString("name")))));
            case "permissions.request" -> requestPermission(payload.optString("name"), callback);
            // Opens the app's system details page and reports opened at once, without waiting for
            // the user to return.
            case "permissions.openSettings" -> {
                Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(settings);
                callback.onResult(ResponseFactory.success(new JSONObject().put("opened", true)));
            }
            case "permissions.getAll" -> callback.onResult(ResponseFactory.success(new JSONObject()
                    .put("camera", getStatus("camera"))
                    .put("microphone", getStatus("microphone"))
                    .put("location", getStatus("location"))
                    .put("notifications", getStatus("notifications"))
                    .put("bluetooth", getStatus("bluetooth"))));
            // Unknown permissions.* methods get an error reply rather than an exception.
            default -> callback.onResult(ResponseFactory.error(
                    "CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
        }
    }

    /**
     * A permission may be requested only if some configured capability needs it; for example,
     * microphone is allowed when either microphone or voice.commands is enabled, and unknown names
     * are never allowed.
     */
    public boolean isPermissionEnabled(String name) {
        return switch (name) {
            case "camera" -> config.isCapabilityEnabled("camera.direct")
                    || config.isCapabilityEnabled("scanner.qr")
                    || config.isCapabilityEnabled("scanner.barcode");
            case "microphone" -> config.isCapabilityEnabled("microphone")
                    || config.isCapabilityEnabled("voice.commands");
            case "location" -> config.isCapabilityEnabled("location.foreground");
            case "notifications" -> config.isCapabilityEnabled("notifications")
                    || config.isCapabilityEnabled("voice.commands");
            case "bluetooth" -> config.isCapabilityEnabled("bluetooth.classic");
            default -> false;
        };
    }

    /**
     * Emission failures are swallowed, so a status event can never break the reply already sent.
     */
    public void notifyStatusChanged(String name, String status) {
        try {
            bridge.controller.emit("permissionChanged", new JSONObject()
                    .put("name", name)
                    .put("status", status));
        } catch (Exception ignored) {}
    }

    /**
     * If already granted, success runs at once with no reply object or event.
     */
    public void ensureGranted(String name, Runnable success, JsCallback failure) {
        if ("granted".equals(getStatus(name))) {
            success.run();
            return;
        }

        // Runs success once the reply says granted; any other reply reaches failure.
        requestPermission(name, new ResultCallback(2, success, failure));
    }

    public void requestPermission(String name, PermissionResultCallback callback) {
        // The config check comes first, so a disabled capability reports CAPABILITY_DISABLED even
        // when the OS permission is already granted.
        if (!isPermissionEnabled(name)) {
            callback.onResult(ResponseFactory.error("CAPABILITY_DISABLED",
                    "This permission is not enabled for the app.", true));
            return;
        }

        String status = getStatus(name);
        // No dialog is shown for these states; the caller gets a success reply and listeners get
        // an event.
        if ("granted".equals(status) || "unavailable".equals(status)) {
            try {
                callback.onResult(ResponseFactory.success(new JSONObject().put("status", status)));
            } catch (Exception ignored) {}
            notifyStatusChanged(name, status);
            return;
        }
        // A dialog cannot change a blocked permission, so the error points to system settings,
        // which permissions.openSettings opens.
        if ("blocked".equals(status)) {
            callback.onResult(ResponseFactory.error("PERMISSION_BLOCKED",
                    "Permission is blocked in system settings.", true));
            return;
        }

        if (activeRequest != null) {
            callback.onResult(ResponseFactory.error("OPERATION_IN_PROGRESS",
                    "Another permission request is already active.", true));
            return;
        }

        String[] permissions = manifestPermissions(name);
        activeRequest = new NativeFileBridge(name, callback, false);
        SharedPreferences preferences = activity.getSharedPreferences("appnative", Activity.MODE_PRIVATE);
        // Every permission in the group is marked as asked before launch; these flags are what
        // later let getStatus report denied or blocked instead of notRequested.
        for (String permission : permissions) {
            preferences.edit().putBoolean("asked_" + permission, true).apply();
        }
        permissionLauncher.launch(permissions);
    }

    public String getStatus(String name) {
        String[] permissions = manifestPermissions(name);
        if (permissions.length == 0) {
            // Notifications below API 33 and Bluetooth below API 31 need no runtime permission.
            return "notifications".equals(name) || "bluetooth".equals(name)
                    ? "granted"
                    : "unavailable";
        }
        // Across a group, blocked wins over denied and denied over notRequested; for example,
        // location with coarse denied once and fine blocked reports blocked, and granted needs
        // every permission granted.
        boolean allGranted = true;
        boolean blocked = false;
        boolean askedButNotGranted = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                SharedPreferences preferences =
                        activity.getSharedPreferences("appnative", Activity.MODE_PRIVATE);
                boolean previouslyAsked = preferences.getBoolean("asked_" + permission, false);
                // Asked before and no rationale offered: the system will no longer show the prompt.
                if (!activity.shouldShowRequestPermissionRationale(permission) && previouslyAsked) {
                    blocked = true;
                } else if (previouslyAsked) {
                    askedButNotGranted = true;
                }
            }
        }
        // The checks run in this order so that the strongest outcome found in the loop is the one
        // reported.
        if (allGranted) return "granted";
        if (blocked) return "blocked";
        if (askedButNotGranted) return "denied";
        return "notRequested";
    }

    /**
     * Maps a name to the runtime permissions that must all be granted; an empty array means
     * nothing to request, which getStatus turns into granted or unavailable.
     */
    public static String[] manifestPermissions(String name) {
        return switch (name) {
            case "camera" -> new String[] {Manifest.permission.CAMERA};
            case "microphone" -> new String[] {Manifest.permission.RECORD_AUDIO};
            case "location" -> new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            // POST_NOTIFICATIONS is a runtime permission from API 33, so older versions need
            // nothing.
            case "notifications" -> Build.VERSION.SDK_INT >= 33
                    ? new String[] {Manifest.permission.POST_NOTIFICATIONS}
                    : new String[0];
            // Both Bluetooth permissions are runtime permissions from API 31, so older versions
            // return an empty array.
            case "bluetooth" -> Build.VERSION.SDK_INT >= 31
                    ? new String[] {
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_SCAN
                    }
                    : new String[0];
            default -> new String[0];
        };
    }

}
