/*
 * Receives a failure, given as a JSON object, through its single method.
 */
package app.main;

import org.json.JSONObject;

public interface ErrorCallback {
    void onError(JSONObject error);
}
