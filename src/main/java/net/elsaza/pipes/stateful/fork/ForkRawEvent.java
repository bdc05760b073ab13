/*
 * Bundles one result per fork branch, in branch order, with an optional timestamp into one raw
 * event. The reducer calls flowAt to hand each slot back to the matching branch instance. Equality
 * and the hash cover both the timestamp and the slots.
 */
package net.elsaza.pipes.stateful.fork;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

import net.elsaza.pipes.PipeInstance;
import net.elsaza.pipes.RawEvent;
import com.google.common.collect.Iterators;
import net.elsaza.pipes.util.Iterables;

public class ForkRawEvent implements RawEvent {
    private static final long serialVersionUID = 1L;

    private final Long timestamp;
    private final Iterable[] events;

    public ForkRawEvent(Long timestamp, Iterable... events) {
        this.timestamp = timestamp;
        this.events = events;
    }

    public void flowAt(PipeInstance... instances) {
        // Only the common prefix is routed. Three slots with two instances deliver slots 0 and 1,
        // and the extra slot is ignored.
        for (int i = 0; i < Math.min(events.length, instances.length); i++)
            instances[i].flowMany(events[i]);
    }

    public Long timestamp() {
        return timestamp;
    }

    @Override
    public int size() {
        return events.length;
    }

    @Override
    public Object get(int i) {
        // An index out of range returns null instead of throwing.
        if (i < 0 || i >= events.length) return null;
        return events[i];
    }

    @Override
    public Iterator<Object> iterator() {
        return Iterators.<Object>forArray(events);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ForkRawEvent)) return false;
        ForkRawEvent other = (ForkRawEvent)o;
        return Arrays.equals(events, other.events) && Objects.equals(timestamp, other.timestamp);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(events) * 31 + Objects.hash(timestamp);
    }

    @Override
    public String toString() {
        // Prints the timestamp first, then one slot per line. A null timestamp prints as null.
        return timestamp + "\n" + Iterables.join("\n", events);
    }
}
