/*
 * Stores a string under a key in secure storage and reports the outcome through a ResponseSender.
 */
package app.main;

import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Runnable that stores a value in secure storage and delivers the result through its {@link ResponseSender}.
 */
public final class SecureStorageRunnable implements Runnable {
    public final int kind;
    public final NativeActionHandler controller;
    public final String key;
    public final String value;
    public final ResponseSender callback;

    public SecureStorageRunnable(NativeActionHandler controller, String key, String value, ResponseSender callback, int kind) {
        this.controller = controller; this.key = key; this.value = value; this.callback = callback; this.kind = kind;
    }

    @Override public void run() {
        switch (kind) {
            // Kind 0 leaves both the write and the reply to the controller.
            case 0 -> { String value = this.value; ResponseSender sender = callback; controller.storeSecureValue(key, value, sender); }
            default -> {
                NativeActionHandler handler = controller;
                String key = this.key, value = this.value;
                ResponseSender sender = callback;
                try {
                    // edit() is cast to SharedPreferences.Editor, so an editor of another type
                    // throws and is reported as NATIVE_ERROR.
                    SharedPreferences.Editor editor = (SharedPreferences.Editor) handler.createSecurePreferences().edit();
                    editor.putString(key, value);
                    // apply() writes to disk asynchronously, so success is sent before the value
                    // is known to be on disk.
                    editor.apply();
                    // The response returns the key as the handle, not the stored value.
                    JSONObject data = new JSONObject(); data.put("handle", key);
                    sender.send(ResponseFactory.success(data));
                } catch (Exception e) { sender.send(ResponseFactory.error("NATIVE_ERROR", "Secure storage is not available.", true)); }
            }
        }
    }
}
