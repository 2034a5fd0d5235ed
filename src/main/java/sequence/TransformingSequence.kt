/*
 * Lazily maps each element of a source sequence through transformer as the returned iterator
 * advances.
 */
package sequence

class TransformingSequence<T, R> constructor(val sequence: Sequence<T>,
                                             val transformer: (T) -> R) : Sequence<R> {

    override fun iterator() = object : Iterator<R> {
        val iterator = sequence.iterator()
        override fun next() = transformer(iterator.next())
        override fun hasNext() = iterator.hasNext()
    }

}
