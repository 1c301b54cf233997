/*
 * Reads a JSON asset once and answers switch lookups from it. load reads the whole asset as UTF-8
 * and falls back to an empty object on any failure. The constructor copies the "methods" entries
 * into experienceStates. hasExperience consults both "features" and that map, and experience()
 * rebuilds both as a fresh object.
 */
package app.main;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.IDN;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app's experience settings from assets/native_experience.json: "features" switches shell
 * parts on by name, "methods" enables or disables single bridge methods, and the other keys
 * (externalLinks, bottomTabs) are settings read by the shell. A missing or broken file gives an
 * empty configuration.
 */
public final class ExperienceProvider {
    public final JSONObject json;
    public final Map<String, Boolean> experienceStates = new HashMap<>();

    private ExperienceProvider(JSONObject json) {
        this.json = json;
        JSONObject methods = json.optJSONObject("methods");
        if (methods != null) {
            for (Iterator<String> keys = methods.keys(); keys.hasNext(); ) {
                String method = keys.next();
                // Values that are neither booleans nor boolean strings are stored as false.
                experienceStates.put(method, methods.optBoolean(method, false));
            }
        }
    }

    public static ExperienceProvider load(Context context) {
        try (InputStream input = context.getAssets().open("native_experience.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 only at end of stream, so a zero-byte read just loops again.
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            return new ExperienceProvider(new JSONObject(output.toString(StandardCharsets.UTF_8.name())));
        } catch (Exception missing) {
            return new ExperienceProvider(new JSONObject());
        }
    }

    /**
     * Lowercase IDN-ASCII form of a host, or "" for a blank or unconvertible one.
     */
    public static String normalizeHost(String host) {
        if (host == null || host.trim().isEmpty()) {
            return "";
        }
        try {
            // The host is trimmed and lowercased before IDN conversion, so a Unicode label becomes
            // its xn-- ASCII form.
            return IDN.toASCII(host.trim().toLowerCase(Locale.ROOT));
        } catch (Exception invalid) {
            // IDN.toASCII throws for labels it cannot convert, such as ones longer than 63
            // characters.
            return "";
        }
    }

    public boolean isFeatureEnabled(String name) {
        JSONObject features = json.optJSONObject("features");
        return features != null && features.optBoolean(name, false);
    }

    public boolean hasExperience(String key) {
        // True when either source enables the key. A method entry set to false does not switch off
        // a feature of the same name.
        return isFeatureEnabled(key) || Boolean.TRUE.equals(experienceStates.get(key));
    }

    public JSONObject experience() {
        JSONObject features = json.optJSONObject("features");
        try {
            // features is copied through its string form, and experienceStates is wrapped in a new
            // JSONObject, so the caller gets separate objects.
            return new JSONObject().put("features", features == null ? new JSONObject() : new JSONObject(features.toString()))
                    .put("methods", new JSONObject(experienceStates));
        } catch (Exception unexpected) {
            return new JSONObject();
        }
    }
}
