/*
 * Pairs a WebView with its native bridge object, plus a mutable injected flag that starts false.
 */
package app.main;

import android.webkit.WebView;

public final class WebViewBinding {
    public final WebView webView;
    public final ExperienceProvider nativeBridge;
    public boolean injected;

    public WebViewBinding(WebView webView, ExperienceProvider nativeBridge) {
        this.webView = webView;
        this.nativeBridge = nativeBridge;
    }

}
