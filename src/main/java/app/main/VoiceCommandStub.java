package app.main;

/**
 * The voice.* capability: this app has no voice commands, so every call answers that they are
 * unavailable.
 */
public final class VoiceCommandStub implements NativeCapability {
    @Override
    public boolean supports(String method) {
        return method.startsWith("voice.");
    }

    @Override
    public void handle(NativeRequest request, JsCallback callback) {
        callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "Voice commands are not available in this app.", false));
    }
}
