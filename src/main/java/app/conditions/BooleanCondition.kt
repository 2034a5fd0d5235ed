/*
 * Holds no state of its own; each call gives the current answer.
 */
package app.conditions

/**
 * A yes/no check asked again on every use.
 */
interface BooleanCondition {
	fun isAllowed(): Boolean
}
