/*
 * Wraps a Boolean supplier as a BooleanCondition; each isAllowed call invokes the supplier again.
 */
package app.inventory

import app.conditions.BooleanCondition
import app.functions.Function0

class FunctionBooleanCondition(
	val supplier: Function0<Boolean>
) : BooleanCondition {

	override fun isAllowed(): Boolean {
		return supplier.invoke()
	}
}
