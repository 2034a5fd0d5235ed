/*
 * Builds a synthetic StackTraceElement from the continuation's runtime class and its optional
 * module name.
 */
package app.coroutine

/**
 * The stack frame shown for a suspended continuation: its class, prefixed with its module name
 * when it has one, and invokeSuspend. No source file or line is recorded for these frames.
 */
internal fun stackTraceElementOf(continuation: BaseContinuationImpl): StackTraceElement? {
    val className = continuation.javaClass.name
    val moduleName = DebugModuleLookup.getModuleName(continuation)
    // For example, module "app" with class demo.Task$run$1 gives "app/demo.Task$run$1"; with no
    // module, the bare class name is used.
    val moduleAndClass = if (moduleName == null) className else "$moduleName/$className"
    return StackTraceElement(moduleAndClass, "invokeSuspend", null, -1)
}
