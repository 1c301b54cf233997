/*
 * Native capability for features that are turned off: it reports support for no method and answers
 * every request with a CAPABILITY_DISABLED error.
 */
package app.main;


public final class DisabledNativeCapability implements NativeCapability {
    @Override
    public final boolean supports(String method) {
        return false;
    }

    @Override
    public final void handle(NativeRequest request, JsCallback callback) {
        callback.onResult(ResponseFactory.error("CAPABILITY_DISABLED", "This native capability is not enabled for the app.", true));
    }
}
