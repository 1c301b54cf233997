/*
 * Represents a native capability that is switched off: supports matches no method name, and handle
 * answers any request with a CAPABILITY_DISABLED error.
 */
package app.main;


public final class DisabledCapabilityHandler implements NativeCapability {
    @Override
    public final boolean supports(String method) {
        return false;
    }

    @Override
    public final void handle(NativeRequest request, JsCallback callback) {
        callback.onResult(ResponseFactory.error("CAPABILITY_DISABLED", "This native capability is not enabled for the app.", true));
    }
}
