package app.main;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;


public final class AppDevicePushProvisioner$AppDevicePushProvisioningWorker extends Worker {
    public AppDevicePushProvisioner$AppDevicePushProvisioningWorker(Context context, WorkerParameters params) {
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
            int runAttemptCount = getRunAttemptCount();
            // Gives up once the count reaches 4; lower counts ask for a retry.
            if (runAttemptCount >= 4) {
                return Result.failure();
            }
            return Result.retry();
        }
    }
}
