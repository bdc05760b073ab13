/*
 * Yields the elements of an iterable count times in a row, asking it for a fresh iterator on each
 * pass, so [a, b] with count 2 gives a, b, a, b. A count of zero or less, or an empty iterable,
 * gives nothing.
 */
package net.elsaza.pipes.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import net.elsaza.pipes.types.Type;

public class RepeatIterable<T> implements Iterable<T>, Serializable{
    private static final long serialVersionUID = 1L;
    private final Iterable<? extends T> iterable;
    private final int count;

    public RepeatIterable(Iterable<? extends T> iterable, int count) {
        this.iterable = iterable;
        this.count = count;
    }

    @Override
    public Iterator<T> iterator() {
        return new RepeatIterator();
    }

    @Override
    public String toString() {
        return "repeat(" + LiteralRepresentation.toString(Type.SEQ, iterable) + ", " + count + ")";
    }

    private class RepeatIterator implements Iterator<T>, Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Counts passes started, not passes finished.
         */
        private int iteration = 0;
        private Iterator<? extends T> current = null;

        public RepeatIterator() {
        }

        @Override
        public boolean hasNext() {
            if (currentHasNext()) return true;
            // Starts passes until one has elements or all count passes are used; with an empty
            // source this opens count iterators and then reports false.
            while (iteration < count && !currentHasNext()) {
                current = iterable.iterator();
                iteration++;
            }
            return currentHasNext();
        }

        private boolean currentHasNext() {
            return current != null && current.hasNext();
        }

        @Override
        public T next() {
            // Going through hasNext lets next move on to the following pass when the current one
            // ends.
            if (!hasNext()) throw new NoSuchElementException();
            return current.next();
        }
    }
}
