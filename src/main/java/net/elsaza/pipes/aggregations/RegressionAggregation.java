/*
 * Computes a least-squares linear regression of y on x, where x is the first of two arguments, or
 * the context timestamp when only one is given. For each object where both values are present,
 * MyState incrementally updates the count, the means, the squared-deviation sums and the
 * co-deviation sum. flip snapshots these into a MyTree and resets them. MyMerger combines
 * snapshots with pairwise combining formulas, and removes one by running the same formula with
 * negated counts and sums. eval derives the nine row fields from one combined tree, mapping NaN or
 * infinite results to zero.
 */
package net.elsaza.pipes.aggregations;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.elsaza.pipes.Aggregation;
import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ArrayRow;
import net.elsaza.pipes.Evaluable;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.FullMerger;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.InsertMerger;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.SimpleMerger;
import net.elsaza.pipes.State;
import net.elsaza.pipes.Tree;
import net.elsaza.pipes.ValidationContext;
import net.elsaza.pipes.WindowBounds;
import net.elsaza.pipes.types.ClauseInfo;
import net.elsaza.pipes.types.FieldInfo;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.Type;

@Export("regression")
@Help(key = "aggregation-regression")
public class RegressionAggregation implements Aggregation<Row> {
    private static final long serialVersionUID = 1L;

    /**
     * True when x was given explicitly; only then does toString print it.
     */
    private final boolean hasX;
    private final Evaluable<Double> xExpr;
    private final Scalar<Double> yExpr;

    public RegressionAggregation(ArgQueue queue) throws PipeException {
        Scalar<Double> arg1 = queue.scalar(Type.NUMBER).get();
        Scalar<Double> arg2 = queue.scalar(Type.NUMBER).getOptional();

        if (arg2 != null) {
            this.hasX = true;
            this.xExpr = arg1;
            this.yExpr = arg2;
        } else {
            // With a single argument, that argument is y and the timestamp serves as x.
            this.hasX = false;
            this.xExpr = queue.context().timestamp();
            this.yExpr = arg1;
        }
    }

    /**
     * Replaces NaN and infinities with 0, so degenerate cases such as an empty window (0/0) or a
     * single point (zero spread) yield zeros instead of propagating.
     */
    private static double safe(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return 0;
        return value;
    }

    private static double safeRounded(double value) {
        // Rounding the exact double value to 10 decimal places, half-up, trims tiny residues left
        // by the incremental arithmetic.
        BigDecimal bd = new BigDecimal(safe(value));
        bd = bd.setScale(10, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    @Override
    public Type<Row> type() {
        // Field order here must match the order of values built in eval.
        return new RowType(new RowFields(new ClauseInfo(
            new FieldInfo("n", Type.NUMBER),
            new FieldInfo("slope", Type.NUMBER),
            new FieldInfo("intercept", Type.NUMBER),
            new FieldInfo("correlation", Type.NUMBER),
            new FieldInfo("covariance", Type.NUMBER),
            new FieldInfo("xmean", Type.NUMBER),
            new FieldInfo("xstdev", Type.NUMBER),
            new FieldInfo("ymean", Type.NUMBER),
            new FieldInfo("ystdev", Type.NUMBER)
        )));
    }

    @Override
    public Level level() {
        return Level.AGGREGATION;
    }

    @Override
    public String toString() {
        return "regression(" + (hasX ? (xExpr + ", ") : "") + yExpr + ")";
    }

    public void validate(ValidationContext context) throws PipeException {
        // The timestamp default may not be an Expression, so x is deferred only when it is one.
        if (xExpr instanceof Expression)
            context.defer((Expression)xExpr);
        context.defer(yExpr);
    }

    @Override
    public State newState(int flips) {
        // Every state accumulates from zero, whatever the flip count.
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
        return 40;
    }

    @Override
    public Row eval(Scope parent, Tree tree, WindowBounds bounds) {
        MyTree mtree = (MyTree) tree;
        // For points (1,2) and (3,6): n=2, xM1=2, xM2=2, yM1=4, yM2=8, sXY=4, giving slope 4/2=2,
        // intercept 4-2*2=0, correlation 4/(sqrt 2*sqrt 8)=1, covariance 4/2=2 (divided by n),
        // xstdev sqrt(2/1) and ystdev sqrt(8/1) (divided by n-1).
        return new ArrayRow(
            (double) mtree.n,
            safeRounded(mtree.sXY / mtree.xM2),
            safeRounded(mtree.yM1 - mtree.sXY / mtree.xM2 * mtree.xM1),
            safeRounded(mtree.sXY / (Math.sqrt(mtree.xM2) * Math.sqrt(mtree.yM2))),
            safeRounded(mtree.sXY / mtree.n),
            safeRounded(mtree.xM1),
            safeRounded(Math.sqrt(mtree.xM2 / (mtree.n - 1))),
            safeRounded(mtree.yM1),
            safeRounded(Math.sqrt(mtree.yM2 / (mtree.n - 1)))
        );
    }

    /**
     * Snapshot of the accumulated statistics: n points; sXY, the sum of products of x and y
     * deviations from their means; xM1 and yM1, the means; xM2 and yM2, the sums of squared
     * deviations.
     */
    private static class MyTree implements Tree {
        private static final long serialVersionUID = 1L;

        private final long n;
        private final double sXY;
        private final double xM1;
        private final double xM2;
        private final double yM1;
        private final double yM2;

        public MyTree(long n, double sXY, double xM1, double xM2, double yM1, double yM2) {
            this.n = n;
            this.sXY = sXY;
            this.xM1 = xM1;
            this.xM2 = xM2;
            this.yM1 = yM1;
            this.yM2 = yM2;
        }
    }

    private class MyState implements State {
        /**
         * Running accumulators, all reset to zero by each flip.
         */
        private volatile long n = 0;
        private volatile double sXY = 0;
        private volatile double xM1 = 0;
        private volatile double xM2 = 0;
        private volatile double yM1 = 0;
        private volatile double yM2 = 0;

        @Override
        public void yield(Scope parent, Object obj) {
            Double xx = xExpr.eval(parent, obj);
            Double yy = yExpr.eval(parent, obj);
            if (xx == null || yy == null)
                return;

            double x = xx;
            double y = yy;
            // Must run before the means move: it uses the old means and old n, adding n/(n+1)
            // times the product of the new point's deviations, so for the first point it adds
            // nothing.
            sXY += (xM1 - x) * (yM1 - y) * n / (n + 1.0);

            // n1 keeps the old count, so the squared-deviation updates below add delta squared
            // times (n-1)/n with the new n; for the first point they add zero.
            long n1 = n;
            n += 1;

            double xdelta = x - xM1;
            double xdelta_n = xdelta / n;
            xM1 += xdelta_n;
            xM2 += xdelta * xdelta_n * n1;

            double ydelta = y - yM1;
            double ydelta_n = ydelta / n;
            yM1 += ydelta_n;
            yM2 += ydelta * ydelta_n * n1;
        }

        @Override
        public Tree flip() {
            MyTree tree = new MyTree(n, sXY, xM1, xM2, yM1, yM2);
            n = 0;
            yM2 = 0;
            yM1 = 0;
            xM2 = 0;
            xM1 = 0;
            sXY = 0;
            return tree;
        }
    }

    /**
     * Combines snapshots; a fresh or cleared merger holds all zeros, which addQ treats as an empty
     * side.
     */
    private class MyMerger extends SimpleMerger.Base<MyTree> {

        private volatile long n;
        private volatile double sXY;
        private volatile double xM1;
        private volatile double xM2;
        private volatile double yM1;
        private volatile double yM2;

        @Override
        public void addQ(MyTree tree) {
            // Pairwise combine: the means are count-weighted, and each deviation sum gains a cross
            // term, delta*delta*n*tree.n/nn, from the gap between the two means.
            long nn = n + tree.n;

            double xdelta = tree.xM1 - xM1;
            double xdelta2 = xdelta * xdelta;
            double nxM1 = (n * xM1 + tree.n * tree.xM1) / nn;
            double nxM2 = xM2 + tree.xM2 + xdelta2 * n * tree.n / nn;

            double ydelta = tree.yM1 - yM1;
            double ydelta2 = ydelta * ydelta;
            double nyM1 = (n * yM1 + tree.n * tree.yM1) / nn;
            double nyM2 = yM2 + tree.yM2 + ydelta2 * n * tree.n / nn;

            double nsXY = sXY + tree.sXY + n * tree.n * xdelta * ydelta / nn;

            // When both sides are empty, nn is 0, the means come out as 0/0, and safe turns them
            // back into 0.
            this.n = nn;
            this.sXY = safe(nsXY);
            this.xM1 = safe(nxM1);
            this.xM2 = safe(nxM2);
            this.yM1 = safe(nyM1);
            this.yM2 = safe(nyM2);
        }

        @Override
        public void removeQ(MyTree tree) {
            // Reuses addQ with negated count and sums but the removed tree's means; solving the
            // combine formula backwards this way restores the remaining points' count, means and
            // deviation sums.
            addQ(new MyTree(-tree.n, -tree.sXY, tree.xM1, -tree.xM2, tree.yM1, -tree.yM2));
            // One point left has no spread, where the subtraction leaves only rounding residue.
            if (n <= 1) {
                sXY = 0;
                xM2 = 0;
                yM2 = 0;
            }
        }

        public void clear() {
            this.n = 0;
            this.sXY = 0;
            this.xM1 = 0;
            this.xM2 = 0;
            this.yM1 = 0;
            this.yM2 = 0;
        }

        @Override
        public MyTree get() {
            return new MyTree(n, sXY, xM1, xM2, yM1, yM2);
        }
    }
}
