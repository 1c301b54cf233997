/*
 * Turns server license responses into LicenseStatus values, stores them in private preferences,
 * and acknowledges applied cache versions over HTTP. parseLicense and parseBlock map server fields
 * and status codes to either a banner state or a blocked state, falling back to string resources
 * and a default terms URL. saveLicense stores the result and posts a DispatchRunnable to the main
 * thread, and loadLicense rebuilds the status without its cache rule. The two constructors fill
 * different fields. Only the second sets prefs, listener and executor, which saveLicense,
 * loadLicense, installationId and postCacheAck rely on, while the first sets the WebView and
 * billing objects.
 */
package app.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import ir.sanamgallery.app.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class LicenseManager {
    private static final String PROJECT = "example-project";
    private static final String PACKAGE = "com.example.app";
    /**
     * Main-looper handler, so saveLicense dispatches on the UI thread from any calling thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Context context;
    public WebView webView;
    public BillingCatalog billingBridge;
    public StoreBillingEngineImpl billingEngine;
    public SharedPreferences prefs;
    public MainPageController listener;
    public ExecutorService executor;

    public LicenseManager(MainActivity activity, WebView webView, BillingCatalog billingBridge,
                          StoreBillingEngineImpl billingEngine) {
        // Here context is the activity itself, while the other constructor keeps the application
        // context.
        context = activity;
        this.webView = webView;
        this.billingBridge = billingBridge;
        this.billingEngine = billingEngine;
    }

    public LicenseManager(MainActivity activity, MainPageController listener) {
        // Each instance made this way owns its own single-thread executor, so tasks submitted
        // through it run one after another.
        executor = Executors.newSingleThreadExecutor();
        context = activity.getApplicationContext();
        this.listener = listener;
        prefs = activity.getSharedPreferences("appbuilder_license_v2", Context.MODE_PRIVATE);
    }

    /**
     * Builds {"ok":false,"code":code,"message":message}, turning a null message into an empty
     * string.
     */
    public static JSONObject errorJson(String code, String message) {
        try {
            JSONObject object = new JSONObject();
            object.put("ok", false);
            object.put("code", code);
            object.put("message", message == null ? "" : message);
            return object;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Wraps a result with the request id. A null result becomes an INTERNAL error object instead
     * of a missing result.
     */
    public static JSONObject resultEnvelope(String id, JSONObject result) {
        try {
            return new JSONObject().put("id", id)
                    .put("result", result == null ? errorJson("INTERNAL", "Empty billing result.") : result);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public LicenseStatus parseBlock(JSONObject result) {
        // Only a StatusCode of NotFound, in any letter case, yields a status: "notfound" matches,
        // while "Found" or a missing code returns null.
        if (!"NotFound".equalsIgnoreCase(result.optString("StatusCode", ""))) return null;
        String rawMessage = result.optString("StatusMessage", "");
        // A blank or whitespace-only StatusMessage is replaced by the removed-app string resource.
        // A non-blank message is kept untrimmed.
        String message = rawMessage.trim().isEmpty() ? context.getString(R.string.app_blocked_removed_message) : rawMessage;
        return new LicenseStatus(false, "", "", "", 24, null, true,
                context.getString(R.string.app_blocked_removed_title), message,
                "https://portal.example/#/terms");
    }

    /**
     * Runs the POST on the calling thread, so it must not be called on the main thread. It sends
     * {app_api_public_projectcache_ack:{Page:1,PageSize:1,params}} to the gateway and ignores the
     * answer. Every failure is swallowed, so the caller never learns whether the ack arrived.
     */
    public void postCacheAck(long version) {
        HttpURLConnection connection = null;
        try {
            JSONObject params = new JSONObject()
                    .put("ProjectCode", PROJECT).put("PackageName", PACKAGE)
                    .put("InstallationId", installationId()).put("CacheVersion", version);
            JSONObject body = new JSONObject().put("app_api_public_projectcache_ack", new JSONObject()
                    .put("Page", 1).put("PageSize", 1).put("params", params));
            connection = (HttpURLConnection) new URL(ServerSettings.gateway()).openConnection();
            connection.setRequestMethod("POST"); connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
            connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream o = connection.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            // Reading the response code forces the request out and waits for the reply; the code
            // itself is not used.
            connection.getResponseCode();
        } catch (Exception ignored) {
        } finally {
            // Releases the connection on both success and failure.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Missing fields default to the unblocked values: Status and ProjectStatus Active, and
     * AppAccessible true.
     */
    public LicenseStatus parseLicense(JSONObject license) {
        String status = license.optString("Status", "Active");
        String projectStatus = license.optString("ProjectStatus", "Active");
        boolean available = license.optBoolean("AppAccessible", true);
        CacheRule cacheInfo = new CacheRule(license.optLong("CacheVersion", 0),
                license.optString("CachePurgeScope", "NONE"), license.optJSONArray("CachePurgeUrls"));
        // Blocks when Status is Suspended, AppAccessible is false, or ProjectStatus is Archived or
        // Deleted, all compared case-insensitively. Branch order decides the text: Suspended wins
        // over Archived, and Archived over the generic text. Example: Status "Active",
        // AppAccessible false and ProjectStatus "Archived" give the archived title and message.
        if ("Suspended".equalsIgnoreCase(status) || !available
                || "Archived".equalsIgnoreCase(projectStatus)
                || "Deleted".equalsIgnoreCase(projectStatus)) {
            String defaultUrl = "https://portal.example/#/terms";
            // Takes the first non-blank of BlockUrl, BannerUrl, TermsUrl, then the default terms
            // URL, trimmed.
            String blockUrl = firstNonBlank(
                    license.optString("BlockUrl", ""),
                    license.optString("BannerUrl", ""),
                    license.optString("TermsUrl", ""),
                    defaultUrl);
            if ("Suspended".equalsIgnoreCase(status)) {
                // Only the suspended case lets the server override the title and text. Block
                // fields are preferred over Banner fields, with resource strings last.
                return new LicenseStatus(false, "", "", "", 24, null, true,
                        firstNonBlank(
                                license.optString("BlockTitle", ""),
                                license.optString("BannerTitle", ""),
                                context.getString(R.string.app_blocked_suspended_title)),
                        firstNonBlank(
                                license.optString("BlockText", ""),
                                license.optString("BannerText", ""),
                                context.getString(R.string.app_blocked_suspended_message)),
                        firstNonBlank(license.optString("BlockUrl", ""), blockUrl));
            }
            if ("Archived".equalsIgnoreCase(projectStatus)) {
                return new LicenseStatus(false, "", "", "", 24, null, true,
                        context.getString(R.string.app_blocked_archived_title),
                        context.getString(R.string.app_blocked_archived_message), blockUrl);
            }
            // Reached for Deleted projects, and for AppAccessible false with neither suspension
            // nor archive.
            return new LicenseStatus(false, "", "", "", 24, null, true,
                    context.getString(R.string.app_blocked_disabled_title),
                    context.getString(R.string.app_blocked_disabled_message), blockUrl);
        }
        // Unblocked status; only this branch carries the cache rule, since blocked ones pass null.
        // Banner texts fall back to resources only when a key is absent, so an empty string is
        // kept. A BannerDismissHours of 0 becomes 1 in LicenseStatus.
        return new LicenseStatus(
                license.optBoolean("ShowBanner", false),
                license.optString("BannerTitle", context.getString(R.string.license_banner_default_title)),
                license.optString("BannerText", context.getString(R.string.license_banner_default_text)),
                license.optString("BannerUrl", "https://portal.example/#/terms"),
                license.optInt("BannerDismissHours", 24),
                cacheInfo,
                false,
                "",
                "",
                "");
    }

    /**
     * Stamps checked_at with wall-clock milliseconds. cacheInfo is not stored, so loadLicense
     * always returns it as null.
     */
    public void saveLicense(LicenseStatus value) {
        prefs.edit()
                .putLong("checked_at", System.currentTimeMillis())
                .putBoolean("show", value.show).putString("title", value.title)
                .putString("message", value.message).putString("url", value.url)
                .putInt("dismiss_hours", value.dismissHours)
                .putBoolean("blocked", value.blocked).putString("block_title", value.blockTitle)
                .putString("block_message", value.blockMessage).putString("block_url", value.blockUrl)
                .apply();
        // Dispatches on the main looper after the values are written to preferences.
        handler.post(new DispatchRunnable(this, value, 1));
    }

    public LicenseStatus loadLicense() {
        // Null means no status was saved: neither the show nor the blocked key exists.
        if (!prefs.contains("show") && !prefs.contains("blocked")) return null;
        // Missing keys fall back to not shown, not blocked, 24 hours and the default terms URL.
        return new LicenseStatus(prefs.getBoolean("show", false), prefs.getString("title", ""),
                prefs.getString("message", ""), prefs.getString("url", "https://portal.example/#/terms"),
                prefs.getInt("dismiss_hours", 24), null, prefs.getBoolean("blocked", false),
                prefs.getString("block_title", ""), prefs.getString("block_message", ""),
                prefs.getString("block_url", "https://portal.example/#/terms"));
    }

    public static String firstNonBlank(String... values) {
        // Returns the first argument with text, trimmed. For example, ("  ", " a ") gives "a", and
        // all-blank or null input gives "".
        for (String value : values) if (value != null && !value.trim().isEmpty()) return value.trim();
        return "";
    }

    /**
     * Returns the cached id, or derives one once and caches it. With a usable ANDROID_ID it is a
     * name-based (MD5, version 3) UUID of that value, which stays the same while the device id
     * does; when ANDROID_ID is null or empty it is random. This id is separate from
     * BehaviorTracker's, which lives in a different preferences file.
     */
    public String installationId() {
        String value = prefs.getString("installation_id", null);
        if (value != null) return value;
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        value = androidId == null || androidId.isEmpty()
                ? UUID.randomUUID().toString()
                : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
        prefs.edit().putString("installation_id", value).apply();
        return value;
    }
}
