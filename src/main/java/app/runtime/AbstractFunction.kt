/*
 * Base for serializable function objects that report their arity and render through
 * Reflection.renderLambdaToString.
 */
package app.runtime

import java.io.Serializable

abstract class AbstractFunction<R>(override val arity: Int) :
	FunctionWithArity<R>, Serializable {
	
	override fun toString(): String {
		val s = Reflection.renderLambdaToString(this)
		return s
	}
}
