/*
 * Callback type that receives one JSON response object.
 */
package app.main;

import org.json.JSONObject;

public interface JsonResultCallback {
    void onResult(JSONObject response);
}
