/*
 * Immutable cache reset rule carrying a version, a mode string and a URL list. A null list is
 * replaced by an empty array, so urls is never null.
 */
package app.main;

import org.json.JSONArray;

/**
 * A server-driven web cache reset: version, scope mode (NONE, ALL or URLS) and, for URLS, the
 * URLs or paths to drop. A missing URL list is empty.
 */
public final class CacheRule {
    public final long version;
    public final String mode;
    public final JSONArray urls;

    public CacheRule(long version, String mode, JSONArray urls) {
        this.version = version;
        this.mode = mode;
        this.urls = urls == null ? new JSONArray() : urls;
    }
}
