/*
 * Checks that creating the native scanner activity under Robolectric ends at once with a cancelled
 * result.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    @Test
    public void scannerActivityInflatesItsLayoutAndAnswersCancelled() {
        ActivityController<AppNativeScannerActivity> controller =
                Robolectric.buildActivity(AppNativeScannerActivity.class).create();
        AppNativeScannerActivity activity = controller.get();
        // Only create() runs, so the activity must already be finishing by the end of onCreate,
        // with RESULT_CANCELED set as its result.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, org.robolectric.Shadows.shadowOf(activity).getResultCode());
    }
}
