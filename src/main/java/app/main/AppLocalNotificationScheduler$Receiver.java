package app.main;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public final class AppLocalNotificationScheduler$Receiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String id;
        // On API 33+, nothing is posted unless POST_NOTIFICATIONS is granted (0 is
        // PERMISSION_GRANTED).
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != 0) return;
        id = intent.getStringExtra("id");
        NotificationManager nm = (NotificationManager) context.getSystemService("notification");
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
