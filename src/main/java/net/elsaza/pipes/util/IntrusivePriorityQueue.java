package net.elsaza.pipes.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Binary min-heap whose elements store their own heap position (through Fields), so remove and
 * update of a given element take O(log n). An element must be in at most one queue per Fields.
 */
public class IntrusivePriorityQueue<T> {
    private final Comparator<? super T> comparator;
    private final Fields<T> fields;
    private Object[] heap = new Object[16];
    private int size = 0;

    public interface Fields<T> {
        void setHeapIndex(T element, int index);

        int getHeapIndex(T element);
    }

    public IntrusivePriorityQueue(Comparator<? super T> comparator, Fields<T> fields) {
        this.comparator = comparator;
        this.fields = fields;
    }

    public void add(T element) {
        if (size == heap.length) heap = Arrays.copyOf(heap, 2 * size);
        set(size, element);
        siftUp(size++);
    }

    /**
     * The smallest element, or null when empty.
     */
    public T peek() {
        return size > 0 ? get(0) : null;
    }

    public void remove(T element) {
        int index = fields.getHeapIndex(element);
        fields.setHeapIndex(element, -1);
        T last = get(--size);
        heap[size] = null;
        if (index != size) {
            set(index, last);
            update(last);
        }
    }

    /**
     * Restores the heap order after the element's key changed.
     */
    public void update(T element) {
        int index = fields.getHeapIndex(element);
        siftUp(index);
        siftDown(fields.getHeapIndex(element));
    }

    private void siftUp(int index) {
        T element = get(index);
        while (index > 0) {
            int parent = (index - 1) >> 1;
            if (comparator.compare(element, get(parent)) >= 0) break;
            set(index, get(parent));
            index = parent;
        }
        set(index, element);
    }

    private void siftDown(int index) {
        T element = get(index);
        while (true) {
            int child = 2 * index + 1;
            if (child >= size) break;
            if (child + 1 < size && comparator.compare(get(child + 1), get(child)) < 0) child++;
            if (comparator.compare(element, get(child)) <= 0) break;
            set(index, get(child));
            index = child;
        }
        set(index, element);
    }

    @SuppressWarnings("unchecked")
    private T get(int index) {
        return (T) heap[index];
    }

    private void set(int index, T element) {
        heap[index] = element;
        fields.setHeapIndex(element, index);
    }
}
