package app.crypto.keyset;

import java.util.concurrent.atomic.AtomicReference;

public final class PrimitiveRegistryHolder {
  public static final PrimitiveRegistryHolder INSTANCE = new PrimitiveRegistryHolder();
  public static final DeepLinkRouter LEGACY_INSTANCE = new DeepLinkRouter();

  public final AtomicReference registryRef = new AtomicReference<>();
}
