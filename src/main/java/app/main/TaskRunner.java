package app.main;

import org.json.JSONObject;

/**
 * Runnable that forwards a native request to {@link AudioLocationHandler}; {@code kind} 0 starts a recording,
 * any other value reads the current position.
 */
public final class TaskRunner implements Runnable {
    public final int kind;
    public final AudioLocationHandler target;
    public final JSONObject payload;
    public final JsCallback callback;

    /**
     * kind comes last here but is read on every run. payload and callback are passed to the
     * handler unchanged.
     */
    public TaskRunner(AudioLocationHandler target, JSONObject payload, JsCallback callback, int kind) {
        this.target = target; this.payload = payload; this.callback = callback; this.kind = kind;
    }

    @Override public void run() {
        switch (kind) {
            case 0 -> target.startRecording(payload, callback);
            default -> target.getCurrentPosition(payload, callback);
        }
    }
}
