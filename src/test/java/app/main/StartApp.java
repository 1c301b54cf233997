package app.main;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The program's start in its host: Robolectric starts App and MainActivity from the manifest, as
 * Android would, and this prints what the screen shows. Run it with
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AndroidKeyStoreProvider.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Loaded URL: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("Splash: " + visible(activity.splashView));
        System.out.println("Web view: " + visible(activity.webView));
        System.out.println("Error panel: " + visible(activity.errorPanel)
                + (activity.errorPanel.getVisibility() == View.VISIBLE ? " (" + activity.errorText.getText() + ")" : ""));
    }

    private static String visible(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
