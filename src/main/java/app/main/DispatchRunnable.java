/*
 * When run, passes payload to the owner's listener, cast to MainPageController, through
 * applyLicenseState.
 */
package app.main;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final LicenseManager owner;
    public final LicenseStatus payload;

    public DispatchRunnable(LicenseManager owner, LicenseStatus payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Every kind value, 0 or any other, makes the same call. A listener that is not a
        // MainPageController throws ClassCastException.
        switch (this.kind) {
            case 0:
                ((MainPageController) this.owner.listener).applyLicenseState(this.payload);
                return;
            default:
                ((MainPageController) this.owner.listener).applyLicenseState(this.payload);
                return;
        }
    }
}
