/*
 * Wraps one of three backends, chosen by the constructor: a store review handler built for the
 * activity, the shared preferences file used as a web cache, or the native controller. The
 * activity constructor builds a store configuration from a store name. Because that name is fixed
 * to "DIRECT", the switch takes its default branch, which has an empty package and empty URLs.
 * Only the Context constructor gives a backend that saveAppliedVersion can use, because that
 * method casts the backend to SharedPreferences.
 */
package app.main;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import settings.StoreConfig;

public final class AppVersionStore {
    /**
     * Typed as Object because each constructor stores a different type, so a caller must know
     * which constructor built the instance before casting it.
     */
    public final Object backend;

    public AppVersionStore(MainActivity activity) {
        String packageName = activity.getPackageName(),
            store = "DIRECT".toUpperCase(Locale.ROOT);
        // Maps the short name GOOGLE to the GOOGLE_PLAY case label. The uppercase step before this
        // lets a lowercase name match as well.
        if ("GOOGLE".equals(store)) {
            store = "GOOGLE_PLAY";
        }

        StoreReviewHandler reviewHandler;

        switch (store) {
            case "GOOGLE_PLAY":
                reviewHandler = new StoreReviewHandler(activity, new StoreConfig(
                    "GOOGLE_PLAY", "com.android.vending",
                    "market://details?id=" + packageName,
                    "https://play.google.com/store/apps/details?id=" + packageName,
                    5
                ));
                break;
            case "BAZAAR":
                reviewHandler = new StoreReviewHandler(activity, new StoreConfig(
                    "BAZAAR", "com.farsitel.bazaar",
                    "market://details?id=" + packageName,
                    "https://cafebazaar.ir/app/" + packageName,
                    5
                ));
                break;
            case "MYKET":
                reviewHandler = new StoreReviewHandler(activity, new StoreConfig(
                    "MYKET", "ir.mservices.market",
                    "market://details?id=" + packageName,
                    "https://myket.ir/app/" + packageName,
                    5
                ));
                break;
            default:
                reviewHandler = new StoreReviewHandler(activity, new StoreConfig("DIRECT", "", "", "", 5));
        }
        backend = reviewHandler;
    }

    public AppVersionStore(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        backend = context.getSharedPreferences("appbuilder_web_cache_v1", 0);
    }

    public AppVersionStore(AppNativeController controller) {
        backend = controller;
    }

    public void saveAppliedVersion(long appliedVersion, ActionRunnable action) {
        ((SharedPreferences) backend).edit().putLong("applied_version", appliedVersion).apply();
        action.run();
    }
}
