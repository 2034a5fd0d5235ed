package app.runtime

/** Shared result for empty collections. */
private val EMPTY = arrayOfNulls<Any>(0)

fun toArray(collection: Collection<*>): Array<*> {
	val size = collection.size
	if (size == 0) return EMPTY
	val list = collection.iterator()
	// Size and iteration may disagree under concurrent modification; an empty iterator returns the
	// shared empty array.
	if (!list.hasNext()) return EMPTY
	var result = arrayOfNulls<Any?>(size)
	var i = 0
	while (true) {
		result[i++] = list.next()
		if (i >= result.size) {
			// some items were added between calls
			if (!list.hasNext()) return result
			// grow array
			var newSize = ((i * 3) + 1) ushr 1
			// Grows by about half: i = 10 gives (31 ushr 1) = 15. If that is not above i, cap at
			// Int.MAX_VALUE - 2, failing once reached.
			if (newSize <= i) {
				if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
				newSize = Int.MAX_VALUE - 2
			}
			result = result.copyOf(newSize)
		}
		else {
			// some items were removed between calls
			if (!list.hasNext()) return result.copyOf(i)
		}
	}
}

@PublishedApi
internal fun toTypedArray0(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
	val size = collection.size
	if (size == 0) {
		// Replace the first element with null, if possible
		if (array.size > 0) {
			array[0] = null
		}
		return array
	}
	val list = collection.iterator()
	if (!list.hasNext()) {
		if (array.size > 0) {
			array[0] = null
		}
		return array
	}
	// Reuse the given array if it is large enough, else allocate one of the same component type
	var result1 = if (size <= array.size) array
		else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
	var i = 0
	while (true) {
		// Array has been allocated for the right size or grown in the previous step
		result1[i++] = list.next()
		if (i >= result1.size) {
			// some items were added between calls
			if (!list.hasNext()) return result1
			// grow array
			var newSize = ((i * 3) + 1) ushr 1
			if (newSize <= i) {
				if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
				newSize = Int.MAX_VALUE - 2
			}
			result1 = result1.copyOf(newSize)
		}
		else {
			// some items were removed between calls
			if (!list.hasNext()) {
				// Only the caller's array gets a null terminator; an array allocated here is
				// trimmed to i instead.
				if (result1 === array) {
					// mark the end of the copied elements
					array[i] = null
					return array
				}
				return result1.copyOf(i)
			}
		}
	}
}
