/*
 * Runs one of several background jobs on the target object, chosen by kind: resuming deferred web
 * host work, starting the local database, connecting MQTT, timing out a native call, injecting
 * page enhancements, syncing the outbox, checking the license, checking for an app update or
 * delivering analytics events. The license, version and analytics jobs POST to the gateway URL.
 * Each sends a JSON body whose single top-level key names the operation, with Page and PageSize of
 * 1 and the real fields under params, and reads the reply back under that same key. The license
 * and version jobs post their results to the target's Handler instead of delivering them on this
 * thread.
 */
package app.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import updates.UpdateManager;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the job in run(): values 0 through 7 have their own cases and every other value
     * falls through to analytics delivery.
     */
    public final int kind;
    /**
     * Cast to a different type in each case, so a target that does not match its kind fails with
     * ClassCastException when the task runs.
     */
    public final Object target;

    public BackgroundTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // The target is a MainWebViewClient whose own target field is handed, as an
                // AppWebChromeHost, to the static deferred runner.
                AppWebChromeHost.runDeferred((AppWebChromeHost) ((MainWebViewClient) this.target).target);
                break;
            }
            case 1: {
                LocalDatabaseManager manager = (LocalDatabaseManager) this.target;

                try {
                    // The database has to be open before its deployment status can be read.
                    manager.openDatabase();
                    // A status still reading "updating" at this point is overwritten in row 1 with
                    // idle and the DB_MIGRATION_INTERRUPTED error before checkDatabase runs.
                    if ("updating".equals(manager.readDeploymentStatus())) {
                        manager.database.execSQL(
                            "INSERT OR REPLACE INTO __ab_deployment_state(id,status,deployment_uid,last_error) VALUES(1,?,?,?)",
                            new Object[]{"idle", null, "DB_MIGRATION_INTERRUPTED"}
                        );
                    }
                    manager.checkDatabase();
                } catch (Exception exception) {
                    // Any failure in opening, repairing or checking ends here with a log entry and
                    // is not retried.
                    Log.e("AppLocalDb", "Local database failed to start.", exception);
                }
                break;
            }
            case 2: {
                AppMqttPushService service = (AppMqttPushService) this.target;
                service.connectMqtt();
                break;
            }
            case 3: {
                app.main.PendingNativeCall pendingCall = (PendingNativeCall) this.target;
                // Resolves the waiting call with a TIMEOUT error response.
                pendingCall.complete(
                    ResponseFactory.error(
                        "TIMEOUT",
                        "Native request timed out.",
                        true
                    )
                );
                break;
            }
            // Injects a script, guarded by a window flag so that repeat injections do nothing,
            // which sends taps on date, time, datetime-local and select fields and on tel, mailto
            // and sms links to native calls. Each call gets a unique id and wraps
            // __AppNativeComplete to catch its own reply and then restore the previous handler. It
            // is sent through __AppNativeJava.invoke, else appNativeBridge.postMessage, else
            // resolves {ok:false}. Per-element flags stop duplicate listeners, a MutationObserver
            // scans added elements, and a picked value is written back with input and change
            // events.
            case 4: {
                ((WebViewBinding) this.target).webView.evaluateJavascript(
                    "(function(){if(window.__AppNativeEnhanceInstalled)return;window.__AppNativeEnhanceInstalled=true;"
                    + "function callNative(method,payload){return new Promise(function(resolve){var id='enh_'+Date.now()+'_'+Math.random().toString(36).slice(2,8);"
                    + "var done=function(result){resolve(result&&typeof result==='object'?result:{ok:false});};"
                    + "if(typeof window.__AppNativeComplete==='function'){var prev=window.__AppNativeComplete;window.__AppNativeComplete=function(rid,result){if(rid===id){window.__AppNativeComplete=prev;done(result);return;}prev(rid,result);};}"
                    + "if(typeof window.__AppNativeJava!=='undefined'&&window.__AppNativeJava.invoke){window.__AppNativeJava.invoke(JSON.stringify({id:id,method:method,payload:payload||{}}));return;}"
                    + "if(window.appNativeBridge&&typeof window.appNativeBridge.postMessage==='function'){window.appNativeBridge.postMessage(JSON.stringify({id:id,method:method,payload:payload||{}}));return;}"
                    + "done({ok:false});});}"
                    + "function dispatchInputEvent(el){try{el.dispatchEvent(new Event('input',{bubbles:true}));el.dispatchEvent(new Event('change',{bubbles:true}));}catch(e){}}"
                    + "function enhanceDateInput(el){if(el.__nativeEnhanced)return;el.__nativeEnhanced=true;"
                    + "el.addEventListener('click',function(ev){ev.preventDefault();callNative('picker.date',{value:el.value||''}).then(function(res){if(res&&res.ok&&res.data&&res.data.value){el.value=res.data.value;dispatchInputEvent(el);}});},{passive:false});}"
                    + "function enhanceTimeInput(el){if(el.__nativeEnhanced)return;el.__nativeEnhanced=true;"
                    + "el.addEventListener('click',function(ev){ev.preventDefault();callNative('picker.time',{value:el.value||''}).then(function(res){if(res&&res.ok&&res.data&&res.data.value){el.value=res.data.value;dispatchInputEvent(el);}});},{passive:false});}"
                    + "function enhanceDateTimeInput(el){if(el.__nativeEnhanced)return;el.__nativeEnhanced=true;"
                    + "el.addEventListener('click',function(ev){ev.preventDefault();callNative('picker.dateTime',{value:el.value||''}).then(function(res){if(res&&res.ok&&res.data&&res.data.value){el.value=res.data.value;dispatchInputEvent(el);}});},{passive:false});}"
                    + "function enhanceSelect(el){if(el.__nativeEnhanced||!el.options||el.options.length===0)return;el.__nativeEnhanced=true;"
                    + "el.addEventListener('mousedown',function(ev){ev.preventDefault();});"
                    + "el.addEventListener('click',function(ev){ev.preventDefault();var items=[];for(var i=0;i<el.options.length;i++){var o=el.options[i];items.push({value:o.value,label:o.text||o.label||o.value});}"
                    + "callNative('picker.select',{title:el.getAttribute('data-native-title')||'',value:el.value,items:items}).then(function(res){if(res&&res.ok&&res.data&&res.data.value){el.value=res.data.value;dispatchInputEvent(el);}});},{passive:false});}"
                    + "function enhanceLink(el){if(el.__nativeLinkEnhanced)return;el.__nativeLinkEnhanced=true;"
                    + "el.addEventListener('click',function(ev){var href=(el.getAttribute('href')||'').trim();if(!href)return;var scheme=href.split(':')[0].toLowerCase();"
                    + "if(scheme==='tel'||scheme==='mailto'||scheme==='sms'){ev.preventDefault();callNative('openUrl',{url:href,mode:'system'});}});}"
                    + "function scan(root){if(!root||!root.querySelectorAll)return;root.querySelectorAll('input[type=date]').forEach(enhanceDateInput);root.querySelectorAll('input[type=time]').forEach(enhanceTimeInput);root.querySelectorAll('input[type=datetime-local]').forEach(enhanceDateTimeInput);root.querySelectorAll('select').forEach(enhanceSelect);root.querySelectorAll('a[href^=\"tel:\"],a[href^=\"mailto:\"],a[href^=\"sms:\"]').forEach(enhanceLink);}"
                    + "window.__AppNativeEnhance={rescan:function(){scan(document);},scan:scan};"
                    + "scan(document);"
                    + "try{var obs=new MutationObserver(function(m){m.forEach(function(r){r.addedNodes.forEach(function(n){if(n.nodeType===1){scan(n);}});});});obs.observe(document.documentElement,{childList:true,subtree:true});}catch(e){}"
                    + "})();",
                    null
                );
                break;
            }
            case 5: {
                OutboxSyncEngine engine = (OutboxSyncEngine) this.target;
                try {
                    // Any exception from a sync pass is discarded and the task ends quietly.
                    engine.sync();
                } catch (Exception ignored) {
                }
                break;
            }
            case 6: {
                LicenseManager licenseManager = (LicenseManager) this.target;
                SharedPreferences preferences = (SharedPreferences) licenseManager.prefs;
                // A stored version of 0 counts as none, so the acknowledgement is sent only for
                // positive values, and it is sent before the status request.
                long appliedVersion = preferences.getLong("applied_cache_version", 0);
                if (appliedVersion > 0) {
                    licenseManager.postCacheAck(appliedVersion);
                }

                HttpURLConnection connection = null;
                try {
                    JSONObject parameters = new JSONObject()
                        .put("ProjectCode", "example-project")
                        .put("PackageName", "com.example.app")
                        .put("InstallationId", licenseManager.installationId())
                        .put("AppliedCacheVersion", preferences.getLong("applied_cache_version", 0));
                    JSONObject body = new JSONObject().put(
                        "app_api_public_projectlicense_status",
                        new JSONObject().put("Page", 1).put("PageSize", 1).put("params", parameters)
                    );
                    connection = (HttpURLConnection) new URL(ServerSettings.gateway()).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // The body is written and its stream closed before getResponseCode, which
                    // completes the request and reads the status line.
                    try (OutputStream outputStream = connection.getOutputStream()) {
                        outputStream.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // Only a 2xx reply is parsed; other codes throw nothing, so they change no
                    // stored license and also skip the cached fallback below.
                    if (connection.getResponseCode() >= 200 && connection.getResponseCode() < 300) {
                        StringBuilder response = new StringBuilder();
                        String line;
                        try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(
                                connection.getInputStream(),
                                StandardCharsets.UTF_8
                            )
                        )) {
                            while ((line = reader.readLine()) != null) {
                                response.append(line);
                            }
                        }
                        JSONObject root = new JSONObject(response.toString())
                            .getJSONObject("app_api_public_projectlicense_status");
                        // IsError defaults to true, so a reply without the flag takes the error
                        // branch, where it is saved only if parseBlock turns it into a status.
                        if (!root.optBoolean("IsError", true)) {
                            JSONArray items = root.optJSONArray("Items");
                            // Only the first item is used; a missing or empty list changes
                            // nothing.
                            if (items != null && items.length() != 0) {
                                licenseManager.saveLicense(licenseManager.parseLicense(items.getJSONObject(0)));
                            }
                        } else {
                            LicenseStatus errorStatus = licenseManager.parseBlock(root);
                            if (errorStatus != null) {
                                licenseManager.saveLicense(errorStatus);
                            }
                        }
                    }
                } catch (Exception exception) {
                    // Any failure on the way, network or JSON, posts the cached license to the
                    // handler's thread; with no cached license nothing is dispatched.
                    LicenseStatus cachedLicense = licenseManager.loadLicense();
                    if (cachedLicense != null) {
                        licenseManager.handler.post(new DispatchRunnable(licenseManager, cachedLicense, 0));
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                break;
            }
            case 7: {
                checkAppVersion();
                break;
            }
            default: {
                BehaviorTracker analyticsSession = (BehaviorTracker) this.target;
                // At most ten events are handled per run, so a long outbox is drained over several
                // runs.
                for (int processedEventCount = 0; processedEventCount < 10; processedEventCount++) {
                    JSONObject event;
                    // The outbox is read under the tracker's monitor, but the lock is released
                    // before the network call, so other threads are not blocked while a request is
                    // in flight.
                    synchronized (analyticsSession) {
                        JSONArray outbox = analyticsSession.readOutbox();
                        if (outbox.length() == 0) {
                            return;
                        }

                        event = outbox.optJSONObject(0);
                        // A head entry that is not a JSON object can never be sent; it is removed
                        // and still counts toward the ten.
                        if (event == null) {
                            outbox.remove(0);
                            analyticsSession.writeOutbox(outbox);
                            continue;
                        }

                        // While the head event waits out its backoff, later events are not tried,
                        // which keeps delivery in outbox order.
                        if (event.optLong("NextAttemptAt", 0) > System.currentTimeMillis()) {
                            return;
                        }
                    }

                    Context context = (Context) analyticsSession.context;
                    boolean isDelivered = false;
                    HttpURLConnection connection = null;
                    try {
                        JSONObject parameters = new JSONObject()
                            .put("AppId", "com.example.app")
                            .put("ProjectCode", "example-project")
                            .put("InstallationId", (String) analyticsSession.installationId)
                            .put("EventId", event.optString("EventId"))
                            .put("EventName", event.optString("EventName"))
                            .put("OccurredAtUtc", event.optString("OccurredAtUtc"))
                            .put("PropertiesJson", event.optString("PropertiesJson"))
                            .put(
                                "ConsentState",
                                context.getSharedPreferences("motomg_usage", 0)
                                    .getString("behavior_consent_level", "Analytics")
                            )
                            .put("AppVersionName", "1.0.5")
                            .put("AppVersionCode", 5);
                        // A customer reference is attached only when it is non-empty and the
                        // consent level equals Marketing, ignoring case; the default level is
                        // Analytics, so with no stored level it is left out.
                        String customerRef = context.getSharedPreferences("motomg_usage", 0)
                            .getString("customer_reference", "");
                        if (!customerRef.isEmpty() && "Marketing".equalsIgnoreCase(parameters.optString("ConsentState"))) {
                            parameters.put("CustomerReference", customerRef);
                        }
                        byte[] body = new JSONObject()
                            .put("app_api_public_appbehavior_track", new JSONObject().put("Page", 1).put("PageSize", 1).put("params", parameters))
                            .toString()
                            .getBytes(StandardCharsets.UTF_8);
                        connection = (HttpURLConnection) new URL(ServerSettings.gateway()).openConnection();
                        connection.setRequestMethod("POST");
                        // These timeouts are 5 s, against 10 s for the license and version checks.
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setRequestProperty("X-Project-Key", "app");
                        connection.setRequestProperty("X-Backoffice-Project-Key", "app");
                        connection.setDoOutput(true);
                        try (OutputStream output = connection.getOutputStream()) {
                            output.write(body);
                        }
                        int responseCode = connection.getResponseCode();
                        if (responseCode >= 200 && responseCode < 300) {
                            InputStream stream = connection.getInputStream();
                            StringBuilder response = new StringBuilder();
                            String line;
                            try (BufferedReader reader = new BufferedReader(
                                new InputStreamReader(
                                    stream,
                                    StandardCharsets.UTF_8
                                )
                            )) {
                                while ((line = reader.readLine()) != null) {
                                    response.append(line);
                                }
                            }

                            JSONObject data = new JSONObject(response.toString())
                                .optJSONObject("app_api_public_appbehavior_track");
                            // Delivery counts only when the wrapper object is present, StatusCode
                            // equals Success ignoring case and IsError is explicitly false; a 2xx
                            // reply with any other body is treated as a failure.
                            isDelivered = data != null
                                && "Success".equalsIgnoreCase(data.optString("StatusCode"))
                                && !data.optBoolean("IsError", true);
                        }
                    } catch (Exception ignored) {
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }

                    // The head is re-read under the lock and removed, then the loop moves on to
                    // the next event.
                    if (isDelivered) {
                        synchronized (analyticsSession) {
                            JSONArray outbox = analyticsSession.readOutbox();
                            outbox.remove(0);
                            analyticsSession.writeOutbox(outbox);
                        }
                        continue;
                    }
                    synchronized (analyticsSession) {
                        JSONArray outbox = analyticsSession.readOutbox();
                        // The head is looked up again because the lock was released during the
                        // request.
                        JSONObject failedEvent = outbox.optJSONObject(0);
                        if (failedEvent != null) {
                            // Drop the event after five attempts, otherwise back off exponentially (capped at five minutes).
                            int attempts = failedEvent.optInt("Attempts", 0) + 1;
                            // Worked numbers: failures one to four set delays of 5 s, 10 s, 20 s
                            // and 40 s from now, and a fifth failure drops the event, so these
                            // delays stay below the 300000 ms limit.
                            if (attempts >= 5) {
                                outbox.remove(0);
                            } else {
                                try {
                                    failedEvent.put("Attempts", attempts).put(
                                        "NextAttemptAt",
                                        System.currentTimeMillis() + (long) Math.min(
                                            300000.0,
                                            5000.0 * Math.pow(2, attempts - 1)
                                        )
                                    );
                                } catch (Exception ignored) {
                                    // An event that cannot be updated is dropped rather than left
                                    // to retry with no delay.
                                    outbox.remove(0);
                                }
                            }
                            analyticsSession.writeOutbox(outbox);
                            // One failed delivery ends the run, so the remaining events wait for
                            // the next run of the task.
                            return;
                        } else {
                            // When the head is gone or is not an object, it is removed and the
                            // loop continues.
                            outbox.remove(0);
                            analyticsSession.writeOutbox(outbox);
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the gateway whether a newer build exists for this version code. On a valid reply it
     * stores the answer in the update manager's preferences and posts ActionRunnable kind 8 with
     * the UpdateInfo to the manager's handler. Any exception or non-2xx reply ends the check with
     * nothing stored or posted.
     */
    private void checkAppVersion() {
        UpdateManager manager = (UpdateManager) target;
        HttpURLConnection connection = null;
        try {
            JSONObject params = new JSONObject()
                    .put("ProjectCode", "example-project")
                    .put("PackageName", "com.example.app")
                    .put("AppVersionCode", 5);

            JSONObject body = new JSONObject()
                    .put("app_api_public_appversion_check", new JSONObject()
                            .put("Page", 1)
                            .put("PageSize", 1)
                            .put("params", params));

            connection = (HttpURLConnection) new URL(ServerSettings.gateway()).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            if (connection.getResponseCode() >= 200 && connection.getResponseCode() < 300) {
                StringBuilder response = new StringBuilder();
                String line;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                }

                JSONObject root = new JSONObject(response.toString()).getJSONObject("app_api_public_appversion_check");
                // IsError defaults to true, so a reply without the flag is treated as an error.
                if (root.optBoolean("IsError", true)) {
                    return;
                }

                JSONArray items = root.optJSONArray("Items");
                if (items == null || items.length() == 0) {
                    return;
                }

                JSONObject item = items.getJSONObject(0);

                boolean updateAvailable = item.optBoolean("UpdateAvailable", false);
                boolean forceUpdate = item.optBoolean("IsForce", false);
                int targetVersionCode = item.optInt("TargetVersionCode", 0);
                // Assigned inside the constructor argument list so that the same value can also be
                // written to preferences below.
                boolean directDownload;
                // The stored strings are read back from info fields rather than from item; for
                // instance, url receives info.fallbackUrl and direct_url receives info.url.
                UpdateInfo info = new UpdateInfo(
                        updateAvailable,
                        forceUpdate,
                        targetVersionCode,
                        item.optString("TargetVersionName", ""),
                        item.optString("ReleaseNotes", ""),
                        item.optString("UpdateUrl", ""),
                        item.optString("DirectDownloadUrl", ""),
                        directDownload = item.optBoolean("IsDirectDownload", false),
                        item.optString("StoreType", "direct")
                );

                ((SharedPreferences) manager.preferences).edit()
                        .putLong("checked_at", System.currentTimeMillis())
                        .putBoolean("update_available", updateAvailable)
                        .putBoolean("force", forceUpdate)
                        .putInt("target_code", targetVersionCode)
                        .putString("target_name", info.label)
                        .putString("notes", info.description)
                        .putString("url", info.fallbackUrl)
                        .putString("direct_url", info.url)
                        .putBoolean("direct_download", directDownload)
                        .putString("store_type", info.source)
                        .apply();

                ((Handler) manager.handler).post(new ActionRunnable(8, manager, info));
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
