package app.main;

import android.content.Context;

/**
 * Sends the queued behavior events soon after the consent or the customer reference changed.
 */
public final class UsageSync {
    private UsageSync() {
    }

    public static void schedule(Context context) {
        BehaviorTracker tracker = new BehaviorTracker(context);
        tracker.executor.execute(new BackgroundTask(8, tracker));
    }
}
