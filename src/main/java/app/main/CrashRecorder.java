/*
 * Acts as the uncaught-exception handler and records a short crash summary, then hands the
 * exception on. The summary is written only when the diagnostics preferences hold consent set to
 * true. It stores the time, the thread name, whether that thread is the main thread, and the
 * exception class name as JSON under lastCrash. Any recording error is swallowed, and the previous
 * handler is then called if one was given.
 */
package app.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;

public final class CrashRecorder implements Thread.UncaughtExceptionHandler {
  public final Context context;
  public final Thread.UncaughtExceptionHandler previousHandler;

  public CrashRecorder(
    Context context,
    Thread.UncaughtExceptionHandler previousHandler
  ) {
    this.context = context;
    this.previousHandler = previousHandler;
  }

  @Override
  public final void uncaughtException(Thread thread, Throwable throwable) {
    try {
      SharedPreferences prefs = context.getSharedPreferences(
        "appbuilder_diagnostics",
        Context.MODE_PRIVATE
      );
      if (prefs.getBoolean("consent", false)) {
        JSONObject payload = new JSONObject()
          .put("timestamp", System.currentTimeMillis())
          .put(
            "thread",
            (thread == null ? "" : thread.getName()).substring(0, Math.min(80, (thread == null ? "" : thread.getName()).length()))
          )
          .put("mainThread", thread == Looper.getMainLooper().getThread())
          .put(
            "exceptionType",
            (
              throwable == null
                ? "unknown"
                : throwable.getClass().getName()
            ).substring(
              0,
              Math.min(
                160,
                (
                  throwable == null
                    ? "unknown"
                    : throwable.getClass().getName()
                ).length()
              )
            )
          );
        // commit writes synchronously, so the record is stored before the previous handler is
        // called.
        prefs.edit().putString("lastCrash", payload.toString()).commit();
      }
    } catch (Exception ignored) {
    }
    if (previousHandler != null) {
      previousHandler.uncaughtException(thread, throwable);
    }
  }
}
