/*
 * Answers a pending bridge call with a USER_CANCELLED error, sent through ResponseSender.send,
 * when a dialog is cancelled. The kind picks the message: 0 for a bottom sheet, 1 for an alert,
 * and any other value for a picker.
 */
package app.main;

import android.content.DialogInterface;


public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final ResponseSender callback;

    public CancelListener(ResponseSender callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (kind) {
            case 0:
                callback.send(ResponseFactory.error("USER_CANCELLED", "The bottom sheet was closed.", true));
                break;
            case 1:
                callback.send(ResponseFactory.error("USER_CANCELLED", "The alert was closed.", true));
                break;
            default:
                callback.send(ResponseFactory.error("USER_CANCELLED", "The picker was closed.", true));
                break;
        }
    }
}
