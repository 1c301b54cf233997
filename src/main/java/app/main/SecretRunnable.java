/*
 * Reads a stored secret by key on whatever thread runs it, and reports the outcome through a
 * ResponseSender.
 */
package app.main;


import org.json.JSONObject;

/**
 * Runnable that reads a protected secret and delivers the result through its {@link ResponseSender}.
 */
public final class SecretRunnable implements Runnable {
    public final int kind;
    public final NativeActionHandler controller;
    public final String key;
    public final ResponseSender callback;

    public SecretRunnable(NativeActionHandler controller, String key, ResponseSender callback, int kind) {
        this.controller = controller; this.key = key; this.callback = callback; this.kind = kind;
    }

    @Override public void run() {
        switch (kind) {
            // Kind 0 leaves both the lookup and the reply to the controller.
            case 0 -> controller.readSecureValue(key, callback);
            default -> {
                NativeActionHandler handler = controller;
                String key = this.key;
                ResponseSender sender = callback;
                try {
                    // A missing key sends NOT_FOUND, and a found value goes back as {"secret":
                    // value}. Any failure to open or read secure storage sends NATIVE_ERROR.
                    String value = handler.createSecurePreferences().getString(key, null);
                    if (value == null) sender.send(ResponseFactory.error("NOT_FOUND", "The protected secret was not found.", true));
                    else { JSONObject data = new JSONObject(); data.put("secret", value); sender.send(ResponseFactory.success(data)); }
                } catch (Exception e) { sender.send(ResponseFactory.error("NATIVE_ERROR", "Secure storage is not available.", true)); }
            }
        }
    }
}
