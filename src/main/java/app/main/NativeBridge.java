package app.main;

import android.webkit.JavascriptInterface;

public final class NativeBridge {
    public final AppNativeController controller;

    public NativeBridge(AppNativeController controller) {
        this.controller = controller;
    }

    /**
     * Called from page JavaScript on a WebView background thread, not the main thread. A call from
     * another frame lacks the main frame's secret and is dropped.
     */
    @JavascriptInterface
    public void invoke(String message, String secret) {
        if (controller.bridgeSecret.equals(secret)) {
            controller.handleJavascriptInterface(message);
        }
    }
}
