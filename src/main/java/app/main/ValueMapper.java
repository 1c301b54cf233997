/*
 * A Function whose operation is chosen by kind: 0 trims a string, 1 lower-cases a hostname and
 * converts it to ASCII form, and any other kind counts the set bits of an Integer.
 */
package app.main;

import java.net.IDN;
import java.util.Locale;
import java.util.function.Function;

public final class ValueMapper implements Function {
    public final int kind;

    public ValueMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object value) {
        switch (kind) {
            case 0: {
                String text = (String) value;
                return text.trim();
            }
            case 1: {
                String text = (String) value;
                String lowered = text.toLowerCase(Locale.ROOT);
                // IDN.toASCII turns Unicode labels into their "xn--" ASCII form and throws
                // IllegalArgumentException on invalid input. For example, "Example.COM" becomes
                // "example.com".
                return IDN.toASCII(lowered);
            }
            default:
                // For example, 11 (binary 1011) maps to 3. Negative values count their
                // two's-complement bits, so -1 maps to 32.
                return Integer.bitCount(((Integer) value).intValue());
        }
    }
}
