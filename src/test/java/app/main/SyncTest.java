/*
 * Tests the localDatabase and offlineSync bridge methods against a local SyncServer. Before each
 * test, a notes table is created through the bridge and a fresh server is started; after each
 * test, the server is stopped. Changes are enqueued with an endpoint, operation, table and record
 * key, and offlineSync.sync sends them and applies what the server returns to the local notes.
 * Conflicts, duplicates and bad requests come back as states or error codes.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.SyncServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private MainActivity activity;
    private SyncServer server;

    @Before
    public void start() throws Exception {
        activity = Bridge.start();
        server = new SyncServer();
        // IF NOT EXISTS allows this to run again when the database already has the table.
        Bridge.call(activity, "localDatabase.execute", "{\"sql\":\"CREATE TABLE IF NOT EXISTS notes(id TEXT PRIMARY KEY, body TEXT)\"}");
    }

    @After
    public void stop() {
        server.stop();
    }

    private JSONObject data(String method, String payload) throws Exception {
        return Bridge.call(activity, method, payload).getJSONObject("data");
    }

    private JSONArray notes() throws Exception {
        // Ordering by id gives a stable row order, so tests can pick rows by index.
        return data("localDatabase.query", "{\"sql\":\"SELECT id, body FROM notes ORDER BY id\"}").getJSONArray("rows");
    }

    /**
     * Builds an enqueue payload whose data row repeats the record key as id. The extra text is
     * pasted inside the object, so it must start with a comma or be empty. For example,
     * change("c1","create","n1","mine","") gives id c1, operation create, recordKey n1 and data
     * {"id":"n1","body":"mine"}.
     */
    private String change(String id, String operation, String key, String body, String extra) {
        return "{\"id\":\"" + id + "\",\"endpoint\":\"" + server.endpoint() + "\",\"operation\":\"" + operation + "\",\"table\":\"notes\","
                + "\"recordKey\":\"" + key + "\",\"data\":{\"id\":\"" + key + "\",\"body\":\"" + body + "\"}" + extra + "}";
    }

    @Test
    public void theLocalDatabaseRunsStatementsAndQueries() throws Exception {
        assertTrue(data("localDatabase.status", "{}").getBoolean("open"));
        data("localDatabase.execute", "{\"sql\":\"INSERT INTO notes(id, body) VALUES(?, ?)\",\"params\":[\"a\",\"first\"]}");
        JSONArray rows = notes();
        assertEquals(1, rows.length());
        assertEquals("first", rows.getJSONObject(0).getString("body"));
        // A statement on a missing table fails as DB_SQL_ERROR, while a query without sql is
        // refused as DB_INVALID_REQUEST.
        assertEquals("DB_SQL_ERROR", Bridge.code(Bridge.call(activity, "localDatabase.execute", "{\"sql\":\"INSERT INTO missing VALUES(1)\"}")));
        assertEquals("DB_INVALID_REQUEST", Bridge.code(Bridge.call(activity, "localDatabase.query", "{}")));
    }

    @Test
    public void changesAreQueuedOnceAndSynced() throws Exception {
        assertEquals("pending", data("offlineSync.enqueue", change("c1", "create", "n1", "mine", "")).getString("state"));
        // Enqueuing the same id with the same content again is accepted as deduplicated; the same
        // id with a different body is SYNC_IDEMPOTENCY_CONFLICT.
        assertTrue(data("offlineSync.enqueue", change("c1", "create", "n1", "mine", "")).getBoolean("deduplicated"));
        assertEquals("SYNC_IDEMPOTENCY_CONFLICT", Bridge.code(Bridge.call(activity, "offlineSync.enqueue", change("c1", "create", "n1", "other", ""))));
        server.put("notes", "n2", new JSONObject().put("id", "n2").put("body", "from the web"));

        // One sync sends the single queued change and pulls n2 from the server, so both notes end
        // up local.
        JSONObject sync = data("offlineSync.sync", "{\"endpoint\":\"" + server.endpoint() + "\"}");
        assertEquals("complete", sync.getString("state"));
        assertEquals(1, sync.getInt("synced"));
        assertEquals("mine", server.get("notes", "n1").getJSONObject("values").getString("body"));
        JSONArray rows = notes();
        assertEquals(2, rows.length());
        // Ordered by id, n1 comes first and n2 second, so the pulled record is at index 1.
        assertEquals("from the web", rows.getJSONObject(1).getString("body"));
        assertEquals(1, data("offlineSync.status", "{}").getInt("sent"));
        data("offlineSync.clearCompleted", "{}");
        // clearCompleted removes sent items, so the sent count falls back to 0.
        assertEquals(0, data("offlineSync.status", "{}").getInt("sent"));
    }

    @Test
    public void aStaleChangeBecomesAConflictThatCanBeResolved() throws Exception {
        // Writing n3 twice on the server leaves it past version 1, so a change based on version 1
        // is stale.
        server.put("notes", "n3", new JSONObject().put("id", "n3").put("body", "v1"));
        server.put("notes", "n3", new JSONObject().put("id", "n3").put("body", "v2 from the web"));
        data("offlineSync.enqueue", change("c3", "update", "n3", "edited offline", ",\"baseVersion\":\"1\""));
        JSONObject sync = data("offlineSync.sync", "{\"endpoint\":\"" + server.endpoint() + "\"}");
        assertEquals("conflict", sync.getString("state"));
        assertEquals(1, data("offlineSync.status", "{}").getInt("openConflicts"));

        // Conflict ids are numbered in the order conflicts arise, which is why this is conflict-1
        // and the next is conflict-2.
        JSONObject resolved = data("offlineSync.resolveConflict", "{\"conflictId\":\"conflict-1\",\"resolution\":\"server_wins\"}");
        assertTrue(resolved.getBoolean("resolved"));
        assertEquals(0, data("offlineSync.status", "{}").getInt("openConflicts"));
        // server_wins writes the server's body into the local note, and the conflict can no longer
        // be found afterwards.
        assertEquals("v2 from the web", notes().getJSONObject(0).getString("body"));
        assertEquals("SYNC_CONFLICT_NOT_FOUND", Bridge.code(Bridge.call(activity, "offlineSync.resolveConflict", "{\"conflictId\":\"conflict-1\",\"resolution\":\"discard\"}")));

        // client_wins, chosen on a conflict or set on the change, sends it again on the server's version.
        for (String key : new String[] {"n4", "n5"}) {
            server.put("notes", key, new JSONObject().put("id", key).put("body", "v1"));
            server.put("notes", key, new JSONObject().put("id", key).put("body", "v2 from the web"));
        }
        data("offlineSync.enqueue", change("c4", "update", "n4", "kept offline", ",\"baseVersion\":\"1\""));
        data("offlineSync.sync", "{\"endpoint\":\"" + server.endpoint() + "\"}");
        data("offlineSync.resolveConflict", "{\"conflictId\":\"conflict-2\",\"resolution\":\"client_wins\"}");
        data("offlineSync.enqueue", change("c5", "update", "n5", "mine wins", ",\"baseVersion\":\"1\",\"conflictPolicy\":\"client_wins\""));
        data("offlineSync.sync", "{\"endpoint\":\"" + server.endpoint() + "\"}");
        // After the client_wins changes are sent again on top of the server's version, the queue
        // is empty and sync reports complete.
        assertEquals("complete", data("offlineSync.sync", "{\"endpoint\":\"" + server.endpoint() + "\"}").getString("state"));
        assertEquals("kept offline", server.get("notes", "n4").getJSONObject("values").getString("body"));
        assertEquals("mine wins", server.get("notes", "n5").getJSONObject("values").getString("body"));
        assertEquals(0, data("offlineSync.status", "{}").getInt("openConflicts"));

        // A conflict named only by table and record key still holds its change.
        server.namesOutboxItems = false;
        server.put("notes", "n6", new JSONObject().put("id", "n6").put("body", "v1"));
        server.put("notes", "n6", new JSONObject().put("id", "n6").put("body", "v2 from the web"));
        data("offlineSync.enqueue", change("c6", "update", "n6", "late", ",\"baseVersion\":\"1\""));
        assertEquals("conflict", data("offlineSync.sync", "{\"endpoint\":\"" + server.endpoint() + "\"}").getString("state"));
        // The change stays in the conflict state and is counted as such.
        assertEquals(1, data("offlineSync.status", "{}").getInt("conflict"));
    }

    @Test
    public void everyRecordOfALongAnswerIsApplied() throws Exception {
        // 201 server records plus the one local change give 202 applied, so every record of a
        // reply of over 200 must be applied.
        for (int index = 0; index < 201; index++) {
            server.put("notes", "r" + index, new JSONObject().put("id", "r" + index).put("body", "from the web"));
        }
        data("offlineSync.enqueue", change("c7", "create", "n7", "mine", ""));
        assertEquals(202, data("offlineSync.sync", "{\"endpoint\":\"" + server.endpoint() + "\"}").getInt("applied"));
        assertEquals(202, notes().length());
    }

    @Test
    public void syncRequestsAreChecked() throws Exception {
        // A plain-http endpoint is refused as SYNC_INVALID_ENDPOINT before anything is sent.
        assertEquals("SYNC_INVALID_ENDPOINT", Bridge.code(Bridge.call(activity, "offlineSync.sync", "{\"endpoint\":\"http://127.0.0.1/sync\"}")));
        // The table name __ab_outbox is refused as SYNC_INVALID_TABLE, and the operation "merge"
        // is refused as SYNC_INVALID_OPERATION.
        assertEquals("SYNC_INVALID_TABLE", Bridge.code(Bridge.call(activity, "offlineSync.enqueue",
                "{\"endpoint\":\"" + server.endpoint() + "\",\"table\":\"__ab_outbox\",\"recordKey\":\"k\"}")));
        assertEquals("SYNC_INVALID_OPERATION", Bridge.code(Bridge.call(activity, "offlineSync.enqueue", change("c9", "merge", "n9", "x", ""))));
    }
}
