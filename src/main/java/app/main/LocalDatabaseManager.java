/*
 * Runs page-supplied SQL against a SQLite file whose folder depends on the backup setting.
 * handleOperation is the single entry point. It rejects calls unless both the localDatabase
 * capability and the storage config are active, opens the database lazily, and then dispatches by
 * method name, turning SQLite errors into non-retryable DB_SQL_ERROR. Each open also ensures a
 * one-row deployment state table, which status reads. The database field is shared across calls,
 * and the shown methods take no lock.
 */
package app.main;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's local SQLite database (appbuilder_local.db, the file the offline sync engine shares).
 * localDatabase.execute runs a statement, localDatabase.query returns rows, localDatabase.status
 * reports the state. Work runs on executor; replies go back through mainHandler.
 */
public final class LocalDatabaseManager {
    public final Context context;
    public final AppNativeConfig config;
    public final NativeLocalDbConfig storageConfig;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until the first openDatabase. readDeploymentStatus and checkDatabase assume it
     * has already been opened.
     */
    public SQLiteDatabase database;

    public LocalDatabaseManager(MainActivity activity, AppNativeConfig config) {
        this.context = activity.getApplicationContext();
        this.config = config;
        this.storageConfig = NativeLocalDbConfig.load(activity);
    }

    public void openDatabase() {
        // An open connection is reused, and a closed one is opened again.
        if (database != null && database.isOpen()) return;
        // The same place as the offline sync engine's database.
        File directory = storageConfig.includeInBackup
                ? context.getDatabasePath("appbuilder_local.db").getParentFile()
                : new File(context.getNoBackupFilesDir(), "localdb");
        // mkdirs returns false when the folder already exists, so existence is checked first and
        // only a real failure aborts the open.
        if (!directory.exists() && !directory.mkdirs())
            throw new IllegalStateException("Local database directory could not be created.");
        database = SQLiteDatabase.openOrCreateDatabase(new File(directory, "appbuilder_local.db"), null);
        // quotaMb is in megabytes. For example, 50 gives 50 × 1024 × 1024 = 52,428,800 bytes. The
        // long literal keeps quotas of 2048 MB and above from overflowing int.
        database.setMaximumSize(storageConfig.quotaMb * 1024L * 1024L);
        // Runs on every open but keeps an existing table, so stored status rows survive.
        database.execSQL("CREATE TABLE IF NOT EXISTS __ab_deployment_state ("
                + "id INTEGER PRIMARY KEY NOT NULL,"
                + "status TEXT NOT NULL,"
                + "deployment_uid TEXT,"
                + "last_error TEXT)");
        // Row 1 is seeded as "idle" only once, because INSERT OR IGNORE leaves an existing row and
        // its status untouched.
        database.execSQL("INSERT OR IGNORE INTO __ab_deployment_state(id,status) VALUES(1,?)", new Object[] {"idle"});
    }

    public String readDeploymentStatus() {
        try (Cursor cursor = database.rawQuery("SELECT status FROM __ab_deployment_state WHERE id=1", null)) {
            // A missing row also reads as idle.
            return cursor.moveToFirst() ? cursor.getString(0) : "idle";
        }
    }

    /**
     * Throws when SQLite's integrity check finds a problem.
     */
    public void checkDatabase() {
        // quick_check returns the single row "ok" when it finds no problem. Any other first row,
        // or no row at all, counts as failure.
        try (Cursor cursor = database.rawQuery("PRAGMA quick_check", null)) {
            if (!cursor.moveToFirst() || !"ok".equalsIgnoreCase(cursor.getString(0))) {
                throw new IllegalStateException("Local database integrity check failed.");
            }
        }
    }

    public JSONObject handleOperation(String method, JSONObject payload) throws NativeException, JSONException {
        // Both switches must be on. The resulting error is marked non-retryable.
        if (!config.isCapabilityEnabled("localDatabase") || !storageConfig.isActive()) {
            throw new NativeException("DB_DISABLED", "The local database is not enabled for this app.", false);
        }
        openDatabase();
        switch (method) {
            case "localDatabase.execute": {
                try {
                    // execSQL binds the parameters and returns nothing, so only success is
                    // reported.
                    database.execSQL(statement(payload), arguments(payload));
                } catch (SQLException error) {
                    throw new NativeException("DB_SQL_ERROR", String.valueOf(error.getMessage()), false);
                }
                return ResponseFactory.success(new JSONObject().put("executed", true));
            }
            case "localDatabase.query": {
                JSONArray rows = new JSONArray();
                // rawQuery binds only strings, so each parameter is passed as its text form; a
                // number 5 is bound as "5".
                try (Cursor cursor = database.rawQuery(statement(payload), strings(arguments(payload)))) {
                    while (cursor.moveToNext()) {
                        JSONObject row = new JSONObject();
                        for (int column = 0; column < cursor.getColumnCount(); column++) {
                            // Columns with duplicate names, for example from a join, overwrite
                            // earlier ones in the row object, so the last one wins.
                            row.put(cursor.getColumnName(column), value(cursor, column));
                        }
                        rows.put(row);
                    }
                } catch (SQLException error) {
                    throw new NativeException("DB_SQL_ERROR", String.valueOf(error.getMessage()), false);
                }
                return ResponseFactory.success(new JSONObject().put("rows", rows).put("count", rows.length()));
            }
            case "localDatabase.status":
                return ResponseFactory.success(new JSONObject()
                        .put("open", database.isOpen())
                        .put("deploymentStatus", readDeploymentStatus()));
            default:
                // Unknown methods are reported as retryable, unlike the disabled and SQL errors.
                throw new NativeException("DB_INVALID_REQUEST", "This local database operation is not available.", true);
        }
    }

    private static String statement(JSONObject payload) throws NativeException {
        // A missing sql key reads as empty and is rejected after trimming, as is whitespace-only
        // SQL.
        String sql = payload.optString("sql", "").trim();
        if (sql.isEmpty()) {
            throw new NativeException("DB_INVALID_REQUEST", "An SQL statement is required.", false);
        }
        return sql;
    }

    private static Object[] arguments(JSONObject payload) {
        JSONArray params = payload.optJSONArray("params");
        // A missing params array gives zero bind arguments.
        Object[] values = new Object[params == null ? 0 : params.length()];
        for (int index = 0; index < values.length; index++) {
            Object value = params.opt(index);
            // JSON null becomes Java null, so SQLite binds NULL rather than the JSONObject.NULL
            // sentinel.
            values[index] = value == JSONObject.NULL ? null : value;
        }
        return values;
    }

    private static String[] strings(Object[] values) {
        String[] text = new String[values.length];
        for (int index = 0; index < values.length; index++) {
            // null stays null; otherwise String.valueOf would produce the text "null".
            text[index] = values[index] == null ? null : String.valueOf(values[index]);
        }
        return text;
    }

    private static Object value(Cursor cursor, int column) {
        // Integers come back as long and floats as double. Every other column type is read with
        // getString.
        switch (cursor.getType(column)) {
            case Cursor.FIELD_TYPE_NULL:
                return JSONObject.NULL;
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(column);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(column);
            default:
                return cursor.getString(column);
        }
    }
}
