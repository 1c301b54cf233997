package app.main;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the queued behavior events soon after the consent or the customer reference changed.
 */
public final class UsageSync {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private UsageSync() {
    }

    public static void schedule(Context context) {
        EXECUTOR.execute(new BackgroundTask(8, new BehaviorTracker(context)));
    }
}
