package app.crypto.keyset;

public final class PrimitiveKeyWrapper {
  public final util.TypeId keyType;

  public PrimitiveKeyWrapper(util.TypeId keyType) {
    this.keyType = keyType;
  }
}
