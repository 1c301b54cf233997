/*
 * Handles the WebView's chrome callbacks for MainActivity. No callback handed over by the WebView
 * is left unanswered: a replaced file chooser callback, a second fullscreen view and a JavaScript
 * dialog on a finishing activity are each answered at once. release closes whatever is still open.
 * Fullscreen state lives in customView and customViewCallback, the pending chooser in fileCallback
 * and the popup in popup; each is reset to null when it is finished.
 */
package app.main;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * The main WebView's chrome client: popup windows (their first URL goes to the main WebView),
 * HTML fullscreen in app_native_html_fullscreen, the page's file chooser, JavaScript dialogs and
 * the page's camera and microphone requests.
 */
public final class AppWebChromeHost extends WebChromeClient {
    private final MainActivity activity;
    private final FrameLayout fullscreenContainer;
    private ValueCallback<Uri[]> fileCallback;
    private View customView;
    private CustomViewCallback customViewCallback;
    private WebView popup;

    public AppWebChromeHost(MainActivity activity, WebView webView, FrameLayout fullscreenContainer,
            ValueCallback<Uri[]> fileCallback) {
        this.activity = activity;
        this.fullscreenContainer = fullscreenContainer;
        this.fileCallback = fileCallback;
    }

    public static MainActivity activityOf(AppWebChromeHost host) {
        return host.activity;
    }

    public static void grantPermissionRequest(AppWebChromeHost host, PermissionRequest request) {
        // Grants every resource listed in the request, as it stands.
        request.grant(request.getResources());
    }

    /**
     * A popup lives only until its first navigation has been handed to the main WebView.
     */
    public static void runDeferred(AppWebChromeHost host) {
        if (host.popup != null) {
            host.popup.destroy();
            host.popup = null;
        }
    }

    /**
     * which is a DialogInterface button: positive confirms (a prompt with the typed text),
     * anything else cancels.
     */
    public static void handleJsDialogClick(JsPromptResult prompt, JsResult result, DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) {
            result.cancel();
        } else if (prompt != null) {
            // A prompt's text comes from the EditText that showJsDialog gave the id
            // android.R.id.edit; if that view is missing, the prompt confirms with an empty
            // string.
            EditText input = ((AlertDialog) dialog).findViewById(android.R.id.edit);
            prompt.confirm(input == null ? "" : input.getText().toString());
        } else {
            result.confirm();
        }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Only one popup exists at a time, so an earlier one is destroyed before the new one is
        // made.
        runDeferred(this);
        popup = new WebView(activity);
        popup.setWebViewClient(new MainWebViewClient(0, this));
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second fullscreen request while one is shown is refused at once through its own
        // callback.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        fullscreenContainer.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        fullscreenContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideCustomView() {
        hideCustomView();
    }

    /**
     * Leaves HTML fullscreen; false when nothing was shown.
     */
    public boolean hideCustomView() {
        if (customView == null) {
            return false;
        }
        fullscreenContainer.removeView(customView);
        fullscreenContainer.setVisibility(View.GONE);
        // customView is cleared before the callback runs, so an onHideCustomView that the callback
        // may trigger finds nothing and returns false.
        customView = null;
        CustomViewCallback callback = customViewCallback;
        customViewCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // An unanswered earlier chooser callback gets null, meaning no files, before it is
        // replaced, so it does not stay pending.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
        }
        fileCallback = callback;
        try {
            activity.permissionLauncher.launch(params.createIntent());
            return true;
        } catch (ActivityNotFoundException noPicker) {
            // Without a picker app the callback is dropped, and returning false tells the WebView
            // that no chooser is showing.
            fileCallback = null;
            return false;
        }
    }

    public void onChooserResult(int resultCode, Intent data) {
        ValueCallback<Uri[]> callback = fileCallback;
        // The field is cleared before delivery, so a result is delivered only once; parseResult
        // gives null for a cancelled pick.
        fileCallback = null;
        if (callback != null) {
            callback.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return showJsDialog(message, false, null, null, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return showJsDialog(message, true, null, null, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return showJsDialog(message, true, defaultValue, result, result);
    }

    private boolean showJsDialog(String message, boolean cancelButton, String defaultValue, JsPromptResult prompt, JsResult result) {
        // A finishing activity cannot show a dialog, so the script gets a cancel, and returning
        // true keeps the WebView from showing its own dialog.
        if (activity.isFinishing()) {
            result.cancel();
            return true;
        }
        DialogClickHandler listener = new DialogClickHandler(0, prompt, result);
        // Alerts get only OK, while confirm and prompt also add Cancel. Dismissing the dialog with
        // back or a touch outside cancels the result.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setOnCancelListener(dialog -> result.cancel());
        if (cancelButton) {
            builder.setNegativeButton(android.R.string.cancel, listener);
        }
        if (prompt != null) {
            EditText input = new EditText(activity);
            // The fixed id lets handleJsDialogClick find this field inside the dialog.
            input.setId(android.R.id.edit);
            input.setText(defaultValue == null ? "" : defaultValue);
            builder.setView(input);
        }
        builder.show();
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Each resource maps to camera, microphone or an empty type, and the first type the
        // controller refuses denies the whole request. While the controller is missing, any
        // request that lists a resource is denied.
        for (String resource : request.getResources()) {
            String type = PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ? "camera"
                    : PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ? "microphone" : "";
            AppNativeController controller = activity.nativeController;
            if (controller == null || !controller.allowsWebCapability(type)) {
                request.deny();
                return;
            }
        }
        // This is reached only when every resource passed the check; the answer is then posted to
        // the main thread.
        activity.mainHandler.post(new ActionRunnable(1, this, request));
    }

    /**
     * A second call finds nothing open and does nothing.
     */
    public void release() {
        hideCustomView();
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        runDeferred(this);
    }
}
