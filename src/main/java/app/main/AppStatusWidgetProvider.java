/*
 * Fills every home-screen widget instance with the app name and a fixed ready status, and makes a
 * tap anywhere on it open MainActivity.
 */
package app.main;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import ir.sanamgallery.app.R;

public final class AppStatusWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        Intent launch = new Intent(context, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // One PendingIntent with request code 0 is shared by all instances; FLAG_IMMUTABLE is
        // required for PendingIntents on newer Android releases.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Each id gets its own RemoteViews, built with identical content, because updateAppWidget
        // takes one view tree per widget.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_app_status);
            views.setTextViewText(R.id.widget_title, context.getString(R.string.app_name));
            views.setTextViewText(R.id.widget_status, context.getString(R.string.widget_status_ready));
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);
            manager.updateAppWidget(appWidgetId, views);
        }
    }
}
