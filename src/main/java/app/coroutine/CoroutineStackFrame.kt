/*
 * Links continuations into a chain that can be walked like a call stack.
 */
package app.coroutine

internal interface CoroutineStackFrame {
    public val callerFrame: CoroutineStackFrame?
    public fun getStackTraceElement(): StackTraceElement?
}
