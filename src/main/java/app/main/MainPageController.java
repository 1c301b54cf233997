/*
 * Connects the main activity's page to native services and applies server-sent state to its
 * screen. onPostMessage validates billing messages from the page and dispatches them to the
 * LicenseManager's handler. applyLicenseState shows or hides the license banner, clears page
 * caches and toggles the block screen, and applyUpdateState chooses between a forced and an
 * optional update prompt. onActivityResult passes file chooser results to the chrome host. The
 * methods share the activity's navigationLocked and suppressNavigation flags, which decide whether
 * a license change reloads the home page.
 */
package app.main;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import ir.sanamgallery.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

import updates.UpdateManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

public final class MainPageController implements ActivityResultCallback<ActivityResult>, WebViewCompat.WebMessageListener {
    public final MainActivity activity;

    public MainPageController(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPostMessage(WebView webView, WebMessageCompat webRequest, Uri url, boolean topLevel, JavaScriptReplyProxy webBridgeCallback) {
        // Messages from subframes are refused, and the reply has an empty id because the request
        // body has not been read.
        if (!topLevel) {
            webBridgeCallback.postMessage(LicenseManager.resultEnvelope("", LicenseManager.errorJson("HOST_DENIED", "Billing is only available to the top-level allowed page.")).toString());
        } else {
            LicenseManager licenseManager = activity.billingBridge;
            String body = webRequest.getData();
            // Every reply for this message, valid or not, goes back through this proxy.
            JsCallback jsCallback = new JsCallback(8, webBridgeCallback);
            Handler handler = licenseManager.handler;
            // Bodies over 16384 characters are rejected before parsing, so an oversized message
            // never reaches the JSON parser.
            if (body == null || body.length() > 16384) {
                jsCallback.onError(LicenseManager.resultEnvelope("", LicenseManager.errorJson("INVALID_REQUEST", "Billing request is invalid.")));
            } else {
                String id;
                String action;
                JSONObject args;
                try {
                    JSONObject request = new JSONObject(body);
                    // Request shape is {id, action, args}. The id is trimmed and must be 1 to 128
                    // characters, the action must not be empty, and a missing or non-object args
                    // becomes {}. Example: {"id":" 7 ","action":"consume"} gives id "7" with empty
                    // args.
                    id = request.optString("id", "").trim();
                    action = request.optString("action", "").trim();
                    if (request.optJSONObject("args") == null) {
                        args = new JSONObject();
                    } else {
                        args = request.optJSONObject("args");
                    }
                    if (id.isEmpty() || id.length() > 128 || action.isEmpty()) {
                        throw new IllegalArgumentException("invalid request");
                    }
                } catch (Exception e) {
                    jsCallback.onError(LicenseManager.resultEnvelope("", LicenseManager.errorJson("INVALID_REQUEST", "Billing request is invalid.")));
                    return;
                }

                // resultCallback carries the request id, and its onError method is used for
                // successful answers too, as the catalog reply with ok:true shows.
                ResultCallback resultCallback = new ResultCallback(3, jsCallback, id);

                switch (action) {
                    case "catalog":
                        try {
                            // The catalog is answered at once on this thread, while the other
                            // actions are posted to the billing handler.
                            resultCallback.onError(
                                    new JSONObject()
                                            .put("ok", true)
                                            .put("products", ((BillingCatalog) licenseManager.billingBridge).toJson().optJSONArray("products"))
                            );
                        } catch (Exception e2) {
                            resultCallback.onError(LicenseManager.errorJson("INTERNAL", "Billing catalog could not be created."));
                        }
                        break;
                    case "purchase":
                        boolean hasRecentUserGesture = false;
                        // A purchase needs a recent user gesture recorded by the native
                        // controller, and with no controller it is refused as if there were no
                        // gesture.
                        AppNativeController appNativeController = ((MainActivity) licenseManager.context).nativeController;
                        if (appNativeController != null && appNativeController.hasRecentUserGesture()) {
                            hasRecentUserGesture = true;
                        }
                        if (hasRecentUserGesture) {
                            handler.post(new BillingActionTask(licenseManager, args, resultCallback, 0));
                        } else {
                            resultCallback.onError(LicenseManager.errorJson("USER_GESTURE_REQUIRED", "Purchase must start from a recent user action."));
                        }
                        break;
                    case "queryPurchases":
                        handler.post(new ActionRunnable(7, licenseManager, resultCallback));
                        break;
                    case "consume":
                        // consume runs the same task class as purchase, with mode 1 and no gesture
                        // check.
                        handler.post(new BillingActionTask(licenseManager, args, resultCallback, 1));
                        break;
                    default:
                        resultCallback.onError(LicenseManager.errorJson("INVALID_REQUEST", "Billing action is not supported."));
                        break;
                }
            }
        }
    }

    public void applyLicenseState(LicenseStatus licenseStatus) {
        boolean blocked = licenseStatus.blocked;
        String blockTitle = licenseStatus.blockTitle;
        MainActivity activity = this.activity;

        // Unblocked path: navigation is unlocked and the banner and cache rule are applied. The
        // home page reloads only if the screen had been locked.
        if (!blocked) {
            boolean wasLocked = activity.navigationLocked;
            activity.navigationLocked = false;

            View licenseBanner = activity.findViewById(R.id.license_banner);
            if (licenseStatus.show) {
                LicenseManager licenseManager = activity.updateChecker;
                licenseManager.getClass();

                // The banner stays hidden until the dismiss_until time kept in the license
                // preferences passes, and with no stored value (0) it is shown.
                if (System.currentTimeMillis() < ((SharedPreferences) licenseManager.prefs).getLong("dismiss_until", 0L)) {
                    licenseBanner.setVisibility(8);
                } else {
                    ((TextView) activity.findViewById(R.id.license_banner_title)).setText(licenseStatus.title);
                    ((TextView) activity.findViewById(R.id.license_banner_text)).setText(licenseStatus.message);
                    activity.findViewById(R.id.license_banner_action).setOnClickListener(new UriClickListener(activity, licenseStatus, 1));
                    activity.findViewById(R.id.license_banner_close).setOnClickListener(new LicenseCloseListener(activity, licenseStatus, licenseBanner, 1));
                    licenseBanner.setVisibility(0);
                }
            } else {
                licenseBanner.setVisibility(8);
            }

            CacheRule cacheInfo = licenseStatus.cacheInfo;
            if (cacheInfo != null) {
                // A cache rule is applied once per version, because only a version above the
                // stored applied_version runs; with the default 0, a rule of version 0 is skipped.
                // Example: with 3 stored, rule 4 runs, and a repeat of rule 4 does nothing.
                AppVersionStore preferencesHelper = activity.appPreferences;
                WebView webView = activity.webView;
                ActionRunnable appliedCallback = new ActionRunnable(5, activity, licenseStatus);
                preferencesHelper.getClass();
                SharedPreferences sharedPreferences = (SharedPreferences) preferencesHelper.backend;
                JSONArray urls = cacheInfo.urls;
                String mode = cacheInfo.mode;
                long version = cacheInfo.version;
                if (version > sharedPreferences.getLong("applied_version", 0L)) {
                    // ALL clears every cache, and URLS with a non-empty list deletes matching
                    // entries. Any other mode, or URLS with an empty list, records the version
                    // without touching caches.
                    if ("ALL".equals(mode)) {
                        // Delete every Cache Storage cache of the page
                        webView.evaluateJavascript("(async()=>{try{const names=await caches.keys();await Promise.all(names.map(n=>caches.delete(n)));return'ok'}catch(e){return'error'}})()",
                                new CacheClearCallback(preferencesHelper, webView, cacheInfo, appliedCallback));
                    } else if (!"URLS".equals(mode) || urls.length() == 0) {
                        preferencesHelper.saveAppliedVersion(version, appliedCallback);
                    } else {
                        // Delete only cached requests whose URL or path is listed
                        webView.evaluateJavascript("(async()=>{try{const wanted=" + urls
                                + ";const names=await caches.keys();for(const n of names){const c=await caches.open(n);const keys=await c.keys();for(const r of keys){const u=new URL(r.url);if(wanted.some(x=>u.href===x||u.pathname===x))await c.delete(r);}}return'ok'}catch(e){return'error'}})()",
                                new ScriptResultCallback(preferencesHelper, cacheInfo, appliedCallback));
                    }
                }
            }
            // Reload only when this call unlocked a previously locked screen and no forced update
            // has suppressed navigation. Example: blocked before, now allowed, no forced update,
            // so loadHome runs.
            if (!wasLocked || activity.suppressNavigation) {
                return;
            }
            activity.loadHome();
            return;

        }

        // Blocked path: navigation is locked and the page stopped before the error panel is shown.
        // The panel's title, retry label and support button are then reset to defaults before
        // being filled from the status.
        activity.navigationLocked = true;
        activity.cancelPending();
        activity.webView.stopLoading();

        activity.cancelPending();
        activity.splashView.setVisibility(8);
        activity.webView.setVisibility(8);
        activity.findViewById(R.id.license_banner).setVisibility(8);
        activity.errorTitle.setVisibility(8);
        activity.retryButton.setText(R.string.retry);
        activity.supportButton.setVisibility(8);

        // An empty block title hides the title line instead of showing a blank one.
        if (blockTitle.isEmpty()) {
            activity.errorTitle.setVisibility(8);
        } else {
            activity.errorTitle.setText(blockTitle);
            activity.errorTitle.setVisibility(0);
        }

        activity.errorText.setText(licenseStatus.blockMessage);
        activity.retryButton.setText(R.string.recheck_access);

        // The support button appears only when a block URL is given, and it then gets a
        // UriClickListener with mode 0.
        if (licenseStatus.blockUrl.isEmpty()) {
            activity.supportButton.setVisibility(8);
        } else {
            activity.supportButton.setVisibility(0);
            activity.supportButton.setOnClickListener(new UriClickListener(activity, licenseStatus, 0));
        }

        activity.errorPanel.setVisibility(0);
    }

    public void applyUpdateState(UpdateInfo updateInfo) {
        MainActivity activity = this.activity;
        // Only enabled updates with priority above 5 prompt. Example: priority 6 prompts, while 5
        // does not and just clears suppressNavigation.
        if (updateInfo.enabled && 5 < updateInfo.priority) {
            // A visible update is forced: navigation is suppressed and the page is hidden behind
            // the splash while the update dialog is up.
            if (updateInfo.visible) {
                activity.suppressNavigation = true;
                activity.cancelPending();
                activity.webView.stopLoading();
                activity.splashView.setVisibility(0);
                activity.webView.setVisibility(8);
                activity.errorPanel.setVisibility(8);
                activity.showForceUpdateDialog(updateInfo);
                return;
            }

            UpdateManager updateManager = activity.updateManager;

            // An optional prompt is skipped only while a dismissal is stored for this same
            // priority and has not expired, so a different priority shows it again. Example:
            // dismissed at 7 until tomorrow, priority 7 stays silent today but priority 8 prompts.
            if (((SharedPreferences) updateManager.preferences).getInt("dismiss_version", -1) == updateInfo.priority && System.currentTimeMillis() < ((SharedPreferences) updateManager.preferences).getLong("dismiss_until", 0L)) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.update_title)
                    .setMessage(activity.buildUpdateMessage(updateInfo, false))
                    .setPositiveButton(R.string.update_action, new UpdateDialogClickListener(activity, updateInfo, 1))
                    .setNegativeButton(R.string.update_later, new UpdateDialogClickListener(activity, updateInfo, 2))
                    .show();
            return;
        }
        // Clearing the flag lets a later license change reload the home page again.
        activity.suppressNavigation = false;
    }

    @Override
    public void onActivityResult(ActivityResult chooserResult) {
        AppWebChromeHost chromeHost = this.activity.chromeHost;
        // With no chrome host the chooser result is dropped.
        if (chromeHost != null) {
            chromeHost.onChooserResult(chooserResult.getResultCode(), chooserResult.getData());
        }
    }
}
