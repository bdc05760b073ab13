/*
 * Scalar that yields a timestamp. Per-object evaluation delegates to the Evaluable taken from the
 * compiler context. Windowed evaluation reads the timestamp from the window bounds instead. The
 * state and merger it hands out hold nothing, so the bounds-based eval is the only windowed path
 * that produces a value.
 */
package net.elsaza.pipes.functions;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Evaluable;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.FullMerger;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.InsertMerger;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.State;
import net.elsaza.pipes.Tree;
import net.elsaza.pipes.ValidationContext;
import net.elsaza.pipes.WindowBounds;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Type;

@Export("timestamp")
@Help(key = "scalar-timestamp")
public class TimestampFunction implements Scalar<Double> {
    private static final long serialVersionUID = 1L;
    private final Evaluable<Double> timestamp;

    /**
     * Takes the timestamp evaluable that the compiler context provides, so the function's user
     * arguments are not read.
     */
    public TimestampFunction(ArgQueue queue) throws PipeException {
        this(queue.context().timestamp());
    }

    public TimestampFunction(Evaluable<Double> timestamp) throws PipeException {
        this.timestamp = timestamp;
    }

    @Override
    public State newState(int flips) {
        return new MyState();
    }

    @Override
    public FullMerger newMerger() {
        return new MyMerger();
    }

    @Override
    public InsertMerger newInsertMerger() {
        return new MyMerger();
    }

    @Override
    public Type<Double> type() {
        return Type.NUMBER;
    }

    @Override
    public Level level() {
        return Level.SCALAR;
    }

    @Override
    public Double eval(Scope parent, Object obj) {
        // Per-object result; both the value and property visiting go to the wrapped evaluable.
        return timestamp.eval(parent, obj);
    }

    @Override
    public long ttl() {
        return 1L;
    }

    @Override
    public long weight() {
        return 0;
    }

    public void validate(ValidationContext context) throws PipeException {
    }

    @Override
    public String toString() {
        return "timestamp()";
    }

    @Override
    public Double eval(Scope parent, Tree tree, WindowBounds bounds) {
        // Returns null when there are no bounds or they carry no timestamp; otherwise the Long is
        // widened, e.g. 1500L gives 1500.0.
        Long timestamp = bounds != null ? bounds.timestamp() : null;
        return timestamp != null ? (double)timestamp : null;
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        return timestamp.visit(parent, visitor);
    }

    /**
     * Ignores yielded objects, and flip returns null.
     */
    private class MyState implements State {
        @Override
        public void yield(Scope parent, Object obj) {
        }

        @Override
        public Tree flip() {
            return null;
        }
    }

    /**
     * Shared by newMerger and newInsertMerger: push, pop and clear do nothing, and get returns
     * null.
     */
    private class MyMerger implements FullMerger, InsertMerger {
        @Override
        public void push(Tree tree) {
        }

        @Override
        public void pop() {
        }

        @Override
        public void clear() {
        }

        @Override
        public Tree get() {
            return null;
        }
    }
}
