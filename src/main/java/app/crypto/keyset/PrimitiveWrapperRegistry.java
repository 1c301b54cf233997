package app.crypto.keyset;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

public final class PrimitiveWrapperRegistry {
  public static final PrimitiveWrapperRegistry INSTANCE = new PrimitiveWrapperRegistry();
  public final AtomicReference registryRef;

  public PrimitiveWrapperRegistry() {
    support.WrapperMapBuilder registry = new support.WrapperMapBuilder(3);
    RegistrySnapshot snapshot = new RegistrySnapshot(registry);
    this.registryRef = new AtomicReference<>(snapshot);
  }

  public final Class getInputPrimitiveClass(Class inputPrimitive)
      throws GeneralSecurityException {
    RegistrySnapshot snapshot = (RegistrySnapshot) registryRef.get();
    HashMap wrappers = snapshot.wrappers;
    if (!wrappers.containsKey(inputPrimitive)) {
      throw new GeneralSecurityException(
          "No input primitive class for " + inputPrimitive
              + " available");

    }
    primitives.PrimitiveWrapper wrapper =
        (primitives.PrimitiveWrapper) wrappers.get(inputPrimitive);
    return wrapper.inputPrimitiveClass();
  }

  public final synchronized void registerWrapper(
      KeyManagerEntry wrapper)
      throws GeneralSecurityException {
    support.WrapperMapBuilder registryBuilder =
        new support.WrapperMapBuilder((RegistrySnapshot) registryRef.get());
    registryBuilder.add(wrapper);
    RegistrySnapshot snapshot = new RegistrySnapshot(registryBuilder);
    registryRef.set(snapshot);
  }
}
