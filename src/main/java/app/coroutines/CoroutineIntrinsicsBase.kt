package app.coroutines

/**
 * Base of CoroutineIntrinsics; it adds nothing of its own.
 */
open class CoroutineIntrinsicsBase
