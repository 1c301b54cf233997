/*
 * Holds one update entry whose strings are never null. The constructor maps null text fields to ""
 * and a null source to "direct".
 */
package app.main;

public final class UpdateInfo {
    public final boolean enabled;
    public final String label;
    public final String description;
    public final String url;
    public final String fallbackUrl;
    public final boolean persistent;
    public final int priority;
    public final String source;
    public final boolean visible;

    /**
     * Parameter order differs from field order: visible and priority come before label, and
     * fallbackUrl comes before url.
     */
    public UpdateInfo(boolean enabled, boolean visible, int priority, String label, String description, String fallbackUrl, String url, boolean persistent, String source) {
        this.enabled = enabled;
        this.visible = visible;
        this.priority = priority;
        this.label = label == null ? "" : label;
        this.description = description == null ? "" : description;
        this.fallbackUrl = fallbackUrl == null ? "" : fallbackUrl;
        this.url = url == null ? "" : url;
        this.persistent = persistent;
        this.source = source == null ? "direct" : source;
    }

    /**
     * Returns url, else fallbackUrl, else an empty string. The constructor replaced nulls, so
     * isEmpty here cannot meet null.
     */
    public final String displayName() {
        if (!this.url.isEmpty()) {
            return this.url;
        }
        if (!this.fallbackUrl.isEmpty()) {
            return this.fallbackUrl;
        }
        return "";
    }
}
