/*
 * Computes a mean as an aggregation: each state sums and counts the numeric values of its
 * expression per flip, flip() hands the pair over as a tree, and a merger adds or subtracts trees
 * so that several flips, or a sliding window, combine. eval divides the merged sum by the merged
 * count, so only the pair, never the values themselves, is carried between these steps.
 */
package net.elsaza.pipes.aggregations;

import net.elsaza.pipes.Aggregation;
import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.FullMerger;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.InsertMerger;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.SimpleMerger;
import net.elsaza.pipes.State;
import net.elsaza.pipes.Tree;
import net.elsaza.pipes.ValidationContext;
import net.elsaza.pipes.WindowBounds;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Type;

/**
 * <code>avg(expr)</code>
 * <p>The mean of a number, or of a boolean counted as 1 for true and 0 for false (what pcount
 * builds on). Nulls are skipped; with no value the result is null.</p>
 */
@Export("avg")
@Help(key = "aggregation-avg")
public class AvgAggregation implements Aggregation<Double> {
    private static final long serialVersionUID = 1L;

    private final Scalar<?> expr;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public AvgAggregation(ArgQueue queue) throws PipeException {
        // The argument is asked for as a number; the lambda passed to getSafe reads it as a
        // boolean instead, and the raw cast lets that scalar fill the same field.
        this.expr = queue.scalar(Type.NUMBER).getSafe(args -> (Scalar) args.scalar(Type.BOOLEAN).get());
    }

    @Override
    public Type<Double> type() {
        return Type.NUMBER;
    }

    @Override
    public Level level() {
        return Level.AGGREGATION;
    }

    @Override
    public long ttl() {
        return 1;
    }

    @Override
    public long weight() {
        return 24;
    }

    @Override
    public void validate(ValidationContext context) throws PipeException {
        context.defer(expr);
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        expr.visit(parent, visitor);
        return visitor.newScope();
    }

    @Override
    public State newState(int flips) {
        return new MyState();
    }

    @Override
    public FullMerger newMerger() {
        return SimpleMerger.makeFullMerger(new MyMerger());
    }

    @Override
    public InsertMerger newInsertMerger() {
        return SimpleMerger.makeInsertMerger(new MyMerger());
    }

    @Override
    public Double eval(Scope parent, Tree tree, WindowBounds bounds) {
        MyTree t = (MyTree) tree;
        // A missing tree or a zero count gives null rather than a division by zero; e.g. values 2,
        // true, null and 4 give sum 7 and count 3, since true counts as 1 and null is skipped, so
        // the mean is 7 / 3, about 2.33.
        return t == null || t.count == 0 ? null : t.sum / t.count;
    }

    @Override
    public String toString() {
        return "avg(" + expr + ")";
    }

    /**
     * Its fields are final, so a tree handed out by flip or get keeps its values while the state
     * or merger goes on changing.
     */
    private static class MyTree implements Tree {
        private static final long serialVersionUID = 1L;
        private final double sum;
        private final long count;

        private MyTree(double sum, long count) {
            this.sum = sum;
            this.count = count;
        }
    }

    private class MyState implements State {
        private double sum;
        private long count;

        @Override
        public void yield(Scope parent, Object obj) {
            Object value = expr.eval(parent, obj);
            if (value instanceof Boolean)
                value = (Boolean) value ? 1.0 : 0.0;
            if (!(value instanceof Number))
                return;
            sum += ((Number) value).doubleValue();
            count++;
        }

        @Override
        public Tree flip() {
            // The totals go into a new tree before the reset, so the next flip starts from zero
            // and trees already handed out are not touched.
            MyTree tree = new MyTree(sum, count);
            sum = 0;
            count = 0;
            return tree;
        }
    }

    private static class MyMerger extends SimpleMerger.Base<MyTree> {
        private double sum;
        private long count;

        @Override
        public void addQ(MyTree tree) {
            sum += tree.sum;
            count += tree.count;
        }

        @Override
        public void removeQ(MyTree tree) {
            // Subtracting exactly what addQ added lets a sliding window drop its oldest tree
            // without summing the rest again.
            sum -= tree.sum;
            count -= tree.count;
        }

        @Override
        public void clear() {
            sum = 0;
            count = 0;
        }

        @Override
        public MyTree get() {
            return new MyTree(sum, count);
        }
    }
}
