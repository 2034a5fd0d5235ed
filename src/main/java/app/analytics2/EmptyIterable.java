/*
 * Iterable with no elements; each iterator call returns an exhausted iterator.
 */
package app.analytics2;

import java.util.Collections;
import java.util.Iterator;

public final class EmptyIterable implements Iterable<Object> {
    @Override
    public Iterator<Object> iterator() {
        return Collections.emptyIterator();
    }
}
