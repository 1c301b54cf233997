/*
 * Adapts one object to several callback interfaces, with kind choosing how target is cast.
 * onResult forwards a response to a JsonResultCallback (kind 2), a PendingNativeCall (kind 3) or a
 * ResponseSender (any other kind). onActivityResult finishes the launcher result that matches the
 * kind: camera capture (0), contact pick (1), file picker (5), permission request (6), or scanner
 * (any other kind). Each branch reads and clears the handler's pending field before replying. A
 * result that arrives with nothing pending is therefore ignored. Replies go to the saved
 * JsCallback as a ResponseFactory success or error.
 */
package app.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.webkit.JavaScriptReplyProxy;

public final class JsCallback implements ActivityResultCallback<ActivityResult>, PermissionResultCallback, JsonResultCallback, ErrorCallback {
    public final int kind;
    public final Object target;

    public JsCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onResult(JSONObject response) {
        switch (kind) {
            case 2:
                ((JsonResultCallback) target).onResult(response);
                break;
            case 3:
                ((PendingNativeCall) target).complete(response);
                break;
            default:
                ((ResponseSender) target).send(response);
                break;
        }
    }

    /**
     * Always casts target to JavaScriptReplyProxy, whatever the kind.
     */
    @Override
    public void onError(JSONObject error) {
        ((JavaScriptReplyProxy) target).postMessage(error.toString());
    }

    /**
     * A result code of -1 is Activity.RESULT_OK in every branch below; any other code is treated
     * as a cancel.
     */
    @Override
    public void onActivityResult(ActivityResult value) {
        switch (kind) {
            case 0: {
                CameraCapabilityHandler handler = (CameraCapabilityHandler) target;
                ActivityResult result = value;
                Context context = handler.activity;
                // pendingCall is cleared first, so a second result for the same launch finds
                // nothing pending and does nothing.
                StoreReviewHandler capture = handler.pendingCall;
                handler.pendingCall = null;
                if (capture != null) {
                    // The StoreReviewHandler holds the capture's action name in owner, its
                    // JsCallback in request, and any preassigned output URI in target.
                    String action = (String) capture.owner;
                    JsCallback callback = (JsCallback) capture.request;
                    Intent data = result.getData();
                    if (result.getResultCode() != -1) {
                        callback.onResult(ResponseFactory.error("USER_CANCELLED", "The camera was closed by the user.", true));
                    } else {
                        try {
                            // A previewClosed extra means the preview was shut without media; it
                            // is reported as success with closed true rather than as a cancel.
                            if (data != null && data.getBooleanExtra("previewClosed", false)) {
                                callback.onResult(ResponseFactory.success(new JSONObject().put("closed", true)));
                            } else if (!"camera.analyze".equals(action) && !"camera.scanQr".equals(action)
                                    && !"camera.scanBarcode".equals(action) || data == null) {
                                // A URI assigned before launch wins. Otherwise a uri extra holding
                                // a file path becomes a FileProvider URI, and without that extra
                                // the intent's data URI is used.
                                Uri media = (Uri) capture.target;
                                if (media == null && data != null) {
                                    String stored = data.getStringExtra("uri");
                                    if (stored == null) {
                                        media = data.getData();
                                    } else {
                                        media = FileProvider.getUriForFile(context, context.getPackageName() + ".update.fileprovider", new File(stored));
                                    }
                                }
                                // No URI from any source is reported as a cancel, not as an error.
                                if (media == null) {
                                    callback.onResult(ResponseFactory.error("USER_CANCELLED", "The camera returned no media.", true));
                                } else {
                                    callback.onResult(ResponseFactory.success(handler.fileBridge.queryFileInfo(media)));
                                }
                            } else {
                                // Scan results reply with the format and value extras. A missing
                                // extra leaves its key out, because JSONObject.put with a null
                                // value removes the name.
                                callback.onResult(ResponseFactory.success(new JSONObject().put("format", data.getStringExtra("format")).put("value", data.getStringExtra("value"))));
                            }
                        } catch (Exception e) {
                            callback.onResult(ResponseFactory.error("NATIVE_ERROR", "The captured media could not be opened.", true));
                        }
                    }
                }
                break;
            }
            case 1: {
                NativeBridgeHandler picker = (NativeBridgeHandler) target;
                ActivityResult result = value;
                // pendingContactPick is read and cleared together, so only the first result of a
                // pick replies.
                JsCallback callback = (JsCallback) picker.pendingContactPick;
                Uri uri = null;
                picker.pendingContactPick = null;
                if (callback != null) {
                    Intent data = result.getData();
                    if (data != null) {
                        uri = data.getData();
                    }
                    // Success needs both RESULT_OK and a contact URI. A readContact failure
                    // becomes NATIVE_ERROR.
                    if (result.getResultCode() == -1 && uri != null) {
                        try {
                            callback.onResult(ResponseFactory.success(picker.readContact(uri)));
                        } catch (Exception e) {
                            callback.onResult(ResponseFactory.error("NATIVE_ERROR", "The selected contact could not be read.", true));
                        }
                    } else {
                        callback.onResult(ResponseFactory.error("USER_CANCELLED", "The user cancelled the action.", true));
                    }
                }
                break;
            }
            case 5: {
                FileMediaHandler handler = (FileMediaHandler) target;
                ActivityResult result = value;
                NativeFileBridge files = handler.fileBridge;
                // The FileRequest carries the operation name and the JsCallback; for writes it
                // also carries the move flag and the source handle.
                FileRequest request = (FileRequest) handler.pending;
                handler.pending = null;
                if (request != null) {
                    JsCallback callback = (JsCallback) request.callback;
                    // A result that is not RESULT_OK, or that has no data intent, falls through to
                    // the USER_CANCELLED reply at the end. Every other path returns early.
                    if (result.getResultCode() == -1) {
                        Intent data = result.getData();
                        if (data != null) {
                            try {
                                // open.multiple accepts either ClipData for several files or a
                                // single data URI. It passes each URI and the intent's flags to
                                // takePermissions before querying that file's info.
                                if ("open.multiple".equals((String) request.operation)) {
                                    JSONArray items = new JSONArray();
                                    if (data.getClipData() != null) {
                                        for (int index = 0; index < data.getClipData().getItemCount(); index++) {
                                            Uri item = data.getClipData().getItemAt(index).getUri();
                                            handler.takePermissions(item, data.getFlags());
                                            items.put(files.queryFileInfo(item));
                                        }
                                    } else if (data.getData() != null) {
                                        handler.takePermissions(data.getData(), data.getFlags());
                                        items.put(files.queryFileInfo(data.getData()));
                                    }
                                    // An empty selection, such as ClipData with zero items, is
                                    // reported as a cancel.
                                    if (items.length() == 0) {
                                        callback.onResult(ResponseFactory.error("USER_CANCELLED", "No files were selected.", true));
                                        return;
                                    }
                                    callback.onResult(ResponseFactory.success(new JSONObject().put("items", items)));
                                    return;
                                }
                                Uri selected = data.getData();
                                if (selected == null) {
                                    // Thrown so the catch below reports NATIVE_ERROR when the
                                    // single URI is missing.
                                    throw new IllegalStateException("The selected file is unavailable.");
                                }
                                if ("open.directory".equals((String) request.operation)) {
                                    handler.takePermissions(selected, data.getFlags());
                                    // A directory pick returns a tree URI; it is converted to the
                                    // document URI of the tree's root before its info is queried.
                                    callback.onResult(ResponseFactory.success(files.queryFileInfo(DocumentsContract.buildDocumentUriUsingTree(selected,
                                            DocumentsContract.getTreeDocumentId(selected)))));
                                    return;
                                }
                                if ("open".equals((String) request.operation)) {
                                    handler.takePermissions(selected, data.getFlags());
                                    callback.onResult(ResponseFactory.success(files.queryFileInfo(selected)));
                                    return;
                                }
                                // Any operation other than open, open.multiple and open.directory
                                // writes the request's content to the chosen URI.
                                handler.writeToUri(selected, request);
                                // A move deletes the source once the copy has been written.
                                if (request.move) {
                                    String handle = (String) request.handle;
                                    if (handle != null) {
                                        Uri source = files.resolveHandle(handle);
                                        // delete must report at least one row removed. Zero rows,
                                        // or a handle that no longer resolves, returns
                                        // NATIVE_ERROR.
                                        if (source == null || ((MainActivity) handler.host).getContentResolver()
                                                .delete(source, null, null) < 1) {
                                            callback.onResult(ResponseFactory.error("NATIVE_ERROR",
                                                    "The copy succeeded but the source could not be deleted.", true));
                                            return;
                                        }
                                        String removed = (String) request.handle;
                                        // The deleted source's handle is removed from the bridge's
                                        // LinkedHashMap while holding the bridge's monitor.
                                        synchronized (files) {
                                            if (removed != null) {
                                                ((LinkedHashMap) files.owner).remove(removed);
                                            }
                                        }
                                    }
                                }
                                // The reply describes the destination URI, not the source.
                                callback.onResult(ResponseFactory.success(files.queryFileInfo(selected)));
                                return;
                            } catch (Exception e) {
                                callback.onResult(ResponseFactory.error("NATIVE_ERROR", "The file operation could not be completed.", true));
                                return;
                            }
                        }
                    }
                    callback.onResult(ResponseFactory.error("USER_CANCELLED", "The user cancelled the action.", true));
                }
                break;
            }
            case 6: {
                PermissionHandler handler = (PermissionHandler) target;
                // activeRequest is a NativeFileBridge used as a pair: owner holds the
                // PermissionResultCallback and target holds the permission name.
                NativeFileBridge pending = handler.activeRequest;
                handler.activeRequest = null;
                if (pending != null) {
                    PermissionResultCallback callback = (PermissionResultCallback) pending.owner;
                    String permission = (String) pending.target;
                    // The status is read afresh from the handler and announced through
                    // notifyStatusChanged before the caller gets its reply.
                    String status = handler.getStatus(permission);
                    handler.notifyStatusChanged(permission, status);
                    try {
                        if ("granted".equals(status)) {
                            callback.onResult(ResponseFactory.success(new JSONObject().put("status", status)));
                        } else {
                            // Non-granted statuses map to codes: blocked to PERMISSION_BLOCKED,
                            // notRequested to PERMISSION_NOT_REQUESTED, and anything else to
                            // PERMISSION_DENIED.
                            callback.onResult(ResponseFactory.error("blocked".equals(status) ? "PERMISSION_BLOCKED"
                                    : "notRequested".equals(status) ? "PERMISSION_NOT_REQUESTED" : "PERMISSION_DENIED",
                                    "Permission was not granted.", true));
                        }
                    } catch (Exception e) {}
                }
                break;
            }
            default: {
                // Kinds 2, 3 and 4, and any other unlisted kind, land here and treat target as a
                // ScannerBridge.
                ScannerBridge scanner = (ScannerBridge) target;
                ActivityResult result = value;
                JsCallback callback = scanner.pendingCallback;
                scanner.pendingCallback = null;
                Intent data = result.getData();
                if (callback != null) {
                    // Success needs both RESULT_OK and a data intent; the reply carries the format
                    // and value extras.
                    if (result.getResultCode() == -1 && data != null) {
                        try {
                            callback.onResult(ResponseFactory.success(new JSONObject().put("format", data.getStringExtra("format")).put("value", data.getStringExtra("value"))));
                        } catch (Exception e) {
                            callback.onResult(ResponseFactory.error("NATIVE_ERROR", "Scanner result was invalid.", true));
                        }
                    } else {
                        callback.onResult(ResponseFactory.error("USER_CANCELLED", "The scanner was closed by the user.", true));
                    }
                }
                break;
            }
        }
    }
}
