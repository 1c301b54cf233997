/*
 * Runnable that, on whatever thread runs it, passes its stored version to manager.postCacheAck.
 */
package app.main;

/**
 * Tells the gateway, off the main thread, which web cache version the app has applied.
 */
public final class CacheVersionTask implements Runnable {
    public final int kind;
    public final long version;
    public final LicenseManager manager;

    public CacheVersionTask(int kind, long version, LicenseManager manager) {
        this.kind = kind;
        this.version = version;
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.postCacheAck(version);
    }
}
