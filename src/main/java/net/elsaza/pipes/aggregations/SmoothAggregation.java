/*
 * Produces a smoothed numeric series by feeding each non-null value of the expression into a
 * HoltWinters instance built from the optional alpha and beta constants, which default to 0.5 and
 * must lie between 0 and 1. MyState keeps its HoltWinters instance across flips, so each flip
 * reports the smoothed value over everything that state has seen so far. Merging keeps only the
 * most recently added tree, so a window reports the latest snapshot it holds.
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
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.SimpleMerger;
import net.elsaza.pipes.State;
import net.elsaza.pipes.Tree;
import net.elsaza.pipes.ValidationContext;
import net.elsaza.pipes.WindowBounds;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.HoltWinters;

@Export("smooth")
@Help(key = "aggregation-smooth")
public class SmoothAggregation implements Aggregation<Double> {
    private static final long serialVersionUID = 1L;

    private final Double alpha;
    private final Double beta;
    private final Scalar<Double> expr;
    private final String repr;

    public SmoothAggregation(ArgQueue queue) throws PipeException {
        queue.ensureSafe();
        this.expr = queue.scalar(Type.NUMBER).get();
        this.alpha = queue.constantValue(Type.NUMBER).getOptional();
        this.beta = queue.constantValue(Type.NUMBER).getOptional();
        this.repr = decideRepr(expr, alpha, beta);

        checkValue(this.alpha, "alpha");
        checkValue(this.beta, "beta");
    }

    /**
     * beta is printed only when alpha is present as well.
     */
    private String decideRepr(Expression expr, Double alpha, Double beta) {
        String s = "smooth(" + expr;
        if (alpha != null) {
            s += ", " + Type.STRING.cast(alpha);
            if (beta != null)
                s += ", " + Type.STRING.cast(beta);
        }
        s += ")";
        return s;
    }

    private void checkValue(Double value, String name) throws PipeException {
        // Null means the argument was omitted and the default applies; the bounds 0 and 1
        // themselves are accepted.
        if (value != null && (value < 0 || value > 1))
            throw new PipeException("Invalid value for " + name + " (%s), must be between 0 and 1 (inclusive)",
                    Type.STRING.cast(value));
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
    public String toString() {
        return repr;
    }

    public void validate(ValidationContext context) throws PipeException {
        context.defer(expr).validateAs(this).ensureNoWindow();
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
    public long ttl() {
        return 1;
    }

    @Override
    public long weight() {
        return 48;
    }

    @Override
    public Double eval(Scope parent, Tree tree, WindowBounds bounds) {
        // A null tree means the merger held nothing, which gives a null result.
        if (tree == null)
            return null;
        return ((MyTree)tree).value;
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        expr.visit(parent, visitor);
        // Visits the expression, but returns a new scope from the visitor rather than the
        // expression's result.
        return visitor.newScope();
    }

    private static class MyTree implements Tree {
        private static final long serialVersionUID = 1L;

        private final double value;

        private MyTree(double value) {
            this.value = value;
        }
    }

    private class MyState implements State {
        /**
         * Created once per state and never reset by flip.
         */
        private final HoltWinters state = new HoltWinters(alpha != null ? alpha : 0.5, beta != null ? beta : 0.5);

        @Override
        public void yield(Scope parent, Object obj) {
            Double value = expr.eval(parent, obj);
            if (value != null)
                state.offer(value);
        }

        @Override
        public Tree flip() {
            // A snapshot only: the smoothing state carries on into the next window.
            return new MyTree(state.value());
        }
    }

    private class MyMerger extends SimpleMerger.Base<MyTree> {
        /**
         * Most recently added tree; earlier additions are forgotten.
         */
        private volatile MyTree last = null;

        @Override
        public void addQ(MyTree tree) {
            last = tree;
        }

        @Override
        public void removeQ(MyTree tree) {
            // Compares by reference, so removing any tree other than the latest leaves the result
            // unchanged, and removing the latest leaves nothing instead of restoring an older
            // tree.
            if (last == tree)
                last = null;
        }

        public void clear() {
            last = null;
        }

        @Override
        public MyTree get() {
            // May be null, which eval reports as null.
            return last;
        }
    }
}
