/*
 * Carries an RPC error code and a retry flag alongside the exception message.
 */
package app.main;

public final class NativeRpcException extends Exception {
  public final String code;
  public final boolean retryable;

  public NativeRpcException(String code, String message, boolean retryable) {
    super(message);
    this.code = code;
    this.retryable = retryable;
  }
}
