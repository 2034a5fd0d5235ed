/*
 * Values come back untyped, and the caller casts them to the flag's type.
 */
package app.analytics2;

/**
 * Gives a flag's stored value, or null when the store has none for the key.
 */
public interface FlagReader {
    Object getValue(String key);
}
