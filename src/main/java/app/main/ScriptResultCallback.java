/*
 * Records a cache version as applied once a WebView script reports success, without clearing the
 * WebView cache.
 */
package app.main;

import android.webkit.ValueCallback;

public final class ScriptResultCallback implements ValueCallback<String> {
    public final AppVersionStore bridge;
    public final CacheRule cacheInfo;
    public final ActionRunnable callback;

    public ScriptResultCallback(AppVersionStore bridge, CacheRule cacheInfo, ActionRunnable callback) {
        this.bridge = bridge; this.cacheInfo = cacheInfo; this.callback = callback;
    }

    @Override public void onReceiveValue(String value) {
        // Only the JSON-encoded string "ok" counts as success; any other result skips saving.
        if ("\"ok\"".equals(value))
            bridge.saveAppliedVersion(cacheInfo.version, callback);
    }
}
