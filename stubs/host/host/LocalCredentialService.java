package host;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.PublicKeyCredential;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's credential provider (the framework CredentialManager service, which
 * Robolectric does not have). It keeps passkeys per relying party and one Google account on the
 * device, and answers from the request: passkey registration and assertion JSON carry the
 * request's challenge, ID tokens its client id and nonce. An account sign-in restricted to
 * authorized accounts finds none until the account signed in to that client once; clearing the
 * state forgets those grants. cancelNextPrompt() makes the next prompt end as if the user closed
 * it (for tests).
 */
@Implements(CredentialManager.class)
public class LocalCredentialService {
    public static final String ACCOUNT = "device.user@example.com";
    private static final Map<String, String> PASSKEYS = new ConcurrentHashMap<>();
    private static final Set<String> AUTHORIZED_CLIENTS = ConcurrentHashMap.newKeySet();
    private static volatile boolean cancelNext;

    public static void cancelNextPrompt() {
        cancelNext = true;
    }

    /**
     * The CancellationSignal is never consulted, so cancelling through it has no effect here,
     * while the framework's call uses it to stop the request; only cancelNextPrompt() yields
     * TYPE_USER_CANCELED.
     */
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        if (takeCancel()) {
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "The user closed the prompt.")));
            return;
        }
        for (CredentialOption option : request.getCredentialOptions()) {
            Credential credential;
            try {
                credential = answer(option);
            } catch (Exception bad) {
                executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, bad.getMessage())));
                return;
            }
            if (credential != null) {
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
                return;
            }
        }
        executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential is available.")));
    }

    private static Credential answer(CredentialOption option) throws Exception {
        Bundle data = option.getCredentialRetrievalData();
        switch (option.getType()) {
            case PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL: {
                JSONObject request = new JSONObject(data.getString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON"));
                String id = PASSKEYS.get(request.optString("rpId"));
                if (id == null) {
                    return null;
                }
                // Unlike a WebAuthn assertion, this response has no authenticatorData or
                // signature, and the request's allowCredentials list is never checked.
                JSONObject assertion = new JSONObject().put("id", id).put("rawId", id).put("type", "public-key")
                        .put("response", new JSONObject().put("clientDataJSON", clientData("webauthn.get", request.optString("challenge"))));
                Bundle result = new Bundle();
                result.putString(PublicKeyCredential.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON, assertion.toString());
                return new Credential(PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL, result);
            }
            case GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL: {
                // The Sign in with Google button asks with its own subtype and picks any account.
                if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL.equals(
                        data.getString(GoogleIdTokenCredential.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE))) {
                    GetSignInWithGoogleOption button = GetSignInWithGoogleOption.createFrom(data);
                    return account(button.getServerClientId(), button.getNonce());
                }
                GetGoogleIdOption google = GetGoogleIdOption.createFrom(data);
                if (google.getFilterByAuthorizedAccounts() && !AUTHORIZED_CLIENTS.contains(google.getServerClientId())) {
                    return null;
                }
                return account(google.getServerClientId(), google.getNonce());
            }
            default:
                return null;
        }
    }

    private static Credential account(String clientId, String nonce) throws Exception {
        AUTHORIZED_CLIENTS.add(clientId);
        String claims = new JSONObject().put("iss", "local-credential-service").put("aud", clientId)
                .put("sub", ACCOUNT).put("email", ACCOUNT).put("nonce", nonce == null ? JSONObject.NULL : nonce).toString();
        // The token is unsigned ("alg":"none") and its signature part is empty, unlike a Google ID
        // token, which is a signed JWT that also carries claims such as exp and iat.
        String token = base64("{\"alg\":\"none\"}") + "." + base64(claims) + ".";
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential(ACCOUNT, token, "Device User", "User", "Device", null, null);
        return new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credential.getData());
    }

    @Implementation
    protected void createCredential(Context context, CreateCredentialRequest request, CancellationSignal signal, Executor executor,
            OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback) {
        if (takeCancel()) {
            executor.execute(() -> callback.onError(new CreateCredentialException(CreateCredentialException.TYPE_USER_CANCELED, "The user closed the prompt.")));
            return;
        }
        try {
            JSONObject options = new JSONObject(request.getCredentialData().getString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON"));
            String id = base64(randomBytes());
            // A new registration replaces any earlier passkey for the same rp id, where a real
            // provider keeps each one; the response also lacks the attestationObject that a
            // WebAuthn registration carries.
            PASSKEYS.put(options.getJSONObject("rp").getString("id"), id);
            JSONObject registration = new JSONObject().put("id", id).put("rawId", id).put("type", "public-key")
                    .put("response", new JSONObject().put("clientDataJSON", clientData("webauthn.create", options.optString("challenge"))));
            Bundle data = new Bundle();
            data.putString(CreatePublicKeyCredentialResponse.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON, registration.toString());
            executor.execute(() -> callback.onResult(new CreateCredentialResponse(data)));
        } catch (Exception bad) {
            executor.execute(() -> callback.onError(new CreateCredentialException(CreateCredentialException.TYPE_UNKNOWN, bad.getMessage())));
        }
    }

    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal signal, Executor executor,
            OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        AUTHORIZED_CLIENTS.clear();
        executor.execute(() -> callback.onResult(null));
    }

    private static boolean takeCancel() {
        boolean cancel = cancelNext;
        cancelNext = false;
        return cancel;
    }

    private static String clientData(String type, String challenge) throws Exception {
        return base64(new JSONObject().put("type", type).put("challenge", challenge).put("origin", "android:apk-key-hash:local").toString());
    }

    private static String base64(String text) {
        return base64(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static byte[] randomBytes() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
