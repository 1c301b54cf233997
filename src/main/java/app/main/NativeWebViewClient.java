/*
 * Receives each message that page JavaScript posts to a WebView and passes it unchanged to the
 * shared controller, along with its origin, main-frame flag and reply proxy; the controller does
 * all the handling.
 */
package app.main;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

public final class NativeWebViewClient implements WebViewCompat.WebMessageListener, EventEmitter {
	public final AppNativeController controller;

	public NativeWebViewClient(AppNativeController controller) {
		this.controller = controller;
	}

	@Override public void onPostMessage(WebView webView, WebMessageCompat token, Uri origin, boolean isMainFrame,
			JavaScriptReplyProxy responder) {
		controller.handleBridgeMessage(
				webView, token, origin, isMainFrame, responder);
	}
}
