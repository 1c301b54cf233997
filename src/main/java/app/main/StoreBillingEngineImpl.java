package app.main;

import org.json.JSONArray;
import org.json.JSONObject;

import store.StoreBillingClient;

/**
 * Serves the page's billing calls (purchase, consume, queryPurchases) against the store named by
 * the billing catalog. Every reply goes through ResultCallback.onError, which wraps it in the
 * {id, result} envelope the page expects.
 */
public final class StoreBillingEngineImpl {
    private final MainActivity activity;
    private final BillingCatalog catalog;
    private StoreBillingClient client;

    public StoreBillingEngineImpl(MainActivity activity, BillingCatalog catalog) {
        this.activity = activity;
        this.catalog = catalog;
    }

    public void start() {
        if (catalog.available && catalog.store != null) {
            client = new StoreBillingClient(catalog.store);
        }
    }

    public void stop() {
        client = null;
    }

    public void purchase(String productId, String payload, ResultCallback callback) {
        if (client == null) {
            callback.onError(unavailable());
            return;
        }
        if (findProduct(productId) == null) {
            callback.onError(LicenseManager.errorJson("PRODUCT_NOT_FOUND", "This product is not in the catalog."));
            return;
        }
        try {
            JSONObject purchase = client.purchase(productId, payload);
            callback.onError(purchase == null
                    ? LicenseManager.errorJson("PURCHASE_NOT_COMPLETED", "The purchase was not completed.")
                    : new JSONObject().put("ok", true).put("purchase", purchase));
        } catch (Exception e) {
            callback.onError(LicenseManager.errorJson("INTERNAL", "The purchase could not be read."));
        }
    }

    public void consume(String purchaseToken, ResultCallback callback) {
        if (client == null) {
            callback.onError(unavailable());
        } else if (purchaseToken.isEmpty()) {
            callback.onError(LicenseManager.errorJson("INVALID_REQUEST", "A purchase token is required."));
        } else if (!client.consume(purchaseToken)) {
            callback.onError(LicenseManager.errorJson("PURCHASE_NOT_FOUND", "No purchase has this token."));
        } else {
            try {
                callback.onError(new JSONObject().put("ok", true).put("consumed", true).put("purchaseToken", purchaseToken));
            } catch (Exception e) {
                callback.onError(LicenseManager.errorJson("INTERNAL", "The consume result could not be created."));
            }
        }
    }

    public void queryPurchases(ResultCallback callback) {
        if (client == null) {
            callback.onError(unavailable());
            return;
        }
        try {
            callback.onError(new JSONObject().put("ok", true).put("purchases", new JSONArray(client.purchases())));
        } catch (Exception e) {
            callback.onError(LicenseManager.errorJson("INTERNAL", "The purchases could not be read."));
        }
    }

    private BillingProduct findProduct(String productId) {
        for (BillingProduct product : catalog.products) {
            if (product.active && product.productId.equals(productId)) {
                return product;
            }
        }
        return null;
    }

    private static JSONObject unavailable() {
        return LicenseManager.errorJson("BILLING_UNAVAILABLE", "Store billing is not available in this app.");
    }
}
