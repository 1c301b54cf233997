package app.main;

import android.net.Uri;
import android.webkit.WebView;

import webbridge.WebPermissionHandler;
import webbridge.WebRequest;
import webreply.WebBridgeCallback;

public final class NativeWebViewClient implements WebPermissionHandler, PendingResult {
	public final AppNativeController controller;

	public NativeWebViewClient(AppNativeController controller) {
		this.controller = controller;
	}

	/**
	 * Passes every bridge message to the controller with its arguments unchanged.
	 */
	@Override public void onMessage(WebView webView, WebRequest token, Uri origin, boolean allowUserGesture,
			WebBridgeCallback responder) {
		AppNativeController.handleBridgeMessage(
				controller, webView, token, origin, allowUserGesture, responder);
	}
}
