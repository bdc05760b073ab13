/*
 * Keeps values in a binary min-heap, ordered by a comparator or by natural ordering, and maps each
 * value to its slot so it can be re-sorted or removed by value without a search. Slots are
 * preallocated Entry objects that move through the array in swaps and record their own index.
 * Values are found by equals and hashCode, so these must stay stable while a value is stored.
 */
package net.elsaza.pipes.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class UpdateHeap<V> implements Iterable<V> {
    private final Comparator<V> comparator;
    private final HashMap<V, Entry> map;
    private Entry[] heap;
    private int size;

    public UpdateHeap() {
        this(null);
    }

    public UpdateHeap(Comparator<V> comparator) {
        this.comparator = comparator;
        map = new HashMap<>();
        heap = createArray();
        size = 0;
    }

    private Entry[] createArray() {
        // Each entry is created knowing its own position so swap can keep index in step.
        Entry[] initial = Entry[].class.cast(Array.newInstance(Entry.class, 16));
        for (int i = 0; i < initial.length; i++)
            initial[i] = new Entry(i);
        return initial;
    }

    public void addOrUpdate(V value) {
        if (value == null)
            throw new IllegalArgumentException("UpdateHeap does not support null values");

        Entry entry = map.get(value);
        if (entry != null) {
            // An existing value is re-sifted in place, for use after its ordering key has changed.
            notifyChange(entry.index);
        } else {
            ensureHeap(size);
            entry = acquireItem(value);
            bubbleUp(entry.index);
            map.put(value, entry);
        }
    }

    public V remove(V value) {
        Entry entry = map.remove(value);
        if (entry != null)
            return removeAt(entry.index);
        return null;
    }

    private Entry acquireItem(V obj) {
        Entry entry = heap[size];
        entry.obj = obj;
        size++;
        return entry;
    }

    private void ensureHeap(int newSize) {
        // Doubles until the array has room; a size of 16 in 16 slots grows it to 32, filling the
        // new half with fresh entries.
        while (heap.length <= newSize) {
            int oldSize = heap.length;
            heap = Arrays.copyOf(heap, heap.length * 2);
            for (int i = oldSize; i < heap.length; i++)
                heap[i] = new Entry(i);
        }
    }

    public V top() {
        // Unused slots hold a null obj, so an empty heap returns null.
        return heap[0].obj;
    }

    @Override
    public Iterator<V> iterator() {
        return new Iterator<V>() {
            private final Iterator<V> it = map.keySet().iterator();
            private V last;

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public V next() {
                return last = it.next();
            }

            @Override
            public void remove() {
                if (last == null)
                    throw new IllegalStateException("Must call next() before removing");

                // The entry is looked up before it.remove drops the mapping, because afterwards
                // the value can no longer be found.
                Entry entry = map.get(last);
                it.remove();

                removeAt(entry.index);
            }
        };
    }

    private V removeAt(int idx) {
        // The removed entry ends up just past the live range, where its value is cleared so the
        // array no longer references it.
        swap(idx, --size);
        // the element moved into idx may need to go either up or down
        notifyChange(idx);
        V obj = this.heap[size].obj;
        this.heap[size].obj = null;
        return obj;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int size() {
        return size;
    }

    private int notifyChange(int n) {
        return bubbleDown(bubbleUp(n));
    }

    private int bubbleUp(int n) {
        // At the root (0 - 1) / 2 is 0 in integer division and less(0, 0) is false, so the loop
        // stops there.
        while (less(n, (n - 1) / 2))
            n = swap(n, (n - 1) / 2);
        return n;
    }

    private int bubbleDown(int n) {
        int k;
        // Picks the smallest of the node and its two children; a child at or past size never
        // counts as smaller, so a leaf stays put.
        while ((k = min(n, n * 2 + 1, n * 2 + 2)) != n && k < size)
            n = swap(n, k);
        return n;
    }

    private int min(int i, int j, int k) {
        return min(i, min(j, k));
    }

    private int min(int i, int j) {
        return less(i, j) ? i : j;
    }

    private boolean less(int i, int j) {
        // Positions at or past size act as larger than any live one, so the sifts can test
        // children without bounds checks.
        return i < size && (j >= size || compare(i, j) < 0);
    }

    private int compare(int i, int j) {
        if (comparator != null)
            return comparator.compare(heap[i].obj, heap[j].obj);
        // Without a comparator the values must implement Comparable, or the cast throws
        // ClassCastException.
        return ((Comparable<V>) heap[i].obj).compareTo(heap[j].obj);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (int i = 0; i < size; i++) {
            if (i > 0)
                builder.append(", ");
            builder.append(heap[i].obj);
        }
        return builder.append("]").toString();
    }

    private int swap(int i, int j) {
        // Indexes move with the entries so map lookups keep finding the right slot; returning j
        // lets the sifts follow the moved element.
        this.heap[i].index = j;
        this.heap[j].index = i;

        Entry tmp = this.heap[i];
        this.heap[i] = this.heap[j];
        this.heap[j] = tmp;
        return j;
    }

    private class Entry {
        private V obj;
        private int index;

        public Entry(int index) {
            this.index = index;
        }
    }
}
