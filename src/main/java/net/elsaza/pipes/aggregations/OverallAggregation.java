/*
 * Turns an inner aggregation into a running total over all flips instead of one result per flip.
 * Events go straight to the inner state. On each flip, MyState merges the previous cumulative tree
 * with the inner state's newest tree through the inner aggregation's full merger, then keeps and
 * returns the result. Merging, evaluation and visiting are delegated to the inner aggregation, and
 * ttl is Long.MAX_VALUE because the total never expires.
 */
package net.elsaza.pipes.aggregations;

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
 * <code>overall(rollup)</code>
 * <p>Aggregates the result of an aggregation across all time.</p>
 */
@Export("overall")
@Help(key="aggregation-overall")
public class OverallAggregation<T> implements Aggregation<T> {
    private static final long serialVersionUID = 1L;

    private final Aggregation<T> expr;

    public OverallAggregation(ArgQueue queue) throws PipeException {
        expr = queue.aggregation((Type<T>) (Type) Type.OBJECT).get();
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
        return "overall(" + expr + ")";
    }

    @Override
    public State newState(int flips) {
        // Each state owns its own merger and uses it only inside flip as scratch space.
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

    @Override
    public long weight() {
        // Charged twice the inner weight plus 24, because each state holds both an inner state and
        // a cumulative tree.
        return 2L * expr.weight() + 24L;
    }

    @Override
    public long ttl() {
        return Long.MAX_VALUE;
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
        // The inner aggregation is deferred to the same context; this expression is then validated
        // as itself and rejected inside a window.
        context
                .defer(expr)
                .validateAs(this)
                .ensureNoWindow();
    }

    private class MyState implements State {
        private final State state;
        private final FullMerger merger;

        /**
         * Cumulative result of every flip so far; null until the first flip.
         */
        private volatile Tree tree = null;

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
            // The first flip has no cumulative tree yet, so only the new flip's tree is merged.
            // With an inner sum and flips that sum to 2, 3 and 5, the returned totals are 2, 5 and
            // 10.
            if (tree != null)
                merger.push(tree);
            merger.push(state.flip());
            tree = merger.get();
            // Clearing after get leaves the merger empty for the next flip. The kept tree is
            // pushed back in then, so nothing is counted twice.
            merger.clear();
            return tree;
        }
    }
}
