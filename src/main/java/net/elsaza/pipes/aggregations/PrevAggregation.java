/*
 * Delays an inner aggregation by a fixed number of flips, so each window reports what the inner
 * aggregation produced `last` flips earlier. MyState passes every yielded object straight to the
 * inner state and keeps the inner flip results in a FIFO queue of at most last entries. Once that
 * queue is full, each flip hands out its oldest entry. Both mergers combine only the delayed trees
 * that carry a value, and report an uninitialized tree when none do, which eval turns into null.
 */
package net.elsaza.pipes.aggregations;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Queue;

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
import net.elsaza.pipes.modules.FallbackToConstant;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Type;

@Export("prev")
@Help(key = "aggregation-prev")
public class PrevAggregation<T> implements Aggregation<T> {
    private static final long serialVersionUID = 1L;

    /**
     * Inner aggregation whose flipped trees are delayed; its type, merging and evaluation are
     * reused unchanged.
     */
    private final Aggregation<T> expr;
    /**
     * Delay in flips; the constructor guarantees it is at least 1.
     */
    private final int last;

    public PrevAggregation(ArgQueue queue) throws PipeException {
        this.expr = queue.aggregation((Type<T>) (Type) Type.OBJECT).get();
        // The optional count defaults to 1 and is truncated by intValue, so 2.7 becomes 2, and 0.5
        // becomes 0, which the check below rejects.
        this.last = queue.constantValue(Type.NUMBER).getOptional(new FallbackToConstant<>(1.0)).intValue();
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
    public State newState(int flips) {
        // The inner state starts with flips reduced by last, floored at zero, and MyState then
        // flips it min(flips, last) more times to fill its queue, so the inner state sees flips
        // flips in total: flips=5, last=2 gives newState(3) plus 2 flips; flips=1 gives
        // newState(0) plus 1.
        return new MyState(flips, expr.newState(Math.max(flips - last, 0)));
    }

    @Override
    public FullMerger newMerger() {
        return new MyFullMerger();
    }

    @Override
    public InsertMerger newInsertMerger() {
        return new MyInsertMerger();
    }

    @Override
    public long ttl() {
        // A delayed tree stays needed for last extra flips beyond what the inner aggregation
        // itself needs.
        return last + expr.ttl();
    }

    @Override
    public long weight() {
        // Accounts for up to last queued inner trees plus the live inner state.
        return (last + 1) * expr.weight() + 16;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T eval(Scope parent, Tree tree, WindowBounds bounds) {
        MyTree<T> myTree = (MyTree<T>)tree;
        // Until the delay has elapsed there is no earlier value to report.
        if (!myTree.init)
            return null;
        return expr.eval(parent, myTree.value, bounds);
    }

    public void validate(ValidationContext context) throws PipeException {
        context.defer(expr);
    }

    @Override
    public String toString() {
        // The default delay of 1 is left out of the text form.
        if (last > 1)
            return "prev(" + expr + ", " + last + ")";
        return "prev(" + expr + ")";
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        return expr.visit(parent, visitor);
    }

    /**
     * Delayed tree: init is false while the queue was still filling; value is the inner tree from
     * last flips earlier.
     */
    private static class MyTree<T> implements Tree {
        private static final long serialVersionUID = 1L;

        private final boolean init;
        private final Tree value;

        private MyTree(boolean init, Tree value) {
            this.init = init;
            this.value = value;
        }
    }

    private class MyState implements State {
        private final State inner;
        /**
         * Inner flip results not yet handed out, oldest at the head; it never holds more than last
         * entries.
         */
        private final Queue<Tree> queue;

        public MyState(int flips, State inner) {
            this.queue = new ArrayDeque<>(last);
            this.inner = inner;
            compensateFlips(flips, inner);
        }

        /**
         * Pre-fills the queue with inner flips, capped at last, so a state created mid-stream
         * starts delaying as if those flips had already happened.
         */
        private void compensateFlips(int flips, State inner) {
            for (int i = 0; i < Math.min(flips, last); i++)
                queue.add(inner.flip());
        }

        @Override
        public void yield(Scope parent, Object obj) {
            inner.yield(parent, obj);
        }

        @Override
        public Tree flip() {
            // The inner state is flipped on every call, so it keeps advancing even while nothing
            // is ready to report.
            Tree newValue = inner.flip();

            boolean init = false;
            Tree result = null;
            // With last=2, the first two flips only fill the queue and return uninitialized trees;
            // the third returns the inner result of the first flip, the fourth that of the second,
            // and so on.
            if (queue.size() == last) {
                init = true;
                result = queue.remove();
            }

            // Adding after the removal keeps the size at exactly last once the queue is full.
            queue.add(newValue);
            return new MyTree<>(init, result);
        }
    }

    /**
     * Forwards only trees carrying a value to the inner merger; since pop removes the oldest
     * pushed tree, pushed must record, in push order, which trees were forwarded.
     */
    private class MyFullMerger extends FullMerger.Base<MyTree<T>> {
        private final FullMerger merger = expr.newMerger();
        /** Whether each pushed tree, oldest first, reached the inner merger. */
        private final Deque<Boolean> pushed = new ArrayDeque<>();
        /**
         * Number of trees currently held by the inner merger; zero makes get report an
         * uninitialized result.
         */
        private int size = 0;

        @Override
        public void pushQ(MyTree<T> tree) {
            pushed.add(tree.value != null);
            if (tree.value != null) {
                merger.push(tree.value);
                ++size;
            }
        }

        @Override
        public void pop() {
            // Popping an uninitialized tree leaves the inner merger as it is.
            if (pushed.remove()) {
                merger.pop();
                --size;
            }
        }

        @Override
        public void clear() {
            merger.clear();
            pushed.clear();
            size = 0;
        }

        @Override
        public MyTree<T> get() {
            if (size > 0)
                return new MyTree<>(true, merger.get());
            return new MyTree<>(false, null);
        }
    }

    /**
     * Insert-only variant: without pop there is no need to remember which trees were forwarded.
     */
    private class MyInsertMerger extends InsertMerger.Base<MyTree<T>> {
        private final InsertMerger merger = expr.newInsertMerger();
        private int size = 0;

        @Override
        public void pushQ(MyTree<T> tree) {
            if (tree.value != null) {
                merger.push(tree.value);
                ++size;
            }
        }

        @Override
        public void clear() {
            merger.clear();
            size = 0;
        }

        @Override
        public MyTree<T> get() {
            if (size > 0)
                return new MyTree<>(true, merger.get());
            return new MyTree<>(false, null);
        }
    }
}
