/*
 * Static helpers that wrap a data object, or an error code, message and retryable flag, in the
 * page's reply envelope.
 */
package app.main;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the replies every capability sends to the page: {ok:true, data} on success and
 * {ok:false, error:{code, message, retryable}} on failure.
 */
public final class ResponseFactory {
    private ResponseFactory() {
    }

    public static JSONObject success(JSONObject data) {
        try {
            // A null data object is sent as {}, so a success reply always has a data field.
            return new JSONObject().put("ok", true).put("data", data == null ? new JSONObject() : data);
        } catch (JSONException e) {
            // put throws JSONException only for a null key or a non-finite number, neither of
            // which these fixed keys and values produce, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject error(String code, String message, boolean retryable) {
        try {
            JSONObject error = new JSONObject().put("code", code).put("message", message).put("retryable", retryable);
            return new JSONObject().put("ok", false).put("error", error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
