/*
 * Forwards each JSON response, unchanged, to the JsCallback given at construction.
 */
package app.main;

import org.json.JSONObject;

public final class ResponseSender {

	public final JsCallback responder;

	public ResponseSender(JsCallback responder) {
		this.responder = responder;
	}

	public void send(JSONObject response) {
		responder.onResult(response);
	}
}
