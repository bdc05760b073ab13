/*
 * Reports an estimated count of distinct values as a number. The superclass supplies the sketch
 * through eval(HyperLogLog), and this class only turns that sketch into a count, or into 0 when
 * there is none.
 */
package net.elsaza.pipes.aggregations.dcount;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Iterables;

@Export("hll")
@Help(key = "aggregation-hll")
public class HLLAggregation extends CreateHLLAggregation<Double> {
    private static final long serialVersionUID = 1L;

    public HLLAggregation(ArgQueue args) throws PipeException {
        // The first argument is a constant precision, truncated to int and checked to 6..16 by the
        // superclass. The rest are the expressions.
        this(args.constantValue(Type.NUMBER).get().intValue(), args.scalar(Type.OBJECT).array());
    }

    public HLLAggregation(int log2m, Scalar[] exprs) throws PipeException {
        super(log2m, exprs);
    }

    @Override
    public Type<Double> type() {
        return Type.NUMBER;
    }

    @Override
    public String toString() {
        // For example, precision 12 with expressions a and b prints as hll(12, a, b).
        return "hll(" + log2m() + ", " + Iterables.join(", ", exprs()) + ")";
    }

    @Override
    public Double eval(HyperLogLog log) {
        // A missing sketch counts as zero distinct values, so hll always yields a number.
        if (log == null) return 0d;
        // cardinality returns a rounded long, which is widened to double to match Type.NUMBER.
        return (double) log.cardinality();
    }
}
