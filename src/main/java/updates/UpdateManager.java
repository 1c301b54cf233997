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
public final class UpdateManager {
    public final MainActivity activity;
    public final MainPageController page;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final SharedPreferences preferences;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Set on the main thread from a check's start until its answer is applied. */
    private boolean checking;

    public UpdateManager(MainActivity activity, MainPageController page) {
        this.activity = activity;
        this.page = page;
        this.preferences = activity.getSharedPreferences("appbuilder_update_v1", Context.MODE_PRIVATE);
    }

    /**
     * One check at a time: a check called while another is on its way (onCreate, then onResume)
     * does nothing. The stored answer is applied only when no new one comes back, so a check
     * shows one prompt.
     */
    public void check() {
        if (checking) {
            return;
        }
        checking = true;
        UpdateInfo cached = activity.loadUpdateInfo();
        long checkedAt = preferences.getLong("checked_at", 0L);
        executor.execute(() -> {
            if (System.currentTimeMillis() - checkedAt >= 900000L) {
                new BackgroundTask(7, this).run();
            }
            boolean answered = preferences.getLong("checked_at", 0L) != checkedAt;
            handler.post(() -> {
                if (!answered && cached != null) {
                    new ActionRunnable(8, this, cached).run();
                }
                checking = false;
            });
        });
    }
}
