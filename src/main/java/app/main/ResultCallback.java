/*
 * Adapts one JSON result to one of three destinations, chosen by kind. Kind 0 completes a pending
 * JavaScript request on the controller, and kind 1 sends a wrapped reply through a
 * JavaScriptReplyProxy. Every other kind treats the result as a permission response: it runs the
 * stored Runnable only on a grant and otherwise maps the status to an error code. onError ignores
 * kind and always casts target to JsCallback, wrapping the error with argument through
 * LicenseManager.resultEnvelope.
 */
package app.main;

import androidx.webkit.JavaScriptReplyProxy;

import org.json.JSONObject;

public final class ResultCallback implements JsonResultCallback, PermissionResultCallback, ErrorCallback {
    public final int kind;
    /**
     * Depending on kind, target is the controller, the reply proxy, or the action to run.
     */
    public final Object target;
    public final Object argument;

    public ResultCallback(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void onError(JSONObject error) {
        ((JsCallback) this.target).onError(LicenseManager.resultEnvelope((String) this.argument, error));
    }

    @Override
    public void onResult(JSONObject result) {
        switch (kind) {
            case 0:
                ((AppNativeController) this.target).completeJavascriptRequest((String) this.argument, result);
                return;
            case 1:
                AppNativeController.sendWrappedReply((JavaScriptReplyProxy) this.target, (String) this.argument, result);
                return;
            default: {
                // Runs the action only when the permission request came back granted.
                Runnable runnable = (Runnable) this.target;
                JsCallback activityResultHandler = (JsCallback) this.argument;
                // The status comes from data.status and is "" when data is absent.
                JSONObject data = result.optJSONObject("data");
                String status;
                if (data == null) {
                    status = "";
                } else {
                    status = data.optString("status");
                }
                // Tracing a few results: {"ok":true,"data":{"status":"granted"}} runs the action.
                // ok true with "blocked" sends PERMISSION_BLOCKED. ok true with no data reaches
                // PERMISSION_DENIED. ok false is passed on unchanged.
                if (result.optBoolean("ok") && "granted".equals(status)) {
                    runnable.run();
                } else if (result.optBoolean("ok")) {
                    String code;
                    if ("blocked".equals(status)) {
                        code = "PERMISSION_BLOCKED";
                    } else if ("notRequested".equals(status)) {
                        code = "PERMISSION_NOT_REQUESTED";
                    } else {
                        code = "PERMISSION_DENIED";
                    }
                    activityResultHandler.onResult(ResponseFactory.error(code, "Required permission was not granted.", true));
                } else {
                    activityResultHandler.onResult(result);
                }
                return;
            }
        }
    }
}
