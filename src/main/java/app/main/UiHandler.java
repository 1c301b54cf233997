package app.main;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native dialogs that answer later (ui.confirm, ui.actionSheet) and haptic feedback. Only the
 * action sheet is reached through the registry; confirm and haptics come through CapabilityRouter.
 */
public final class UiHandler implements NativeCapability {
    public final MainActivity context;
    private AlertDialog dialog;

    public UiHandler(MainActivity activity) {
        this.context = activity;
    }

    @Override
    public boolean supports(String method) {
        return "ui.actionSheet".equals(method);
    }

    /**
     * ui.actionSheet {title?, options:[label]} answers {index}, or USER_CANCELLED when closed.
     */
    @Override
    public void handle(NativeRequest request, JsCallback callback) throws JSONException {
        JSONArray options = request.payload.optJSONArray("options");
        if (options == null || options.length() == 0) {
            callback.onResult(ResponseFactory.error("INVALID_ARGUMENT", "An action sheet needs options.", true));
            return;
        }
        String[] labels = new String[options.length()];
        for (int index = 0; index < labels.length; index++) {
            labels[index] = options.optString(index);
        }
        show(new AlertDialog.Builder(context)
                .setTitle(request.payload.optString("title", ""))
                .setItems(labels, new DialogResultClickListener(1, callback))
                .setOnCancelListener(new DialogCancelListener(callback, 1)));
    }

    /**
     * ui.confirm {title?, message, okLabel?, cancelLabel?} answers {confirmed}.
     */
    public void confirm(JSONObject payload, JsCallback callback) {
        show(new AlertDialog.Builder(context)
                .setTitle(payload.optString("title", ""))
                .setMessage(payload.optString("message", ""))
                .setPositiveButton(payload.optString("okLabel", context.getString(android.R.string.ok)), new DialogChoiceClickListener(callback, 0))
                .setNegativeButton(payload.optString("cancelLabel", context.getString(android.R.string.cancel)), new DialogChoiceClickListener(callback, 1))
                .setOnCancelListener(new DialogCancelListener(callback, 0)));
    }

    public static void sendResult(JsCallback owner, boolean confirmed) {
        try {
            owner.onResult(ResponseFactory.success(new JSONObject().put("confirmed", confirmed)));
        } catch (JSONException e) {
            owner.onResult(ResponseFactory.error("NATIVE_ERROR", "The answer could not be sent.", true));
        }
    }

    /**
     * One of haptics.light, medium, heavy, success, warning, error or selection.
     */
    public void playHaptic(String name) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        long[] timings;
        switch (name) {
            case "haptics.success": timings = new long[] {0, 30, 60, 30}; break;
            case "haptics.warning": timings = new long[] {0, 40, 80, 40}; break;
            case "haptics.error": timings = new long[] {0, 60, 60, 60, 60, 60}; break;
            case "haptics.heavy": timings = new long[] {0, 35}; break;
            case "haptics.medium": timings = new long[] {0, 20}; break;
            case "haptics.selection": timings = new long[] {0, 8}; break;
            default: timings = new long[] {0, 12}; break;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(VibrationEffect.createWaveform(timings, -1));
        } else {
            vibrator.vibrate(timings, -1);
        }
    }

    /**
     * Closes a dialog that is still open, as on destroy.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private void show(AlertDialog.Builder builder) {
        dismiss();
        dialog = builder.show();
    }
}
