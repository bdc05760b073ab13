/*
 * Chains the parts into one sequence, skipping null parts, and prints them joined with plus signs.
 * Every iterator() call starts a new pass over the outer iterable.
 */
package net.elsaza.pipes.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import net.elsaza.pipes.types.Type;

/**
 * Lazy concatenation of iterables, read in order each time it is iterated. Null parts are
 * skipped.
 */
public class ConcatIterable<T> implements Iterable<T>, Serializable {
    private static final long serialVersionUID = 1L;
    private final Iterable<? extends Iterable<? extends T>> iterables;

    public ConcatIterable(Iterable<? extends Iterable<? extends T>> iterables) {
        this.iterables = iterables;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            // Created per iterator, so two passes over the same ConcatIterable never share a
            // position.
            private final Iterator<? extends Iterable<? extends T>> outer = iterables.iterator();
            private Iterator<? extends T> current = Collections.emptyIterator();

            @Override
            public boolean hasNext() {
                // Loops past empty and null parts; for the parts (), null, (1) it stops on (1).
                while (!current.hasNext() && outer.hasNext()) {
                    Iterable<? extends T> next = outer.next();
                    if (next != null) current = next.iterator();
                }
                return current.hasNext();
            }

            @Override
            public T next() {
                // Calling hasNext here lets next work without a prior hasNext call.
                if (!hasNext()) throw new NoSuchElementException();
                return current.next();
            }
        };
    }

    /**
     * Prints the parts joined by "+", e.g. ((1, 2)+range(3, 5, 1)).
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("(");
        for (Iterable<? extends T> part : iterables) {
            if (part == null) continue;
            // A length above 1 means a part was already written, so null parts never cause a
            // doubled plus.
            if (builder.length() > 1) builder.append('+');
            builder.append(LiteralRepresentation.toString(Type.SEQ, part));
        }
        return builder.append(')').toString();
    }
}
