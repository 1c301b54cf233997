/*
 * Starts push delivery and performs device enrollment. initialize starts AppMqttPushService when
 * it reports a valid credential; otherwise it enqueues the enrollment job. That job calls
 * enrollDevicePush, which posts the installation id and package name to the push server and takes
 * back a JSON credential. The credential is encrypted with an AES-GCM key held in the Android key
 * store and stored in the push preferences, and then the service is started. credentialKey creates
 * that key under a fixed alias on first use and returns the same key on later calls.
 */
package app.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * The push runtime: with a valid device credential the push service runs; without one the
 * provisioning worker enrolls the device with the push server.
 */
public final class AppRuntime {
    private static final String CREDENTIAL_ALIAS = "inotify-mqtt-credential-v1";

    private AppRuntime() {
    }

    public static void initialize(Context context) {
        // Using the application context keeps a short-lived context, such as an activity, out of
        // the service and WorkManager calls.
        Context appContext = context.getApplicationContext();
        if (AppMqttPushService.hasValidCredential(appContext)) {
            AppMqttPushService.start(appContext);
        } else {
            AppDevicePushProvisioner.enqueue(appContext);
        }
    }

    /**
     * Asks the push server for a credential for this installation, stores it the way
     * AppMqttPushService.loadCredential reads it, then starts the push service. Throws on any
     * failure so the worker can retry.
     */
    public static void enrollDevicePush(Context context) throws Exception {
        JSONObject request = new JSONObject()
                .put("InstallationId", AppMqttPushService.getInstallationId(context))
                .put("PackageName", context.getPackageName());
        HttpURLConnection connection = (HttpURLConnection) new URL(ServerSettings.pushServer() + "/enroll").openConnection();
        JSONObject credential;
        try {
            connection.setRequestMethod("POST");
            // The 15-second connect and read timeouts turn a stalled server into an exception,
            // which the worker answers with a retry.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Only 2xx codes pass: 201 / 100 is 2, while 302 or 500 throw before the body is read.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IllegalStateException("Enrollment answered HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((read = input.read(buffer)) >= 0) {
                    bytes.write(buffer, 0, read);
                }
            }
            credential = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
        } finally {
            // The connection is released in finally, both on success and on every failure above.
            connection.disconnect();
        }
        // A body without ClientId, Password, Topic or ExpiresAt makes these getString or getLong
        // calls throw, so nothing is stored.
        String plain = credential.getString("ClientId") + "\n" + credential.getString("Password") + "\n"
                + credential.getString("Topic");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the key store cipher generates a fresh random one at init; getIV
        // reads it back for storage.
        cipher.init(Cipher.ENCRYPT_MODE, credentialKey());
        // The stored form is the Base64 IV, a colon, then the Base64 ciphertext with the GCM tag
        // appended, both without line breaks.
        String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        SharedPreferences prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE);
        // commit writes synchronously, so the credential and its expiry are on disk before the
        // service is started below.
        prefs.edit()
                .putString("credential", stored)
                .putLong("credential_expires_at", credential.getLong("ExpiresAt"))
                .commit();
        AppMqttPushService.start(context);
    }

    /**
     * The key store key that protects the credential, created on first use.
     */
    private static SecretKey credentialKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A key store must be loaded before use, and the Android key store takes null.
        keyStore.load(null);
        if (keyStore.containsAlias(CREDENTIAL_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(CREDENTIAL_ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is a 256-bit AES key for GCM without padding, usable to encrypt and decrypt, and
        // it is generated inside the key store.
        generator.init(new KeyGenParameterSpec.Builder(CREDENTIAL_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
