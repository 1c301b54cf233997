/*
 * Converts Credential Manager outcomes into JSON replies for a JavaScript callback, with kind
 * naming the operation whose result is expected. Kind 1 is clearing Google sign-in state, 3 is
 * clearing credential state, 4 is passkey creation, and any other value is passkey sign-in. The
 * raw result or exception is cast to the type that operation delivers. Error replies carry fixed
 * messages instead of the exception's details.
 */
package app.main;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import org.json.JSONObject;


@SuppressWarnings("rawtypes")
public final class CredentialResultCallback implements CredentialManagerCallback {
    /**
     * Operation selector: 1, 3, 4, or anything else for sign-in. It must match the request that
     * produced this callback, since the casts below depend on it.
     */
    public final int kind;
    public final JsCallback callback;

    public CredentialResultCallback(JsCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void onError(Object error) {
        // Error replies ignore the exception's type and message, so creation and sign-in failures
        // of any cause are reported as USER_CANCELLED.
        switch (kind) {
            case 1:
                ClearCredentialException result = (ClearCredentialException) error;
                JSONObject errorResp = ResponseFactory.error("NATIVE_ERROR", "Google credential state could not be cleared.", true);
                callback.onResult(errorResp);
                return;
            case 3:
                ClearCredentialException result2 = (ClearCredentialException) error;
                JSONObject errorResp2 = ResponseFactory.error("NATIVE_ERROR", "Could not clear credential state.", true);
                callback.onResult(errorResp2);
                return;
            case 4:
                CreateCredentialException result3 = (CreateCredentialException) error;
                JSONObject errorResp3 = ResponseFactory.error("USER_CANCELLED", "Passkey creation was not completed.", true);
                callback.onResult(errorResp3);
                return;
            default:
                // Kinds 0, 2 and every value above 4 land here, so their error must be a
                // GetCredentialException or the cast throws.
                GetCredentialException result4 = (GetCredentialException) error;
                JSONObject errorResp4 = ResponseFactory.error("USER_CANCELLED", "Passkey sign-in was not completed.", true);
                callback.onResult(errorResp4);
                return;
        }
    }

    @Override
    public void onResult(Object result) {
        switch (kind) {
            case 1:
                // A successful clear delivers no value, and the reply just confirms signedOut.
                Void signOutResult = (Void) result;
                // The catch covers the checked JSONException from put and answers with the same
                // error text as onError.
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
                CreateCredentialResponse response = (CreateCredentialResponse) result;
                // Any response other than a public-key registration is treated as a provider fault
                // instead of being cast.
                if (!(response instanceof CreatePublicKeyCredentialResponse)) {
                    JSONObject errorResp = ResponseFactory.error("NATIVE_ERROR", "The credential provider returned an unexpected response.", true);
                    callback.onResult(errorResp);
                    return;
                }
                CreatePublicKeyCredentialResponse regResp = (CreatePublicKeyCredentialResponse) response;
                try {
                    // The registration JSON is passed on unchanged as a string under
                    // registrationResponseJson.
                    callback.onResult(ResponseFactory.success(new JSONObject().put("registrationResponseJson", regResp.getRegistrationResponseJson())));
                } catch (Exception e) {
                    callback.onResult(ResponseFactory.error("NATIVE_ERROR", "Could not create the passkey.", true));
                }
                return;
            default:
                GetCredentialResponse authResult = (GetCredentialResponse) result;

                // Sign-in accepts only a PublicKeyCredential, and any other credential type yields
                // NATIVE_ERROR.
                if (!(authResult.getCredential() instanceof PublicKeyCredential)) {
                    JSONObject errorResp3 = ResponseFactory.error("NATIVE_ERROR", "The credential provider returned an unexpected response.", true);
                    callback.onResult(errorResp3);
                    return;
                }
                try {
                    PublicKeyCredential authCredResponse = (PublicKeyCredential) authResult.getCredential();
                    callback.onResult(ResponseFactory.success(new JSONObject().put("authenticationResponseJson", authCredResponse.getAuthenticationResponseJson())));
                } catch (Exception e) {
                    callback.onResult(ResponseFactory.error("NATIVE_ERROR", "Could not get the passkey.", true));
                }
                return;
        }
    }
}
