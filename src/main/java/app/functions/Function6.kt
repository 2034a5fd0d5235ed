/*
 * Type for six-parameter functions; it declares no invoke method itself.
 */
package app.functions

public interface Function6<in P1, in P2, in P3, in P4, in P5, in P6, out R> : Function<R>
