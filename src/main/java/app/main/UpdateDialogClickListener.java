/*
 * Dialog button handler for update prompts: kinds 0 and 1 start the update through the activity,
 * and any other kind snoozes the prompt for this update.
 */
package app.main;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import updates.UpdateManager;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Button role: 0 or 1 updates now, and other values, such as 2 for the Later button, record a
     * dismissal.
     */
    public final int kind;
    public final MainActivity activity;
    public final UpdateInfo update;

    public UpdateDialogClickListener(MainActivity activity, UpdateInfo update, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.update = update;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        int kind = this.kind;
        UpdateInfo update = this.update;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                activity.handleUpdate(update);
                return;
            }
            case 1: {
                activity.handleUpdate(update);
                return;
            }
            default: {
                UpdateManager updateManager = activity.updateManager;
                // The priority is stored as dismiss_version, so applyUpdateState stays silent only
                // for this same value. dismiss_until is now plus 86,400,000 ms.
                int priority = update.priority;
                // Hide the update prompt for one day
                ((SharedPreferences) updateManager.preferences).edit().putInt("dismiss_version", priority).putLong("dismiss_until", (long) 24 * 60 * 60 * 1000 + System.currentTimeMillis()).apply();
                return;
            }
        }
    }
}
