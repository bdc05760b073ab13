/*
 * Shares its superclass with hll but returns the sketch itself as a compressed string rather than
 * a count. HyperLogLog.fromCompressedString can read that string back.
 */
package net.elsaza.pipes.aggregations.dcount;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Iterables;

@Export("hll.init")
@Help(key = "aggregation-hll-init")
public class HLLInitAggregation extends CreateHLLAggregation<String> {
    private static final long serialVersionUID = 1L;

    public HLLInitAggregation(ArgQueue args) throws PipeException {
        // The arguments come in the same order as for hll: a constant precision truncated to int,
        // then the expressions.
        super(args.constantValue(Type.NUMBER).get().intValue(), args.scalar(Type.OBJECT).array());
    }

    @Override
    public String toString() {
        return "hll.init(" + log2m() + ", " + Iterables.join(", ", exprs()) + ")";
    }

    @Override
    public String eval(HyperLogLog log) {
        // No sketch gives null rather than an empty string.
        if (log == null) return null;
        // Only the registers are encoded, so the offer total is lost.
        return log.toCompressedString();
    }

    @Override
    public Type<String> type() {
        return Type.STRING;
    }

}
