package app.main;

import org.json.JSONObject;

/**
 * Receives a finished result as a JSON object.
 */
public interface ResultCallback2 {
    void onResult(JSONObject result);
}
