/*
 * Runs several pipes side by side on the same input. Each branch writes its latest result into a
 * slot. After each item or timer tick, the filled slots are moved out together as one Action and
 * handed to the ForkOutput. A ForkInput sets timestamps and routes values to the branches. A
 * shared TimeQueue drives the branches' timed outputs, and before turnOn the fork moves time
 * itself from event timestamps. Work done under the instance lock only queues actions; delivery to
 * the listener happens after the lock is released.
 */
package net.elsaza.pipes.stateful.fork;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.elsaza.pipes.Pipe;
import net.elsaza.pipes.PipeInstance;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.RawEvent;
import net.elsaza.pipes.RowList;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.Sink;
import net.elsaza.pipes.time.SchedulerContext;
import net.elsaza.pipes.time.Task;
import net.elsaza.pipes.time.TaskAction;
import net.elsaza.pipes.time.TaskHandle;
import net.elsaza.pipes.time.TimeQueue;
import net.elsaza.pipes.types.Metadata;
import net.elsaza.pipes.types.Output;
import net.elsaza.pipes.types.OutputType;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.TimeOutput;
import net.elsaza.pipes.util.Instances;
import net.elsaza.pipes.util.Iterables;

public class ForkPipe implements Pipe {
    private static final long serialVersionUID = 1L;

    private final Metadata oldMeta;
    private final ForkInput input;
    private final ForkOutput output;
    private final Pipe[] pipes;
    /**
     * True when any branch splits. It is computed once, because the pipes array never changes.
     */
    private final boolean split;
    /**
     * Cached from the output. Null lets every ITEM step produce an action.
     */
    private final OutputType restricted;

    public ForkPipe(Metadata oldMeta, ForkInput input, ForkOutput output, Pipe... pipes) {
        this.oldMeta = oldMeta;
        this.input = input;
        this.output = output;
        this.pipes = pipes;
        this.split = calculateSplit(pipes);
        this.restricted = output.restrictedOutput();
    }

    private static boolean calculateSplit(Pipe[] pipes) {
        for (Pipe pipe : pipes)
            if (pipe.split())
                return true;
        return false;
    }

    @Override
    public boolean split() {
        return split;
    }

    @Override
    public Metadata metadata() {
        return output.metadata();
    }

    @Override
    public PipeInstance newInstance(Sink listener) {
        return new MyInstance(listener);
    }

    @Override
    public Pipe mapper() {
        // Each branch becomes its mapper. The output is replaced by a DelayedOutput, so all branch
        // results travel together as one ForkRawEvent, while the original input is kept.
        Pipe[] newPipes = new Pipe[pipes.length];
        for (int i = 0; i < pipes.length; i++)
            newPipes[i] = pipes[i].mapper();
        return new ForkPipe(oldMeta, input, new DelayedOutput(oldMeta, newPipes), newPipes);
    }

    @Override
    public Pipe reducer() {
        Pipe[] newPipes = new Pipe[pipes.length];
        for (int i = 0; i < pipes.length; i++)
            newPipes[i] = pipes[i].reducer();
        // The reducer reads those bundled events through DelayedInput, which sends slot i to
        // branch i, and keeps the original output to combine them. The mapper and reducer build
        // their branch arrays in the same order, and this routing depends on that.
        return new ForkPipe(oldMeta, new DelayedInput(), output, newPipes);
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        // The input visits first, and the visitor it returns is handed on to the output.
        return output.visit(parent, input.visit(parent, visitor));
    }

    @Override
    public String toString() {
        return "**fork(" + Iterables.join(", ", pipes) + ")";
    }

    private boolean accepts(OutputType type) {
        // With restricted set to TIMED, accepts(ITEM) is false, so items queue no action. Timer
        // callbacks still queue actions, through the TimeQueue callback.
        return restricted == null || restricted == type;
    }

    private class MyInstance implements PipeInstance {
        private final Sink listener;
        private final PipeInstance[] instances;
        private final TimeQueue queue;
        /**
         * One slot per branch holds that branch's latest unsent result. A second result from the
         * same branch before copyOutput replaces the first.
         */
        private final Iterable[] values;
        private final List<TaskHandle> handles;
        /**
         * A concurrent queue, so flushActions can drain it without holding the instance lock.
         */
        private final ConcurrentLinkedQueue<Action> actions;
        private final boolean anyTimed;

        private volatile boolean started;
        private volatile boolean disposed;

        public MyInstance(Sink listener) {
            this.started = false;
            this.disposed = false;

            this.listener = listener;
            this.instances = new PipeInstance[pipes.length];
            this.values = new Iterable[pipes.length];
            this.handles = new ArrayList<>();
            this.actions = new ConcurrentLinkedQueue<>();

            // The callback runs the due branch tasks under the instance lock, then queues what
            // they produced, stamped with the tick time. This path does not check accepts, so
            // timed results always become actions.
            this.queue = new TimeQueue((time, actions) -> {
                synchronized (MyInstance.this) {
                    for (TaskAction action : actions)
                        action.execute();
                    enqueueActions(time);
                }
            });
            boolean anyTimed = false;
            for (int i = 0; i < pipes.length; i++) {
                // Each branch writes into slot i through its own InstanceSink. Each TIMED output
                // registers an InstanceTask, so a queue tick advances only that branch.
                instances[i] = pipes[i].newInstance(new InstanceSink(i));
                for (Output output : pipes[i].metadata().output())
                    if (output.type() == OutputType.TIMED) {
                        queue.addTask((TimeOutput) output, new InstanceTask(i));
                        anyTimed = true;
                    }
            }
            this.anyTimed = anyTimed;
        }

        @Override
        public void flow(Object obj) {
            synchronized (MyInstance.this) {
                // The timestamp is only looked up when some branch is timed. Otherwise it stays
                // null, and maybeFlip does nothing.
                Long ts = anyTimed ? input.timestamp(obj) : null;
                // Excluding advances to ts - 1. For an event at ts 100, tasks due up to 99 run
                // before the event reaches the branches.
                maybeFlip(ts, true);
                queue.notifyEvent();

                input.flow(obj, instances);
                if (accepts(OutputType.ITEM)) enqueueActions(ts);
            }
            // Runs outside the lock, so the listener is called without the lock held. Actions
            // queued by other threads are drained here as well.
            flushActions();
        }

        private void enqueueActions(Long ts) {
            // Once disposed is set, nothing more is queued.
            if (disposed) return;
            actions.add(new Action(ts, copyOutput()));
        }

        @Override
        public void flowMany(Iterable iterable) {
            // Before turnOn, events read from the source move time one by one, as each has its own.
            if (anyTimed && !started && input instanceof NormalInput) {
                Instances.flowManyDefault(this, iterable);
                return;
            }
            synchronized (MyInstance.this) {
                Long ts = anyTimed ? input.timestampMany(iterable) : null;
                maybeFlip(ts, true);
                queue.notifyEvent();

                input.flowMany(iterable, instances);
                // The second flip does not exclude, so after the batch time reaches ts itself. For
                // ts 100, time first moves to 99, then to 100.
                maybeFlip(ts, false);
                if (accepts(OutputType.ITEM)) enqueueActions(ts);
            }
            flushActions();
        }

        private void flushActions() {
            Action action;
            while ((action = actions.poll()) != null)
                if (action.events != null)
                    output.flush(listener, action.timestamp, action.events);
        }

        /**
         * Uses the same monitor as the flow paths. It moves the results out and clears their
         * slots, so each result is sent once. It returns null when no slot is filled.
         */
        private synchronized Iterable[] copyOutput() {
            Iterable[] localValues = null;
            for (int i = 0; i < pipes.length; i++) {
                if (values[i] != null) {
                    if (localValues == null)
                        localValues = new Iterable[pipes.length];
                    localValues[i] = values[i];
                    values[i] = null;
                }
            }
            return localValues;
        }

        protected void maybeFlip(Long timestamp, boolean exclude) {
            // Once turned on, the scheduler drives time, so events only move time before that
            // point.
            if (!anyTimed || started || timestamp == null) return;
            advanceTo(timestamp - (exclude ? 1 : 0));
        }

        @Override
        public synchronized void turnOn(SchedulerContext context) {
            if (started) throw new UnsupportedOperationException("Pipe instance already turned on");
            // Catches up to the scheduler's current time before any timers are scheduled.
            advanceTo(context.now());
            for (int i = 0; i < instances.length; i++) {
                PipeInstance instance = instances[i];

                for (Output output : pipes[i].metadata().output())
                    if (output.type() == OutputType.TIMED)
                        handles.add(context.schedule((TimeOutput) output, (begin, end) -> advanceTo(end)));
                instance.turnOn(context);
            }
            // Set last. After this, incoming events no longer move time themselves.
            started = true;
        }

        @Override
        public void advanceTo(long timestamp) {
            synchronized (MyInstance.this) {
                // Offering to the queue runs due tasks through the TimeQueue callback. Every
                // branch is then advanced to the same time.
                queue.offer(timestamp);
                for (PipeInstance instance : instances)
                    instance.advanceTo(timestamp);
            }
            flushActions();
        }

        @Override
        public void destroy() {
            destroy(true);
        }

        @Override
        public void destroy(boolean flushTimers) {
            synchronized (MyInstance.this) {
                // Scheduled callbacks are cancelled first, so no tick arrives during teardown.
                for (TaskHandle handle : handles)
                    if (handle != null) handle.cancel();

                // When flushTimers is true, pending queue tasks run, so the last timed results are
                // collected.
                if (flushTimers)
                    queue.flush();
                for (PipeInstance instance : instances) {
                    // Branches are closed without flushing their own timers. The fork's queue has
                    // already been flushed when that was asked for.
                    instance.destroy(false);
                }
                // Collects whatever the branches emitted while closing, with no timestamp, before
                // disposed stops further actions.
                enqueueActions(null);
                disposed = true;
            }
            flushActions();
        }

        private class Action {
            private final Long timestamp;
            private final Iterable[] events;

            private Action(Long timestamp, Iterable[] events) {
                this.timestamp = timestamp;
                this.events = events;
            }
        }

        private class InstanceSink implements Sink {
            private final int i;

            public InstanceSink(int i) {
                this.i = i;
            }

            @Override
            public void onEvent(RowFields fields, RowList rows) {
                // Replaces the slot rather than appending to it, so only the branch's last output
                // per step is kept.
                values[i] = rows;
            }

            @Override
            public void onRaw(RawEvent raw) {
                values[i] = raw;
            }
        }

        private class InstanceTask implements Task {
            private final int i;

            public InstanceTask(int i) {
                this.i = i;
            }

            @Override
            public void run(long begin, long end) {
                // Advances only branch i. A scheduled callback from turnOn advances the whole fork
                // instead.
                instances[i].advanceTo(end);
            }
        }
    }
}
