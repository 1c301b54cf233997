/*
 * Starts one store billing operation on the host's billing engine when run. Kind 0 buys a product
 * with an optional payload, any other kind consumes a purchase token, and the callback goes
 * straight to the engine.
 */
package app.main;

import org.json.JSONObject;

/**
 * Runs a purchase (kind 0) or a consume request against the store billing engine.
 */
public final class BillingActionTask implements Runnable {

	public final int kind;
	public final JSONObject params;
	public final ResultCallback callback;
	public final LicenseManager host;

	public BillingActionTask(LicenseManager host, JSONObject params, ResultCallback callback, int kind) {
		this.kind = kind;
		this.host = host;
		this.params = params;
		this.callback = callback;
	}

	@Override
	public final void run() {
		switch (kind) {
		case 0: {
			// host.billingEngine must be a StoreBillingEngineImpl, or this cast throws
			// ClassCastException.
			StoreBillingEngineImpl engine = (StoreBillingEngineImpl) host.billingEngine;
			// Values are trimmed, and a missing key is passed on as an empty string rather than
			// rejected here.
			String productId = params.optString("productId", "");
			String trimmedProductId = productId == null ? "" : productId.trim();
			String payload = params.optString("payload", "");
			engine.purchase(trimmedProductId, payload == null ? "" : payload.trim(), callback);
			break;
		}
		default: {
			StoreBillingEngineImpl engine = (StoreBillingEngineImpl) host.billingEngine;
			String purchaseToken = params.optString("purchaseToken", "");
			engine.consume(purchaseToken != null ? purchaseToken.trim() : "", callback);
		}
		}

	}
}
