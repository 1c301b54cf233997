/*
 * Moves files in and out of the device over HTTPS: downloads are handed to the system
 * DownloadManager and polled by id, while uploads stream a local file with an HTTP PUT on a
 * separate thread per job. enqueueDownload returns its first snapshot through downloadStatus,
 * which turns the manager's row into a small JSON object and adds a SHA-256 of a finished file.
 * startUpload registers each UploadJob in the shared activeUploads map before its thread starts,
 * and uploadFile writes progress and the final state into that job's status object for later
 * reads. sha256File serves both directions.
 */
package app.main;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FileTransfers {
    /**
     * Cap on entries in activeUploads; when it is reached, startUpload first evicts jobs whose
     * state is not running and rejects the call only if the map is still full.
     */
    private static final int MAX_ACTIVE_UPLOADS = 100;

    /**
     * Keyed by a random UUID job id; entries remain after an upload ends, so their status stays
     * readable until eviction in startUpload.
     */
    public static final ConcurrentHashMap<String, UploadJob> activeUploads = new ConcurrentHashMap<>();

    public static JSONObject enqueueDownload(Context context, JSONObject payload)
            throws IOException, NoSuchAlgorithmException, JSONException {
        String url = payload.optString("url", "").trim();
        if (!url.startsWith("https://")) {
            throw new IllegalArgumentException("Only HTTPS downloads are supported.");
        }
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so a name like a/b c.txt is stored as a_b_c.txt in the app's own Downloads
        // folder; without a name, the current time in milliseconds is used.
        String fileName = payload.optString("fileName", "download-" + System.currentTimeMillis())
                .replaceAll("[^A-Za-z0-9._-]", "_");
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) throw new IllegalStateException("Download service unavailable.");

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
        // enqueue returns the manager's id, and querying it at once gives the caller that id
        // together with the initial state.
        return downloadStatus(context, manager.enqueue(request));
    }

    public static JSONObject downloadStatus(Context context, long id)
            throws IOException, NoSuchAlgorithmException, JSONException {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) throw new IllegalStateException("Download service unavailable.");
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            JSONObject status = new JSONObject().put("id", id);
            // An unknown or removed id yields only the id and state missing, with no byte counts.
            if (cursor == null || !cursor.moveToFirst()) return status.put("state", "missing");
            int downloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            // Any status other than successful or failed, such as pending or paused, is reported
            // as running.
            status.put("state", downloadStatus == DownloadManager.STATUS_SUCCESSFUL ? "completed"
                    : downloadStatus == DownloadManager.STATUS_FAILED ? "failed" : "running");
            status.put("bytesDownloaded", cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
            status.put("bytesTotal", cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
            // getColumnIndex rather than the throwing variant: if the local URI column is absent,
            // the localUri and sha256 keys are simply left out.
            int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            if (uriIndex >= 0) {
                String uri = cursor.getString(uriIndex);
                status.put("localUri", uri);
                if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL
                        && uri != null
                        && uri.startsWith("file://")) {
                    status.put("sha256", sha256File(Uri.parse(uri).getPath()));
                }
            }
            return status;
        }
    }

    public static JSONObject startUpload(JSONObject payload) throws JSONException {
        String url = payload.optString("url", "").trim();
        String fileUri = payload.optString("fileUri", "").trim();
        if (!url.startsWith("https://") || !fileUri.startsWith("file://")) {
            throw new IllegalArgumentException("HTTPS url and fileUri are required.");
        }
        // Eviction runs only when the map is full; the two-argument remove drops an entry only if
        // it still maps to that same job.
        if (activeUploads.size() >= MAX_ACTIVE_UPLOADS) {
            for (Map.Entry<String, UploadJob> item : activeUploads.entrySet()) {
                if (!"running".equals(item.getValue().status.optString("state", ""))) {
                    activeUploads.remove(item.getKey(), item.getValue());
                }
            }
        }
        if (activeUploads.size() >= MAX_ACTIVE_UPLOADS) {
            throw new IllegalStateException("Too many active uploads.");
        }
        String id = UUID.randomUUID().toString();
        UploadJob job = new UploadJob(id);
        // Registered before the thread starts, so the returned id can be looked up at once.
        activeUploads.put(id, job);
        job.uploadThread = new Thread(() -> {
            try {
                uploadFile(new File(Uri.parse(fileUri).getPath()), url, job);
            } catch (Exception error) {
                try {
                    job.status.put("state", job.cancelled ? "cancelled" : "failed");
                    if (!job.cancelled) job.status.put("error", error.getMessage());
                } catch (JSONException ignored) {}
            }
        }, "appbuilder-upload-" + id.substring(0, 8));
        job.uploadThread.start();
        // Returns a copy parsed from the status text, so the caller does not share the object the
        // upload thread keeps writing.
        return new JSONObject(job.status.toString());
    }

    public static void uploadFile(File file, String url, UploadJob job)
            throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        if (!file.isFile()) throw new IllegalArgumentException("fileUri does not point to a file.");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Published on the job while the transfer runs and cleared again in finally.
        job.connection = connection;
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            // Fixed-length streaming sends the body with a known length instead of buffering the
            // whole file, so the bytes written must match file.length().
            connection.setFixedLengthStreamingMode(file.length());
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(120000);
            // Redirects are not followed, so a 3xx reply falls outside 200 to 299 and fails the
            // upload.
            connection.setInstanceFollowRedirects(false);
            byte[] buffer = new byte[8192];
            try (InputStream input = new FileInputStream(file);
                 OutputStream output = connection.getOutputStream()) {
                long sent = 0;
                int count;
                while ((count = input.read(buffer)) >= 0) {
                    // A zero-byte read writes nothing and skips the cancel check.
                    if (count == 0) continue;
                    // Cancellation is checked before each 8 KB chunk, so a cancel stops the
                    // transfer before the next write.
                    if (job.cancelled) throw new InterruptedException("Upload cancelled.");
                    output.write(buffer, 0, count);
                    sent += count;
                    job.status.put("bytesUploaded", sent).put("bytesTotal", file.length());
                }
            }
            // Checked again after the last chunk, so a cancel during the final write still stops
            // before the response is read.
            if (job.cancelled) throw new InterruptedException("Upload cancelled.");
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("Upload failed with HTTP " + code);
            // The hash is taken from the local file, and only after the server answered with a 2xx
            // code.
            job.status.put("state", "completed").put("sha256", sha256File(file.getAbsolutePath()));
        } finally {
            job.connection = null;
            connection.disconnect();
        }
    }

    /**
     * Streams the file through SHA-256 in 8 KB chunks and returns 64 lowercase hex characters, two
     * per digest byte; an empty file still yields the digest of no input.
     */
    public static String sha256File(String path) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) >= 0) if (count > 0) digest.update(buffer, 0, count);
        }
        StringBuilder output = new StringBuilder();
        // %02x keeps leading zeros, so the byte 0x0a prints as 0a rather than a.
        for (byte value : digest.digest()) output.append(String.format("%02x", value));
        return output.toString();
    }
}
