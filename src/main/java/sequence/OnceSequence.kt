/*
 * Wraps a sequence so its iterator can be taken once; later calls throw IllegalStateException.
 */
package sequence

import java.util.concurrent.atomic.AtomicReference

internal class OnceSequence<T>(sequence: Sequence<T>) : Sequence<T> {
    val sequence = AtomicReference<Sequence<T>?>(sequence)
    override fun iterator(): Iterator<T> {
        return sequence.getAndSet(null)?.iterator() ?: error("This sequence can be consumed only once.")
    }
}
