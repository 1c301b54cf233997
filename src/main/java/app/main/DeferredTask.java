/*
 * Defers one of five native operations as a Runnable, so the caller can hand it to a thread or a
 * handler. The integer kind chooses the branch and fixes how the four untyped slots are cast.
 * Kinds 0 and 1 run an offline-sync or local-database request and post the JSON reply back through
 * the owner's mainHandler. Kind 2 fires a location timeout, and kinds 3 and the default start a
 * camera launch or a bottom-sheet sign-in. A slot holding the wrong type for its kind fails with
 * ClassCastException when run() executes, not at construction.
 */
package app.main;

import android.location.LocationManager;

import org.json.JSONObject;

/** Runs one of several deferred native operations, selected by {@code kind}. */
public final class DeferredTask implements Runnable {
    /**
     * Every kind value other than 0 to 3 falls to the sign-in branch.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * kind is the last parameter, even though it decides how the other four are read.
     */
    public DeferredTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                OutboxSyncEngine syncManager = (OutboxSyncEngine) first;
                String method = (String) second;
                JSONObject payload = (JSONObject) third;
                ResponseSender reply = (ResponseSender) fourth;
                JSONObject response;
                try {
                    // The capability check comes before the database is opened. A disabled local
                    // database therefore yields SYNC_CAPABILITY_DISABLED without touching storage.
                    if (!syncManager.nativeConfig.isCapabilityEnabled("localDatabase") || !syncManager.storageConfig.isActive()) {
                        throw new GoogleAuthException("SYNC_CAPABILITY_DISABLED", "Offline Sync requires Local Database.", true);
                    }
                    // The database is opened before dispatch so that every operation below finds
                    // it open. If opening throws anything other than GoogleAuthException, the
                    // generic catch reports SYNC_INVALID_REQUEST.
                    syncManager.openDatabase();
                    // An unknown method throws inside the try. It becomes an error response like
                    // any other failure, so every path leaves response set exactly once.
                    switch (method) {
                        case "offlineSync.resolveConflict":
                            response = ResponseFactory.success(syncManager.resolveConflict(payload));
                            break;
                        case "offlineSync.clearCompleted":
                            response = ResponseFactory.success(syncManager.clearCompleted());
                            break;
                        case "offlineSync.status":
                            response = ResponseFactory.success(syncManager.getStatus());
                            break;
                        case "offlineSync.enqueue":
                            response = ResponseFactory.success(syncManager.enqueueChange(payload));
                            break;
                        case "offlineSync.sync":
                            response = ResponseFactory.success(syncManager.sync(payload));
                            break;
                        default:
                            throw new GoogleAuthException("SYNC_INVALID_REQUEST", "Offline Sync operation is not available.", true);
                    }
                } catch (GoogleAuthException googleAuthException) {
                    // The exception's code, message and retryable flag are copied unchanged into
                    // the error envelope.
                    response = ResponseFactory.error(googleAuthException.code, googleAuthException.getMessage(), googleAuthException.retryable);
                } catch (Exception exception) {
                    // Any other exception is reported with a fixed code and message, and its own
                    // details are dropped.
                    response = ResponseFactory.error("SYNC_INVALID_REQUEST", "Offline Sync request was rejected.", true);
                }
                // The reply is posted to mainHandler rather than sent directly, so the
                // ResponseSender is invoked on that handler's thread whatever thread ran this
                // task.
                syncManager.mainHandler.post(new ActionRunnable(4, reply, response));
                return;
            }
            case 1: {
                LocalDatabaseManager localDatabaseManager = (LocalDatabaseManager) first;
                String method = (String) second;
                JSONObject payload = (JSONObject) third;
                ResponseSender reply = (ResponseSender) fourth;
                JSONObject response;
                try {
                    // A NativeException keeps its own code and retryable flag. Any other failure
                    // becomes DB_INVALID_REQUEST with retryable true.
                    response = localDatabaseManager.handleOperation(method, payload);
                } catch (NativeException nativeException) {
                    response = ResponseFactory.error(nativeException.code, nativeException.getMessage(), nativeException.retryable);
                } catch (Exception exception) {
                    response = ResponseFactory.error("DB_INVALID_REQUEST", "The local database request was rejected.", true);
                }
                // As with kind 0, delivery is moved onto the owner's mainHandler.
                localDatabaseManager.mainHandler.post(new ActionRunnable(2, reply, response));
                return;
            }
            case 2: {
                // The one-element array is a mutable flag cell that can be shared with other
                // holders of the same array. Writing index 0 marks the request as finished for all
                // of them.
                boolean[] arrayOfBoolean = (boolean[]) first;
                LocationManager locationManager = (LocationManager) second;
                SingleLocationListener singleLocationListener = (SingleLocationListener) third;
                JsCallback activityResultHandler = (JsCallback) fourth;
                // Reports a timeout only if no location has been delivered yet.
                if (!arrayOfBoolean[0]) {
                    // The flag is set before the listener is removed and the error is sent. Any
                    // holder that checks the cell therefore sees the request as finished and does
                    // not answer a second time.
                    arrayOfBoolean[0] = true;
                    locationManager.removeUpdates(singleLocationListener);
                    activityResultHandler.onResult(ResponseFactory.error("TIMEOUT", "Location could not be determined in time.", true));
                }
                return;
            }
            case 3:
                ((CameraCapabilityHandler) first).launchCamera((String) second, (String) third, (JsCallback) fourth);
                return;
            default:
                ((GoogleAuthHandler) first).signInWithBottomSheet((String) second, (String) third, false, false, (JsCallback) fourth);
                return;
        }
    }
}
