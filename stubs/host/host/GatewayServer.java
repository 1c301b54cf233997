package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the maker's gateway: an https server on 127.0.0.1 answering the procedures the app
 * calls at /api/sp/exec. The license check always refuses (the app is disabled); the version
 * check answers from the version the server was started with; cache acknowledgements, behavior
 * events and usage sessions are kept in calls.
 */
public final class GatewayServer {
    private final HttpsServer server;
    private final JSONObject latest;
    public final List<JSONObject> calls = new CopyOnWriteArrayList<>();

    /** latest: the newest app version (code, name, force, notes, store and direct urls). */
    public GatewayServer(int code, String name, boolean force, String storeUrl, String directUrl) throws Exception {
        latest = new JSONObject().put("TargetVersionCode", code).put("TargetVersionName", name).put("IsForce", force)
                .put("ReleaseNotes", "Fixes").put("UpdateUrl", storeUrl).put("DirectDownloadUrl", directUrl)
                .put("IsDirectDownload", !directUrl.isEmpty()).put("StoreType", directUrl.isEmpty() ? "store" : "direct");
        server = Tls.server();
        server.createContext("/api/sp/exec", this::handle);
        server.start();
        Tls.trust();
    }

    public String address() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/api/sp/exec";
    }

    public void stop() {
        server.stop(0);
    }

    /** The parameters of every call to one procedure, oldest first. */
    public JSONArray calls(String procedure) throws Exception {
        JSONArray found = new JSONArray();
        for (JSONObject call : calls) {
            if (call.has(procedure)) {
                found.put(call.getJSONObject(procedure).getJSONObject("params"));
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            calls.add(request);
            Iterator<String> keys = request.keys();
            String procedure = keys.next();
            JSONObject params = request.getJSONObject(procedure).getJSONObject("params");
            JSONObject answer;
            switch (procedure) {
                case "app_api_public_projectlicense_status":
                    answer = new JSONObject().put("IsError", false).put("Items", new JSONArray().put(new JSONObject()
                            .put("Status", "Active").put("ProjectStatus", "Disabled").put("AppAccessible", false)));
                    break;
                case "app_api_public_appversion_check":
                    answer = new JSONObject().put("IsError", false).put("Items", new JSONArray().put(new JSONObject(latest.toString())
                            .put("UpdateAvailable", latest.getInt("TargetVersionCode") > params.optInt("AppVersionCode", 0))));
                    break;
                default:
                    answer = new JSONObject().put("IsError", false).put("StatusCode", "Success");
                    break;
            }
            Tls.respond(exchange, 200, new JSONObject().put(procedure, answer));
        } catch (Exception bad) {
            Tls.respond(exchange, 400, new JSONObject());
        }
    }
}
