package net.elsaza.pipes.stateful;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.Pipe;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PipeInstance;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.RawEvent;
import net.elsaza.pipes.RowList;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.Sink;
import net.elsaza.pipes.stateless.EmptyPipe;
import net.elsaza.pipes.time.SchedulerContext;
import net.elsaza.pipes.types.Metadata;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.util.Iterables;

/**
 * "@sequence(p1, p2, ...)": pipes chained with "|". Each pipe is compiled on the output of the one
 * before, and each batch a pipe emits goes to the next as one batch. Prints as "p1 | p2".
 */
@Export("@sequence")
@Help(omit = true)
public class SequencePipe implements Pipe {
    private static final long serialVersionUID = 1L;
    private final Pipe[] pipes;

    public SequencePipe(ArgQueue args) throws PipeException {
        this(read(args));
    }

    public SequencePipe(Pipe... pipes) {
        this.pipes = pipes;
    }

    private static Pipe[] read(ArgQueue args) throws PipeException {
        List<Pipe> pipes = new ArrayList<>();
        do {
            Pipe pipe = args.get(Pipe.class);
            pipes.add(pipe);
            args = args.withContext(args.context().newSource(pipe.metadata()));
        } while (args.hasNext());
        return pipes.toArray(new Pipe[0]);
    }

    private static Pipe of(Pipe[] pipes) {
        return pipes.length == 1 ? pipes[0] : new SequencePipe(pipes);
    }

    /** The first pipe that splits, or -1. */
    private int splitAt() {
        for (int i = 0; i < pipes.length; i++)
            if (pipes[i].split()) return i;
        return -1;
    }

    @Override
    public Metadata metadata() {
        return pipes[pipes.length - 1].metadata();
    }

    @Override
    public boolean split() {
        return splitAt() >= 0;
    }

    /** The pipes up to the first that splits, ending with its mapper. */
    @Override
    public Pipe mapper() {
        int i = splitAt();
        if (i < 0) return this;
        Pipe[] head = Arrays.copyOf(pipes, i + 1);
        head[i] = pipes[i].mapper();
        return of(head);
    }

    /** The reducer of the first pipe that splits, then the pipes after it. */
    @Override
    public Pipe reducer() {
        int i = splitAt();
        if (i < 0) return new EmptyPipe(metadata());
        Pipe[] tail = Arrays.copyOfRange(pipes, i, pipes.length);
        tail[0] = pipes[i].reducer();
        return of(tail);
    }

    /** Each pipe reads what the one before produced. */
    @Override
    public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        for (Pipe pipe : pipes)
            visitor = pipe.visit(scope, visitor);
        return visitor;
    }

    @Override
    public PipeInstance newInstance(Sink listener) {
        PipeInstance[] instances = new PipeInstance[pipes.length];
        Sink sink = listener;
        for (int i = pipes.length - 1; i >= 0; i--)
            sink = new Forward(instances[i] = pipes[i].newInstance(sink));
        return new MyInstance(instances);
    }

    @Override
    public String toString() {
        return Iterables.join(" | ", pipes);
    }

    private static class Forward implements Sink {
        private final PipeInstance next;

        private Forward(PipeInstance next) {
            this.next = next;
        }

        @Override
        public void onEvent(RowFields fields, RowList rows) {
            next.flowMany(rows);
        }

        @Override
        public void onRaw(RawEvent raw) {
            next.flowMany(raw);
        }
    }

    /**
     * Time and teardown go from the first instance to the last, so whatever an instance emits on
     * them reaches the next one before it moves on itself.
     */
    private static class MyInstance implements PipeInstance {
        private final PipeInstance[] instances;

        private MyInstance(PipeInstance[] instances) {
            this.instances = instances;
        }

        @Override
        public void flow(Object value) {
            instances[0].flow(value);
        }

        @Override
        public void flowMany(Iterable values) {
            instances[0].flowMany(values);
        }

        @Override
        public void turnOn(SchedulerContext context) {
            for (PipeInstance instance : instances)
                instance.turnOn(context);
        }

        @Override
        public void advanceTo(long time) {
            for (PipeInstance instance : instances)
                instance.advanceTo(time);
        }

        @Override
        public void destroy() {
            destroy(true);
        }

        @Override
        public void destroy(boolean timers) {
            for (PipeInstance instance : instances)
                instance.destroy(timers);
        }
    }
}
