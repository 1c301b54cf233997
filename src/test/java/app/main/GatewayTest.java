/*
 * Robolectric tests that point the app's gateway system properties at a local GatewayServer. They
 * check license blocking, a cached license banner, cache purges, update prompts, forced direct
 * updates, analytics, store methods and the page billing bridge. start builds the server with the
 * offered version code, version name, force flag and store and direct URLs, sets both properties
 * to its address, and then creates the activity. stop clears the properties and shuts the server
 * after each test. Background work becomes deterministic by draining the executor of the component
 * under test, and the server's recorded calls per endpoint are read back to count and inspect
 * requests.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import host.GatewayServer;

import ir.sanamgallery.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import store.StoreBillingClient;

/** License, update, analytics, store and billing jobs against the gateway stand-in (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    /**
     * Stays null in tests that start the activity without a server, which is why stop checks it.
     */
    private GatewayServer gateway;

    private MainActivity start(int code, boolean force, String storeUrl, String directUrl) throws Exception {
        // The version name is the code plus ".0", so start(6, ...) offers 6.0, which the update
        // test expects back from app.checkUpdate.
        gateway = new GatewayServer(code, code + ".0", force, storeUrl, directUrl);
        // Both properties are set before Bridge.start creates the activity, and cleared again in
        // stop.
        System.setProperty("app.gateway", gateway.address());
        System.setProperty("app.usageGateway", gateway.address());
        return Bridge.start();
    }

    @After
    public void stop() {
        System.clearProperty("app.gateway");
        System.clearProperty("app.usageGateway");
        if (gateway != null) {
            gateway.stop();
        }
    }

    /**
     * Matches a substring against every script that RecordingWebView recorded from evaluate calls.
     */
    private static boolean evaluated(String text) {
        return RecordingWebView.SCRIPTS.stream().anyMatch(script -> script.contains(text));
    }

    private static Intent opened(MainActivity activity) {
        // Links and installs in these tests are started through the application context, so the
        // application's queue is read rather than the activity's.
        return shadowOf((Application) activity.getApplicationContext()).getNextStartedActivity();
    }

    @Test
    public void theRefusedLicenseShowsTheBlockPanelAndRechecks() throws Exception {
        // Offers code 5 with no force and no URLs. The server's license answer refuses access,
        // which locks navigation and swaps the web view for the error panel.
        MainActivity activity = start(5, false, "", "");
        Bridge.drain(activity.updateChecker.executor);
        assertTrue(activity.navigationLocked);
        assertEquals(View.VISIBLE, activity.errorPanel.getVisibility());
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(activity.getString(R.string.app_blocked_disabled_title), activity.errorTitle.getText().toString());
        assertEquals(activity.getString(R.string.app_blocked_disabled_message), activity.errorText.getText().toString());
        assertEquals(activity.getString(R.string.recheck_access), activity.retryButton.getText().toString());
        // The first drain leaves two status calls on the server; the retry click below adds a
        // third.
        assertEquals(2, gateway.calls("app_api_public_projectlicense_status").length());

        activity.supportButton.performClick();
        assertEquals("https://portal.example/#/terms", opened(activity).getDataString());
        activity.retryButton.performClick();
        // The retry button disables itself while the recheck runs, so a second click cannot start
        // a parallel check.
        assertFalse(activity.retryButton.isEnabled());
        Bridge.drain(activity.updateChecker.executor);
        assertEquals(3, gateway.calls("app_api_public_projectlicense_status").length());
        assertTrue(activity.navigationLocked);
    }

    @Test
    public void anUnreachableGatewayKeepsTheCachedBannerUntilClosed() throws Exception {
        // Seeds the cached license before start with a visible banner and a two-hour dismiss
        // window. commit writes it at once, so it is there when the app reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("appbuilder_license_v2", Context.MODE_PRIVATE).edit()
                .putBoolean("show", true).putString("title", "Renew soon").putString("message", "Your plan ends")
                .putInt("dismiss_hours", 2).putBoolean("blocked", false).commit();
        // No server listens at this loopback address, so every license fetch fails and only the
        // cached values apply.
        System.setProperty("app.gateway", "https://127.0.0.1:9/api/sp/exec");
        MainActivity activity = Bridge.start();
        Bridge.drain(activity.updateChecker.executor);
        View banner = activity.findViewById(R.id.license_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Renew soon", ((android.widget.TextView) activity.findViewById(R.id.license_banner_title)).getText().toString());

        activity.findViewById(R.id.license_banner_close).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        long until = activity.updateChecker.prefs.getLong("dismiss_until", 0);
        // Closing stores dismiss_until as now plus dismiss_hours. For 2 hours that is 2 ×
        // 3,600,000 = 7,200,000 ms, and the check allows one minute of slack for time spent in the
        // test.
        assertTrue(Math.abs(until - System.currentTimeMillis() - 2 * 3600000L) < 60000L);
        // Dispatching the loaded license again while dismiss_until is in the future keeps the
        // banner hidden.
        new DispatchRunnable(activity.updateChecker, activity.updateChecker.loadLicense(), 0).run();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void aCachePurgeClearsAndReloadsOnceThenAcknowledges() throws Exception {
        MainActivity activity = start(5, false, "", "");
        Bridge.drain(activity.updateChecker.executor);
        // A status that asks for a purge of cache version 3 with scope ALL.
        LicenseStatus purge = activity.updateChecker.parseLicense(new JSONObject().put("CacheVersion", 3).put("CachePurgeScope", "ALL"));
        new DispatchRunnable(activity.updateChecker, purge, 1).run();
        assertFalse(activity.navigationLocked);
        // Answers the page script the purge evaluated with "ok". Only after that does the purge
        // clear the cache, reload, and send its acknowledgement.
        RecordingWebView.answer.onReceiveValue("\"ok\"");
        Bridge.drain(activity.updateChecker.executor);
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled());
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        // The acknowledgement carries the purged version, 3.
        assertEquals(3, gateway.calls("app_api_public_projectcache_ack").getJSONObject(0).getLong("CacheVersion"));

        // Dispatching the same version again is ignored, so the reload count stays at 1.
        new DispatchRunnable(activity.updateChecker, purge, 1).run();
        Bridge.drain(activity.updateChecker.executor);
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        // A new background check reports the version it applied. Index 2 is the third status call,
        // after the two made at start.
        activity.updateChecker.executor.execute(new BackgroundTask(6, activity.updateChecker));
        Bridge.drain(activity.updateChecker.executor);
        assertEquals(3, gateway.calls("app_api_public_projectlicense_status").getJSONObject(2).getLong("AppliedCacheVersion"));
    }

    @Test
    public void aNewerVersionPromptsLaterSnoozesAndUpdateOpensTheStore() throws Exception {
        // Offers code 6 with a store URL, no force and no direct URL.
        MainActivity activity = start(6, false, "https://store.example/app", "");
        Bridge.drain(activity.updateManager.executor);
        // A cold start checks once, so one prompt shows.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.update_title), shadowOf(prompt).getTitle().toString());
        // Later stores the offered code as dismiss_version, so the next check of the same version
        // shows no new dialog and the latest dialog is still this one.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(6, activity.updateManager.preferences.getInt("dismiss_version", -1));
        activity.updateManager.check();
        Bridge.drain(activity.updateManager.executor);
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        // A non-forced offer never suppresses navigation.
        assertFalse(activity.suppressNavigation);

        // The bridge reports the same offer as the prompt. startUpdate opens the store URL,
        // because no direct URL was given.
        JSONObject check = Bridge.call(activity, "app.checkUpdate", "{}").getJSONObject("data");
        assertTrue(check.getBoolean("updateAvailable"));
        assertEquals("6.0", check.getString("versionName"));
        assertEquals("https://store.example/app", check.getString("storeUrl"));
        assertTrue(Bridge.call(activity, "app.startUpdate", "{}").getJSONObject("data").getBoolean("started"));
        assertEquals("https://store.example/app", opened(activity).getDataString());
    }

    @Test
    public void aForcedDirectUpdateBlocksAndInstallsTheDownload() throws Exception {
        // Offers forced code 7 with only a direct APK URL, so the update is installed from a
        // download rather than opened in the store.
        MainActivity activity = start(7, true, "", "https://downloads.example/app.apk");
        Bridge.drain(activity.updateManager.executor);
        assertTrue(activity.suppressNavigation);
        assertEquals(View.GONE, activity.webView.getVisibility());
        AlertDialog blocking = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.update_title_force), shadowOf(blocking).getTitle().toString());
        // The forced dialog cannot be dismissed, and the web view stays hidden behind it.
        assertFalse(shadowOf(blocking).isCancelable());

        blocking.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // DownloadHelper keeps the pending download id in a static field, which is how the test
        // finds the request it queued.
        long id = updates.DownloadHelper.downloadId;
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals("https://downloads.example/app.apk", shadowOf(request).getUri().toString());
        // Marks the request successful and broadcasts completion with its id, as DownloadManager
        // does when a download ends. The app then starts the package installer and resets the id
        // to -1.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Bridge.drain(activity.updateManager.executor);
        Intent install = opened(activity);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(-1L, updates.DownloadHelper.downloadId);
    }

    @Test
    public void analyticsNeedConsentAndReachTheGatewayWithPageViewsAndUsage() throws Exception {
        MainActivity activity = start(5, false, "", "");
        // Without consent both calls fail. track needs analytics consent and identify needs
        // marketing consent.
        assertEquals("ANALYTICS_CONSENT_REQUIRED", Bridge.code(Bridge.call(activity, "analytics.track", "{\"eventName\":\"cart.add\"}")));
        assertEquals("MARKETING_CONSENT_REQUIRED", Bridge.code(Bridge.call(activity, "analytics.identify", "{\"customerReference\":\"c-1\"}")));
        // Marketing-level consent lets both identify and track through, as the next two calls
        // show.
        Bridge.call(activity, "analytics.setConsent", "{\"granted\":true,\"level\":\"Marketing\"}");
        assertTrue(Bridge.call(activity, "analytics.identify", "{\"customerReference\":\"c-1\"}").getJSONObject("data").getBoolean("identified"));
        // The name Cart.Add reaches the server as cart.add, with the identified customer reference
        // attached.
        assertTrue(Bridge.call(activity, "analytics.track", "{\"eventName\":\"Cart.Add\",\"properties\":{\"sku\":\"a1\"}}")
                .getJSONObject("data").getBoolean("queued"));
        // A finished page load queues a page_view whose path property is /shop without the query
        // string. The slash appears escaped because org.json escapes it.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://app-home.example/shop?x=1");
        Bridge.drain(activity.analyticsSession.executor);
        JSONArray events = gateway.calls("app_api_public_appbehavior_track");
        assertEquals("cart.add", events.getJSONObject(0).getString("EventName"));
        assertEquals("c-1", events.getJSONObject(0).getString("CustomerReference"));
        assertEquals("page_view", events.getJSONObject(1).getString("EventName"));
        assertTrue(events.getJSONObject(1).getString("PropertiesJson").contains("\"path\":\"\\/shop\""));
        // Once the executor has drained, nothing is left in the queue.
        assertEquals(0, Bridge.call(activity, "analytics.getState", "{}").getJSONObject("data").getInt("queued"));

        // Pausing the activity ends the usage session, so the server holds an OPEN and a CLOSE
        // that share one SessionId.
        Bridge.controller.pause();
        Bridge.drain(activity.analyticsSession.executor);
        JSONArray usage = gateway.calls("app_api_public_appusage_track");
        assertEquals("OPEN", usage.getJSONObject(0).getString("EventType"));
        assertEquals("CLOSE", usage.getJSONObject(1).getString("EventType"));
        assertEquals(usage.getJSONObject(0).getString("SessionId"), usage.getJSONObject(1).getString("SessionId"));
    }

    @Test
    public void storePagesAreUnsupportedForDirectDistribution() throws Exception {
        MainActivity activity = Bridge.start();
        Bridge.tap(activity);
        // Each store call gets its own tap, and both answer UNSUPPORTED_PLATFORM in this build.
        assertEquals("UNSUPPORTED_PLATFORM", Bridge.code(Bridge.call(activity, "store.requestReview", "{}")));
        Bridge.tap(activity);
        assertEquals("UNSUPPORTED_PLATFORM", Bridge.code(Bridge.call(activity, "store.openAppPage", "{}")));
    }

    @Test
    public void thePageBillingBridgeServesTheCatalogAndAnswersUnpaid() throws Exception {
        MainActivity activity = Bridge.start();
        // A finished load on an app page injects a frozen AppBuilderBilling object that lists the
        // catalog, then sets the ready flag.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://app-home.example/shop");
        Bridge.drain(activity.updateChecker.executor);
        assertTrue(evaluated("AppBuilderBilling=Object.freeze") && evaluated("premium_month"));
        assertTrue(evaluated("window.AppBuilderBillingReady=true"));

        // A second controller on the same activity takes posted messages directly, so requests can
        // be sent without running page script.
        MainPageController page = new MainPageController(activity);
        assertEquals("premium_month", billing(activity, page, "catalog", "{}", true).getJSONArray("products").getJSONObject(0).getString("productId"));
        // A message that does not come from the top-level frame is refused with HOST_DENIED.
        assertEquals("HOST_DENIED", billing(activity, page, "catalog", "{}", false).getString("code"));
        String buy = "{\"productId\":\"premium_month\",\"payload\":\"p\"}";
        // Four seconds of main-looper time pass. After that, a purchase with no new tap is refused
        // with USER_GESTURE_REQUIRED.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("USER_GESTURE_REQUIRED", billing(activity, page, "purchase", buy, true).getString("code"));
        Bridge.tap(activity);
        // With a gesture but no granted payment, the purchase answers PURCHASE_NOT_COMPLETED.
        assertEquals("PURCHASE_NOT_COMPLETED", billing(activity, page, "purchase", buy, true).getString("code"));
        // Granting payment for premium_month lets the next purchase succeed. Its token then
        // appears in queryPurchases and can be consumed.
        StoreBillingClient.grantPayment("GOOGLE_PLAY", "premium_month");
        String token = billing(activity, page, "purchase", buy, true).getJSONObject("purchase").getString("purchaseToken");
        assertTrue(billing(activity, page, "queryPurchases", "{}", true).getJSONArray("purchases").toString().contains(token));
        assertTrue(billing(activity, page, "consume", "{\"purchaseToken\":\"" + token + "\"}", true).getBoolean("consumed"));
        // Consuming the same token a second time finds nothing.
        assertEquals("PURCHASE_NOT_FOUND", billing(activity, page, "consume", "{\"purchaseToken\":\"" + token + "\"}", true).getString("code"));
    }

    /** Posts one request as the page's AppBuilderBilling would and returns the result it gets back. */
    private static JSONObject billing(MainActivity activity, MainPageController page, String action, String args, boolean topLevel) throws Exception {
        // Collects every message the controller posts back through the proxy. Each request must
        // produce exactly one reply that contains a result object.
        List<String> replies = new ArrayList<>();
        JavaScriptReplyProxy proxy = new JavaScriptReplyProxy() {
            @Override
            public void postMessage(String message) {
                replies.add(message);
            }
        };
        // The request id is always b1, and args is spliced in raw, so callers must pass valid
        // JSON.
        String body = "{\"id\":\"b1\",\"action\":\"" + action + "\",\"args\":" + args + "}";
        // The origin is always the app home URL; only the top-level flag changes between calls.
        page.onPostMessage(activity.webView, new WebMessageCompat(body), android.net.Uri.parse("https://app-home.example/"), topLevel, proxy);
        // Draining the updateChecker executor lets asynchronous billing work post its reply before
        // the replies are counted.
        Bridge.drain(activity.updateChecker.executor);
        assertEquals(1, replies.size());
        JSONObject reply = new JSONObject(replies.get(0));
        assertNotNull(reply.optJSONObject("result"));
        return reply.getJSONObject("result");
    }
}
