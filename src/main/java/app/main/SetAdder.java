/*
 * Consumer that adds each accepted value to the wrapped set; a value that is not a String throws
 * ClassCastException.
 */
package app.main;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public final class SetAdder implements Consumer {
    public final Set set;

    public SetAdder(HashSet param) {
        this.set = param;
    }

    @Override
    public final void accept(Object param) {
        set.add((String) param);
    }
}
