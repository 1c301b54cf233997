/*
 * Drives the security-related bridge methods end to end through MainActivity: secure storage,
 * biometric prompts and secrets, passkeys, and Google sign-in. Each test starts the app with
 * Bridge.start and a biometric manager that reports it can authenticate. Direct calls go through
 * Bridge.call, which returns the reply object with an "ok" flag and a "data" object or an error
 * code. Prompted calls are opened with Bridge.open, completed with fingerprint, and only then read
 * with Bridge.reply, and that order is required.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.biometrics.BiometricManager;

import host.LocalCredentialService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    /**
     * Has the shape of a Google OAuth client id, so the sign-in calls accept it, unlike the "bad"
     * id used below.
     */
    private static final String CLIENT = "123-abcdefgh.apps.googleusercontent.com";
    private static final String NONCE = "nonce-0123456789abcdef";
    private MainActivity activity;

    @Before
    public void start() {
        activity = Bridge.start();
        // Without this, biometric.isAvailable would report false and the authenticate calls would
        // have no prompt to complete.
        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
    }

    /**
     * Every direct call is preceded by Bridge.tap on the activity, so all calls in these tests run
     * under the same conditions.
     */
    private JSONObject call(String method, String payload) throws Exception {
        Bridge.tap(activity);
        return Bridge.call(activity, method, payload);
    }



    /**
     * Ends the current biometric prompt session with success or with the shown error, then runs
     * the main looper so the prompt's callback delivers its reply before the test reads it.
     */
    private static void fingerprint(boolean accepted) {
        if (accepted) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void secureStorageKeepsValuesEncrypted() throws Exception {
        assertTrue(call("secureStorage.set", "{\"key\":\"token\",\"value\":\"s3cret-value\"}").getJSONObject("data").getBoolean("stored"));
        assertEquals("s3cret-value", call("secureStorage.get", "{\"key\":\"token\"}").getJSONObject("data").getString("value"));
        assertEquals(JSONObject.NULL, call("secureStorage.get", "{\"key\":\"missing\"}").getJSONObject("data").get("value"));
        // The raw shared preferences behind secure storage must not contain the plaintext
        // anywhere, which shows the value is stored in encrypted form.
        for (Object stored : activity.getSharedPreferences("appnative_secure_storage", Context.MODE_PRIVATE).getAll().values()) {
            assertFalse(String.valueOf(stored).contains("s3cret-value"));
        }
        assertTrue(call("secureStorage.remove", "{\"key\":\"token\"}").getBoolean("ok"));
        assertEquals(JSONObject.NULL, call("secureStorage.get", "{\"key\":\"token\"}").getJSONObject("data").get("value"));
        call("secureStorage.set", "{\"key\":\"a\",\"value\":\"1\"}");
        assertTrue(call("secureStorage.clear", "{}").getBoolean("ok"));
        assertEquals(JSONObject.NULL, call("secureStorage.get", "{\"key\":\"a\"}").getJSONObject("data").get("value"));
        // An empty key is refused with INVALID_ARGUMENT, not stored.
        assertEquals("INVALID_ARGUMENT", Bridge.code(call("secureStorage.set", "{\"key\":\"\"}")));
    }

    @Test
    public void biometricsGateSecrets() throws Exception {
        assertTrue(call("biometric.isAvailable", "{}").getJSONObject("data").getBoolean("available"));
        assertTrue(call("biometric.getSupportedTypes", "{}").getJSONObject("data").getJSONArray("types").length() > 0);

        String accepted = Bridge.open(activity, "biometric.authenticate", "{\"reason\":\"Pay\"}");
        fingerprint(true);
        assertTrue(Bridge.reply(accepted).getJSONObject("data").getBoolean("authenticated"));
        String refused = Bridge.open(activity, "biometric.authenticate", "{}");
        // A failed prompt is reported as AUTHENTICATION_REQUIRED, not as success with
        // authenticated false.
        fingerprint(false);
        assertEquals("AUTHENTICATION_REQUIRED", Bridge.code(Bridge.reply(refused)));

        String protect = Bridge.open(activity, "biometric.protectSecret", "{\"secret\":\"pin-1234\"}");
        fingerprint(true);
        // The handle returned by protectSecret is the only way back to the secret; unlockSecret
        // with it needs another successful prompt.
        String handle = Bridge.reply(protect).getJSONObject("data").getString("handle");
        String unlock = Bridge.open(activity, "biometric.unlockSecret", "{\"handle\":\"" + handle + "\"}");
        fingerprint(true);
        assertEquals("pin-1234", Bridge.reply(unlock).getJSONObject("data").getString("secret"));
        // Even after a successful prompt, a handle that was never issued gives NOT_FOUND.
        String unknown = Bridge.open(activity, "biometric.unlockSecret", "{\"handle\":\"biometric_secret_unknown\"}");
        fingerprint(true);
        assertEquals("NOT_FOUND", Bridge.code(Bridge.reply(unknown)));
    }

    @Test
    public void passkeysAreCreatedAndUsed() throws Exception {
        // The WebAuthn creation options are quoted, so requestJson carries them as one JSON
        // string, not as a nested object.
        String creation = JSONObject.quote("{\"challenge\":\"Y2hhbGxlbmdl\",\"rp\":{\"id\":\"app-home.example\",\"name\":\"App\"},"
                + "\"user\":{\"id\":\"dQ\",\"name\":\"u\",\"displayName\":\"U\"},\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}]}");
        JSONObject registration = new JSONObject(call("passkey.create", "{\"requestJson\":" + creation + "}").getJSONObject("data").getString("registrationResponseJson"));
        String assertionJson = call("passkey.get", "{\"requestJson\":" + JSONObject.quote("{\"challenge\":\"b3RoZXI\",\"rpId\":\"app-home.example\"}") + "}")
                .getJSONObject("data").getString("authenticationResponseJson");
        // The assertion names the same credential id as the registration, so passkey.get finds the
        // key that passkey.create made.
        assertEquals(registration.getString("id"), new JSONObject(assertionJson).getString("id"));

        assertEquals("INVALID_ARGUMENT", Bridge.code(call("passkey.create", "{\"requestJson\":\"not json\"}")));
        assertEquals("INVALID_ARGUMENT", Bridge.code(call("passkey.get", "{}")));
        // Makes only the next credential prompt end as if the user cancelled, which the bridge
        // maps to USER_CANCELLED.
        LocalCredentialService.cancelNextPrompt();
        assertEquals("USER_CANCELLED", Bridge.code(call("passkey.get", "{\"requestJson\":" + JSONObject.quote("{\"challenge\":\"eA\",\"rpId\":\"app-home.example\"}") + "}")));
        assertTrue(call("credentials.clearState", "{}").getJSONObject("data").getBoolean("cleared"));
    }

    @Test
    public void googleSignInWithButtonAndSheet() throws Exception {
        // Sign-in reports unavailable until a package with that name is installed and enabled in
        // the shadow package manager.
        assertFalse(call("googleAuth.isAvailable", "{}").getJSONObject("data").getBoolean("available"));
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        services.applicationInfo = new ApplicationInfo();
        services.applicationInfo.packageName = "com.google.android.gms";
        services.applicationInfo.enabled = true;
        shadowOf(activity.getPackageManager()).installPackage(services);
        assertTrue(call("googleAuth.isAvailable", "{}").getJSONObject("data").getBoolean("available"));

        // The sheet limited to authorized accounts finds none at first and falls back to the picker.
        JSONObject sheet = call("googleAuth.signIn", "{\"serverClientId\":\"" + CLIENT + "\",\"nonce\":\"" + NONCE + "\",\"mode\":\"bottomSheet\"}").getJSONObject("data");
        assertEquals(LocalCredentialService.ACCOUNT, sheet.getString("email"));
        // The bottom-sheet reply marks its token as needing verification by the server.
        assertTrue(sheet.getBoolean("requiresServerVerification"));
        JSONObject button = call("googleAuth.signIn", "{\"serverClientId\":\"" + CLIENT + "\",\"nonce\":\"" + NONCE + "\"}").getJSONObject("data");
        // A dot in the id token means it has the JWT form of dot-separated parts.
        assertTrue(button.getString("idToken").contains("."));
        assertEquals("INVALID_ARGUMENT", Bridge.code(call("googleAuth.signIn", "{\"serverClientId\":\"bad\",\"nonce\":\"" + NONCE + "\"}")));
        assertTrue(call("googleAuth.signOut", "{}").getJSONObject("data").getBoolean("signedOut"));
    }
}
