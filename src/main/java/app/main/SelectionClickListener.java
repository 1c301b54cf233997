/*
 * Answers a bottom-sheet choice. A click dismisses the sheet and sends success with the chosen
 * item's id and index through ResponseSender, or NATIVE_ERROR if building the JSON fails.
 */
package app.main;

import android.view.View;

import org.json.JSONObject;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class SelectionClickListener implements View.OnClickListener {
    public final BottomSheetDialog dialog;
    public final String selectionId;
    public final int selectionIndex;
    public final ResponseSender callback;

    public SelectionClickListener(BottomSheetDialog dialog, String selectionId, int selectionIndex, ResponseSender callback) {
        this.dialog = dialog;
        this.selectionId = selectionId;
        this.selectionIndex = selectionIndex;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // The sheet is dismissed before the reply is sent, so it is already closing when the
        // caller receives the result.
        dialog.dismiss();
        try {
            callback.send(ResponseFactory.success(new JSONObject().put("id", selectionId).put("index", selectionIndex)));
        } catch (Exception e) {
            callback.send(ResponseFactory.error("NATIVE_ERROR", "Could not complete the selection.", true));
        }
    }
}
