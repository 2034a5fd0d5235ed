/*
 * Minimal present-or-absent holder: of wraps a reference in PresentOptional, and absent returns
 * the one shared EmptyOptional, cast to whatever T the caller needs.
 */
package app.analytics2;

import java.io.Serializable;

public abstract class Optional<T> implements Serializable {

    public abstract boolean isPresent();

    public abstract T get();

    public static <T> Optional<T> of(T reference) {
        return new PresentOptional<>(reference);
    }

    public static <T> Optional<T> absent() {
        return (Optional<T>) EmptyOptional.INSTANCE;
    }
}
