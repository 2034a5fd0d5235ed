/*
 * Walks an array from index 0 to its end and refuses removal.
 */
package app.runtime

internal class ArrayIterator<T>(val array: Array<T>) : MutableIterator<T> {

	private var index = 0

	override fun hasNext() = index < array.size

	override fun next(): T {
		try {
			return array[index++]
		}
		catch (e: ArrayIndexOutOfBoundsException) {
			// Undoes the post-increment so index stays at array.size, which keeps hasNext false
			// after a failed next.
			index--
			throw NoSuchElementException(e.message)
		}
	}

	override fun remove() {
		throw UnsupportedOperationException("Operation is not supported for read-only collection")
	}
}
