package settings;

/**
 * The app store the app is published in: its name, its app's package, the store's app link and
 * the store's web page for this app.
 */
public final class StoreConfig {
    public final String store;
    public final String storePackage;
    public final String storeUrl;
    public final String webUrl;

    /**
     * versionCode is the app's own version code; nothing reads it back.
     */
    public StoreConfig(String store, String storePackage, String storeUrl, String webUrl, int versionCode) {
        this.store = store;
        this.storePackage = storePackage;
        this.storeUrl = storeUrl;
        this.webUrl = webUrl;
    }
}
