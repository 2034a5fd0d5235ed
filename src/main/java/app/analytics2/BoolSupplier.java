/*
 * Single-method callback that yields a boolean each time get is called.
 */
package app.analytics2;

public interface BoolSupplier {
    boolean get();
}
