package app.crypto.keyset;

import java.util.HashMap;

public final class RegistrySnapshot {
  public final HashMap keyManagers;
  public final HashMap wrappers;

  public RegistrySnapshot(support.WrapperMapBuilder builder) {
    this.keyManagers =
        new HashMap<> ((HashMap) builder.keyManagers);
    this.wrappers = new HashMap<>((HashMap) builder.wrappers);
  }
}
