/*
 * Turns a lambda into readable text using the first generic interface its class implements.
 */
package app.runtime

object Reflection {
	private const val FUNCTIONS_PACKAGE = "kotlin.jvm.functions."

	/**
	 * Renders a lambda by the function type it implements, e.g. "Function1<java.lang.String, kotlin.Unit>".
	 */
	@JvmStatic
	fun renderLambdaToString(lambda: FunctionWithArity<*>): String {
		val result = lambda.javaClass.genericInterfaces[0].toString()
		// The kotlin.jvm.functions. prefix is cut off; an interface outside that package is
		// returned in full.
		return if (result.startsWith(FUNCTIONS_PACKAGE)) result.substring(FUNCTIONS_PACKAGE.length) else result
	}
}
