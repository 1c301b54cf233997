/*
 * Handles WebView navigation and load events for one of two targets chosen by kind. For kind 0
 * only link clicks are customised: the URL is sent to the activity's main web view and a
 * BackgroundTask is posted. For kind 1 the callbacks drive MainActivity's loading state through
 * shared fields: pendingCount, retryCount, errorShown, pendingHideSplash and pendingErrorTimeout.
 * onPageStarted resets that state and arms an 18-second splash fallback, which onPageFinished
 * cancels. onPageFinished then injects the billing bridge, or for a clean home page load it
 * schedules a 600 ms ready check. HTTP, network and SSL errors show an error text on the activity.
 */
package app.main;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ir.sanamgallery.app.R;

/**
 * kind 0: target is an AppWebChromeHost; kind 1: target is the MainActivity.
 */
public final class MainWebViewClient extends WebViewClient {
    /**
     * Selects the branch in each override. shouldOverrideUrlLoading treats any value other than 0
     * as the activity path, while the other callbacks act only for 1 and defer to WebViewClient
     * otherwise.
     */
    public final int kind;
    /**
     * This is an AppWebChromeHost for kind 0 or a MainActivity for kind 1. It is cast on use, so a
     * mismatched object throws ClassCastException.
     */
    public final Object target;

    public MainWebViewClient(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                {
                    // Links are loaded in the main web view unless the activity handles them itself
                    if (request != null && request.getUrl() != null) {
                        // Resolves the activity that owns the host, so the link is loaded into the
                        // activity's own web view rather than into view, the one that raised this
                        // callback.
                        MainActivity activity = AppWebChromeHost.activityOf((AppWebChromeHost) target);
                        Uri url = request.getUrl();
                        if (url != null && !activity.shouldOverrideExternal(url)) {
                            activity.webView.loadUrl(url.toString());
                        }
                    }
                    // Posted whether or not a URL was loaded. Returning true keeps view itself
                    // from loading the request.
                    view.post(new BackgroundTask(0, this));
                    return true;
                }
            default:
                {
                    MainActivity activity = (MainActivity) target;
                    // When this returns false, view loads the URL itself. When it returns true,
                    // view does not load it.
                    return activity.shouldOverrideExternal(request.getUrl());
                }
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        switch (this.kind) {
            case 1:
                // Failures of subresources are ignored. Only a failing top-level document shows
                // load_error.
                if (request.isForMainFrame()) {
                    MainActivity mainActivity = (MainActivity) this.target;
                    mainActivity.showLoadError(mainActivity.getString(R.string.load_error));
                }
                return;
            default:
                super.onReceivedError(view, request, error);
                return;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        switch (this.kind) {
            case 1:
                {
                    MainActivity mainActivity = (MainActivity) this.target;
                    // Counts each page start. onPageFinished reads this count and hands it to
                    // WebPageReadyCheck.
                    mainActivity.pendingCount++;
                    // Cleared so that an HTTP status recorded for the previous page cannot keep
                    // onPageFinished from scheduling the home ready check.
                    mainActivity.retryCount = 0;
                    mainActivity.errorShown = false;
                    // 8 is View.GONE and 0 is View.VISIBLE. The error panel is hidden for the new
                    // load, and the splash shows only while it is enabled and no page has loaded
                    // yet.
                    mainActivity.errorPanel.setVisibility(8);
                    mainActivity.splashView.setVisibility(mainActivity.splashEnabled && !mainActivity.pageLoaded ? 0 : 8);
                    mainActivity.cancelPending();
                    MainActivityRunnable hideSplash = mainActivity.pendingHideSplash = new MainActivityRunnable(mainActivity, 1);
                    // This is a fallback that runs after 18000 ms, or 18 seconds, if
                    // onPageFinished has not removed it through pendingHideSplash by then.
                    mainActivity.mainHandler.postDelayed(hideSplash, 18000L);
                    // trackPageView also runs from onPageFinished and doUpdateVisitedHistory, so a
                    // single navigation can report the same URL more than once.
                    MainActivity.trackPageView(mainActivity, url);
                    return;
                }
            default:
                super.onPageStarted(view, url, favicon);
                return;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        switch (this.kind) {
            case 1:
                {
                    MainActivity mainActivity = (MainActivity) this.target;
                    Handler handler = mainActivity.mainHandler;
                    // Cancels the 18-second fallback armed in onPageStarted and clears the field,
                    // so a later finish finds nothing to cancel.
                    MainActivityRunnable hideSplash = mainActivity.pendingHideSplash;
                    if (hideSplash != null) {
                        handler.removeCallbacks(hideSplash);
                        mainActivity.pendingHideSplash = null;
                    }
                    MainActivity.trackPageView(mainActivity, url);
                    // Once an error page is shown, neither the billing bridge nor the ready check
                    // runs.
                    if (mainActivity.errorShown) {
                        return;
                    }
                    // Any page other than the home URL gets the billing bridge, and so does the
                    // home URL after onReceivedHttpError stored a nonzero status in retryCount.
                    // Only a home load with retryCount 0 goes on to the ready check. Example: a
                    // home load answered with 404 leaves retryCount at 404, so the check is
                    // skipped.
                    if (!MainActivity.isHomeUrl(url) || mainActivity.retryCount != 0) {
                        mainActivity.injectBillingBridge(view);
                        return;
                    }
                    int i = mainActivity.pendingCount;
                    Runnable runnable = mainActivity.pendingErrorTimeout;
                    // Removes any check still waiting from an earlier finish, so at most one check
                    // is pending through pendingErrorTimeout.
                    if (runnable != null) {
                        handler.removeCallbacks(runnable);
                        mainActivity.pendingErrorTimeout = null;
                    }
                    WebPageReadyCheck checkTask = new WebPageReadyCheck(i, 1, view, mainActivity);
                    mainActivity.pendingErrorTimeout = checkTask;
                    // The check runs 600 ms after the finish, not at once.
                    handler.postDelayed(checkTask, 600);
                    return;
                }
            default:
                super.onPageFinished(view, url);
                return;
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        switch (this.kind) {
            case 1:
                {
                    MainActivity mainActivity = (MainActivity) this.target;
                    if (request.isForMainFrame()) {
                        int statusCode = errorResponse.getStatusCode();
                        // retryCount holds the last main-frame HTTP error status, not a count.
                        // onPageStarted resets it to 0.
                        mainActivity.retryCount = statusCode;
                        // Any 5xx status shows server_error for any page. A 404 or 403 shows
                        // home_unavailable only for the home URL. Other statuses are only
                        // recorded.
                        if (statusCode >= 500) {
                            mainActivity.showLoadError(mainActivity.getString(R.string.server_error));
                        } else if (MainActivity.isHomeUrl(request.getUrl().toString()) && (statusCode == 404 || statusCode == 403)) {
                            mainActivity.showLoadError(mainActivity.getString(R.string.home_unavailable));
                        }
                    }
                    return;
                }
            default:
                super.onReceivedHttpError(view, request, errorResponse);
                return;
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        switch (this.kind) {
            case 1:
                {
                    // Cancelling refuses the certificate, so kind 1 never loads a page with an SSL
                    // error, and the user sees ssl_error instead.
                    handler.cancel();
                    MainActivity mainActivity = (MainActivity) this.target;
                    mainActivity.showLoadError(mainActivity.getString(R.string.ssl_error));
                    return;
                }
            default:
                super.onReceivedSslError(view, handler, error);
                return;
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        switch (this.kind) {
            case 1:
                super.doUpdateVisitedHistory(view, url, isReload);
                // Tracks the URL on every history update, as well as on page start and page
                // finish.
                MainActivity.trackPageView((MainActivity) this.target, url);
                return;
            default:
                super.doUpdateVisitedHistory(view, url, isReload);
                return;
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        switch (this.kind) {
            case 1:
                {
                    // Files under https://appassets.androidplatform.net/assets/ are served from
                    // the app's assets; any other request loads normally.
                    WebResourceResponse response = ((MainActivity) this.target).requestRouter.shouldInterceptRequest(request.getUrl());
                    return response;
                }
            default:
                return super.shouldInterceptRequest(view, request);
        }
    }
}
