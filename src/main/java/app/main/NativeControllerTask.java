/*
 * Runnable that passes its stored string to one of three AppNativeController methods chosen by
 * kind. Any kind other than 0 or 1 evaluates the value as a plain script.
 */
package app.main;

/**
 * Runs controller work on the main thread: kind 0 evaluates the SDK, kind 1 handles a raw request
 * from the JavaScript interface, kind 2 evaluates a script.
 */
public final class NativeControllerTask implements Runnable {
    public final AppNativeController controller;
    public final String value;
    public final int kind;

    public NativeControllerTask(AppNativeController controller, String value, int kind) {
        this.controller = controller;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> controller.evaluateSdkScript(value);
            case 1 -> controller.handleRawRequest(value);
            // Kind 2 and any unknown kind land here.
            default -> controller.evaluateScript(value);
        }
    }
}
