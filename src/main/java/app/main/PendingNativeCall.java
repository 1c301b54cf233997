/*
 * Tracks one native request until it finishes, whether it gets an answer or runs out of time.
 * complete is guarded by an atomic flag, so only the first call delivers a response. That call
 * cancels the timeout task on the controller's main handler and drops the entry from the
 * controller's pending map. It then posts the response back on the main handler.
 */
package app.main;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class PendingNativeCall {
    public final NativeRequest request;
    public final JsonResultCallback callback;
    public final BackgroundTask timeoutRunnable;
    public final AtomicBoolean completed = new AtomicBoolean(false);
    public final AppNativeController controller;

    public PendingNativeCall(AppNativeController outer, NativeRequest request, JsonResultCallback callback) {
        controller = outer;
        this.request = request;
        this.callback = callback;
        // The timeout task holds this object, so when it fires it can end the same call through
        // complete.
        timeoutRunnable = new BackgroundTask(3, this);
    }

    public final boolean complete(JSONObject response) {
        // Returns false on any call after the first, so a late result and a timeout cannot both
        // deliver.
        if (!completed.compareAndSet(false, true)) return false;
        controller.mainHandler.removeCallbacks(timeoutRunnable);
        // The two-argument remove deletes the entry only while it still maps to this object, so a
        // newer call with the same id is left in place.
        if (!request.requestId.isEmpty()) controller.pendingRequests.remove(request.requestId, this);
        controller.mainHandler.post(new ActionRunnable(3, this, response));
        return true;
    }
}
