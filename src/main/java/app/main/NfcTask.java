/*
 * Starts and stops Android NFC reader mode and keeps the state of the current session in public
 * fields. During a session, result holds the request, completed marks write mode and error holds
 * the message to write. startReading fills these fields and stopReading clears them. The
 * synchronized getters read the same fields as task-completion state, using lock as the monitor,
 * while startReading passes lock as the activity for reader mode.
 */
package app.main;

import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;

public final class NfcTask {
	public Object lock;
	public Object nfcAdapter;
	public boolean completed;
	public Object result;
	public Object error;

	public NfcTask(String lock, JsCallback handler) {
		this.lock = lock;
		this.error = handler;
	}

	/**
	 * Writes two lowercase hex digits per byte, negative bytes included; {0x0A, 0xFF} gives "0aff"
	 * and an empty array gives "".
	 */
	public static String toHex(byte[] tagId) {
		StringBuilder builder = new StringBuilder();
		int length = tagId.length;
		for (int index = 0; index < length; index++) {
			builder.append(String.format("%02x", tagId[index]));
		}
		return builder.toString();
	}

	/**
	 * Adapter and enabled checks come before any state change, so an error answer leaves a running
	 * session untouched.
	 */
	public void startReading(CredentialResultCallback request, boolean hasNdef, NdefMessage message) {
		final JsCallback callback = request.callback;
		NfcAdapter adapter = (NfcAdapter) nfcAdapter;
		if (adapter == null) {
			callback.onResult(ResponseFactory.error(
					"CAPABILITY_UNAVAILABLE",
					"NFC is not supported on this device.",
					true));
			return;
		}
		if (!adapter.isEnabled()) {
			callback.onResult(ResponseFactory.error(
					"NFC_DISABLED",
					"NFC is disabled in system settings.",
					true));
			return;
		}
		// Ends any earlier session first, because stopReading also clears the fields that the next
		// lines set.
		stopReading();
		this.result = request;
		this.completed = hasNdef;
		this.error = message;
		final int flags = NfcAdapter.FLAG_READER_NFC_A
				| NfcAdapter.FLAG_READER_NFC_B
				| NfcAdapter.FLAG_READER_NFC_F
				| NfcAdapter.FLAG_READER_NFC_V;
		Bundle options = new Bundle();
		// While a tag stays in the field, its presence is checked every 250 ms.
		options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
		adapter.enableReaderMode((MainActivity) lock,
				new NfcTagCallback(this),
				flags,
				options);
	}

	public void stopReading() {
		NfcAdapter adapter = (NfcAdapter) nfcAdapter;
		if (adapter != null) {
			adapter.disableReaderMode((MainActivity) lock);
		}
		result = null;
		completed = false;
		error = null;
	}

	// In a reader session, error holds the message to write; only an Exception there is a failure.
	public Object getResult() {
		synchronized (lock) {
			if (!completed) throw new IllegalStateException("Task is not yet complete");
			Exception exception = error instanceof Exception ? (Exception) error : null;
			if (exception != null) {
				throw new RuntimeException(exception);
			}
			return result;
		}
	}

	public boolean isSuccessful() {
		synchronized (lock) {
			// True only when completed is set and the error slot holds no Exception; a pending
			// NdefMessage there counts as success.
			return completed && !(error instanceof Exception);
		}
	}

	public void throwIfCompleted() {
		// completed is tested again under the lock, so the message names the failure or result as
		// of that moment.
		if (completed) {
			String stateDescription = "unknown issue";
			synchronized (lock) {
				if (completed) {
					Exception executionError = error instanceof Exception ? (Exception) error : null;
					IllegalStateException stateException;
					if (executionError != null) {
						stateDescription = "failure";
					} else if (isSuccessful()) {
						stateDescription = "result " + getResult();
					}
					stateException = new IllegalStateException("Complete with: " + stateDescription, executionError);
					throw stateException;
				}
			}
			throw new IllegalStateException(
					"DuplicateTaskCompletionException can only be created from completed Task.");
		}
	}

	public NfcTask() {}
}
