package app.main;

import android.webkit.JavascriptInterface;

public final class NativeBridge {
    public final AppNativeController controller;

    public NativeBridge(AppNativeController controller) {
        this.controller = controller;
    }

    /**
     * Called from page JavaScript on a WebView background thread, not the main thread.
     */
    @JavascriptInterface
    public void invoke(String message) {
        controller.handleJavascriptInterface(message);
    }
}
