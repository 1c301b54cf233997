/*
 * Runs one deferred action chosen by an integer kind, using a target and an argument fixed at
 * construction, whenever the Runnable is scheduled. Each case casts target and argument to the
 * types that case expects. A kind paired with the wrong target type fails with ClassCastException
 * only when run() executes. Kinds 2, 3 and 4 hand a JSONObject to a callback's onResult.
 */
package app.main;

import android.content.SharedPreferences;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

import updates.UpdateManager;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public ActionRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((AppNativeShellCoordinator) target).runSafeAreaScript((String) argument);
                break;
            case 1:
                AppWebChromeHost.grantPermissionRequest((AppWebChromeHost) target, (PermissionRequest) argument);
                break;
            case 2:
                ((ResponseSender) target).responder.onResult((JSONObject) argument);
                break;
            case 3:
                ((PendingNativeCall) target).callback.onResult((JSONObject) argument);
                break;
            case 4:
                ((ResponseSender) target).responder.onResult((JSONObject) argument);
                break;
            case 5: {
                // Stores the applied cache version in preferences, then starts a CacheVersionTask
                // on the manager's executor with that same version, then reloads the activity's
                // WebView.
                MainActivity activity = (MainActivity) target;
                LicenseStatus status = (LicenseStatus) argument;
                LicenseManager cacheManager = activity.updateChecker;
                long version = status.cacheInfo.version;
                ((SharedPreferences) cacheManager.prefs).edit().putLong("applied_cache_version", version).apply();
                ((ExecutorService) cacheManager.executor).execute(new CacheVersionTask(0, version, cacheManager));
                activity.webView.reload();
                break;
            }
            case 6:
                ((WebView) ((LicenseManager) target).webView).evaluateJavascript((String) argument, null);
                break;
            case 7:
                ((StoreBillingEngineImpl) ((LicenseManager) target).billingEngine).queryPurchases((ResultCallback) argument);
                break;
            // Any kind outside 0 through 7 takes this branch and treats target as an
            // UpdateManager.
            default:
                ((UpdateManager) target).page.applyUpdateState((UpdateInfo) argument);
                break;
        }
    }
}
