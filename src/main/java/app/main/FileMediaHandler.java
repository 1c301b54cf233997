/*
 * Serves the JavaScript bridge's "files." methods through the Storage Access Framework in mode 0,
 * and its "media." methods through the photo picker otherwise. The constructor registers the
 * activity-result launchers, which deliver picker results to JsCallback or MediaPickerCallback.
 * The single pending field enforces one active picker at a time: each launch sets it, and a failed
 * launch clears it. Directory listing, metadata and delete answer at once without using pending.
 * fileBridge maps opaque handle strings to URIs and builds the JSON file descriptions. writeToUri
 * consumes a FileRequest after a destination has been chosen.
 */
package app.main;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import contract.ImageAndVideo;
import contract.ImageOnly;
import contract.MediaType;
import contract.PickMultipleMedia;
import contract.PickVisualMedia;
import contract.VideoOnly;
import launcher.MediaRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles either the "files." native methods (mode 0) through the Storage Access
 * Framework, or the "media." native methods (any other mode) through the media
 * picker launchers.
 */
public final class FileMediaHandler implements NativeCapability {

    /** The active file operation or media pick; only one may be pending at a time. */
    public Object pending;
    /**
     * The constructor registers media launchers only for mode 1; any other value gets the
     * file-mode wiring.
     */
    public final int mode;
    /** The activity in file mode, the multi-select media launcher in media mode. */
    public final Object host;
    /**
     * Resolves handle strings to URIs and builds file-info objects. Its owner field is the map
     * from handles to URIs that delete edits.
     */
    public final NativeFileBridge fileBridge;
    /**
     * Holds the single-select media launcher in mode 1 and the StartActivityForResult launcher
     * otherwise.
     */
    @SuppressWarnings("rawtypes")
    public final ActivityResultLauncher launcher;

    /**
     * registerForActivityResult must run while the activity is still being created, so this
     * handler has to be built early in the activity's lifecycle. Single and multiple media results
     * are told apart by the MediaPickerCallback index (0 and 1). File results go to JsCallback
     * kind 5, which receives this handler.
     */
    public FileMediaHandler(MainActivity activity, NativeFileBridge fileBridge, int mode) {
        this.mode = mode;
        switch (mode) {
            case 1 -> {
                this.fileBridge = fileBridge;
                this.launcher = activity.registerForActivityResult(new PickVisualMedia(), new MediaPickerCallback(this, 0));
                this.host = activity.registerForActivityResult(new PickMultipleMedia(), new MediaPickerCallback(this, 1));
            }
            default -> {
                this.host = activity;
                this.fileBridge = fileBridge;
                this.launcher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new JsCallback(5, this));
            }
        }
    }

    @Override
    public boolean supports(String method) {
        switch (mode) {
            case 0:
                return method.startsWith("files.");
            default:
                return method.startsWith("media.");
        }
    }

    /**
     * Reads the optional {@code limit}: absent or null defaults to 100, and
     * anything other than a whole number between 1 and 200 is rejected.
     */
    public static int parseLimit(JSONObject payload) {
        // Tracing a few inputs: 50 returns 50. 2.5 gives an intValue of 2, and since 2.5 != 2 it
        // is rejected. 5000000000 overflows intValue, fails the same equality and is rejected. The
        // string "10" is not a Number and is rejected. 0 and 201 fall outside the range.
        Object value = payload.opt("limit");
        if (value == null || value == JSONObject.NULL) {
            return 100;
        }
        if (!(value instanceof Number number)) {
            throw new IllegalArgumentException("Directory limit must be a number.");
        }
        double numeric = number.doubleValue();
        int limit = number.intValue();
        if (!Double.isFinite(numeric) || numeric != limit || limit < 1 || limit > 200) {
            throw new IllegalArgumentException("Directory limit must be a whole number between 1 and 200.");
        }
        return limit;
    }

    /**
     * Reads the optional {@code offset}: absent or null defaults to 0, and
     * anything other than a whole number between 0 and 10000 is rejected.
     */
    public static int parseOffset(JSONObject payload) {
        // The same checks as parseLimit apply. NaN is a Number but fails isFinite, and 10001
        // exceeds the bound.
        Object value = payload.opt("offset");
        if (value == null || value == JSONObject.NULL) {
            return 0;
        }
        if (!(value instanceof Number number)) {
            throw new IllegalArgumentException("Directory offset must be a number.");
        }
        double numeric = number.doubleValue();
        int offset = number.intValue();
        if (!Double.isFinite(numeric) || numeric != offset || offset < 0 || offset > 10_000) {
            throw new IllegalArgumentException("Directory offset must be a whole number between 0 and 10000.");
        }
        return offset;
    }

    @Override
    public void handle(NativeRequest request, JsCallback callback) {
        // Single picks (pickPhoto, pickVideo) and pickPhotos pass Integer.MAX_VALUE, which
        // startMediaPicker then caps. The other three methods read and validate maxItems and
        // multiple from the payload.
        if (mode != 0) {
            VideoOnly video = VideoOnly.INSTANCE;
            ImageOnly image = ImageOnly.INSTANCE;
            switch (request.method) {
                case "media.pickMedia" -> pickMediaWithLimit(ImageAndVideo.INSTANCE, request.payload, callback);
                case "media.pickPhoto" -> startMediaPicker(image, false, Integer.MAX_VALUE, callback);
                case "media.pickVideo" -> startMediaPicker(video, false, Integer.MAX_VALUE, callback);
                case "media.pickImages" -> pickMediaWithLimit(image, request.payload, callback);
                case "media.pickPhotos" -> startMediaPicker(image, true, Integer.MAX_VALUE, callback);
                case "media.pickVideos" -> pickMediaWithLimit(video, request.payload, callback);
                default -> callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
            }
            return;
        }
        // In file mode, host holds the activity that supplies the content resolver.
        Context context = (MainActivity) host;
        switch (request.method) {
            case "files.open" -> {
                // beginOperation stores the request in pending before the intent starts, so a
                // second request made while the picker is open is refused.
                if (beginOperation(new FileRequest("open", callback), callback)) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
                    boolean multiple = request.payload.optBoolean("multiple", false);
                    ((FileRequest) pending).operation = multiple ? "open.multiple" : "open";
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
                    JSONArray mimeTypes = request.payload.optJSONArray("mimeTypes");
                    if (mimeTypes != null && mimeTypes.length() == 1) {
                        intent.setType(mimeTypes.optString(0, "*/*"));
                    } else {
                        intent.setType("*/*");
                        if (mimeTypes != null && mimeTypes.length() > 0) {
                            String[] types = new String[mimeTypes.length()];
                            for (int index = 0; index < mimeTypes.length(); index++) {
                                types[index] = mimeTypes.optString(index);
                            }
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
                        }
                    }
                    launchIntent(intent, callback);
                }
            }
            case "files.openDirectory" -> {
                if (beginOperation(new FileRequest("open.directory", callback), callback)) {
                    // The persistable and prefix grant flags let the chosen tree and every
                    // document below it be reopened later through the tree URI.
                    launchIntent(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION), callback);
                }
            }
            case "files.listDirectory" -> {
                Uri directory = fileBridge.resolveHandle(request.payload.optString("handle", ""));
                if (directory == null) {
                    callback.onResult(ResponseFactory.error("FILE_NOT_FOUND", "The directory handle is no longer available.", true));
                    return;
                }
                try {
                    // Only a tree URI whose reported type is the directory MIME type is listed. A
                    // plain document handle fails here with INVALID_ARGUMENT.
                    if (!DocumentsContract.isTreeUri(directory)
                            || !DocumentsContract.Document.MIME_TYPE_DIR.equals(
                            context.getContentResolver().getType(directory))) {
                        throw new IllegalArgumentException("The supplied handle is not a directory.");
                    }
                    // Both values are parsed inside the try, so a bad limit or offset surfaces as
                    // a non-retryable INVALID_ARGUMENT.
                    int limit = parseLimit(request.payload);
                    int offset = parseOffset(request.payload);
                    Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
                            directory, DocumentsContract.getDocumentId(directory));
                    // The projection order fixes the cursor column indexes 0 to 3 read below.
                    String[] projection = {
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_SIZE
                    };
                    JSONArray items = new JSONArray();
                    boolean truncated = false;
                    int skipped = 0;
                    try (Cursor cursor = context.getContentResolver().query(children,
                            projection, null, null, null)) {
                        if (cursor == null) {
                            throw new IllegalStateException("The selected directory is unavailable.");
                        }
                        // Paging works by skipping rows in the cursor, not in the query. With
                        // offset 100, limit 50 and 180 children, rows 1 to 100 are skipped and 50
                        // are collected. Row 151 then sets truncated and the result has nextOffset
                        // 150. With exactly 150 children the cursor ends first, so truncated stays
                        // false and nextOffset is null.
                        while (cursor.moveToNext()) {
                            if (skipped < offset) {
                                skipped++;
                                continue;
                            }
                            if (items.length() >= limit) {
                                truncated = true;
                                break;
                            }
                            String documentId = cursor.getString(0);
                            // Null columns fall back to "file", "application/octet-stream" and
                            // size 0.
                            String name = cursor.isNull(1) ? "file" : cursor.getString(1);
                            String mime = cursor.isNull(2) ? "application/octet-stream" : cursor.getString(2);
                            long size = cursor.isNull(3) ? 0L : cursor.getLong(3);
                            // Each child URI is built under the same tree URI as the parent
                            // directory.
                            Uri item = DocumentsContract.buildDocumentUriUsingTree(directory, documentId);
                            items.put(fileBridge.buildFileInfo(item, name, mime, size,
                                    DocumentsContract.Document.MIME_TYPE_DIR.equals(mime) ? "directory" : "file"));
                        }
                    }
                    callback.onResult(ResponseFactory.success(new JSONObject()
                            .put("items", items)
                            .put("truncated", truncated)
                            .put("limit", limit)
                            .put("offset", offset)
                            .put("nextOffset", truncated ? offset + items.length() : JSONObject.NULL)));
                } catch (IllegalArgumentException exception) {
                    // These messages come from the validation above and are returned to the caller
                    // as-is, marked not retryable.
                    callback.onResult(ResponseFactory.error("INVALID_ARGUMENT", exception.getMessage(), false));
                } catch (Exception exception) {
                    // A null cursor, query failures and JSON errors all end here as a retryable
                    // error with a fixed message.
                    callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "The directory could not be read.", true));
                }
            }
            case "files.getMetadata" -> {
                // Metadata is read immediately and does not touch pending, so it works even while
                // a picker is open.
                Uri uri = fileBridge.resolveHandle(request.payload.optString("handle"));
                if (uri == null) {
                    callback.onResult(ResponseFactory.error("FILE_NOT_FOUND", "The file handle is no longer available.", true));
                } else {
                    callback.onResult(ResponseFactory.success(fileBridge.queryFileInfo(uri)));
                }
            }
            case "files.save" -> {
                // The text and source handle are stored on the request before it becomes pending.
                // writeToUri reads them once the user has chosen a destination.
                FileRequest operation = new FileRequest("save", callback);
                operation.text = request.payload.optString("text");
                operation.handle = request.payload.optString("handle");
                if (beginOperation(operation, callback)) {
                    launchIntent(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType(request.payload.optString("mimeType", "text/plain"))
                            .putExtra(Intent.EXTRA_TITLE, request.payload.optString("name", "download.txt")), callback);
                }
            }
            case "files.copy" -> startCopyOrMove(request.payload, false, callback);
            case "files.move" -> startCopyOrMove(request.payload, true, callback);
            case "files.delete" -> {
                String handle = request.payload.optString("handle");
                Uri uri = fileBridge.resolveHandle(handle);
                if (uri == null) {
                    callback.onResult(ResponseFactory.error("FILE_NOT_FOUND", "The file handle is no longer available.", true));
                    return;
                }
                try {
                    // A count of zero or less means the provider removed nothing. The handle is
                    // then kept and an error is returned.
                    int deletedCount = context.getContentResolver().delete(uri, null, null);
                    if (deletedCount <= 0) {
                        callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "The selected file could not be deleted.", true));
                        return;
                    }
                    // The handle map is edited under the fileBridge lock, and only after a
                    // successful delete, so a failed delete leaves the handle resolvable.
                    synchronized (fileBridge) {
                        if (handle != null) {
                            ((LinkedHashMap) fileBridge.owner).remove(handle);
                        }
                    }
                    callback.onResult(ResponseFactory.success(new JSONObject().put("deleted", true)));
                } catch (Exception exception) {
                    callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "The selected file could not be deleted.", true));
                }
            }
            default -> callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
        }
    }

    /**
     * Makes {@code operation} the pending one, or reports an error when another
     * operation is already active.
     */
    public boolean beginOperation(FileRequest operation, JsCallback callback) {
        // A false return means the error has already been sent, and the caller must not launch
        // anything. The same pending slot gates every picker in this handler.
        if (pending != null) {
            callback.onResult(ResponseFactory.error("OPERATION_IN_PROGRESS", "Another file operation is already active.", true));
            return false;
        }
        pending = operation;
        return true;
    }

    /**
     * Starts a copy or move operation once the source handle has been resolved.
     */
    public void startCopyOrMove(JSONObject payload, boolean move, JsCallback callback) {
        // The source is checked before pending is set, so a stale handle fails without blocking
        // later operations or opening a picker.
        String handle = payload.optString("handle", "");
        if (fileBridge.resolveHandle(handle) == null) {
            callback.onResult(ResponseFactory.error("FILE_NOT_FOUND", "The source file handle is no longer available.", true));
            return;
        }
        FileRequest operation = new FileRequest(move ? "move" : "copy", callback);
        operation.handle = handle;
        operation.move = move;
        if (beginOperation(operation, callback)) {
            launchIntent(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(payload.optString("mimeType", "application/octet-stream"))
                    .putExtra(Intent.EXTRA_TITLE, payload.optString("name", "copy.bin")), callback);
        }
    }

    /**
     * Launches the media picker for {@code mediaType}, using the multi-select
     * launcher when {@code multiple} is set.
     */
    public void startMediaPicker(MediaType mediaType, boolean multiple, int maxItems, JsCallback callback) {
        // This uses the same single pending slot as file mode. The stored CredentialResultCallback
        // (kind 2) wraps the JavaScript callback for the picker result.
        if (pending != null) {
            callback.onResult(ResponseFactory.error("OPERATION_IN_PROGRESS", "Another media picker is already active.", true));
            return;
        }
        pending = new CredentialResultCallback(callback, 2);
        // This value sets the upper bound for maxItems.
        int requestId = MediaRequest.maxItemsLimit();
        MediaRequest request = new MediaRequest();
        request.mediaType = ImageAndVideo.INSTANCE;
        request.mediaType = mediaType;
        // The system's multi-select picker takes no limit below 2.
        request.maxItems = Math.min(requestId, Math.max(2, maxItems));
        try {
            if (multiple) {
                ((ActivityResultLauncher<MediaRequest>) host).launch(request);
            } else {
                launcher.launch(request);
            }
        } catch (Exception exception) {
            // Clearing pending on a failed launch keeps the next media request from being refused
            // with OPERATION_IN_PROGRESS.
            pending = null;
            callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "The Android media picker is unavailable.", true));
        }
    }

    /**
     * Launches an SAF document picker intent and resolves the active callback with
     * an error when no picker is available.
     */
    public void launchIntent(Intent intent, JsCallback callback) {
        try {
            // Only ActivityNotFoundException is caught here. Any other launch exception reaches
            // the caller with pending still set.
            launcher.launch(intent);
        } catch (ActivityNotFoundException exception) {
            pending = null;
            callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "No file picker is available.", true));
        }
    }

    /**
     * Validates the bounded maxItems value before dispatching to
     * {@link #startMediaPicker}.
     */
    public void pickMediaWithLimit(MediaType type, JSONObject payload, JsCallback callback) {
        // optInt falls back to 10 when the key is absent or not numeric. Values such as 0 or 11
        // are rejected, and validation happens before pending is touched.
        int maxItems = payload.optInt("maxItems", 10);
        if (maxItems < 1 || maxItems > 10) {
            callback.onResult(ResponseFactory.error("INVALID_ARGUMENT", "maxItems must be between 1 and 10.", true));
            return;
        }
        startMediaPicker(type, payload.optBoolean("multiple", false), maxItems, callback);
    }

    /**
     * Takes persistable read and/or write permission on {@code uri} as given by
     * the grant flags.
     */
    public void takePermissions(Uri uri, int grantFlags) {
        Context context = (MainActivity) host;
        // Only grant bits actually present in the result are requested. Asking to persist a
        // permission that was not granted makes takePersistableUriPermission throw
        // SecurityException.
        boolean canRead = (grantFlags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0;
        boolean canWrite = (grantFlags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0;
        try {
            if (canRead && canWrite) {
                context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else if (canRead) {
                context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else if (canWrite) {
                context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } catch (Exception ignored) {
            // Persisting the permission is best-effort; failures are ignored.
        }
    }

    /**
     * Writes text or copies a source handle to the selected destination URI.
     */
    public void writeToUri(Uri destination, FileRequest operation) throws IOException {
        Context context = (MainActivity) host;
        // A null stream becomes IllegalStateException rather than IOException. The
        // try-with-resources closes the output on every path, including the early return for text.
        try (OutputStream output = context.getContentResolver().openOutputStream(destination, "w")) {
            if (output == null) {
                throw new IllegalStateException("Destination is unavailable.");
            }
            String handle = (String) operation.handle;
            // A missing or empty handle means a text save. A null text writes an empty file, and
            // the text is encoded as UTF-8.
            if (handle == null || handle.isEmpty()) {
                String textData = (String) operation.text;
                output.write((textData == null ? "" : textData).getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The handle is resolved again here because deleting it after the request began
            // removes it from the map.
            Uri source = fileBridge.resolveHandle((String) operation.handle);
            if (source == null) {
                throw new FileNotFoundException("The source file handle is no longer available.");
            }
            try (InputStream input = context.getContentResolver().openInputStream(source)) {
                if (input == null) {
                    throw new FileNotFoundException("The source file is unavailable.");
                }
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at end of stream. A 0-byte read writes nothing and the loop
                // continues.
                while ((count = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, count);
                }
            }
        }
    }

}
