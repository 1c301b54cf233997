/*
 * Handles the result of a cache-purge script run in a WebView. Only when the script evaluates to
 * the string ok does it clear the WebView cache and record the purge version.
 */
package app.main;

import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class CacheClearCallback implements ValueCallback<String> {
    public final AppVersionStore bridge;
    public final WebView webView;
    public final CacheRule purgeInfo;
    public final ActionRunnable callback;

    public CacheClearCallback(AppVersionStore bridge, WebView webView, CacheRule purgeInfo, ActionRunnable callback) {
        this.bridge = bridge; this.webView = webView; this.purgeInfo = purgeInfo; this.callback = callback;
    }

    @Override public void onReceiveValue(String value) {
        // The result arrives JSON-encoded, so the string ok comes with its quotes. Any other
        // result leaves both the cache and the stored version untouched.
        if ("\"ok\"".equals(value)) {
            webView.clearCache(true); bridge.saveAppliedVersion(purgeInfo.version, callback);
        }
    }
}
