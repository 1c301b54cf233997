/*
 * Handles a tag found during an NFC reader session that its owning task started. Each outcome,
 * success or failure, goes once to the request's callback, and the owner's session is then
 * stopped. In write mode it writes the owner's pending NDEF message to the tag; otherwise it reads
 * the tag's records into JSON.
 */
package app.main;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NfcTagCallback implements NfcAdapter.ReaderCallback {
	public final NfcTask owner;

	public NfcTagCallback(NfcTask owner) {
		this.owner = owner;
	}

	@Override public final void onTagDiscovered(Tag tag) {
		// A null request means the session has already been stopped, so there is no callback to
		// answer.
		CredentialResultCallback request = (CredentialResultCallback) owner.result;
		if (request == null) return;
		JsCallback callback = request.callback;
		Ndef ndef = Ndef.get(tag);
		try {
			if (ndef == null) {
				throw new IllegalArgumentException("NDEF is not supported by this tag.");
			}
			ndef.connect();
			if (owner.completed) {
				if (!ndef.isWritable()) {
					throw new IllegalStateException("NFC tag is read-only.");
				}
				// The size is checked before writing, so an oversized message is reported as this
				// error instead of whatever the write would throw.
				if (((NdefMessage) owner.error).toByteArray().length > ndef.getMaxSize()) {
					throw new IllegalArgumentException("NFC message is too large for this tag.");
				}
				ndef.writeNdefMessage((NdefMessage) owner.error);
				callback.onResult(ResponseFactory.success(new JSONObject()
						.put("written", true)
						.put("bytes", ((NdefMessage) owner.error).toByteArray().length)));
				return;
			}
			NdefMessage message = ndef.getNdefMessage();
			if (message == null) {
				throw new IllegalArgumentException("NFC tag has no NDEF message.");
			}
			JSONArray records = new JSONArray();
			for (NdefRecord record : message.getRecords()) {
				JSONObject item = new JSONObject()
						.put("tnf", record.getTnf())
						.put("type", new String(record.getType(), StandardCharsets.UTF_8));
				if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN
						&& Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
					byte[] payload = record.getPayload();
					// The low six bits of the status byte give the language code length.
					// Its top bit marks UTF-16 text.
					int languageLength = payload.length == 0 ? 0 : (payload[0] & 0x3F);
					// Text starts after the status byte and the language code. For example, status
					// 0x02 with an 8-byte payload gives a 2-byte code and 5 text bytes. A payload
					// with nothing past the code yields an empty string.
					item.put("text", payload.length > languageLength + 1
							? new String(payload, languageLength + 1, payload.length - languageLength - 1,
									(payload[0] & 0x80) != 0 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8)
							: "");
				}
				records.put(item);
			}
			callback.onResult(ResponseFactory.success(new JSONObject()
					.put("records", records)
					.put("uid", tag.getId() == null ? "" : NfcTask.toHex(tag.getId()))));
		} catch (Exception exception) {
			callback.onResult(ResponseFactory.error(
					"NFC_ERROR",
					exception.getMessage() == null ? "NFC operation failed." : exception.getMessage(),
					true));
		} finally {
			try {
				if (ndef != null) {
					ndef.close();
				}
			} catch (Exception ignored) {
			}
			// Runs on every path, so one tag ends the session and clears the owner's fields;
			// reading another tag needs a new startReading call.
			owner.stopReading();
		}
	}
}
