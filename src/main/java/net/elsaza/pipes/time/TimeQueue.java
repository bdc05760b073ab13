package net.elsaza.pipes.time;

import java.util.ArrayList;
import java.util.List;

/**
 * Periodic tasks on a clock moved by offer. The first offer sets the clock; each task then ends its
 * periods on the boundaries after it. A due period runs its task only if an event was noticed
 * since the task last ran; periods without events are skipped. The due tasks of each boundary go
 * to the listener together, in time order.
 */
public class TimeQueue {
    public interface Listener {
        void fire(long time, List<TaskAction> actions);
    }

    private final Listener listener;
    private final List<Entry> entries = new ArrayList<>();
    private boolean hasTime;
    private long now;

    public TimeQueue(Listener listener) {
        this.listener = listener;
    }

    /**
     * The first period boundary strictly after time.
     */
    static long firstAfter(Period period, long time) {
        return period.add(period.supportsFloor() ? period.floor(time) : time);
    }

    public void addTask(Period period, Task task) {
        Entry entry = new Entry(period, task);
        if (hasTime)
            entry.next = firstAfter(period, now);
        entries.add(entry);
    }

    /** Whether a time was ever offered. */
    public boolean hasTime() {
        return hasTime;
    }

    public void notifyEvent() {
        for (Entry entry : entries)
            entry.dirty = true;
    }

    public void offer(long time) {
        if (!hasTime) {
            hasTime = true;
            now = time;
            for (Entry entry : entries)
                entry.next = firstAfter(entry.period, time);
            return;
        }
        now = Math.max(now, time);
        long due;
        while ((due = earliest(false)) <= time && due != Long.MAX_VALUE) {
            List<TaskAction> actions = new ArrayList<>();
            for (Entry entry : entries) {
                if (entry.next != due) continue;
                if (entry.dirty)
                    actions.add(entry.take());
                else
                    entry.next = firstAfter(entry.period, time);
            }
            if (!actions.isEmpty())
                listener.fire(due, actions);
        }
    }

    /**
     * Runs once every task that saw events since it last ran, ending its current period.
     */
    public void flush() {
        if (!hasTime) return;
        long due;
        while ((due = earliest(true)) != Long.MAX_VALUE) {
            List<TaskAction> actions = new ArrayList<>();
            for (Entry entry : entries)
                if (entry.dirty && entry.next == due)
                    actions.add(entry.take());
            listener.fire(due, actions);
        }
    }

    private long earliest(boolean dirtyOnly) {
        long min = Long.MAX_VALUE;
        for (Entry entry : entries)
            if (!dirtyOnly || entry.dirty)
                min = Math.min(min, entry.next);
        return min;
    }

    private static class Entry {
        private final Period period;
        private final Task task;
        private long next;
        private boolean dirty;

        private Entry(Period period, Task task) {
            this.period = period;
            this.task = task;
        }

        private TaskAction take() {
            long end = next;
            next = period.add(end);
            dirty = false;
            return () -> task.run(period.sub(end), end);
        }
    }
}
