/*
 * Answers the callback when a dialog is dismissed without a choice, so the JavaScript side still
 * gets a reply.
 */
package app.main;

import android.content.DialogInterface;


public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsCallback owner;

    public DialogCancelListener(JsCallback owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Kind 0 treats a cancel as a false choice. Other kinds send USER_CANCELLED.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        if (kind == 0) {
            // Uses the same sendResult path as the choice listener's false button, so dismissing
            // and saying no look the same to the caller.
            UiHandler.sendResult(owner, false);
        } else {
            owner.onResult(ResponseFactory.error("USER_CANCELLED", "The action sheet was closed.", true));
        }
    }
}
