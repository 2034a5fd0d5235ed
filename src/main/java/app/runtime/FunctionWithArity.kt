package app.runtime

/**
 * Function that reports how many parameters it takes.
 */
interface FunctionWithArity<out R> : Function<R> {
	/**
	 * Parameter count; AbstractFunction receives it as a constructor argument.
	 */
	val arity: Int
}
