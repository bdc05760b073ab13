/*
 * Pairs each element of a sequence with a running index from start, yielding two-column rows of
 * index then element. Each call to iterator starts a fresh inner iterator, so the sequence can be
 * enumerated again.
 */
package net.elsaza.pipes.util;

import java.io.Serializable;
import java.util.Iterator;

import net.elsaza.pipes.ArrayRow;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.types.Type;

public class EnumerateIterable implements Iterable<Row>, Serializable {
    private static final long serialVersionUID = 1L;
    private final Iterable iterable;
    private final int start;

    public EnumerateIterable(Iterable iterable, int start) {
        this.iterable = iterable;
        this.start = start;
    }

    public Iterator<Row> iterator() {
        return new MyIterator();
    }

    @Override
    public String toString() {
        return "enumerate(" + LiteralRepresentation.toString(Type.SEQ, iterable) + ", " + start + ")";
    }

    private class MyIterator implements Iterator<Row> {
        private static final long serialVersionUID = 1L;
        private final Iterator iterator = iterable.iterator();
        /**
         * The index is kept as a double, so rows carry double values: start 1 over [a,b] gives
         * (1.0,a) and then (2.0,b).
         */
        private double index = start;

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public Row next() {
            return new ArrayRow(new Object[]{index++, iterator.next()});
        }
    }
}
