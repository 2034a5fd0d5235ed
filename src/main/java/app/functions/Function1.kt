/*
 * Declares a callable that takes one P1 argument and returns R.
 */
package app.functions

public interface Function1<in P1, out R> : Function<R> {
	public operator fun invoke(value: P1): R
}
