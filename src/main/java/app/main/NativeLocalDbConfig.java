/*
 * Holds the local database settings read from the native_local_db.json asset. load reads the asset
 * into a UTF-8 string, parses it as JSON and passes it to the constructor. The constructor fills
 * each field with a default when the key is missing. isActive combines the enable flag, the kill
 * switch, the secret length and the project id into one on/off answer.
 */
package app.main;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class NativeLocalDbConfig {
    public final String projectId;
    public final String projectCode;
    public final String environment;
    public final String hmacSecret;
    public final int quotaMb;
    public final boolean includeInBackup;
    public final boolean isEnabled;
    public final int engineVersion;
    public final boolean killSwitch;

    public NativeLocalDbConfig(JSONObject configuration) {
        isEnabled = configuration.optBoolean("isEnabled", false);
        engineVersion = configuration.optInt("engineVersion", 1);
        configuration.optInt("protocolVersion", 1);
        projectId = configuration.optString("projectId", "");
        projectCode = configuration.optString("projectCode", "example-project");
        environment = configuration.optString("environment", "production");
        configuration.optString("keyId", "deploy-key-hmac-1");
        hmacSecret = configuration.optString("hmacSecret", "");
        // Clamps the quota to 1..500 MB: 0 becomes 1, 800 becomes 500, and a missing key gives
        // 100.
        quotaMb = Math.max(1, Math.min(500, configuration.optInt("quotaMb", 100)));
        includeInBackup = configuration.optBoolean("includeInBackup", false);
        killSwitch = configuration.optBoolean("killSwitch", false);
    }

    public static NativeLocalDbConfig load(Context context) {
        try (InputStream input = context.getAssets().open("native_local_db.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at end of stream, so the loop copies every chunk, including short
            // final ones.
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            return new NativeLocalDbConfig(new JSONObject(output.toString(StandardCharsets.UTF_8.name())));
        } catch (Exception e) {
            // A missing asset or invalid JSON yields all defaults. Since isEnabled then defaults
            // to false, isActive returns false.
            return new NativeLocalDbConfig(new JSONObject());
        }
    }

    public final boolean isActive() {
        // Needs all four conditions. For example, a 31-character secret or an empty projectId
        // keeps the database inactive even when isEnabled is true.
        return isEnabled && !killSwitch && hmacSecret.length() >= 32 && projectId.length() > 0;
    }
}
