/*
 * Serves the googleAuth.* native methods through the platform Credential Manager. handle first
 * maps the method name to a small number, then checks Play services for isAvailable, validates the
 * payload and starts a sign-in request for signIn, or clears stored credential state for signOut.
 * Sign-in results go through a NativeFileBridge, and sign-out results through a
 * CredentialResultCallback. Both run on the main executor and finish by calling the caller's
 * JsCallback. Bottom-sheet mode goes through signInWithBottomSheet, which adds a fallback task
 * when only authorized accounts are shown.
 */
package app.main;

import android.content.Context;
import android.os.CancellationSignal;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;

public final class GoogleAuthHandler implements NativeCapability {
    /**
     * Requires digits, a hyphen, at least 8 letters, digits or hyphens, and the Google client
     * suffix. The check ignores case, so "123-ABCDEFGH.apps.googleusercontent.com" matches just
     * like its lowercase form.
     */
    public static final Pattern clientIdPattern = Pattern.compile("^[0-9]+-[a-z0-9-]{8,}\\.apps\\.googleusercontent\\.com$", Pattern.CASE_INSENSITIVE);
    /**
     * Allows 16 to 256 URL-safe characters, so an empty or short nonce fails.
     */
    public static final Pattern noncePattern = Pattern.compile("^[A-Za-z0-9_-]{16,256}$");
    public final MainActivity activity;
    public final CredentialManager credentialManager;

    public GoogleAuthHandler(MainActivity activity) {
        this.activity = activity;
        credentialManager = CredentialManager.create(activity);
    }

    @Override
    public final boolean supports(String method) {
        // Claims every name with this prefix, including unknown ones; those reach the default
        // branch of handle and get CAPABILITY_UNAVAILABLE.
        return method.startsWith("googleAuth.");
    }

    @Override
    public final void handle(NativeRequest request, JsCallback callback) throws JSONException {
        int method;
        String methodName = request.method;
        switch (methodName) {
            case "googleAuth.isAvailable":
                method = 0;
                break;
            case "googleAuth.signIn":
                method = 1;
                break;
            case "googleAuth.signOut":
                method = 2;
                break;
            default:
                method = -1;
                break;
        }

        Context context = this.activity;
        switch (method) {
            case 0:
                boolean available = false;
                try {
                    // getApplicationInfo throws when the package is missing, and enabled is false
                    // when the package is installed but disabled. Either way the response reports
                    // it as unavailable.
                    available = context.getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled;
                } catch (Exception e) {
                    // Missing Play services is reported as unavailable.
                }

                callback.onResult(ResponseFactory.success(new JSONObject().put("available", available).put("provider", "credentialManager").put("requiresServerVerification", true)));
                return;
            case 1: {
                JSONObject payload = request.payload;
                // Each value defaults to an empty string and is trimmed. mode is lowercased, so
                // "bottomSheet" becomes "bottomsheet" and matches the check below.
                String serverClientId = payload.optString("serverClientId", "").trim(),
                       nonce = payload.optString("nonce", "").trim(),
                       mode = payload.optString("mode", "button").trim().toLowerCase(Locale.ROOT);

                // The 255-character cap is checked before the regex, so an overlong string fails
                // without being matched.
                if (serverClientId.isEmpty() || serverClientId.length() > 255 || !clientIdPattern.matcher(serverClientId).matches()) {
                    callback.onResult(ResponseFactory.error("INVALID_ARGUMENT", "A valid Google OAuth Web Client ID is required.", true));
                    return;
                }
                if (nonce.length() > 256 || !noncePattern.matcher(nonce).matches()) {
                    callback.onResult(ResponseFactory.error("INVALID_ARGUMENT", "A cryptographically random nonce between 16 and 256 characters is required.", true));
                    return;
                }
                // Any mode other than the two lowercased values is rejected before a credential
                // request is built.
                if (!"button".equals(mode) && !"bottomsheet".equals(mode)) {
                    callback.onResult(ResponseFactory.error("INVALID_ARGUMENT", "Google sign-in mode must be button or bottomSheet.", true));
                    return;
                }
                if ("bottomsheet".equals(mode)) {
                    // When the key is absent, authorizedAccountsOnly is true and autoSelect
                    // defaults to the same value. For example, {} gives true and true, while
                    // {"authorizedAccountsOnly":false} gives false and false unless autoSelect is
                    // given.
                    signInWithBottomSheet(
                        serverClientId,
                        nonce,
                        !payload.has("authorizedAccountsOnly") || payload.optBoolean("authorizedAccountsOnly", true),
                        payload.optBoolean("autoSelect", !payload.has("authorizedAccountsOnly") || payload.optBoolean("authorizedAccountsOnly", true)),
                        callback
                    );
                    return;
                }

                // Button mode uses the Sign in with Google option with the validated nonce; it has
                // no account filter and no fallback.
                GetSignInWithGoogleOption googleOption = new GetSignInWithGoogleOption.Builder(serverClientId).setNonce(nonce).build();
                ArrayList options = new ArrayList();
                options.add(googleOption);
                GetCredentialRequest credentialRequest = new GetCredentialRequest(options);
                CancellationSignal cancellationSignal = new CancellationSignal();
                // The main executor makes the result callback run on the UI thread.
                Executor executor = ContextCompat.getMainExecutor(context);
                // A null fallback means this request gets no second attempt.
                NativeFileBridge resultHandler = new NativeFileBridge(callback, null, false);
                credentialManager.getCredentialAsync(context, credentialRequest, cancellationSignal, executor, resultHandler);
                return;
            }
            case 2: {
                ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();
                CancellationSignal cancellationSignal = new CancellationSignal();
                Executor executor = ContextCompat.getMainExecutor(context);
                CredentialManagerCallback resultCallback = new CredentialResultCallback(callback, 1);
                // Without a credential provider on the device the callback gets its error.
                credentialManager.clearCredentialStateAsync(clearRequest, cancellationSignal, executor, resultCallback);
                return;
            }
            default:
                callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
        }
    }

    /**
     * Throws on an empty serverClientId. handle already rejects empty ids, so only other callers
     * can reach the throw.
     */
    public final void signInWithBottomSheet(String serverClientId, String nonce, boolean authorizedAccountsOnly, boolean autoSelect, JsCallback callback) {
        if (serverClientId.length() > 0) {
            // Auto-select is turned on only when the list is also filtered to authorized accounts,
            // whatever autoSelect says.
            boolean shouldAutoSelect = autoSelect && authorizedAccountsOnly;

            GetGoogleIdOption googleOption = new GetGoogleIdOption.Builder().setServerClientId(serverClientId).setNonce(nonce)
                    .setFilterByAuthorizedAccounts(authorizedAccountsOnly).setAutoSelectEnabled(shouldAutoSelect).build();
            // The fallback task exists only for authorized-accounts requests and is handed to the
            // result bridge with the same id, nonce and callback. Otherwise it is null.
            DeferredTask fallback = authorizedAccountsOnly ? new DeferredTask(this, serverClientId, nonce, callback, 4) : null;
            ArrayList options = new ArrayList();
            options.add(googleOption);
            GetCredentialRequest credentialRequest = new GetCredentialRequest(options);
            CancellationSignal cancellationSignal = new CancellationSignal();
            Context context = this.activity;
            Executor executor = ContextCompat.getMainExecutor(context);
            NativeFileBridge ResultCallback = new NativeFileBridge(callback, fallback, false);
            credentialManager.getCredentialAsync(context, credentialRequest, cancellationSignal, executor, ResultCallback);
            return;
        }
        throw new IllegalArgumentException("serverClientId should not be empty");
    }
}
