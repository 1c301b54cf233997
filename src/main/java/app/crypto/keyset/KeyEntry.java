package app.crypto.keyset;

import com.google.crypto.tink.shaded.protobuf.x_2;

public final class KeyEntry {
    public final Object key;
    public final int id;

    public KeyEntry(x_2 key, int id) {
        this.key = key;
        this.id = id;
    }
}
