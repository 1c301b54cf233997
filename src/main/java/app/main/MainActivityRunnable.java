/*
 * Runs one of two delayed UI steps on the activity: kind 0 re-enables the retry button, and any
 * other kind acts as a page-load timeout.
 */
package app.main;

import ir.sanamgallery.app.R;

public final class MainActivityRunnable implements Runnable {
    public final int kind;

    public final MainActivity activity;

    public MainActivityRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.retryButton.setEnabled(true);
                break;
            default:
                // Nothing happens while navigation is suppressed or an error is already shown.
                // errorShown is set first, so the timeout acts only once.
                if (!activity.suppressNavigation && !activity.errorShown) {
                    activity.errorShown = true;
                    activity.webView.stopLoading();
                    activity.showError(activity.getString(R.string.load_timeout));
                }
                break;
        }
    }
}
