package net.elsaza.pipes.time;

import java.util.ArrayList;
import java.util.List;

/**
 * A clock moved only by advanceTo; time starts at 0. Before start, advanceTo just sets the clock.
 * After start, advancing runs every period end it passes, in time order, on the caller's thread.
 */
public class ManualSchedulerContext implements SchedulerContext {
    private final List<Entry> entries = new ArrayList<>();
    private long now;
    private boolean started;

    @Override
    public synchronized long now() {
        return now;
    }

    @Override
    public synchronized TaskHandle schedule(Period period, Task task) {
        Entry entry = new Entry(period, task);
        if (started)
            entry.next = TimeQueue.firstAfter(period, now);
        entries.add(entry);
        return entry;
    }

    @Override
    public synchronized void start() {
        if (started) return;
        started = true;
        for (Entry entry : entries)
            entry.next = TimeQueue.firstAfter(entry.period, now);
    }

    /**
     * Tasks run outside the lock, so they may schedule or cancel.
     */
    public void advanceTo(long time) {
        while (true) {
            Entry due = null;
            long end;
            synchronized (this) {
                if (!started) {
                    now = time;
                    return;
                }
                for (Entry entry : entries)
                    if (entry.next <= time && (due == null || entry.next < due.next))
                        due = entry;
                if (due == null) {
                    now = Math.max(now, time);
                    return;
                }
                end = due.next;
                now = end;
                due.next = due.period.add(end);
            }
            due.task.run(due.period.sub(end), end);
        }
    }

    private class Entry implements TaskHandle {
        private final Period period;
        private final Task task;
        private long next;

        private Entry(Period period, Task task) {
            this.period = period;
            this.task = task;
        }

        @Override
        public void cancel() {
            synchronized (ManualSchedulerContext.this) {
                entries.remove(this);
            }
        }
    }
}
