/*
 * Registers, cancels and reports on one-off HTTPS requests that AppBackgroundWorker runs through
 * WorkManager. register checks the id and url, packs the method, body, headers and maxAttempts
 * into the job's input Data, and enqueues the job under PREFIX + id with a connected-network
 * constraint. cancel and status address the same unique name.
 */
package app.main;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's background HTTPS requests: each id is one unique AppBackgroundWorker job on
 * WorkManager, run once a network is up.
 */
public final class BackgroundTasks {
    private static final String PREFIX = "appbuilder-background-";

    private BackgroundTasks() {
    }

    /**
     * payload: id, url (https), method, body, headers (object) and maxAttempts. A new register of
     * the same id replaces the earlier job.
     */
    public static JSONObject register(Context context, JSONObject payload) throws JSONException {
        String id = payload.optString("id", "").trim();
        String url = payload.optString("url", "").trim();
        if (id.isEmpty()) {
            throw new IllegalArgumentException("A background task id is required.");
        }
        if (!url.startsWith("https://")) {
            throw new IllegalArgumentException("Background requests need an https url.");
        }
        JSONObject headers = payload.optJSONObject("headers");
        // Missing fields default to POST, an empty body, {} headers and maxAttempts 3. Headers
        // travel as JSON text because Data holds only simple values.
        Data input = new Data.Builder()
                .putString("url", url)
                .putString("method", payload.optString("method", "POST"))
                .putString("body", payload.optString("body", ""))
                .putString("headers", headers == null ? "{}" : headers.toString())
                .putInt("maxAttempts", payload.optInt("maxAttempts", 3))
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AppBackgroundWorker.class)
                .setInputData(input)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // REPLACE cancels a queued or running job with the same name before this one is queued.
        WorkManager.getInstance(context).enqueueUniqueWork(PREFIX + id, ExistingWorkPolicy.REPLACE, request);
        return new JSONObject().put("id", id).put("registered", true);
    }

    public static JSONObject cancel(Context context, String id) throws JSONException {
        // Cancelling an unknown id raises no error, so cancelled is reported as true either way.
        WorkManager.getInstance(context).cancelUniqueWork(PREFIX + id);
        return new JSONObject().put("id", id).put("cancelled", true);
    }

    /**
     * state is the WorkManager state in lower case, or "missing" for an unknown id; output holds
     * what the worker reported.
     */
    public static JSONObject status(Context context, String id) throws Exception {
        // get blocks until WorkManager answers, so the calling thread waits here.
        List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(PREFIX + id).get();
        JSONObject status = new JSONObject().put("id", id);
        if (infos.isEmpty()) {
            return status.put("state", "missing");
        }
        // The last entry listed for the name is taken as the current job.
        WorkInfo info = infos.get(infos.size() - 1);
        JSONObject output = new JSONObject();
        // Each output key is copied as it is; a job that has not finished has empty output.
        for (Map.Entry<String, Object> entry : info.getOutputData().getKeyValueMap().entrySet()) {
            output.put(entry.getKey(), entry.getValue());
        }
        // For example, a job in RUNNING reports running, and a finished job reports succeeded or
        // failed.
        return status.put("state", info.getState().name().toLowerCase(Locale.ROOT))
                .put("attempts", info.getRunAttemptCount())
                .put("output", output);
    }
}
