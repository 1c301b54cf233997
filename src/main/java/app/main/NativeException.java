/*
 * Checked exception carrying a machine-readable code and whether retrying might succeed, besides
 * its message.
 */
package app.main;

public final class NativeException extends Exception {
    public final String code;
    public final boolean retryable;

    public NativeException(String code, String message, boolean retryable) {
        super(message);
        this.code = code;
        this.retryable = retryable;
    }
}
