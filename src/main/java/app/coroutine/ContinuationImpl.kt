/*
 * Gives the state machine a coroutine context and caches the continuation as wrapped by that
 * context's interceptor; resumeWith calls releaseIntercepted when the machine terminates, which
 * hands the wrapper back to the interceptor.
 */
package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/**
 * Continuation with a coroutine context that caches its intercepted form and releases it on completion.
 */
internal abstract class ContinuationImpl(completion: Continuation<Any?>?, private val _context: CoroutineContext?) :
    BaseContinuationImpl(completion) {
    public constructor(completion: Continuation<Any?>?) : this(completion, completion?.context)

    public override val context: CoroutineContext
        get() = _context!!

    @Transient
    private var intercepted: Continuation<Any?>? = null

    /**
     * Computed once; with no interceptor in the context, the continuation itself is cached.
     */
    public fun intercepted(): Continuation<Any?> =
        intercepted ?: (context[ContinuationInterceptor]?.interceptContinuation(this) ?: this)
            .also { intercepted = it }

    override fun releaseIntercepted() {
        val intercepted = intercepted
        // A cached this means no interceptor wrapped it, so there is nothing to release.
        if (intercepted != null && intercepted !== this) {
            context[ContinuationInterceptor]!!.releaseInterceptedContinuation(intercepted)
        }
        this.intercepted = CompletedContinuation
    }
}
