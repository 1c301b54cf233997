/*
 * An empty marker interface that declares no methods.
 */
package app.main;

public interface EventEmitter {}
