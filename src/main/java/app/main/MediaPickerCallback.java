/*
 * Receives the activity result from the media picker and answers the request stored in the owner's
 * pending field. kind 0 expects a single Uri, and any other kind expects a list of Uris. The
 * pending request is read and cleared before any reply, so a later result finds null and sends
 * nothing. Each chosen Uri is described through the owner's file bridge. A null or empty selection
 * is reported as USER_CANCELLED.
 */
package app.main;

import android.net.Uri;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.activity.result.ActivityResultCallback;

@SuppressWarnings("rawtypes")
public final class MediaPickerCallback implements ActivityResultCallback {
    public final FileMediaHandler owner;
    public final int kind;

    public MediaPickerCallback(FileMediaHandler handlerOwner, int kind) {
        this.kind = kind;
        this.owner = handlerOwner;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (kind) {
            case 0:
                Uri uri = (Uri) result;
                FileMediaHandler currentOwner = owner;
                // pending holds the waiting request and is cast to CredentialResultCallback to
                // reach its JsCallback.
                CredentialResultCallback request = (CredentialResultCallback) currentOwner.pending;
                currentOwner.pending = null;
                if (request != null) {
                    JsCallback requestCallback = request.callback;
                    if (uri == null) requestCallback.onResult(ResponseFactory.error("USER_CANCELLED", "No media was selected.", true));
                    else requestCallback.onResult(ResponseFactory.success(currentOwner.fileBridge.queryFileInfo(uri)));
                }
                break;
            default:
                List<Uri> uris = (List) result;
                FileMediaHandler currentMediaOwner = owner;
                CredentialResultCallback mediaRequest = (CredentialResultCallback) currentMediaOwner.pending;
                currentMediaOwner.pending = null;
                if (mediaRequest != null) {
                    JsCallback mediaRequestCallback = mediaRequest.callback;
                    // A null list and an empty list both count as cancelled, and the method
                    // returns without building items.
                    if (uris == null || uris.isEmpty()) {
                        mediaRequestCallback.onResult(ResponseFactory.error("USER_CANCELLED", "No media was selected.", true));
                        return;
                    }
                    try {
                        JSONArray items = new JSONArray();
                        for (Uri item : uris) {
                            // Null entries are skipped, so items may be shorter than the picked
                            // list.
                            if (item != null) {
                                items.put(currentMediaOwner.fileBridge.queryFileInfo(item));
                            }
                        }
                        mediaRequestCallback.onResult(ResponseFactory.success(new JSONObject().put("items", items)));
                    } catch (Exception exception) {
                        mediaRequestCallback.onResult(ResponseFactory.error("NATIVE_ERROR", "Selected media could not be opened.", true));
                    }
                }
        }
    }
}
