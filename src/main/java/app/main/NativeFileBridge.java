/*
 * Serves three callback roles; the owner and target fields change meaning with the constructor
 * used. For Google sign-in, owner is an optional fallback Runnable and target is the JsCallback
 * that receives the result. For files, owner is a map from generated handle strings to content
 * Uris and target is the activity used to query them. queryFileInfo feeds toFileInfo, toFileInfo
 * feeds buildFileInfo, and resolveHandle later maps a handle back to its Uri. For MQTT, owner is
 * the push service and target is the client this callback watches.
 */
package app.main;

import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public final class NativeFileBridge implements CredentialManagerCallback<GetCredentialResponse, GetCredentialException>, MqttCallback {
  public Object target;
  public final Object owner;

  public NativeFileBridge(Object owner, Object target) {
    this.owner = owner;
    this.target = target;
  }

  @Override
  public void onError(GetCredentialException failure) {
    boolean unavailable = failure instanceof NoCredentialException;
    // When no credential exists and a fallback was supplied, the fallback runs in place of an
    // error reply. Without a fallback, the caller gets NOT_AVAILABLE.
    if (unavailable) {
      Runnable fallback = (Runnable) owner;
      if (fallback != null) {
        fallback.run();
        return;
      }
    }
    boolean cancelled = failure instanceof GetCredentialCancellationException;
    // Cancellation gives USER_CANCELLED, a missing credential gives NOT_AVAILABLE, and anything
    // else gives NATIVE_ERROR. All three are sent as retryable.
    String code = cancelled ? "USER_CANCELLED" : unavailable ? "NOT_AVAILABLE" : "NATIVE_ERROR";
    String message = cancelled ? "Google sign-in was cancelled."
      : unavailable ? "No Google account is available on this device." : "Google sign-in could not be completed.";
    ((JsCallback) target).onResult(ResponseFactory.error(code, message, true));
  }

  /**
   * Only the documents-provider directory MIME type marks the entry as a directory; every other
   * type is a file.
   */
  public synchronized JSONObject toFileInfo(Uri uri, String name, String mimeType, long size) {
    String kind = DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType) ? "directory" : "file";
    return buildFileInfo(uri, name, mimeType, size, kind);
  }

  @SuppressWarnings("unchecked")
  public synchronized JSONObject buildFileInfo(Uri uri, String name, String mimeType, long size, String kind) {
    String handle = "native-file://" + UUID.randomUUID();
    LinkedHashMap<String, Uri> handles = (LinkedHashMap<String, Uri>) owner;
    // Drop the oldest handle once the registry is full.
    if (handles.size() >= 512) {
      String first = handles.keySet().iterator().next();
      handles.remove(first);
    }
    handles.put(handle, uri);
    try {
      return new JSONObject()
        .put("name", name == null ? "file" : name)
        .put("mimeType", mimeType == null || mimeType.trim().isEmpty() ? "application/octet-stream" : mimeType)
        .put("size", Math.max(0, size))
        .put("kind", "directory".equals(kind) ? "directory" : "file")
        .put("handle", handle);
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }

  public void onConnectionLost() {
    MqttAsyncClient connection;
    AppMqttPushService service = (AppMqttPushService) owner;
    // Under the service's monitor, comparing against mqttClient and clearing mqttClient and
    // connecting happen as one step. A callback for a client that has since been replaced only
    // closes its own client and schedules nothing.
    synchronized (service) {
      MqttAsyncClient current = service.mqttClient;
      connection = (MqttAsyncClient) target;
      // A newer connection has already replaced this one; just close the stale one.
      if (current != connection) {
        try {
          connection.close();
        } catch (Exception ignored) {
        }
        return;
      }
      service.connecting = false;
      service.mqttClient = null;
    }
    // The current client is closed after the lock is released, and then a bounded reconnect is
    // scheduled.
    try {
      connection.close();
    } catch (Exception ignored) {
    }
    Log.w("INotifyPush", "MQTT connection lost; bounded reconnect is active.");
    ((AppMqttPushService) owner).scheduleReconnect();
  }

  @Override
  public void connectionLost(Throwable cause) {
    onConnectionLost();
  }

  @Override
  public void messageArrived(String topic, MqttMessage message) {
    // The raw payload bytes go straight to the service's notification method; the topic is not
    // used.
    AppMqttPushService.showPushNotification((AppMqttPushService) owner, message.getPayload());
  }

  @Override
  public void deliveryComplete(IMqttDeliveryToken token) {
  }

  /**
   * Reads the display name and size with a full-column query. The defaults of file and 0 remain
   * when the query throws, returns no row, or lacks a column, because getColumnIndex gives -1 for
   * a missing column.
   */
  public synchronized JSONObject queryFileInfo(Uri uri) {
    MainActivity activity = (MainActivity) target;
    String name = "file";
    long size = 0L;
    String mimeType = activity.getContentResolver().getType(uri);
    if (mimeType == null || mimeType.trim().isEmpty()) mimeType = "application/octet-stream";
    Cursor cursor = null;
    try {
      cursor = activity.getContentResolver().query(
        uri,
        null,
        null,
        null,
        null
      );
      if (cursor != null && cursor.moveToFirst()) {
        int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
        int sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        if (nameIndex >= 0) name = cursor.getString(nameIndex);
        if (sizeIndex >= 0) size = cursor.getLong(sizeIndex);
      }
    } catch (Exception ignored) {
    } finally {
      if (cursor != null) {
        try {
          cursor.close();
        } catch (Exception ignored) {
        }
      }
    }
    return toFileInfo(
      uri,
      name,
      mimeType,
      size
    );
  }

  /**
   * Returns null for a null or empty handle, and for any handle that was never issued or has been
   * evicted.
   */
  public synchronized Uri resolveHandle(String handle) {
    if (handle == null || handle.isEmpty()) return null;
    return (Uri) ((LinkedHashMap) owner).get(handle);
  }

  @Override
  public void onResult(GetCredentialResponse response) {
    JsCallback callback = (JsCallback) target;
    Credential credential = response.getCredential();
    // Only a custom credential of the Google ID token type is read; any other credential gets a
    // NATIVE_ERROR.
    if (credential instanceof CustomCredential
      && "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(credential.getType())) {
      try {
        GoogleIdTokenCredential token = GoogleIdTokenCredential.createFrom(credential.getData());
        JSONObject base = new JSONObject().put("idToken", token.getIdToken()).put("email", token.getId());
        Object none = JSONObject.NULL;
        // put returns the same object, so base and profile are one JSONObject. Each optional field
        // starts as JSON null and is replaced only when the token supplies a value.
        // requiresServerVerification is always true.
        JSONObject profile = base.put("displayName", none).put("givenName", none).put("familyName", none)
          .put("profilePictureUri", none).put("requiresServerVerification", true);
        String displayName = token.getDisplayName();
        if (displayName != null) {
          profile.put("displayName", displayName);
        }
        String givenName = token.getGivenName();
        if (givenName != null) {
          profile.put("givenName", givenName);
        }
        String familyName = token.getFamilyName();
        if (familyName != null) {
          profile.put("familyName", familyName);
        }
        Uri profilePictureUri = token.getProfilePictureUri();
        if (profilePictureUri != null) {
          profile.put("profilePictureUri", profilePictureUri.toString());
        }
        callback.onResult(ResponseFactory.success(profile));
        return;
      } catch (Exception exception) {
        callback.onResult(ResponseFactory.error("NATIVE_ERROR", "The Google identity response could not be read.", true));
        return;
      }
    }
    callback.onResult(ResponseFactory.error("NATIVE_ERROR", "The credential provider returned an unexpected response.", true));
  }

  // The flag only selects this overload; the arguments arrive in reverse order.
  public NativeFileBridge(Object target, Object owner, boolean swapped) {
    this.target = target;
    this.owner = owner;
  }

  /**
   * Sets up the file role with a new, empty, insertion-ordered handle registry.
   */
  public NativeFileBridge(MainActivity activity) {
    owner = new LinkedHashMap<>();
    this.target = activity;
  }

  public NativeFileBridge() {
    target = "1=1";
    owner = new ArrayList<>();
  }
}
