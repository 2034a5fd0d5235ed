package app.coroutine

import kotlin.coroutines.Continuation

// Debug probes; they do nothing in this build.
internal fun <T> probeCoroutineCreated(completion: Continuation<T>): Continuation<T> = completion

/**
 * Called for every frame resumed by the loop in BaseContinuationImpl.resumeWith.
 */
internal fun probeCoroutineResumed(frame: Continuation<*>) {}

internal fun probeCoroutineSuspended(frame: Continuation<*>) {}
