/*
 * Turns the outcome of a biometric prompt into a reply for a JavaScript caller, or into a
 * caller-supplied action on success.
 */
package app.main;

import androidx.biometric.BiometricPrompt;

import org.json.JSONObject;

/**
 * Biometric prompt callback. Success runs the supplied action, or answers {authenticated:true}
 * when there is none, and errors are sent through the sender.
 */
public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final Runnable successAction;
    public final ResponseSender callback;

    public BiometricAuthCallback(Runnable successCallback, ResponseSender sender) {
        successAction = successCallback;
        callback = sender;
    }

    /**
     * Callback-only form: with no success action, success answers through a ResponseSender that
     * wraps the given JsCallback.
     */
    public BiometricAuthCallback(JsCallback callback) {
        this(null, new ResponseSender(callback));
    }

    @Override
    public void onAuthenticationError(int errorName, CharSequence message) {
        // Every other error code is reported as AUTHENTICATION_REQUIRED.
        if (errorName == 13 || errorName == 10 || errorName == 5) { // Codes reported when the prompt was cancelled
            callback.send(ResponseFactory.error("USER_CANCELLED", "Authentication was cancelled.", true));
        } else {
            callback.send(ResponseFactory.error("AUTHENTICATION_REQUIRED", "Biometric authentication failed.", true));
        }
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        // When an action was supplied it runs instead of any reply, so nothing is sent through the
        // sender here.
        if (successAction != null) {
            successAction.run();
            return;
        }
        try {
            // JSONObject.put declares JSONException, hence the fallback NATIVE_ERROR reply.
            callback.send(ResponseFactory.success(new JSONObject().put("authenticated", true)));
        } catch (Exception e) {
            callback.send(ResponseFactory.error("NATIVE_ERROR", "Authentication result could not be sent.", true));
        }
    }
}
