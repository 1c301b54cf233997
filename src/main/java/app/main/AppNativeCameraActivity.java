/*
 * Activity that sets RESULT_CANCELED and finishes straight away, so a caller that starts it for a
 * result always receives a cancellation.
 */
package app.main;

import android.app.Activity;
import android.os.Bundle;

public final class AppNativeCameraActivity
        extends Activity {

    @Override
    public final void onCreate(
            Bundle savedInstanceState
    ) {
        super.onCreate(
                savedInstanceState
        );

        setResult(
                RESULT_CANCELED
        );

        finish();
    }
}
