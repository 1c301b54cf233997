package app.crypto.keyset;

import java.security.GeneralSecurityException;

public interface PrimitiveFactory {
  primitives.ParsedKey create(TintHelper keyData) throws GeneralSecurityException;
}
