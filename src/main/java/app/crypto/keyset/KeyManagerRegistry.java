package app.crypto.keyset;

import proto.KeyMaterialType;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

public final class KeyManagerRegistry {
  public static final KeyManagerRegistry INSTANCE = new KeyManagerRegistry();
  public final AtomicReference registryRef;

  public KeyManagerRegistry() {
    support.PreferencesHolder registry = new support.PreferencesHolder(7);
    SerializationSnapshot snapshot = new SerializationSnapshot(registry);
    this.registryRef = new AtomicReference(snapshot);
  }

  public final primitives.ParsedKey getPrimitive(TintHelper key) throws GeneralSecurityException {
    AtomicReference ref = this.registryRef;
    SerializationSnapshot snapshot = (SerializationSnapshot) ref.get();
    util.TypeId keyType = (util.TypeId) key.colorIds;
    ParserLookup entry = new ParserLookup(TintHelper.class, keyType);

    if (!snapshot.parsers.containsKey(entry)) {
      try {
        if (false) {
          throw (GeneralSecurityException) null;
        }
        DeepLinkMatch legacyKey = new DeepLinkMatch();
        ((KeyMaterialType) key.prefixedIds).ordinal();
        return legacyKey;
      } catch (GeneralSecurityException e) {
        throw new androidx.fragment.app.s_2(
          "Creating a LegacyProtoKey failed", e);
      }
    }

    snapshot = (SerializationSnapshot) ref.get();
    ParserLookup entry2 = new ParserLookup(TintHelper.class, keyType);
    HashMap parsers = snapshot.parsers;
    if (!parsers.containsKey(entry2)) {
      throw new GeneralSecurityException("No Key Parser for requested key type "
        + entry2 + " available");
    }

    DownloadReceiver receiver = (DownloadReceiver) parsers.get(entry2);
    return receiver.factory.create(key);
  }

  public final synchronized void registerKeyManager(
      DownloadReceiver manager)
      throws GeneralSecurityException {
    support.PreferencesHolder registryBuilder =
        new support.PreferencesHolder((SerializationSnapshot) this.registryRef.get());
    registryBuilder.addKeyManager(manager);
    SerializationSnapshot snapshot = new SerializationSnapshot(registryBuilder);
    this.registryRef.set(snapshot);
  }

  public final synchronized void registerAsymmetricKeyManager(
      RegistryEntry manager)
      throws GeneralSecurityException {
    support.PreferencesHolder registryBuilder =
        new support.PreferencesHolder((SerializationSnapshot) registryRef.get());
    registryBuilder.addAsymmetricKeyManager(manager);
    SerializationSnapshot snapshot = new SerializationSnapshot(registryBuilder);
    this.registryRef.set(snapshot);
  }

  public final synchronized void registerPrimitiveWrapper(PrimitiveKeyWrapper wrapper)
      throws GeneralSecurityException {

    support.PreferencesHolder registryBuilder =
        new support.PreferencesHolder((SerializationSnapshot) this.registryRef.get());
    registryBuilder.addPrimitiveWrapper(wrapper);
    SerializationSnapshot snapshot = new SerializationSnapshot(registryBuilder);
    this.registryRef.set(snapshot);
  }

  public final synchronized void registerKeyTypeManager(
      ClassRef keyManager)
      throws GeneralSecurityException {
    support.PreferencesHolder registryBuilder =
        new support.PreferencesHolder((SerializationSnapshot) this.registryRef.get());
    registryBuilder.addKeyTypeManager(keyManager);
    SerializationSnapshot snapshot = new SerializationSnapshot(registryBuilder);
    this.registryRef.set(snapshot);
  }
}
