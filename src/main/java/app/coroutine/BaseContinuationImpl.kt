package app.coroutine

import java.io.Serializable
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Base class for compiled suspend functions: runs the state machine in [invokeSuspend]
 * and resumes the [completion] chain with the outcome.
 */
internal abstract class BaseContinuationImpl(
    public val completion: Continuation<Any?>?
) : Continuation<Any?>, CoroutineStackFrame, Serializable {
    // This implementation is final. This fact is used to unroll resumeWith recursion.
    public final override fun resumeWith(result: Result<Any?>) {
        // This loop unrolls recursion in current.resumeWith(param) to make saner and shorter stack traces on resume
        var current = this
        // Each pass runs one frame's state machine and then either moves to its completion or
        // returns, so resuming a deep chain uses one stack frame.
        var param = result
        while (true) {
            probeCoroutineResumed(current)
            with(current) {
                val completion = completion!! // fail fast when trying to resume continuation without completion
                val outcome: Result<Any?> =
                    try {
                        val outcome = invokeSuspend(param)
                        // Suspended: this frame stays alive to be resumed later, so it is neither
                        // released nor passed to its completion.
                        if (outcome === COROUTINE_SUSPENDED) return
                        Result.success(outcome)
                    } catch (exception: Throwable) {
                        // Anything thrown by the state machine becomes a failed result handed up
                        // the chain, not an exception out of resumeWith.
                        Result.failure(exception)
                    }
                releaseIntercepted() // this state machine instance is terminating
                if (completion is BaseContinuationImpl) {
                    // unrolling recursion via loop
                    current = completion
                    param = outcome
                } else {
                    // top-level completion reached -- invoke and return
                    completion.resumeWith(outcome)
                    return
                }
            }
        }
    }

    /**
     * Returns either COROUTINE_SUSPENDED or the final value. Anything it throws is turned into a
     * failure by resumeWith.
     */
    public abstract fun invokeSuspend(result: Result<Any?>): Any?

    public open fun releaseIntercepted() {
        // does nothing here, overridden in ContinuationImpl
    }

    public open fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // The base version always throws. Only subclasses that override it can be created afresh.
        throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")
    }

    /**
     * Null when completion is null or is not a stack frame, which ends the walk up the frames.
     */
    public override val callerFrame: CoroutineStackFrame? get() = completion as? CoroutineStackFrame

    public override fun getStackTraceElement(): StackTraceElement? = stackTraceElementOf(this)

    override fun toString(): String =
        "Continuation at ${getStackTraceElement() ?: this::class.java.name}"
}
