/*
 * Immutable license state. It holds a banner part (show, title, message, url, dismissHours), an
 * optional cache rule, and a blocked part with its own title, message and URL.
 */
package app.main;

public final class LicenseStatus {
    public final boolean show;
    public final boolean blocked;
    public final String title;
    public final String message;
    public final String url;
    public final String blockTitle;
    public final String blockMessage;
    public final String blockUrl;
    public final int dismissHours;
    public final CacheRule cacheInfo;

    /**
     * The argument order differs from the field order. Null strings become empty, and dismissHours
     * is raised to at least 1, so -5 or 0 gives 1. cacheInfo may stay null.
     */
    public LicenseStatus(boolean show, String title, String message, String url, int dismissHours, CacheRule cacheInfo,
                  boolean blocked, String blockTitle, String blockMessage, String blockUrl) {
        this.show = show; this.title = title == null ? "" : title; this.message = message == null ? "" : message;
        this.url = url == null ? "" : url; this.dismissHours = Math.max(1, dismissHours); this.cacheInfo = cacheInfo;
        this.blocked = blocked; this.blockTitle = blockTitle == null ? "" : blockTitle;
        this.blockMessage = blockMessage == null ? "" : blockMessage; this.blockUrl = blockUrl == null ? "" : blockUrl;
    }
}
