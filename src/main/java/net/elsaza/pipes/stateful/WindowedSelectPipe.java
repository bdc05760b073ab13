package net.elsaza.pipes.stateful;

import java.util.Collections;
import java.util.Iterator;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ArrayRowList;
import net.elsaza.pipes.Evaluable;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.InsertMerger;
import net.elsaza.pipes.Pipe;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PipeInstance;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.RawEvent;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.Sink;
import net.elsaza.pipes.State;
import net.elsaza.pipes.Tree;
import net.elsaza.pipes.model.BaseInstance;
import net.elsaza.pipes.model.TopLevelExpression;
import net.elsaza.pipes.model.WindowBoundsImpl;
import net.elsaza.pipes.time.SchedulerContext;
import net.elsaza.pipes.time.TaskAction;
import net.elsaza.pipes.time.TaskHandle;
import net.elsaza.pipes.time.TimeQueue;
import net.elsaza.pipes.types.Metadata;
import net.elsaza.pipes.types.TimedOutput;
import net.elsaza.pipes.types.Type;

/**
 * "@simple(.output(period), .toplevel(...))", a windowed select: "a, min(b) as m by g every 5 seconds".
 * Events are yielded into the state of the select; each period that saw events ends with a flip and
 * one batch, a row a group. Turned on, the scheduler ends the periods; else the events' timestamps
 * do, as in ForkPipe. It splits: the mapper emits each period's tree instead of rows, and the reducer
 * merges the trees of its mappers and emits the rows at the end of each of its own periods.
 */
@Export("@simple")
@Help(key = "pipe-every")
public class WindowedSelectPipe implements Pipe {
    private static final long serialVersionUID = 1L;

    private enum Part { WHOLE, MAPPER, REDUCER }

    private final TimedOutput output;
    private final TopLevelExpression query;
    private final Evaluable<Double> timestamp;
    private final Metadata metadata;
    private final Part part;

    public WindowedSelectPipe(ArgQueue args) throws PipeException {
        this(args.metadata(), args.get(TimedOutput.class), args.get(TopLevelExpression.class), args.context().timestamp(), Part.WHOLE);
    }

    private WindowedSelectPipe(Metadata metadata, TimedOutput output, TopLevelExpression query, Evaluable<Double> timestamp, Part part) {
        this.output = output;
        this.query = query;
        this.timestamp = timestamp;
        this.part = part;
        // The mapper's trees are raw objects for its reducer; what comes after the reducer runs in one place.
        this.metadata = metadata.withType(part == Part.MAPPER ? Type.OBJECT : query.rowType())
                .withSafe(part != Part.MAPPER).withOutput(Collections.singleton(output));
    }

    @Override
    public Metadata metadata() {
        return metadata;
    }

    @Override
    public boolean split() {
        return part == Part.WHOLE;
    }

    @Override
    public Pipe mapper() {
        return new WindowedSelectPipe(metadata, output, query, timestamp, Part.MAPPER);
    }

    @Override
    public Pipe reducer() {
        return new WindowedSelectPipe(metadata, output, query, timestamp, Part.REDUCER);
    }

    @Override
    public PipeInstance newInstance(Sink listener) {
        return new MyInstance(listener);
    }

    @Override
    public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        timestamp.visit(scope, visitor);
        return query.visit(scope, visitor);
    }

    @Override
    public String toString() {
        return query + " " + output;
    }

    /** A mapper's tree of the period that ends at end. */
    private static class TreeEvent implements RawEvent {
        private static final long serialVersionUID = 1L;
        private final long end;
        private final Tree tree;

        private TreeEvent(long end, Tree tree) {
            this.end = end;
            this.tree = tree;
        }

        @Override
        public int size() {
            return 1;
        }

        @Override
        public Object get(int index) {
            return tree;
        }

        @Override
        public Iterator<Object> iterator() {
            return Collections.<Object>singleton(tree).iterator();
        }
    }

    private class MyInstance extends BaseInstance {
        private final Sink listener;
        private final TimeQueue queue;
        private final State state;
        private final InsertMerger merger;
        private TaskHandle handle;
        private boolean started;

        private MyInstance(Sink listener) {
            this.listener = listener;
            this.state = part != Part.REDUCER ? query.newState() : null;
            this.merger = part == Part.REDUCER ? query.newMerger() : null;
            this.queue = new TimeQueue((time, actions) -> actions.forEach(TaskAction::execute));
            queue.addTask(output, this::emit);
        }

        @Override
        public synchronized void flowMany(Iterable values) {
            if (values instanceof TreeEvent) {
                TreeEvent event = (TreeEvent) values;
                // A tree belongs to the reducer's period that ends with the mapper's.
                maybeFlip(event.end);
                queue.notifyEvent();
                merger.push(event.tree);
                return;
            }
            if (state == null) return;
            for (Object value : values) {
                // Once turned on, the scheduler keeps time and the events' timestamps are not read.
                Double ts = started ? null : timestamp.eval(null, value);
                if (ts != null) maybeFlip(ts.longValue());
                queue.notifyEvent();
                state.yield(null, value);
            }
        }

        /** Before turnOn, time comes from the input: what is before time ends; time itself does not. */
        private void maybeFlip(long time) {
            if (!started) queue.offer(time - 1);
        }

        private void emit(long begin, long end) {
            Tree tree = merger != null ? merger.get() : state.flip();
            if (merger != null) merger.clear();
            if (part == Part.MAPPER) {
                listener.onRaw(new TreeEvent(end, tree));
                return;
            }
            ArrayRowList rows = query.rows(tree, new WindowBoundsImpl(begin, 0, 1, 0, 1, 1));
            if (!rows.isEmpty()) listener.onEvent(query.rowType().fields(), rows);
        }

        @Override
        public synchronized void turnOn(SchedulerContext context) {
            if (started) throw new UnsupportedOperationException("Pipe instance already turned on");
            queue.offer(context.now());
            handle = context.schedule(output, (begin, end) -> advanceTo(end));
            started = true;
        }

        @Override
        public synchronized void advanceTo(long time) {
            queue.offer(time);
        }

        @Override
        public synchronized void destroy(boolean timers) {
            if (handle != null) handle.cancel();
            // The open period is emitted; when no time was seen, its bounds are unknown and any will do.
            if (timers && !queue.hasTime()) queue.offer(0);
            if (timers) queue.flush();
        }
    }
}
