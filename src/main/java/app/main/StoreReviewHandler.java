/*
 * One class plays several roles, chosen by the constructor used, and its three fields mean
 * different things in each role. Built with (owner, request, config), it listens for an MQTT
 * connect: target is the push service, owner is the client and request is a string array whose
 * third entry is the topic. Built with an activity and a store config, it opens a store page or
 * asks for a review. Those store methods report through a second instance passed as owner, whose
 * target, owner and request act as reporter, key and response sender. With a scanner in request
 * and a callback in target, stopScan ends a Bluetooth LE scan.
 */
package app.main;

import settings.StoreConfig;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.json.JSONObject;

public final class StoreReviewHandler implements IMqttActionListener {
	public StoreReviewHandler(Object owner, Object request, Object config) {
		this.target = owner;
		this.owner = request;
		this.request = config;
	}

	@Override public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
		MqttAsyncClient client;
		synchronized ((AppMqttPushService) target) {
			AppMqttPushService owner = (AppMqttPushService) target;
			client = (MqttAsyncClient) this.owner;
			// Only the client still registered on the service clears its connecting state and
			// schedules a reconnect. A stale client is just closed, so an old attempt cannot reset
			// a newer one.
			if (owner.mqttClient == client) {
				owner.connecting = false;
				owner.mqttClient = null;
			} else {
				try {
					client.close();
				} catch (Exception ignored) {
				}
				return;
			}
		}
		// Closing, logging and rescheduling happen outside the service lock.
		try {
			client.close();
		} catch (Exception ignored) {
		}
		Log.w("INotifyPush", "MQTT connection failed.", exception);
		((AppMqttPushService) target).scheduleReconnect();
	}

	@Override public void onSuccess(IMqttToken asyncActionToken) {
		MqttAsyncClient client;
		synchronized ((AppMqttPushService) target) {
			AppMqttPushService owner = (AppMqttPushService) target;
			client = (MqttAsyncClient) this.owner;
			// A client that was replaced, or one whose service is already destroyed, is closed
			// instead of subscribed.
			if (owner.mqttClient != client || owner.destroyed) {
				try {
					client.close();
				} catch (Exception ignored) {
				}
				return;
			}
			owner.connecting = false;
			owner.retryCount = 0;
		}
		try {
			// Subscribes with QoS 1 to the topic in the third array slot. If the subscription
			// throws, a reconnect is scheduled as well.
			client.subscribe(((String[]) request)[2], 1);
			Log.i("INotifyPush", "MQTT subscription active.");
		} catch (Exception exception) {
			Log.w("INotifyPush", "MQTT subscription failed.", exception);
			((AppMqttPushService) target).scheduleReconnect();
		}
	}

	/**
	 * Reports the outcome under this handler's key with an empty error code, then sends it to the
	 * page as a success.
	 */
	public void respond(JSONObject outcome) {
		NativeActionHandler.reportStoreReview((NativeActionHandler) target, (String) owner, outcome, "");
		((ResponseSender) request).send(ResponseFactory.success(outcome));
	}

	public void openStore(StoreReviewHandler owner) {
		StoreConfig config = (StoreConfig) request;
		String store = (String) config.store;
		// Direct-distribution builds have no store listing, so this answers UNSUPPORTED_PLATFORM
		// without launching anything.
		if ("DIRECT".equals(store)) {
			NativeActionHandler.reportStoreReview((NativeActionHandler) owner.target, (String) owner.owner, null, "UNSUPPORTED_PLATFORM");
			((ResponseSender) owner.request)
					.send(ResponseFactory.error("UNSUPPORTED_PLATFORM",
							"This app uses direct distribution and has no app-store listing.", true));
			return;
		}
		// launchStore sends its own error when it fails, so only success is answered here.
		if (launchStore(owner)) {
			owner.respond(JsonResponses.build(
					"store", store, "mode", "STORE_PAGE", "opened", true));
		}
	}

	public boolean launchStore(StoreReviewHandler owner) {
		MainActivity activity = (MainActivity) this.owner;
		StoreConfig config = (StoreConfig) request;
		// First tries the store URL limited to the store's package. If no such app handles it or
		// the launch is refused, it falls back to the web URL in any app.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) config.storeUrl));
			intent.setPackage((String) config.storePackage);
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException | SecurityException ignored) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) config.webUrl)));
				return true;
			} catch (ActivityNotFoundException | SecurityException fallbackFailure) {
				NativeActionHandler.reportStoreReview((NativeActionHandler) owner.target, (String) owner.owner, null, "CAPABILITY_UNAVAILABLE");
				((ResponseSender) owner.request).send(ResponseFactory.error("CAPABILITY_UNAVAILABLE",
						"The selected app store and a compatible web browser are unavailable.", true));
				// Returning false tells callers the error is already sent, so they send no second
				// response.
				return false;
			}
		}
	}

	public void requestReview(StoreReviewHandler owner) {
		StoreConfig config = (StoreConfig) request;
		String store = (String) config.store;
		SharedPreferences preferences = (SharedPreferences) target;
		long last = preferences.getLong("last_request_".concat((String) config.store), 0L);
		long now = System.currentTimeMillis();
		// No earlier request means no wait; a stored time not in the past keeps the full cooldown.
		long elapsed = last > 0L && now > last
				? now - last
				: last > 0L ? 0L : JsonResponses.retentionMillis;
		// For example, with a cooldown R and a last request 1000 ms ago, R minus 1000 ms remains.
		// With no stored time, elapsed equals R and nothing remains.
		long remaining = Math.max(0L, JsonResponses.retentionMillis - elapsed);
		// The cooldown is checked before the DIRECT test, so a direct build still in its cooldown
		// gets a COOLDOWN answer, not an error.
		if (remaining > 0L) {
			owner.respond(JsonResponses.build(
					"requested", false, "store", store, "mode", "COOLDOWN", "launched", false,
					"opened", false, "retryAfterMs", remaining));
			return;
		}
		if ("DIRECT".equals(store)) {
			NativeActionHandler.reportStoreReview((NativeActionHandler) owner.target, (String) owner.owner, null, "UNSUPPORTED_PLATFORM");
			((ResponseSender) owner.request)
					.send(ResponseFactory.error("UNSUPPORTED_PLATFORM",
							"This app uses direct distribution and has no app-store listing.", true));
			return;
		}
		// The time is stored, keyed per store, only after a launch succeeds, so a failed launch
		// starts no cooldown.
		if (launchStore(owner)) {
			preferences.edit()
					.putLong("last_request_".concat((String) config.store), System.currentTimeMillis())
					.apply();
			owner.respond(JsonResponses.build(
					"requested", true, "store", store, "mode", "STORE_PAGE", "launched", false,
					"opened", true));
		}
	}

	public void stopScan() {
		BluetoothLeScanner scanner = (BluetoothLeScanner) request;
		// Errors from stopping are ignored and both fields are cleared anyway, so a second call
		// does nothing.
		if (scanner != null && target != null) {
			try {
				scanner.stopScan((ScanCallback) target);
			} catch (Exception ignored) {
			}
		}
		request = null;
		target = null;
	}

	public StoreReviewHandler(MainActivity activity, StoreConfig config) {
		this.owner = activity;
		this.request = config;
		// Mode 0 opens a private preferences file that holds each store's last request time.
		target = activity.getSharedPreferences("app_native_store_review", 0);
	}

	public StoreReviewHandler(MainActivity activity) {
		this.owner = activity;
	}

	public StoreReviewHandler(String key, JsCallback handler) {
		this.owner = key;
		this.request = handler;
	}

	public Object target;
	public final Object owner;
	public Object request;
}
