/*
 * Reports a closed picker back to the caller: each click sends one USER_CANCELLED error through
 * the owner.
 */
package app.main;

import android.view.View;


import org.json.JSONObject;

/**
 * Click listener that cancels a pending picker by sending {@code USER_CANCELLED} through the captured
 * {@link ResponseSender}.
 */
public final class PickerCancelListener implements View.OnClickListener {
    public final int kind;
    public final ResponseSender owner;

    public PickerCancelListener(ResponseSender owner, int kind) { this.kind = kind; this.owner = owner; }

    @Override public void onClick(View v) {
        // Every branch, default included, builds and sends the identical error, so kind does not
        // change what is sent.
        switch (kind) {
            case 0 -> {
                JSONObject response = ResponseFactory.error("USER_CANCELLED", "The picker was closed.", true);
                owner.send(response);
            }
            case 1 -> {
                JSONObject response = ResponseFactory.error("USER_CANCELLED", "The picker was closed.", true);
                owner.send(response);
            }
            case 2 -> {
                JSONObject response = ResponseFactory.error("USER_CANCELLED", "The picker was closed.", true);
                owner.send(response);
            }
            default -> {
                JSONObject response = ResponseFactory.error("USER_CANCELLED", "The picker was closed.", true);
                owner.send(response);
            }
        }
    }
}
