/*
 * Holds a key and an integer code, plus a mutable retryCount that starts at zero.
 */
package app.main;

public final class RequestEntry {
    public final String key;
    public final int code;
    public int retryCount;
    public RequestEntry(String key, int code) { this.key = key; this.code = code; }
}
