/*
 * Takes a slice of an iterable by absolute position: it starts at start, steps by step and stops
 * before position end. A null start means 0, a null step means 1 and a null end means no limit.
 * Lists are read by index, while other iterables are walked and skipped through. For positions 0
 * to 9 with start 2, end 7 and step 2, both paths yield positions 2, 4 and 6.
 */
package net.elsaza.pipes.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import net.elsaza.pipes.types.Type;

public class SliceIterable implements Iterable, Serializable {

    private static final long serialVersionUID = 1L;
    private final Iterable iterable;
    private final long start;
    private final Long end;
    private final long step;

    public SliceIterable(Iterable iterable, Long start, Long end, Long step) {
        this.iterable = iterable;
        this.start = start != null ? start : 0L;
        this.end = end;
        this.step = step != null ? step : 1L;

    }

    @Override
    public String toString() {
        return "slice(" + LiteralRepresentation.toString(Type.SEQ, iterable) + ", " + start + ", " + end + ", " + step + ")";
    }

    @Override
    public Iterator iterator() {
        if (iterable instanceof List)
            return new MyListIterator((List) iterable, (int) start);
        return new MyIterator();
    }

    private class MyIterator implements Iterator {

        private final Iterator it;
        private long count = 0;

        public MyIterator() {
            it = iterable.iterator();
            // Elements before start are discarded when the iterator is created, not on first use.
            while (it.hasNext() && count < start) {
                it.next();
                count++;
            }
        }

        @Override
        public boolean hasNext() {
            return it.hasNext() && (end == null || count < end);
        }

        @Override
        public Object next() {
            Object next = it.next();
            count++;
            // After an element is taken, the ones before the next wanted position are skipped at
            // once, so count already equals that position when hasNext compares it with end:
            // taking position 2 with step 2 moves count to 4.
            while ((count - start) % step != 0 && it.hasNext()){
                it.next();
                count++;
            }
            return next;
        }


    }

    private class MyListIterator implements Iterator{

        private final List list;
        private int index;

        public MyListIterator(List list, int start) {
            this.list = list;
            this.index = start;
        }

        @Override
        public boolean hasNext() {
            // Both end and the list size bound the index, so a slice reaching past the list stops
            // at the list's end.
            return (end == null || index < end) && index < list.size();
        }

        @Override
        public Object next() {
            Object o = list.get(index);
            index = (int) (index + step);
            return o;
        }
    }

}
