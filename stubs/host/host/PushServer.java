package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

/**
 * Stand-in for the push server: an https server on 127.0.0.1. POST /enroll issues a broker
 * credential for the installation in the request (client id, password, its own topic, 30 days);
 * POST /status keeps the push status reports. send() publishes a push to an installation's topic
 * on the MQTT broker (Debian's mosquitto on 127.0.0.1).
 */
public final class PushServer {
    private final HttpsServer server;
    private final String broker;
    public final Map<String, JSONObject> enrolled = new ConcurrentHashMap<>();
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    public PushServer(String broker) throws Exception {
        this.broker = broker;
        server = Tls.server();
        server.createContext("/enroll", this::enroll);
        server.createContext("/status", this::status);
        server.start();
        Tls.trust();
    }

    public String address() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Publishes one push to the installation's topic. */
    public void send(String installationId, JSONObject push) throws Exception {
        MqttClient client = new MqttClient(broker, "push-server-" + System.nanoTime(), new MemoryPersistence());
        client.connect();
        try {
            MqttMessage message = new MqttMessage(push.toString().getBytes(StandardCharsets.UTF_8));
            message.setQos(1);
            client.publish(enrolled.get(installationId).getString("Topic"), message);
        } finally {
            client.disconnect();
            client.close();
        }
    }

    private void enroll(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String installation = request.getString("InstallationId");
            byte[] secret = new byte[12];
            new SecureRandom().nextBytes(secret);
            JSONObject credential = new JSONObject()
                    .put("ClientId", "device-" + installation)
                    .put("Password", java.util.HexFormat.of().formatHex(secret))
                    .put("Topic", "push/" + installation)
                    .put("ExpiresAt", System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
            enrolled.put(installation, credential);
            Tls.respond(exchange, 200, credential);
        } catch (Exception bad) {
            Tls.respond(exchange, 400, new JSONObject());
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        try {
            reports.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            Tls.respond(exchange, 200, new JSONObject());
        } catch (Exception bad) {
            Tls.respond(exchange, 400, new JSONObject());
        }
    }
}
