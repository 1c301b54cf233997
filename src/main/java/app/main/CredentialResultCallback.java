package app.main;

import credentialerrors.ClearCredentialResult;
import credentialerrors.CreatePasskeyResult;
import credentialerrors.PasskeySignInResult;

import credentials.AuthenticationCredentialResponse;
import credentials.AuthenticationResult;
import credentials.CredentialResponse;
import credentials.RegistrationCredentialResponse;
import credentials.ResultCallback;

import org.json.JSONObject;


/**
 * Passes credential operation outcomes to the page. kind picks the operation: 1 clears Google
 * credential state, 3 clears credential state, 4 creates a passkey, and any other value signs in
 * with a passkey. Each call ends with exactly one callback.onResult.
 */
public final class CredentialResultCallback implements ResultCallback {
    public final int kind;
    public final JsCallback callback;

    public CredentialResultCallback(JsCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void onError(Object error) {
        // The error is cast only to check its type, and its contents are never reported. A kind
        // that does not match the error type throws ClassCastException. Creation and sign-in
        // failures become USER_CANCELLED, and clearing failures become NATIVE_ERROR.
        switch (kind) {
            case 1:
                ClearCredentialResult result = (ClearCredentialResult) error;
                JSONObject errorResp = ResponseFactory.error("NATIVE_ERROR", "Google credential state could not be cleared.", true);
                callback.onResult(errorResp);
                return;
            case 3:
                ClearCredentialResult result2 = (ClearCredentialResult) error;
                JSONObject errorResp2 = ResponseFactory.error("NATIVE_ERROR", "Could not clear credential state.", true);
                callback.onResult(errorResp2);
                return;
            case 4:
                CreatePasskeyResult result3 = (CreatePasskeyResult) error;
                JSONObject errorResp3 = ResponseFactory.error("USER_CANCELLED", "Passkey creation was not completed.", true);
                callback.onResult(errorResp3);
                return;
            default:
                PasskeySignInResult result4 = (PasskeySignInResult) error;
                JSONObject errorResp4 = ResponseFactory.error("USER_CANCELLED", "Passkey sign-in was not completed.", true);
                callback.onResult(errorResp4);
                return;
        }
    }

    @Override
    public void onResult(Object result) {
        switch (kind) {
            case 1:
                Void signOutResult = (Void) result;
                // If building the success JSON throws, the page still gets one reply: an error
                // with the same text that onError uses.
                try {
                    callback.onResult(ResponseFactory.success(new JSONObject().put("signedOut", true)));
                } catch (Exception e) {
                    callback.onResult(ResponseFactory.error("NATIVE_ERROR", "Google credential state could not be cleared.", true));
                }
                return;
            case 3:
                Void clearResult = (Void) result;
                try {
                    callback.onResult(ResponseFactory.success(new JSONObject().put("cleared", true)));
                } catch (Exception e) {
                    callback.onResult(ResponseFactory.error("NATIVE_ERROR", "Could not clear credential state.", true));
                }
                return;
            case 4:
                CredentialResponse response = (CredentialResponse) result;
                // Passkey creation accepts only a registration response. Any other response type
                // is reported as unexpected instead of being cast.
                if (!(response instanceof RegistrationCredentialResponse)) {
                    JSONObject errorResp = ResponseFactory.error("NATIVE_ERROR", "The credential provider returned an unexpected response.", true);
                    callback.onResult(errorResp);
                    return;
                }
                RegistrationCredentialResponse regResp = (RegistrationCredentialResponse) response;
                try {
                    callback.onResult(ResponseFactory.success(new JSONObject().put("registrationResponseJson", regResp.json)));
                } catch (Exception e) {
                    callback.onResult(ResponseFactory.error("NATIVE_ERROR", "Could not create the passkey.", true));
                }
                return;
            default:
                AuthenticationResult authResult = (AuthenticationResult) result;

                // Sign-in checks the response wrapped inside AuthenticationResult, not the result
                // object itself.
                if (!(authResult.response instanceof AuthenticationCredentialResponse)) {
                    JSONObject errorResp3 = ResponseFactory.error("NATIVE_ERROR", "The credential provider returned an unexpected response.", true);
                    callback.onResult(errorResp3);
                    return;
                }
                try {
                    AuthenticationCredentialResponse authCredResponse = (AuthenticationCredentialResponse) authResult.response;
                    callback.onResult(ResponseFactory.success(new JSONObject().put("authenticationResponseJson", authCredResponse.json)));
                } catch (Exception e) {
                    callback.onResult(ResponseFactory.error("NATIVE_ERROR", "Could not get the passkey.", true));
                }
                return;
        }
    }
}
