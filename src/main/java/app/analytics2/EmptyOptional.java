/*
 * isPresent is always false and get always throws, so callers must test isPresent first; the
 * shared INSTANCE is used rather than new objects.
 */
package app.analytics2;

/**
 * The Optional that holds nothing; one instance serves every type.
 */
public final class EmptyOptional extends Optional<Object> {

    public static final EmptyOptional INSTANCE = new EmptyOptional();

    @Override
    public boolean isPresent() {
        return false;
    }

    @Override
    public Object get() {
        throw new IllegalStateException("Optional.get() cannot be called on an absent value");
    }
}
