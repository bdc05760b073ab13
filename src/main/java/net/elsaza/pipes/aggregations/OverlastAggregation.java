/*
 * Evaluates an inner aggregation over a sliding span of the most recent flips. Events go straight
 * to the inner state. Each flip pushes the inner state's newest tree into a deque and into the
 * inner aggregation's full merger. Once more than last trees are held, it drops the oldest from
 * the deque and pops the merger, then returns the merger's current result. The deque only counts
 * and orders the held trees, while the merger holds the combined value.
 */
package net.elsaza.pipes.aggregations;

import java.util.Deque;
import java.util.LinkedList;

import net.elsaza.pipes.Aggregation;
import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.FullMerger;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.InsertMerger;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.State;
import net.elsaza.pipes.Tree;
import net.elsaza.pipes.ValidationContext;
import net.elsaza.pipes.WindowBounds;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Type;

/**
 * <code>overlast(rollup, lastNFlips)</code>
 * <p>Aggregates the result of an aggregation over the last <code>lastNFlips</code> flips.</p>
 */
@Export("overlast")
@Help(key="aggregation-overlast")
public class OverlastAggregation<T> implements Aggregation<T> {
    private static final long serialVersionUID = 1L;

    private final Aggregation<T> expr;
    private final int last;

    public OverlastAggregation(ArgQueue queue) throws PipeException {
        expr = queue.aggregation((Type<T>) (Type) Type.OBJECT).get();
        // The constant is truncated by intValue, so 2.7 gives 2 and 0.5 gives 0, which the
        // positivity check then rejects.
        last = queue.constantValue(Type.NUMBER).get().intValue();
        PipeException.check(last > 0, "last must be positive");
    }

    @Override
    public Type<T> type() {
        return expr.type();
    }

    @Override
    public Level level() {
        return Level.AGGREGATION;
    }

    @Override
    public String toString() {
        return "overlast(" + expr + ", " + last + ")";
    }

    @Override
    public State newState(int flips) {
        return new MyState(expr.newState(flips), expr.newMerger());
    }

    @Override
    public FullMerger newMerger() {
        return expr.newMerger();
    }

    @Override
    public InsertMerger newInsertMerger() {
        return expr.newInsertMerger();
    }

    public int last() { return last; }

    @Override
    public long ttl() {
        // Extends the inner ttl by the extra flips kept: last 3 with an inner ttl of 1 gives 3.
        return (last + expr.ttl() - 1);
    }

    @Override
    public long weight() {
        // Charges last copies of the inner weight, 8 per deque entry and a fixed 24. For example,
        // last 3 with an inner weight of 16 gives 48 + 24 + 24 = 96.
        return last * expr.weight() + last * 8 + 24L;
    }

    @Override
    public T eval(Scope parent, Tree tree, WindowBounds bounds) {
        return expr.eval(parent, tree, bounds);
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        return expr.visit(parent, visitor);
    }

    public void validate(ValidationContext context) throws PipeException {
        // The inner aggregation is validated in a fresh ValidationContext(true), not the caller's
        // context. Only this expression itself is checked against the caller's context, which
        // rejects it inside a window.
        new ValidationContext(true)
                .defer(expr);
        context
                .validateAs(this)
                .ensureNoWindow();
    }

    private class MyState implements State {
        private final State state;
        private final Deque<Tree> queue = new LinkedList<>();
        private final FullMerger merger;

        public MyState(State state, FullMerger merger) {
            this.state = state;
            this.merger = merger;
        }

        @Override
        public void yield(Scope parent, Object obj) {
            state.yield(parent, obj);
        }

        @Override
        public Tree flip() {
            Tree tree = state.flip();
            queue.add(tree);
            merger.push(tree);
            // With last 3, the fourth flip makes the deque size 4, so its oldest tree is removed
            // and merger.pop() is called once. The deque stays at last entries, with one pop for
            // each tree removed.
            if (queue.size() > last) {
                queue.remove();
                merger.pop();
            }
            // The merger is never cleared, so its result covers every tree pushed and not yet
            // popped.
            return merger.get();
        }
    }
}
