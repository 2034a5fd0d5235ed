/*
 * Base for state machines that may only run with the empty context, which is checked at
 * construction.
 */
package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Continuation for restricted suspension; it only runs with [EmptyCoroutineContext].
 */
internal abstract class RestrictedContinuationImpl(completion: Continuation<Any?>?) 
    : BaseContinuationImpl(completion) {
    init {
        // Throws IllegalArgumentException if the completion carries any other context; a null
        // completion passes.
        require(completion == null || completion.context === EmptyCoroutineContext) { "Coroutines with restricted suspension must have EmptyCoroutineContext" }
    }

    public override val context: CoroutineContext get() = EmptyCoroutineContext
}
