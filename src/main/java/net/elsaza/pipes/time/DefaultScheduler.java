/*
 * Runs periodic tasks on wall-clock time through one executor per scheduler, shared by all its
 * contexts. Each context holds timers until start, then arms each for the first period boundary
 * after the current time. A timer re-arms itself after every run for the boundary its period gives
 * next, so runs follow period boundaries, not fixed delays.
 */
package net.elsaza.pipes.time;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.elsaza.pipes.util.ThreadFactories;

/**
 * Real time: each scheduler runs its tasks on one daemon thread, which exits while idle.
 */
public class DefaultScheduler implements Scheduler {
    private static final ThreadFactories THREADS = new ThreadFactories("pipes-scheduler");

    private final ScheduledThreadPoolExecutor executor;

    public DefaultScheduler() {
        // With a single core thread, tasks of every context of this scheduler run one after
        // another, so a slow task delays the rest.
        executor = new ScheduledThreadPoolExecutor(1, THREADS.get());
        executor.setKeepAliveTime(1, TimeUnit.MINUTES);
        // Without this, the one-minute keep-alive would not apply to the core thread.
        executor.allowCoreThreadTimeOut(true);
        // Cancelled futures leave the executor queue at once instead of waiting out their delay.
        executor.setRemoveOnCancelPolicy(true);
    }

    @Override
    public SchedulerContext newContext() {
        return new Context();
    }

    private class Context implements SchedulerContext {
        private final List<Timer> pending = new ArrayList<>();
        private boolean started;

        @Override
        public long now() {
            return System.currentTimeMillis();
        }

        @Override
        public synchronized TaskHandle schedule(Period period, Task task) {
            Timer timer = new Timer(period, task);
            // After start a new timer is armed right away; before it, start arms it with the
            // others.
            if (started)
                timer.arm(TimeQueue.firstAfter(period, now()));
            else
                pending.add(timer);
            return timer;
        }

        @Override
        public synchronized void start() {
            if (started) return;
            started = true;
            long now = now();
            // All pending timers share one now, so timers with equal periods land on the same
            // boundary.
            for (Timer timer : pending)
                timer.arm(TimeQueue.firstAfter(timer.period, now));
            pending.clear();
        }
    }

    private class Timer implements TaskHandle, Runnable {
        private final Period period;
        private final Task task;
        private long end;
        private boolean cancelled;
        private ScheduledFuture<?> future;

        private Timer(Period period, Task task) {
            this.period = period;
            this.task = task;
        }

        private synchronized void arm(long end) {
            if (cancelled) return;
            this.end = end;
            // A boundary already passed gives delay 0, so a late timer runs at once; end keeps the
            // boundary itself for run to report.
            future = executor.schedule(this, Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        }

        /**
         * A late run still reports its own period; the next one is armed even if the task fails.
         */
        @Override
        public void run() {
            long end;
            // Only the state read is locked; the task runs outside the lock, so cancel is not held
            // up by a long task.
            synchronized (this) {
                if (cancelled) return;
                end = this.end;
            }
            try {
                // Example: a 5-minute period ending at 10:05 runs with begin 10:00 and end 10:05.
                task.run(period.sub(end), end);
            } finally {
                arm(period.add(end));
            }
        }

        @Override
        public synchronized void cancel() {
            cancelled = true;
            if (future != null)
                future.cancel(false);
        }
    }
}
