package app.main;


/**
 * Biometric prompt callback. Success runs the supplied action, and errors are sent through the
 * sender.
 */
public final class BiometricAuthCallback extends BehaviorDataResetter {
    public final Runnable successAction;
    public final ResponseSender callback;

    public BiometricAuthCallback(Runnable successCallback, ResponseSender sender) {
        successAction = successCallback;
        callback = sender;
    }

    @Override
    public void onAuthError(int errorName) {
        if (errorName == 13 || errorName == 10 || errorName == 5) { // Codes reported when the prompt was cancelled
            callback.send(ResponseFactory.error("USER_CANCELLED", "Authentication was cancelled.", true));
        } else {
            // Every other error code is reported as AUTHENTICATION_REQUIRED.
            callback.send(ResponseFactory.error("AUTHENTICATION_REQUIRED", "Biometric authentication failed.", true));
        }
    }

    @Override
    public void onAuthSucceeded() {
        successAction.run();
    }
}
