/*
 * Handles a click on a dialog control by answering a bridge call through ResponseSender; kind
 * decides what target is. Kind 0 treats target as a BottomSheetDialog, dismisses it and reports
 * USER_CANCELLED. Kind 1 reads the hour and minute from a MaterialTimePicker. Any other kind
 * treats target as a JSON action and reports it as shown along with its id.
 */
package app.main;

import android.view.View;

import java.util.Locale;

import org.json.JSONObject;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.timepicker.MaterialTimePicker;

public final class ClickActionListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final ResponseSender callback;

    public ClickActionListener(Object target, ResponseSender callback, int kind) {
        this.kind = kind;
        this.target = target;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ((BottomSheetDialog) target).dismiss();
                callback.send(ResponseFactory.error("USER_CANCELLED", "The bottom sheet was closed.", true));
                break;
            case 1:
                ResponseSender callback = this.callback;
                try {
                    // Formats as zero-padded "HH:mm", for example 9 and 5 give "09:05".
                    callback.send(ResponseFactory.success(new JSONObject().put("value", String.format(Locale.US, "%02d:%02d", ((MaterialTimePicker) target).getHour(), ((MaterialTimePicker) target).getMinute()))));
                } catch (Exception e) {
                    callback.send(ResponseFactory.error("NATIVE_ERROR", "Could not read the selected time.", true));
                }
                break;
            default:
                JSONObject action = (JSONObject) target;
                try {
                    // When the JSON has no id, the default id "action" is used. A JSON failure
                    // here sends no reply at all.
                    this.callback.send(ResponseFactory.success(new JSONObject().put("shown", true).put("actionId", action.optString("id", "action"))));
                } catch (Exception ignore) {}
                break;
        }
    }
}
