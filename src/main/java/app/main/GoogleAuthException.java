/*
 * Checked exception that carries a machine-readable code and a retryable flag alongside its
 * message.
 */
package app.main;

public final class GoogleAuthException extends Exception {
    public final String code;
    public final boolean retryable;

    public GoogleAuthException(String code, String message, boolean retryable) {
        super(message);
        this.code = code;
        this.retryable = retryable;
    }
}
