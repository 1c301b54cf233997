/*
 * Handles taps on push notifications: for a matching action with a positive instance id, it
 * reports the push as opened and clicked, then brings MainActivity to the front.
 */
package app.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AppPushInteractionReceiver extends BroadcastReceiver {
    static final String ACTION_PUSH_OPEN = "app.main.INOTIFY_PUSH_OPEN";
    static final String EXTRA_INSTANCE_ID = "inotify_instance_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_PUSH_OPEN.equals(intent.getAction())) {
            return;
        }
        long instanceId = intent.getLongExtra(EXTRA_INSTANCE_ID, 0L);
        // A missing extra reads as 0, so broadcasts without an instance id are dropped.
        if (instanceId <= 0) {
            return;
        }
        PushStatusReporter.report(context, instanceId, "Opened");
        PushStatusReporter.report(context, instanceId, "Clicked");
        // Receivers have no task, so NEW_TASK is needed; SINGLE_TOP with CLEAR_TOP reuses an
        // existing MainActivity instead of stacking a new one.
        Intent launch = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(launch);
    }
}
