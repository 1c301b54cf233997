package app.main;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import work.FailureResult;
import work.ResultData;
import work.RetryResult;
import work.SuccessResult;
import work.WorkResult;

public final class AppDevicePushProvisioner$AppDevicePushProvisioningWorker extends Worker {
    public AppDevicePushProvisioner$AppDevicePushProvisioningWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final WorkResult c() {
        Context ctx = this.a_3;
        // An existing valid credential ends the work as success without enrolling again.
        if (AppMqttPushService.hasValidCredential(ctx)) {
            return new SuccessResult(ResultData.EMPTY);
        }
        try {
            AppRuntime.enrollDevicePush(ctx);
            return new SuccessResult(ResultData.EMPTY);
        } catch (Exception e) {
            WorkerParameters params = this.b;
            // The count is logged plus one so the message shows a one-based attempt number.
            Log.w("INotifyEnroll", "Device Push enrollment failed (attempt " + (params.c + 1) + ").", e);
            int runAttemptCount = params.c;
            // Gives up once the count reaches 4; lower counts ask for a retry.
            if (runAttemptCount >= 4) {
                return new FailureResult();
            }
            return new RetryResult();
        }
    }
}
