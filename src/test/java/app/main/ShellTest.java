/*
 * Tests the MainActivity shell around its WebView: which URL loads at launch and from links, the
 * error panel for each kind of failure, the page-load timeout, back handling, external links,
 * push-open reports, and theme events. Activities come from Bridge.start or from launch with an
 * intent. WebView state is read through Robolectric's shadow, and failures are raised by calling
 * the activity's WebViewClient directly with made-up requests. After work is posted to the main
 * looper, tests run the looper before they assert.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ir.sanamgallery.app.R;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * The keystore provider is installed before the activity is built, because setup() runs
     * onCreate through onResume. Idling the main looper then runs anything those steps posted,
     * such as the first loadUrl.
     */
    private static MainActivity launch(Intent intent) {
        AndroidKeyStoreProvider.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String loaded(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    /**
     * Marks the request as main-frame, so the client treats it as a failure of the page itself and
     * not of a subresource.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Passes only when the error panel is shown with the exact text of the given string resource.
     */
    private static void assertError(MainActivity activity, int message) {
        assertEquals(View.VISIBLE, activity.errorPanel.getVisibility());
        assertEquals(activity.getString(message), activity.errorText.getText().toString());
    }

    @Test
    public void launchLoadsHomeBehindTheSplash() {
        MainActivity activity = Bridge.start();
        assertEquals("https://app-home.example/", loaded(activity));
        assertEquals(View.VISIBLE, activity.splashView.getVisibility());
        assertEquals(View.GONE, activity.errorPanel.getVisibility());
    }

    @Test
    public void viewIntentOnAnAllowedHostOpensThatPage() {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-home.example/shop?x=1")));
        assertEquals("https://app-home.example/shop?x=1", loaded(activity));
    }

    @Test
    public void deepLinkRoutesMapHomeAndPathsAndRepeatsAreDropped() {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-home.example/p/42")));
        // The /p/ route is rewritten to /product/ with the same id, so /p/42 loads /product/42.
        assertEquals("https://app-home.example/product/42", loaded(activity));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-home.example/start")));
        assertEquals("https://app-home.example/", loaded(activity));
        // Moves the WebView elsewhere, so the next check can tell whether the repeated link loaded
        // anything.
        activity.webView.loadUrl("https://app-home.example/other");
        // The same link again within the duplicate window is treated as handled.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-home.example/start")));
        assertEquals("https://app-home.example/other", loaded(activity));
    }

    @Test
    public void pagesOutsideTheAllowedHostsShowInvalidHome() {
        MainActivity activity = Bridge.start();
        activity.openUrl("https://elsewhere.example/");
        assertError(activity, R.string.invalid_home);
        // The home host over plain http counts as outside the allowed pages, just like another
        // host.
        activity.openUrl("http://app-home.example/");
        assertError(activity, R.string.invalid_home);
    }

    @Test
    public void loadFailuresShowTheirMessageAndRetryReloadsHome() {
        MainActivity activity = Bridge.start();
        WebViewClient client = client(activity);
        client.onReceivedError(activity.webView, mainFrame("https://app-home.example/"), null);
        assertError(activity, R.string.load_error);

        // A 5xx answer on a page other than home shows server_error, while the 404 on home below
        // shows home_unavailable.
        client.onReceivedHttpError(activity.webView, mainFrame("https://app-home.example/a"), new WebResourceResponse("text/html", "utf-8", 502, "Bad", Map.of(), null));
        assertError(activity, R.string.server_error);

        client.onReceivedHttpError(activity.webView, mainFrame("https://app-home.example/"), new WebResourceResponse("text/html", "utf-8", 404, "Missing", Map.of(), null));
        assertError(activity, R.string.home_unavailable);

        client.onReceivedSslError(activity.webView, new SslErrorHandler() {}, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("app-home.example", "unknown", "2026-01-01", "2027-01-01")));
        assertError(activity, R.string.ssl_error);

        // Loading about:blank first means the home URL seen after the click can only have come
        // from the retry button.
        activity.webView.loadUrl("about:blank");
        activity.retryButton.performClick();
        assertEquals("https://app-home.example/", loaded(activity));
        assertEquals(View.GONE, activity.errorPanel.getVisibility());
    }

    @Test
    public void aPageThatNeverFinishesTimesOutAfter18Seconds() {
        MainActivity activity = Bridge.start();
        client(activity).onPageStarted(activity.webView, "https://app-home.example/", null);
        // At 17 seconds the page is still loading without an error; one more second crosses the
        // limit and shows load_timeout.
        ShadowLooper.idleMainLooper(17, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.errorPanel.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertError(activity, R.string.load_timeout);
    }

    @Test
    public void aBlankHomePageCountsAsUnavailableAfterThreeChecks() {
        MainActivity activity = Bridge.start();
        // The callbacks carry the same count, 7, as the activity's pendingCount, so both count as
        // checks of the current load. At attempt 1 an empty page only waits, and at attempt 3 it
        // gives home_unavailable.
        activity.pendingCount = 7;
        new BlankPageRetryCallback(7, 1, activity.webView, activity).onReceiveValue("\"empty\"");
        assertEquals(View.GONE, activity.errorPanel.getVisibility());
        new BlankPageRetryCallback(7, 3, activity.webView, activity).onReceiveValue("\"empty\"");
        assertError(activity, R.string.home_unavailable);
    }

    @Test
    public void backLeavesTheWebViewHistoryThenAsksToExit() {
        MainActivity activity = Bridge.start();
        shadowOf(activity.webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // While the WebView can go back, the back press becomes exactly one goBack and no dialog.
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        shadowOf(activity.webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exit_question), shadowOf(dialog).getMessage().toString());
        // Confirming the exit dialog finishes the activity once the looper has run the click's
        // work.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageLinksStayGoOutsideOrAsk() {
        MainActivity activity = Bridge.start();
        // A tel: link is handled outside the app: it returns true and starts an ACTION_VIEW
        // activity.
        assertTrue(activity.shouldOverrideExternal(Uri.parse("tel:123")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.shouldOverrideExternal(Uri.parse("https://app-home.example/cart")));

        // A link to another host returns true and asks first; confirming then loads it in the same
        // WebView.
        assertTrue(activity.shouldOverrideExternal(Uri.parse("https://news.example/story")));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://news.example/story", loaded(activity));

        // A host whose label is too long to convert to ASCII is no allowed host, and its page ends.
        String unconvertible = "https://" + "a".repeat(64) + ".example/";
        assertTrue(activity.shouldOverrideExternal(Uri.parse(unconvertible)));
        // Finishing that page must return without throwing, and that is all the test asks of it.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, unconvertible);
    }

    @Test
    public void pushOpenIsReportedOnce() throws Exception {
        List<String> reports = new CopyOnWriteArrayList<>();
        // A local HTTP server on a free port (port 0) records each body posted to /status and
        // answers 204 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/status", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                reports.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        // Points the app's push reports at the local server; the finally block clears it so other
        // tests are not affected.
        System.setProperty("app.pushServer", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            Intent open = new Intent(Intent.ACTION_MAIN).putExtra("inotify_from_push", true).putExtra("inotify_instance_id", 77L);
            MainActivity activity = launch(open);
            // Reports are sent off the main thread, so the test polls every 20 ms for up to about
            // 2 seconds until two have arrived.
            for (int wait = 0; wait < 100 && reports.size() < 2; wait++) {
                Thread.sleep(20);
            }
            // The flag is taken off the intent, so the same launch is not counted again.
            activity.trackPushOpen(activity.getIntent());
            // Waits long enough for a report to arrive if the second trackPushOpen had sent one;
            // the count must still be 2.
            Thread.sleep(100);
            assertEquals(2, reports.size());
            // The first report is Opened and carries the instance id 77 from the intent; the
            // second is Clicked.
            assertTrue(reports.get(0).contains("\"Status\":\"Opened\"") && reports.get(0).contains("77"));
            assertTrue(reports.get(1).contains("\"Status\":\"Clicked\""));
        } finally {
            System.clearProperty("app.pushServer");
            server.stop(0);
        }
    }

    @Test
    public void themeChangeReachesThePage() {
        MainActivity activity = Bridge.start();
        Configuration dark = new Configuration(activity.getResources().getConfiguration());
        // Night mode yes with the normal UI type is what the dark theme check needs.
        dark.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        activity.onConfigurationChanged(dark);
        ShadowLooper.idleMainLooper();
        // The page is told through a themeChanged event whose payload gives the scheme as dark.
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("\"themeChanged\",{\"scheme\":\"dark\"}"));
    }
}
