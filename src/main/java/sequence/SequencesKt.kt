/*
 * Adapts an iterator to a single-use sequence, without wrapping one twice.
 */
package sequence

fun <T> Iterator<T>.asSequence(): Sequence<T> = Sequence { this }.constrainOnce()

fun <T> Sequence<T>.constrainOnce(): Sequence<T> {
    return if (this is OnceSequence) this else OnceSequence(this)
}
