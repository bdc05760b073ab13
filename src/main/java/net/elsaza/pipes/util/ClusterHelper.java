/*
 * Keeps a manual scheduler clock in step across several reporting sources, keyed by any object.
 * Each source has a Slot holding its pending timestamp. When enough sources have queued one, flip
 * releases the smallest pending timestamp, moves the clock there and drops sources that had
 * nothing queued. The state-changing entry points are synchronized on the helper.
 */
package net.elsaza.pipes.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.elsaza.pipes.time.ManualSchedulerContext;

public class ClusterHelper {
    private final Map<Object,Slot> slots;
    private final ManualSchedulerContext context;
    /**
     * Starts at -1 so that a first timestamp of zero or more is accepted.
     */
    private volatile long lastTimestamp = -1;
    /**
     * Number of sources still to join before the first flip; it is set to zero by every flip.
     */
    private volatile long expected = 0;
    private volatile long queued = 0;

    public ClusterHelper(ManualSchedulerContext context, int initialExpectedNodes) {
        this.context = context;
        this.expected = initialExpectedNodes;
        this.slots = new HashMap<>();
    }

    public void startAt(long firstTimestamp) {
        context.advanceTo(firstTimestamp);
        context.start();
    }

    public synchronized void advanceTo(Object entry, long timestamp) {
        Slot slot = getSlot(entry);
        // The slot is registered before this check, so even a stale report (at or before the last
        // released timestamp) counts the source as known.
        if (timestamp <= lastTimestamp)
            return;

        // A second report from a source forces advances until its earlier timestamp is released,
        // so it is not overwritten.
        while (slot.queued)
            flip();

        slot.timestamp = timestamp;
        slot.queued = true;
        queued++;
        // A flip happens once every known source plus those still expected have queued. For
        // example, with two known slots and expected 1, the third queued report triggers it. A
        // negative expected turns off this trigger.
        if (expected >= 0 && queued == slots.size() + expected)
            flip();
    }

    private Slot getSlot(Object entry) {
        Slot slot = slots.get(entry);
        if (slot == null) {
            slots.put(entry, slot = new Slot());
            // Each newly seen source uses up one expected place until none remain.
            if (expected > 0)
                expected--;
        }
        return slot;
    }

    private void flip() {
        long minTimestamp = Long.MAX_VALUE;
        for (Slot slot : slots.values()) {
            if (slot.queued)
                minTimestamp = Math.min(minTimestamp, slot.timestamp);
        }

        // Sources that reported nothing since the last flip are removed, so a silent source no
        // longer holds the clock back; its next report registers it again.
        for (Iterator<Slot> it = slots.values().iterator(); it.hasNext();) {
            Slot slot = it.next();
            if (!slot.queued)
                it.remove();
            else if (slot.timestamp == minTimestamp) {
                slot.queued = false;
                queued--;
            }
        }

        lastTimestamp = minTimestamp;
        context.advanceTo(minTimestamp);
        expected = 0;
    }

    private class Slot {
        private long timestamp = 0;
        private boolean queued = false;
    }
}
