/*
 * Single-method callback that takes a result JSON object and can serve as a lambda target.
 */
package app.main;

import org.json.JSONObject;

/**
 * Receives a finished result as a JSON object.
 */
public interface PermissionResultCallback {
    void onResult(JSONObject result);
}
