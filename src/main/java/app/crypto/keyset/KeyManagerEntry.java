package app.crypto.keyset;

public final class KeyManagerEntry {
  public final Class keyClass;
  public final app.crypto.TypeDispatcher keyManager;

  public KeyManagerEntry(Class keyClass, app.crypto.TypeDispatcher keyManager) {
    this.keyManager = keyManager;
    this.keyClass = keyClass;
  }
}
