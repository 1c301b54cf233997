package app.main;

import android.webkit.ValueCallback;

/**
 * Script-result callback forwarding to {@link AppNativeShellCoordinator} ({@code kind} 0) or to
 * {@link AppNativeController} (any other value).
 */
public final class ShellValueCallback implements ValueCallback<String> {
    public final int kind;
    public final Object target;

    public ShellValueCallback(int kind, Object target) { this.kind = kind; this.target = target; }

    /**
     * The result is the raw JSON-encoded script result, passed on unparsed. If target does not
     * match kind, the cast throws ClassCastException.
     */
    @Override public void onReceiveValue(String result) {
        switch (kind) {
            case 0 -> ((AppNativeShellCoordinator) target).onRefreshScriptResult(result);
            default -> ((AppNativeController) target).onSdkInjected(result);
        }
    }
}
