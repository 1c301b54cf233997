package app.main;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;

/**
 * The application. WorkManager starts on first use with the configuration given here.
 */
public final class App extends Application implements Configuration.Provider {
    @Override
    public final void onCreate() {
        super.onCreate();
        // Install the crash handler only once per process.
        if (RuntimeFlags.appLocked.compareAndSet(false, true)) {
            Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Context appContext = this.getApplicationContext();
            Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(appContext, defaultHandler));
        }

        AppRuntime.initialize(this);
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
