/*
 * Immutable catalog entry holding a product's id, display title, product and consumption types and
 * an active flag. The constructor sets each field once, and none can change afterwards.
 */
package app.main;

/**
 * One product of the store billing catalog (assets/store_billing.json).
 */
public final class BillingProduct {
    public final String productId;
    public final String title;
    public final String productType;
    public final String consumptionType;
    public final boolean active;

    public BillingProduct(String productId, String title, String productType, String consumptionType, boolean active) {
        this.productId = productId;
        this.title = title;
        this.productType = productType;
        this.consumptionType = consumptionType;
        this.active = active;
    }
}
