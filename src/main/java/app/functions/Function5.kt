/*
 * Type for five-parameter functions; it declares no invoke method itself.
 */
package app.functions

public interface Function5<in P1, in P2, in P3, in P4, in P5, out R> : Function<R>
