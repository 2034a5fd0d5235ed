/*
 * Declares a callable that takes P1, P2 and P3 arguments and returns R.
 */
package app.functions

public interface Function3<in P1, in P2, in P3, out R> : Function<R>{
	public operator fun invoke(first:P1, second: P2, third: P3): R
}
