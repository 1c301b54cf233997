/*
 * Shows the scanner layout with a cancel button that finishes, but onCreate then sets a canceled
 * result and finishes at once, so callers get RESULT_CANCELED without scan data.
 */
package app.main;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import ir.sanamgallery.app.R;

public final class AppNativeScannerActivity extends Activity {
    public static final int resultCanceled = Activity.RESULT_CANCELED;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_native_scanner);
        final Button cancel = findViewById(R.id.scanner_cancel);
        if (cancel != null) {
            cancel.setOnClickListener(v -> finish());
        }
        setResult(resultCanceled);
        finish();
    }
}
