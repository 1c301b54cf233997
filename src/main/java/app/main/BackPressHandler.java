/*
 * Handles the system back press for the main activity in a fixed order. A full-screen custom view
 * from the chrome host is closed first, and that consumes the press. Otherwise the native
 * controller is notified, then the web view goes back in its history. An exit confirmation dialog
 * appears only when the web view has no history left.
 */
package app.main;

import android.app.AlertDialog;

import androidx.activity.OnBackPressedCallback;

import ir.sanamgallery.app.R;

public final class BackPressHandler extends OnBackPressedCallback {
    public final MainActivity activity;

    public BackPressHandler(MainActivity mainActivity) {
        // Passing true enables the callback at once, so it receives back presses as soon as it is
        // registered.
        super(true);
        this.activity = mainActivity;
    }

    @Override
    public final void handleOnBackPressed() {
        MainActivity mainActivity = this.activity;
        if (mainActivity.chromeHost != null && mainActivity.chromeHost.hideCustomView()) return;

        // The controller is notified without returning, so the web view still handles the same
        // press afterwards.
        if (mainActivity.nativeController != null) mainActivity.nativeController.onBackPressed();

        if (mainActivity.webView.canGoBack()) mainActivity.webView.goBack();
        else new AlertDialog.Builder(mainActivity).setMessage(R.string.exit_question)
                .setPositiveButton(R.string.exit, new DialogResultClickListener(2, this))
                .setNegativeButton(R.string.cancel, null).show();
    }
}
