/*
 * Runs one HTTPS request described by the WorkManager input data and reports only the status and a
 * SHA-256 hash of the response body. doWork checks the URL, copies the allowed headers and writes
 * an optional UTF-8 body. It then maps the status or any exception to success, retry or failure.
 * digestStream reads the body under a 1 MiB cap, and the result builders shape the output Data.
 * Retries compare WorkManager's run attempt count against the maxAttempts input.
 */
package app.main;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;


public final class AppBackgroundWorker extends Worker {
    public AppBackgroundWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    @Override
    public Result doWork() {
        Data input = getInputData();
        int attempt = getRunAttemptCount();

        String url = input.getString("url");
        String method = input.getString("method");
        String body = input.getString("body");
        String headersJson = input.getString("headers");
        Object maxAttemptsValue = input.getKeyValueMap().get("maxAttempts");
        // A missing or non-Integer maxAttempts falls back to 3, and values below 1 become 1; for
        // example 0 gives 1, so no retry can happen.
        int maxAttempts = Math.max(1, ((Number) (maxAttemptsValue instanceof Integer ? maxAttemptsValue : 3)).intValue());

        // Only https:// URLs are accepted; credential-bearing headers are rejected below.
        if (url == null || !url.startsWith("https://")) {
            return Result.failure(errorResult("INVALID_URL"));
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(60_000);
            // A null method means POST, which also lets a body be sent below.
            conn.setRequestMethod(method != null ? method : "POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);

            JSONObject headers = new JSONObject(headersJson != null ? headersJson : "{}");
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                // A single credential header fails the whole request rather than being dropped.
                if (name.equalsIgnoreCase("authorization") ||
                        name.equalsIgnoreCase("cookie") ||
                        name.equalsIgnoreCase("proxy-authorization")) {
                    return Result.failure(errorResult("CREDENTIAL_HEADER_NOT_ALLOWED"));
                }
                // Names outside 1 to 64 letters, digits or hyphens are skipped silently, so
                // "X_Token" is never sent.
                if (!name.matches("[A-Za-z0-9-]{1,64}")) continue;
                conn.setRequestProperty(name, headers.optString(name));
            }

            if (body != null && !body.isEmpty() && !"GET".equalsIgnoreCase(method)) {
                conn.setDoOutput(true);
                // This is set after the caller's headers, so it replaces any Content-Type they
                // supplied.
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                // This uses the encoded byte count, not the string length: "é" is one char but two
                // bytes.
                conn.setFixedLengthStreamingMode(data.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(data);
                }
            }

            int status = conn.getResponseCode();
            boolean retryable = status >= 500 || status == 408 || status == 429;
            // The run attempt count starts at 0, so with maxAttempts 3, runs 0 and 1 retry. Run 2
            // falls through, and a 5xx then ends as an HTTP_ERROR failure.
            if (retryable && attempt + 1 < maxAttempts) {
                return Result.retry();
            }

            if (status >= 200 && status < 300) {
                // The length is -1 when the server sends none, so this check passes and
                // digestStream enforces the cap while reading.
                if (conn.getContentLengthLong() > 1_048_576L) {
                    return Result.failure(errorResult(status, "RESPONSE_TOO_LARGE"));
                }
                // Only a SHA-256 hash of the response body is stored in the output data.
                String hash = digestStream(conn.getInputStream());
                return Result.success(successResult(status, hash));
            }
            return Result.failure(errorResult(status, "HTTP_ERROR"));
        } catch (Exception e) {
            // Any exception, including malformed headers JSON or digestStream's size error,
            // retries until the last attempt and then fails as NETWORK_ERROR.
            if (attempt + 1 < maxAttempts) return Result.retry();
            return Result.failure(errorResult("NETWORK_ERROR"));
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads and closes the stream, hashing at most 1,048,576 bytes; one more byte throws. Returns
     * 64 lowercase hex characters.
     */
    public static String digestStream(InputStream raw) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[8_192];
        long total = 0;
        try (InputStream in = raw) {
            while (true) {
                int n = in.read(buffer);
                if (n < 0) break;
                if (n > 0) {
                    total += n;
                    if (total > 1_048_576L) throw new IllegalArgumentException("Response is too large.");
                    md.update(buffer, 0, n);
                }
            }
        }
        StringBuilder out = new StringBuilder();
        // %02x keeps leading zeros, so byte 0x0a becomes "0a".
        for (byte b : md.digest()) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static Data successResult(int status, String responseSha256) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("httpStatus", status);
        map.put("responseSha256", responseSha256);
        Data data = new Data.Builder().putAll(map).build();
        return data;
    }

    public static Data errorResult(String code) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("errorCode", code);
        Data data = new Data.Builder().putAll(map).build();
        return data;
    }

    /**
     * Failure output that also carries the HTTP status.
     */
    private static Data errorResult(int status, String code) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("httpStatus", status);
        map.put("errorCode", code);
        Data data = new Data.Builder().putAll(map).build();
        return data;
    }
}
