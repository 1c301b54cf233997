package app.crypto.keyset;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

/** Collects the entries of a keyset and checks that its primary key is among them. */
public abstract class KeysetValidator {
    public static final logging.EventLogger SHARED_FACTORY = new logging.EventLogger(9);

    public static void validateKeyset(support.EntrySet keyset) {
        List entries = new ArrayList();
        monitoring.KeysetAnnotations keysetInfoBuilder = monitoring.KeysetAnnotations.EMPTY;

        ConcurrentMap concurrentMap = (ConcurrentMap) keyset.entries;
        for (Object entry : concurrentMap.values()) {
            Iterator iterator = ((List) entry).iterator();
            while (iterator.hasNext()) {
                primitives.PrimitiveEntry keyInfo = (primitives.PrimitiveEntry) iterator.next();
                int ordinal = keyInfo.status.ordinal();

                primitives.KeyState status;
                if (ordinal != 1) {
                    if (ordinal != 2) {
                        if (ordinal != 3) {
                            throw new IllegalStateException("Unknown key status");
                        }
                        status = primitives.KeyState.DESTROYED;
                    } else {
                        status = primitives.KeyState.DISABLED;
                    }
                } else {
                    status = primitives.KeyState.ENABLED;
                }

                int keyId = keyInfo.keyId;
                String typeUrl = keyInfo.typeUrl;
                if (typeUrl.startsWith("type.googleapis.com/google.crypto.")) {
                    typeUrl = typeUrl.substring(34);
                }
                String keyMaterialTypeString = keyInfo.outputPrefixType.name();
                entries.add(new monitoring.KeyInfo(status, keyId, typeUrl, keyMaterialTypeString));
            }
        }

        primitives.PrimitiveEntry primaryKey = (primitives.PrimitiveEntry) keyset.primary;
        Integer primaryKeyId = (primaryKey != null) ? primaryKey.keyId : null;

        try {
            if (primaryKeyId != null) {
                int primaryId = primaryKeyId.intValue();
                boolean foundPrimary = entries.stream().anyMatch(obj -> ((monitoring.KeyInfo) obj).keyId == primaryId);

                if (!foundPrimary) {
                    throw new GeneralSecurityException("primary key ID is not present in entries");
                }
            }

            Collections.unmodifiableList(entries);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
