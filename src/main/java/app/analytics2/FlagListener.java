/*
 * The callback takes no argument, so it doesn't say which flag changed.
 */
package app.analytics2;

/**
 * Told when a flag store's values have changed.
 */
public interface FlagListener {
    void onFlagsChanged();
}
