/*
 * Fallback capability. supports reports false for every method, and handle, if called anyway,
 * answers with a CAPABILITY_DISABLED error.
 */
package app.main;


/**
 * Capability that supports no method and rejects every request as disabled.
 */
public final class DisabledPlatformCapability implements NativeCapability {
    /**
     * Nothing is reported as supported. handle still answers every request with
     * CAPABILITY_DISABLED.
     */
    @Override public final boolean supports(String m) { return false; }

    @Override
    public final void handle(NativeRequest request, JsCallback response) {
        // retryable is true, so the page is not told the refusal is permanent.
        response.onResult(ResponseFactory.error(
                "CAPABILITY_DISABLED",
                "This native capability is not enabled for the app.",
                true
        ));
    }
}
