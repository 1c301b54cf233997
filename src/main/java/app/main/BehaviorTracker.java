/*
 * Queues analytics events as JSON in a shared-preferences outbox and reports the stored consent
 * state. track normalizes the event name, refuses it unless a consent flag is saved, and sanitizes
 * its properties. It then appends a timestamped event to the outbox, dropping the oldest beyond
 * 100, and hands a BackgroundTask to one single-thread executor that every tracker in the process
 * shares. track, readOutbox and writeOutbox all synchronize on the tracker, so outbox
 * read-modify-write steps through one instance do not interleave. The consent flag and level are
 * read here but never written in this class.
 */
package app.main;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores named events in a preference-backed outbox only while consent is saved, and holds the
 * open usage session of the activity.
 */
public final class BehaviorTracker {
    private static final String PREFS_NAME = "motomg_usage";
    private static final String INSTALLATION_KEY = "installation_id";
    private static final String BEHAVIOR_CONSENT_KEY = "behavior_consent";
    private static final String BEHAVIOR_LEVEL_KEY = "behavior_consent_level";
    private static final String CUSTOMER_REFERENCE_KEY = "customer_reference";
    private static final String OUTBOX_KEY = "behavior_outbox";
    /**
     * Outbox capacity: when 100 events are stored, track removes index 0 before appending, so the
     * count stays at 100.
     */
    private static final int MAX_QUEUE = 100;
    /**
     * The counter is incremented before the test, so the 31st key makes the whole property set
     * invalid.
     */
    private static final int MAX_PROPERTIES = 30;
    /**
     * Compared with the character length of the serialized sanitized copy, not its encoded byte
     * count.
     */
    private static final int MAX_PROPERTIES_BYTES = 4000;
    public Context context;
    public ExecutorService executor;
    public String installationId;
    /** Start of the open usage session (elapsedRealtime), 0 while none is open. */
    public long ttlMillis;
    /** Id of the open usage session, null while none is open. */
    public Object pendingTasks;

    /** One sender per process, so two trackers never send the same outbox head at once. */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    /**
     * Loads the installation id from preferences, or creates a random UUID once and stores it.
     * apply() updates the in-memory preferences at once, so a tracker created right after sees the
     * same id before the disk write ends.
     */
    public BehaviorTracker(Context activity) {
        // Every tracker shares the static single-thread SENDER, so submitted tasks run one at a
        // time in submission order.
        executor = SENDER;
        // Keeps the application context rather than the activity passed in.
        context = activity.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saved = prefs.getString(INSTALLATION_KEY, null);
        if (saved == null) {
            saved = UUID.randomUUID().toString();
            prefs.edit().putString(INSTALLATION_KEY, saved).apply();
        }
        installationId = saved;
    }

    /**
     * Returns {queued:true, eventId} once the event is stored. Otherwise it returns an errorResult
     * whose code names the first failed check, in this order: bad name, missing consent, bad
     * properties, then a JSON or executor failure.
     */
    public synchronized JSONObject track(String rawName, JSONObject properties) {
        // Example: " Page.View " becomes "page.view" and matches, while "_x" fails because the
        // first character must be a letter or digit. Names may be at most 80 characters, and null
        // becomes "" and fails.
        String name = rawName == null ? "" : rawName.trim().toLowerCase(Locale.ROOT);
        if (!name.matches("[a-z0-9][a-z0-9_.-]{0,79}"))
            return errorResult("INVALID_EVENT_NAME");
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Consent defaults to false, so an absent flag rejects every event.
        if (!prefs.getBoolean(BEHAVIOR_CONSENT_KEY, false))
            return errorResult("ANALYTICS_CONSENT_REQUIRED");
        // Null properties are treated as an empty object and pass.
        JSONObject safeProperties = sanitizeProperties(properties);
        if (safeProperties == null)
            return errorResult("INVALID_EVENT_PROPERTIES");
        try {
            // An unreadable stored outbox comes back empty, so the save below replaces it.
            JSONArray outbox = readOutbox();
            // Drops the oldest event once the outbox is full.
            if (outbox.length() >= MAX_QUEUE)
                outbox.remove(0);
            // A new formatter per call, since SimpleDateFormat is not thread-safe. It renders the
            // current time in UTC, to the second, with a literal Z suffix.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Properties are stored as a JSON string inside the event. The consent level falls
            // back to "Analytics" when none is saved.
            JSONObject event = new JSONObject()
                    .put("EventId", UUID.randomUUID().toString())
                    .put("EventName", name)
                    .put("OccurredAtUtc", format.format(new Date()))
                    .put("PropertiesJson", safeProperties.toString())
                    .put("ConsentLevel", prefs.getString(BEHAVIOR_LEVEL_KEY, "Analytics"));
            outbox.put(event);
            // apply() updates the in-memory value first, so a later readOutbox sees the event even
            // before the disk write finishes.
            prefs.edit().putString(OUTBOX_KEY, outbox.toString()).apply();
            // Submitted only after the event is saved, so anything the task reads from preferences
            // already includes it.
            executor.execute(new BackgroundTask(8, this));
            return new JSONObject().put("queued", true).put("eventId", event.optString("EventId"));
        } catch (Exception e) {
            return errorResult("EVENT_QUEUE_FAILED");
        }
    }

    /**
     * Reports the consent flag, the level, whether a non-empty customer reference is stored, and
     * the outbox size. A JSON failure yields an empty object.
     */
    public synchronized JSONObject getConsentStatus() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            return new JSONObject()
                    .put("consent", prefs.getBoolean(BEHAVIOR_CONSENT_KEY, false))
                    .put("consentLevel", prefs.getString(BEHAVIOR_LEVEL_KEY, "Analytics"))
                    .put("identified", !prefs.getString(CUSTOMER_REFERENCE_KEY, "").isEmpty())
                    .put("queued", readOutbox().length());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Returns a copy holding only allowed keys and primitive values, or null when a key, a value type,
     * the key count or the serialized size is not allowed.
     */
    public static JSONObject sanitizeProperties(JSONObject properties) {
        try {
            JSONObject source = properties == null ? new JSONObject() : properties;
            JSONObject safe = new JSONObject();
            Iterator<String> keys = source.keys();
            int count = 0;
            while (keys.hasNext()) {
                String key = keys.next();
                // One bad key rejects the whole set rather than being skipped. Keys must be 1 to
                // 40 letters, digits, underscores, dots or hyphens.
                if (!key.matches("[a-zA-Z0-9_.-]{1,40}") || ++count > MAX_PROPERTIES)
                    return null;
                Object value = source.opt(key);
                // Nested objects and arrays are rejected, so only strings, numbers, booleans and
                // JSON null are copied.
                if (value != null && value != JSONObject.NULL
                        && !(value instanceof String)
                        && !(value instanceof Number)
                        && !(value instanceof Boolean))
                    return null;
                safe.put(key, value == null ? JSONObject.NULL : value);
            }
            return safe.toString().length() <= MAX_PROPERTIES_BYTES ? safe : null;
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized JSONArray readOutbox() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The outbox is one JSON array string, read as "[]" when absent.
            return new JSONArray(prefs.getString(OUTBOX_KEY, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Replaces the stored outbox. The lock is shared with track, so this write cannot land between
     * track's read and its save on the same instance.
     */
    public synchronized void writeOutbox(JSONArray array) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(OUTBOX_KEY, array.toString()).apply();
    }

    /**
     * Failure shape used by track: {"queued":false,"errorCode":code}.
     */
    public static JSONObject errorResult(String code) {
        try {
            return new JSONObject().put("queued", false).put("errorCode", code);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
