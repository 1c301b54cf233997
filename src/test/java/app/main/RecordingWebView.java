/*
 * Records every script the app evaluates in a WebView, in order, in a list shared by all tests,
 * and keeps the latest callback that asked for a result. A test can then read each reply and event
 * sent to the page, and answer a pending script itself.
 */
package app.main;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView keeps only the last script the app evaluated; this one keeps them all, so
 * a test sees every reply and event the page would get. Installed through robolectric.properties.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Static and thread-safe, so scripts evaluated from any thread land in one list that lasts
     * across activities within a test run.
     */
    static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();
    /** The callback of the latest script that wanted its result, answered by a test as the page would. */
    static volatile ValueCallback<String> answer;

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        // Only a non-null callback replaces the stored one, so a later script sent without a
        // callback does not wipe out a reply the test still has to give.
        if (callback != null) {
            answer = callback;
        }
        // The parent shadow still records the script as the last one, so
        // getLastEvaluatedJavascript keeps working for tests that read only the newest script.
        super.evaluateJavascript(script, callback);
    }
}
