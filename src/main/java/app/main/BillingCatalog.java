/*
 * Holds a store billing configuration and turns it into the JSON reply sent to the web side.
 * readAsset returns the raw text of the bundled store_billing.json asset, and parseProducts turns
 * a JSON array into normalized BillingProduct entries. toJson reports availability, platform,
 * store, an SDK name chosen from the store, and the active products.
 */
package app.main;

import java.io.IOException;
import java.util.List;

public final class BillingCatalog {
  public final boolean available;
  public final String platform;
  public final String store;
  public final List<BillingProduct> products;

  public BillingCatalog(String platform, boolean available, String store, List<BillingProduct> products) {
    this.available = available;
    this.platform = platform;
    this.store = store;
    this.products = products;
  }

  public static String readAsset(MainActivity activity) throws IOException {
    try (java.io.InputStream input = activity.getAssets().open("store_billing.json");
         java.io.BufferedReader reader = new java.io.BufferedReader(
           new java.io.InputStreamReader(input, java.nio.charset.StandardCharsets.UTF_8)
         )) {
      StringBuilder output = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) output.append(line);
      return output.toString();
    }
  }

  public static List<BillingProduct> parseProducts(org.json.JSONArray array) {
    if (array == null) return java.util.Collections.emptyList();
    java.util.ArrayList<BillingProduct> products = new java.util.ArrayList<>();
    for (int index = 0; index < array.length(); index++) {
      org.json.JSONObject item = array.optJSONObject(index);
      // Entries that are not objects, or whose trimmed ProductId is empty, are skipped instead of
      // failing the whole list.
      if (item == null) continue;
      String productId = item.optString("ProductId", "").trim();
      if (productId.isEmpty()) continue;
      // A missing ProductType, or any value other than SUBS in any letter case, becomes INAPP. For
      // example, "subs" maps to SUBS and "consumable" maps to INAPP.
      String productType = "SUBS".equalsIgnoreCase(item.optString("ProductType", "INAPP")) ? "SUBS" : "INAPP";
      products.add(new BillingProduct(
        productId,
        item.optString("Title", ""),
        productType,
        "SUBS".equals(productType) ? "NOT_APPLICABLE" : item.optString("ConsumptionType", "CONSUMABLE"),
        item.optBoolean("IsActive", true)
      ));
    }
    return java.util.Collections.unmodifiableList(products);
  }

  public final org.json.JSONObject toJson() {
    try {
      org.json.JSONObject response = new org.json.JSONObject();
      response.put("available", available);
      response.put("platform", platform);
      response.put("store", store == null ? org.json.JSONObject.NULL : store);
      // BAZAAR gives Poolakey, MYKET gives MyketBillingClient and GOOGLE_PLAY gives
      // GooglePlayBillingLibrary9. A null or any other store gives None.
      response.put(
        "sdk",
        "BAZAAR".equals(store)
          ? "Poolakey"
          : "MYKET".equals(store)
            ? "MyketBillingClient"
            : "GOOGLE_PLAY".equals(store)
              ? "GooglePlayBillingLibrary9"
              : "None"
      );
      org.json.JSONArray products = new org.json.JSONArray();
      for (BillingProduct product : this.products) {
        if (!product.active) continue;
        org.json.JSONObject item = new org.json.JSONObject();
        item.put("productId", product.productId);
        item.put("title", product.title);
        item.put("productType", product.productType);
        item.put("consumptionType", product.consumptionType);
        products.put(item);
      }
      response.put("products", products);
      return response;
    } catch (Exception ignored) {
      return new org.json.JSONObject();
    }
  }
}
