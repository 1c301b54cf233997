/*
 * State of one upload, with a JSON status that starts as running with zero bytes uploaded. The
 * cancel flag, the open connection and the worker thread are volatile, so a change made on one
 * thread is seen by the others.
 */
package app.main;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class UploadJob {
    public final JSONObject status;
    public volatile boolean cancelled;
    public volatile HttpURLConnection connection;
    public volatile Thread uploadThread;

    public UploadJob(String id) throws JSONException {
        status = new JSONObject().put("id", id).put("state", "running").put("bytesUploaded", 0);
    }
}
