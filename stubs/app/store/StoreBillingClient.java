package store;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app store's billing client (the store app a device has). It answers unpaid: a
 * purchase succeeds only for a product that a test's own call to grantPayment paid for. Bought
 * products are kept per store until consumed.
 */
public final class StoreBillingClient {
    private static final Map<String, Set<String>> PAID = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, JSONObject>> OWNED = new ConcurrentHashMap<>();
    private final String store;

    public StoreBillingClient(String store) {
        this.store = store;
    }

    /**
     * For tests only: the user pays for the next purchase of this product in this store.
     */
    public static void grantPayment(String store, String productId) {
        PAID.computeIfAbsent(store, key -> ConcurrentHashMap.newKeySet()).add(productId);
    }

    /**
     * The bought purchase, or null when the user did not pay.
     */
    public JSONObject purchase(String productId, String payload) throws JSONException {
        Set<String> paid = PAID.get(store);
        if (paid == null || !paid.remove(productId)) {
            return null;
        }
        JSONObject purchase = new JSONObject()
                .put("productId", productId)
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("payload", payload)
                .put("purchaseTime", System.currentTimeMillis());
        owned().put(purchase.getString("purchaseToken"), purchase);
        return purchase;
    }

    /**
     * False when no owned purchase has this token.
     */
    public boolean consume(String purchaseToken) {
        return owned().remove(purchaseToken) != null;
    }

    public List<JSONObject> purchases() {
        return new ArrayList<>(owned().values());
    }

    private Map<String, JSONObject> owned() {
        return OWNED.computeIfAbsent(store, key -> new ConcurrentHashMap<>());
    }
}
