/*
 * Stores longs in a circular array whose live part runs from head for size slots, wrapping modulo
 * the length.
 */
package net.elsaza.pipes.util;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * FIFO queue of primitive longs in a growable ring buffer.
 */
public class LongQueue {
    private long[] values = new long[8];
    private int head = 0;
    private int size = 0;

    public void enqueue(long value) {
        if (size == values.length) {
            // Growth unrolls the ring: with length 8 and head 5, slots 5..7 go to 0..2 and slots
            // 0..4 to 3..7, so head restarts at 0.
            long[] grown = Arrays.copyOfRange(values, head, head + 2 * values.length);
            System.arraycopy(values, 0, grown, values.length - head, head);
            values = grown;
            head = 0;
        }
        values[(head + size++) % values.length] = value;
    }

    public long dequeue() {
        long value = peek();
        head = (head + 1) % values.length;
        size--;
        return value;
    }

    public long peek() {
        if (size == 0) throw new NoSuchElementException();
        return values[head];
    }

    public boolean isEmpty() {
        return size == 0;
    }
}
