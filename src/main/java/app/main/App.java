package app.main;

import android.app.Application;
import android.content.Context;

public final class App extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        // Install the crash handler only once per process.
        if (RuntimeFlags.flag.compareAndSet(false, true)) {
            Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Context appContext = this.getApplicationContext();
            Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(appContext, defaultHandler));
        }

        AppRuntime.initialize(this);
    }
}
