/*
 * Handles the string result of a page readiness probe. A quoted ok hands the WebView to the
 * billing bridge injection. Any other result schedules another WebPageReadyCheck until three
 * attempts have run, and then the home-unavailable error is shown. The activity's pendingCount
 * serves as the navigation id that marks answers as stale, and pendingErrorTimeout holds whichever
 * probe is scheduled next.
 */
package app.main;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import ir.sanamgallery.app.R;

/**
 * Answer of one WebPageReadyCheck probe. "ok" reveals the page and injects the bridges; a blank
 * page is probed again 600 ms later, and after three blank probes the home page counts as
 * unavailable.
 */
public final class BlankPageRetryCallback implements ValueCallback<String> {
    private static final int MAX_ATTEMPTS = 3;
    public final int navigationId, attempt;
    public final WebView webView;
    public final MainActivity activity;

    public BlankPageRetryCallback(int navigationId, int attempt, WebView webView, MainActivity activity) {
        this.navigationId = navigationId;
        this.attempt = attempt;
        this.webView = webView;
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String value) {
        // An answer for an older navigation, or one that arrives over an error, is dropped.
        if (navigationId != activity.pendingCount || activity.errorShown || activity.isFinishing()) {
            return;
        }
        // Cleared before branching, so afterwards it holds only the probe rescheduled below, or
        // nothing.
        activity.pendingErrorTimeout = null;
        // WebView script results arrive JSON-encoded, so a script string ok comes back with its
        // quotes.
        if ("\"ok\"".equals(value)) {
            activity.injectBillingBridge(webView);
        } else if (attempt < MAX_ATTEMPTS) {
            // Example: blank answers to attempts 1 and 2 schedule attempts 2 and 3, and a blank
            // answer to attempt 3 falls through to the error.
            WebPageReadyCheck next = new WebPageReadyCheck(navigationId, attempt + 1, webView, activity);
            activity.pendingErrorTimeout = next;
            activity.mainHandler.postDelayed(next, 600);
        } else {
            activity.showLoadError(activity.getString(R.string.home_unavailable));
        }
    }
}
