/*
 * Schedules, lists and cancels one-shot local notifications from JSON payloads. schedule records
 * an entry and sets an RTC_WAKEUP alarm whose PendingIntent carries the id, title and body to
 * Receiver; Receiver posts the notification and then calls markDelivered to drop the entry. The
 * pending list is a JSON array string in shared preferences. Every method that reads or rewrites
 * it is synchronized on the class, so the read-modify-write steps of schedule, cancel and
 * markDelivered do not interleave within the process. Alarms and entries are matched by id, and
 * the alarm's request code is the id's hashCode.
 */
package app.main;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local notifications: each one is an alarm that wakes AppLocalNotificationScheduler.Receiver at
 * its time, and stays in the pending list (prefs appbuilder_local_notifications) until it is shown
 * or cancelled.
 */
public final class AppLocalNotificationScheduler {
    private static final String PREFS = "appbuilder_local_notifications";

    private AppLocalNotificationScheduler() {
    }

    /**
     * payload: id (optional), title, body, and the time as epoch ms "at" or as "delayMs" from now.
     */
    public static synchronized JSONObject schedule(Context context, JSONObject payload) throws JSONException {
        String title = payload.optString("title", "").trim();
        if (title.isEmpty()) {
            throw new IllegalArgumentException("A notification title is required.");
        }
        String id = payload.optString("id", "").trim();
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        // An "at" key wins over delayMs, and a negative delay counts as 0. So delayMs 5000 gives
        // now + 5000 ms, and delayMs -10 fires at once.
        long at = payload.has("at") ? payload.getLong("at") : System.currentTimeMillis() + Math.max(0L, payload.optLong("delayMs", 0L));
        // Cancelling first removes any earlier entry and alarm with the same id, so rescheduling
        // an id replaces it rather than adding a second entry.
        cancel(context, id);
        JSONObject entry = new JSONObject().put("id", id).put("title", title).put("body", payload.optString("body", "")).put("at", at);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.set is not an exact alarm on API 19 and above, so delivery may come later
        // than at.
        alarms.set(AlarmManager.RTC_WAKEUP, at, alarmIntent(context, entry));
        JSONArray pending = listPending(context);
        pending.put(entry);
        savePending(context, pending);
        return new JSONObject().put("id", id).put("scheduled", true).put("at", at);
    }

    public static synchronized JSONObject cancel(Context context, String id) throws JSONException {
        JSONArray pending = listPending(context);
        JSONArray kept = new JSONArray();
        boolean found = false;
        // Every entry with the id is removed and its alarm cancelled; the other entries are copied
        // into kept in their order.
        for (int index = 0; index < pending.length(); index++) {
            JSONObject entry = pending.getJSONObject(index);
            if (entry.optString("id").equals(id)) {
                found = true;
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent(context, entry));
            } else {
                kept.put(entry);
            }
        }
        // The list is written back even when nothing matched; cancelled is then false and no alarm
        // was touched.
        savePending(context, kept);
        return new JSONObject().put("id", id).put("cancelled", found);
    }

    public static synchronized JSONArray listPending(Context context) {
        try {
            // When nothing has been saved yet, the list reads as an empty array.
            return new JSONArray(prefs(context).getString("pending", "[]"));
        } catch (JSONException broken) {
            // Stored text that is not a JSON array also reads as empty, so the next save
            // overwrites it.
            return new JSONArray();
        }
    }

    public static synchronized void savePending(Context context, JSONArray pending) {
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so a
        // following listPending in this process sees the new list.
        prefs(context).edit().putString("pending", pending.toString()).apply();
    }

    /**
     * A shown notification leaves the pending list.
     */
    public static synchronized void markDelivered(Context context, String id) throws JSONException {
        JSONArray pending = listPending(context);
        JSONArray kept = new JSONArray();
        for (int index = 0; index < pending.length(); index++) {
            // A null id matches no entry, so a Receiver call without an id leaves the list
            // unchanged.
            if (!pending.getJSONObject(index).optString("id").equals(id)) {
                kept.put(pending.getJSONObject(index));
            }
        }
        savePending(context, kept);
    }

    private static PendingIntent alarmIntent(Context context, JSONObject entry) {
        String id = entry.optString("id");
        Intent intent = new Intent(context, Receiver.class)
                .putExtra("id", id)
                .putExtra("title", entry.optString("title"))
                .putExtra("body", entry.optString("body"));
        // PendingIntent identity ignores extras, so the same component and request code let cancel
        // find the alarm again. FLAG_UPDATE_CURRENT puts the newest title and body in place.
        return PendingIntent.getBroadcast(context, id.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static final class Receiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String id;
            // On API 33+, nothing is posted unless POST_NOTIFICATIONS is granted (0 is
            // PERMISSION_GRANTED).
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != 0) return;
            id = intent.getStringExtra("id");
            NotificationManager nm = (NotificationManager) context.getSystemService("notification");
            // Without a notification service nothing is posted, and the entry stays in the pending
            // list.
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= 26) {
                // API 26+ needs the channel before notify; importance 3 is IMPORTANCE_DEFAULT.
                nm.createNotificationChannel(new NotificationChannel("appbuilder_local", "AppBuilder notifications", 3));
            }
            Intent launch = new Intent(context, MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP.
            launch.addFlags(67108864);
            // The same id yields the same request code and notification id, so it replaces its earlier
            // notification; every null id shares 0.
            int reqCode = id == null ? 0 : id.hashCode();
            // FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT.
            PendingIntent pi = PendingIntent.getActivity(context, reqCode, launch, 201326592);
            NotificationCompat.Builder b = new NotificationCompat.Builder(context, "appbuilder_local");
            b.setSmallIcon(android.R.drawable.ic_dialog_info);
            b.setContentTitle(intent.getStringExtra("title"));
            b.setContentText(intent.getStringExtra("body"));
            // Auto-cancel removes the notification once it is tapped, and the tap opens
            // MainActivity through pi.
            b.setAutoCancel(true);
            b.setContentIntent(pi);
            int notifId = id != null ? id.hashCode() : 0;
            nm.notify(notifId, b.build());
            try {
                // Runs only after notify, so delivery is recorded once shown.
                AppLocalNotificationScheduler.markDelivered(context, id);
            } catch (Exception e) {
                // Failure here must not affect the shown notification.
            }
        }
    }
}
