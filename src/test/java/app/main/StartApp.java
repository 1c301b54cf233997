/*
 * Starts the app under Robolectric as a device would and prints what the screen shows: loaded URL,
 * splash, WebView and error panel. It makes no assertions. startWithGateway also points both
 * gateway properties at a local GatewayServer, waits for the update work to finish, and prints any
 * dialog title.
 */
package app.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import host.GatewayServer;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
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
        show(activity);
    }

    /**
     * The same start with the gateway stand-in on this machine (a newer version 6 in the store).
     * Run it with mvn test -Dtest=StartApp#startWithGateway -Dsurefire.failIfNoSpecifiedTests=false
     */
    @Test
    public void startWithGateway() throws Exception {
        // The constructor values are kept as given; the comment above says 6 is the newer version
        // in the store.
        GatewayServer gateway = new GatewayServer(6, "1.1", false, "https://store.example/app", "");
        // Both gateways point at the same local server, and the finally block clears them so other
        // tests are not affected.
        System.setProperty("app.gateway", gateway.address());
        System.setProperty("app.usageGateway", gateway.address());
        try {
            MainActivity activity = Bridge.start();
            // Drains both executors so the update check and its follow-up have finished before the
            // screen and any dialog are printed.
            Bridge.drain(activity.updateChecker.executor);
            Bridge.drain(activity.updateManager.executor);
            show(activity);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("Dialog: " + (dialog == null ? "none" : shadowOf(dialog).getTitle()));
        } finally {
            System.clearProperty("app.gateway");
            System.clearProperty("app.usageGateway");
            gateway.stop();
        }
    }

    private static void show(MainActivity activity) {
        System.out.println("Loaded URL: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("Splash: " + visible(activity.splashView));
        System.out.println("Web view: " + visible(activity.webView));
        // The error text is printed only while the panel is visible, since hidden text says
        // nothing about the screen.
        System.out.println("Error panel: " + visible(activity.errorPanel)
                + (activity.errorPanel.getVisibility() == View.VISIBLE ? " (" + activity.errorText.getText() + ")" : ""));
    }

    private static String visible(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
