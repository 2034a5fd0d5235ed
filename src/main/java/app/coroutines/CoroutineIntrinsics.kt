/*
 * Exposes the Kotlin coroutine-suspended marker through a static method that Java code can call.
 */
package app.coroutines

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

open class CoroutineIntrinsics : CoroutineIntrinsicsBase() {
    companion object {
        @JvmStatic
        fun coroutineSuspended(): Any {
            return COROUTINE_SUSPENDED
        }

    }
}
