/*
 * Validates the raw JSON text of a native RPC call and reduces it to a request id, timeout, method
 * and payload. parse rejects bad input with a NativeRpcException that carries an error code and a
 * retry flag. extractRequestId reads only the id and gives an empty string on any failure.
 */
package app.main;

import org.json.JSONObject;

public final class NativeRequest {
  public final String requestId;
  public final long timeoutMs;
  public final String method;
  public final JSONObject payload;

  public NativeRequest(String requestId, long timeoutMs, String method, JSONObject payload) {
    this.requestId = requestId;
    this.timeoutMs = timeoutMs;
    this.method = method;
    this.payload = payload;
  }

  public static String extractRequestId(String rawJson) {
    try {
      JSONObject json = new JSONObject(rawJson == null ? "{}" : rawJson);
      // requestId takes precedence over id. If both are missing, or the JSON is invalid, the
      // result is an empty string.
      return json.optString("requestId", json.optString("id", ""));
    } catch (Exception ignored) {
      return "";
    }
  }

  public static NativeRequest parse(String rawJson) throws NativeRpcException {
    // Requests longer than 65,536 characters are refused before parsing. A null request is treated
    // as an empty object.
    if (rawJson != null && rawJson.length() > 64 * 1024) {
      throw new NativeRpcException("INVALID_ARGUMENT", "The request payload is too large.", true);
    }
    JSONObject json;
    try {
      json = new JSONObject(rawJson == null ? "{}" : rawJson);
    } catch (Exception exception) {
      throw new NativeRpcException("INVALID_ARGUMENT", "The native request is not valid JSON.", true);
    }
    // A missing protocol counts as 1. A protocol that is present but not numeric reads as -1 and
    // is rejected below.
    int protocol = json.has("protocol") ? json.optInt("protocol", -1) : 1;
    String requestId = json.optString("requestId", json.optString("id", "")).trim();
    String traceId = json.optString("traceId", requestId).trim();
    String method = json.optString("method", "").trim();
    String apiVersion = json.optString("apiVersion", "").trim();
    String namespace = json.optString("namespace", "").trim();
    if (protocol != 1) {
      throw new NativeRpcException("UNSUPPORTED_VERSION", "Native RPC protocol is not supported.", false);
    }
    // Ids may be empty. Otherwise each must be at most 128 characters of letters, digits, dots,
    // underscores, colons or hyphens. traceId defaults to requestId, so an invalid requestId fails
    // both checks.
    if (requestId.length() > 128 || traceId.length() > 128
      || (!requestId.isEmpty() && !requestId.matches("[A-Za-z0-9._:-]+"))
      || (!traceId.isEmpty() && !traceId.matches("[A-Za-z0-9._:-]+"))) {
      throw new NativeRpcException("INVALID_ARGUMENT", "RPC request and trace identifiers are invalid.", false);
    }
    if (!apiVersion.isEmpty() && !"1".equals(apiVersion)) {
      throw new NativeRpcException("UNSUPPORTED_VERSION", "Native API version is not supported.", false);
    }
    if (method.isEmpty()) {
      throw new NativeRpcException("INVALID_ARGUMENT", "A native method name is required.", true);
    }
    // The namespace is the text before the first dot, or the whole method if there is no dot. For
    // device.getInfo it is device, and any supplied namespace must match it.
    String actualNamespace = method.contains(".") ? method.substring(0, method.indexOf('.')) : method;
    if (!namespace.isEmpty() && !actualNamespace.equals(namespace)) {
      throw new NativeRpcException("INVALID_ARGUMENT", "Native namespace does not match the method.", false);
    }

    JSONObject payload = json.optJSONObject("payload");
    long defaultTimeout = 120_000L;
    // A missing timeout defaults to 120000 ms. A timeout that is given must be between 1000 and
    // 120000 inclusive, so 500, or a non-numeric value read as -1, is rejected.
    long timeoutMs = json.has("timeoutMs") ? json.optLong("timeoutMs", -1) : defaultTimeout;
    if (timeoutMs < 1_000 || timeoutMs > 120_000) {
      throw new NativeRpcException("INVALID_ARGUMENT", "Native request timeout is outside the supported range.", false);
    }
    // A missing or non-object payload becomes an empty object.
    return new NativeRequest(requestId, timeoutMs, method, payload == null ? new JSONObject() : payload);
  }
}
