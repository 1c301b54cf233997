/*
 * Loads native_capabilities.json from the assets into flag maps and merges enterprise_policy.json
 * into the same JSON under "enterprisePolicy". Loading never throws: a missing or invalid policy
 * becomes an empty object, and a missing or invalid main file produces an empty config with debug
 * false. isMethodAllowed combines a fixed built-in allow list with the per-method flags, while
 * capability queries answer true only for values that are explicitly true.
 */
package app.main;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Native SDK configuration read from the packaged capability and
 * enterprise policy assets.
 */
final class AppNativeConfig {

    static final String SDK_VERSION =
            "1.0.0";

    static final String BRIDGE_VERSION =
            "1.0.0";

    /**
     * Read from the "debug" key and false when the key is absent.
     */
    final boolean debug;

    /**
     * Root JSON including the merged policy; enterprisePolicy() reads from it.
     */
    final JSONObject raw;

    /**
     * Filled once in the constructor. A value that optBoolean cannot read as a boolean is stored
     * as false.
     */
    private final Map<String, Boolean>
            capabilities =
            new HashMap<>();

    private final Map<String, Boolean>
            methods =
            new HashMap<>();

    private AppNativeConfig(
            JSONObject root
    ) {
        raw = root;

        debug =
                root.optBoolean(
                        "debug",
                        false
                );

        // optJSONObject gives null when the key is missing or not an object, and the map then
        // stays empty.
        JSONObject capabilityValues =
                root.optJSONObject(
                        "capabilities"
                );

        if (
                capabilityValues != null
        ) {
            Iterator<String> keys =
                    capabilityValues.keys();

            while (keys.hasNext()) {
                String key =
                        keys.next();

                capabilities.put(
                        key,
                        capabilityValues.optBoolean(
                                key,
                                false
                        )
                );
            }
        }

        JSONObject methodValues =
                root.optJSONObject(
                        "methods"
                );

        if (
                methodValues != null
        ) {
            Iterator<String> keys =
                    methodValues.keys();

            while (keys.hasNext()) {
                String key =
                        keys.next();

                methods.put(
                        key,
                        methodValues.optBoolean(
                                key,
                                false
                        )
                );
            }
        }
    }

    /**
     * Both assets are read in a loop until read returns -1, because one read may return only part
     * of the stream.
     */
    public static AppNativeConfig load(
            Context context
    ) {
        try (
                InputStream input =
                        context
                                .getAssets()
                                .open(
                                        "native_capabilities.json"
                                )
        ) {
            ByteArrayOutputStream output =
                    new ByteArrayOutputStream();

            byte[] buffer =
                    new byte[4096];

            int count;

            while (
                    (count =
                            input.read(
                                    buffer
                            )) >= 0
            ) {
                output.write(
                        buffer,
                        0,
                        count
                );
            }

            String text =
                    output.toString(
                            StandardCharsets.UTF_8
                                    .name()
                    );

            JSONObject root =
                    new JSONObject(
                            text
                    );

            // A nested try keeps a policy failure from discarding the capability file.
            try (
                    InputStream policy =
                            context
                                    .getAssets()
                                    .open(
                                            "enterprise_policy.json"
                                    )
            ) {
                ByteArrayOutputStream policyOutput =
                        new ByteArrayOutputStream();

                byte[] bytes =
                        new byte[2048];

                int read;

                while (
                        (read =
                                policy.read(
                                        bytes
                                )) >= 0
                ) {
                    policyOutput.write(
                            bytes,
                            0,
                            read
                    );
                }

                // Overwrites any "enterprisePolicy" key already present in
                // native_capabilities.json.
                root.put(
                        "enterprisePolicy",
                        new JSONObject(
                                policyOutput.toString(
                                        StandardCharsets.UTF_8
                                                .name()
                                )
                        )
                );
            } catch (
                    Exception ignored
            ) {
                root.put(
                        "enterprisePolicy",
                        new JSONObject()
                );
            }

            return new AppNativeConfig(
                    root
            );
        } catch (
                Exception exception
        ) {
            // Any failure in the main file, including invalid JSON, drops the policy as well and
            // yields an all-empty config.
            return new AppNativeConfig(
                    new JSONObject()
            );
        }
    }

    public boolean isCapabilityEnabled(
            String name
    ) {
        // An unknown name looks up null, which is not TRUE, so it counts as disabled.
        return Boolean.TRUE.equals(
                capabilities.get(
                        name
                )
        );
    }

    public boolean isMethodAllowed(
            String method
    ) {
        // These methods pass even when the "methods" object sets them to false; for example,
        // {"core.initialize": false} still allows core.initialize.
        if (
                "analytics.setConsent"
                        .equals(method)
                        || "analytics.getState"
                        .equals(method)
                        || "analytics.identify"
                        .equals(method)
                        || "analytics.track"
                        .equals(method)
                        || "core.initialize"
                        .equals(method)
                        || "core.getCapabilities"
                        .equals(method)
                        || "core.supports"
                        .equals(method)
                        || "enterprise.getPolicy"
                        .equals(method)
                        || "enterprise.canEnterKiosk"
                        .equals(method)
                        || "enterprise.enterKiosk"
                        .equals(method)
                        || "enterprise.exitKiosk"
                        .equals(method)
                        || "notifications.setIdentity"
                        .equals(method)
                        || "notifications.setCredential"
                        .equals(method)
                        || "notifications.clearIdentity"
                        .equals(method)
                        || "notifications.schedule"
                        .equals(method)
                        || "notifications.cancel"
                        .equals(method)
                        || "notifications.cancelAll"
                        .equals(method)
                        || "notifications.listPending"
                        .equals(method)
                        || "transfers.download"
                        .equals(method)
                        || "transfers.status"
                        .equals(method)
                        || "transfers.cancel"
                        .equals(method)
                        || "transfers.upload"
                        .equals(method)
                        || "transfers.uploadStatus"
                        .equals(method)
                        || "permissions.check"
                        .equals(method)
                        || "permissions.getAll"
                        .equals(method)
                        || "permissions.request"
                        .equals(method)
                        || "permissions.openSettings"
                        .equals(method)
        ) {
            return true;
        }

        // Other methods need an explicit true; a missing or null method name gives false.
        Boolean value =
                methods.get(
                        method
                );

        return value != null
                && value;
    }

    public JSONObject enterprisePolicy() {
        // Falls back to a new empty object when no policy object is stored.
        return
                raw.optJSONObject(
                        "enterprisePolicy"
                ) == null
                        ? new JSONObject()
                        : raw.optJSONObject(
                        "enterprisePolicy"
                );
    }

    public JSONObject capabilityJson() {
        JSONObject result =
                new JSONObject();

        try {
            // "analytics.behavior" is set first, so a capability with the same key overrides it.
            result.put(
                    "analytics.behavior",
                    true
            );

            for (
                    Map.Entry<String, Boolean>
                            entry :
                    capabilities.entrySet()
            ) {
                result.put(
                        entry.getKey(),
                        Boolean.TRUE.equals(
                                entry.getValue()
                        )
                );
            }
        } catch (
                Exception ignored
        ) {
        }

        return result;
    }

    public Map<String, Boolean>
    capabilityMap() {
        // Returns a copy, so callers cannot change the config's own map.
        return new HashMap<>(
                capabilities
        );
    }
}
