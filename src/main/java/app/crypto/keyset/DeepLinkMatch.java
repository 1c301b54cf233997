package app.crypto.keyset;

public final class DeepLinkMatch extends primitives.ParsedKey {
}
