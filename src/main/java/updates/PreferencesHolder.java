package updates;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.main.ActionRunnable;
import app.main.BackgroundTask;
import app.main.MainActivity;
import app.main.MainPageController;
import app.main.UpdateInfo;

/**
 * The update manager: applies the last stored version check (prefs appbuilder_update_v1) to the
 * page controller, and asks the gateway again when that answer is older than 15 minutes.
 */
public final class PreferencesHolder {
    public final MainActivity activity;
    public final MainPageController page;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final SharedPreferences preferences;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public PreferencesHolder(MainActivity activity, MainPageController page) {
        this.activity = activity;
        this.page = page;
        this.preferences = activity.getSharedPreferences("appbuilder_update_v1", Context.MODE_PRIVATE);
    }

    public void check() {
        UpdateInfo cached = activity.loadUpdateInfo();
        if (cached != null) {
            handler.post(new ActionRunnable(8, this, cached));
        }
        if (System.currentTimeMillis() - preferences.getLong("checked_at", 0L) >= 900000L) {
            executor.execute(new BackgroundTask(7, this));
        }
    }
}
