/*
 * Handles dialog clicks according to kind. Kind 0 passes the click to the JavaScript dialog
 * handler along with the prompt and result objects. Any other kind treats first as the list of
 * choices and second as the response sender, and replies with the chosen item.
 */
package app.main;

import android.content.DialogInterface;

import org.json.JSONObject;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;

    public DialogClickHandler(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        switch (kind) {
            case 0: AppWebChromeHost.handleJsDialogClick((android.webkit.JsPromptResult) first, (android.webkit.JsResult) second, dialog, which); return;
            default: {
                String[] items = (String[]) first;
                ResponseSender sender = (ResponseSender) second;
                dialog.dismiss();
                try {
                    JSONObject response = new JSONObject();
                    // which is used as an index into items. A negative button code or an
                    // out-of-range index throws, and the caller then gets a retryable
                    // NATIVE_ERROR.
                    response.put("value", items[which]);
                    sender.send(ResponseFactory.success(response));
                } catch (Exception exception) {
                    sender.send(ResponseFactory.error("NATIVE_ERROR", "Could not read the selected value.", true));
                }
            }
        }
    }
}
