/*
 * Answers JavaScript bridge calls for one of three method families, picked by kind. supports
 * filters by method prefix. Enterprise and notification methods are mapped in two steps: first
 * from the method name to a small char code, then from the code to an action. Those two families
 * are answered directly through callback. Database and sync calls are not run here. Instead they
 * are queued on the owning engine's executor, wrapped in a DeferredTask together with a
 * ResponseSender that carries callback. Failures become error responses built by ResponseFactory,
 * and errorMessage supplies readable text for them.
 */
package app.main;

import android.app.admin.DevicePolicyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.compat.ApiCompat;

/**
 * Kind 0 serves "enterprise." with host MainActivity and extra AppNativeConfig. Kind 1 serves
 * local database and offline sync with host LocalDatabaseManager and extra OutboxSyncEngine. Any
 * other kind serves "notifications." with host MainActivity and extra PermissionHandler. supports
 * and handle must agree on these prefixes.
 */
public final class NativeBridgeHandler2 implements NativeCapability {
    public final int kind;
    public final Object host;
    public final Object extra;

    public NativeBridgeHandler2(int kind, Object host, Object extra) {
        this.kind = kind;
        this.host = host;
        this.extra = extra;
    }

    @Override
    public final boolean supports(String method) {
        switch (this.kind) {
            case 0:
                return method.startsWith("enterprise.");
            case 1:
                return method.startsWith("localDatabase.") || method.startsWith("offlineSync.");
            default:
                return method.startsWith("notifications.");
        }
    }

    @Override
    public final void handle(NativeRequest request, JsCallback callback) throws JSONException {
        JSONObject response;
        // Holds the action code from the first switch. 65535, the largest char value, matches no
        // action and falls through to the unavailable error.
        char c;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.host;
                AppNativeConfig appNativeConfig = (AppNativeConfig) this.extra;
                switch (request.method) {
                    case "enterprise.getPolicy":
                    case "enterprise.canEnterKiosk":
                        // getPolicy and canEnterKiosk share code 1 and so return the same kiosk
                        // policy. No name maps to code 2.
                        c = 1;
                        break;
                    case "enterprise.enterKiosk":
                        c = 3;
                        break;
                    case "enterprise.exitKiosk":
                        c = 0;
                        break;
                    default:
                        c = 65535;
                        break;
                }
                switch (c) {
                    case 0:
                        // Exiting kiosk requires the app to be the device owner. A null
                        // DevicePolicyManager takes the same DEVICE_OWNER_REQUIRED path.
                        appNativeConfig.enterprisePolicy();
                        DevicePolicyManager devicePolicyManager = mainActivity.getSystemService(DevicePolicyManager.class);
                        if (devicePolicyManager != null && devicePolicyManager.isDeviceOwnerApp(mainActivity.getPackageName())) {
                            mainActivity.stopLockTask();
                            response = ResponseFactory.success(new JSONObject().put("exited", true));
                        } else {
                            response = ResponseFactory.error("DEVICE_OWNER_REQUIRED", "خروج از حالت کیوسک فقط توسط مالک دستگاه مجاز است.", false);
                        }
                        callback.onResult(response);
                        return;
                    case 1:
                    case 2:
                        // Builds the policy description from the activity, the current enterprise
                        // policy and the debug flag.
                        callback.onResult(ResponseFactory.success(ApiCompat.buildKioskPolicy(mainActivity, appNativeConfig.enterprisePolicy(), appNativeConfig.debug)));
                        return;
                    case 3:
                        // enterKioskMode builds the whole response, success or error, so it is
                        // passed to callback unchanged.
                        callback.onResult(ApiCompat.enterKioskMode(mainActivity, appNativeConfig.enterprisePolicy(), appNativeConfig.debug));
                        return;
                    default:
                        callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
                        return;
                }
            case 1:
                String requestMethod = request.method;
                JSONObject requestPayload = request.payload;
                // The prefix alone picks the engine. localDatabase. methods go to host's executor
                // with DeferredTask kind 1, and the response arrives later from that task rather
                // than during this call.
                if (requestMethod.startsWith("localDatabase.")) {
                    LocalDatabaseManager localDatabaseEngine = (LocalDatabaseManager) this.host;
                    ResponseSender resultCallback = new ResponseSender(callback);
                    localDatabaseEngine.executor.execute(new DeferredTask(localDatabaseEngine, requestMethod, requestPayload, resultCallback, 1));
                    return;
                }
                // Every other method reaches the sync engine with DeferredTask kind 0, so this
                // branch relies on supports having limited kind 1 to the offlineSync. prefix.
                OutboxSyncEngine offlineSyncEngine = (OutboxSyncEngine) this.extra;
                ResponseSender resultCallback = new ResponseSender(callback);
                offlineSyncEngine.executor.execute(new DeferredTask(offlineSyncEngine, requestMethod, requestPayload, resultCallback, 0));
                return;
            default:
                MainActivity mainActivity2 = (MainActivity) this.host;
                String method = request.method;
                JSONObject payload = request.payload;
                switch (method) {
                    case "notifications.setCredential":
                        c = 3;
                        break;
                    case "notifications.requestPermission":
                        c = 2;
                        break;
                    case "notifications.getToken":
                        c = 1;
                        break;
                    case "notifications.setIdentity":
                        c = 4;
                        break;
                    case "notifications.clearIdentity":
                        c = 0;
                        break;
                    case "notifications.schedule":
                        c = 5;
                        break;
                    case "notifications.listPending":
                        c = '\t';
                        break;
                    case "notifications.cancel":
                        c = '\b';
                        break;
                    case "notifications.cancelAll":
                        c = 6;
                        break;
                    case "notifications.setBadge":
                        c = '\n';
                        break;
                    case "notifications.clearBadge":
                        c = 7;
                        break;
                    default:
                        c = 65535;
                        break;
                }
                switch (c) {
                    // clearIdentity and setIdentity both only initialise AppRuntime and answer
                    // registered true with device scope. payload is not read.
                    case 0:
                        AppRuntime.initialize(mainActivity2);
                        callback.onResult(ResponseFactory.success(new JSONObject().put("registered", true).put("scope", "device")));
                        return;
                    case 1:
                        AppRuntime.initialize(mainActivity2);
                        try {
                            // The token is the installation id from AppMqttPushService, tagged
                            // with a fixed provider. A read failure gives a NATIVE_ERROR response.
                            callback.onResult(ResponseFactory.success(new JSONObject().put("token", AppMqttPushService.getInstallationId(mainActivity2)).put("provider", "example-device")));
                        } catch (Exception e) {
                            callback.onResult(ResponseFactory.error("NATIVE_ERROR", "Could not read the device push identifier.", true));
                        }
                        return;
                    // The permission handler is given callback and answers through it.
                    case 2:
                        ((PermissionHandler) this.extra).requestPermission("notifications", callback);
                        return;
                    case 3:
                        try {
                            // No credential from payload is stored. Success only means that
                            // initialize returned without throwing.
                            AppRuntime.initialize(mainActivity2);
                            callback.onResult(ResponseFactory.success(new JSONObject().put("configured", true).put("managed", true)));
                        } catch (Exception e) {
                            callback.onResult(ResponseFactory.error("INVALID_ARGUMENT", "Notification credential is invalid.", true));
                        }
                        return;
                    case 4:
                        AppRuntime.initialize(mainActivity2);
                        callback.onResult(ResponseFactory.success(new JSONObject().put("registered", true).put("scope", "device")));
                        return;
                    case 5:
                        // The scheduler's result object becomes the success data. An exception
                        // from a bad payload is mapped to INVALID_ARGUMENT.
                        try {
                            callback.onResult(ResponseFactory.success(AppLocalNotificationScheduler.schedule(mainActivity2, payload)));
                        } catch (Exception e) {
                            callback.onResult(ResponseFactory.error("INVALID_ARGUMENT", errorMessage(e), false));
                        }
                        return;
                    case 6:
                        try {
                            // Cancels every listed id before saving an empty list. If one cancel
                            // throws, the later ids are skipped, savePending is not called, and a
                            // NATIVE_ERROR comes back.
                            JSONArray pending = AppLocalNotificationScheduler.listPending(mainActivity2);
                            for (int i = 0; i < pending.length(); i++) {
                                AppLocalNotificationScheduler.cancel(mainActivity2, pending.getJSONObject(i).optString("id"));
                            }
                            AppLocalNotificationScheduler.savePending(mainActivity2, new JSONArray());
                            callback.onResult(ResponseFactory.success(new JSONObject().put("cancelled", true)));
                        } catch (Exception e) {
                            callback.onResult(ResponseFactory.error("NATIVE_ERROR", errorMessage(e), true));
                        }
                        return;
                    case 7:
                    case '\n':
                        // The badge calls change nothing and report supported false.
                        callback.onResult(ResponseFactory.success(new JSONObject().put("supported", false)));
                        return;
                    case '\b':
                        // optString returns an empty string when id is missing, so the scheduler
                        // receives an empty id rather than null.
                        try {
                            callback.onResult(ResponseFactory.success(AppLocalNotificationScheduler.cancel(mainActivity2, payload.optString("id"))));
                        } catch (Exception e) {
                            callback.onResult(ResponseFactory.error("INVALID_ARGUMENT", errorMessage(e), false));
                        }
                        return;
                    case '\t':
                        // Unlike the other scheduler calls, this one has no catch, so an exception
                        // from listPending propagates out of handle.
                        callback.onResult(ResponseFactory.success(new JSONObject().put("items", AppLocalNotificationScheduler.listPending(mainActivity2))));
                        return;
                    default:
                        callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
                        return;
                }
        }
    }

    /**
     * Returns the exception message, or a fixed fallback when the message is null or only
     * whitespace. For example, a message of two spaces trims to empty and yields the fallback.
     */
    public static String errorMessage(Exception exception) {
        String message = exception.getMessage();
        return (message == null || message.trim().isEmpty()) ? "The notification request could not be completed." : message;
    }
}
