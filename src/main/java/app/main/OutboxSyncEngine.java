/*
 * Keeps a local SQLite outbox of record changes, sends it to an HTTPS sync endpoint, and applies
 * the server's records and conflicts locally. enqueueChange writes a pending row. sync(JSONObject)
 * reads a ready batch for one endpoint, marks it syncing and posts it with postJson, then maps the
 * response's accepted ids, conflicts and records onto __ab_outbox, __ab_sync_conflicts and the
 * app's own tables. Failed posts reschedule the batch with exponential backoff, and open conflicts
 * wait for resolveConflict. A cursor per endpoint lives in __ab_sync_meta, keyed by the endpoint's
 * SHA-256 hash; it is sent with each request and replaced by the server's nextCursor. Every method
 * shares the one database field, which openDatabase() opens and creates the tables for.
 */
package app.main;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Synchronises the generated local SQLite outbox with a server-owned HTTPS endpoint. */
public final class OutboxSyncEngine {
  /**
   * A letter first, then letters, digits or underscores, 1 to 63 characters in all. Table and
   * column names must match it before they are pasted into SQL, because identifiers cannot be
   * bound as parameters.
   */
  public static final Pattern SAFE_IDENTIFIER =
      Pattern.compile("^[A-Za-z][A-Za-z0-9_]{0,62}$");

  /**
   * Holds the application context rather than the activity, so the engine does not keep the
   * activity alive; it is used for ANDROID_ID and for the database directories.
   */
  public final Context context;

  public final ExecutorService executor = Executors.newSingleThreadExecutor();

  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Null until openDatabase() runs. Only the no-argument sync() opens it itself; every other
   * method uses it as it is, so openDatabase() must come first.
   */
  public SQLiteDatabase database;

  public final NativeLocalDbConfig storageConfig;

  public final AppNativeConfig nativeConfig;

  /**
   * Both configurations are read once here; storageConfig later decides in openDatabase() whether
   * the file lives in a backed-up directory.
   */
  public OutboxSyncEngine(MainActivity activity, AppNativeConfig nativeConfig) {
    this.context = activity.getApplicationContext();
    this.nativeConfig = nativeConfig;
    this.storageConfig = NativeLocalDbConfig.load(activity);
  }

  /** The start-up sync: sends what is ready for every endpoint that has queued changes. */
  public void sync() throws GoogleAuthException, NoSuchAlgorithmException, JSONException {
    // Does nothing unless the localDatabase capability is on and the storage configuration is
    // active, so otherwise the database is not even opened.
    if (!nativeConfig.isCapabilityEnabled("localDatabase") || !storageConfig.isActive()) return;
    openDatabase();
    final ArrayList<String> endpoints = new ArrayList<>();
    // Endpoints are collected and the cursor is closed before any sync runs, since each sync
    // writes to the same table. next_attempt_at is ignored here, so an endpoint whose rows are all
    // backing off still gets a call, which returns idle.
    try (final Cursor c = database.rawQuery(
        "SELECT DISTINCT endpoint FROM __ab_outbox WHERE state IN ('pending','failed')", null)) {
      while (c.moveToNext()) endpoints.add(c.getString(0));
    }
    // Each call sends one batch of at most 20 rows, the default limit. An exception from one
    // endpoint ends the loop, so later endpoints wait for the next start-up sync.
    for (final String endpoint : endpoints) sync(new JSONObject().put("endpoint", endpoint));
  }

  public JSONObject sync(JSONObject p) throws GoogleAuthException, NoSuchAlgorithmException, JSONException {
    // The endpoint is checked before it is used as a query argument or as a URL.
    final String endpoint = validateEndpoint(p.optString("endpoint", ""));
    // Clamps the batch size to 1..50: 0 becomes 1, 100 becomes 50, and a missing limit gives 20.
    final int limit = Math.max(1, Math.min(50, p.optInt("limit", 20)));
    final ArrayList<JSONObject> batch = new ArrayList<>();
    final long now = System.currentTimeMillis();
    // Picks only rows whose backoff time has passed, oldest created_at first. Rows in the syncing,
    // sent or conflict state are skipped, and non-retryable failures carry next_attempt_at
    // Long.MAX_VALUE, so they never match.
    try (final Cursor c = database.rawQuery(
        "SELECT id,operation,table_name,record_key,payload,base_version,conflict_policy,attempts "
            + "FROM __ab_outbox WHERE endpoint=? AND state IN ('pending','failed') AND next_attempt_at<=? "
            + "ORDER BY created_at LIMIT ?",
        new String[] {endpoint, String.valueOf(now), String.valueOf(limit)})) {
      while (c.moveToNext()) {
        // The payload column is parsed again so it is sent as nested JSON rather than as a string;
        // a NULL base_version goes out as JSON null.
        final JSONObject item =
            new JSONObject()
                .put("id", c.getString(0))
                .put("operation", c.getString(1))
                .put("table", c.getString(2))
                .put("recordKey", c.getString(3))
                .put("data", new JSONObject(c.getString(4)))
                .put("baseVersion", c.isNull(5) ? JSONObject.NULL : c.getString(5))
                .put("conflictPolicy", c.getString(6));
        // attempts also travels in the request, and markFailedWithBackoff reads it back from this
        // object to compute the next delay.
        item.put("attempts", c.getInt(7));
        batch.add(item);
      }
    }
    // When nothing is ready, no request is made and the stored cursor stays as it is, so records
    // waiting on the server are not fetched either.
    if (batch.isEmpty())
      return new JSONObject()
          .put("state", "idle")
          .put("synced", 0)
          .put("applied", 0)
          .put("conflicts", 0);
    final JSONObject request = new JSONObject().put("protocolVersion", 1);
    final String androidId =
        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    // A name-based UUID of a fixed prefix plus ANDROID_ID gives the same deviceId on every sync
    // while ANDROID_ID stays the same. Without an ANDROID_ID a random UUID is used, which differs
    // on each request.
    final UUID deviceId =
        androidId == null || androidId.isEmpty()
            ? UUID.randomUUID()
            : UUID.nameUUIDFromBytes(("appbuilder-sync:" + androidId).getBytes(StandardCharsets.UTF_8));
    request.put("deviceId", deviceId.toString());
    request.put("changes", new JSONArray(batch));
    final MessageDigest endpointDigest =
        MessageDigest.getInstance("SHA-256");
    final StringBuilder endpointHash = new StringBuilder();
    // Each digest byte becomes two lowercase hex digits, so the key is always 64 characters; for
    // example, byte 0x0a gives "0a".
    for (final byte b : endpointDigest.digest(endpoint.getBytes(StandardCharsets.UTF_8)))
      endpointHash.append(String.format(Locale.US, "%02x", b));
    final String storedEndpointHash = endpointHash.toString();
    String cursor = "";
    // The cursor row is looked up by that hash, so each endpoint resumes from its own position.
    try (final Cursor stored =
        database.rawQuery(
            "SELECT cursor FROM __ab_sync_meta WHERE endpoint_hash=?",
            new String[] {storedEndpointHash})) {
      if (stored.moveToFirst()) cursor = stored.getString(0);
    } catch (final Exception ignored) {
      // A cursor that cannot be read is treated as no stored cursor.
    }
    // An empty cursor, whether stored empty or not found, is left out of the request.
    if (!cursor.isEmpty()) request.put("cursor", cursor);
    final JSONObject response;
    try {
      // Rows are marked syncing before the POST so the ready query cannot pick them again
      // meanwhile; each failure path below moves them to failed.
      for (final JSONObject item : batch) updateOutboxState(item.optString("id"), "syncing", null);
      response = postJson(endpoint, request);
    } catch (final GoogleAuthException error) {
      // Errors from postJson that are flagged retryable, such as 5xx, 408 or 429 responses, get
      // the exponential backoff.
      if (error.retryable) markFailedWithBackoff(error.code, batch);
      else {
        // A non-retryable error parks the batch as failed with next_attempt_at Long.MAX_VALUE and
        // adds no attempt, so the ready query never selects these rows again.
        final long failedAt = System.currentTimeMillis();
        for (final JSONObject item : batch)
          database.execSQL(
              "UPDATE __ab_outbox SET state='failed',next_attempt_at=?,last_error=?,updated_at=? WHERE id=?",
              new Object[] {Long.MAX_VALUE, error.code, failedAt, item.optString("id")});
      }
      throw error;
    } catch (final Exception error) {
      // Any other failure, such as I/O or a malformed URL or JSON, is recorded with the
      // exception's simple class name as last_error and then reported as SYNC_NETWORK_ERROR.
      markFailedWithBackoff(error.getClass().getSimpleName(), batch);
      throw new GoogleAuthException(
          "SYNC_NETWORK_ERROR", "Sync failed; the outbox will retry with backoff.", true);
    }
    // Accepted ids become sent. updateOutboxState filters only by id, so an accepted id from
    // outside this batch is also updated if that row exists.
    final JSONArray accepted = response.optJSONArray("accepted");
    if (accepted != null)
      for (int i = 0; i < accepted.length(); i++)
        updateOutboxState(accepted.optString(i), "sent", null);
    final JSONArray conflicts = response.optJSONArray("conflicts");
    if (conflicts != null)
      for (int i = 0; i < conflicts.length(); i++) {
        // A conflicts entry that is not an object throws JSONException here and ends the sync with
        // that exception.
        final JSONObject conflict = conflicts.getJSONObject(i);
        String outboxIdentifier = conflict.optString("outboxId", "");
        JSONObject matchedItem = null;
        // A conflict without outboxId is matched to the first batch item with the same table and
        // recordKey. For example, table "notes" with key "n1" matches the oldest queued change to
        // that record in this batch.
        if (outboxIdentifier.isEmpty()) {
          for (final JSONObject candidate : batch)
            if (candidate
                    .optString("table")
                    .equals(conflict.optString("table"))
                && candidate
                    .optString("recordKey")
                    .equals(conflict.optString("recordKey"))) {
              outboxIdentifier = candidate.optString("id");
              matchedItem = candidate;
              // Named on the conflict, so the item counts as answered below.
              conflict.put("outboxId", outboxIdentifier);
              break;
            }
        } else {
          // With an outboxId, the batch is searched only to find that item's conflict policy. An
          // id outside the batch still gets a conflict row, under the manual policy.
          for (final JSONObject candidate : batch)
            if (outboxIdentifier.equals(candidate.optString("id"))) {
              matchedItem = candidate;
              break;
            }
        }
        // A conflict that names no outbox row and matches nothing in the batch is dropped.
        if (outboxIdentifier.isEmpty()) continue;
        final String policy = matchedItem == null ? "manual" : matchedItem.optString("conflictPolicy", "manual");
        // The server's conflictId must pass the same id rules, or the sync throws. A missing one
        // gets a random UUID, so the same conflict reported twice without an id produces two rows.
        final String conflictIdentifier =
            validateSyncId(conflict.optString("conflictId", UUID.randomUUID().toString()));
        // manual leaves the conflict open for resolveConflict; the other policies record it as
        // already resolved_server_wins or resolved_client_wins.
        final String conflictState = "manual".equals(policy) ? "open" : "resolved_" + policy;
        // INSERT OR REPLACE lets a repeated conflictId overwrite its earlier row. Missing local or
        // remote data is stored as "{}" to satisfy NOT NULL, and empty versions are stored as
        // NULL.
        database.execSQL(
            "INSERT OR REPLACE INTO __ab_sync_conflicts("
                + "id,outbox_id,table_name,record_key,local_payload,remote_payload,"
                + "base_version,remote_version,state,created_at) VALUES(?,?,?,?,?,?,?,?,?,?)",
            new Object[] {
              conflictIdentifier,
              outboxIdentifier,
              conflict.optString("table"),
              conflict.optString("recordKey"),
              conflict.optJSONObject("localData") == null
                  ? "{}"
                  : conflict.optJSONObject("localData").toString(),
              conflict.optJSONObject("remoteData") == null
                  ? "{}"
                  : conflict.optJSONObject("remoteData").toString(),
              conflict.optString("baseVersion", null) == null
                      || conflict.optString("baseVersion", null).isEmpty()
                  ? null
                  : conflict.optString("baseVersion", null),
              conflict.optString("remoteVersion", null) == null
                      || conflict.optString("remoteVersion", null).isEmpty()
                  ? null
                  : conflict.optString("remoteVersion", null),
              conflictState,
              System.currentTimeMillis()
            });
        // server_wins writes the remote data into the app table and marks the outbox row sent. If
        // that write fails, the conflict is reopened and the row waits in the conflict state for a
        // manual resolution.
        if ("server_wins".equals(policy)) {
          try {
            applyServerRecord(
                conflict.optString("table"),
                conflict.optString("recordKey"),
                conflict.optJSONObject("remoteData") == null
                    ? "{}"
                    : conflict.optJSONObject("remoteData").toString());
            updateOutboxState(outboxIdentifier, "sent", null);
          } catch (final Exception applyError) {
            database.execSQL(
                "UPDATE __ab_sync_conflicts SET state='open' WHERE id=?",
                new Object[] {conflictIdentifier});
            updateOutboxState(outboxIdentifier, "conflict", "SYNC_REMOTE_APPLY_FAILED");
          }
        } else if ("client_wins".equals(policy)) {
          // client_wins copies the remote version into base_version and requeues the row as
          // pending. next_attempt_at is not changed here, so the row goes out on the first sync
          // after its old time.
          rebaseOnRemoteVersion(conflictIdentifier, outboxIdentifier);
          updateOutboxState(outboxIdentifier, "pending", null);
        } else updateOutboxState(outboxIdentifier, "conflict", "SYNC_CONFLICT");
      }
    final long retryAt = System.currentTimeMillis() + 30_000L;
    // Each batch item that is neither in accepted nor named by a conflict's outboxId (counting ids
    // filled in above) goes back to pending. It is retried 30 seconds later with last_error
    // SYNC_UNACKNOWLEDGED, and no attempt is added.
    for (final JSONObject item : batch) {
      final String id = item.optString("id");
      boolean completed = false;
      if (accepted != null)
        for (int i = 0; !completed && i < accepted.length(); i++)
          completed = id.equals(accepted.optString(i));
      if (conflicts != null)
        for (int i = 0; !completed && i < conflicts.length(); i++)
          completed = id.equals(
              conflicts.optJSONObject(i) == null
                  ? ""
                  : conflicts.optJSONObject(i).optString("outboxId"));
      if (!completed)
        database.execSQL(
            "UPDATE __ab_outbox SET state='pending',next_attempt_at=?,last_error='SYNC_UNACKNOWLEDGED',"
                + "updated_at=? WHERE id=?",
            new Object[] {retryAt, System.currentTimeMillis(), id});
    }
    // Remote records are applied after the outbox updates. If one is invalid, applyRemoteRecords
    // throws before the cursor below is stored, so the next sync asks for the same records again.
    final JSONArray records = response.optJSONArray("records");
    final int applied = records == null ? 0 : applyRemoteRecords(records);
    // A response without nextCursor keeps the old cursor.
    if (response.has("nextCursor"))
      database.execSQL(
          "INSERT OR REPLACE INTO __ab_sync_meta(endpoint_hash,cursor) VALUES(?,?)",
          new Object[] {storedEndpointHash, response.optString("nextCursor", "")});
    // state is conflict whenever the response listed any conflicts, even ones resolved
    // automatically; synced counts the accepted ids the server sent.
    return new JSONObject()
        .put("state", conflicts != null && conflicts.length() > 0 ? "conflict" : "complete")
        .put("synced", accepted == null ? 0 : accepted.length())
        .put("applied", applied)
        .put("conflicts", conflicts == null ? 0 : conflicts.length());
  }
  /**
   * Applies each server record to its app table, either deleting by primary key or replacing the
   * whole row, and returns how many records it handled.
   */
  public int applyRemoteRecords(JSONArray records) throws GoogleAuthException, JSONException {
    int applied = 0;
    // Every record is applied: the cursor that comes with them moves past all of them.
    final int maximum = records.length();
    for (int i = 0; i < maximum; i++) {
      final JSONObject record = records.getJSONObject(i);
      final String table = record.optString("table", "");
      // The table name is checked before any SQL is built from it. A bad record throws and stops
      // the loop; records before it stay applied unless a caller's transaction rolls back.
      validateTableName(table);
      final JSONObject values = record.optJSONObject("values");
      if (values == null)
        throw new GoogleAuthException(
            "SYNC_INVALID_RECORD", "Remote record values are required.", false);
      // The record's values must contain the table's primary key column, which getPrimaryKey looks
      // up.
      final String primaryKey = getPrimaryKey(table);
      if (!values.has(primaryKey))
        throw new GoogleAuthException(
            "SYNC_INVALID_RECORD", "Remote record primary key is missing.", false);
      // A record with deleted true removes the row whose key equals the string form of the value;
      // its other values are ignored.
      if (record.optBoolean("deleted", false)) {
        database.delete(
            quote(table),
            quote(primaryKey) + "=?",
            new String[] {String.valueOf(values.opt(primaryKey))});
      } else {
        final JSONArray names = values.names();
        final ArrayList<String> columns = new ArrayList<>();
        final ArrayList<String> parameters = new ArrayList<>();
        if (names == null) continue;
        for (int j = 0; j < names.length(); j++) {
          final String column = names.getString(j);
          // Every column name must match SAFE_IDENTIFIER; one bad name rejects the whole record.
          if (column == null || !SAFE_IDENTIFIER.matcher(column).matches())
            throw new GoogleAuthException(
                "SYNC_INVALID_COLUMN", "The sync column is invalid.", true);
          columns.add(quote(column));
          // JSON null binds SQL NULL, and every other value is bound as its string form: 5 becomes
          // "5" and true becomes "true". SQLite column affinity may turn numeric text back into a
          // number.
          parameters.add(values.opt(column) == JSONObject.NULL ? null : String.valueOf(values.opt(column)));
        }
        // INSERT OR REPLACE on the primary key creates or overwrites the whole row, so columns
        // missing from values get their defaults or NULL. The stored names are already quoted, so
        // their quotes are stripped and each is quoted once again.
        database.execSQL(
            "INSERT OR REPLACE INTO "
                + quote(table)
                + " ("
                + String.join(",", columns.stream().map(c -> quote(c.replace("\"", ""))).collect(Collectors.toList()))
                + ") VALUES ("
                + String.join(",", Collections.nCopies(columns.size(), "?"))
                + ")",
            parameters.toArray());
      }
      // Deletes count as well as upserts, even a delete that matched no row.
      applied++;
    }
    return applied;
  }
  /**
   * Turns one stored remote payload into a record for applyRemoteRecords. A payload with values or
   * deleted is used as a record, and any other object is taken as the values themselves. If the
   * values lack the primary key, recordKey fills it: {"title":"A"} for table notes, keyed on id,
   * with key n1 becomes {"table":"notes","values":{"title":"A","id":"n1"}}.
   */
  public void applyServerRecord(final String table, final String recordKey, final String payload)
      throws GoogleAuthException, JSONException {
    JSONObject item = payload == null || payload.isEmpty() ? new JSONObject() : new JSONObject(payload);
    if (!item.has("values") && !item.has("deleted"))
      item = new JSONObject().put("values", item);
    item.put("table", table);
    final JSONObject values = item.optJSONObject("values") == null ? new JSONObject() : item.optJSONObject("values");
    final String primaryKey = getPrimaryKey(table);
    if (!values.has(primaryKey)) values.put(primaryKey, recordKey);
    item.put("values", values);
    applyRemoteRecords(new JSONArray().put(item));
  }
  /**
   * Only an open conflict can be resolved; an unknown or already resolved id throws
   * SYNC_CONFLICT_NOT_FOUND.
   */
  public JSONObject resolveConflict(JSONObject p) throws GoogleAuthException, JSONException {
    final String conflictIdentifier = validateSyncId(p.optString("conflictId", ""));
    // The resolution is lowercased, so "Server_Wins" is accepted.
    final String resolution = p.optString("resolution", "").toLowerCase(Locale.ROOT);
    if (!"client_wins".equals(resolution)
        && !"server_wins".equals(resolution)
        && !"discard".equals(resolution))
      throw new GoogleAuthException(
          "SYNC_INVALID_RESOLUTION", "Unsupported conflict resolution.", true);
    String outboxIdentifier = null;
    String tableName = null;
    String recordKey = null;
    String remotePayload = null;
    try (final Cursor cursor =
        database.rawQuery(
            "SELECT outbox_id,table_name,record_key,remote_payload FROM __ab_sync_conflicts "
                + "WHERE id=? AND state='open'",
            new String[] {conflictIdentifier})) {
      if (cursor.moveToFirst()) {
        outboxIdentifier = cursor.getString(0);
        tableName = cursor.getString(1);
        recordKey = cursor.getString(2);
        remotePayload = cursor.getString(3);
      }
    }
    if (outboxIdentifier == null)
      throw new GoogleAuthException("SYNC_CONFLICT_NOT_FOUND", "The sync conflict was not found.", true);
    // The data change, the outbox row and the conflict row are updated in one transaction, so a
    // failing server_wins apply leaves all three unchanged.
    database.beginTransaction();
    try {
      if ("server_wins".equals(resolution))
        applyServerRecord(tableName, recordKey, remotePayload);
      if ("client_wins".equals(resolution)) rebaseOnRemoteVersion(conflictIdentifier, outboxIdentifier);
      final long updatedAt = System.currentTimeMillis();
      // client_wins requeues the row with next_attempt_at 0, so the next sync sends it at once.
      // server_wins and discard mark it sent, and discard leaves the app table untouched.
      database.execSQL(
          "UPDATE __ab_outbox SET state=?,next_attempt_at=?,last_error=NULL,updated_at=? WHERE id=?",
          new Object[] {
            "client_wins".equals(resolution) ? "pending" : "sent",
            "client_wins".equals(resolution) ? 0L : updatedAt,
            updatedAt,
            outboxIdentifier
          });
      // The state becomes resolved_client_wins, resolved_server_wins or resolved_discard, all of
      // which clearCompleted deletes.
      database.execSQL(
          "UPDATE __ab_sync_conflicts SET state=? WHERE id=?",
          new Object[] {"resolved_" + resolution, conflictIdentifier});
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    return new JSONObject()
        .put("resolved", true)
        .put("conflictId", conflictIdentifier)
        .put("resolution", resolution);
  }
  /**
   * Counts rows in four outbox states plus the open conflicts; rows left in syncing appear in none
   * of the counts.
   */
  public JSONObject getStatus() throws JSONException {
    final JSONObject status = new JSONObject();
    for (final String state : new String[] {"pending", "failed", "conflict", "sent"})
      status.put(state, queryCount("SELECT COUNT(*) FROM __ab_outbox WHERE state=?", state));
    status.put(
        "openConflicts",
        queryCount("SELECT COUNT(*) FROM __ab_sync_conflicts WHERE state='open'", null));
    return status;
  }
  public JSONObject clearCompleted() throws JSONException {
    // Open conflicts and rows in the conflict state are kept. In LIKE the underscore matches any
    // one character, so the pattern covers every resolved_ state written here.
    database.execSQL("DELETE FROM __ab_outbox WHERE state='sent'");
    database.execSQL("DELETE FROM __ab_sync_conflicts WHERE state LIKE 'resolved_%'");
    return new JSONObject().put("cleared", true);
  }
  /**
   * Runs a query that returns one number, binding the parameter only when it is not null; an empty
   * result gives 0.
   */
  public int queryCount(String sql, String parameter) {
    try (final Cursor c =
        database.rawQuery(sql, parameter == null ? null : new String[] {parameter})) {
      return c.moveToFirst() ? c.getInt(0) : 0;
    }
  }
  public JSONObject enqueueChange(JSONObject p) throws GoogleAuthException, JSONException {
    // Without an id a random UUID is used, so a repeated call is deduplicated only when the caller
    // passes its own id.
    final String requestedIdentifier = p.optString("id", UUID.randomUUID().toString());
    final String identifier = validateSyncId(requestedIdentifier);
    final String endpoint = validateEndpoint(p.optString("endpoint", ""));
    // The operation defaults to update and is lowercased; only create, update and delete pass.
    final String operation = p.optString("operation", "update").toLowerCase(Locale.ROOT);
    if (!"create".equals(operation) && !"update".equals(operation) && !"delete".equals(operation))
      throw new GoogleAuthException(
          "SYNC_INVALID_OPERATION", "Only create, update and delete are supported.", true);
    final String table = p.optString("table", "");
    validateTableName(table);
    // recordKey follows the id rules: 1 to 128 characters drawn from letters, digits and . _ : -.
    final String recordKey = validateSyncId(p.optString("recordKey", ""));
    final JSONObject data = p.optJSONObject("data") == null ? new JSONObject() : p.optJSONObject("data");
    final String policy = p.optString("conflictPolicy", "manual").toLowerCase(Locale.ROOT);
    if (!"manual".equals(policy) && !"server_wins".equals(policy) && !"client_wins".equals(policy))
      throw new GoogleAuthException(
          "SYNC_INVALID_CONFLICT_POLICY", "Unsupported conflict policy.", true);
    final String payload = data.toString();
    // The limit is 65,536 bytes of UTF-8, so text with multi-byte characters allows fewer
    // characters.
    if (data.toString().getBytes(StandardCharsets.UTF_8).length > 65_536)
      throw new GoogleAuthException("SYNC_PAYLOAD_TOO_LARGE", "The sync payload is too large.", true);
    // Reusing an id is idempotent. An identical request returns the stored row's current state
    // with deduplicated true, while any difference in endpoint, operation, table, key, payload,
    // base version or policy throws SYNC_IDEMPOTENCY_CONFLICT. An empty base version counts as
    // missing on both sides.
    try (final Cursor existing =
        database.rawQuery(
            "SELECT endpoint,operation,table_name,record_key,payload,base_version,conflict_policy,state "
                + "FROM __ab_outbox WHERE id=?",
            new String[] {identifier})) {
      if (existing.moveToFirst()) {
        final String baseVersion = p.optString("baseVersion", null) == null
                || p.optString("baseVersion", null).isEmpty()
            ? null
            : p.optString("baseVersion", null);
        final String existingBaseVersion = existing.isNull(5) ? null : existing.getString(5);
        if (!endpoint.equals(existing.getString(0))
            || !operation.equals(existing.getString(1))
            || !table.equals(existing.getString(2))
            || !recordKey.equals(existing.getString(3))
            || !payload.equals(existing.getString(4))
            || !Objects.equals(
                baseVersion, existingBaseVersion == null || existingBaseVersion.isEmpty()
                    ? null
                    : existingBaseVersion)
            || !policy.equals(existing.getString(6)))
          throw new GoogleAuthException(
              "SYNC_IDEMPOTENCY_CONFLICT",
              "The outbox id is already used for different content.",
              false);
        return new JSONObject()
            .put("queued", true)
            .put("id", identifier)
            .put("state", existing.getString(7))
            .put("deduplicated", true);
      }
    }
    final long now = System.currentTimeMillis();
    // New rows start pending with no attempts and next_attempt_at 0, so the next sync of that
    // endpoint can send them at once.
    database.execSQL(
        "INSERT INTO __ab_outbox(id,endpoint,operation,table_name,record_key,payload,base_version,"
            + "conflict_policy,attempts,next_attempt_at,state,last_error,created_at,updated_at) "
            + "VALUES(?,?,?,?,?,?,?, ?,0,0,'pending',NULL,?,?)",
        new Object[] {
          identifier,
          endpoint,
          operation,
          table,
          recordKey,
          payload,
          p.optString("baseVersion", null) == null || p.optString("baseVersion", null).isEmpty()
              ? null
              : p.optString("baseVersion", null),
          policy,
          now,
          now
        });
    return new JSONObject().put("queued", true).put("id", identifier).put("state", "pending");
  }

  public static JSONObject postJson(final String endpoint, final JSONObject request)
      throws GoogleAuthException, IOException, JSONException {
    // new URL throws for a malformed endpoint; validateEndpoint checks only the prefix, length and
    // line breaks.
    final HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
    connection.setRequestMethod("POST");
    connection.setConnectTimeout(15_000);
    // Allows 15 seconds to connect and 60 seconds for each read.
    connection.setReadTimeout(60_000);
    connection.setDoOutput(true);
    connection.setUseCaches(false);
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    connection.setRequestProperty("X-AppBuilder-Sync-Protocol", "1");
    final byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
    // A request over 262,144 bytes (256 KiB) is refused before anything is written to the
    // connection.
    if (body.length > 262_144)
      throw new GoogleAuthException(
          "SYNC_PAYLOAD_TOO_LARGE", "The sync request is too large.", true);
    try (final OutputStream output = connection.getOutputStream()) {
      output.write(body);
    }
    final int code = connection.getResponseCode();
    // Non-2xx bodies come from the error stream, which may be null; in that case the text stays
    // empty.
    final InputStream stream =
        code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
    final StringBuilder responseText = new StringBuilder();
    if (stream != null)
      try (final BufferedReader reader =
          new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null) {
          responseText.append(line);
          // The limit counts characters after readLine drops the line breaks; a body longer than
          // 1,048,576 characters stops the read with SYNC_RESPONSE_TOO_LARGE.
          if (responseText.length() > 1_048_576)
            throw new GoogleAuthException(
                "SYNC_RESPONSE_TOO_LARGE", "The sync response is too large.", true);
        }
      }
    connection.disconnect();
    // 5xx, 408 and 429 become SYNC_RETRYABLE_HTTP, so the caller backs off. Any other non-2xx
    // status, such as 404, becomes SYNC_HTTP_ERROR.
    if (code < 200 || code >= 300)
      throw new GoogleAuthException(
          code >= 500 || code == 408 || code == 429 ? "SYNC_RETRYABLE_HTTP" : "SYNC_HTTP_ERROR",
          "The sync endpoint rejected the request.",
          code >= 500 || code == 408 || code == 429);
    // An empty 2xx body is treated as {}, so it acknowledges nothing.
    final JSONObject response =
        responseText.length() == 0 ? new JSONObject() : new JSONObject(responseText.toString());
    // A missing protocolVersion counts as 1; any other value throws SYNC_PROTOCOL_MISMATCH.
    final int version = response.optInt("protocolVersion", 1);
    if (version != 1)
      throw new GoogleAuthException(
          "SYNC_PROTOCOL_MISMATCH", "The sync protocol version is not supported.", false);
    return response;
  }

  public void markFailedWithBackoff(String code, ArrayList<JSONObject> batch) {
    final long now = System.currentTimeMillis();
    for (final JSONObject item : batch) {
      final int nextAttempts = item.optInt("attempts", 0) + 1;
      // The delay doubles from 30 seconds. The first failure waits 30,000 ms and the fourth waits
      // 240,000 ms. From the ninth failure on, the shift stays at 8, giving 7,680,000 ms (128
      // minutes), which is below the 21,600,000 ms cap.
      final long delay = Math.min(21_600_000L, 30_000L * (1L << Math.min(8, nextAttempts - 1)));
      database.execSQL(
          "UPDATE __ab_outbox SET state='failed',attempts=?,next_attempt_at=?,last_error=?,"
              + "updated_at=? WHERE id=?",
          new Object[] {nextAttempts, now + delay, code, now, item.optString("id")});
    }
  }

  /** client_wins sends the change again against the server's version that the conflict reported. */
  private void rebaseOnRemoteVersion(String conflictId, String outboxId) {
    // The subquery reads remote_version from the conflict row, so the conflict must be stored
    // first. A NULL remote version, or no such conflict, sets base_version to NULL.
    database.execSQL(
        "UPDATE __ab_outbox SET base_version="
            + "(SELECT remote_version FROM __ab_sync_conflicts WHERE id=?) WHERE id=?",
        new Object[] {conflictId, outboxId});
  }

  /**
   * Blank ids are ignored, so accepted or conflict entries without an id are skipped. last_error
   * is overwritten, and null clears it; attempts and next_attempt_at are left as they are.
   */
  public void updateOutboxState(String id, String state, String error) {
    if (id == null || id.isEmpty()) return;
    database.execSQL(
        "UPDATE __ab_outbox SET state=?,last_error=?,updated_at=? WHERE id=?",
        new Object[] {state, error, System.currentTimeMillis(), id});
  }

  public static String validateEndpoint(final String value) throws GoogleAuthException {
    final String endpoint = value == null ? "" : value.trim();
    if (!endpoint.startsWith("https://")
        || endpoint.length() > 2048
        || endpoint.contains("\n")
        || endpoint.contains("\r"))
      throw new GoogleAuthException(
          "SYNC_INVALID_ENDPOINT", "The sync endpoint must use HTTPS.", true);
    return endpoint;
  }

  public static String validateSyncId(final String value) throws GoogleAuthException {
    final String id = value == null ? "" : value.trim();
    // A 36-character UUID string passes; an empty value or one of 129 characters throws
    // SYNC_INVALID_ID.
    if (!id.matches("[A-Za-z0-9._:-]{1,128}"))
      throw new GoogleAuthException("SYNC_INVALID_ID", "The sync identifier is invalid.", true);
    return id;
  }

  public static void validateTableName(final String table) throws GoogleAuthException {
    // Also rejects, in any letter case, names starting with __ab_, this engine's own tables, or
    // sqlite_, SQLite's internal tables.
    if (table == null
        || !SAFE_IDENTIFIER.matcher(table).matches()
        || table.toLowerCase(Locale.ROOT).startsWith("__ab_")
        || table.toLowerCase(Locale.ROOT).startsWith("sqlite_"))
      throw new GoogleAuthException("SYNC_INVALID_TABLE", "The sync table is invalid.", true);
  }

  public String getPrimaryKey(final String table) throws GoogleAuthException {
    try (final Cursor cursor = database.rawQuery("PRAGMA table_info(" + quote(table) + ")", null)) {
      while (cursor.moveToNext()) if (cursor.getInt(5) == 1) return cursor.getString(1);
    }
    throw new GoogleAuthException("SYNC_INVALID_TABLE", "The sync table has no primary key.", true);
  }

  public static String quote(final String identifier) {
    // Wraps the name in double quotes, SQLite's identifier quoting; quote characters inside the
    // name are not escaped.
    return '"' + identifier + '"';
  }

  public void openDatabase() {
    // Later calls reuse the open handle.
    if (database != null && database.isOpen()) return;
    // With includeInBackup the file sits in the standard databases directory; otherwise it goes
    // into localdb under the no-backup directory. The files directory is the fallback if either
    // lookup gives null.
    final File directory =
        storageConfig.includeInBackup
            ? context.getDatabasePath("appbuilder_local.db").getParentFile()
            : context.getNoBackupFilesDir();
    File safeDirectory = directory != null ? directory : context.getFilesDir();
    if (!storageConfig.includeInBackup) safeDirectory = new File(safeDirectory, "localdb");
    if (!safeDirectory.exists() && !safeDirectory.mkdirs())
      throw new IllegalStateException("Local database directory could not be created.");
    database =
        SQLiteDatabase.openOrCreateDatabase(new File(safeDirectory, "appbuilder_local.db"), null);
    // SQLite keeps foreign key enforcement per connection and off by default, so it is turned on
    // at each open. Write-ahead logging lets reads run alongside a write.
    database.setForeignKeyConstraintsEnabled(true);
    database.enableWriteAheadLogging();
    database.execSQL(
        "CREATE TABLE IF NOT EXISTS __ab_outbox ("
            + "id TEXT PRIMARY KEY NOT NULL,"
            + "endpoint TEXT NOT NULL,"
            + "operation TEXT NOT NULL,"
            + "table_name TEXT NOT NULL,"
            + "record_key TEXT NOT NULL,"
            + "payload TEXT NOT NULL,"
            + "base_version TEXT,"
            + "conflict_policy TEXT NOT NULL,"
            + "attempts INTEGER NOT NULL DEFAULT 0,"
            + "next_attempt_at INTEGER NOT NULL DEFAULT 0,"
            + "state TEXT NOT NULL,"
            + "last_error TEXT,"
            + "created_at INTEGER NOT NULL,"
            + "updated_at INTEGER NOT NULL)");
    // The index columns follow the ready query in sync: the endpoint and state filters, then
    // next_attempt_at, then created_at for the ordering.
    database.execSQL(
        "CREATE INDEX IF NOT EXISTS __ab_outbox_ready "
            + "ON __ab_outbox(endpoint,state,next_attempt_at,created_at)");
    // Holds one row per reported conflict, keyed by conflictId, with its outbox row, both
    // payloads, both versions and its state.
    database.execSQL(
        "CREATE TABLE IF NOT EXISTS __ab_sync_conflicts ("
            + "id TEXT PRIMARY KEY NOT NULL,"
            + "outbox_id TEXT NOT NULL,"
            + "table_name TEXT NOT NULL,"
            + "record_key TEXT NOT NULL,"
            + "local_payload TEXT NOT NULL,"
            + "remote_payload TEXT NOT NULL,"
            + "base_version TEXT,"
            + "remote_version TEXT,"
            + "state TEXT NOT NULL,"
            + "created_at INTEGER NOT NULL)");
    database.execSQL(
        "CREATE INDEX IF NOT EXISTS __ab_sync_conflicts_state "
            + "ON __ab_sync_conflicts(state,created_at)");
    // Holds one cursor per endpoint hash, written with INSERT OR REPLACE after each sync response
    // that carries nextCursor.
    database.execSQL(
        "CREATE TABLE IF NOT EXISTS __ab_sync_meta ("
            + "endpoint_hash TEXT PRIMARY KEY NOT NULL,"
            + "cursor TEXT NOT NULL)");
  }
}
