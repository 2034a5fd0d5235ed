/*
 * isPresent is true by type alone; get returns the reference given to the constructor, with no
 * null check.
 */
package app.analytics2;

/**
 * An Optional that holds a reference.
 */
public final class PresentOptional<T> extends Optional<T> {

    public final T reference;

    public PresentOptional(T reference) {
        this.reference = reference;
    }

    @Override
    public boolean isPresent() {
        return true;
    }

    @Override
    public T get() {
        return reference;
    }
}
