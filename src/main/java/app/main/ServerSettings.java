package app.main;

/**
 * Addresses of the outside servers. Each keeps the app's own default; a JVM system property of
 * the same name (set by a run or a test) points it at another machine.
 */
public final class ServerSettings {
    private ServerSettings() {
    }

    /** The maker's gateway (license, cache ack, version check, behavior events). */
    public static String gateway() {
        return System.getProperty("app.gateway", "https://gateway.example/api/sp/exec");
    }

    /** The usage gateway (usage sessions). */
    public static String usageGateway() {
        return System.getProperty("app.usageGateway", "https://apigateway.example/api/sp/exec");
    }

    /** The push server: device enrollment and push status reports. */
    public static String pushServer() {
        return System.getProperty("app.pushServer", "https://push.example/api");
    }

    /** The MQTT broker the push service connects to. */
    public static String pushBroker() {
        return System.getProperty("app.pushBroker", "ssl://push.example:8883");
    }
}
