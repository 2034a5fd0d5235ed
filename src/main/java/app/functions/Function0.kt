/*
 * Declares a callable that takes no arguments and returns R.
 */
package app.functions

public interface Function0<out R> : Function<R> {
	public operator fun invoke(): R
}
