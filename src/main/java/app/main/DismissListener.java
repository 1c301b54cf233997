/*
 * Clears the activity's externalPromptShown flag whenever the dialog is dismissed, whether by a
 * button or by cancellation.
 */
package app.main;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;

    public DismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        activity.externalPromptShown = false;
    }
}
