/*
 * Declares a callable that takes P1 and P2 arguments and returns R.
 */
package app.functions

public interface Function2<in P1, in P2, out R> : Function<R>{
	public operator fun invoke(first:P1, second: P2): R
}
