/*
 * Lazily yields only the input elements that pass a predicate. hasNext reads ahead until it finds
 * a match and caches it. next hands out the cached element and clears the flag, so repeated
 * hasNext calls never skip elements.
 */
package net.elsaza.pipes.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

import net.elsaza.pipes.types.Type;

public class FilterIterable<T> implements Iterable<T>, Serializable {
    private static final long serialVersionUID = 1L;
    private final Iterable<? extends T> input;
    private final Predicate<T> predicate;

    public FilterIterable(Iterable<? extends T> input, Predicate<T> predicate) {
        this.input = input;
        this.predicate = predicate;
    }

    public Iterator<T> iterator() {
        return new FilterIterator();
    }

    /**
     * The predicate has no text, so this prints the elements that pass it.
     */
    @Override
    public String toString() {
        List<T> list = new ArrayList<>();
        // This runs the predicate over the whole input on each call.
        forEach(list::add);
        return LiteralRepresentation.toString(Type.SEQ, list);
    }

    private class FilterIterator implements Iterator<T>, Serializable {
        private static final long serialVersionUID = 1L;
        private final Iterator<? extends T> iterator = input.iterator();
        private boolean hasNext;
        private T current = null;

        public boolean hasNext() {
            // Stops as soon as one match is cached, reading no further ahead.
            while (!hasNext && iterator.hasNext()) {
                T o = iterator.next();
                if (predicate.test(o)) {
                    this.current = o;
                    hasNext = true;
                }
            }
            return hasNext;
        }

        public T next() {
            if (!hasNext())
                throw new NoSuchElementException();
            // Clearing the flag lets the next hasNext move past the element just returned.
            hasNext = false;
            return current;
        }
    }
}
