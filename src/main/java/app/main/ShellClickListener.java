/*
 * Sends three kinds of button clicks to the target object. The target must match its kind, or the
 * cast throws.
 */
package app.main;

import android.view.View;

/**
 * Click listener for the app-bar back button, the scanner close button and the main retry button,
 * selected by {@code kind}.
 */
public final class ShellClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ShellClickListener(int kind, Object target) { this.kind = kind; this.target = target; }

    @Override public void onClick(View v) {
        switch (kind) {
            case 0 -> ((AppNativeShellCoordinator) target).onAppBarBackClicked(v);
            case 1 -> {
                AppNativeScannerActivity activity = (AppNativeScannerActivity) target;
                // 0 is Activity.RESULT_CANCELED, so whatever started the scanner receives a
                // cancelled result.
                activity.setResult(0);
                activity.finish();
            }
            default -> {
                MainActivity activity = (MainActivity) target;
                // While navigation is locked, the retry button is disabled, a license
                // BackgroundTask is submitted, and a MainActivityRunnable is posted three seconds
                // later; otherwise the home page reloads. checker.executor is set only by
                // LicenseManager's two-argument constructor.
                if (activity.navigationLocked) {
                    activity.retryButton.setEnabled(false);
                    LicenseManager checker = activity.updateChecker;
                    checker.executor.execute(new BackgroundTask(6, checker));
                    activity.mainHandler.postDelayed(new MainActivityRunnable(activity, 0), 3000L);
                } else {
                    activity.loadHome();
                }
            }
        }
    }
}
