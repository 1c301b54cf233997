/*
 * Joins a script and a suffix into one string, with the script first.
 */
package app.compat;

/**
 * Script text helpers.
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    /**
     * The script followed by a suffix that runs after it.
     */
    public static String withScript(String script, String suffix) {
        return script + suffix;
    }
}
