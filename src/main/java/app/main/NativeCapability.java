package app.main;

import org.json.JSONException;

/**
 * Handles the native methods of one capability domain.
 */
public interface NativeCapability {
    /**
     * Reports whether this domain accepts the given method name.
     */
    boolean supports(String method);
    void handle(NativeRequest request, JsCallback callback) throws JSONException;
}
