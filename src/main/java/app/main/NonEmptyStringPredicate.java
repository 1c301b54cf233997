/*
 * Predicate that casts its argument to String and accepts it only if non-empty; a null argument
 * throws NullPointerException.
 */
package app.main;

import java.util.function.Predicate;

public final class NonEmptyStringPredicate implements Predicate {
    @Override
    public final boolean test(Object value) {
        return !((String) value).isEmpty();
    }
}
