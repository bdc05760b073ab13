/*
 * Provides the shared machinery for multiple-regression aggregations. Each incoming object is
 * evaluated against every numeric variable into one row of a Regression sketch in MyState. A flip
 * hands out a snapshot of that sketch and resets the live one. MyMerger combines the snapshots by
 * adding them, or subtracting them as they leave a window, and eval receives the merged result as
 * a Tree. Subclasses choose the output type and what to compute from the Regression.
 */
package net.elsaza.pipes.aggregations.mregression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elsaza.pipes.Aggregation;
import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Evaluable;
import net.elsaza.pipes.FullMerger;
import net.elsaza.pipes.InsertMerger;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.SimpleMerger;
import net.elsaza.pipes.State;
import net.elsaza.pipes.Tree;
import net.elsaza.pipes.ValidationContext;
import net.elsaza.pipes.WindowBounds;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Iterables;

public abstract class MRegressionBaseAggregation<T> implements Aggregation<T> {
    private static final long serialVersionUID = 1L;
    private final List<Evaluable<Double>> vars;
    private final List<Scalar<Double>> originalVars;

    public MRegressionBaseAggregation(ArgQueue queue) throws PipeException {
        // originalVars keeps only the user's expressions, for toString and validation; vars is
        // what each row is built from.
        originalVars = Arrays.asList(queue.scalar(Type.NUMBER).array());
        vars = new ArrayList<>();
        vars.addAll(originalVars);
        PipeException.check(!vars.isEmpty(), "Must define at least one variable.");
        // with a single variable, the timestamp is used as the independent one
        if (vars.size() == 1)
            vars.add(0, queue.context().timestamp());
    }

    @Override
    public abstract Type<T> type();

    @Override
    public Level level() {
        return Level.AGGREGATION;
    }

    public String toString(String name) {
        return name + "(" + Iterables.join(", ", originalVars) + ")";
    }

    public void validate(ValidationContext context) throws PipeException {
        context.defer(originalVars);
    }

    public State newState(int flips) {
        return new MyState();
    }

    public FullMerger newMerger() {
        return SimpleMerger.makeFullMerger(new MyMerger());
    }

    public InsertMerger newInsertMerger() {
        return SimpleMerger.makeInsertMerger(new MyMerger());
    }

    public long ttl() {
        return 1;
    }

    /**
     * Mirrors Regression's storage: n² doubles of covn, n doubles of mean, plus 16 for the count
     * and overhead. With three variables this gives 72 + 24 + 16 = 112.
     */
    @Override
    public long weight() {
        int n = vars.size();
        return n * n * 8 + n * 8 + 16;
    }

    /**
     * The tree is the output of MyMerger.get, so the cast holds for trees this class produced.
     */
    public T eval(Scope parent, Tree tree, WindowBounds bounds) {
        return evalRegression((Regression) tree);
    }

    public abstract T evalRegression(Regression mtree);

    private class MyState implements State {
        private final Regression regression;

        public MyState() {
            regression = new Regression(vars.size());
        }

        /**
         * Builds one row with the same variable order as vars and adds it to the running sketch.
         */
        public void yield(Scope parent, Object obj) {
            //generic type already has enforced it's a number (coerceTo)
            double[] local = new double[vars.size()];
            for (int i = 0; i < vars.size(); i++) {
                Evaluable<Double> var = vars.get(i);
                Double value = var.eval(parent, obj);
                // A null value counts as 0 rather than skipping the row, so every row keeps the
                // same width.
                local[i] = value != null ? value : 0D;
            }

            regression.add(local);
        }

        /**
         * Returns a copy before clearing, because the live sketch keeps absorbing new rows while
         * the snapshot is merged elsewhere.
         */
        public Tree flip() {
            Regression regression = this.regression.copy();
            this.regression.clear();
            return regression;
        }
    }

    /**
     * Keeps one running Regression: addQ folds a snapshot in and removeQ takes a previously added
     * one back out, both through Regression's pooled update.
     */
    private class MyMerger extends SimpleMerger.Base<Regression> {
        private final Regression regression;

        public MyMerger() {
            regression = new Regression(vars.size());
        }

        @Override
        public void addQ(Regression tree) {
            regression.add(tree);
        }

        @Override
        public void removeQ(Regression tree) {
            regression.remove(tree);
        }

        public void clear() {
            regression.clear();
        }

        /**
         * Returns a copy so later merges or removals do not change a tree that has already been
         * handed out.
         */
        @Override
        public Regression get() {
            return regression.copy();
        }
    }
}
