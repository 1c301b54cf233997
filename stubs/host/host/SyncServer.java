package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for an offline-sync endpoint: an https server on 127.0.0.1 that keeps its own records
 * (table, key, values, version) and speaks the app's sync protocol. A change is accepted unless
 * the record exists and the change creates it again or names an older baseVersion; then it is a
 * conflict carrying the server's values. Every answer lists the records changed after the
 * client's cursor. put() is a change made by another device. With namesOutboxItems off, a conflict
 * names its change only by table and record key.
 */
public final class SyncServer {
    private final HttpsServer server;
    private final Map<String, JSONObject> records = new LinkedHashMap<>();
    private final List<String> changeLog = new ArrayList<>();
    private int conflictCount;
    public volatile boolean namesOutboxItems = true;

    public SyncServer() throws Exception {
        server = Tls.server();
        server.createContext("/sync", this::handle);
        server.start();
        Tls.trust();
    }

    public String endpoint() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/sync";
    }

    public void stop() {
        server.stop(0);
    }

    /** A record written by another device. */
    public synchronized void put(String table, String key, JSONObject values) throws Exception {
        JSONObject current = records.get(table + "/" + key);
        int version = current == null ? 1 : current.getInt("version") + 1;
        records.put(table + "/" + key, new JSONObject().put("table", table).put("key", key).put("values", values).put("version", version));
        changeLog.add(table + "/" + key);
    }

    public synchronized JSONObject get(String table, String key) {
        return records.get(table + "/" + key);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            int cursor = request.has("cursor") ? Integer.parseInt(request.getString("cursor")) : 0;
            JSONArray accepted = new JSONArray();
            JSONArray conflicts = new JSONArray();
            JSONArray changes = request.getJSONArray("changes");
            for (int index = 0; index < changes.length(); index++) {
                JSONObject change = changes.getJSONObject(index);
                String id = change.getString("table") + "/" + change.getString("recordKey");
                JSONObject current = records.get(id);
                String base = change.isNull("baseVersion") ? null : change.optString("baseVersion", null);
                boolean stale = current != null && !current.optBoolean("deleted", false) && ("create".equals(change.getString("operation"))
                        || base != null && !base.equals(String.valueOf(current.getInt("version"))));
                if (stale) {
                    conflicts.put(new JSONObject().put("outboxId", namesOutboxItems ? change.getString("id") : null).put("conflictId", "conflict-" + (++conflictCount))
                            .put("table", change.getString("table")).put("recordKey", change.getString("recordKey"))
                            .put("localData", change.getJSONObject("data")).put("remoteData", current.getJSONObject("values"))
                            .put("baseVersion", base == null ? JSONObject.NULL : base).put("remoteVersion", String.valueOf(current.getInt("version"))));
                } else if ("delete".equals(change.getString("operation")) && current != null) {
                    current.put("deleted", true).put("version", current.getInt("version") + 1);
                    changeLog.add(id);
                    accepted.put(change.getString("id"));
                } else {
                    put(change.getString("table"), change.getString("recordKey"), change.getJSONObject("data"));
                    accepted.put(change.getString("id"));
                }
            }
            JSONArray changed = new JSONArray();
            for (String id : changeLog.subList(Math.min(cursor, changeLog.size()), changeLog.size())) {
                JSONObject record = records.get(id);
                changed.put(new JSONObject().put("table", record.getString("table")).put("values", record.getJSONObject("values"))
                        .put("deleted", record.optBoolean("deleted", false)));
            }
            Tls.respond(exchange, 200, new JSONObject().put("protocolVersion", 1).put("accepted", accepted).put("conflicts", conflicts)
                    .put("records", changed).put("nextCursor", String.valueOf(changeLog.size())));
        } catch (Exception bad) {
            Tls.respond(exchange, 400, new JSONObject());
        }
    }
}
