/*
 * A stateless singleton. Every use except toString fails with IllegalStateException, so a
 * completed frame that is resumed again fails at once instead of running twice.
 */
package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * Put in place of the intercepted continuation once a frame has completed; it must never be used
 * again, so reading its context or resuming it throws.
 */
internal object CompletedContinuation : Continuation<Any?> {
    override val context: CoroutineContext
        get() = error("This continuation is already complete")

    override fun resumeWith(result: Result<Any?>) {
        error("This continuation is already complete")
    }

    override fun toString(): String = "This continuation is already complete"
}
