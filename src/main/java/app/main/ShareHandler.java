package app.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sharing out of the app (share.share: text, url or a native-file handle through the system
 * chooser) and into it: an ACTION_SEND intent is kept for share.getReceived and sent to the page
 * as a shareReceived event.
 */
public final class ShareHandler implements NativeCapability {
    public final MainActivity activity;
    public final NativeFileBridge files;
    public final NativeWebViewClient host;
    private JSONObject received;

    public ShareHandler(MainActivity activity, NativeFileBridge files, NativeWebViewClient host) {
        this.activity = activity;
        this.files = files;
        this.host = host;
    }

    @Override
    public boolean supports(String method) {
        return method.startsWith("share.");
    }

    @Override
    public void handle(NativeRequest request, JsCallback callback) throws JSONException {
        JSONObject payload = request.payload;
        switch (request.method) {
            case "share.share": {
                String text = payload.optString("text", "").trim();
                String url = payload.optString("url", "").trim();
                String handle = payload.optString("handle", "");
                Uri file = handle.isEmpty() ? null : files.resolveHandle(handle);
                if (!handle.isEmpty() && file == null) {
                    callback.onResult(ResponseFactory.error("FILE_NOT_FOUND", "The file handle is no longer available.", true));
                    return;
                }
                if (text.isEmpty() && url.isEmpty() && file == null) {
                    callback.onResult(ResponseFactory.error("INVALID_ARGUMENT", "Nothing to share.", true));
                    return;
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                String body = text.isEmpty() ? url : url.isEmpty() ? text : text + "\n" + url;
                if (!body.isEmpty()) {
                    send.putExtra(Intent.EXTRA_TEXT, body);
                }
                if (!payload.optString("title", "").isEmpty()) {
                    send.putExtra(Intent.EXTRA_SUBJECT, payload.optString("title"));
                }
                if (file != null) {
                    send.putExtra(Intent.EXTRA_STREAM, file).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    send.setType(payload.optString("mimeType", activity.getContentResolver().getType(file) == null
                            ? "application/octet-stream" : activity.getContentResolver().getType(file)));
                } else {
                    send.setType("text/plain");
                }
                try {
                    activity.startActivity(Intent.createChooser(send, payload.optString("title", null)));
                    callback.onResult(ResponseFactory.success(new JSONObject().put("shared", true)));
                } catch (ActivityNotFoundException none) {
                    callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "No app can share this.", true));
                }
                return;
            }
            case "share.getReceived": {
                JSONObject last = received;
                received = null;
                callback.onResult(ResponseFactory.success(new JSONObject().put("share", last == null ? JSONObject.NULL : last)));
                return;
            }
            default:
                callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
        }
    }

    /**
     * Keeps an incoming ACTION_SEND or ACTION_SEND_MULTIPLE and tells the page of it.
     */
    public void handleIntent(Intent intent) {
        if (intent == null || !(Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))) {
            return;
        }
        try {
            ArrayList<Uri> streams = new ArrayList<>();
            if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (list != null) {
                    streams.addAll(list);
                }
            } else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
                streams.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
            }
            JSONArray items = new JSONArray();
            for (Uri stream : streams) {
                items.put(files.queryFileInfo(stream));
            }
            received = new JSONObject()
                    .put("type", intent.getType() == null ? "" : intent.getType())
                    .put("text", intent.getStringExtra(Intent.EXTRA_TEXT) == null ? "" : intent.getStringExtra(Intent.EXTRA_TEXT))
                    .put("subject", intent.getStringExtra(Intent.EXTRA_SUBJECT) == null ? "" : intent.getStringExtra(Intent.EXTRA_SUBJECT))
                    .put("files", items);
            host.controller.emit("shareReceived", received);
        } catch (Exception unreadable) {
            received = null;
        }
    }
}
