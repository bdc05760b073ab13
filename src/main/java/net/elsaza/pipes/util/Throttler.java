/*
 * Limits how many events each key may have within a time window, and the window can lengthen under
 * repeated refusals. Each tracked key owns a Slot that holds a ring buffer of up to maxCount
 * expiry times, each computed by adding the slot's current Period to an accepted timestamp. The
 * slots sit in an array kept as a min-heap on their earliest time, with the first size entries in
 * use and the rest kept for reuse. Each offer or replace first expires slots at the top of the
 * heap, then looks the key up in the map, taking a free slot for a new key. Timestamps must not go
 * backwards across all keys.
 */
package net.elsaza.pipes.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.elsaza.pipes.UnsafeObject;
import net.elsaza.pipes.time.Period;

public class Throttler implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int maxCount;
    private final Iterable<? extends Period> periods;

    private final Map<Object, Slot> map;
    private Slot[] heap;
    private int size;
    private long latest;

    public Throttler(int maxCount, Period period) {
        this(maxCount, Collections.singletonList(period));
    }

    public Throttler(int maxCount, Iterable<? extends Period> periods) {
        // A first period is required because every slot starts on it, and maxCount sizes each
        // slot's ring buffer.
        Preconditions.checkArgument(com.google.common.collect.Iterables.getFirst(periods, null) != null, "Must have a non-null first element");
        Preconditions.checkArgument(maxCount > 0, "maxCount must be > 0");
        this.maxCount = maxCount;
        this.periods = periods;
        // Sixteen slots are made up front, and the array doubles whenever every slot is in use.
        this.heap = createHeap(16);
        this.size = 0;
        this.map = new HashMap<>();
        this.latest = 0L;
    }

    private Slot[] createHeap(int n) {
        @SuppressWarnings("unchecked")
        Slot[] list = Slot[].class.cast(Array.newInstance(Slot.class, n));
        for (int i = 0; i < n; i++) list[i] = new Slot(i);
        return list;
    }

    public boolean replace(Object value, long ts) {
        // A timestamp earlier than the latest seen is refused without touching any state; equal
        // timestamps are allowed.
        if (!verifyTimestamp(ts)) return false;
        Slot slot = getSlot(value, ts);
        // Replace always records the event as the only one in the window; its result tells whether
        // the event would have fit.
        return slot.replace(ts);
    }

    private boolean verifyTimestamp(long ts) {
        if (ts < latest) return false;
        latest = ts;
        return true;
    }

    public boolean offer(Object value, long ts) {
        if (!verifyTimestamp(ts)) return false;
        Slot slot = getSlot(value, ts);
        return slot.offer(ts);
    }

    private Slot getSlot(Object value, long ts) {
        // Each update either releases the top slot or leaves its earliest time after ts, so the
        // loop ends once the top of the heap has nothing due.
        while (size > 0 && heap[0].min() <= ts)
            heap[0].update(ts);

        Slot slot = map.get(value);
        if (slot == null)
            slot = acquireSlot(value);

        return slot;
    }

    private Slot acquireSlot(Object value) {
        // A key implementing UnsafeObject is stored through its copy(), so the map key is not the
        // caller's object.
        if (value instanceof UnsafeObject)
            value = ((UnsafeObject)value).copy();
        // The slot just past the used part is taken and left unsorted here; the offer or replace
        // that follows sifts it into place.
        ensureHeap(size);
        Slot slot = heap[size];
        slot.value = value;
        map.put(value, slot);

        size++;
        return slot;
    }

    private void ensureHeap(int newSize) {
        while (heap.length <= newSize) {
            int oldSize = heap.length;
            heap = Arrays.copyOf(heap, heap.length * 2);
            for (int i = oldSize; i < heap.length; i++)
                heap[i] = new Slot(i);
        }
    }

    public int size() {
        return size;
    }

    /**
     * A slot's min may have moved either way, so it is sifted up, then down.
     */
    private int notifyChange(int n) {
        return bubbleDown(bubbleUp(n));
    }

    private int bubbleUp(int n) {
        while (n > 0 && less(n, (n - 1) / 2)) n = swap(n, (n - 1) / 2);
        return n;
    }

    private int bubbleDown(int n) {
        // k is the smallest of n and its two children, and sifting stops when n is already the
        // smallest or that child lies outside the used part.
        int k;
        while ((k = min(n, n * 2 + 1, n * 2 + 2)) != n && k < size) n = swap(n, k);
        return n;
    }

    private int min(int i, int j, int k) {
        return min(i, min(j, k));
    }

    private int min(int i, int j) {
        return less(i, j) ? i : j;
    }

    private boolean less(int i, int j) {
        // Slots past size compare as larger than any used slot, so sifting never picks a free
        // slot.
        return i < size && (j >= size || heap[i].min() < heap[j].min());
    }

    private int swap(int i, int j) {
        // Each slot's index field must match its position, because update and release find their
        // place in the heap through it.
        heap[i].index = j;
        heap[j].index = i;

        Slot tmp = heap[i];
        heap[i] = heap[j];
        heap[j] = tmp;

        return j;
    }

    private class Slot implements Serializable {
        private static final long serialVersionUID = 1L;
        public final long[] cache;
        public int begin;
        public int count;
        public Object value;
        public int index;
        public long lastFailedExpiry;
        /**
         * Not serialized; once deserialized, the slot stays on its current period until it
         * restarts on the first.
         */
        public transient Iterator<? extends Period> iterator;
        public Period current;

        public Slot(int index) {
            this.cache = new long[maxCount];
            this.begin = 0;
            this.count = 0;
            this.index = index;
            this.lastFailedExpiry = Long.MIN_VALUE;
            this.iterator = periods.iterator();
            this.current = iterator.next();
        }

        public void update(long now) {
            // Expired times are dropped from the front of the ring: with maxCount 3, begin 2 and
            // count 2, the entries sit at 2 and 0, and the next one goes at (2 + 2) % 3 = 1.
            while (count > 0 && cache[begin] <= now) {
                begin = (begin + 1) % maxCount;
                count--;
            }
            // An emptied slot is kept while its last refusal's expiry is still ahead, so the key
            // keeps its lengthened period; min() then returns that expiry, so the heap visits the
            // slot again.
            if (count == 0 && now >= lastFailedExpiry)
                release();
            else
                notifyChange(index);
        }

        public boolean replace(long ts) {
            boolean hadRoom = count < maxCount;
            cache[begin = 0] = current.add(ts);
            count = 1;

            notifyChange(index);
            return hadRoom;
        }

        public boolean offer(long ts) {
            // A refused offer records when its own window would have ended, and no re-sift is
            // needed because min() of a non-empty slot depends only on the ring.
            if (count >= maxCount) {
                lastFailedExpiry = current.add(ts);
                return false;
            }

            maybeIncreasePeriod(ts);
            cache[(begin + count++) % maxCount] = current.add(ts);

            notifyChange(index);
            return true;
        }

        private void maybeIncreasePeriod(long ts) {
            // Once the last refusal's expiry has passed, the slot returns to the first period; an
            // offer on a newly taken slot always lands here, since a slot is released only after
            // that expiry and timestamps never go back.
            if (ts >= lastFailedExpiry) {
                iterator = periods.iterator();
                current = iterator.next();

                return;
            }

            // While a refusal is still pending, each accepted offer moves on to the next period;
            // at the end of the sequence, or after a null element, the current period stays.
            if (iterator == null || !iterator.hasNext()) return;
            Period candidate = iterator.next();
            if (candidate != null) current = candidate;
            else iterator = null;
        }

        public long min() {
            if (count > 0) return cache[begin];
            return lastFailedExpiry;
        }

        public void release() {
            begin = count = 0;
            map.remove(value);
            value = null;
            // The last used slot is swapped into the freed position and sifted, and the freed slot
            // moves just outside the used part for reuse.
            notifyChange(swap(--size, index));
        }
    }
}
