/*
 * Holds one process-wide atomic flag, appLocked, which starts false.
 */
package app.main;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class RuntimeFlags {
  public static final AtomicBoolean appLocked = new AtomicBoolean();
}
