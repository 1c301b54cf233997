package app.main;

import java.util.function.Predicate;

/**
 * Matches when the name equals the tested domain or ends with "." followed by it.
 */
public final class DomainMatcher implements Predicate<String> {
    public final String name;

    public DomainMatcher(String name) { this.name = name; }

    @Override public boolean test(String domain) {
        // The match is case-sensitive. For example, "a.example.com" matches "example.com", but
        // "badexample.com" does not.
        return name.equals(domain) || name.endsWith("." + domain);
    }
}
