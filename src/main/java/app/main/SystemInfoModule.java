/*
 * Answers app, device and network queries by reading Android system services. Each reply goes
 * through the JsCallback as a success or error response. supports accepts any method under the
 * app., device. or network. prefixes, and handle dispatches on the exact name. getNetworkStatus
 * backs network.getStatus and also emitNetworkChanged, which pushes the same status to the web
 * side as a networkChanged event through the bridge's controller.
 */
package app.main;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class SystemInfoModule implements NativeCapability {

  public final MainActivity activity;
  public final NativeWebViewClient bridge;
  public NetworkStatusCallback networkMonitor;

  public SystemInfoModule(MainActivity activity, NativeWebViewClient bridge) {
    this.activity = activity;
    this.bridge = bridge;
  }

  /**
   * Any failure while reading the status or emitting it, including a null controller, is
   * swallowed, and no event is sent.
   */
  public static void emitNetworkChanged(SystemInfoModule module) {
    try {
      NativeWebViewClient bridge = module.bridge;
      JSONObject status = module.getNetworkStatus();
      bridge.controller.emit("networkChanged", status);
    } catch (Exception ignored) {
    }
  }

  @Override
  public final boolean supports(String method) {
    // Matching is by prefix only, so supports returning true does not mean handle knows the
    // method.
    return method.startsWith("app.")
      || method.startsWith("device.")
      || method.startsWith("network.");
  }

  @Override
  public final void handle(NativeRequest request, JsCallback callback) throws JSONException {
    switch (request.method) {
      case "app.getInfo":
        callback.onResult(ResponseFactory.success(new JSONObject()
          .put("packageName", activity.getPackageName())
          .put("versionName", "1.0.5")
          .put("versionCode", 5)
          .put("sdkVersion", "1.0.0")
          .put("bridgeVersion", "1.0.0")));
        return;
      case "app.getVersion":
        callback.onResult(ResponseFactory.success(new JSONObject().put("version", "1.0.5")));
        return;
      case "app.getBuildNumber":
        callback.onResult(ResponseFactory.success(new JSONObject().put("buildNumber", 5)));
        return;
      case "app.exit":
        // The reply is sent before the task is closed.
        callback.onResult(ResponseFactory.success(new JSONObject().put("exiting", true)));
        activity.finishAndRemoveTask();
        return;
    case "app.restart":
        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (launchIntent == null) {
          callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "The app cannot be restarted.", true));
          return;
        }
        // CLEAR_TASK together with NEW_TASK starts the launch activity in a fresh task. The reply
        // goes out before finishAffinity closes this activity and the others below it with the
        // same affinity.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(launchIntent);
        callback.onResult(ResponseFactory.success(new JSONObject().put("restarted", true)));
        activity.finishAffinity();
        return;
      case "app.openSettings":
        try {
          activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
          callback.onResult(ResponseFactory.success(new JSONObject().put("opened", true)));
        } catch (Exception ignored) {
          callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "App settings are unavailable.", true));
        }
        return;
      case "app.getLaunchSource": {
        Intent sourceIntent = activity.getIntent();
        // A missing intent or action reports launcher, and url is JSON null when the intent has no
        // data. shared is true only for the single-send and multiple-send actions.
        String action = sourceIntent == null || sourceIntent.getAction() == null ? "launcher" : sourceIntent.getAction();
        callback.onResult(ResponseFactory.success(new JSONObject()
          .put("action", action)
          .put("url", sourceIntent == null || sourceIntent.getData() == null ? JSONObject.NULL : sourceIntent.getData().toString())
          .put("shared", Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))));
        return;
      }
      case "network.getStatus":
        callback.onResult(ResponseFactory.success(getNetworkStatus()));
        return;
      case "network.isMetered":
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service reports not metered.
        callback.onResult(ResponseFactory.success(new JSONObject().put("metered", manager != null && manager.isActiveNetworkMetered())));
        return;
      case "device.getInfo":
        callback.onResult(ResponseFactory.success(new JSONObject()
          .put("manufacturer", Build.MANUFACTURER)
          .put("model", Build.MODEL)
          .put("osVersion", Build.VERSION.RELEASE)
          .put("sdkInt", Build.VERSION.SDK_INT)));
        return;
      case "device.getTimezone":
        callback.onResult(ResponseFactory.success(new JSONObject()
          .put("timezone", TimeZone.getDefault().getID())));
        return;
      case "device.getTheme":
        // Only night-yes reports dark; night-no and undefined both report light.
        int nightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        callback.onResult(ResponseFactory.success(new JSONObject()
          .put("scheme", nightMode == Configuration.UI_MODE_NIGHT_YES ? "dark" : "light")));
        return;
      case "device.getOrientation":
        int orientation = activity.getResources().getConfiguration().orientation;
        callback.onResult(ResponseFactory.success(new JSONObject()
          .put("orientation", orientation == Configuration.ORIENTATION_PORTRAIT
            ? "portrait"
            : orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "unknown")));
        return;
      case "device.getBattery":
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without keeping a registration. It returns null when no such intent exists.
        Intent battery = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        JSONObject payload = new JSONObject();
        if (battery == null) {
          payload.put("level", JSONObject.NULL).put("charging", JSONObject.NULL);
        } else {
          int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
          int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
          int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
          // The level is a percentage rounded to the nearest whole number; for example, level 45
          // with scale 50 gives 90. A missing level or a non-positive scale gives null. A full
          // battery counts as charging.
          payload.put("level", level >= 0 && scale > 0 ? Math.round(level * 100f / scale) : JSONObject.NULL);
          payload.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING
            || status == BatteryManager.BATTERY_STATUS_FULL);
        }
        callback.onResult(ResponseFactory.success(payload));
        return;
      case "device.getMemory":
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Without an activity manager, the fields are sent with whatever values a fresh MemoryInfo
        // holds.
        if (activityManager != null) activityManager.getMemoryInfo(memoryInfo);
        callback.onResult(ResponseFactory.success(new JSONObject()
          .put("totalBytes", memoryInfo.totalMem)
          .put("availableBytes", memoryInfo.availMem)));
        return;
      case "device.getStorage":
        // The figures describe the volume that holds the app's private files directory.
        StatFs stat = new StatFs(activity.getFilesDir().getAbsolutePath());
        callback.onResult(ResponseFactory.success(new JSONObject()
          .put("availableBytes", stat.getAvailableBytes())
          .put("totalBytes", stat.getTotalBytes())));
        return;
      case "device.isEmulator":
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // Uses name checks only. It reports true for a fingerprint that starts with generic or
        // contains emulator, or for a model that names an emulator or the SDK image.
        callback.onResult(ResponseFactory.success(new JSONObject().put("emulator",
          fingerprint.startsWith("generic")
            || fingerprint.contains("emulator")
            || model.contains("Emulator")
            || model.contains("Android SDK built for"))));
        return;
      default:
        // Reached by any prefixed name that no case matches, such as device.vibrate.
        callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
    }
  }

  public final JSONObject getNetworkStatus() throws JSONException {
    ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    JSONObject payload = new JSONObject();
    if (manager == null) {
      return payload.put("connected", false).put("type", "none");
    }
    Network network = manager.getActiveNetwork();
    NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
    // connected requires the internet capability on the active network. No active network, or no
    // capabilities for it, gives connected false and type none.
    boolean connected = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    String type = "none";
    // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports reports wifi.
    // Any other connected transport reports other.
    if (connected && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
      type = "wifi";
    } else if (connected && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
      type = "cellular";
    } else if (connected) {
      type = "other";
    }
    return payload.put("connected", connected).put("type", type);
  }

}
