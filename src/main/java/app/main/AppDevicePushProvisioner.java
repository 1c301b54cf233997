/*
 * Enrolls this device for push once, in the background. enqueue queues a single named WorkManager
 * job that needs a connected network. Its worker ends at once with success when AppMqttPushService
 * already reports a valid credential; otherwise it calls AppRuntime.enrollDevicePush. A failed
 * enrollment is retried with exponential backoff until the run count allows no more, and then the
 * job fails.
 */
package app.main;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Queues the one device enrollment worker, which runs once a network is up.
 */
public final class AppDevicePushProvisioner {
    private AppDevicePushProvisioner() {
    }

    public static void enqueue(Context context) {
        // Backoff starts at 30 seconds and doubles per retry, so the waits run about 30 s, 60 s,
        // 120 s and 240 s, within WorkManager's own limits.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AppDevicePushProvisioningWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();
        // KEEP leaves a job already queued or running under this name in place, so repeated calls
        // never stack enrollments.
        WorkManager.getInstance(context).enqueueUniqueWork("inotify-device-push-enrollment", ExistingWorkPolicy.KEEP, request);
    }

    public static final class AppDevicePushProvisioningWorker extends Worker {
        public AppDevicePushProvisioningWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public final Result doWork() {
            Context ctx = getApplicationContext();
            // An existing valid credential ends the work as success without enrolling again.
            if (AppMqttPushService.hasValidCredential(ctx)) {
                return Result.success();
            }
            try {
                AppRuntime.enrollDevicePush(ctx);
                return Result.success();
            } catch (Exception e) {
                // The count is logged plus one so the message shows a one-based attempt number.
                Log.w("INotifyEnroll", "Device Push enrollment failed (attempt " + (getRunAttemptCount() + 1) + ").", e);
                // The count is 0 on the first run, so the job runs at most five times in all.
                int runAttemptCount = getRunAttemptCount();
                // Gives up once the count reaches 4; lower counts ask for a retry.
                if (runAttemptCount >= 4) {
                    return Result.failure();
                }
                return Result.retry();
            }
        }
    }
}
